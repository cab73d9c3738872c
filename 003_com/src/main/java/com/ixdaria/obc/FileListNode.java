/*
 * Node in a tree of backup files, with a name, a directory, child nodes that can be added,
 * removed, listed and iterated, and path, display name, size and modified time.
 */
package com.ixdaria.obc;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

public interface FileListNode {
	String getName3();
	SftIndexFile getDirectory();
	void addFile(BackupFile file) throws IOException;
	void addChild(FileListNode node) throws IOException;
	void removeChild(FileListNode node) throws IOException;
	Collection listChildren() throws IOException;
	Iterator iterateChildren();
	String getPath();
	String getDisplayName();
	void setDisplayName(String name);
	long getSize();
	long getModifiedTime();
}
