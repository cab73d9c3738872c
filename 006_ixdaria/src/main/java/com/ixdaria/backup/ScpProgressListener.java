/*
 * Lets a CancelCheck stop an SCP transfer. On each progress event it polls the check and, when the
 * check reports cancelled, disconnects the Scp it was built with. The listener ignores every other
 * event.
 */
package com.ixdaria.backup;

import com.jscape.inet.scp.Scp;
import com.jscape.inet.scp.events.ScpConnectedEvent;
import com.jscape.inet.scp.events.ScpDisconnectedEvent;
import com.jscape.inet.scp.events.ScpEventListener;
import com.jscape.inet.scp.events.ScpFileDownloadedEvent;
import com.jscape.inet.scp.events.ScpFileUploadedEvent;
import com.jscape.inet.scp.events.ScpTransferProgressEvent;

class ScpProgressListener implements ScpEventListener {

	Scp scp;
	CancelCheck cancelCheck;
	
	ScpProgressListener(Scp scp, CancelCheck c) {
		this.scp = scp;
		cancelCheck = c;		
	}

	public void connected(ScpConnectedEvent e) {
		
	}

	public void disconnected(ScpDisconnectedEvent e) {
		
	}

	public void download(ScpFileDownloadedEvent e) {
		
	}

	public void upload(ScpFileUploadedEvent e) {
		
	}

	public void progress(ScpTransferProgressEvent e) {
		if (cancelCheck.isCancelled()) {
			// Disconnect exceptions are dropped so that the progress callback does not throw them
			// back into the transfer.
			try {
				scp.disconnect();
			} catch(Exception x) {}
		}
		
	}

}
