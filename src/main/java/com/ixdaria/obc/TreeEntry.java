package com.ixdaria.obc;

import java.util.ArrayList;

/**
 * One entry of a remote directory listing (see DirXmlHandler): a folder with its children, or a
 * file with its times and size.
 */
public class TreeEntry
{
	public ArrayList children;
	public String name;
	public boolean isFile;
	/** The M and T times of the listing. */
	public long modified;
	public long created;
	public long size;
	public boolean link;
	/** Set on the root of a listing, which stands for the listed folder itself. */
	public boolean hidden = false;

	public TreeEntry(ArrayList children, String name, boolean isFile, long modified, long created, long size, boolean link)
	{
		this.children = children;
		this.name = name;
		this.isFile = isFile;
		this.modified = modified;
		this.created = created;
		this.size = size;
		this.link = link;
	}
}
