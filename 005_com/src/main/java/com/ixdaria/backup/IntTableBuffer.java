package com.ixdaria.backup;

/**
 * A table buffer that stores integer fields.
 *
 */
public class IntTableBuffer extends AbstractBuffer
{
    private int[] sizes = null;
    private int[] offsets = null;
    private int[] values = null;

    /**
     * Gets the size of this integer table buffer.
     *
     * @return the size of this buffer, i.e. 8.
     */
    public final int getSize()
    {
        // Fixed at 8, whatever the arrays hold; they start as null.
        return 8;
    }
}
