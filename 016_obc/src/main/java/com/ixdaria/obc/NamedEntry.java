/*
 * A text node whose constructor only passes its name upward.
 */
package com.ixdaria.obc;

public class NamedEntry extends BaseTextNodeBase
{
	public NamedEntry(String name)
	{
		super(name);
	}
}
