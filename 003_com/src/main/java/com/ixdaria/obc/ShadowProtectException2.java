/*
 * Checked exception that carries either the caller's message or a fixed default message.
 */
package com.ixdaria.obc;

public class ShadowProtectException2 extends Exception
{


    public ShadowProtectException2()
    {
        super( "Unspecified ShadowProtect exception");
    }


    public ShadowProtectException2(String message)
    {
        super(message);
    }

}


/* ShadowProtectException2.java */
