package com.jscape.inet.ssh;

/**
 * Stand-in for the shell listener of the commercial SSH/SCP library the code was written against.
 */
public interface SshListener
{
	void connected(SshConnectedEvent event);

	void disconnected(SshDisconnectedEvent event);

	void dataReceived(SshDataReceivedEvent event);
}
