/*
 * Failed server reply; toString returns the error message it was built with.
 */
package com.ixdaria.encryptedio;

public class ErrorReply extends Reply {
    
    private String message;
    
    public ErrorReply(String message) {
        this.message = message;
    }
    
    public String toString() {
        return message;
    }
}
