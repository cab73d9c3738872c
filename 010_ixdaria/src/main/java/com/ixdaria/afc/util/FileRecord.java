/*
 * Holds one file's previous, current and main paths together with a checksum and a size, tied to
 * the PathNormalizer that produced it.
 */
package com.ixdaria.afc.util;

import java.io.File;

public class FileRecord {
	private String previousPath;
	private String currentPath;
	private String path;
	private String checksum;
	private long size;
	final PathNormalizer owner;
	
	public FileRecord(PathNormalizer owner, File file) {
		// Resolves the absolute path through the owner's toFileRecord and copies the values of the
		// resulting record.
		this(owner, owner.toFileRecord(file.getAbsolutePath()));
	}
	
	/**
	 * Copies every value but binds the copy to the given owner instead of the source's owner.
	 */
	public FileRecord(PathNormalizer owner, FileRecord fileRecord) {
		this(owner, fileRecord.previousPath, fileRecord.path, fileRecord.currentPath, fileRecord.checksum, fileRecord.size);
	}
	
	public FileRecord(PathNormalizer owner, String previousPath, String path, String currentPath, String checksum, long size) {
		this.owner=owner;
		this.previousPath=previousPath;
		this.path=path;
		this.currentPath=currentPath;
		this.checksum=checksum;
		this.size=size;
	}
	
	public File getFile(){
		return new File(path);	
	}
	
	public File getCurrentFile(){
		return new File(currentPath);	
	}

	public String getChecksum() { return checksum; }
	public String getPreviousPath() { return previousPath; }
	public String getPath() { return path; }
	public long getSize() { return size; }
	
	/**
	 * True only when a previous path exists and differs from path; a null previous path counts as
	 * unchanged.
	 */
	public boolean isChanged(){ return previousPath != null && !previousPath.equals(path); }
}
