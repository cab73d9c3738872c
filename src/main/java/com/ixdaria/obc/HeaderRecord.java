package com.ixdaria.obc;

/**
 * One named value of a file header (see FileHeader2), in the field form of ParamEntry.
 */
public class HeaderRecord extends ParamEntry
{
	public HeaderRecord(String name, byte[] value)
	{
		super(name, value);
	}

	/** The bytes the record takes in the header. */
	public int getSize()
	{
		return getLength();
	}
}
