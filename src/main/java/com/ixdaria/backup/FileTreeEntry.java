package com.ixdaria.backup;

/**
 * An entry of a file tree as the tree comparators see it: a name, and whether it is a directory
 * or a link.
 */
public interface FileTreeEntry
{
	public String getName();

	public boolean isDirectory();

	public boolean isLink();
}
