package com.ixdaria.backup;

import java.io.IOException;

/**
 * Sums the sizes of visited files. Disks add nothing, and an IOException leaves the total
 * unchanged.
 */
class IgnoringSizeCounter implements ListingVisitor {

	long total;
	
	public void visitDisk(VmResource fd) {}

	public void visitFile(RemoteStorage fm, String fn) {
		try {
			// getFileSize declares no IOException; this keeps the handler below legal
			if (false) {
				throw (IOException) null;
			}
			total += fm.getFileSize(fn);
		} catch (IOException exc) {}
		
	}
	
}
