package com.ixdaria.encryptedio;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * The journal of one backup job kept at the local copy destination,
 * &lt;destination&gt;/&lt;set&gt;/Journal/&lt;job&gt;.log: a line when the job opens and one when it closes.
 */
public class JournalLog
{
	protected File file;
	protected PrintWriter writer = null;

	public JournalLog(String backupSetId, String jobName, String destination)
	{
		file = new File(new File(new File(destination, backupSetId), "Journal"), jobName + ".log");
	}

	public void open()
	{
		try
		{
			file.getParentFile().mkdirs();
			writer = new PrintWriter(new FileWriter(file, true));
			writer.println("[" + new Date() + "] Start");
			writer.flush();
		}
		catch (IOException e)
		{
			writer = null;
		}
	}

	public void close()
	{
		if (writer == null)
			return;
		writer.println("[" + new Date() + "] End");
		writer.close();
		writer = null;
	}
}
