/*
 * Adds the remote size of hd joined directly to fp to total.
 */
package com.ixdaria.backup;

class LinkSizeCounter implements PathTransferCallback {

	long total;
	
	public void process(RemoteStorage fm, String hd, String fp) {
		total += fm.getFileSize(hd + fp);

	}

}
