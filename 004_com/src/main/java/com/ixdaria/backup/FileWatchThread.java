/*
 * Thread that loads a CDP user's profile and starts CDP, then polls the profile file until the
 * user is stopped, reloading and restarting CDP when its modification time changes and flagging
 * stop-by-delete while it is missing.
 */
package com.ixdaria.backup;

/**
 * Watches the profile of a CDP user and reloads it when it changes.
 */
class FileWatchThread extends Thread
{
	private final CdpUser monitor;

	FileWatchThread(CdpUser monitor, String threadName)
	{
		super(threadName);

		this.monitor = monitor;
	}

	public final void run()
	{
		try
		{
			monitor.loadProfileFromServer();
			monitor.startCdp();
		}
		catch (LoginException e)
		{
			// A login failure ends the thread before polling starts.
			return;
		}

		while (!monitor.stopped)
		{
			try
			{
				// watch for deletion
				if (CdpUser.getProfileFile(monitor).exists())
				{
					// watch for profile changes
					if (CdpUser.getLastModified(monitor) != CdpUser.getProfileFile(monitor).lastModified())
					{
						monitor.reloadProfile();
						monitor.startCdp();

						if (CdpUser.getStopByDeleteFlag(monitor))
						{
							CdpUser.setStopByDelete(monitor, false);
						}
					}
				}
				else
				{
					CdpUser.setStopByDelete(monitor, true);
				}
			}
			catch (Exception e)
			{
				CdpUser.getLogger(monitor).log(CdpUser.getTimestamp(monitor) + "[erro] " + e.getMessage());
			}

			// Polls every 5 seconds, or every 60 seconds while the profile is missing.
			try { if (CdpUser.getStopByDeleteFlag(monitor)) { Thread.sleep(60000*1); } else { Thread.sleep(5000); }}
			catch (Exception ie) { }
		}
	}
}
