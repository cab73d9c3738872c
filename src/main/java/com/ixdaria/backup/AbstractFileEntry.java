package com.ixdaria.backup;

import com.ixdaria.obc.Chainable;
import com.ixdaria.obc.FileTableEntry;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Common base of the entries of a file tree (see FileEntry3, which declares their members). The
 * entries are kept in a file table (SftIndexFile), each under the key it is put with.
 */
public abstract class AbstractFileEntry extends FileTableEntry
{
	public abstract FileEntry3 createEmpty();

	public abstract void writeEntry(DataOutput dest) throws IOException;

	public abstract void readEntry(DataInput src) throws IOException;

	/**
	 * The entries the table reads back are made empty from the one it was given.
	 */
	public Chainable next()
	{
		return createEmpty();
	}

	public void writeData(DataOutput output) throws IOException
	{
		writeEntry(output);
	}

	public void readData(DataInput input) throws IOException
	{
		readEntry(input);
	}

	/**
	 * Paths under the data path are stored relative to it; with no configuration made yet, none is.
	 */
	protected String getHomePath()
	{
		ObcConfig2 config = ObcConfig2.getInstance();
		return config == null ? "" : config.getHomePath();
	}
}
