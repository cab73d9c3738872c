package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ServerLogInfoFile extends BackupBlock
{
	public ServerLogInfoFile(String fileDate, String fileItem, String version, 
			String name, String fingerPrint, BackupContext backupContext)
	{
		super(fileDate, fileItem, version, name, fingerPrint, backupContext);
	}
	
	/**
	 * Request path for the LogInfo entry, followed by the query string.
	 */
	public String getLogPath(){
		String logPath = context.getDefault().getLogInfoPrefix() + "LogInfo."+ LogConstants.EXTENSION;
		logPath += buildQueryString();
		return logPath;
	}
	
	/**
	 * Reports a server error unless the first line of the reply is the OK reply.
	 */
	public void readReply(BackupSetEvent bsEvt)
	{
		try
		{
			InputStream response = getResponseStream();
			BufferedReader in = null;
			String line;
			try
			{
				in = new BufferedReader(new InputStreamReader(response));
				line = in.readLine();
			}
			finally
			{
				response.close();
			}
			if (!"<Reply><OK/></Reply>".equals(line))
			{
				bsEvt.fireLogErrorEvent(context.getMessages().getMessage("BS_LOG_SERVER_ERROR", line));
			}
		}
		catch (IOException ex)
		{
			bsEvt.fireLogErrorEvent(context.getMessages().getMessage("BS_LOG_SERVER_ERROR", ex.getMessage()));
		}
	}
	
}
