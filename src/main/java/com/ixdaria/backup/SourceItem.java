package com.ixdaria.backup;

/**
 * One source a restore set selects: its name, the full path the server knows it by, the path
 * shown for it and its type (an Exchange database or storage group, a folder).
 */
public class SourceItem
{
	private final String name;
	private final String fullPath;
	private final String virtualPath;
	private final String extType;

	public SourceItem(String name, String fullPath, String virtualPath, String extType)
	{
		this.name = name;
		this.fullPath = fullPath;
		this.virtualPath = virtualPath;
		this.extType = extType;
	}

	public String getName()
	{
		return name;
	}

	public String getFullPath()
	{
		return fullPath;
	}

	public String getVirtualPath()
	{
		return virtualPath;
	}

	public String getExtType()
	{
		return extType;
	}

	public boolean equals(Object o)
	{
		return (o instanceof SourceItem) && fullPath.equals(((SourceItem)o).fullPath);
	}

	public int hashCode()
	{
		return fullPath.hashCode();
	}
}
