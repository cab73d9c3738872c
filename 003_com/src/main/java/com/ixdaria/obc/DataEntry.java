package com.ixdaria.obc;

/**
 * Information which uniquely defines a data entry.
 * 
 */
public interface DataEntry
{

	/**
	 * Return the name of the data entry
	 * 
	 * @return string, the data entry name
	 */
	public String getName();

	/**
	 * Return the data content of the data entry
	 * 
	 * @return byte array, the data content
	 */
	public byte[] getData();

	/**
	 * Return the data size of the data entry
	 * 
	 * @return integer, the data in bytes
	 */
	public int getSize();
}
