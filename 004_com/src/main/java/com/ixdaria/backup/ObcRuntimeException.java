/*
 * Unchecked exception with an optional message and no state of its own.
 */
package com.ixdaria.backup;

public class ObcRuntimeException extends RuntimeException
{
    public ObcRuntimeException()
    {
        super();
    }

    public ObcRuntimeException(String message)
    {
        super(message);
    }
}
