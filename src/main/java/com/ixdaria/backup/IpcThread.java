package com.ixdaria.backup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Watches a job's IPC folder (HOME/ipc/BackupSet/SET) while the job runs: another process asks
 * the job to stop by leaving a "stop" file there, naming the system it is about as SYSTEM_ID.
 */
public class IpcThread extends Thread
{
	private final File ipcDir;
	private final String tag;
	private volatile boolean running = true;
	private volatile String requestedSystemId;

	public IpcThread(String name, File ipcDir, String tag, Object listener)
	{
		super(name);
		this.ipcDir = ipcDir;
		this.tag = tag;
		setDaemon(true);
	}

	public void run()
	{
		while (running)
		{
			readRequest();
			try
			{
				Thread.sleep(1000L);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	/**
	 * The system id of the stop request left in the folder, "" when it names none; null without a
	 * request.
	 */
	public String readRequest()
	{
		File stop = new File(ipcDir, "stop");
		if (!stop.isFile())
			return requestedSystemId;
		Properties request = new Properties();
		try
		{
			FileInputStream in = new FileInputStream(stop);
			try
			{
				request.load(in);
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
		}
		requestedSystemId = request.getProperty("SYSTEM_ID", "");
		return requestedSystemId;
	}

	public void shutdown()
	{
		running = false;
		interrupt();
	}
}
