package com.ixdaria.backup;

import java.io.File;
import java.util.Iterator;

/**
 * <p>
 * Title: LogFileRedoThread
 * </p>
 */

public class LogFileRedoThread implements Runnable, DataSourceInterface {

	/**
	 * Set only at the very end of run(), so interruptAndWait() returns after the redo manager has
	 * been closed.
	 */
	private volatile boolean finished = false;
	private PauseGate idleSleeper = new PauseGate();

	private EventDispatcher2 logWriter;
	private DataHeader logFolderConfig;
	private volatile String logFolder = "";

	/**
	 * Sequence 0 means "nothing accepted yet": onNewLogFile() accepts any sequence while baseSeq
	 * is 0, and every error or reset puts both back to 0.
	 */
	private short currentSeq = 0;
	private volatile boolean interrupted = false;
	private String errorMessage = "";
	private short baseSeq = 0;

	public LogFileRedoThread(DataHeader dh, EventDispatcher2 logWriter) {
		this.logWriter = logWriter;
		this.logFolderConfig = dh;
		if (DEBUG) {
			this.logWriter.fireInfo("Starting LogFileRedoThread");
		}
	}

	/**
	 * The starting point of this thread.
	 * It waits for the log folder and the next log file to be received. Once the file is received,
	 * it will redo it.
	 */
	public final void run() {
		TransformAdapter transfer = null;
		try {
			if (DEBUG) {
				logWriter.fireDebug("[LogFileRedoThread]Started");
				logWriter.fireInfo(
						"[LogFileRedoThread] First file seq to redo is: 0x" + Integer.toHexString(currentSeq));
			}

			interrupted = false;
			while (!interrupted) {
				try {
					// wait for log folder
					while (logFolder.equals("") && !interrupted) {
						if (DEBUG) {
							logWriter.fireInfo("No log file is received yet. Sleeping for 1 minute...");
						}
						// onNewLogFile() and interruptAndWait() call release(), which can end this
						// 60000 ms wait early.
						idleSleeper.reset();
						idleSleeper.await(60 * 1000);
					}

					// wait for log file
					File currentFile = new File(logFolder, JournalWriter.getLogFileName(currentSeq));
					// This is one wait, not a loop. The outer loop then builds currentFile again,
					// so a currentSeq or logFolder changed meanwhile by onNewLogFile() is picked
					// up.
					if ((!currentFile.exists() || !hasAllLogFiles()) && !interrupted) {
						if (DEBUG) {
							logWriter.fireInfo("log file " + currentFile.getAbsolutePath()
									+ " is not received yet. Sleeping...");
						}
						idleSleeper.reset();
						idleSleeper.await(60 * 1000);
					}

					// Files are applied one after another while each next file is present and the
					// chain from baseSeq to currentSeq has no gap.
					while (!logFolder.equals("") && currentFile.exists() && hasAllLogFiles()
							&& !interrupted) {
						try {
							if (DEBUG) {
								logWriter.fireInfo(
										"Start redo log file " + currentFile.getAbsolutePath());
							}

							// Created once and reused across files and folders. It is closed only
							// in the outer finally, after a requested stop.
							if (transfer == null) {
								transfer = new LogFileRedoManager(this);
								if (DEBUG) {
									logWriter.fireInfo("redo manager is created.");
								}
							}
							// Stays false while a file is being applied. removeAllLogFiles()
							// blocks until it becomes true again.
							redoDone = false;
							if (DEBUG) {
								logWriter.fireInfo(
										"Redoing log file " + currentFile.getAbsolutePath());
							}

							transfer.redo(currentFile);
							if (DEBUG) {
								logWriter.fireInfo(
										"Finish redo log file " + currentFile.getAbsolutePath());
							}

						} catch (Exception e) {
							String err = "[RequestHandler.newFile] Error applying log file '"
									+ currentFile.getPath() + "'." + " Error='" + e.getMessage() + "'";
							logWriter.fireError(err);

							if (DEBUG) {
								e.printStackTrace();
							}

							// On failure every file in the folder is deleted and logFolder is
							// cleared. The inner loop therefore stops, and the next onNewLogFile()
							// starts a fresh chain.
							File[] logFiles = JournalWriter.listLogFiles(logFolder);
							for (int i = 0; i < logFiles.length; i++) {
								logFiles[i].delete();
							}
							logFolder = "";
							currentSeq = 0;
							baseSeq = 0;
							setErrorMessage(e.getMessage());
						} finally {
							// After a failed redo the file is already gone, so only an applied
							// file is removed here.
							redoDone = true;
							if (currentFile.exists()) {
								// continue to redo next file as normal
								redoDone = true;
								boolean result = currentFile.delete();
								if (DEBUG) {
									logWriter.fireInfo(
											"Removing log file " + currentFile.getAbsolutePath()
													+ "...");
									if (result) {
										logWriter.fireInfo(
												"Successfully removed log file "
														+ currentFile.getAbsolutePath());
									} else {
										logWriter.fireInfo("Failed to remove log file "
												+ currentFile.getAbsolutePath());
									}
								}
							}
							// Even after a reset this moves on, but onNewLogFile() overwrites
							// currentSeq whenever logFolder is empty.
							currentSeq = JournalWriter.incrementSeq(currentSeq);
							currentFile = new File(logFolder, JournalWriter.getLogFileName(currentSeq));
							if (DEBUG) {
								logWriter.fireInfo(
										"Next log file = " + currentFile.getAbsolutePath());
							}
						}
					}
				} catch (Exception e) {
					if (DEBUG) {
						e.printStackTrace();
					}
					logWriter.fireInfo("[LogFileRedoThread] Exception: " + e.getMessage()
							+ ", type = " + e.getClass().getName());

					// Same reset as for a failed redo. It covers exceptions raised while waiting
					// or checking files.
					File[] logFiles = JournalWriter.listLogFiles(logFolder);
					for (int i = 0; i < logFiles.length; i++) {
						logFiles[i].delete();
					}
					logFolder = "";
					currentSeq = 0;
					baseSeq = 0;
					setErrorMessage(e.getMessage());
				}
			}

			if (DEBUG) {
				logWriter.fireDebug("[LogFileRedoThread]Ended");
			}

		} catch (Exception e) {
			if (DEBUG) {
				e.printStackTrace();
			}
			logWriter.fireInfo(
					"[LogFileRedoThread] Exception: " + e.getMessage());
		} finally {
			if (DEBUG) {
				logWriter.fireInfo("redo thread is ended.");
			}
			// Without a requested stop, the manager is left open.
			if (interrupted && transfer != null) {
				transfer.close2();
				transfer = null;
				if (DEBUG) {
					logWriter.fireInfo("redo manager is closed.");
				}
			}
			finished = true;
		}
	}

	/**
	 * Signals the redo thread to stop and returns only when the thread has ended.
	 */
	public final void interruptAndWait() {
		interrupted = true;
		idleSleeper.release();
		if (DEBUG) {
			logWriter.fireInfo("idle is interrupted.");
		}
		// Polls every 200 ms. Only run() sets finished, so this returns only once run() has
		// reached its finally block.
		while (!finished) {
			PauseGate sleeper = new PauseGate();
			while (!finished) {
				sleeper.await(200);
				if (DEBUG) {
					logWriter.fireInfo("Waiting for thread to end...");
				}
			}
		}
	}

	/**
	 * Caches the last matching mapping. It is tested before the configured list, and the first
	 * match in the list replaces it.
	 */
	public LogFolderMapping currentLogFolderMapping = null;

	/**
	 * @param remoteLogFolderPath The path of the folder where the log is originated in the client
	 *                            machine
	 * @return Map the remoteLogFolderPath to a local path.
	 */
	private final String resolveLogFolder(String remoteLogFolderPath) {
		String originalRootFolder = logFolderConfig.getRootFolder();
		String mappedRootFolder = "";
		boolean folderMapped = false;
		if ((remoteLogFolderPath != null) && (remoteLogFolderPath.length() > 0)) {
			if (currentLogFolderMapping != null && currentLogFolderMapping.matches(remoteLogFolderPath)) {
				originalRootFolder = currentLogFolderMapping.getLocalRoot();
				mappedRootFolder = currentLogFolderMapping.getRemoteRoot();
				folderMapped = true;
			} else {
				Iterator logFolderMapping = logFolderConfig.getLogFolderMappings().iterator();
				while (logFolderMapping.hasNext()) {
					LogFolderMapping mapping = (LogFolderMapping) logFolderMapping.next();
					if (mapping.matches(remoteLogFolderPath)) {
						originalRootFolder = mapping.getLocalRoot();
						currentLogFolderMapping = mapping;
						mappedRootFolder = currentLogFolderMapping.getRemoteRoot();
						folderMapped = true;
						break;
					}
				}
			}
		}
		// Without a matching mapping, the result is <local root>/files/<remote path without
		// leading "/">. For example, root "/data/" and remote "/u01/arch" on a "/" platform give
		// "/data/files/u01/arch", if normalize leaves the path unchanged.
		String logFolder = StringUtil.removeTrailing(originalRootFolder, File.separator);
		String separator = null;
		// detect the separator used by the remote path
		if (folderMapped && mappedRootFolder.length() > 0) {
			if (FileUtil.getSeparator(remoteLogFolderPath) == '/') {
				separator = "/";
			} else {
				separator = "\\";
			}
			String logFolderWithoutSep = StringUtil.removeLeading(remoteLogFolderPath, "/");
			if (!separator.equals(File.separator)) {
				logFolderWithoutSep = StringUtil.replaceAll(logFolderWithoutSep, separator,
						File.separator);
			}
			mappedRootFolder = StringUtil.removeTrailing(mappedRootFolder, File.separator);
			// When the remote path is no longer than the mapped remote root, the local root itself
			// is the folder.
			if (mappedRootFolder.length() >= logFolderWithoutSep.length()) {
				return logFolder;
			} else {
				return logFolder + File.separator
						+ logFolderWithoutSep.substring(mappedRootFolder.length());
			}

		} else {
			// A null or empty remote path resolves to <local root>/files.
			logFolder = logFolder + File.separator + "files";

			if (remoteLogFolderPath != null && !"".equals(remoteLogFolderPath)) {
				// place the remote path below <local_root>\\files

				remoteLogFolderPath = PathNormalizer
						.normalize(remoteLogFolderPath);

				if (FileUtil.getSeparator(remoteLogFolderPath) == '/') {
					separator = "/";
				} else {
					separator = "\\";
				}
				String logFolderWithoutSep = StringUtil.removeLeading(remoteLogFolderPath,
						"/");
				if (!separator.equals(File.separator)) {
					logFolderWithoutSep = StringUtil.replaceAll(logFolderWithoutSep,
							separator, File.separator);
				}
				logFolder = logFolder + File.separator + logFolderWithoutSep;
			}
		}
		return logFolder;
	}

	/**
	 * This method is called whenever a new log file arrives.
	 * 
	 * @param file the local file that is the new journal File that we have just received.
	 */
	public final synchronized void onNewLogFile(File file) {
		String newJobLogFilesFolder = file.getParentFile().getAbsolutePath();
		short fileSequence = JournalWriter.getSeq(file.getName());

		// Only the direct successor of baseSeq is taken, or any file while baseSeq is 0. Other
		// files are ignored and do not wake the thread.
		if ((JournalWriter.incrementSeq(this.baseSeq) == fileSequence) || this.baseSeq == 0) {
			this.baseSeq = fileSequence;
			// An empty logFolder means a new chain: clear the old error, start redo at the
			// arriving file, then drop stray files in its folder.
			if (this.logFolder.equals("")) {
				this.errorMessage = "";
				this.currentSeq = baseSeq;

				File[] files = JournalWriter.listLogFiles(newJobLogFilesFolder);
				short nextSeq = JournalWriter.nextSeq(JournalWriter.getSeq(file.getName()));
				boolean found = false;
				// If there are newer files starting with sequence after the new file
				// just arrived, then the older files are useless.
				for (int i = files.length - 1; i >= 0; i--) {
					String otherLogFilename = files[i].getName();

					if (JournalWriter.getSeq(otherLogFilename) == JournalWriter.getSeq(file.getName())) {
						found = true;
					}
					if (DEBUG) {
						logWriter.fireInfo(
								"Found log file " + files[i].getAbsolutePath());
					}

					if (found && !otherLogFilename.equals(file.getName())) {

						if (JournalWriter.getSeq(otherLogFilename) == nextSeq) {
							currentSeq = nextSeq;
							nextSeq = JournalWriter
									.nextSeq(JournalWriter.getSeq(otherLogFilename));
						} else {
							if (DEBUG) {
								logWriter.fireInfo(
										"removing old log file: "
												+ files[i].getAbsolutePath());
							}
							files[i].delete();
						}
					}
				}

				// Files whose sequence is greater than the arriving one either extend the
				// consecutive run, which advances baseSeq, or are deleted.
				for (int i = 0; i < files.length; i++) {
					String otherLogFilename = files[i].getName();
					if (DEBUG) {
						logWriter.fireInfo(
								"Found log file " + files[i].getAbsolutePath());
					}

					if (JournalWriter.getSeq(otherLogFilename) > JournalWriter
							.getSeq(file.getName())) {
						if (JournalWriter.getSeq(otherLogFilename) == nextSeq) {
							baseSeq = nextSeq;
							nextSeq = JournalWriter
									.nextSeq(JournalWriter.getSeq(otherLogFilename));
						} else {
							if (DEBUG) {
								logWriter.fireInfo(
										"removing old log file: "
												+ files[i].getAbsolutePath());
							}
							files[i].delete();
						}
					}
				}
			}
			// This is also set when a folder was already active, so later files may switch the
			// folder.
			this.logFolder = newJobLogFilesFolder;
			this.idleSleeper.release();
		}
	}

	/**
	 * This method returns true if the current log folder has been set. False if no log folder is set
	 * which means that we are still waiting for the first log file to be received.
	 * 
	 * @return true if a folder has been set.
	 */
	public final boolean isLogFolderSet() {
		return !logFolder.equals("");
	}

	/**
	 * This method is called to remove all the log files of the current log folder.
	 */
	public final synchronized void removeAllLogFiles() {
		// State is cleared before waiting, so run() stops picking up files from the old folder.
		// Because this method is synchronized, onNewLogFile() is blocked until the files are
		// deleted.
		String logFolder = this.logFolder;
		this.logFolder = "";
		this.errorMessage = "";
		this.currentSeq = 0;
		this.baseSeq = 0;

		if (DEBUG) {
			logWriter.fireInfo("Removing log files...");
		}

		// Waits for an in-progress redo to finish before its folder is emptied.
		while (!redoDone) {
			PauseGate sleeper = new PauseGate();
			while (!redoDone) {
				sleeper.await(200);
			}
		}

		if (DEBUG) {
			logWriter.fireInfo("Finished applying last log file");
		}

		File[] files = JournalWriter.listLogFiles(logFolder);
		for (int i = 0; i < files.length; i++) {
			files[i].delete();
		}

		if (DEBUG) {
			logWriter.fireInfo("Removed all log files.");
		}

	}

	public final void setErrorMessage(String b) {
		this.errorMessage = b;
	}

	public final String getErrorMessage() {
		return this.errorMessage;
	}

	private volatile boolean redoDone = true;

	final public boolean isRedoDone() {
		return redoDone;
	}

	/**
	 * This method return true if the current log folder has all the necessary files, starting
	 * from the current sequence up to the base sequence.
	 * 
	 * @return true if there are no missing files between sequences in the current folders.
	 */
	private final boolean hasAllLogFiles() {
		short seq = this.currentSeq;
		// verify that there are no missing files
		if (!logFolder.equals("")) {
			// Ends only when seq reaches baseSeq or a file is missing. It returns false
			// whenever logFolder is empty.
			for (; ; ) {
				// seq is the short value of the required journal file.
				File file = new File(logFolder, JournalWriter.getLogFileName(seq));
				if (!file.exists()) {
					return false;
				}
				if (seq == baseSeq) {
					break; // end the loop.
				}
				seq = JournalWriter.nextSeq(seq);
			}
			// we have a set of continuous seq
			return true;
		}
		return false;
	}

	static final String resolveLogFolderOf(LogFileRedoThread thread, String path) {
		return thread.resolveLogFolder(path);
	}

}
