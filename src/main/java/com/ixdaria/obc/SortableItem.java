package com.ixdaria.obc;

/**
 * An item shown in a list in a fixed order: items are sorted by ascending order number.
 */
public interface SortableItem
{
	public int getOrder();
}
