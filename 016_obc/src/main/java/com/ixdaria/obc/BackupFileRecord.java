/*
 * Declares a record for one backup file that implementations keep: the file and a temporary file,
 * a size, short mode and state codes, locked, hidden and dirty flags and a settable timestamp,
 * with flush the only method that can throw IOException.
 */
package com.ixdaria.obc;

import java.io.File;
import java.io.IOException;

public abstract interface BackupFileRecord {

	public abstract void flush() throws IOException;

	public abstract File getTempFile();

	public abstract File getFile();

	public abstract long getSize();

	public abstract short getMode();

	public abstract void setMode(short mode);

	public abstract short getState();

	public abstract void setState(short state);

	public abstract void setSize(long size);

	public abstract boolean isLocked();

	public abstract void setLocked(boolean locked);

	public abstract boolean isHidden();

	public abstract void setHidden(boolean hidden);

	public abstract boolean isDirty();

	public abstract void setDirty(boolean dirty);

	public abstract void setTimestamp(long timestamp);
}
