package com.ixdaria.obc;

import java.io.File;

/**
 * A file kept in a shadow directory.
 */
public class ShadowFile
{
	private final ShadowDirectory directory;

	private final File file;

	public ShadowFile(ShadowDirectory directory, File file)
	{
		this.directory = directory;
		this.file = file;
	}
}
