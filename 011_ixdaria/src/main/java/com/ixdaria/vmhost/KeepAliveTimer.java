/*
 * Watches the hypervisor connection; when the watcher times out, it probes the host and prints a
 * message if the probe fails.
 */
package com.ixdaria.vmhost;

import com.ixdaria.afc.util.TimeoutWatcher;

class KeepAliveTimer extends TimeoutWatcher
{
	final VmHostServer host;

	KeepAliveTimer(VmHostServer host, long lTimeoutMillis)
	{
		super(lTimeoutMillis);
		this.host = host;
	}

	@Override
	public void onTimeout()
	{
		if (host.isConnectionLost())
			System.out.println("Connection to Hypervisor has timed out");
	}
}
