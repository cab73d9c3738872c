package com.ixdaria.obc;

/**
 * Provides a simple label using the object's <code>obj.toString()</code> method
 *
 */
public class LabelHolder extends AbstractLabel
{
	private String text;

	/**
	 * text may be null, in which case toString returns null.
	 */
	public LabelHolder(String text)
	{
		this.text = text;
	}

	public final String toString()
	{
		return text;
	}
}
