/*
 * File subclass carrying a remote entry's metadata, as supplied by the caller rather than read
 * from disk. The constructor passes the path to File and stores the flags, sizes, time and display
 * name. getPath and isFile override File to return those stored values, and the remaining getters
 * expose the rest.
 */
package com.ixdaria.obc;

import java.io.File;

public class RemoteFile extends File {

	protected String path;
	protected String displayName;
	protected boolean directory = false;
	protected boolean file = false;
	protected long size;
	protected long modifiedTime;
	protected boolean compressed = false;
	protected long originalSize;

	public RemoteFile(
	        String path,
	        boolean isDirectory,
	        boolean isFile,
	        long size,
	        long modifiedTime,
	        String displayName,
	        boolean compressed,
	        long originalSize) {
		// Only getPath and isFile are overridden among File's methods here. Other inherited File
		// methods, such as exists or length, still query the local file system for this path.
		super(path);
		this.path = path;
		this.directory = isDirectory;
		this.file = isFile;
		this.size = size;
		this.modifiedTime = modifiedTime;
		this.displayName = displayName;
		this.compressed = compressed;

		this.originalSize = originalSize;
	}

	public final String getPath() {
		return this.path;
	}

	public final boolean isFolder() {
		return this.directory;
	}

	public final boolean isCompressed() {
		return this.compressed;
	}

	public final boolean isFile() {
		return this.file;
	}

	public final String getDisplayName() {
		return this.displayName;
	}

	public final long getSize() {
		return this.size;
	}

	public final long getModifiedTime() {
		return this.modifiedTime;
	}

	public final long getOriginalSize() {
		return this.originalSize;
	}

}
