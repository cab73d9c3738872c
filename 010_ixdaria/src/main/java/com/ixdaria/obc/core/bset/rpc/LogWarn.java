/*
 * Sends a warning entry to the log server through the LogWarn stub under the file path, and
 * reports any reply other than the OK element as a log-error event. It fires no stop events for
 * user errors; CdpLogWarn adds those.
 */
package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.CoreConfig;
import com.ixdaria.obc.core.ServerConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LogWarn extends LogServerRequest
{
	/**
	 * Calls the parent's six-argument form, which takes no OS type.
	 */
	public LogWarn(String sVendor, String sBackupSetName, String sIDSubFix, String sUsername, String sMTime, CoreConfig objCfg)
	{
		super(sVendor, sBackupSetName, sIDSubFix, sUsername, sMTime, objCfg);
	}
	
	
	public String getStubURI()
	{
		// Gives the file path + "LogWarn." + stub suffix, then the inherited query string.
		return new StringBuffer().append(CoreConfig.getServerPaths().getFilePath())
		                                 .append("LogWarn.")
		                                 .append(ServerConstants.STUB_SUFFIX)
		                                 .toString() + getQueryString();
	}
	
	/**
	 * Reads a single reply line, closes the reader and the stream, then compares. An empty reply
	 * yields null and is reported as a server error. Send or read failures are reported with the
	 * exception message and are never retried or rethrown.
	 */
	public void logWarning(BackupSetEvent objBackupSetEvent)
	{
		try
		{
			InputStream objStream = send();
			String sOutput;
			
			try
			{			
				BufferedReader objRead = new BufferedReader(new InputStreamReader(objStream));
				
				try
				{
					sOutput = objRead.readLine();
				}	
				finally
				{
					objRead.close();
				}
			}
			finally
			{
				objStream.close();
			}
			
			if (!"<Reply><OK/></Reply>".equals(sOutput))
			{
		   	objBackupSetEvent.fireLogErrorEvent(CoreConfig.getMessages().getMessage
					("BS_LOG_SERVER_ERROR", sOutput));
			}
    }
    catch (IOException e)
    {   
    	objBackupSetEvent.fireLogErrorEvent(CoreConfig.getMessages().
				getMessage("BS_LOG_SERVER_ERROR", e.getMessage()));
    }
	}
}
