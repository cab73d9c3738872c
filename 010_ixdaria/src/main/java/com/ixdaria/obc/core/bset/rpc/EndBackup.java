/*
 * Reports the end of a backup job to the log server and maps the server's reply onto backup-set
 * events. EndBackup and each nested subclass differ mainly in the stub URI they build, which picks
 * the server path and stub name for that backup type. Sending and the query string come from the
 * parent request class. log waits, sends once, and only if that attempt throws IOException sends a
 * second time, whose outcome alone decides the result. CDPFile replaces log with a version that
 * checks for the OK reply only, so no stop events come from it.
 */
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

public class EndBackup extends LogServerRequest
{
	/**
	 * Constructor
	 * 
	 * @param objCfg a valid CoreConfig object
	 */
	public EndBackup(String sVendor, String sBackupSetName, String sIDSubFix, String sUsername, int nOsType, String sMTime, CoreConfig objCfg)
	{
		super(sVendor, sBackupSetName, sIDSubFix, sUsername, nOsType, sMTime, objCfg);
	}
	 
	/**
	 * Constructor
	 * 
	 * @param objCfg a valid CoreConfig object
	 */
	public EndBackup(String sVendor, String sBackupSetName, String sIDSubFix, String sUsername, int nOsType, String sMTime, String sUserIP, String sMyIP, CoreConfig objCfg)
	{
		super(sVendor, sBackupSetName, sIDSubFix, sUsername, nOsType, sMTime, sUserIP, sMyIP, objCfg);
	}
	 
	
	/**
	 * Constructor for a job of a backup set, sent to the server of the context's config
	 */
	public EndBackup(String sUsername, String sPassword, String sBackupSetID, String sBackupJob, int nJobId, String sStopMessageKey, BackupContext objContext)
	{
		// Builds a new CoreConfig from the context and password instead of taking one. It passes
		// null as the first and fifth parent arguments, and the backup set ID and job as the
		// second and third. It calls the parent's six-argument form, so no OS type is passed.
		super(null, sBackupSetID, sBackupJob, sUsername, null, new CoreConfig(objContext, sPassword));
	}

		/**
	 * 
	 * {@inheritDoc}
	 */
	public String getStubURI()
	{
		// For a file path P and stub suffix S the result is P + "EndBackup." + S, followed by the
		// inherited query string, which is appended after toString() and so sits outside the
		// buffer.
		return new StringBuffer().append(CoreConfig.getServerPaths().getFilePath())
		                                 .append("EndBackup.")
		                                 .append(ServerConstants.STUB_SUFFIX)
		                                 .toString() + getQueryString();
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
		
		try
		{
			// The nested finally blocks close the reader and then the stream, so the stream is
			// closed even if wrapping it throws. An IOException from either close also lands in
			// the retry branch below.
			InputStream objStream = send();
			
			try
			{			
				BufferedReader objRead = new BufferedReader(new InputStreamReader(objStream));
				
				try
				{
					// Only this first line is examined; anything after it is never read.
					String sOutput = objRead.readLine();
					
					if ("<Reply><OK/></Reply>".equals(sOutput))
					{
						bReturn = true;
					}
					else if ("<ROOT><USER ERROR=\"USER_NOT_EXIST\"/></ROOT>".equals(sOutput))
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
    	// The retry runs at once, with no second wait, and calls send() again on this same object.
    	// Because bReturn was reset, an IOException thrown while closing after an OK reply still
    	// causes a resend. Events fired by the first attempt are not undone.
    	try 
	    {
	    	InputStream objStream = send();
			
				try
				{				
					BufferedReader objRead = new BufferedReader(new InputStreamReader(objStream));
				
					try
					{
						String sOutput = objRead.readLine();
						
						// On this attempt every non-OK reply, including the user-error replies,
						// goes to the generic log-error event, so no stop event fires.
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
	    	// A second failure is reported with its exception message and the method returns
	    	// false. No IOException ever reaches the caller.
	    	objBackupSetEvent.fireLogErrorEvent(CoreConfig.getMessages().
				getMessage("BS_LOG_SERVER_ERROR", ex.getMessage()));
	    	bReturn = false;
	    }
    }
    
    return bReturn;
	}

	/**
	 * Posts to the CdpEndBackup stub under the file path and overrides log. On both attempts,
	 * user-error replies reach the caller as ordinary log-error events rather than stop events.
	 */
	public static class CDPFile extends EndBackup
	{
		/**
		 * Uses the base's first constructor, so the OS type is forwarded and no IP strings are.
		 */
		public CDPFile(String sCompanyID, String sTargetBackupSet, String sJobType, String sUserName, int nOsType, String sMTime, CoreConfig objCfg)
		{
			super(sCompanyID, sTargetBackupSet, sJobType, sUserName, nOsType, sMTime, objCfg);
		}

		/**
		 * Constructor for a job of a backup set, sent to the server of the context's config
		 */
		public CDPFile(String sUsername, String sPassword, String sBackupSetID, String sBackupJob, int nJobId, String sStopMessageKey, BackupContext objContext)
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

			try
			{
				InputStream objStream = send();

				try
				{			
					BufferedReader objRead = new BufferedReader(new InputStreamReader(objStream));

					try
					{
						String sOutput = objRead.readLine();

						// The comparison is exact on the first line; a null from an empty reply is
						// reported as an error with null as its text.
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
		    	// The resend calls send() on this same object with no delay. An IOException while
		    	// closing after an OK reply also ends up here, and it resets the result to false
		    	// before trying again.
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
		    	// Failure of the second attempt is reported and swallowed, so the caller sees only
		    	// false.
		    	objBackupSetEvent.fireLogErrorEvent(CoreConfig.getMessages().
					getMessage("BS_LOG_SERVER_ERROR", ex.getMessage()));
		    	bReturn = false;
		    }
	    }

	    return bReturn;
		}

		public String getStubURI()
		{
			// For file path P and stub suffix S this gives P + "CdpEndBackup." + S, then the query
			// string.
			return new StringBuffer().append(CoreConfig.getServerPaths().getFilePath())
			                                 .append("CdpEndBackup.")
			                                 .append(ServerConstants.STUB_SUFFIX)
			                                 .toString() + getQueryString();
		}
	}

	/**
	 * Keeps the base log and reply handling; only the server path changes, to the one from
	 * getDominoPath.
	 */
	public static class Domino extends EndBackup
	{
		public Domino(String sCompanyID, String sTargetBackupSet, String sJobType, String sUserName, int nOsType, String sMTime, CoreConfig objCfg)
		{
			super(sCompanyID, sTargetBackupSet, sJobType, sUserName, nOsType, sMTime, objCfg);
		}

		/**
		 * Constructor for a job of a backup set, sent to the server of the context's config
		 */
		public Domino(String sUsername, String sPassword, String sBackupSetID, String sBackupJob, int nJobId, String sStopMessageKey, BackupContext objContext)
		{
			super(sUsername, sPassword, sBackupSetID, sBackupJob, nJobId, sStopMessageKey, objContext);
		}

		public String getStubURI()
		{
			// The stub name stays "EndBackup.", so the Domino path alone separates this URI from
			// the base one.
			return new StringBuffer().append(CoreConfig.getServerPaths().getDominoPath())
			                                 .append("EndBackup.")
			                                 .append(ServerConstants.STUB_SUFFIX)
			                                 .toString() + getQueryString();
		}
	}

	/**
	 * Inherits log unchanged, including the user-error stop events; only the server path differs.
	 */
	public static class MAPIMail extends EndBackup
	{
		public MAPIMail(String sCompanyID, String sTargetBackupSet, String sJobType, String sUserName, int nOsType, String sMTime, CoreConfig objCfg)
		{
			super(sCompanyID, sTargetBackupSet, sJobType, sUserName, nOsType, sMTime, objCfg);
		}

		/**
		 * Constructor for a job of a backup set, sent to the server of the context's config
		 */
		public MAPIMail(String sUsername, String sPassword, String sBackupSetID, String sBackupJob, int nJobId, String sStopMessageKey, BackupContext objContext)
		{
			super(sUsername, sPassword, sBackupSetID, sBackupJob, nJobId, sStopMessageKey, objContext);
		}

		public String getStubURI()
		{
			// Gives the MAPI mail path + "EndBackup." + stub suffix, then the query string.
			return new StringBuffer().append(CoreConfig.getServerPaths().getMapiMailPath())
			                                 .append("EndBackup.")
			                                 .append(ServerConstants.STUB_SUFFIX)
			                                 .toString() + getQueryString();
		}
	}

	/**
	 * Uses the base request and reply handling, with the path taken from getExchangePath.
	 */
	public static class MSExchange extends EndBackup
	{
		public MSExchange(String sCompanyID, String sTargetBackupSet, String sJobType, String sUserName, int nOsType, String sMTime, CoreConfig objCfg)
		{
			super(sCompanyID, sTargetBackupSet, sJobType, sUserName, nOsType, sMTime, objCfg);
		}

		/**
		 * Constructor for a job of a backup set, sent to the server of the context's config
		 */
		public MSExchange(String sUsername, String sPassword, String sBackupSetID, String sBackupJob, int nJobId, String sStopMessageKey, BackupContext objContext)
		{
			super(sUsername, sPassword, sBackupSetID, sBackupJob, nJobId, sStopMessageKey, objContext);
		}

		public String getStubURI()
		{
			// Only the path prefix differs from the base URI; the stub name and suffix are the
			// same.
			return new StringBuffer().append(CoreConfig.getServerPaths().getExchangePath())
			                                 .append("EndBackup.")
			                                 .append(ServerConstants.STUB_SUFFIX)
			                                 .toString() + getQueryString();
		}
	}

	/**
	 * Inherits the base log, with its single retry and user-error stop events, and posts under the
	 * MSSQL path.
	 */
	public static class MSSQL extends EndBackup
	{
		public MSSQL(String sCompanyID, String sTargetBackupSet, String sJobType, String sUserName, int nOsType, String sMTime, CoreConfig objCfg)
		{
			super(sCompanyID, sTargetBackupSet, sJobType, sUserName, nOsType, sMTime, objCfg);
		}

		/**
		 * Constructor for a job of a backup set, sent to the server of the context's config
		 */
		public MSSQL(String sUsername, String sPassword, String sBackupSetID, String sBackupJob, int nJobId, String sStopMessageKey, BackupContext objContext)
		{
			super(sUsername, sPassword, sBackupSetID, sBackupJob, nJobId, sStopMessageKey, objContext);
		}

		public String getStubURI()
		{
			// Gives the MSSQL path + "EndBackup." + stub suffix + query string.
			return new StringBuffer().append(CoreConfig.getServerPaths().getMssqlPath())
			                                 .append("EndBackup.")
			                                 .append(ServerConstants.STUB_SUFFIX)
			                                 .toString() + getQueryString();
		}
	}

	/**
	 * Same request and reply handling as the base; the URI uses the path from getMsSvr08Path.
	 */
	public static class MSSvr08 extends EndBackup
	{
		public MSSvr08(String sCompanyID, String sTargetBackupSet, String sJobType, String sUserName, int nOsType, String sMTime, CoreConfig objCfg)
		{
			super(sCompanyID, sTargetBackupSet, sJobType, sUserName, nOsType, sMTime, objCfg);
		}

		/**
		 * Constructor for a job of a backup set, sent to the server of the context's config
		 */
		public MSSvr08(String sUsername, String sPassword, String sBackupSetID, String sBackupJob, int nJobId, String sStopMessageKey, BackupContext objContext)
		{
			super(sUsername, sPassword, sBackupSetID, sBackupJob, nJobId, sStopMessageKey, objContext);
		}

		public String getStubURI()
		{
			// Only the prefix from getMsSvr08Path distinguishes this URI.
			return new StringBuffer().append(CoreConfig.getServerPaths().getMsSvr08Path())
			                                 .append("EndBackup.")
			                                 .append(ServerConstants.STUB_SUFFIX)
			                                 .toString() + getQueryString();
		}
	}

	/**
	 * Same request and reply handling as the base; the URI uses the path from getMsvmPath.
	 */
	public static class MSVM extends EndBackup
	{
		public MSVM(String sCompanyID, String sTargetBackupSet, String sJobType, String sUserName, int nOsType, String sMTime, CoreConfig objCfg)
		{
			super(sCompanyID, sTargetBackupSet, sJobType, sUserName, nOsType, sMTime, objCfg);
		}

		/**
		 * Constructor for a job of a backup set, sent to the server of the context's config
		 */
		public MSVM(String sUsername, String sPassword, String sBackupSetID, String sBackupJob, int nJobId, String sStopMessageKey, BackupContext objContext)
		{
			super(sUsername, sPassword, sBackupSetID, sBackupJob, nJobId, sStopMessageKey, objContext);
		}

		public String getStubURI()
		{
			// Gives the getMsvmPath result + "EndBackup." + stub suffix + query string.
			return new StringBuffer().append(CoreConfig.getServerPaths().getMsvmPath())
			                                 .append("EndBackup.")
			                                 .append(ServerConstants.STUB_SUFFIX)
			                                 .toString() + getQueryString();
		}
	}

	/**
	 * Inherits log unchanged and posts under the MySQL path.
	 */
	public static class MySQL extends EndBackup
	{
		public MySQL(String sCompanyID, String sTargetBackupSet, String sJobType, String sUserName, int nOsType, String sMTime, CoreConfig objCfg)
		{
			super(sCompanyID, sTargetBackupSet, sJobType, sUserName, nOsType, sMTime, objCfg);
		}

		/**
		 * Constructor for a job of a backup set, sent to the server of the context's config
		 */
		public MySQL(String sUsername, String sPassword, String sBackupSetID, String sBackupJob, int nJobId, String sStopMessageKey, BackupContext objContext)
		{
			super(sUsername, sPassword, sBackupSetID, sBackupJob, nJobId, sStopMessageKey, objContext);
		}

		public String getStubURI()
		{
			// Uses the same MySQL path as MySQLLogStartBackup, with the EndBackup stub name
			// instead.
			return new StringBuffer().append(CoreConfig.getServerPaths().getMySqlPath())
			                                 .append("EndBackup.")
			                                 .append(ServerConstants.STUB_SUFFIX)
			                                 .toString() + getQueryString();
		}
	}

	/**
	 * Inherits log unchanged and posts under the Notes path.
	 */
	public static class Notes extends EndBackup
	{
		public Notes(String sCompanyID, String sTargetBackupSet, String sJobType, String sUserName, int nOsType, String sMTime, CoreConfig objCfg)
		{
			super(sCompanyID, sTargetBackupSet, sJobType, sUserName, nOsType, sMTime, objCfg);
		}

		/**
		 * Constructor for a job of a backup set, sent to the server of the context's config
		 */
		public Notes(String sUsername, String sPassword, String sBackupSetID, String sBackupJob, int nJobId, String sStopMessageKey, BackupContext objContext)
		{
			super(sUsername, sPassword, sBackupSetID, sBackupJob, nJobId, sStopMessageKey, objContext);
		}

		public String getStubURI()
		{
			// Uses the same Notes path as NotesLogStartBackup, with the EndBackup stub name.
			return new StringBuffer().append(CoreConfig.getServerPaths().getNotesPath())
			                                 .append("EndBackup.")
			                                 .append(ServerConstants.STUB_SUFFIX)
			                                 .toString() + getQueryString();
		}
	}

	/**
	 * Inherits log unchanged and posts under the Oracle database path.
	 */
	public static class OracleDB extends EndBackup
	{
		public OracleDB(String sCompanyID, String sTargetBackupSet, String sJobType, String sUserName, int nOsType, String sMTime, CoreConfig objCfg)
		{
			super(sCompanyID, sTargetBackupSet, sJobType, sUserName, nOsType, sMTime, objCfg);
		}

		/**
		 * Constructor for a job of a backup set, sent to the server of the context's config
		 */
		public OracleDB(String sUsername, String sPassword, String sBackupSetID, String sBackupJob, int nJobId, String sStopMessageKey, BackupContext objContext)
		{
			super(sUsername, sPassword, sBackupSetID, sBackupJob, nJobId, sStopMessageKey, objContext);
		}

		public String getStubURI()
		{
			// Uses the same prefix as OracleDBLogStartBackup, but ends in "EndBackup." and the
			// stub suffix.
			return new StringBuffer().append(CoreConfig.getServerPaths().getOracleDbPath())
			                                 .append("EndBackup.")
			                                 .append(ServerConstants.STUB_SUFFIX)
			                                 .toString() + getQueryString();
		}
	}

	/**
	 * Inherits log unchanged; only the server path differs, taken from getShadowProtectPath.
	 */
	public static class ShadowProtect extends EndBackup
	{
		public ShadowProtect(String sCompanyID, String sTargetBackupSet, String sJobType, String sUserName, int nOsType, String sMTime, CoreConfig objCfg)
		{
			super(sCompanyID, sTargetBackupSet, sJobType, sUserName, nOsType, sMTime, objCfg);
		}

		/**
		 * Constructor for a job of a backup set, sent to the server of the context's config
		 */
		public ShadowProtect(String sUsername, String sPassword, String sBackupSetID, String sBackupJob, int nJobId, String sStopMessageKey, BackupContext objContext)
		{
			super(sUsername, sPassword, sBackupSetID, sBackupJob, nJobId, sStopMessageKey, objContext);
		}

		public String getStubURI()
		{
			// Gives the ShadowProtect path + "EndBackup." + stub suffix + query string.
			return new StringBuffer().append(CoreConfig.getServerPaths().getShadowProtectPath())
			                                 .append("EndBackup.")
			                                 .append(ServerConstants.STUB_SUFFIX)
			                                 .toString() + getQueryString();
		}
	}

	/**
	 * Inherits log unchanged and posts under the system-state path.
	 */
	public static class SystemState extends EndBackup
	{
		public SystemState(String sCompanyID, String sTargetBackupSet, String sJobType, String sUserName, int nOsType, String sMTime, CoreConfig objCfg)
		{
			super(sCompanyID, sTargetBackupSet, sJobType, sUserName, nOsType, sMTime, objCfg);
		}

		/**
		 * Constructor for a job of a backup set, sent to the server of the context's config
		 */
		public SystemState(String sUsername, String sPassword, String sBackupSetID, String sBackupJob, int nJobId, String sStopMessageKey, BackupContext objContext)
		{
			super(sUsername, sPassword, sBackupSetID, sBackupJob, nJobId, sStopMessageKey, objContext);
		}

		public String getStubURI()
		{
			// Uses the same system-state prefix as the two system-state LogStartBackup classes,
			// with the EndBackup stub name.
			return new StringBuffer().append(CoreConfig.getServerPaths().getSystemStatePath())
			                                 .append("EndBackup.")
			                                 .append(ServerConstants.STUB_SUFFIX)
			                                 .toString() + getQueryString();
		}
	}

	/**
	 * Inherits log unchanged and posts under the VMware path.
	 */
	public static class VMware extends EndBackup
	{
		public VMware(String sCompanyID, String sTargetBackupSet, String sJobType, String sUserName, int nOsType, String sMTime, CoreConfig objCfg)
		{
			super(sCompanyID, sTargetBackupSet, sJobType, sUserName, nOsType, sMTime, objCfg);
		}

		/**
		 * Constructor for a job of a backup set, sent to the server of the context's config
		 */
		public VMware(String sUsername, String sPassword, String sBackupSetID, String sBackupJob, int nJobId, String sStopMessageKey, BackupContext objContext)
		{
			super(sUsername, sPassword, sBackupSetID, sBackupJob, nJobId, sStopMessageKey, objContext);
		}

		public String getStubURI()
		{
			// Uses the same VMware prefix as VMwareLogStartBackup, ending in "EndBackup." and the
			// stub suffix.
			return new StringBuffer().append(CoreConfig.getServerPaths().getVmwarePath())
			                                 .append("EndBackup.")
			                                 .append(ServerConstants.STUB_SUFFIX)
			                                 .toString() + getQueryString();
		}
	}
}
