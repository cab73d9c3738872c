/*
 * Runs a decrypt job over a backup set. The constructor stores the key and fills the shared state
 * with decrypt message keys, and createFileDecryptor picks a restore task for each file from the
 * set type. A JobWorker runs the queued tasks with the configured worker count.
 * DecryptListCmd.getDecryptFileInfo checks this class's stop request before it reads any meta
 * file.
 */
package com.ixdaria.vmhost;

import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.obc.core.BackupContext;

import java.io.File;

public class DecryptMsExchangeJob extends AbortState {
    public DecryptMsExchangeJob(
	BackupContext context, BackupJobContext backupjobcontext,
	String source, String aPassword, String destination, StatusListener statuslistener,
	FileFilter2 fileFilter2, DecryptPreference decryptpref, StatusListener eventlistener)
    {
	// Delegates with isBackupFile false and -1 for the incremental, differential and point-in-time
	// counts.
	this(context, backupjobcontext, source, aPassword, destination,
	    statuslistener, fileFilter2, false, -1, -1, -1,
	    decryptpref, eventlistener);
    }


    /**
     * Stores the decryption key and sets up the decrypt message keys.
     */
    public DecryptMsExchangeJob(
	    BackupContext context,
	    BackupJobContext backupjobcontext,
	    String source, String aPassword,
	    String destination,
	    StatusListener statuslistener, FileFilter2 fileFilter2,
	    boolean isBackupFile,
	    int nIncFileUsedBehind, int nDiffFileUsedBehind,
	    int nPointInTimeFileUsedBehind,
	    DecryptPreference decryptpref, StatusListener eventlistener)
    {
	super(context, backupjobcontext, source, destination,
	    fileFilter2, isBackupFile, nIncFileUsedBehind,
	    nDiffFileUsedBehind, nPointInTimeFileUsedBehind,
	    decryptpref,
	    eventlistener);

	state.decryptKey.set(aPassword);
	// initMessages runs after the key is stored. Only incorrectKeyMessage is resolved here through
	// state.res; the other fields keep raw message keys.
	initMessages();
    }


    protected void initMessages() {
	state.finishMessage = "DECRYPT_STOP_SUCCESS";

	state.incorrectKeyMessage = state.res.getMessage("DECRYPTOR_INCORRECT_KEY");

	state.stopSuccessKey = "DECRYPT_STOP_SUCCESS";
	state.stopWarningKey = "DECRYPT_STOP_SUCCESS_WITH_WARNING";
	state.stopErrorKey = "DECRYPT_STOP_SUCCESS_WITH_ERROR";
	state.stopByUserKey = "DECRYPT_STOP_BY_USER";

	state.fileDoneKey = "DECRYPT_MGR_FILE_DECRYPTED";
	state.mergeFileKey = "MERGE_RESTORE_FILE";
	state.processFileKey = "DECRYPT_FILE";

	state.processingKey = "DECRYPTING";

	state.fullFileKey = "DECRYPT_FULL_FILE";
	state.deltaFileKey = "DECRYPT_DELTA_FILE";

	state.managerErrorKey = "DECRYPT_MGR_ERROR";
	state.stopKey = "STOP_DECRYPT";
    }


    protected void initWorker() {
	worker = new JobWorker(state.settings.getWorkerCount(),
	    state.taskQueue, state.progress);
	worker.start();
    }


    protected RestoreTask createFileDecryptor(
	BackupFile2 backupfile2,
	File destFile,
	String restoreTo,
	BackupFileMap set,
	BackupFileMap bk)
	    throws MSExMessageExpt
    {
	String decryptFormat = state.jobContext.getBackupSetType();

	// Checked in order: exact type "Microsoft Exchange Mail" gives an ExchangeMailRestoreTask, and
	// "Microsoft Exchange Mail (MAPI)" gives a MapiRestoreTask with the event listener. A type and
	// file that StreamFormat supports give a TarRestoreStream, and anything else gives a
	// FileRestoreTask with both maps.
	if ("Microsoft Exchange Mail".equals(decryptFormat))
	    return new ExchangeMailRestoreTask(
		state, backupfile2, destFile, restoreTo);

	if ("Microsoft Exchange Mail (MAPI)".equals(decryptFormat))
	    return new MapiRestoreTask(
		state, backupfile2, destFile, restoreTo,
		state.eventListener);

	if (StreamFormat.isSupported(decryptFormat,
	    destFile))
	{
	    return new TarRestoreStream(
		state, backupfile2, destFile, restoreTo);
	}

	return new FileRestoreTask(
	    state, backupfile2, destFile, restoreTo, set, bk);
    }


    protected void initStopMessages() {
	// Sets the same four stop keys that initMessages sets.
	state.stopSuccessKey = "DECRYPT_STOP_SUCCESS";
	state.stopErrorKey = "DECRYPT_STOP_SUCCESS_WITH_ERROR";
	state.stopWarningKey = "DECRYPT_STOP_SUCCESS_WITH_WARNING";
	state.stopByUserKey = "DECRYPT_STOP_BY_USER";
    }


    protected String getTreeName() {
	return "DecryptSetTree";
    }


    protected DownloadFileSetTree createTree() {
	return new DecryptFileSetTree(state,
	    getTreeName());
    }
}
