/*
 * Backs up one job's file changes into a local backup session. runBackup opens a read-write
 * session, seeds its running total size, then works through new, updated, deleted, moved and
 * permission-changed entries in that order, and each loop ends early once the shared stopped flag
 * is set. File data reaches the session through session.backupFile by one of several routes: a
 * plain content copy, a copy that also writes block checksums to a temp file uploaded as its own
 * record, a delta upload, a MAPI mail export, or a directory record. Most helpers store the length
 * of the resulting local file in lastFileSize, and the FileEvent fired next reports it. User
 * messages go out through the event sink, optionally wrapped with a local-copy label, and static
 * accessors give outside code access to the stop flag, stop result, resources, sink and wrap
 * setting.
 */
package com.ixdaria.obc;

import javax.crypto.NoSuchPaddingException;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.util.MacUtil;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.ObcRes;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.Iterator;

import lombok.SneakyThrows;

public class LocalBackupProcessor
{

	/**
	 * Version strings are compared as text, so "10.4" passes the first test but "10.13" does not,
	 * because '1' sorts before '2' at the fourth character; the regex adds the 10.1x releases
	 * back. A bare "10.1" fails both tests.
	 */
	protected static boolean useMacUtil = Platform.IS_MAC && (Platform.OS_VERSION.compareTo("10.2") >= 0 || Platform.OS_VERSION.matches("10\\.1\\d.*"));

	/**
	 * Added to the event sink by the constructor and removed again in runBackup's finally block.
	 */
	private LogListener listener = new LocalBackupListener(this);

	private Comparator comparator = new FileOrderComparator2(this);

	/**
	 * Attached to a new EventDispatcher only while one updated file's delta is being generated,
	 * and detached in that block's finally.
	 */
	private ProgressListener progressListener = new DeltaProgressHandler(this);

	private ObcRes res = AppContext.getResources();

	private BackupSetInfo backupSet;

	/**
	 * Passed to every session call and stored in each BackupFileInfo; in recordChecksum it also
	 * fills the slot the other helpers give the old path or checksum.
	 */
	private String sourceId;

	private BackupSetEvent eventSink;

	/**
	 * Null until runBackup opens it; every process and write helper dereferences it, so they can
	 * run only inside runBackup.
	 */
	private BackupFileProcessor session;

	/**
	 * Checked at the head of every processing loop and by most write helpers, which then return
	 * early; it is set through the static setStopped accessor.
	 */
	private boolean stopped = false;

	/**
	 * Non-null only when the ten-argument constructor receives one. It puts the session into MAPI
	 * mode, and backupMailMessage calls it without a null check.
	 */
	private MAPIExMessageBackupManager mapiManager;

	/**
	 * Resource key of the stop outcome; it starts as the success key and is replaced through
	 * setStopResult or updateStopResult.
	 */
	private String stopResult = "BS_STOP_SUCCESS";

	/**
	 * Incremented on each MAPI session restart and not reset here, so one processor restarts the
	 * MAPI session at most three times over its whole run, not three times per message.
	 */
	private int restartCount = 0;

	private static MacUtil macUtil = null;

	/**
	 * Runs once when the class loads, so all processors share one MacUtil; it stays null off Mac,
	 * and each use below is guarded by useMacUtil.
	 */
	static
	{
		if (useMacUtil)
		{
			macUtil = new MacUtil();
		}
	}

	/**
	 * Empty or null is replaced by the backup set's delta mode on the first updated file, and that
	 * value holds for the rest of the run. "F" skips delta generation, "I" diffs against the last
	 * checksum, and other modes diff against the full one.
	 */
	private String deltaMode = "";

	private int totalFiles = 0;

	private int processedCount = 1;

	private boolean checkPermissions = true;

	private boolean trackMoves = true;

	private AppContext context;

	public String currentName;

	private String sessionKey;

	/**
	 * Length of the local file from the latest session call that reported one; when a call reports
	 * none, the previous value carries over into the next event.
	 */
	private long lastFileSize = 0l;

	/**
	 * When true, most user messages are nested in BS_GENERAL_MSG with the BS_LOCAL_COPY label in
	 * front.
	 */
	private boolean wrapMessages = true;

	public LocalBackupProcessor(AppContext context,
															BackupSetInfo backupSet,
															String sourceId,
															String sessionKey,
															BackupSetEvent eventSink,
															boolean checkPermissions,
															boolean trackMoves,
															String deltaMode,
															boolean wrapMessages)
	{
		// Delegates with no MAPI manager, so the session is not put into MAPI mode.
		this(context, backupSet, sourceId, sessionKey, eventSink, checkPermissions, trackMoves, deltaMode, wrapMessages, null);
	}

	public LocalBackupProcessor(AppContext context,
															BackupSetInfo backupSet,
															String sourceId,
															String sessionKey,
															BackupSetEvent eventSink,
															boolean checkPermissions,
															boolean trackMoves,
															String deltaMode,
															boolean wrapMessages,
															MAPIExMessageBackupManager mapiManager)
	{
		this.context = context;
		this.backupSet = backupSet;
		this.sourceId = sourceId;
		this.sessionKey = sessionKey;

		this.eventSink = eventSink;
		// Paired with removeListener in runBackup's finally block.
		this.eventSink.addListener(listener);
		this.mapiManager = mapiManager;
		this.checkPermissions = checkPermissions;
		this.trackMoves = trackMoves;
		this.deltaMode = deltaMode;

		this.wrapMessages = wrapMessages;
	}

	public final String getStopResult()
	{
		return stopResult;
	}

	public final void setStopResult(String stopResult)
	{
		this.stopResult = stopResult;
	}

	public final void runBackup(BackupJob2 job, boolean isRemoveSource) throws SessionException, BaseTextNodeBase, InterruptedException
	{
		try
		{
			// The session is opened read-write under the session key and the set's id and session
			// name, and the event sink fills both listener arguments.
			session = (BackupFileProcessor) AppContext.sessionManager.openSession(sessionKey, backupSet.getId(), backupSet.getSessionName(), "rw", eventSink, eventSink);

			if (mapiManager != null)
			{
				session.setMapiMode(true);
			}

			// The start time is marked before the total size is seeded and any entry is processed.
			session.markStartTime();
			totalFiles = job.getTotalFileCount();
			// Entries that move no data each count as 1500 bytes toward the running total. For
			// example, 2 deletions, 1 move and 3 permission changes with a job size of 10,000 give
			// 6 × 1500 + 10,000 = 19,000.
			int nopCount = job.getDeletedCount() + job.getMovedCount() + job.getPermissionCount();
			setTransferredBytes(nopCount * 1500L + job.getTotalSize());
			// Categories run in this fixed order, each until it runs out or stopped is set;
			// because every loop tests the same flag, a stop during one category also skips all
			// later ones.
			processNewFiles(job.getNewFiles(), isRemoveSource);
			processUpdatedFiles(job.getUpdatedFiles(), isRemoveSource);
			processDeletedFiles(job.getDeletedFiles());
			processMovedFiles(job.getMovedFiles(), trackMoves);
			processPermissions(job.getPermissionFiles(), checkPermissions);
		}
		finally
		{
			// session is still null here when openSession threw, so only a session that was opened
			// is closed.
			if (session != null)
			{
				AppContext.sessionManager.closeSession(session);
			}
			eventSink.removeListener(listener);
			// Fired on every exit, even when an exception escapes, with an empty message and path
			// and progress 0.
			BackupLogEvent logEvent = new BackupLogEvent();
			logEvent.message = "";
			logEvent.path = "";
			logEvent.progress = 0;
			eventSink.fireLogBackupEvent(logEvent);
		}
	}

	/**
	 * Directories are recorded by createDirectory. Files take the delta route (full copy plus
	 * checksum record), the MAPI mail route, or a plain content copy. A failure on one entry is
	 * logged as an error and the loop moves on, and processedCount rises once per entry in every
	 * outcome.
	 */
	private final void processNewFiles(Iterator iter, boolean isRemoveSource)
	{
		// The loop ends when entries run out or stopped is set, and any remaining entries are left
		// unprocessed.
		while (iter.hasNext() & !stopped)
		{
			FileEntry fileEntry = (FileEntry) iter.next();
			String name = fileEntry.getName();

			try
			{
				if (fileEntry.isDirectory())
				{
					// A directory carries no data; after it is recorded and reported, the rest of
					// the loop body is skipped.
					createDirectory(fileEntry);
					FileEvent fileEvent = new FileEvent(fileEntry, "", lastFileSize);
					eventSink.fireNewLocalEvent(fileEvent);
					processedCount++;
					continue;
				}

				boolean delta = backupSet.isDeltaEnabled();
				boolean globalDelta = context.getSettings().isDeltaBlockEnabled();
				boolean exceedDeltaSize = fileEntry.getSize() > backupSet.getMinDeltaSize();
				// All three conditions must hold, and the size test is strict: with a minimum of
				// 1024, a 1024-byte file gets a plain copy while a 1025-byte file takes the
				// checksum route.
				boolean isDelta = globalDelta && (delta && exceedDeltaSize);
				long previousSize = 0;

				BackupLogger.debug("BackupToLocal", "doNewFiles total Size", new Long(session.getTotalSize()).toString());
				try
				{
					// For Mac file sets, the entry's previous size is taken out of the session
					// total and the data plus resource fork sizes are added in its place. For
					// example, a previous size of 100 with data 80 and resource 40 gives a net
					// change of +20.
					if (useMacUtil)
					{
						if ("FILE".equals(backupSet.getType()))
						{
							long dataSize = macUtil.getDataSize(name);
							long rsrcSize = macUtil.getResourceSize(name);

							long fileSize = rsrcSize + dataSize;
							session.setTotalSize(session.getTotalSize() - fileEntry.getPreviousSize()); //Take back the old entire file size
							fileEntry.setDataSize(dataSize);
							fileEntry.setFullSize(fileSize);

							session.setTotalSize(session.getTotalSize() + fileSize);
						}
					}

					if (isDelta)
					{
						// writeFileCopy streams the file to the session while writing its block
						// checksums into tmpFile, and recordChecksum then uploads tmpFile as a "C"
						// record. Two events fire, and the second is tagged [C] and sized by the
						// checksum file.
						File tmpFile = backupSet.getTempChecksumFile();
						writeFileCopy(fileEntry, tmpFile, "BS_EXTRA_LOCAL_NEW_FILE_PROCESS");
						FileEvent fileEvent = new FileEvent(fileEntry, "", lastFileSize);
						eventSink.fireNewLocalEvent(fileEvent);

						session.setTotalSize(session.getTotalSize() + tmpFile.length()); //Include new file size for + overall file size
						recordChecksum(fileEntry, tmpFile, "C", "BS_EXTRA_LOCAL_PROCESS_CREATE_CHECKSUM");
						// Runs after the checksum record has been uploaded, so the checksum entry
						// for this name refers to an existing record.
						session.updateChecksumEntry("Current", name);
						fileEntry.setDataSize(tmpFile.length());
						fileEvent = new FileEvent(fileEntry, "[C]", lastFileSize);
						eventSink.fireNewLocalEvent(fileEvent);
						tmpFile.delete();
					}
					else if ("Microsoft Exchange Mail (MAPI)".equals(backupSet.getType()))
					{
						backupMailMessage(fileEntry, "BS_EXTRA_LOCAL_NEW_FILE_PROCESS");
						FileEvent fileEvent = new FileEvent(fileEntry, "", lastFileSize);
						eventSink.fireNewLocalEvent(fileEvent);
					}
					else
					{
						// A warning is raised only when delta is off globally. A set with delta
						// disabled, or a file at or below the minimum size, gets the plain copy
						// with no message.
						if (!globalDelta)
						{
							String msg = res.getMessage("BS_DELTA_BLOCK_NOT_ENABLED");
							if (wrapMessages)
							{
								msg = res.getMessage("BS_GENERAL_MSG", res.getMessage("BS_LOCAL_COPY"), msg);
							}
							// Each warning goes to the general, local, backup-log (progress -1)
							// and server channels; the other messages in this class fan out the
							// same way.
							eventSink.fireLogWarnEvent(msg);
							eventSink.fireLogLocalWarnEvent(msg);
							BackupLogEvent logEvent = new BackupLogEvent();
							logEvent.message = msg;
							logEvent.path = fileEntry.getName();
							logEvent.progress = -1;
							eventSink.fireLogBackupEvent(logEvent);
							eventSink.fireLogServerWarnEvent(msg);
						}
						BackupLogger.debug("BackupToLocal", "doNewFiles seedBackupFile", fileEntry.getLocalPath());
						backupFileContent(fileEntry, "BS_EXTRA_LOCAL_NEW_FILE_PROCESS");
						FileEvent fileEvent = new FileEvent(fileEntry, "", lastFileSize);
						eventSink.fireNewLocalEvent(fileEvent);
					}

					// Source removal is skipped once stopped is set, and removeDeletedFile applies
					// further conditions of its own.
					if (!stopped)
					{
						if (isRemoveSource)
						{
							removeDeletedFile(fileEntry.getLocalPath());
						}

					}
				}
				finally
				{
				}
				processedCount++;
			}
			catch (Exception ex)
			{
				// The error names the file, or for MAPI sets the path that
				// MAPINodes.getDisplayPath builds from the name and getImageDimension().
				String errorMsg = res.getMessage("BS_EXTRA_LOCAL_PROCESS_NEW_FILE_ERROR", name, ex.getMessage());
				if ("Microsoft Exchange Mail (MAPI)".equals(backupSet.getType()))
				{
					errorMsg = res.getMessage("BS_PROCESS_NEW_MAIL_ERROR", MAPINodes.getDisplayPath(name, fileEntry.getImageDimension()), ex.getMessage());
				}

				if (wrapMessages)
				{
					errorMsg = res.getMessage("BS_GENERAL_MSG", res.getMessage("BS_LOCAL_COPY"), errorMsg);
				}
				eventSink.fireLogErrorEvent(errorMsg);
				eventSink.fireLogLocalErrorEvent(errorMsg);
				processedCount++;
			}
		}

	}

	/**
	 * Removes each deleted entry from the session's Current view. Directory entries are looked up
	 * with type "T" and a directory message instead of the entry's own action. Any failure,
	 * including one from reading the next entry, is logged with the raw exception message and the
	 * loop continues.
	 */
	private final void processDeletedFiles(Iterator iter)
	{
		while (iter.hasNext() & !stopped)
		{
			try
			{
				FileEntry fileEntry = (FileEntry) iter.next();
				String entryType = fileEntry.getAction();

				String strFilePath = res.getMessage("BS_EXTRA_LOCAL_DELETED_FILE_PROCESS");

				if (fileEntry.isDirectory())
				{
					entryType = "T";
					strFilePath = res.getMessage("BS_EXTRA_LOCAL_PROCESS_DELETE_DIR");
				}

				// The lookup takes the name, type and timestamp, and deleteFile acts on the record
				// it returns.
				BackupFileInfo backupFileInfo = session.getFileInfo("Current", fileEntry.getName(), entryType, fileEntry.getTimestamp());
				if (wrapMessages)
				{
					strFilePath = res.getMessage("BS_GENERAL_MSG", res.getMessage("BS_LOCAL_COPY"), strFilePath);
				}

				session.deleteFile(backupFileInfo, sourceId, res, strFilePath);
				File f = backupFileInfo.getLocalFile();
				if (f != null)
				{
					lastFileSize = f.length();
				}
				FileEvent fileEvent = new FileEvent(fileEntry, "", lastFileSize);
				eventSink.fireDeleteLocalEvent(fileEvent);
			}
			catch (Exception ex)
			{
				eventSink.fireLogErrorEvent(ex.getMessage());
				eventSink.fireLogLocalErrorEvent(ex.getMessage());
			}
		}

	}

	/**
	 * Sends each changed entry down one of four routes: MAPI export, delta against a stored
	 * checksum, full copy with a fresh checksum, or plain copy. The flags computed first pick the
	 * route, and the messages between them only explain the choice. An error on one entry is
	 * logged and the loop continues.
	 */
	private final void processUpdatedFiles(Iterator iter, boolean isRemoveSource)
	{
		while (iter.hasNext() & !stopped)
		{
			FileEntry fileEntry = (FileEntry) iter.next();
			String pathOnServer = fileEntry.getLocalPath();
			String name = fileEntry.getName();
			currentName = name;

			boolean isDeltaSet = backupSet.isDeltaEnabled();
			long fileSize = fileEntry.getSize();
			long previousSize = fileEntry.getPreviousSize();
			// Unlike the test for new files, this one is inclusive, and an empty file never
			// qualifies: with a minimum of 0, a 0-byte file still gets a plain copy. fileSize > 0
			// also keeps the later ratio division from dividing by zero.
			boolean validDeltaSize = fileSize >= backupSet.getMinDeltaSize() && fileSize > 0;
			boolean isDeltaTransfer = isDeltaSet && validDeltaSize;
			boolean exceedPerBlockEnabled = backupSet.isDeltaEnabled();

			// A maximum of -1 means no limit. With a maximum of 5, a delta count of 5 reaches the
			// limit and the file falls back to a full copy with a new checksum.
			boolean exceedPerCopy = fileEntry.getDeltaCount() >= backupSet.getMaxDeltaCount()
					&& backupSet.getMaxDeltaCount() != -1;
			// isPerCopy implies isDeltaTransfer, so an entry that fails only the count or checksum
			// test still takes the full-copy-with-checksum route.
			boolean isPerCopy = exceedPerBlockEnabled && !exceedPerCopy && fileEntry.hasChecksum()
					&& validDeltaSize;

			boolean globalDelta = context.getSettings().isDeltaBlockEnabled();
			// get Delta Mode
			if ("".equals(deltaMode) || deltaMode == null)
			{
				deltaMode = backupSet.getDeltaMode();
			}

			try
			{
				if ("Microsoft Exchange Mail (MAPI)".equals(backupSet.getType()))
				{
					// MAPI entries always get a full copy; here and below, prepareFullCopy with
					// type "F" runs before each full upload.
					session.prepareFullCopy(sourceId, name, "F");
					backupMailMessage(fileEntry, "BS_EXTRA_LOCAL_UPDATED_FILE_PROCESS");
					FileEvent fileEvent = new FileEvent(fileEntry, "", lastFileSize);
					eventSink.fireUpdateLocalEvent(fileEvent);
				}
				else
				{
					try
					{
						if (useMacUtil)
						{
							if ("FILE".equals(backupSet.getType()))
							{
								long dataSize = macUtil.getDataSize(name);
								long rsrcSize = macUtil.getResourceSize(name);

								long fileSize2 = rsrcSize + dataSize;
								session.setTotalSize(session.getTotalSize() - fileEntry.getPreviousSize()); //Take back the old entire file size
								fileEntry.setDataSize(dataSize);
								fileEntry.setFullSize(fileSize2);
								session.setTotalSize(session.getTotalSize() + fileSize2);

							}
						}

						File tmpFile = null;
						// Clearing both flags sends the entry to the plain-copy branch of the
						// labeled block.
						if (isDeltaTransfer && !globalDelta)
						{
							isDeltaTransfer = false;
							isPerCopy = false;
							String msg = res.getMessage("BS_DELTA_BLOCK_NOT_ENABLED");
							if (wrapMessages)
							{
								msg = res.getMessage("BS_GENERAL_MSG", res.getMessage("BS_LOCAL_COPY"), msg);
							}
							eventSink.fireLogWarnEvent(msg);
							eventSink.fireLogLocalWarnEvent(msg);
							BackupLogEvent logEvent = new BackupLogEvent();
							logEvent.message = msg;
							logEvent.path = name;
							logEvent.progress = -1;
							eventSink.fireLogBackupEvent(logEvent);
							eventSink.fireLogServerWarnEvent(msg);
						}

						else if (exceedPerBlockEnabled && validDeltaSize && exceedPerCopy)
						{
							Object prop[] =
							{name, Integer.toString(backupSet.getMaxDeltaCount())};
							String msg = res.getMessage("BS_DELTA_BLOCK_EXCEEDED_MAX_DELTA", prop);
							if (wrapMessages)
							{
								msg = res.getMessage("BS_GENERAL_MSG", res.getMessage("BS_LOCAL_COPY"), msg);
							}
							eventSink.fireLogInfoEvent(msg);
							eventSink.fireLogLocalInfoEvent(msg);
							BackupLogEvent logEvent = new BackupLogEvent();
							logEvent.message = msg;
							logEvent.path = name;
							logEvent.progress = -1;
							eventSink.fireLogBackupEvent(logEvent);
							eventSink.fireLogServerInfoEvent(msg);
						}
						else if (exceedPerBlockEnabled && validDeltaSize && !fileEntry.hasChecksum())
						{
							Object prop[] =
							{name};
							String msg = res.getMessage("BS_DELTA_BLOCK_NO_CHECKSUM", prop);
							if (wrapMessages)
							{
								msg = res.getMessage("BS_GENERAL_MSG", res.getMessage("BS_LOCAL_COPY"), msg);
							}
							eventSink.fireLogInfoEvent(msg);
							eventSink.fireLogLocalInfoEvent(msg);
							BackupLogEvent logEvent = new BackupLogEvent();
							logEvent.message = msg;
							logEvent.path = name;
							logEvent.progress = -1;
							eventSink.fireLogBackupEvent(logEvent);
							eventSink.fireLogServerInfoEvent(msg);
						}

						// Each route ends with a break or falls off the end, so only one runs; the
						// source-removal step after the block applies to every route.
						backupFile:
						{
							if (isPerCopy)
							{
								tmpFile = backupSet.getTempChecksumFile();
								// In mode "F" no delta is generated, and control goes to the full
								// copy with checksum below.
								if (!"F".equals(deltaMode))
								{
									// Stays empty while delta generation succeeds; any text here
									// is the reason delta was given up, and it later becomes the
									// logged message.
									String fullClientChecksum = "";
									File tmpDeltaFile = backupSet.getTempDeltaFile();
									String checksum = "";
									EventDispatcher dispatcher = new EventDispatcher();
									dispatcher.addListener(progressListener);

									try
									{
										InputStream serverIn = null;

										try
										{
											// get the checksum
											String connectionType = "FULL";
											// Incremental mode diffs against the last checksum and
											// the other modes against the full one.
											if ("I".equals(deltaMode))
											{
												connectionType = "LAST";
											}

											BackupFileInfo backupFileInfo = session.getChecksumInfo("Current", name, connectionType);

											checksum = backupFileInfo.getChecksum();
											serverIn = session.openChecksumStream(backupFileInfo);
										}
										catch (IOException ex)
										{
											fullClientChecksum = res.getMessage("DELTA_CHK_ERROR", ex.getMessage());
										}
										catch (Exception ex)
										{
											fullClientChecksum = res.getMessage("BS_DELTA_BLOCK_NO_CHECKSUM", name);
										}

										if (serverIn != null)
										{
											String mode = res.getMessage(
													("D".equals(deltaMode) ? "DELTA_DIFFERENTIAL"
															: "DELTA_INCREMENTAL"));
											String msg = res.getMessage("DELTA_GEN_DELTA_FILE", mode, checksum);

											if (wrapMessages)
											{
												msg = res.getMessage("BS_GENERAL_MSG", res.getMessage("BS_LOCAL_COPY"), msg);
											}
											eventSink.fireLogInfoEvent(msg);
											eventSink.fireLogLocalInfoEvent(msg);
											BackupLogEvent logEvent = new BackupLogEvent();
											logEvent.message = msg;
											logEvent.path = name;
											logEvent.progress = -1;
											eventSink.fireLogBackupEvent(logEvent);
											eventSink.fireLogServerInfoEvent(msg);
											try
											{
												File tmpChecksumFile = tmpFile.getParentFile();
												if (!tmpChecksumFile.exists())
												{
													FileUtil.mkdirs(tmpChecksumFile, true);
												}

												int blockSize = fileEntry.getBlockSize();
												// The writer records the file's new block checksums,
												// at the entry's block size, into tmpFile, while
												// DeltaGenerator compares the local file with the
												// server checksums and writes tmpDeltaFile.
												ChecksumWriter checksumWriter = new ChecksumWriter(blockSize, new DataOutputStream(new FileOutputStream(
														tmpFile)));

												//get local InputStream
												InputStream clientIn = backupSet.openInputStream(pathOnServer);
												//generate delta file
												new DeltaGenerator(checksumWriter, dispatcher, pathOnServer, fileSize, name, tmpDeltaFile, serverIn, clientIn).generate();

											}
											catch (ChecksumException ex)
											{
												fullClientChecksum = res.getMessage("DELTA_CHK_ERROR", ex.getMessage());
											}
											catch (CipherException ex)
											{
												fullClientChecksum = res.getMessage("DS_DELTA_CORRUPT", name);
											}
											finally
											{
												// Closed whether or not generation threw.
												// ChecksumException and CipherException become
												// reasons for a full copy; other exceptions
												// propagate to the entry's error handler after the
												// outer finally has cleaned up.
												serverIn.close();
											}
										}

										boolean isUploadDelta = false;
										long deltaRatio = 0;
										long deltaFileSize = 0;
										if ("".equals(fullClientChecksum))
										{
											//upload delta file
											deltaFileSize = tmpDeltaFile.length();
											// Integer percentage of the original size. For
											// example, a 250 KB delta of a 1000 KB file gives 25,
											// and the delta is uploaded if 25 is within the set's
											// maximum ratio.
											deltaRatio = (long) ( (deltaFileSize * 100) / fileSize);
											Object prop[] =
											{ByteUtil2.formatSizeShort(deltaFileSize), ByteUtil2.formatSizeShort(fileSize), Long.toString(deltaRatio)};
											String msg = res.getMessage("DB_DELTA_GENERATE_SUMMARY", prop);
											if (wrapMessages)
											{
												msg = res.getMessage("BS_GENERAL_MSG", res.getMessage("BS_LOCAL_COPY"), msg);
											}
											eventSink.fireLogInfoEvent(msg);
											eventSink.fireLogLocalInfoEvent(msg);
											BackupLogEvent logEvent = new BackupLogEvent();
											logEvent.message = msg;
											logEvent.path = pathOnServer;
											logEvent.progress = -1;
											eventSink.fireLogBackupEvent(logEvent);
											eventSink.fireLogServerInfoEvent(msg);
											// A ratio equal to the maximum still uploads the
											// delta.
											isUploadDelta = deltaRatio <= backupSet.getMaxDeltaRatio();
										}

										if (isUploadDelta)
										{
											try
											{
												// Replaces the file's previous size in the running
												// total with the delta file's length.
												long tmpTotalFileSize = session.getTotalSize() - previousSize
														+ tmpDeltaFile.length();
												session.setTotalSize(tmpTotalFileSize);

												// upload delta file
												uploadDeltaFile(tmpDeltaFile, name, fileSize, Long.toString(fileEntry.getLastModified()), deltaMode, checksum, fileEntry
														.getCreateTime(), fileEntry.getUpdateTime(), fileEntry.getHash(), fileEntry.getImageDimension(), fileEntry.getVideoCodec(), fileEntry
														.getArtist(), fileEntry.getTitle(), fileEntry.getAlbum(), previousSize, tmpFile);
												// Tagged with the mode, such as [I] or [D]. The
												// fresh checksum in tmpFile is then uploaded as a
												// "CD" record and reported with [CD].
												FileEvent fileEvent = new FileEvent(fileEntry, new StringBuffer().append("[")
														.append(deltaMode).append("]").toString(), lastFileSize);
												eventSink.fireUpdateLocalEvent(fileEvent);

												session.setTotalSize(session.getTotalSize() + tmpFile.length()); //Size of deltaFile + new checksum file size for + overall file size
												recordChecksum(fileEntry, tmpFile, "CD",
														"BS_EXTRA_LOCAL_PROCESS_CREATE_CHECKSUM");
												fileEntry.setDataSize(tmpFile.length());
												fileEvent = new FileEvent(fileEntry,
														"[CD]", lastFileSize);
												eventSink.fireUpdateLocalEvent(fileEvent);

											}
											finally
											{
												tmpFile.delete();
											}
										}
										else
										{
											// The logged reason is either the ratio overrun or the
											// text saved in fullClientChecksum.
											String msg = "";

											if ("".equals(fullClientChecksum))
											{
												Object prop[] =
												{name, Integer.toString(backupSet.getMaxDeltaRatio()),
														Long.toString(deltaRatio)};
												msg = res.getMessage("DB_OVER_DELTA_RATIO", prop);
											}
											else
											{
												msg = fullClientChecksum;
											}
											eventSink.fireLogInfoEvent(msg);
											eventSink.fireLogLocalInfoEvent(msg);
											BackupLogEvent logEvent = new BackupLogEvent();
											logEvent.message = msg;
											logEvent.path = name;
											logEvent.progress = -1;
											eventSink.fireLogBackupEvent(logEvent);
											eventSink.fireLogServerInfoEvent(msg);
											try
											{
												session.prepareFullCopy(sourceId, name, "F");
												// writeFileCopy reopens tmpFile with a new
												// FileOutputStream, which truncates whatever the
												// delta generator wrote there.
												writeFileCopy(fileEntry, tmpFile, "BS_EXTRA_LOCAL_UPDATED_FILE_PROCESS");

												FileEvent fileEvent = new FileEvent(fileEntry, "", lastFileSize);
												eventSink.fireUpdateLocalEvent(fileEvent);
												session.setTotalSize(session.getTotalSize() + tmpFile.length()); //Include new file size for + overall file size
												recordChecksum(fileEntry, tmpFile, "C",
														"BS_EXTRA_LOCAL_PROCESS_CREATE_CHECKSUM");
												session.updateChecksumEntry("Current", name);
												fileEntry.setDataSize(tmpFile.length());
												fileEvent = new FileEvent(fileEntry, "[C]",
														lastFileSize);
												eventSink.fireUpdateLocalEvent(fileEvent);
											}
											catch (Exception ex)
											{
												eventSink.fireLogWarnEvent(ex.getMessage());
												eventSink.fireLogLocalWarnEvent(ex.getMessage());
												logEvent.message = ex.getMessage();
												logEvent.path = "";
												logEvent.progress = -1;
												eventSink.fireLogBackupEvent(logEvent);
											}

										}
									}
									finally
									{
										// Runs on every exit from the delta attempt, so both temp
										// files are deleted and the progress listener is detached
										// even when an exception escapes.
										tmpDeltaFile.delete();
										tmpFile.delete();
										dispatcher.removeListener(progressListener);
									}
									break backupFile;
								}
								// Mode "F" route: a full copy, a new "C" checksum record and a
								// checksum-entry update, with the temp file deleted in finally.
								try
								{
									session.prepareFullCopy(sourceId, name, "F");
									writeFileCopy(fileEntry, tmpFile, "BS_EXTRA_LOCAL_UPDATED_FILE_PROCESS");

									FileEvent fileEvent = new FileEvent(fileEntry, "", lastFileSize);
									eventSink.fireUpdateLocalEvent(fileEvent);
									session.setTotalSize(session.getTotalSize() + tmpFile.length()); //Include new file size for + overall file size
									recordChecksum(fileEntry, tmpFile, "C",
											"BS_EXTRA_LOCAL_PROCESS_CREATE_CHECKSUM");
									session.updateChecksumEntry("Current", name);
									fileEntry.setDataSize(tmpFile.length());
									fileEvent = new FileEvent(fileEntry, "[C]", lastFileSize);
									eventSink.fireUpdateLocalEvent(fileEvent);
								}
								finally
								{
									tmpFile.delete();
								}
								break backupFile;
							}
							else if (isDeltaTransfer)
							{
								// Reached when delta applies but the count limit was hit or no
								// checksum exists; the file is copied in full and a fresh "C"
								// checksum record is written.
								tmpFile = backupSet.getTempChecksumFile();
								try
								{
									session.prepareFullCopy(sourceId, name, "F");
									writeFileCopy(fileEntry, tmpFile, "BS_EXTRA_LOCAL_UPDATED_FILE_PROCESS");

									FileEvent fileEvent = new FileEvent(fileEntry, "", lastFileSize);
									eventSink.fireUpdateLocalEvent(fileEvent);
									session.setTotalSize(session.getTotalSize() + tmpFile.length()); //Include new file size for + overall file size
									recordChecksum(fileEntry, tmpFile, "C",
											"BS_EXTRA_LOCAL_PROCESS_CREATE_CHECKSUM");
									session.updateChecksumEntry("Current", name);
									fileEntry.setDataSize(tmpFile.length());
									fileEvent = new FileEvent(fileEntry, "[C]", lastFileSize);
									eventSink.fireUpdateLocalEvent(fileEvent);
								}
								finally
								{
									tmpFile.delete();
								}
								break backupFile;
							}
							else
							{
								// Plain route for entries where no delta applies, or where global
								// delta is off.
								session.prepareFullCopy(sourceId, name, "F");
								backupFileContent(fileEntry, "BS_EXTRA_LOCAL_UPDATED_FILE_PROCESS");
								FileEvent fileEvent = new FileEvent(fileEntry, "", lastFileSize);
								eventSink.fireUpdateLocalEvent(fileEvent);
							}
						}

						if (!stopped)
						{
							if (isRemoveSource)
							{
								removeDeletedFile(fileEntry.getLocalPath());
							}
						}
					}
					catch (FileNotFoundException ex_NF)
					{
						String msg = res.getMessage("BS_FILE_REMOVED_AFTER_BACKUP_STARTED", name);

						if (wrapMessages)
						{
							msg = res.getMessage("BS_GENERAL_MSG", res.getMessage("BS_LOCAL_COPY"), msg);
						}
						eventSink.fireLogInfoEvent(msg);
						eventSink.fireLogLocalInfoEvent(msg);
						eventSink.fireLogServerInfoEvent(msg);

						BackupLogEvent logEvent = new BackupLogEvent();
						logEvent.message = msg;
						logEvent.path = "";
						logEvent.progress = -1;
						eventSink.fireLogBackupEvent(logEvent);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						String errorMsg = res.getMessage("BS_EXTRA_LOCAL_PROCESS_UPDATED_FILE_ERROR", name, ex.getMessage());

						if (wrapMessages)
						{
							errorMsg = res.getMessage("BS_GENERAL_MSG", res.getMessage("BS_LOCAL_COPY"), errorMsg);
						}
						eventSink.fireLogErrorEvent(errorMsg);
						eventSink.fireLogLocalErrorEvent(errorMsg);

						BackupLogEvent logEvent = new BackupLogEvent();
						logEvent.message = errorMsg;
						logEvent.path = "";
						logEvent.progress = -1;
						eventSink.fireLogBackupEvent(logEvent);
					}
				}
			}
			catch (IOException ex)
			{
				eventSink.fireLogErrorEvent(ex.getMessage());
				eventSink.fireLogLocalErrorEvent(ex.getMessage());
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				String errorMsg = res.getMessage("BS_EXTRA_LOCAL_PROCESS_UPDATED_FILE_ERROR", name, ex.getMessage());
				if ("Microsoft Exchange Mail (MAPI)".equals(backupSet.getType()))
				{
					errorMsg = res.getMessage("BS_PROCESS_UPDATE_MAIL_ERROR", MAPINodes.getDisplayPath(name, fileEntry.getImageDimension()), ex
							.getMessage());
				}

				if (wrapMessages)
				{
					errorMsg = res.getMessage("BS_GENERAL_MSG", res.getMessage("BS_LOCAL_COPY"), errorMsg);
				}
				eventSink.fireLogErrorEvent(errorMsg);
				eventSink.fireLogLocalErrorEvent(errorMsg);
			}
		}

	}

	/**
	 * Applies each permission or, on Mac, resource change through session.updatePermission. It
	 * logs first and fires a permission event with size 0 afterwards, and a failure is logged with
	 * the raw exception message.
	 */
	private final void processPermissions(Iterator iter, boolean checkPermissions)
	{
		while (iter.hasNext() & !stopped)
		{
			FileEntry fileEntry = (FileEntry) iter.next();
			try
			{
				String type = res.getMessage("BS_EXTRA_LOCAL_UPDATED_PERMISSION_PROCESS");

				if (Platform.IS_MAC)
				{
					type = res.getMessage("BS_EXTRA_LOCAL_UPDATED_RESOURCE_PROCESS");
				}

				// The info event joins the message with the entry name, while the backup log event
				// keeps them in separate fields with progress 100.
				String msg = res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", type);
				if (wrapMessages)
				{
					msg = res.getMessage("BS_GENERAL_MSG", res.getMessage("BS_LOCAL_COPY"), msg);
				}

				eventSink.fireLogInfoEvent(res.getMessage("BS_GENERAL_MSG", msg, fileEntry.getName()));
				BackupLogEvent logEvent = new BackupLogEvent();
				logEvent.message = msg;
				logEvent.path = fileEntry.getName();
				logEvent.progress = 100;
				eventSink.fireLogBackupEvent(logEvent);

				session.updatePermission(fileEntry, sourceId, checkPermissions);
				FileEvent fileEvent = new FileEvent(fileEntry, "", 0l);
				eventSink.fireUpdatePermissionLocalEvent(fileEvent);
			}
			catch (Exception ex)
			{
				eventSink.fireLogErrorEvent(ex.getMessage());
				eventSink.fireLogLocalErrorEvent(ex.getMessage());
			}
		}

	}

	/**
	 * Applies each move through session.moveFile, passing trackMoves as checkTrackMove, and logs
	 * it as "old -> new". For MAPI sets, failures name the display path.
	 */
	private final void processMovedFiles(Iterator iter, boolean checkTrackMove)
	{
		while (iter.hasNext() & !stopped)
		{
			FileEntry fileEntry = (FileEntry) iter.next();
			try
			{

				// Stays 0, so every move is passed to moveFile with a previous size of 0.
				long previousSize = 0;
				String type = res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", res.getMessage("BS_EXTRA_LOCAL_MOVED_FILE_PROCESS"));
				if (wrapMessages)
				{
					type = res.getMessage("BS_GENERAL_MSG", res.getMessage("BS_LOCAL_COPY"), type);
				}

				String oldPath = fileEntry.getName();
				String newPath = fileEntry.getNewPath();

				String msg = res.getMessage("BS_GENERAL_MSG", type, new StringBuffer().append(oldPath)
						.append(" -> ").append(newPath).toString());

				eventSink.fireLogInfoEvent(msg);
				BackupLogEvent logEvent = new BackupLogEvent();
				logEvent.message = type;
				logEvent.path = fileEntry.getName();
				logEvent.progress = 100;
				eventSink.fireLogBackupEvent(logEvent);

				session.moveFile(fileEntry, sourceId, checkTrackMove, previousSize);
				FileEvent fileEvent = new FileEvent(fileEntry, "", lastFileSize);
				eventSink.fireMoveLocalEvent(fileEvent);
			}

			catch (Exception ex)
			{
				String errorMsg = res.getMessage("BS_EXTRA_LOCAL_PROCESS_MOVED_FILE_ERROR", fileEntry.getName(), ex.getMessage());
				if ("Microsoft Exchange Mail (MAPI)".equals(backupSet.getType()))
				{
					errorMsg = res.getMessage("BS_EXTRA_LOCAL_PROCESS_MOVED_FILE_ERROR", MAPINodes
							.getDisplayPath(fileEntry.getName(), fileEntry.getImageDimension()), ex.getMessage());
				}
				if (wrapMessages)
				{
					errorMsg = res.getMessage("BS_GENERAL_MSG", res.getMessage("BS_LOCAL_COPY"), errorMsg);
				}
				eventSink.fireLogErrorEvent(errorMsg);
				eventSink.fireLogLocalErrorEvent(errorMsg);
			}
		}

	}

	/**
	 * Matches this processor's backup set type exactly against the listed application types; any
	 * other type, including file sets, gives false.
	 */
	protected final boolean isServerApp(BackupSetInfo backupSet)
	{
		if ("Oracle Database Server".equals(this.backupSet.getType())
				|| "Lotus Domino".equals(this.backupSet.getType()) || "Lotus Notes".equals(this.backupSet.getType())
				|| "Microsoft Exchange Server".equals(this.backupSet.getType())
				|| "Microsoft SQL Server".equals(this.backupSet.getType()) || "MySQL".equals(this.backupSet.getType())
				|| "System State".equals(this.backupSet.getType()))
		{
			return true;
		}

		return false;
	}

	/**
	 * Deletes a backed-up source only when the set asks for removal after backup and its type is
	 * one that isServerApp accepts; for other sets nothing happens.
	 */
	protected final void removeDeletedFile(String pathToRemove)
	{
		if (backupSet.isRemoveSourceAfterBackup() && isServerApp(backupSet))
		{
			String msg = res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", res.getMessage("BS_DELETED_FILE_PROCESS"));
			// temp is built before msg is wrapped, so the info event carries the unwrapped text
			// while the backup log event gets the wrapped one.
			String temp = res.getMessage("BS_GENERAL_MSG", msg, pathToRemove);
			if (wrapMessages)
			{
				msg = res.getMessage("BS_GENERAL_MSG", res.getMessage("BS_LOCAL_COPY"), msg);
			}

			eventSink.fireLogInfoEvent(temp);
			BackupLogEvent logEvent = new BackupLogEvent();
			logEvent.message = msg;
			logEvent.path = pathToRemove;
			logEvent.progress = -1;
			eventSink.fireLogBackupEvent(logEvent);
			File f = new File(pathToRemove);
			FileUtil.delete(f);
		}
	}

	/**
	 * Exports one mail message to a temp file under the set's temp directory, uploads it as a type
	 * "F" record, and deletes the export afterwards. SneakyThrows lets it throw the checked
	 * exceptions below without declaring them.
	 */
	@SneakyThrows
	private final void backupMailMessage(FileEntry mailEntry, String msgId)
	{
		if (stopped)
		{
			return;
		}

		String connectionType = "F";
		int compressType = 0;
		String pathOnServer = mailEntry.getLocalPath();
		String name = mailEntry.getName();
		long previousSize = mailEntry.getSize();
		long fileSizeForServer = mailEntry.getLastModified();
		DataSource inputStream = null;
		FileInputStream fin = null;
		File sourceFile = null;
		// Exports go to a folder named by the backup set id inside the set's temp directory,
		// created on first use.
		File desFolder = new File(new StringBuffer().append(backupSet.getTempDir()).append(
				File.separator).append(backupSet.getId()).toString());

		if (!desFolder.exists())
		{
			FileUtil.mkdirs(desFolder, true);
		}

		try
		{
			// The export takes the parent of the entry's local path and its create time, and the
			// current time in milliseconds names the export.
			String destPath = mapiManager.saveToMessage(new File(pathOnServer).getParent(), mailEntry.getCreateTime(),
					desFolder.getAbsolutePath(), Long.toString(System.currentTimeMillis()));

			sourceFile = new File(destPath);

			// Swaps the entry's recorded size for the exported file's length in the running total;
			// for example, an entry of 5,000 exported as 5,400 adds 400.
			session.setTotalSize(session.getTotalSize() - previousSize + sourceFile.length());

			fin = new FileInputStream(sourceFile);
			inputStream = backupSet.createDataSource(fin, sourceFile.length());
			String mType = backupSet.getCompressionSetting().getTypeCode();
			String eof = Long.toString(fileSizeForServer);
			BackupFileInfo backupFileInfo = new BackupFileInfo(null, "F",
					sourceId, name, eof, 0, mType, false, "400", 0,
					previousSize, "Current", -1, -1, sourceId, mailEntry.getCreateTime(), mailEntry.getUpdateTime(), mailEntry
							.getHash(), mailEntry.getImageDimension(), mailEntry.getVideoCodec(), mailEntry.getArtist(), "", mailEntry.getAlbum(),
					Long.toString(sourceFile.length()), "");

			String typeStr = res.getMessage(msgId);
			String msg = res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", typeStr);

			if (wrapMessages)
			{
				msg = res.getMessage("BS_GENERAL_MSG", res.getMessage("BS_LOCAL_COPY"), msg);
			}
			session.backupFile("Current", name, backupFileInfo, inputStream, backupFileInfo.getStartBlock(),
					backupFileInfo.getEndBlock(), eventSink, msg);
			File f = backupFileInfo.getLocalFile();
			if (f != null)
			{
				lastFileSize = f.length();
			}
		}
		catch (MSExMessageExpt ex)
		{
			//can't get the message, try restart MAPI session three times
			if (restartCount < 3)
			{
				// The recursive call starts over with a new export. The outer finally still runs
				// afterwards but has nothing to close, because saveToMessage failed before any
				// stream or file was created.
				BackupLogger.info("BackupToLocal", "Restart MAPI Session");
				mapiManager.refreshSession();
				restartCount++;
				backupMailMessage(mailEntry, msgId);
				return;
			}

			else
			{
				// After the third restart, the failure is rethrown as a plain Exception with the
				// same message, which the calling loop logs as an error.
				throw new Exception(ex.getMessage());
			}

		}
		finally
		{
			// The raw file stream, the data source wrapping it and the exported temp file are
			// released on every exit.
			if (fin != null)
			{
				fin.close();
			}
			if (inputStream != null)
			{
				inputStream.close();
			}
			if (sourceFile != null && sourceFile.exists())
			{
				sourceFile.delete();
			}
		}
	}

	/**
	 * Records a directory as a "T" entry with no data source and no compression type, logs it at
	 * progress 100, and stores the local file length if the session reports one.
	 */
	private final void createDirectory(FileEntry fileEntry) throws IOException
	{
		int compressType = 0;
		String oldPath = fileEntry.getLocalPath();
		String name = fileEntry.getName();
		long fileSize = fileEntry.getSize();
		long fileSizeForServer = fileEntry.getLastModified();

		String eof = Long.toString(fileSizeForServer);
		BackupFileInfo backupFileInfo = new BackupFileInfo(null, "T",
				sourceId, name, eof, 0, "", false, "400", 0, fileSize, "Current",
				-1, -1, sourceId, fileEntry.getCreateTime(), fileEntry.getUpdateTime(), fileEntry.getHash(), fileEntry.getImageDimension(), fileEntry
						.getVideoCodec(), fileEntry.getArtist(), fileEntry.getTitle(), fileEntry.getAlbum(), Long.toString(fileSize), "");

		String path = name;
		if (mapiManager != null)
		{
			// Only the logged path is converted for MAPI sets; the record keeps the raw name.
			path = MAPINodes.getDisplayPath(path);
		}
		String typeStr = res.getMessage("BS_EXTRA_LOCAL_PROCESS_CREATE_DIR");
		String temp = res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", typeStr);
		if (wrapMessages)
		{
			temp = res.getMessage("BS_GENERAL_MSG", res.getMessage("BS_LOCAL_COPY"), temp);
		}

		BackupLogEvent logEvent = new BackupLogEvent();
		logEvent.message = temp;
		logEvent.path = path;
		logEvent.progress = 100;

		String msg = res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", temp, path);

		eventSink.fireLogInfoEvent(msg);
		eventSink.fireLogBackupEvent(logEvent);

		session.backupFile("Current", name, backupFileInfo, null, backupFileInfo.getStartBlock(),
				backupFileInfo.getEndBlock(), eventSink, temp);

		File fi = backupFileInfo.getLocalFile();
		if (fi != null)
		{
			lastFileSize = fi.length();
		}
	}

	/**
	 * Uploads a file's content as a type "F" record with the set's compression code, and returns
	 * without doing anything once stopped is set.
	 */
	private final void backupFileContent(FileEntry fileEntry, String headerMessage)
			throws NoSuchPaddingException, BackupException, IOException, InvalidKeyException,
			NoSuchAlgorithmException
	{

		if (stopped)
		{
			return;
		}

		int compressType = 0;
		String pathOnServer = fileEntry.getLocalPath();
		String name = fileEntry.getName();
		long fileSize = fileEntry.getSize();
		long fileSizeForServer = fileEntry.getLastModified();
		String previousSize = Long.toString(fileEntry.getPreviousSize());
		// A null data source becomes an IOException, which the calling loop logs as an error for
		// that entry.
		DataSource dataSource = backupSet.openDataSource(pathOnServer, fileSize);

		if (dataSource == null)
		{
			throw new IOException("Cannot get InputStream");
		}
		String mType;
		try
		{
			String eof = Long.toString(fileSizeForServer);
			mType = backupSet.getCompressionSetting().getTypeCode();

			BackupFileInfo backupFileInfo = new BackupFileInfo(null, "F",
					sourceId, name, eof, 0, mType, false, "400", fileSize, fileSize,
					"Current", -1, -1, sourceId, fileEntry.getCreateTime(), fileEntry.getUpdateTime(), fileEntry.getHash(), fileEntry
							.getImageDimension(), fileEntry.getVideoCodec(), fileEntry.getArtist(), fileEntry.getTitle(), fileEntry.getAlbum(),
					previousSize, "");

			String typeStr = res.getMessage(headerMessage);
			String temp = res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", typeStr);
			if (wrapMessages)
			{
				temp = res.getMessage("BS_GENERAL_MSG", res.getMessage("BS_LOCAL_COPY"), temp);
			}

			session.backupFile("Current", name, backupFileInfo, dataSource, backupFileInfo.getStartBlock(),
					backupFileInfo.getEndBlock(), eventSink, temp);

			File fi = backupFileInfo.getLocalFile();
			if (fi != null)
			{
				lastFileSize = fi.length();
			}
			// After the upload, an entry whose action is "C" refreshes its checksum entry, and one
			// with "D" or "I" refreshes its delta entry; other actions change neither.
			String action = fileEntry.getAction();
			if ("C".equals(action))
			{
				session.updateChecksumEntry("Current", name);
			}
			else if ("D".equals(action)
					|| "I".equals(action))
			{
				session.updateDeltaEntry("Current", name);
			}

		}
		finally
		{
			// Closed even when the upload throws.
			dataSource.close();
		}
	}

	/**
	 * Uploads a file while writing its block checksums to dest. The block count at the set's block
	 * size becomes the record's end block and is also passed to openChecksumDataSource.
	 */
	private final void writeFileCopy(FileEntry fileEntry, File dest, String headerMessage)
			throws NoSuchPaddingException, BackupException, IOException, InvalidKeyException,
			NoSuchAlgorithmException
	{

		int compressType = 0;

		File sourceFile = fileEntry.getFile();
		int blockSize = backupSet.getBlockSize();
		ChecksumWriter checksumWriter = new ChecksumWriter(blockSize);
		int checksumCount = checksumWriter.countBlocks(sourceFile);

		File tmpChecksumFile = dest.getParentFile();

		// A dest without a parent directory skips creation.
		if (tmpChecksumFile != null && !tmpChecksumFile.exists())
		{
			FileUtil.mkdirs(tmpChecksumFile, true);
		}
		DataSource dataSource = null;

		try
		{
			String oldPath = fileEntry.getLocalPath();
			String name = fileEntry.getName();
			long fileSize = fileEntry.getSize();
			long fileSizeForServer = fileEntry.getLastModified();
			String eof = Long.toString(fileSizeForServer);
			String prevsz = Long.toString(fileEntry.getPreviousSize());

			DataOutputStream dos = new DataOutputStream(new FileOutputStream(dest));

			try
			{
				dataSource = backupSet.openChecksumDataSource(oldPath, fileSize, dos, checksumCount);

				if (dataSource == null)
				{
					throw new IOException("Cannot get InputStream");
				}

				String mType = backupSet.getCompressionSetting().getTypeCode();
				BackupFileInfo backupFileInfo = new BackupFileInfo(null, "F",
						sourceId, name, eof, 0, mType, false, "400", fileSize,
						fileSize, "Current", 0, checksumCount, sourceId, fileEntry.getCreateTime(), fileEntry
								.getUpdateTime(), fileEntry.getHash(), fileEntry.getImageDimension(), fileEntry.getVideoCodec(), fileEntry
								.getArtist(), fileEntry.getTitle(), fileEntry.getAlbum(), prevsz, "");
				String typeStr = res.getMessage(headerMessage);
				String msg = res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", typeStr);
				if (wrapMessages)
				{
					msg = res.getMessage("BS_GENERAL_MSG", res.getMessage("BS_LOCAL_COPY"), msg);
				}

				session.backupFile("Current", name, backupFileInfo, dataSource, backupFileInfo.getStartBlock(),
						backupFileInfo.getEndBlock(), eventSink, msg);
				File fi = backupFileInfo.getLocalFile();
				if (fi != null)
				{
					lastFileSize = fi.length();
				}
			}
			finally
			{
				// The checksum stream is closed in the inner finally, before the data source, so
				// dest is flushed once this method returns.
				dos.close();
			}
			// Returning here still runs the outer finally, so the data source is closed.
			if (stopped)
			{
				return;
			}
		}
		finally
		{
			if (dataSource != null)
			{
				dataSource.close();
			}
		}
	}

	/**
	 * Uploads a checksum file as its own record under the entry's name, with the given action such
	 * as "C" or "CD". It returns early once stopped is set.
	 */
	private final void recordChecksum(FileEntry fileEntry, File checksumFile, String action,
																		String headerMessage)
			throws IOException
	{
		if (stopped)
		{
			return;
		}

		int compressType = 0;
		String name = fileEntry.getName();
		String current = "Current";
		FileDataSource dataSource = new FileDataSource(checksumFile.getAbsolutePath(), checksumFile
				.length(), false);

		try
		{
			long fileSizeForServer = checksumFile.length();
			String checksumSize = Long.toString(fileSizeForServer);
			long checksumLength = 0;
			// Checksum records use this fixed compression string instead of the set's setting, and
			// carry no media metadata.
			String compressTypeStr = "8193";
			String oldPath = sourceId;
			// The record's time field is the checksum file's own last-modified time, not the
			// source file's.
			String mTime = Long.toString(checksumFile.lastModified());
			BackupFileInfo backupFileInfo = new BackupFileInfo(null, action, sourceId, name, mTime,
					checksumLength, compressTypeStr, false, "400",
					checksumFile.length(), fileSizeForServer, current, -1, -1, oldPath, "", "", "",
					"", "", "", "", "", checksumSize, "");
			String typeStr = res.getMessage(headerMessage);
			String temp = res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", typeStr);
			if (wrapMessages)
			{
				temp = res.getMessage("BS_GENERAL_MSG", res.getMessage("BS_LOCAL_COPY"), temp);
			}

			session.backupFile("Current", name, backupFileInfo, dataSource, backupFileInfo.getStartBlock(),
					backupFileInfo.getEndBlock(), eventSink, temp);

			File fi = backupFileInfo.getLocalFile();
			if (fi != null)
			{
				lastFileSize = fi.length();
			}
		}
		finally
		{
			dataSource.close();
		}
	}

	/**
	 * Uploads a generated delta file under the client path with the delta mode as its action, then
	 * updates the delta entry. The record carries the server checksum the delta was built against
	 * and both the delta and the original sizes.
	 */
	private final void uploadDeltaFile(File dst, String pathOnClient, long originalFileSize,
																		 String deltaFilePostFix, String deltaAction,
																		 String checksum, String createTime,
																		 String updateTime, String hash,
																		 String imageDimension, String videoCodec,
																		 String artist, String title, String album,
																		 long prevsz, File chksmFile)
			throws NoSuchPaddingException, BackupException, IOException, InvalidKeyException,
			NoSuchAlgorithmException
	{
		if (stopped)
			return;

		int compressType = 0;
		int blockSize = backupSet.getBlockSize();
		ChecksumWriter checksumWriter = new ChecksumWriter(blockSize);
		int checksumCount = checksumWriter.countBlocks(dst);

		File tmpChecksumFile = chksmFile.getParentFile();

		if (tmpChecksumFile != null && !tmpChecksumFile.exists())
		{
			FileUtil.mkdirs(tmpChecksumFile, true);
		}

		DataSource dataSource = null;

		try
		{
			String sourcePath = dst.getAbsolutePath();
			String destPath = pathOnClient;
			String current = "Current";
			long fullFileSize = dst.length();
			String prevLen = Long.toString(prevsz);

			// Mac file sets wrap a raw FileInputStream with createDataSource; all other cases use
			// openDataSource on the path.
			if (useMacUtil)
			{
				if ("FILE".equals(backupSet.getType()))
				{
					dataSource = backupSet.createDataSource(new FileInputStream(sourcePath), dst.length());
				}
				else
				{
					dataSource = backupSet.openDataSource(sourcePath, dst.length());
				}
			}
			else
			{
				dataSource = backupSet.openDataSource(sourcePath, dst.length());
			}

			String mType = backupSet.getCompressionSetting().getTypeCode();
			// The postfix the caller passes (the last-modified time) fills the slot other helpers
			// give the eof string. fullFileSize is the delta's length, originalFileSize the
			// file's, and checksum takes the slot that recordChecksum fills with sourceId.
			BackupFileInfo backupFileInfo = new BackupFileInfo(null, deltaAction, sourceId,
					destPath, deltaFilePostFix, dataSource.getChecksumLength(), mType, false, "400",
					fullFileSize, originalFileSize, current, -1, -1, checksum, createTime, updateTime,
					hash, imageDimension, videoCodec, artist, title, album, prevLen, "");
			String typeStr = res.getMessage("BS_EXTRA_LOCAL_PROCESS_DELTA_FILE");
			String msg = res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", typeStr);
			if (wrapMessages)
			{
				msg = res.getMessage("BS_GENERAL_MSG", res.getMessage("BS_LOCAL_COPY"), msg);
			}
			session.backupFile("Current", destPath, backupFileInfo, dataSource, backupFileInfo.getStartBlock(),
					backupFileInfo.getEndBlock(), eventSink, msg);
			// Runs only after backupFile returns normally, so a failed upload leaves the delta
			// entry unchanged.
			session.updateDeltaEntry("Current", destPath);
			File f = backupFileInfo.getLocalFile();
			if (f != null)
			{
				lastFileSize = f.length();
			}
		}
		finally
		{
			if (dataSource != null)
			{
				dataSource.close();
			}
		}

		if (stopped)
			return;

	}

	/**
	 * Replaces the session total rather than adding to it; runBackup uses it once to seed the
	 * estimate.
	 */
	private final void setTransferredBytes(long size)
	{
		session.setTotalSize(size);
	}

	/**
	 * Static accessors take the processor explicitly and return the value they were given, so
	 * callers can set a value and use it in one expression.
	 */
	static final String updateStopResult(LocalBackupProcessor processor, String stopResult)
	{
		processor.stopResult = stopResult;
		return stopResult;
	}

	static final boolean setStopped(LocalBackupProcessor processor, boolean stopped)
	{
		processor.stopped = stopped;
		return stopped;
	}

	static final ObcRes getRes(LocalBackupProcessor processor)
	{
		return processor.res;
	}

	static final BackupSetEvent getEventSink(LocalBackupProcessor processor)
	{
		return processor.eventSink;
	}

	static final boolean isWrapMessages(LocalBackupProcessor processor)
	{
		return processor.wrapMessages;
	}

}
