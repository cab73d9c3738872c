/*
 * A LocalFileSource built from a path and a filter, adding nothing of its own.
 */
package com.ixdaria.obc;

import java.io.File;

public class FileNameSetting extends LocalFileSource
{
	public FileNameSetting(File path,String filter)
	{
		super(path,filter);
	}
}
