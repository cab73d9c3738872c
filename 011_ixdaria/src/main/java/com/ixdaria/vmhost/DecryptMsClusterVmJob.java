/*
 * Runs a cluster VM job as a decrypt. It stores the decrypt key in the shared job state and starts
 * a JobWorker with the configured worker count over the state's task queue. Each file is restored
 * through a FileRestoreTask, with the decrypt stop message keys and a tree named DecryptSetTree.
 * Set info for a root comes from DecryptListCmd.getDecryptFileInfo with type "F" and the job's
 * backup job.
 */
package com.ixdaria.vmhost;

import com.ixdaria.afc.microsoft.MSClusterExpt;
import com.ixdaria.afc.msvm.MSVMExpt;
import com.ixdaria.obc.core.BackupContext;

import java.io.File;
import java.io.IOException;

public class DecryptMsClusterVmJob extends MsClusterVmJob {
    public DecryptMsClusterVmJob(
	BackupContext context,
	BackupJobContext backupjobcontext,
	String source, String aPassword,
	String destination,
	DecryptPreference decryptPref,
	StatusListener eventlistener)
	    throws MSClusterExpt, MSVMExpt
    {
	super(context, backupjobcontext,
	    source, destination, decryptPref,
	    eventlistener);
	// The key is set only after super returns, since Java requires the super call first.
	state.decryptKey.set(aPassword);
    }

    protected void initWorker() {
	worker = new JobWorker(
	    state.settings.getWorkerCount(),
	    state.taskQueue,
	    state.progress);
	worker.start();
    }

    protected RestoreTask createFileDecryptor(
	BackupFile2 backupfile2,
	File backupFile,
	String restoreTo,
	BackupFileMap map1,
	BackupFileMap map2)
    {

	return new FileRestoreTask(
	    state, backupfile2, backupFile, restoreTo, map1, map2);
    }


    protected void initStopMessages() {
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


    protected BackupFile2 loadSetInfo(String root)
	    throws JobException, IOException, InterruptedException
    {
	return DecryptListCmd.getDecryptFileInfo(
	    state.jobContext, root,
	    state.jobContext.getBackupJob(), "F",
	    state.eventListener);
    }
}
