package com.ixdaria.backup;

/**
 * A file a decrypt could not restore, as DecryptEventDispatcher passes it to its listeners: the
 * two paths of the file and the code of the failure.
 */
public class FileFailInfo
{
	public String path2;

	public String path3;

	public int failCode;
}
