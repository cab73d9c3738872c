package com.ixdaria.obcs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * The ipc files of one backup set: "running", which a running job touches at least once a minute
 * and whose first line is its stage, and "stop", whose first line asks the job to end.
 */
public class RunStatus
{
	private File runningFile;
	private File stopFile;

	public RunStatus(File ipcDir)
	{
		runningFile = new File(ipcDir, "running");
		stopFile = new File(ipcDir, "stop");
	}

	/**
	 * True while the running file was touched in the last 61 seconds.
	 */
	public boolean isRunning()
	{ return runningFile.exists() && System.currentTimeMillis() - runningFile.lastModified() < 61000L; }

	public String getStage() throws IOException
	{
		BufferedReader r = new BufferedReader(new FileReader(runningFile));

		try
		{ return r.readLine(); }
		finally
		{ r.close(); }
	}

	public void setStop(String tag) throws IOException
	{
		stopFile.getParentFile().mkdirs();
		Writer w = new FileWriter(stopFile);

		try
		{ w.write(tag); }
		finally
		{ w.close(); }
	}
}
