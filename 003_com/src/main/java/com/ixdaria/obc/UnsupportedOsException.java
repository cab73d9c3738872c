/*
 * Login exception whose default message is the ACB_NOT_SUPPORT_OS text from LoginException's
 * resources.
 */
package com.ixdaria.obc;

public class UnsupportedOsException extends LoginException {
    public UnsupportedOsException() {
        this(LoginException.getResources().getMessage("ACB_NOT_SUPPORT_OS"));
    }

    public UnsupportedOsException(String message) {
        super(message);
    }
}
