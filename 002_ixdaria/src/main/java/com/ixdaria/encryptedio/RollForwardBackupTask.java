/*
 * Backs up a backup set's temp folder (rollForwardFile) as of a point in time (rollForwardTime)
 * parsed from the run timestamp. The constructor sets both values; subclasses then supply the
 * upload, request and seed-load tasks that uploadBackupFiles drives. uploadBackupFiles feeds the
 * files first to the local seed-load copy, if one exists, and then to the remote upload, each with
 * its own worker threads. setupShadowCopy reads the interrupted, warning and error signal files in
 * the set directory, applies entries stamped with rollForwardTime to the run state, and rewrites
 * each file with only the later entries. onFinish and deleteTempFilesBefore prune the temp folder
 * against rollForwardTime.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.LogBackupEvent;
import com.ixdaria.afc.msvm.MSVMExpt;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.FileUtilHelper;
import com.ixdaria.obc.core.ObcLog;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.rpc.BackupSetDispatcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

public class RollForwardBackupTask extends BackupSetTask {
	/**
	 * Milliseconds since the epoch. Signal-file entries are matched against it exactly, and temp
	 * files are pruned relative to it.
	 */
	protected long rollForwardTime;
	protected FileUtilHelper fileCleaner = new FileUtilHelper();
	/**
	 * Filled lazily, either in uploadBackupFiles or in deleteTempFilesBefore, so the delete log
	 * message shows the folder path.
	 */
	protected String tempPath;
	/**
	 * Set by runBackupFlow during construction; each later method assumes it is non-null.
	 */
	protected File rollForwardFile;
	protected String password;

	public RollForwardBackupTask(BackupContext context, String
							   backupSetName, String timestamp, String backupType, BackupSetEvent event, String currentFs) throws IOException {
		super(context, backupSetName, timestamp, backupType, event, currentFs);

		Date currentDate = DateFormatter.parse(timestamp, "yyyy-MM-dd-HH-mm-ss");
		this.rollForwardTime = (currentDate == null ? System.currentTimeMillis() : currentDate.getTime());
		// Called from the constructor, so a subclass override runs before that subclass's own
		// field initializers; backupSet must already be set by the super constructor.
		runBackupFlow();
	}

	protected void uploadBackupFiles() throws IOException, InterruptedException, SQLException {
		// When the backup is already stopped, just return.
		if (cancelled) {
			return;
		}

		tempPath = rollForwardFile.getAbsolutePath();

        ObcLog.debug("UploadDatabaseCmd", rollForwardFile.getAbsolutePath() + " RollForward at" +
            DateFormatter.format(new Date(this.rollForwardTime), "yyyy-MM-dd HH:mm:ss"));

		// The source gets rollForwardTime and supportsLocalCopy(), so subclasses that change
		// supportsLocalCopy also change how the source is built.
		BackupFileSource backupFileSource = createWorker();

		// seedLoadTask is non-null only when createSeedLoadTask has run; this local-copy phase
		// finishes completely before the remote phase below starts.
		if (seedLoadTask != null) {
			// In seed-load mode, the begin and end log messages for the local copy are not fired.
			if (!seedLoadMode) {
				// log, and fire the start backup event.
				String title = resource.getMessage("BS_LOCAL_COPY");
				String threadTitle = resource.getMessage("BS_EXTRA_LOCAL_BEGIN");
				String message = resource.getMessage("BS_GENERAL_MSG", title, threadTitle);
				LogBackupEvent lbe = new LogBackupEvent();
				lbe.title = message;
				lbe.detail = "";
				lbe.progress = -1;
				event.fireLogBackupEvent(lbe);
				event.fireLogLocalInfoEvent(message);
				event.fireLogInfoEvent(message);
				event.fireLogServerInfoEvent(message);
			}

			try {
				// Initiate the seed load upload.
				this.localCopyThread = new Thread(localBackupTask);
				this.localCopyThread.start();
				// upload the files up to local disk
				ArrayList nullSelection = new ArrayList();
				uploadFiles(backupFileSource, nullSelection, seedLoadTask);
			} finally {
				// close the seed load upload.
				seedLoadTask.endInput();

				if (localFileTree != null) {
					localFileTree.close();
				}
			}

			// Make sure the seed load upload is already finished.
			this.localCopyThread.join();
			// The total is set to 100 only after the copy thread has ended; no intermediate value
			// is set in this method.
			event.fireSetTotalLocalCopyPercentEvent(new Integer(100));
			this.localBackupTask.stop();

			File enc = new File(this.localDestPath);
			try {
				// Makes sure both the destination folder and the session path returned by
				// LocalCopyPaths.getZipFile exist before the set info is written under
				// localDestPath.
				if (!FileOps.exists(enc)) {
					FileOps.mkdirs(enc, true);
				}

				File compDiffFile = LocalCopyPaths.getZipFile(
					this.localDestPath, backupSet.getId(), sessionName);

				if (!FileOps.exists(compDiffFile)) {
					FileOps.mkdirs(compDiffFile, true);
				}

				DecryptSetInfo.writeInfo(this.backupSet, this.localDestPath);
				this.localBackupTask.removeJobs();

				if (!seedLoadMode) {
					// log, and fire the end of local copy event.
					String title = resource.getMessage("BS_LOCAL_COPY");
					String threadTitle = resource.getMessage("BS_EXTRA_LOCAL_END");
					String message =
						resource.getMessage("BS_GENERAL_MSG", title, threadTitle);
					LogBackupEvent lbe = new LogBackupEvent();
					lbe.title = message;
					lbe.detail = "";
					lbe.progress = -1;
					event.fireLogBackupEvent(lbe);
					event.fireLogLocalInfoEvent(message);
					event.fireLogInfoEvent(message);
					event.fireLogServerInfoEvent(message);
				}
			}
			catch (Exception e) {
				event.fireLogErrorEvent(e.getMessage());
				event.fireLogLocalErrorEvent(e.getMessage());
			} finally {
				seedLoadTask.close();
			}
		}

		if (this.uploadTask != null) {
			Thread licenseThread = null;

			try {
				BackupSetDispatcher licenseDispatcher =
					new BackupSetDispatcher(event, rateLimiter, fileBackupTask);

				// fileBackupTask comes from createFileBackupTask and must exist by this point; the
				// dispatcher wraps the same object and is named after the set.
				this.requestThread = new Thread(this.fileBackupTask);
				this.requestThread.start();

				licenseThread =
					new Thread(licenseDispatcher, "[Thread][BackupSet Dispatcher][" +
							   backupSet.getName() + "]");
				licenseThread.start();

				Thread.sleep(500L);

				ArrayList nullSelection = new ArrayList();
				// The remote upload receives the same source and an empty selection list, like the
				// local phase.
				uploadFiles(backupFileSource, nullSelection, uploadTask);
			} finally {
				if (uploadTask != null) {
					uploadTask.endInput();

					if (remoteFileTree != null) {
						remoteFileTree.close();
					}
				}
			}

			// Only the dispatcher thread is joined; the request thread is ended through
			// fileBackupTask.stop() further down.
			if (licenseThread != null) {
				licenseThread.join();
			}

			event.fireSetTotalPercentEvent(new Integer(100));

			this.fileBackupTask.stop();

			// Closed only after the total reaches 100 and the request task has stopped; an
			// exception in uploadFiles skips these steps after the finally block.
			this.uploadTask.close();

			System.gc();
			System.gc();
			System.gc();
			System.runFinalization();
		}
	}

	protected boolean isNotCdpMode(String cdpMode) {
		// True only for the exact text "UPLOAD"; null or any other case gives false.
		return ("UPLOAD".equals(cdpMode));
	}

	protected void setupShadowCopy() throws MSVMExpt, IOException {
		// Each signal file holds lines of the form "[T][code]", where T uses yyyy-MM-dd-HH-mm-ss.
		// The three files are read in this order: interrupted, warning, error.
		File errorFile = new File(this.backupSetDir, "error");
		File warningFile = new File(this.backupSetDir, "warning");
		File interruptFile = new File(this.backupSetDir, "interrupted");

		if (interruptFile.exists() == true) {
			BufferedReader reader = new BufferedReader(new FileReader(interruptFile));
			ArrayList interruptList = new ArrayList();
			try {
				String failTypeDateTime = "";
				String line;

				while ((line = reader.readLine()) != null) {
					long signalDateTime = 0l;
					Date signalDate;
					int iDate = line.indexOf("[", 0);
					int jDate = line.indexOf("]", 0);
					// Lines with no first "[...]" pair are skipped and left out of the rewritten
					// file. A time that fails to parse becomes 0, which is earlier than any real
					// run, so that line is also dropped.
					if (iDate != -1 && jDate != -1 && jDate > iDate) {
						signalDate = DateFormatter
									 .parse(line.substring(iDate + 1, jDate), "yyyy-MM-dd-HH-mm-ss");

						signalDateTime = (signalDate == null ? 0l : signalDate.getTime());
					}
					else {
						continue;
					}

					// For "[T][user]", jDate is the first "]", iCode points at the second "[", and
					// the substring from iCode + 1 up to the last "]" gives "user".
					if (signalDateTime == rollForwardTime) {
						int iCode = jDate + 1;
						int jCode = line.lastIndexOf("]");
						if (iCode != -1 && jCode != -1 && jCode > iCode) {
							failTypeDateTime = line.substring(iCode + 1, jCode);

							// Each of the four known codes stops the run with its own key; an
							// unknown code leaves both running and the key unchanged.
							if ("system".equals(failTypeDateTime)) {
								this.running = false;
								this.stopMessageKey = "BS_STOP_BY_SYSTEM_ERROR";
							}
							else if ("user".equals(failTypeDateTime)) {
								this.running = false;
								this.stopMessageKey = "BS_STOP_BY_USER";
							}
							else if ("quota".equals(failTypeDateTime)) {
								this.running = false;
								this.stopMessageKey = "BS_STOP_BY_QUOTA_EXCEEDED";
							}
							else if ("scheduler".equals(failTypeDateTime)) {
								this.running = false;
								this.stopMessageKey = "BS_STOP_BY_SCHEDULER";
							}
						}
					}
					else if (signalDateTime > rollForwardTime) {
						interruptList.add(line);
					}
				}
			}
			catch (Exception e) {
            }
			finally {
				if (reader != null) {
					reader.close();
				}
			}

			writeLines(interruptFile, interruptList);
		}

		if (warningFile.exists() == true) {
			ArrayList warningList = new ArrayList();
			BufferedReader reader = new BufferedReader(new FileReader(warningFile));
			try {
				String line;

				while ((line = reader.readLine()) != null) {
					long signalDateTime = 0l;
					Date signalDate;
					int iDate = line.indexOf("[", 0);
					int jDate = line.indexOf("]", 0);
					if (iDate != -1 && jDate != -1 && jDate > iDate) {
						signalDate = DateFormatter.parse(
							line.substring(iDate + 1, jDate), "yyyy-MM-dd-HH-mm-ss");
						signalDateTime = signalDate == null ? 0l : signalDate.getTime();
					}
					else {
						continue;
					}

					if (signalDateTime == rollForwardTime) {
						// This only sets the key and does not stop the run; an entry with the same
						// time in the error file, which is read later, replaces this key.
						this.stopMessageKey = "BS_STOP_SUCCESS_WITH_WARNING";
					}
					else if (signalDateTime > rollForwardTime) {
						warningList.add(line);
					}
				}
			}
			catch (Exception e) {
            }
			finally {
				if (reader != null) {
					reader.close();
				}
			}

			writeLines(warningFile, warningList);
		}

		if (errorFile.exists() == true) {
			BufferedReader errorReader = new BufferedReader(new FileReader(errorFile));
			ArrayList errorList = new ArrayList();

			try {
				String line;

				while ((line = errorReader.readLine()) != null) {
					long signalDateTime = 0l;
					Date signalDate;
					int iDate = line.indexOf("[", 0);
					int jDate = line.indexOf("]", 0);
					if (iDate != -1 && jDate != -1 && jDate > iDate) {
						signalDate = DateFormatter.parse(
							line.substring(iDate + 1, jDate), "yyyy-MM-dd-HH-mm-ss");
						signalDateTime = (signalDate == null ? 0l : signalDate.getTime());
					}
					else {
						continue;
					}

					if (signalDateTime == rollForwardTime) {
						// The error file is read last, so its key wins over any interrupted or
						// warning key set for the same time. The extra "stop" code also stops the
						// run.
						this.stopMessageKey = "BS_STOP_SUCCESS_WITH_ERROR";
						int iCode = jDate + 1;
						int jCode = line.lastIndexOf("]");
						if (iCode != -1 && jCode != -1 && jCode > iCode) {
							String errorCode = line.substring(iCode + 1, jCode);

							if ("stop".equals(errorCode)) {
								this.running = false;
							}
						}
					}
					else if (signalDateTime > rollForwardTime) {
						errorList.add(line);
					}
				}
			}
			catch (Exception e) {
            }
			finally {
				if (errorReader != null) {
					errorReader.close();
				}
			}

			writeLines(errorFile, errorList);
		}

		// A stop from any of the three files leads to pruning of the temp folder against
		// rollForwardTime.
		if (running == false) {
			deleteTempFilesBefore(rollForwardTime);
		}
	}

	protected void runBackupFlow() throws IOException {
        // getCanonicalFile can throw IOException, which leaves the constructor and aborts creation
        // of the task.
        this.rollForwardFile =
            (new File(backupSet.getTempDirectory(), backupSet.getId())).getCanonicalFile();
	}

	public void setPassword(String password) {
		this.password = password;
	}

	protected void logBackupStart() {
	}

	protected String getSchedulerLabel() {
		return "UPLOAD";
	}

	/**
	 * Overwrites the whole file, so an empty list leaves an empty file. Each line is written as
	 * UTF-8 followed by the platform line separator, and the modification time is refreshed
	 * afterwards. Errors are only printed.
	 */
	protected synchronized void writeLines(File file, ArrayList buffer) {
		try {
			OutputStream writer = new FileOutputStream(file);
			try {
				for (int ii = 0; ii < buffer.size(); ii++) {
					writer.write(((String) buffer.get(ii)).getBytes("UTF8"));
					writer.write(System.getProperty("line.separator").getBytes("UTF8"));
				}
			}
			finally {
				writer.close();
			}

			file.setLastModified(System.currentTimeMillis());
		}
		catch (Exception e) {
            e.printStackTrace();
        }
	}

	protected void onFinish() {
		// With the setting on, pruning goes through deleteTempFilesBefore and its log events;
		// otherwise fileCleaner.deleteAt gets the same folder and time without any logging.
		if (backupSet.isDeleteTempFiles()) {
			deleteTempFilesBefore(rollForwardTime);
		}
		else {
			fileCleaner.deleteAt(rollForwardFile, rollForwardTime, true);
		}
	}

	/**
	 * The parameter hides the field of the same name; every call shown here passes the field
	 * itself.
	 */
	protected void deleteTempFilesBefore(long rollForwardTime) {
		// Covers runs where uploadBackupFiles returned early or never ran, such as a stop found in
		// setupShadowCopy.
		if (tempPath == null) {
			tempPath = rollForwardFile.getAbsolutePath();
		}

		String title = resource.getMessage("BS_DELETE_TEMP_FILE");
		LogBackupEvent lbe = new LogBackupEvent();
		lbe.title = title;
		lbe.detail = tempPath;
		lbe.progress = -1;
		event.fireLogBackupEvent(lbe);
		String message = resource.getMessage("BS_GENERAL_MSG", title, tempPath);
		event.fireLogLocalInfoEvent(message);
		event.fireLogInfoEvent(message);
		event.fireLogServerInfoEvent(message);

		// The log events are fired before the delete, so they appear even if the delete removes
		// nothing.
		fileCleaner.deleteBefore(rollForwardFile, true, rollForwardTime);
	}

	protected void cleanupAfterBackup() {
	}

	protected BackupFileSource createWorker() throws IOException, SQLException {
		return new DirectoryFileSource(
			resource, backupSet, event, rollForwardTime, supportsLocalCopy());
	}

	protected boolean supportsLocalCopy() {
		// The default is true; LotusDominoBackupTask overrides it with license and module checks.
		return true;
	}

	protected BackupFile convertFileToBackupFile(File file, String path) {
		// Directories map to type "T" and object code 0, files to "F" and code 2. Java leaves
		// File.length() unspecified for a directory, and that value is still used for both size
		// fields and the byte progress.
		String sType = file.isDirectory() ? "T" : "F";
		ObcLog.debug("convertFileToBackupFile sType ", sType);
		long lastModified = file.lastModified();
		long length = file.length();

		String sHashCode = "";
		long sByteProgress = file.length();
		String sOldPath = "";

		int type = file.isDirectory() ? 0 : 2;

		String fileSystemObjectTargetPath = "";
		String fileSystemObjectTargetCanonicalPath = "";
		// Target path fields are left empty with target type 1, since a plain temp-folder entry
		// has no link target.
		int fileSystemObjectTargetType = 1;

		BackupFile backupFile = new BackupFile(
			sType, "", path, Long.toString(lastModified), -1L, "", false, "", length,
			length, "", -1, -1, "", "", "", "", "", "", "", sHashCode, sOldPath,
			Long.toString(sByteProgress), "", "", file.getAbsolutePath());

		backupFile.setFileSystemObjectType((byte) type);
		backupFile.setFileSystemObjectTargetPath(fileSystemObjectTargetPath);
		backupFile.setFileSystemObjectTargetCanonicalPath(fileSystemObjectTargetCanonicalPath);
		backupFile.setFileSystemObjectTargetType((byte) fileSystemObjectTargetType);
		ObcLog.debug("convertFileToBackupFile ", backupFile.toString());

		return backupFile;
	}
}
