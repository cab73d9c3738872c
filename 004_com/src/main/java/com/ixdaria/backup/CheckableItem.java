package com.ixdaria.backup;

/**
 * Lets an item report whether it is checked; no setter is part of it.
 */
public interface CheckableItem
{
	public boolean isChecked();
}
