// Stand-in for the PAX built-in printer (a device SDK, not rebuilt): the members the app calls; start() returns 0 for success.
package com.pax.dal;

import android.graphics.Bitmap;

public interface IPrinter {
    void init() throws Exception;

    void printStr(String text, String charset) throws Exception;

    void printBitmap(Bitmap bitmap) throws Exception;

    int start() throws Exception;
}
