/*
 * An IOException subtype built from a message alone, with no cause attached.
 */
package com.ixdaria.backup;

import java.io.IOException;

public class AftIndexException
    extends IOException
{
    public AftIndexException(String message)
    {
        super(message);
    }
}
