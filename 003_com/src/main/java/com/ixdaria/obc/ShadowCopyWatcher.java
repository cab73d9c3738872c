package com.ixdaria.obc;

import java.io.File;
import java.io.IOException;

/**
 * Thread to watch for .ipc files used to communicate with the shadow copy utilities.
 */
class ShadowCopyWatcher extends Thread
{
	private final BackupSetRunner runner;

	/**
	 * Constructs the instance of <code>ShadowCopyWatcher</code>.
	 *
	 * @param runner The instance of <code>BackupSetRunner</code> <code>ShadowCopyWatcher </code>
	 *               supports.
	 * @param name   The name of the thread.
	 */
	ShadowCopyWatcher(BackupSetRunner runner, String name)
	{
		super(name);

		this.runner = runner;
	}

	public final
	void run()
	{
		// The running marker lives under the backup context home directory and the stop marker
		// under the set context home directory. An IOException is logged and ends the thread.
		try
		{
			// the file indicating the application is still running.
			//

			IpcMarkerFile runningFile = new IpcMarkerFile(
				new File(BackupSetRunner.getBackupContext(runner).getHomeDir()
						 + File.separator
						 + "ipc" + File.separator + "ShadowCopy"
						 + File.separator
						 + "running"));

			// the file used by shadow copy utility to request a stop
			//

			IpcMarkerFile stopFile = new IpcMarkerFile(
				new File(BackupSetRunner.getSetContext(runner).getHomeDir()
						 + File.separator
						 + "ipc" + File.separator + "ShadowCopy"
						 + File.separator
						 + "stop"));

			// tells shadow copy utility running is status.
			//

			runningFile.touch();

			// Starting at 1 means the first touch happens on pass 30 and the first collection on
			// pass 15, not on the first pass.
			int count = 1;

			try
			{
				// checks for the stop file every 2 seconds.
				//

				while (!BackupSetRunner.isStopped(runner))
				{
					// Each pass waits 2000 ms, so 15 passes are about 30 seconds and 30 passes
					// about one minute.
					BackupSetRunner.getWaitTimer(runner).waitFor(2000);

					if (BackupSetRunner.isCompleted(runner))
					{
						break;
					}

					// A stop file from the shadow copy utility ends watching, just like a stopped
					// or completed runner.
					if (stopFile.exists())
					{
						break;
					}

					if ((count % 30) == 0)
					{
						// indicates the running status every 1 minute.
						//

						runningFile.touch();
					}

					if ((count % 15) == 0)
					{
						// clear up garbage every 30 seconds.
						//

						System.gc();
						System.runFinalization();
					}

					count++;
				}
			}
			finally
			{
				// Both markers are removed on every exit from the loop, including exceptions, so a
				// leftover stop file cannot end the next watch on its first pass.
				runningFile.delete();
				stopFile.delete();
			}
		}
		catch (IOException e)
		{
			BackupSetRunner.getEventDispatcher(runner).fireLogErrorEvent(e.getMessage());
		}
	}
}
