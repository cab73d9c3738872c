/*
 * Subclass of LocalFileSource that adds no behaviour, only forwarding its constructor.
 */
package com.ixdaria.obc;

import java.io.File;

/**
 * LocalFileSource with a path.
 */
public class NamedFile extends LocalFileSource
{
	public NamedFile(File f, String sFileName, String sRemotePath)
	{
		super(f, sFileName, sRemotePath);
	}
}
