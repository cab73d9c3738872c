/*
 * Adds the remote size of each handled file to total.
 */
package com.ixdaria.backup;

class SizeAccumulator implements FileHandler {

	long total;
	
	public void handleFile(RemoteStorage fm, String fn) {
		total += fm.getFileSize(fn);
		
	}

}
