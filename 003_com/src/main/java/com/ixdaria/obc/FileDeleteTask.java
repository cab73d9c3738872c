/*
 * Log entry of type 2 whose transform deletes the named file, mapping the name through logFile
 * when one is set and closing any stream logFile holds for it first. It has no body beyond the
 * base LogEntry fields.
 */
package com.ixdaria.obc;

import java.io.File;
import java.io.IOException;

class FileDeleteTask extends LogEntry
{
	public FileDeleteTask(long timeStamp, long txnId, String name)
	{
		super(timeStamp, txnId, name);
	}

	final byte getEntryType(){ return 2; }

	protected final void readBody(RandomAccessStore in) {  }

	final Object transform(Object dummy)
	{ 
		String filePath = (logFile == null ? getName() : logFile.translatePath(getName()));

		RedoManager.log("Deleting file '" + filePath + "'"); 

		if (logFile != null)
		{
			logFile.closeStream(filePath);
		}

		new File(filePath).delete();

		return null; 
	}

	final void write(RandomAccessStore out) throws IOException
	{ 
		super.write(out); 
	}
}
