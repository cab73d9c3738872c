/*
 * Polls the owning UserCdpManager's profile file until the owner's stopped flag is set, reloading
 * the profile and rebuilding its backup-set jobs whenever the file's timestamp differs from the
 * one last recorded.
 */
package com.ixdaria.obc.core.bset.file.cdp;

/**
 * <p>Description: Thread that watches the profile file and reloads the BackupSets when it changes.</p>
 * 
 */
class CdpUploadThread extends Thread
{
	private final UserCdpManager owner;
	
	CdpUploadThread(UserCdpManager manager, String name)
	{
		super(name);
		owner=manager;
	}
	
	public void run()
	{
		while(!owner.stopped)
		{
			try
			{
				if(owner.getProfileFile().exists())
				{
					if(owner.getProfileLastModified() != owner.getProfileFile().lastModified())
					{
						owner.reloadProfile();
						owner.reloadBackupSets();
						if(owner.isReloadPending())
						{
							owner.setReloadPending(false);
						}
					}
				}
				else
				{
					owner.setReloadPending(true);
				}
			}
			catch(Exception e)
			{
				owner.getLogger().log(new StringBuffer().append(owner.getLogPrefix()).append("[erro] ").append(e.getMessage()).toString());
			}

			try
			{
				if(owner.isReloadPending())
				{
					// A pending reload (missing file, or a suspended or locked user) slows polling
					// to 60 seconds; otherwise the file is checked every 5 seconds.
					owner.getSleeper().sleep(60000L);
				}
				else
				{		
					owner.getSleeper().sleep(5000L);
				}
			}
			catch(Exception e)
			{
			}
		}
	}
}
