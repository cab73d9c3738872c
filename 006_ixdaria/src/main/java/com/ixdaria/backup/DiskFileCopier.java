/*
 * Copies each processed file from a remote source folder into a fixed local target folder through
 * VmSnapshotBackup.copyFileOf, then appends sourcePath joined with filename to the shared list.
 * copyFileOf records into a discarded one-element list, so only the list given here receives
 * entries.
 */
package com.ixdaria.backup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class DiskFileCopier implements PathTransferCallback {
	String path;
	List files;
	CancelCheck callback;
	private final VmSnapshotBackup backup;

	public DiskFileCopier(VmSnapshotBackup obj,String targetPath,List copiedFiles, CancelCheck rtscheck) {
		backup = obj;
		path = targetPath;
		files = copiedFiles;
		callback = rtscheck;
	}

	public void process(RemoteStorage rs,String sourcePath,String filename) throws IOException {
		VmSnapshotBackup.copyFileOf(backup,rs,sourcePath,filename,path,new ArrayList(1), callback);
		files.add(new StringBuffer().append(sourcePath).append(filename).toString());
	}
}
