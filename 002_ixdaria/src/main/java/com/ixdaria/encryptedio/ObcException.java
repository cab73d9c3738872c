/*
 * Checked exception that carries nothing beyond an optional message.
 */
package com.ixdaria.encryptedio;

public class ObcException extends Exception {
    public ObcException()
    {
            super();
    }

    public ObcException(String msg)
    {
            super(msg);
    }

}
