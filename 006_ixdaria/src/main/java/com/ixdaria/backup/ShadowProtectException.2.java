package com.ixdaria.backup;

public class ShadowProtectException extends Exception

{
    public ShadowProtectException()
    {
        super("Unspecified ShadowProtect exception");
    }

    public ShadowProtectException(String msg)
    {
        super(msg);
    }

    /**
     * Only t's message is appended, so t is not kept as the cause.
     */
    public ShadowProtectException(String msg, Throwable t)
    {
        super(msg + " " + t.getMessage());
    }
}
