/*
 * Copies each handled file from the remote folder into a fixed local target folder through
 * VmSnapshotBackup.copyFileOf, then appends sourcePath plus filename to the shared list.
 * copyFileOf itself records into a one-element list that is thrown away, so only this list
 * receives the entry.
 */
package com.ixdaria.backup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class SnapshotFileCopier implements PathTransferHandler {
	String path;
	List files;
	CancelCheck callback;
	private final VmSnapshotBackup backup;
	
	public SnapshotFileCopier(VmSnapshotBackup obj,String targetPath,List copiedFiles, CancelCheck rtscheck) {
		backup = obj;
		path = targetPath;
		files = copiedFiles;
		callback = rtscheck;
	}

	public void handle(RemoteStorage rs,String sourcePath,String filename) throws IOException {
		VmSnapshotBackup.copyFileOf(backup,rs,sourcePath,filename,path,new ArrayList(1), callback);
		files.add(new StringBuffer().append(sourcePath).append(filename).toString());
	}
}
