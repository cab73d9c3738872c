package com.ixdaria.obc;

/**
 * Represents information about a given item type.
 */
public class ItemInfo
{
    /* Field of String. Name of the item */
    public String name;
    /* Field of String. Description of the item */
    public String description;
    /* Field of int. Item code */
    public int code;

    /**
     * Retrieves the name of the item.
     *
     * @return the item name
     */
    public final String getName()
    {
        // The fields are public and never set in this class, so name and description may be null
        // and code may be 0.
        return name;
    }

    /**
     * Retrieves the description of the item.
     *
     * @return the item description
     */
    public final String getDescription()
    {
        return description;
    }

    /**
     * Retrieves the integer code of the item.
     *
     * @return item code
     */
    public final int getCode()
    {
        return code;
    }
}
