package com.ixdaria.backup;

public class LabeledRef
{
	private FileEntry3 owner;
	private String name;
	private long length;

	/**
	 * Function: class constructor
	 *           Initialize the class with the specified parameter
	 */
	public LabeledRef(FileEntry3 owner, String name, long length)
	{
		this.owner = owner;
		this.name = name;
		this.length = length;
	}

	public final FileEntry3 getOwner()
	{
		return this.owner;
	}

	public final String getName()
	{
		return this.name;
	}

	public final long getLength()
	{
		return this.length;
	}
}
