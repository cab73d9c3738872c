/*
 * Plugs a database-dump backup set into UploadBackupTask. The constructor builds a MySqlDumper
 * from the set's host, user, password and output path. The overridden hooks supply the MySql file,
 * delta and local copy tasks and the start and end server commands. onInit stops the run unless
 * the MySQL option is enabled.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.AppContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class MySqlBackupSet extends UploadBackupTask {

	/**
	 * Built once in the constructor; beforeBackup refreshes its start time.
	 */
	private MySqlDumper mysqlDumper;


	public MySqlBackupSet(AppContext appContext,
			String backupSetId,String type,String hostId,
			BackupSetEvent eWnd, String privateKey)
			throws IOException {
		this(appContext, backupSetId, type, hostId, eWnd, privateKey, false);
	}


	public MySqlBackupSet(AppContext appContext, String backupSetId,
			String type,String hostId,
			BackupSetEvent eWnd, String privateKey, boolean isRevoke)
			throws IOException {
		super(appContext, backupSetId, type, hostId, eWnd, privateKey);

		// The dump goes to a file named after the backup set inside the set's backup directory.
		File dataFile = new File(this.backupSet.getBackupDir(), this.backupSet.getName());
		String server = this.backupSet.getHost();
		String userName = this.backupSet.getUser();
		String password = this.backupSet.getPassword();
		this.mysqlDumper = new MySqlDumper(server, userName, password,
				dataFile.getAbsolutePath(), this.startTime,
				this.backupSet, eWnd);
	}

	/************************************************************************
	 *
	 *  Abstract method implementación (Overwirte)
	 *
	 ************************************************************************/

	protected void beforeBackup()
	{
		// The dumper got startTime at construction; passing it again picks up any value set since
		// then.
		this.mysqlDumper.setStartTime(this.startTime);
	}

	protected void createFileTask()
	{
		this.fileTask = new MySqlFileTask(
				this.event, this.backupSet,
				this.destination, this.pool, this.digestHolder,
				this.context, this.tempPath);
	}

	protected void createDeltaTask( boolean quiet )
			throws IOException, ParserConfigurationException, SAXException
	{
		// Expects fileTask to be the MySqlFileTask made by createFileTask; any other type makes
		// the cast throw ClassCastException.
		localCopier = new MySqlDeltaTask(this.context, this.backupSet,
				this.vaultTask,
				this.event, this.fileType, (MySqlFileTask)this.fileTask);
	}

	protected void createLocalCopyTask( boolean quiet )
			throws IOException, ParserConfigurationException, SAXException
	{
		copyTask = new MySqlLocalCopyTask(this.context, this.backupSet,
				this.localScan,
				this.event, this.fileType, quiet,
				this.offsite, this.readTask);
	}

	protected void sendStartCommand()
	{
		// A cancelled run sends nothing to the server.
		if( cancelled ) return;

		try
		{
			BackupSetConnection conn = this.context.getConnection();
			String host      = conn.getHost();
			String userName  = conn.getUser();
			InputStream backupStartCmdInputStream =  new MySqlStartCommand(host, userName, backupSet.getName(),
					this.destination, super.getUploadMode(),
					this.digestHolder.getDigest(),
					this.context)
					.execute();
			BufferedReader backupStartCmdReader = new BufferedReader(new InputStreamReader(backupStartCmdInputStream));
			String backupStartCmdStatus;
			try
			{
				// Only the first reply line is read; an empty reply yields null, which fails the
				// check below.
				backupStartCmdStatus = backupStartCmdReader.readLine();
			}
			finally
			{
				backupStartCmdReader.close();
			}

			// Only this exact text counts as success; any other reply becomes the exception
			// message.
			if( !"<Reply><OK/></Reply>".equals(backupStartCmdStatus) )
			{
				throw new Exception(backupStartCmdStatus);
			}
		}
		catch(Exception e)
		{
			// Failures are not rethrown but become an interrupted-by-system event carrying the
			// reply or error text.
			String errMsg = resource.getMessage("BS_LOG_START_ERROR", e.getMessage());
			event.fireInterruptedBySystemEvent(errMsg);
		}
	}

	protected void completeBackupSet()
	{
		BackupSetOptions opts = this.context.getOptions();
		String host           = opts.getHost();
		String userName       = opts.getUser();
		String backupSetName  = backupSet.getName();

		try
		{
			new MySqlEndCommand(host, userName, backupSetName,
					this.destination,
					this.digestHolder.getDigest(), this.stopMessageKey, this.context)
					.execute(this.event);

			// End time and output file are set only when the end command succeeds.
			backupSet.setEndTime(System.currentTimeMillis());
			prepareOutputFile(this.context);
		}
		catch(Exception e)
		{
			event.fireLogErrorEvent(e.getMessage());
		}

		// Fired whether or not the end command failed.
		event.fireLogEndLocalEvent(this.stopMessageKey);
	}

	protected void onInit()
	{
		try
		{
			if( !isRollForward() )
				throw new Exception(this.resource.getMessage("BS_MYSQL_MODULE_NOT_ENABLED"));
		}
		catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	protected boolean isRollForward()
	{
		BackupSetOptions options = this.context.getOptions();
		if (options.isMySqlEnabled())
			return true;
		else
			return false;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

}
