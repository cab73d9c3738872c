package com.ixdaria.obc;

import java.util.Vector;

public class PairVector extends Vector
{
	public PairVector(int initialCapacity, int capacityIncrement)
	{
		super(initialCapacity, capacityIncrement); 
	}
	
	public final void addPair(String key, String value)
	{
		addElement(new KeyValuePair(key, value));
	}
	
	/** Returns true if the item is an instance of the KeyValuePair and in the list, false otherwise */
    public final boolean contains(Object elem) 
    {
    	// Only a KeyValuePair can match; each element is tested with the argument's equals.
    	if (elem == null) return false;
    	if (! (elem instanceof KeyValuePair)) return false;
    	
    	for (int i = 0; i < this.size(); i++)
    	{
    		if (elem.equals((KeyValuePair )this.get(i))) return true;
    	}
    	return false;
    }
}
