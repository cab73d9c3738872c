/*
 * Checked exception for login failures that carries a caller message or a fixed default text, and
 * exposes the shared resource object to package code.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.ObcRes;

public class LoginException extends Exception {

    private static ObcRes resources = AppContext.getResources();

    public LoginException() {
        super("Unspecified login exception");
    }

    public LoginException(String message) {
        super(message);
    }

    static final ObcRes getResources() { return resources; }
}
