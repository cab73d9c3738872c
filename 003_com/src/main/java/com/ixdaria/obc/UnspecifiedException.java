/*
 * Checked exception whose default message is "unspecified error".
 */
package com.ixdaria.obc;

public class UnspecifiedException extends Exception {

    public UnspecifiedException() {
        super("unspecified error");
    }

    public UnspecifiedException(String s) {
        super(s);
    }
}
