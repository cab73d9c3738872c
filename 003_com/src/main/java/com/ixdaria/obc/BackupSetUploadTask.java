/*
 * An upload task built on RequestGenerator. The constructor caches identifiers from the backup set
 * (source id, set name) and from the context's login info (session id, domain). Each of the five
 * process hooks builds a throwaway request object with empty strings, zero and the current
 * context, only to get its Class. It then passes that Class to the matching inherited list method,
 * so each change category is handled with its own request type.
 */
package com.ixdaria.obc;

import javax.crypto.NoSuchPaddingException;
import com.ixdaria.afc.event.BackupSetEvent;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

public class BackupSetUploadTask extends RequestGenerator
{

    /**
     * Field initializers run after super() returns but before the constructor body, so this
     * listener gets this task before backupSet and the other fields are assigned.
     */
    private AbstractLogListener handler = new JobStateListener(this);

    private BackupSet backupSet;

    private String sessionId;

    private String domainName;

    private String backupSetName;

    private String clientName;

    private long sourceId;

    private EventPipe blockManager;

    private SequenceCounter sequenceCounter;

    private BackupTaskContext taskContext;

    private BackupSetEvent eventListener2;

    public BackupSetUploadTask(final DatabaseSetEvent taskContext, final BackupSetEvent eventListener
            , final BackupSet source, final String clientName, final EventPipe blockManager
            , final SequenceCounter sequenceCounter, final BackupContext context, final String status)
    {
        super(taskContext, eventListener, source, clientName, blockManager, sequenceCounter, context, status);
        backupSet = source;
        this.taskContext = taskContext;
        sourceId = source.getSourceId();
        eventListener2 = eventListener;
        this.blockManager = blockManager;
        // The context and its login info must not be null; the session id and domain are read once
        // here and not refreshed.
        sessionId = context.getLoginInfo().getSessionId();
        domainName = context.getLoginInfo().getDomainName();
        // source must not be null; its id and set name are copied at construction.
        backupSetName = source.getBackupSetName();
        this.clientName = clientName;
        this.sequenceCounter = sequenceCounter;
    }

    /**
     * Process new files
     *
     * @throws NoSuchPaddingException
     * @throws InterruptedException
     *
     * @throws InvocationTargetException
     * @throws NoSuchMethodException
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws IOException
     * @throws ErrorDetail
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     */
    protected final void processNewFiles() throws NoSuchPaddingException, ErrorDetail, IOException, IllegalAccessException, InstantiationException, InterruptedException,
            NoSuchMethodException, InvocationTargetException, InvalidKeyException, NoSuchAlgorithmException
    {
        // Only the runtime class of this NewFileTask is used; getContext() comes from the
        // superclass, which received the context in super().
        final Class constructorArgsType = (new NewFileTask("", "", "", "", 0, getContext())).getClass();
        processNewFileList(constructorArgsType);
    }

    protected final void processUpdatedFiles() throws IllegalAccessException, InstantiationException,
    InterruptedException, NoSuchMethodException, InvocationTargetException
    {
        // Same pattern as the new-file hook, using UpdatedFileUrl as the request type.
        final Class constructorArgsType = (new UpdatedFileUrl("", "", "", "", 0, getContext())).getClass();
        processUpdatedFileList(constructorArgsType);
    }

    protected final void processDeletedFiles() throws ClassNotFoundException, IllegalAccessException,
            InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException
    {
        // Deleted files use DeletedFileSource2 as the request type.
        final Class constructorArgsType = (new DeletedFileSource2("", "", "", "", 0, getContext())).getClass();
        processDeletedFileList(constructorArgsType);
    }

    protected final void processMovedFiles() throws ClassNotFoundException, IllegalAccessException,
            InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException
    {
        // Moved files use MovedFileLog as the request type.
        final Class constructorArgsType = (new MovedFileLog("", "", "", "", 0, getContext())).getClass();
        processMovedFileList(constructorArgsType);
    }

    protected final void processExtraItems() throws ClassNotFoundException, IllegalAccessException,
            InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException
    {
        // The extra-item pass uses CopyFileBlock as the request type.
        final Class constructorArgsType = (new CopyFileBlock("", "", "", "", 0, getContext())).getClass();
        processExtraItemList(constructorArgsType);
    }

    /**
     * A static package-level accessor that returns the EventPipe given at construction.
     */
    static final EventPipe getBlockManager(final BackupSetUploadTask task)
    {
        return task.blockManager;
    }
}
