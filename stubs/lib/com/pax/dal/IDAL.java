// Stand-in for the PAX device access layer (a device SDK, not rebuilt): the member the app calls.
package com.pax.dal;

public interface IDAL {
    IPrinter getPrinter();
}
