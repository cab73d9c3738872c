package com.ixdaria.backup;

/**
 * Tells listeners that an item of the source changed (was added, removed, updated, started...);
 * the item is the event's value.
 */
public class ChangeEvent extends ValueEvent
{
	public ChangeEvent(Object source, Object item)
	{
		super(source, item);
	}
}
