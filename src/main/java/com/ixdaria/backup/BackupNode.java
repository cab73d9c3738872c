package com.ixdaria.backup;

import com.ixdaria.obc.SftIndexFile;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

/**
 * A directory node of a file tree being backed up: its own attributes, its entries and the
 * store they are written to.
 */
public interface BackupNode
{
	public String getPath();

	public long getModifiedTime();

	public String getAttribute();

	public String getForkName();

	public long getChecksum();

	public SftIndexFile getStore();

	public void addFile(FileEntry3 e) throws IOException;

	public void addDir(BackupNode parent) throws IOException;

	public void removeDir(BackupNode node) throws IOException;

	public Collection getEntries() throws IOException;

	public Iterator iterateChildren();
}
