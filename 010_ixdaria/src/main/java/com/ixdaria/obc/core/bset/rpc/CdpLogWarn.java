/*
 * Sends a warning entry to the log server through the CdpLogWarn stub and turns the server's
 * one-line reply into backup-set events. It reuses the request fields and sending of LogWarn,
 * replacing the stub name and adding reply cases that fire stop events when the user does not
 * exist, is locked or is suspended.
 */
package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.CoreConfig;
import com.ixdaria.obc.core.ServerConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CdpLogWarn extends LogWarn
{
	public CdpLogWarn(String sCompanyID, String sTargetBackupSet, String sJobType, String sUserName, String sMTime, CoreConfig objCfg)
	{
		super(sCompanyID, sTargetBackupSet, sJobType, sUserName, sMTime, objCfg);
	}
	
	
	/**
	 * Reads only the first reply line. It closes the reader and the stream before comparing, so
	 * every event below fires after the connection is closed. An empty reply gives null, which
	 * matches no case and ends in the generic log-error event.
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
			
			// The match is exact, so a reply with extra whitespace or attributes falls through to
			// the log-error branch.
			if (!"<Reply><OK/></Reply>".equals(sOutput))
			{
				if ("<ROOT><USER ERROR=\"USER_NOT_EXIST\"/></ROOT>".equals(sOutput))
				{
					objBackupSetEvent.fireStopByDeleteUserEvent("");
				}
				else if ("<ROOT><USER ERROR=\"USER_LOCKED\"/></ROOT>".equals(sOutput))
				{
					objBackupSetEvent.fireStopByLockUserEvent("");
				}
				else if ("<ROOT><USER ERROR=\"USER_SUSPENDED\"/></ROOT>".equals(sOutput))
				{
					objBackupSetEvent.fireStopByUserSuspendedEvent("");
				}
				else
				{
		   	  // The unmatched reply text itself, possibly null, becomes the argument of the
		   	  // BS_LOG_SERVER_ERROR message.
		   	  objBackupSetEvent.fireLogErrorEvent(CoreConfig.getMessages().getMessage
		   			("BS_LOG_SERVER_ERROR", sOutput));
				}
			}
    }
    catch (IOException e)
    {   
    	// Send and read failures are reported the same way, with the exception message in place of
    	// the reply; nothing is retried or rethrown.
    	objBackupSetEvent.fireLogErrorEvent(CoreConfig.getMessages().
				getMessage("BS_LOG_SERVER_ERROR", e.getMessage()));
    }
	}
	
	public String getStubURI()
	{
		// The result is the file path, then "CdpLogWarn.", then the stub suffix, with the
		// inherited query string appended after toString().
		return new StringBuffer().append(CoreConfig.getServerPaths().getFilePath())
		                                 .append("CdpLogWarn.")
		                                 .append(ServerConstants.STUB_SUFFIX)
		                                 .toString() + getQueryString();
	}
}
