/*
 * Supplies the four file-list steps of a RequestGenerator: one each for new, updated, deleted and
 * moved files. Each step builds a placeholder handler from empty strings, zero and the current
 * context. It then passes only that object's runtime class to the matching base-class list method.
 * The constructor forwards every argument unchanged to RequestGenerator.
 */
package com.ixdaria.obc;

import javax.crypto.NoSuchPaddingException;
import com.ixdaria.afc.event.BackupSetEvent;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

public class ClassLoadingPhase extends RequestGenerator {

    public ClassLoadingPhase(SetEventTask seteventtask, BackupSetEvent backupsetevent, BackupSet backupset, String s, EventPipe eventpipe, SequenceCounter sequencecounter, BackupContext backupcontext, String s1) {
        super(seteventtask, backupsetevent, backupset, s, eventpipe, sequencecounter, backupcontext, s1);
    }

    protected final void processNewFiles() throws NoSuchPaddingException, ErrorDetail, IOException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException, InvalidKeyException, NoSuchAlgorithmException {
        // Only the runtime class of this placeholder leaves the method. Its constructor still runs
        // with getContext() on every call, so anything that constructor does happens each time.
        NewFileItem2 newfileitem2 = new NewFileItem2("", "", "", "", 0, getContext());
        processNewFileList(newfileitem2.getClass());
    }

    protected final void processUpdatedFiles() throws IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException {
        // Same pattern for updated files, with UpdatedFileRemoteTask as the handler type.
        UpdatedFileRemoteTask bupdatedfilelogoperator = new UpdatedFileRemoteTask("", "", "", "", 0, getContext());
        processUpdatedFileList(bupdatedfilelogoperator.getClass());
    }

    protected final void processDeletedFiles() throws ClassNotFoundException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException {
        // Same pattern for deleted files, with RemoteFileTask as the handler type.
        RemoteFileTask bfileinventoryupdater = new RemoteFileTask("", "", "", "", 0, getContext());
        processDeletedFileList(bfileinventoryupdater.getClass());
    }

    protected final void processMovedFiles() throws ClassNotFoundException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException {
        // Same pattern for moved files, with MovedFileLog3 as the handler type.
        MovedFileLog3 bmovedfilelogoperator = new MovedFileLog3("", "", "", "", 0, getContext());
        processMovedFileList(bmovedfilelogoperator.getClass());
    }
}
