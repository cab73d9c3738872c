package com.ixdaria.obc;

import com.jscape.inet.scp.Scp;
import com.jscape.inet.scp.events.ScpConnectedEvent;
import com.jscape.inet.scp.events.ScpDisconnectedEvent;
import com.jscape.inet.scp.events.ScpEventListener;
import com.jscape.inet.scp.events.ScpFileDownloadedEvent;
import com.jscape.inet.scp.events.ScpFileUploadedEvent;
import com.jscape.inet.scp.events.ScpTransferProgressEvent;
import com.ixdaria.backup.CancelCheck;

/**
 * Makes an SCP transfer cancellable: on each progress event it asks the CancelCheck, and when
 * cancelled it disconnects the session and throws a RuntimeException. Every other event is
 * ignored.
 */
class ScpProgressListener implements ScpEventListener
{
	Scp scp;

	CancelCheck cancelCheck;

	ScpProgressListener(Scp scp, CancelCheck cancelCheck)
	{
		this.scp = scp;
		this.cancelCheck = cancelCheck;
	}

	public void connected(ScpConnectedEvent event)
	{
	}

	public void disconnected(ScpDisconnectedEvent event)
	{
	}

	public void download(ScpFileDownloadedEvent event)
	{
	}

	public void upload(ScpFileUploadedEvent event)
	{
	}

	public void progress(ScpTransferProgressEvent event)
	{
		if (cancelCheck.isCancelled())
		{
			try
			{
				scp.disconnect();
			}
			catch (Exception ex)
			{
				// Ignore if disconnect() failed.
			}
			// Thrown whether or not the disconnect succeeded.
			throw new RuntimeException("Stop");
		}
	}
}
