package com.ixdaria.obc;

/**
 * One named field of a request block (see AdTask); written as a ParamEntry.
 */
public class FieldEntry extends ParamEntry
{
	public FieldEntry(String name, byte[] value)
	{
		super(name, value);
	}
}
