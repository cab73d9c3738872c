package com.ixdaria.backup;

import java.util.EventObject;

/**
 * An event that carries one value to its listeners: a message, a LabeledRef, a LogEvent or
 * whatever the firing side passes.
 */
public class ValueEvent extends EventObject
{
	private Object value;

	public ValueEvent(Object source, Object value)
	{
		super(source);
		this.value = value;
	}

	public final Object getValue()
	{
		return value;
	}

	public String toString()
	{
		return String.valueOf(value);
	}
}
