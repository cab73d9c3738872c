/*
 * Exception type for this package whose no-argument form carries a fixed generic message.
 */
package com.ixdaria.backup;

public class ObcException extends java.lang.Exception {
    public ObcException() {
        super("unspecified error");
    }

    public ObcException(String message) {
        super(message);
    }
}
