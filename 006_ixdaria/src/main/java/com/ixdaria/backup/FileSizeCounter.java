/*
 * Adds the remote size of hd joined directly to fp to total.
 */
package com.ixdaria.backup;

class FileSizeCounter implements PathTransferHandler {

	long total;
	
	public void handle(RemoteStorage fm, String hd, String fp) {
		total += fm.getFileSize(hd + fp);

	}

}
