/*
 * Holds one mapping from a source directory path to a target path, which DirLinkMap reads when
 * rewriting linked paths.
 */
package com.ixdaria.backup;

public class DirLink
{
	String sourcePath;
	String targetPath;
	private final DirLinkMap owner;

	DirLink(DirLinkMap dirLinkMap, String sourcePath, String targetPath)
	{
		this.owner = dirLinkMap;
		this.sourcePath = sourcePath;
		this.targetPath = targetPath;
	}
}
