package com.ixdaria.obc;

import java.util.Vector;

/**
 * A vector holding NameKey objects.
 */
public
class ItemList extends Vector
{

	/**
	 * Constructor of an ItemList object
	 *
	 * @param corpacity          initial corpacity of the Vector
	 * @param corpacityIncrement increment of the corpacity
	 *
	 * @see Vector (initialCapacity, capacityIncrement)
	 */
	public
	ItemList(int corpacity, int corpacityIncrement)
	{
		super(corpacity, corpacityIncrement);
	}

	/**
	 * creating a new NameKey object and add it to the store vector element
	 *
	 * @param item using NameKey constructors to create a object, and add it as an element of the
	 *             vector object
	 *
	 * @see NameKey
	 */
	public final
	void addItem(String item)
	{
		addElement(new NameKey(item));
	}

	/**
	 * Testing if the vector object contains an element equal to the given NameKey
	 *
	 * @param obj object compared with the vector elements
	 *
	 * @see NameKey
	 *
	 * @override contains method of the Vector
	 */
	public final
	boolean contains(Object obj)
	{
		// Only NameKey arguments can match; any other object gives false, even if it equals an
		// element.
		if (obj == null)
		{
			return false;
		}
		else if (obj instanceof NameKey)
		{
			// Linear scan that calls the argument's equals on each element.
			for (int i = 0; i < size(); i++)
			{
				if (obj.equals((NameKey)get(i)))
				{
					return true;
				}
			}
		}

		return false;
	}
}
