package com.ixdaria.obc;

import java.io.File;

/**
 * The place a file tree is read from: a root folder on this machine. The file set classes create
 * one for the folder a backup reads (FolderFileSet.createSource) and pass it on to every node of
 * the tree they build.
 */
public class FileSource
{
	private final File root;

	public FileSource(File root)
	{
		this.root = root;
	}

	public File getRoot()
	{
		return root;
	}
}
