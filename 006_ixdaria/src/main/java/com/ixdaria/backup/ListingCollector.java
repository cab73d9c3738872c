/*
 * Collects a listing instead of copying. Each visited datastore is stored in items as name=path,
 * with its datastore name and path joined by an equals sign. Each visited file path is appended to
 * the owning backup's copiedFiles field.
 */
package com.ixdaria.backup;

import java.util.LinkedList;
import java.util.List;

class ListingCollector implements ListingVisitor {
	List items;
	private final VmSnapshotBackup backup;

	ListingCollector (VmSnapshotBackup backup) {
		this.backup = backup;
		items = new LinkedList();
	}

	public void visitDisk(VmResource resource) {
		DatastoreVolume dsv = (DatastoreVolume)resource;
		items.add(new StringBuffer().append(dsv.datastoreName).append("=").append(dsv.getPath()).toString());
	}

	public void visitFile(RemoteStorage rs,String filename) {
		backup.copiedFiles.add(filename);
	}
}
