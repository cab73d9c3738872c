/*
 * Pairs a value with the text shown for it; toString returns the label, so lists display the
 * label.
 */
package com.ixdaria.obc;

/**
 * A simple value type
 */
public class LabeledValue
{
	Object value = null;
	String label = "";

	public LabeledValue() {}

	public LabeledValue(Object value, String label)
	{
		this.value = value;
		this.label = label;
	}

	public LabeledValue(Object value)
	{
		// The label defaults to value.toString(), so a null value throws NullPointerException
		// here.
		this(value, value.toString());
	}

	public final Object getValue()
	{
		return this.value;
	}

	public final String getLabel()
	{
		return this.label;
	}

	public final String toString()
	{
		return getLabel();
	}
}
