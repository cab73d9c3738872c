package com.jscape.inet.scp.events;

/**
 * Stand-in for the transfer listener of the commercial SSH/SCP library the code was written
 * against. A runtime exception thrown from {@link #progress} ends the transfer with it.
 */
public interface ScpEventListener
{
	void connected(ScpConnectedEvent event);

	void disconnected(ScpDisconnectedEvent event);

	void download(ScpFileDownloadedEvent event);

	void upload(ScpFileUploadedEvent event);

	void progress(ScpTransferProgressEvent event);
}
