package com.ixdaria.obc;

/**
 * Base class for sources of items.
 */
public abstract class AbstractItemSource extends DataRow
{
    /**
     * Retrieves the next element.
     *
     * @return the next element
     */
    public abstract Chainable next();

    /**
     * Retrieve item info at the given offset.
     *
     * @param iOffset offset of the item
     * @return the information of the item
     */
    public abstract Object getItemAt(int iOffset);
}
