package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.CoreConfig;
import com.ixdaria.obc.core.ServerConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * End-of-backup notice for CDP jobs. It posts to the CdpEndBackup stub under the file path.
 */
public class EndBackup$CDPFile extends EndBackup
{
	public EndBackup$CDPFile(String sCompanyID, String sTargetBackupSet, String sJobType, String sUserName, int nOsType, String sMTime, CoreConfig objCfg)
	{
		super(sCompanyID, sTargetBackupSet, sJobType, sUserName, nOsType, sMTime, objCfg);
	}

	/**
	 * Constructor for a job of a backup set, sent to the server of the context's config
	 */
	public EndBackup$CDPFile(String sUsername, String sPassword, String sBackupSetID, String sBackupJob, int nJobId, String sStopMessageKey, BackupContext objContext)
	{
		super(sUsername, sPassword, sBackupSetID, sBackupJob, nJobId, sStopMessageKey, objContext);
	}
	
	/**
	 * Write the end backup message to log server
	 * 
	 * @return true if the log server replied OK
	 */
	public boolean log(BackupSetEvent objBackupSetEvent)
	{
		boolean bReturn = false;
		
		// wait for 500 ms before sending the request
		new Sleeper().sleep(500L);
		
		// An IOException from send, read or close leads to one retry with no delay, and the
		// retry's outcome replaces the first.
		try
		{
			InputStream objStream = send();
			
			try
			{			
				BufferedReader objRead = new BufferedReader(new InputStreamReader(objStream));
				
				try
				{
					// Every first line that is not OK, including account-state replies, is
					// reported only as a log error. No stop event fires.
					String sOutput = objRead.readLine();
					
					if ("<Reply><OK/></Reply>".equals(sOutput))
					{
						bReturn = true;
					}
					else
					{
				   	objBackupSetEvent.fireLogErrorEvent(CoreConfig.getMessages().getMessage
						("BS_LOG_SERVER_ERROR", sOutput));
					}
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
    }
    catch (IOException e)
    {   
    	// retry once; only the result of the second attempt counts
    	bReturn = false;
    	try 
	    {
	    	InputStream objStream = send();
			
				try
				{				
					BufferedReader objRead = new BufferedReader(new InputStreamReader(objStream));
				
					try
					{
						String sOutput = objRead.readLine();
						
						if ("<Reply><OK/></Reply>".equals(sOutput)) 
						{
							bReturn = true;
						}
						else  
						{
						 	objBackupSetEvent.fireLogErrorEvent(CoreConfig.getMessages().getMessage
							  ("BS_LOG_SERVER_ERROR", sOutput));
						}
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
	    }
	    catch (IOException ex)
	    {   
	    	// Reached only when the retry also throws, so the result stays false.
	    	objBackupSetEvent.fireLogErrorEvent(CoreConfig.getMessages().
				getMessage("BS_LOG_SERVER_ERROR", ex.getMessage()));
	    	bReturn = false;
	    }
    }
    
    return bReturn;
	}
	
	public String getStubURI()
	{
		return new StringBuffer().append(CoreConfig.getServerPaths().getFilePath())
		                                 .append("CdpEndBackup.")
		                                 .append(ServerConstants.STUB_SUFFIX)
		                                 .toString() + getQueryString();
	}
}
