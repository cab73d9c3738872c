/*
 * Runs an upload backup job for an Oracle database. The constructor takes a start time from the
 * timestamp in fn and opens a DataSession from the backup set's database settings, spooling to a
 * folder named after the set's id. The overridden hooks refuse to run unless the Oracle option is
 * enabled, prepare that session, and list files through an OracleFileLister. They also install the
 * processor, monitor and reporter, and finish by sending the Oracle end-backup command.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.obc.core.AppContext;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class OracleBackupJob extends UploadBackupTask {

	/**
	 * Epoch milliseconds shared by both DataSession instances, so the prepared session and the
	 * lister's session work from the same time.
	 */
	private long startTimeMillis;
	private DataSession oracleSession;

	public OracleBackupJob(AppContext cx, String userName, String fn, String password, BackupSetEvent listener,
			String rollback) throws IOException, SQLException {
		this(cx, userName, fn, password, listener, rollback, false);
	}

	public OracleBackupJob(AppContext cx, String userName, String fn, String password, BackupSetEvent listener,
			String rollback, boolean forRemote) throws IOException, SQLException {
		super(cx, userName, fn, password, listener, rollback);
		Date date = DateFormatter.parse(fn, "yyyy-MM-dd-HH-mm-ss");
		// DateFormatter returns null when fn does not yield a date in this pattern, and the
		// construction time is used instead.
		this.startTimeMillis = date == null ? System.currentTimeMillis() : date.getTime();

		String oracleHome = backupSet.getOracleHome();
		String oracleSid = backupSet.getOracleSid();
		String dbHost = backupSet.getDbHost();
		String userName_ = backupSet.getDbUserName();
		String password_ = backupSet.getDbPassword();
		// Each backup set spools into its own subfolder: the spool directory joined with the set
		// id, made absolute.
		String path = new File(backupSet.getSpoolDirectory(), backupSet.getId()).getAbsolutePath();

		this.oracleSession =
				new DataSession(cx, dbHost, userName_, password_, oracleHome, oracleSid, path, startTimeMillis);
	}

	@Override
	protected void onInit() {
		// Make sure we have the correct enterprise module registered
		try {
			if (!isRollForward()) {
				throw new Exception(resource.getMessage("BS_ORACLE_MODULE_NOT_ENABLED"));
			}
		} catch (Throwable e) {
			// Writing throw before the call lets the compiler see that the method ends here. The
			// generic call rethrows the original Throwable unchanged.
			throw sneakyThrow(e);
		}

	}

	@Override
	protected boolean isRollForward() {
		return context.getOptions().isOracleEnabled();
	}

	protected void beforeBackup() {
		try {
			if (oracleSession != null) {
				oracleSession.prepare(startTimeMillis);
			}
		} catch (Exception e) {
			throw e;
		}
	}

	protected BackupSource initTasks() throws IOException, SQLException {

		String oracleHome = backupSet.getOracleHome();
		String oracleSid = backupSet.getOracleSid();
		String dbHost = backupSet.getDbHost();
		String userName_ = backupSet.getDbUserName();
		String password_ = backupSet.getDbPassword();
		String path = new File(backupSet.getSpoolDirectory(), backupSet.getId()).getAbsolutePath();

		// Built from the same settings and start time as oracleSession.
		DataSession session =
				new DataSession(context, dbHost, userName_, password_, oracleHome, oracleSid, path, startTimeMillis);

		return new OracleFileLister(resource, backupSet, event, helper, isRollForward(), session);
	}

	protected void createFileTask() {
		processor = new BackupProcessor(event, backupSet, destination, pool, digestHolder, context, tempPath);
	}

	protected void createDeltaTask(boolean forRemote) throws IOException, ParserConfigurationException, SAXException {
		// The cast throws ClassCastException unless createFileTask has already put a
		// BackupProcessor into processor.
		monitor = new BackupMonitor(context, backupSet, monitorEnabled, event, fileType, (BackupProcessor) processor);
	}

	protected void createLocalCopyTask(boolean forRemote) throws IOException, ParserConfigurationException, SAXException {
		reporter =
				new BackupReporter(context, backupSet, localScan, event, fileType, forRemote, offsite, schedule);
	}

	protected void completeBackupSet() {
		BackupSetOptions options = context.getOptions();
		String userName = options.getUserName();
		String password = options.getPassword();
		String bset = backupSet.getId();

		try {
			OracleEndBackupCommand endCommand =
					new OracleEndBackupCommand(userName, password, bset, destination, digestHolder.getDigest(), stopMessageKey, context);
			endCommand.execute(event);

			// The last backup time and the output file are updated only when the end command does
			// not throw.
			backupSet.setLastBackupTime(System.currentTimeMillis());
			prepareOutputFile(context);
		} catch (Exception e) {
			event.fireLogErrorEvent(e.getMessage());
		}

		// Fires even after an end-command failure, carrying whatever stopMessageKey holds at that
		// point.
		event.fireLogEndLocalEvent(stopMessageKey);
	}

	// Rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
