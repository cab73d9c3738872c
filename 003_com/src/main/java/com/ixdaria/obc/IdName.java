/*
 * Pairs a long id with a name; toString returns the name.
 */
package com.ixdaria.obc;

public class IdName
{
    long id = 0;
    String name = "0";

    /** Constructor */
    public IdName() { }

    /** Constructor */
    public IdName(long id, String name)
    {
    	this.id = id;
    	this.name = name;
    }

    /** Get Id **/
    public final long getId()
    {
    	return id;
    }

    /**Get Name **/
    public final String getName()
    {
    	return name;
    }

    /**Get index of the id **/
    public static final int indexOfId(IdName[] items, long id)
    {
    	// Scans in order and returns the first index whose id matches; a null array or no match
    	// gives -1, and the elements must be non-null.
    	if (items == null) return -1;

    	for (int i = 0; i < items.length; i++)
    	{
    		if (id == items[i].getId()) return i;
    	}
    	return -1;
    }

    /** Overridden method */
    public final String toString()
    {
    	return getName();
    }
}
