/*
 * Background thread that polls a CdpUserManager's profile file until the manager's stopped flag is
 * set. A changed modification time triggers a profile and backup-set reload, and a missing file
 * marks a reload pending. Between polls it waits on the manager's signal gate.
 */
package com.ixdaria.obc.core.bset.file.cdp;

class CdpProfileWatcher
	extends Thread
{
	private final CdpUserManager owner;

	CdpProfileWatcher(CdpUserManager owner, String name)
	{
		super(name);
		this.owner = owner;
	}

	public void run()
	{
		while (!owner.stopped)
		{
			try
			{
				if (CdpUserManager.getProfileFile(owner).exists())
				{
					// The timestamps are compared for inequality rather than for a newer value, so
					// any change, even one set back, triggers a reload.
					if (CdpUserManager.getLastModified(owner) != CdpUserManager.getProfileFile(owner).lastModified())
					{
						owner.reloadProfile();
						// The sets are rebuilt even when reloadProfile returned false.
						owner.reloadBackupSets();
						if (CdpUserManager.isReloadPending(owner))
						{
							CdpUserManager.setReloadPending(owner, false);
						}
					}
				}
				else
				{
					CdpUserManager.setReloadPending(owner, true);
				}
			}
			catch (Exception e)
			{
				// Failures are logged and the loop still goes on to its wait.
				CdpUserManager.getLogger(owner).postMessage(CdpUserManager.getLogPrefixOf(owner) + "[erro] " + e.getMessage());
			}

			try
			{
				// The wait is 60 seconds while a reload is pending and 5 seconds otherwise;
				// stopBackupSets signals the gate to end it early.
				if (CdpUserManager.isReloadPending(owner))
				{
					CdpUserManager.getNotifier(owner).awaitSignal(60 * 1000);
				}
				else
				{
					CdpUserManager.getNotifier(owner).awaitSignal(5 * 1000);
				}
			}
			catch (Exception e)
			{
			}
		}
	}
}
