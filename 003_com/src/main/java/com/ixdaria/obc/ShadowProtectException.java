/*
 * Checked exception carrying a message, with a fixed default text when none is given.
 */
package com.ixdaria.obc;

public class ShadowProtectException extends Exception
{
    public ShadowProtectException()
    {
        super("Unspecified ShadowProtect exception");
    }

    public ShadowProtectException(String message)
    {
        super(message);
    }
}
