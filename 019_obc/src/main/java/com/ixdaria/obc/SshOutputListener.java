package com.ixdaria.obc;

import com.jscape.inet.ssh.SshConnectedEvent;
import com.jscape.inet.ssh.SshDataReceivedEvent;
import com.jscape.inet.ssh.SshDisconnectedEvent;
import com.jscape.inet.ssh.SshListener;

/**
 * Collects SSH output in a buffer and wakes waiters once the footer marker appears anywhere in it.
 * footerSeen is set under the lock and waitForFooter checks it before waiting, so a footer that
 * arrived before the wait is not missed.
 */
class SshOutputListener implements SshListener
{
	StringBuffer output;
	final Object lock;
	boolean footerSeen;
	private final SshExecutor owner;

	SshOutputListener(final SshExecutor arg)
	{
		owner = arg;
		output = new StringBuffer(4096);
		lock = new Object();
		footerSeen = false;
	}

	public void connected(SshConnectedEvent e)
	{
	}

	public void disconnected(SshDisconnectedEvent e)
	{
	}

	public void dataReceived(SshDataReceivedEvent e)
	{
		final String data = e.getData();
		if (data == null)
			return;
		output.append(data);
		if (output.indexOf("2/3/5/7/11/13/19/17/10/6/7/SshFooter/1/2/3/5/8/13/21/20/11/5") > -1)
			synchronized (lock)
			{
				footerSeen = true;
				lock.notifyAll();
			}
	}

	boolean waitForFooter(int timeout)
	{
		synchronized (lock)
		{
			if (footerSeen)
				return true;

			try
			{
				// Returns false on timeout or interruption, and the caller decides whether to wait
				// again.
				lock.wait(timeout);
			}
			catch (InterruptedException e)
			{
			}

			return footerSeen;
		}
	}
}
