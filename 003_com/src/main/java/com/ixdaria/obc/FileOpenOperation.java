/*
 * Journal entry that records a file being opened, plus a flag saying whether the file is opened
 * for append. Replaying it creates any missing parent folders and then opens a stream on the path.
 */
package com.ixdaria.obc;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;

// This is a transaction marking the time a file has been opened
//
class FileOpenOperation extends LogEntry {
	boolean append = false;

	public FileOpenOperation(long transactionId, long time, String name) {
		this(transactionId, time, name, false);
	}

	public FileOpenOperation(long transactionId, long time, String name, boolean bAppend) {
		super(transactionId, time, name);
		append = bAppend;
	}

	/**
	 * One byte more than the parent's size, for the append flag that write() adds.
	 */
	final int getSerializedSize() { return super.getSerializedSize() + 1; }

	final byte getEntryType() {
		return 21;
	}

	final Object transform(Object logfile) {
		String newName = logFile == null ? getName() : logFile.translatePath(getName());
		logFile.log("Opening file '" + newName + "', bAppend = " + append);
		File dir = new File(newName).getParentFile();
		// Missing parent folders are created first, so opening a path inside a new folder does not
		// fail.
		if (dir != null && !dir.exists()) dir.mkdirs();
		logFile.openStream(newName, (byte)0);
		return null;
	}

	public final void write(RandomAccessStore file) throws IOException {
		super.write(file);
		file.writeBoolean(append);
	}

	/**
	 * Reads only the append flag, so it must stay in step with the single writeBoolean in write().
	 */
	protected final void readBody(RandomAccessStore file) throws EOFException {
		append = file.readBoolean();
	}
}
