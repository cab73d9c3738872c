/*
 * Runs database backups in two forms: a full pass over the listed tablespaces followed by temp
 * files, parameter file, control file, dump directories and archived logs, or a pass over archived
 * logs only. Each form attaches the caller's event, initializes, sends begin and end messages to
 * the general, local and server logs, and in finally cleans up and detaches. SQL errors whose
 * message starts with ORA-29532 become NoSysPrivException, and other SQLExceptions propagate
 * unchanged.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;

public class OracleBackup extends OracleBackupEngine
{
	/**
	 * In this form lastBackupTime defaults to 0.
	 */
	public OracleBackup(BackupContext context, String instanceName, String ORACLE_SID, String osVersion, String confDir, String bfileDir, String logPrefix) throws SQLException
	{
		super(context, instanceName, ORACLE_SID, osVersion, confDir, bfileDir, logPrefix, 0);
	}

	public OracleBackup(BackupContext context, String instanceName, String ORACLE_SID, String osVersion, String confDir, String bfileDir, String logPrefix, long lastBackupTime) throws SQLException
	{
		super(context, instanceName, ORACLE_SID, osVersion, confDir, bfileDir, logPrefix, lastBackupTime);
	}

   public final void backupDatabase(BackupSetEvent setEvent, Collection tablespaceList, int noOfVersionToKeep) throws IOException, SQLException
   {
      // A null list returns before any event is attached or anything is logged, so there is
      // nothing to clean up.
      if (tablespaceList == null)
         return;

      // Attach and initialize sit outside the try, so an exception from either skips the end
      // message, cleanup and detach.
      this.attachEvent(setEvent);

      initialize();

      try
      {
         String message;

      	message = messages.getMessage("ORA_BEGIN_DATABASE_BACKUP");

         setEvent.fireLogInfoEvent(message);
         setEvent.fireLogLocalInfoEvent(message);
         setEvent.fireLogServerInfoEvent(message);

         //backup tablespaces
         Iterator tablespaces = tablespaceList.iterator();
         while (tablespaces.hasNext())
            backupTablespace((String)tablespaces.next());

         //backup temped data files
         generateAddTempFiles();

         //backup parameter file
         backupParameterFile();

         //backup controlfile
         backupControlFile();

         //creates directories with data to be backed up
         createDumpDirectories();

         //Put archive logs files in the backup set
         backupArchivedLogs();

         //removing old archive logs
         removeArchiveLogs(noOfVersionToKeep);
      }
      catch (SQLException e)
      {
         //ORA-29532 is reported as a missing system privilege
         String oracleError = "ORA-29532";
         // The prefix check ignores case because the message is upper-cased first.
         if (e.getMessage().toUpperCase().startsWith(oracleError))
            throw new NoSysPrivException();
         else
            throw e;
      }
      finally
      {
      	String message = messages.getMessage("ORA_END_DATABASE_BACKUP");

     		setEvent.fireLogInfoEvent(message);
         setEvent.fireLogServerInfoEvent(message);
         setEvent.fireLogLocalInfoEvent(message);

         cleanup();

			this.detachEvent();
      }

   }

   /**
    * Same attach, log, cleanup and detach frame as backupDatabase, covering only archived logs and
    * their pruning.
    */
   public final void backupArchivedLogs(BackupSetEvent setEvent, int noOfVersionToKeep) throws SQLException
	{
		this.attachEvent(setEvent);

		this.initialize();

		try
		{
			String message = messages.getMessage("ORA_BEGIN_ARCHIVED_LOG_BACKUP");
			setEvent.fireLogInfoEvent(message);
			setEvent.fireLogLocalInfoEvent(message);
			setEvent.fireLogServerInfoEvent(message);

			//Put archive logs files in the backup set
			backupArchivedLogs();

			//removing old archive logs
			removeArchiveLogs(noOfVersionToKeep);

		}
		catch (SQLException e)
		{
			//ORA-29532 is reported as a missing system privilege
			String oracleError = "ORA-29532";
			if (e.getMessage().toUpperCase().startsWith(oracleError))
				throw new NoSysPrivException();
			else
				throw e;
		}
		finally
		{
			String message = messages.getMessage("ORA_END_ARCHIVED_LOG_BACKUP");
			setEvent.fireLogInfoEvent(message);
			setEvent.fireLogLocalInfoEvent(message);
			setEvent.fireLogServerInfoEvent(message);

			cleanup();
			this.detachEvent();
		}
	}
}
