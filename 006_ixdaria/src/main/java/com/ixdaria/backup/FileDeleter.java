/*
 * Deletes, through FileOps, the local file named by each status message.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.util.FileOps;

class FileDeleter implements StatusListener {

	public void onMessage(String fn) {
		
		FileOps.deleteFile(new java.io.File(fn));

	}

}
