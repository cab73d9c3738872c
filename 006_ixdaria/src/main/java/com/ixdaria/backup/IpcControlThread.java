package com.ixdaria.backup;

import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.Sleeper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Thread that keeps a "running" status file fresh and watches for a "stop" file.
 */
public class IpcControlThread extends Thread implements TempFolder
{
	
	// Last time when a System.gc () is called.
	private static long lastGcTime = 0L;

	/** The stop file: its presence asks this thread to stop. */
	protected File stopFile;
	protected StateFile stopState;
	/** The running file, kept fresh while this thread runs. */
	protected File runningFile;
	protected StateFile runningState;
	
	private Sleeper sleeper;
	private String ipcName;
	
	/**
	 * Constructor.
	 * @param threadLabel E.g. "[Thread][WbadminIpcThread]".
	 * @param backupSetRoot directory holding the status files.
	 * @param backupSetIdInput written into the running file.
	 */
	public IpcControlThread(String threadLabel, File backupSetRoot, String backupSetIdInput)
	{
		super(threadLabel);

		stopRequested = false;
		sleeper = new Sleeper();
		
		setupFiles(backupSetRoot, backupSetIdInput);
	}

	private void setupFiles(File backupSetRoot, String backupSetId)
	{
		if (backupSetRoot == null)
			backupSetRoot = new File(""); // dodge a NPE crash
		if (!backupSetRoot.exists())
			FileOps.createDir(backupSetRoot, true);
		
		// Open up permissions on the IPC directory and its parent.
		chmodRecursive(backupSetRoot);
		chmodRecursive(backupSetRoot.getParentFile());
		
		runningFile = new File(backupSetRoot, runningStatusName());
		runningState = new StateFile(runningFile, 61 * 1000);
		stopFile = new File(backupSetRoot, stopStatusName());
		stopState = new StateFile(stopFile);
		this.ipcName = backupSetId;
	}
	
	private boolean stopRequested;
	private static final long kRunningTime = 1L * 60L * 1000L;
	
	public void run()
	{
		
		try
		{
			initIpcFiles(ipcName); 
			for (;;)
			{
				try
				{
					if (isStopRequested())
					{
						onInterrupted();
						break;
					}
					
					long t = System.currentTimeMillis();
					
					if (!runningFile.exists() 
						|| t - runningFile.lastModified() >= kRunningTime)
					{
						writeRunningState(ipcName);
					}

					// Periodically run gc and finalization.
					if (t - lastGcTime >= 30000L)
					{
						System.gc ();
						System.runFinalization ();
						lastGcTime = t;
					}
				}
				catch (Exception ex)
				{
					//Ignore, expected
				}
				
				sleeper.sleep(2000);

				if (stopRequested)
					break;
			}
		}
		catch (Throwable t)
		{
			onError(t);
		}
		finally
		{
			releaseRunningFile();
			releaseStopFile();
		}
	}
	
	protected void onInterrupted()
	{
	}
	
	protected void onError(Throwable t)
	{
	}

	protected String runningStatusName()
	{
		return "running";
	}
	
	public String readRunningStatus() throws IOException
	{
		return readFirstLine(runningFile);
	}
	
	protected String stopStatusName()
	{
		return "stop";
	}
	
	public String readStopStatus() throws IOException
	{
		return readFirstLine(stopFile);
	}
	
	protected String readFirstLine(File theFile) throws IOException
	{
		BufferedReader reader = new BufferedReader(new FileReader(theFile));
		String crook = "";
		try
		{
			return reader.readLine();
		}
		finally
		{
			reader.close();
		}
	}

	public File getRunningFile()
	{
		return runningFile;
	}
	
	public void requestStop()
	{
		stopRequested = true;
		sleeper.wakeUp();
	}

	public void shutdown()
	{
		requestStop();
	}
	
	public boolean isRunning()
	{
		return runningState.isPresent();
	}
	
	protected boolean isStopRequested()
	{
		return stopState.isPresent();
	}

	protected void releaseRunningFile()
	{
		try
		{
			runningState.remove();
		}
		catch (IOException e)
		{
		}
	}
	
	protected void releaseStopFile()
	{
		try
		{
			stopState.remove();
		}
		catch (IOException e)
		{
		}
	}
	
	protected void initIpcFiles(String ipcNameId) throws IOException
	{
		// Clean up any leftovers from last time, ignoring errors
		try
		{
			runningState.remove();
			stopState.remove();
		}
		catch (IOException e)
		{
		}
		
		writeRunningState(ipcNameId);
	}
	
	protected void writeRunningState(String ipcNameId) throws IOException
	{
		if (ipcNameId == null || "".equals(ipcNameId))
		{
			runningState.touch();
			return;
		}
		
		runningState.write(ipcNameId);
	}

	protected void chmodRecursive(File root)
	{
		if (root == null)
			return;
		if (AppConfig.IS_WINDOWS)
			return;
		if (AppConfig.SKIP_CHMOD)
			return;

		try
		{
			String command[] = new String[4];
			command[0] = "/bin/chmod";
			command[1] = "-R";
			command[2] = "777";
			command[3] = root.getCanonicalPath();
			Runtime process = Runtime.getRuntime();
			
			process.exec(command).waitFor();
		}
		catch (Throwable t)
		{
		}
	}
}
