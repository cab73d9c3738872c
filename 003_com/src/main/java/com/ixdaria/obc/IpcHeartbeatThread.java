package com.ixdaria.obc;

import java.io.File;
import java.io.IOException;

/**
 * Keeps the ShadowCopy IPC marker files up to date while the owner runs.
 * <p>
 * The thread waits 2000 ms between checks and ends when the owner is
 * terminated or aborted, or when the <code>ShadowCopy\ipc\stop</code> file
 * exists. Every 30 rounds it touches <code>ShadowCopy\ipc\running</code>,
 * and every 15 rounds it forces a garbage collection.
 */
class IpcHeartbeatThread extends Thread
{
	private final CdpSetHandler owner;

	IpcHeartbeatThread(CdpSetHandler owner, String name)
	{
		super(name);
		this.owner = owner;
	}
	
	public final void run()
	{
		try
		{
			final IpcMarkerFile running = 
				new IpcMarkerFile(new File(
					owner.settings.getHomePath() + 
					File.separator + 
					"ShadowCopy" + 
					File.separator + 
					"ipc" +
					File.separator + 
					"running"));
			
			final IpcMarkerFile stop = 
				new IpcMarkerFile(new File(
					owner.settings.getHomePath() + 
					File.separator + 
					"ShadowCopy" + 
					File.separator + 
					"ipc" + 
					File.separator + 
					"stop"));
			
			try
			{
				for(int ctr = 1; true; ctr++)
				{
					if(CdpSetHandler.isTerminated(owner))
						break;
					
					CdpSetHandler.getMonitor(owner).waitFor(2000);
					
					if(CdpSetHandler.isAborted(owner) ||
					   stop.exists())
						break;
					
					if((ctr % 30) == 0)
					{
						try
						{
							running.touch();
						}
						
						catch(IOException e)
						{
							e.printStackTrace();
						}
					}
					
					if((ctr % 15) == 0)
					{
						System.gc();
						System.runFinalization();
					}
				}
			}
			
			finally
			{
				running.release();
				stop.release();
			}
		}
		
		catch(IOException ignore)
		{
		}
	}
}
