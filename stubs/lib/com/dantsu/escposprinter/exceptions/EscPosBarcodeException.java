// Stand-in for the ESC/POS printer library (not on Maven Central): the error of that kind.
package com.dantsu.escposprinter.exceptions;

public class EscPosBarcodeException extends Exception {
    public EscPosBarcodeException(String message) {
        super(message);
    }
}
