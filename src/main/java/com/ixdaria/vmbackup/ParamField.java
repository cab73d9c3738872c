package com.ixdaria.vmbackup;

/**
 * One named field of a parameter list.
 */
public interface ParamField
{
	public String getName();

	public byte[] getValue();

	/** The bytes the field takes when written. */
	public int getLength();
}
