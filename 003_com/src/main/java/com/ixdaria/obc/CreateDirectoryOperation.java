package com.ixdaria.obc;

import java.io.File;
import java.io.IOException;

class CreateDirectoryOperation extends LogEntry
{
	// ------------------------------------
	// Construction / Destruction
	// ------------------------------------

	/**
	 * Instantiate a CreateDirectoryOperation instance for the given directory name.
	 */
	public CreateDirectoryOperation(long lID, long lOffset, String sName)
	{
		super(lID, lOffset, sName);
	}

	// ------------------------------------
	// Overriden methods
	// ------------------------------------

	/**
	 * Returns the entry type of this LogEntry.
	 * @return byte the type of a directory creation entry.
	 */
	final byte getEntryType()
	{
		return 24;
	}

	/**
	 * Create the directory specified by the name represented by this Entry. The name is translated
	 * by the log file when one is present.
	 */
	final Object transform(Object a_parameter)
	{
		// Obtain the full path of the new directory.
		//
		String path = logFile == null ? getName() : logFile.translatePath(getName());
		RedoManager.log("Creating directory '" + path + "'");

		// Only the last element is created; its parent must already exist.
		//
		new File(path).mkdir();
		// Returns null whether or not mkdir created the directory.
		return null;
	}

	/**
	 * Writes only the base entry fields. This entry has no body of its own, so readBody reads
	 * nothing.
	 */
	final void write(RandomAccessStore a_Target) throws IOException
	{
		super.write(a_Target);
	}

	protected final void readBody(RandomAccessStore a_Source)
	{
	}
}
