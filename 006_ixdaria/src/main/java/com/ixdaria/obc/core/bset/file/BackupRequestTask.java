/*
 * Uploads the data of one backup set entry to a server as a series of request blocks, and reports
 * messages, progress and statistics through the backup set event object and statsUpdater. Each
 * protected upload method does one of two things: it hands a whole stream to the FileStreamSource
 * uploader, or it goes through sendFileWithRetries, uploadBlocks and sendBlock. uploadBlocks cuts
 * a file into FileBlocks that fill the shared backupRequest up to totalTime bytes. sendBlock posts
 * the request, and checkReply turns the first reply line into a normal return or an exception.
 * Failures are retried at the block level and at the file level, with waits that double each time,
 * and the volatile stopped flag that cancel sets is checked throughout so that long loops end
 * early.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupEventListener;
import com.ixdaria.afc.event.BackupLogEvent;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.FileUploadEvent;
import com.ixdaria.afc.event.InfoEvent;
import com.ixdaria.afc.event.ProgressEvent;
import com.ixdaria.afc.event.UploadEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.util.Cancellable;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.afc.util.TaskEvent;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.backup.AppConfig;
import com.ixdaria.backup.BackupBlock;
import com.ixdaria.backup.BackupException;
import com.ixdaria.backup.BackupFile;
import com.ixdaria.backup.BackupFileConstants;
import com.ixdaria.backup.BackupFileLocal;
import com.ixdaria.backup.BackupOptions2;
import com.ixdaria.backup.BackupOutputStream;
import com.ixdaria.backup.BackupSet;
import com.ixdaria.backup.DeltaOptions;
import com.ixdaria.backup.FileBlock;
import com.ixdaria.backup.FileOperationType;
import com.ixdaria.backup.LogMessage;
import com.ixdaria.backup.MessageList;
import com.ixdaria.backup.PaddingException;
import com.ixdaria.backup.PassthroughStream;
import com.ixdaria.backup.PlainInputStream;
import com.ixdaria.backup.ProcessHelper;
import com.ixdaria.backup.ProfileReply;
import com.ixdaria.backup.TransferRateMeter;
import com.ixdaria.obc.core.AppLog;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.h;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

/**
 * Abstract base for upload tasks. Each instance keeps its own clone of the entry together with the
 * request block, counter and settings taken from the FileRequestGenerator. Upload state such as
 * stopped, retryCount, lastPosition and lastSize belongs to the instance and is rewritten by every
 * upload it runs.
 */
public abstract class BackupRequestTask implements Cancellable, BackupFileConstants
{

    /**
     * Static, so it is a single monitor object shared by every instance of this class and of all
     * its subclasses.
     */
    protected static final Object lock = new Object();

    /**
     * Read once when the class is loaded. It is null when the property is unset, and the check
     * below then treats it as not "T".
     */
    public final static String schedulerProperty = System.getProperty("com.ixdaria.obcs.sch.scheduler");

    /**
     * True when the property is "T" in either case, or when AppConfig reports the scheduler as
     * enabled. It is computed once at class load and stays fixed afterwards.
     */
    public final static boolean scheduled = "T".equalsIgnoreCase(schedulerProperty) || AppConfig.isSchedulerEnabled();

    /**
     * Resource keys stored in process/error pairs: an even index holds the process message for one
     * kind of operation and the next odd index holds its error message, so indexes 2 and 3 cover a
     * new directory.
     */
    private final static String[] bsEventNames = {
        "BS_NEW_FILE_PROCESS",
        "BS_PROCESS_NEW_FILE_ERROR",
        "BS_NEW_DIR_PROCESS",
        "BS_PROCESS_NEW_DIR_ERROR",
        "BS_UPDATED_FILE_PROCESS",
        "BS_PROCESS_UPDATED_FILE_ERROR",
        "BS_DELETED_FILE_PROCESS",
        "BS_PROCESS_DELETED_FILE_ERROR",
        "BS_NEW_LINK_FILE_PROCESS",
        "BS_PROCESS_NEW_LINK_FILE_ERROR",
        "BS_UPDATE_LINK_FILE_PROCESS",
        "BS_PROCESS_UPDATE_LINK_FILE_ERROR",
        "BS_DELETE_LINK_FILE_PROCESS",
        "BS_PROCESS_DELETE_LINK_FILE_ERROR",
        "BS_COPY_EXIST_FILE_PROCESS",
        "BS_PROCESS_COPY_EXIST_FILE_ERROR",
        "BS_MOVED_FILE_PROCESS",
        "BS_PROCESS_MOVED_FILE_ERROR",
        "BS_UPDATED_PERMISSION_PROCESS",
        "BS_PROCESS_UPDATED_PERMISSION_ERROR"};

    /**
     * Valid indexes run from 0 to 19. There is no bounds check here, so any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getEventName(int index)
    {
        return bsEventNames[index];
    }

    // constructor signature of the request block classes created in createRequest
    protected static final Class[] constructorParamTypes =
    {
        BackupRequestTask.stringClass == null ? BackupRequestTask.stringClass = loadClass("java.lang.String") : BackupRequestTask.stringClass,
        BackupRequestTask.stringClass == null ? BackupRequestTask.stringClass = loadClass("java.lang.String") : BackupRequestTask.stringClass,
        BackupRequestTask.stringClass == null ? BackupRequestTask.stringClass = loadClass("java.lang.String") : BackupRequestTask.stringClass,
        BackupRequestTask.stringClass == null ? BackupRequestTask.stringClass = loadClass("java.lang.String") : BackupRequestTask.stringClass,
        Integer.TYPE,
        BackupRequestTask.coreClass == null ? BackupRequestTask.coreClass = loadClass("com.ixdaria.obc.core.h") : BackupRequestTask.coreClass
    };

    /**
     * Built during field initialization, before the constructor body runs. The listener therefore
     * receives this while fields such as backupSet, request and context are still null, and it
     * must not read them in its own constructor.
     */
    protected BackupEventListener eventListener = new ChangeFlagListener(this);

    /**
     * Always returns false, so every TaskEvent offered here is rejected unless a subclass
     * overrides this method.
     */
    public boolean accept(TaskEvent eventObject)
    {
        return false;
    }

    /**
     * Holds the creation time in milliseconds, as text, and never changes for this instance. It is
     * the prefix of the MAPI message file names saved during uploads, so tasks created in
     * different milliseconds get different names.
     */
    private String sessionTag = String.valueOf(System.currentTimeMillis());

    /**
     * All four identity strings are copied from request by the constructor. userId comes from
     * getBackupSetId, backupSetId from getBackupSetName and sourceId from getBackupSetLabel, so go
     * by those getters when tracing the values.
     */
    protected final String userId;

    protected final String backupSetId;

    protected final String sourceId;
    /**
     * Holds the request path. It is stamped on every BackupFile and FileBlock built here, both as
     * storage id and as destination.
     */
    protected final String storageId;

    protected final h core;

    /**
     * Supplies every user-visible message. It is fetched once per instance during field
     * initialization.
     */
    protected final ObcRes res = h.getRes();

    /**
     * Source of the identity strings, event object, settings and statistics that the constructor
     * copies into the fields below.
     */
    protected FileRequestGenerator request;

    /**
     * Holds the result of clone() on the constructor's argument. The setFlag calls in
     * uploadNewFile and sendChecksumFile act on this object, and its local path appears in retry
     * and skip messages.
     */
    protected BackupFileLocal backupSet;

    /**
     * Provides the SEQ header value in sendBlock and the hexadecimal part of the saved MAPI
     * message file names.
     */
    protected BackupOptions2 counter; // sequence counter

    /**
     * Shared request. Blocks are added to it just before sendBlock and cleared right after, and
     * its data size decides how much room uploadBlocks has left for file bytes.
     */
    protected BackupBlock backupRequest; // currently sending

    protected BackupSetEvent backupSetEvent;

    protected BackupSet context;

    /**
     * Set from context.getChunkSize(). uploadBlocks subtracts the data size of backupRequest from
     * it to get the number of file bytes the current request can still take.
     */
    protected long totalTime;

    /**
     * Counts MAPI session restarts in uploadMapiMessage. Nothing in this class resets it, so the
     * limit of 3 covers every call made on one instance.
     */
    private int retryCount = 0;

    /**
     * State codes are the even numbers 0 to 18, one per field. They are neither final nor static,
     * so each instance carries its own copy.
     */
    protected int stateIdle = 0;

    protected int stateWaiting = 2;

    protected int stateSending = 4;

    protected int stateRetrying = 6;

    protected int stateDone = 8;

    protected int stateFailed = 10;

    protected int stateCancelled = 12;

    protected int stateSkipped = 14;

    protected int stateQueued = 16;

    protected int stateUnknown = 18;

    /**
     * Set by cancel, possibly from another thread, which is why it is volatile. The upload loops
     * check it and either return quietly or, in sendFileWithRetries and sendBlock, throw
     * FileInterruptedException.
     */
    protected volatile boolean stopped = false;

    /**
     * Provides the waits between attempts in sendFileWithRetries and sendBlock.
     */
    protected Sleeper sleeper = new Sleeper();

    /**
     * Set from request.getPermissionList(). It collects byte and file counts, and uploadBlocks
     * copies its totals into every FileBlock it builds.
     */
    protected TransferRateTracker statsUpdater;

    /**
     * Uploads whole streams for uploadStream and uploadEntry, and is stopped by cancel. It may be
     * null, and cancel checks for that.
     */
    protected FileStreamSource uploader;

    public void cancel()
    {
        // stopped is set before the uploader is stopped, so any retry loop that regains control
        // after the uploader halts finds the flag already set and ends instead of trying again.
        this.stopped = true;
        
        if (uploader != null)
        {
            uploader.stop();
        }        
    }

    /**
     * Copies the identity strings, event object, settings and statistics from request and clones
     * the entry. It records the entry's path both as the PATH header of the shared backupRequest
     * and in path. request, localBackupSet and backupRequest must be non-null, and
     * getBackupSetSettings must return a non-null value because getChunkSize is called on it.
     */
    protected BackupRequestTask(FileRequestGenerator request, BackupFileLocal localBackupSet, BackupBlock backupRequest, BackupOptions2 counter, FileStreamSource fileSource,
            MAPIExMessageBackupManager mapiManager)
    {
        this.request = request;
        // clone() returns Object, so the result is cast back. From here on the task works on this
        // copy.
        this.backupSet = (BackupFileLocal)localBackupSet.clone();
        this.userId = request.getBackupSetId();
        this.backupSetId = request.getBackupSetName();
        this.sourceId = request.getBackupSetLabel();
        this.storageId = request.getRequestPath();
        this.core = request.getHandler();
        this.backupSetEvent = request.getBackupSetEvent();
        this.context = request.getBackupSetSettings();
        this.totalTime = context.getChunkSize();
        // The statistics object comes from getPermissionList; every statsUpdater call in this
        // class goes to that object.
        this.statsUpdater = request.getPermissionList();
        this.backupRequest = backupRequest;
        this.backupRequest.setHeader("PATH", localBackupSet.getPath());
        this.counter = counter;
        this.uploader = fileSource;
        this.mapiManager = mapiManager;
        this.path = localBackupSet.getPath();
    }

    /**
     * Builds a request block of class cls through its public constructor that takes four Strings,
     * an int and the handler. Every reflective failure becomes a FileBackupException with the
     * original exception as cause, including an exception thrown by the block's own constructor.
     */
    protected static final BackupBlock createRequest(FileRequestGenerator request, Class cls) throws FileBackupException
    {
        String userId = request.getBackupSetId();
        String backupSetId = request.getBackupSetName();
        String sourceId = request.getBackupSetLabel();
        String destId = request.getRequestPath();
        h core = request.getHandler();
        BackupBlock block = null;

        try
        {
            // Order and types must match constructorParamTypes: the four identity strings, then
            // Integer 0, which reflection unboxes for the int parameter, then the handler.
            Object[] initArgs =
            {
                userId,
                backupSetId,
                sourceId,
                destId,
                new Integer(0),
                request.getHandler()
            };
            // getConstructor only finds a public constructor whose parameter types match exactly,
            // so cls must declare this exact signature.
            Constructor ctor = cls.getConstructor(constructorParamTypes);
            // newInstance wraps any exception thrown inside the block's constructor in
            // InvocationTargetException, which is caught below.
            block = (BackupBlock)ctor.newInstance(initArgs);
        }
        catch (NoSuchMethodException e)
        {
            throw new FileBackupException("[BackupRequestTask.init] Unexpected NoSuchMethodException", e);
        }
        catch (InstantiationException e)
        {
            throw new FileBackupException("[BackupRequestTask.init] Unexpected InstantiationException", e);
        }
        catch (IllegalAccessException e)
        {
            throw new FileBackupException("[BackupRequestTask.init] Unexpected IllegalAccessException", e);
        }
        catch (InvocationTargetException e)
        {
            throw new FileBackupException("[BackupRequestTask.init] Unexpected InvocationTargetException", e);
        }

        return block;
    }

    /**
     * Same as createRequest, but for block classes whose constructor takes an extra String between
     * the int and the handler. That String is passed as an empty string.
     */
    protected static final BackupBlock createRequestAlt(FileRequestGenerator request, Class cls) throws FileBackupException
    {
        String userId = request.getBackupSetId();
        String backupSetId = request.getBackupSetName();
        String sourceId = request.getBackupSetLabel();
        String destId = request.getRequestPath();
        h core = request.getHandler();
        BackupBlock block = null;

        try
        {
            // This local array hides the static constructorParamTypes. It fills and reuses the
            // same lazy stringClass and coreClass caches.
            Class[] constructorParamTypes =
            {
                stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass,
                stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass,
                stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass,
                stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass,
                Integer.TYPE,
                stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass,
                coreClass == null ? coreClass = loadClass("com.ixdaria.obc.core.h") : coreClass
            };

            Object[] initArgs =
            {
                userId,
                backupSetId,
                sourceId,
                destId,
                new Integer(0),
                "",
                request.getHandler()
            };
            Constructor ctor = cls.getConstructor(constructorParamTypes);
            block = (BackupBlock)ctor.newInstance(initArgs);
        }
        catch (NoSuchMethodException e)
        {
            throw new FileBackupException("[BackupRequestTask.init] Unexpected NoSuchMethodException", e);
        }
        catch (InstantiationException e)
        {
            throw new FileBackupException("[BackupRequestTask.init] Unexpected InstantiationException", e);
        }
        catch (IllegalAccessException e)
        {
            throw new FileBackupException("[BackupRequestTask.init] Unexpected IllegalAccessException", e);
        }
        catch (InvocationTargetException e)
        {
            throw new FileBackupException("[BackupRequestTask.init] Unexpected InvocationTargetException", e);
        }

        return block;
    }

    protected String getDisplayPath(BackupFile set)
    {
        // A folder is shown by its path alone; a file by its path and name combined through
        // MAPINodes.
        return set.isFolder()
               ? MAPINodes.getDisplayPath(set.getPath())
               : MAPINodes.getDisplayPath(set.getPath(), set.getName());
    }

    /**
     * Returns its argument unchanged. Every display message passes through it before being fired,
     * so a subclass can rewrite all of them in one place.
     */
    protected String format(String s)
    {
        return s;
    }

    /**
     * Writes a delta checksum file for fileId to localPath by reading a checksum stream to its
     * end, and fires progress events as it goes. The block size comes from DeltaOptions for
     * fileSize. If stopped is set during the loop, the method returns without the completion
     * events, but both finally blocks still close the streams.
     */
    protected void sendChecksum(String fileId, long fileSize, File localPath, String batchName, String checksumPath) throws BackupException,
            PaddingException,
            IOException,
            InterruptedException,
            InvalidKeyException,
            NoSuchAlgorithmException
    {

        // The start, progress and completion phases each fire a log backup event; start and
        // completion also fire a server info event and an info event tagged with batchName. Start
        // and completion carry progress -1, while per-read events carry the stream's percentage.
        String javaEventName = res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", res.getMessage("GENERATE_CHECKSUM"));
        String serverEventName = res.getMessage("BS_GENERAL_MSG", javaEventName, checksumPath);

        javaEventName = format(javaEventName);
        serverEventName = format(serverEventName);

        BackupLogEvent backupEvent = new BackupLogEvent();
        backupEvent.message = javaEventName;
        backupEvent.path = checksumPath;
        backupEvent.progress = -1;
        backupSetEvent.fireLogBackupEvent(backupEvent);
        backupSetEvent.fireLogServerInfoEvent(serverEventName);

        InfoEvent infoEvent = new InfoEvent(batchName, serverEventName);
        backupSetEvent.fireLogInfoEvent(infoEvent);

        DataOutputStream os = null;

        BackupOutputStream in = null;
        // Whether the checksum stream compresses is taken from the settings, not from the file.
        boolean compressionSupported = context.isSupported();

        int maxVersions = context.getMaxVersions();
        DeltaOptions options = new DeltaOptions(maxVersions);
        // Checksum block size, derived from the file size under the maxVersions options; it is
        // handed to openChecksumStream.
        int deltaSize = options.blockSizeFor(fileSize);

        File dir = localPath.getParentFile();
        // A failed mkdirs counts as an error only if the directory still does not exist
        // afterwards, so a directory that appeared in the meantime is accepted. In the error case
        // the message is logged before IOException is thrown.
        if (dir != null && !dir.exists())
        {
            if (!FileOps.mkdirs(dir, true))
            {
                if (!FileOps.exists(dir))
                {
                    String errorMsg = res.getMessage("DELTA_CHK_ERROR", dir);
                    backupSetEvent.fireLogErrorEvent(errorMsg);
                    throw new IOException(errorMsg);
                }
            }
        }

        byte[] buffer = new byte[65536];
        // The file output is opened before the try, so if openChecksumStream throws, the outer
        // finally still closes it.
        BufferedOutputStream bufferedOS = new BufferedOutputStream(new FileOutputStream(localPath), 65536);
        os = new DataOutputStream(bufferedOS);
        
        try
        {
            in = context.openChecksumStream(fileId, fileSize, os, deltaSize, compressionSupported);

            try
            {
                while (true)
                {
                    // The bytes read into buffer are not used here. Reading only drives the
                    // stream, which was handed os when it was opened.
                    int rc = in.read(buffer);

                    if (rc == -1)
                        break;

                    int ratio = in.getProgress();
                    // Caps the reported value, so a stream reporting 103 is shown as 100.
                    if (ratio > 100)
                    {
                        ratio = 100;
                    }
                    BackupLogEvent progressEvent = new BackupLogEvent();
                    progressEvent.message = javaEventName;
                    progressEvent.path = checksumPath;
                    progressEvent.progress = ratio;
                    backupSetEvent.fireLogBackupEvent(progressEvent);

                    // Returning here skips the completion events. Both finally blocks still run
                    // and close the streams.
                    if (stopped)
                    {
                        return;
                    }
                }

                String msg = res.getMessage("BS_COMPLETE");
                String javaSuccessEventName = res.getMessage("BS_GENERAL_MSG", javaEventName, msg);
                String serverSuccessEventName = msg;

                BackupLogEvent progressEvent = new BackupLogEvent();
                progressEvent.message = javaSuccessEventName;
                progressEvent.path = checksumPath;
                progressEvent.progress = -1;
                backupSetEvent.fireLogBackupEvent(progressEvent);
                backupSetEvent.fireLogServerInfoEvent(serverSuccessEventName);

                InfoEvent infoEvent2 = new InfoEvent(batchName, serverSuccessEventName);
                backupSetEvent.fireLogInfoEvent(infoEvent2);
            }
            finally
            {
                // The checksum stream is closed before os, which it was given as output, and in is
                // nulled so the outer finally deals only with os.
                in.close();
                in = null;
            }
        }
        finally
        {
            os.close();
            os = null;
        }
    }

    /**
     * Maps a native file type code to a display label. 17, 18, 33 and 50 give the symbolic link
     * message, 16 gives the junction point message, and 34 and 49 give the named pipe message. Any
     * other code returns an empty string, which callers insert into their messages unchanged.
     */
    public static String getFileTypeName(byte fileType)
    {
        ObcRes res = h.getRes();
        String type = "";

        // native file type codes
        if (fileType == 17 || fileType == 18 || fileType == 50 || fileType == 33)
        {
            type = res.getMessage("SYMBOLIC_LINK");
        }
        else if (fileType == 16)
        {
            type = res.getMessage("JUNCTION_POINT");
        }
        else if (fileType == 49 || fileType == 34)
        {
            type = res.getMessage("NAMED_PIPE");
        }

        return type;
    }

    public BackupFileLocal getBackupSet()
    {
        return backupSet;
    }

    /**
     * Uploads the local file behind an entry through uploadStream. When localDst is non-null it
     * also writes that file's delta checksum file to localDst in the same pass. The entry must be
     * a BackupFileLocal because it is cast to get the local file, and inside this method backupSet
     * names the parameter, which hides the field.
     */
    protected void copyToLocal(BackupFile backupSet, File localDst, UploadEvent uploadEvent, String modeText) throws BackupException,
            PaddingException,
            IOException,
            InterruptedException,
            InvalidKeyException,
            NoSuchAlgorithmException
    {
        // Stays -1 when no checksum file is written, and that value is then stored on the uploaded
        // BackupFile as its delta size.
        int deltaSize = -1;
        File inputFile = ((BackupFileLocal)backupSet).getLocalFile();
        boolean compressionSupported = context.isSupported();
        BackupOutputStream in = null;
        DataOutputStream oos = null;
        try
        {
            String filename = inputFile.getAbsolutePath();
            long filesize = backupSet.getSize();

            if (localDst != null)
            {
                int maxVersions = context.getMaxVersions();
                DeltaOptions options = new DeltaOptions(maxVersions);
                deltaSize = options.blockSizeFor(backupSet.getSize());

                File dir = localDst.getParentFile();
                // Unlike sendChecksum, the result of mkdirs is not checked here. If the directory
                // is still missing, the FileOutputStream below throws FileNotFoundException.
                if (dir != null && !dir.exists())
                {
                    FileOps.mkdirs(dir, true);
                }

                oos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(localDst), 65536));
                in = context.openChecksumStream(filename, filesize, oos, deltaSize, compressionSupported);
            }
            else
            {
                in = context.openStream(filename, filesize, compressionSupported);
            }

            // The stream is null only if the settings returned null, which leads to the
            // IOException below.
            if (in != null)
            {
                String crypto = context.getCrypto().getTypeId();
                BackupFile backupFile = new BackupFile(backupSet);
                backupFile.setStorageId(storageId);
                backupFile.setCrypto(crypto);
                backupFile.setType("Current");
                backupFile.setDeltaSize(deltaSize);
                if (AppLog.debug)
                    backupSetEvent.fireInfoEvent("[BackupToLocal] Crypto for " + backupFile.getPath() + " is " + crypto);

                // Signature size is set to 0 only when a checksum file is written. Otherwise the
                // value copied from the entry stays.
                if (localDst != null)
                {
                    backupFile.setSignatureSize(0);
                }

                backupFile.setDestination(storageId);
                String displayPath = format(res.getMessage(modeText));

                uploadStream(backupFile.getPath(), backupFile, in, backupFile.getChecksumType(), backupFile.getChecksum(), displayPath, uploadEvent);

                if (stopped)
                    return;
            }
            else
            {
                throw new IOException("Cannot get InputStream");
            }
        }
        finally
        {
            if (in != null)
            {
                in.close();
                in = null;
            }
            if (oos != null)
            {
                oos.close();
                oos = null;
            }
        }
    }

    /**
     * Uploads a local file as it is, through a PlainInputStream, with fixed metadata: crypto 8193,
     * permission 400, type Current, delta and signature size -1, and the file's last-modified time
     * as timestamp. A modeText2 of new or upd adds the file length to the matching statistics
     * before the stop check; any other value adds nothing.
     */
    protected void uploadNewFile(String filename, File filepath, String storageId, UploadEvent uploadEvent, String modeText, String modeText2) throws IOException
    {
        if ("new".equals(modeText2))
        {
            statsUpdater.addTypeBytes(FileOperationType.NEW_FILE, filepath.length());
        }
        else if ("upd".equals(modeText2))
        {
            statsUpdater.addTypeBytes(FileOperationType.UPDATE_FILE, filepath.length());
        }

        if (stopped)
            return;

        // The stream is opened only after the stop check, so a stopped task returns without
        // opening the file.
        BackupOutputStream in = null;
        in = new PlainInputStream(filepath.getAbsolutePath(), filepath.length(), false);

        try
        {
            long fileSize = filepath.length();
            // The decimal length is also passed as the source size string, so a 1048576-byte file
            // gives "1048576".
            String formatFileSize = Long.toString(fileSize);
            int deltaSize = -1;
            int signatureSize = -1;
            String crypto = "8193";
            String permission = "400";
            String type = "Current";
            String timestamp = String.valueOf(filepath.lastModified());

            BackupFile bs = new

                    BackupFile(null, storageId, this.storageId, filename, timestamp, 0L, crypto, false, permission, filepath.length(), fileSize, type, deltaSize, signatureSize,
                               this.storageId,
                               "",
                               "",
                               "",
                               "",
                               "",
                               "",
                               "",
                               "",
                               formatFileSize,
                               "");

            String displayPath = format(res.getMessage(modeText));

            // The flag is set on the field's entry before uploading, so it stays set even if the
            // upload throws.
            backupSet.setFlag("C");

            uploadStream(filename, bs, in, bs.getChecksumType(), bs.getChecksum(), displayPath, uploadEvent);

            // record the file in the local file list once its upload has completed
            this.uploader.markUploaded(type, filename);
        }
        finally
        {
            in.close();
            in = null;
        }
    }

    /**
     * Hands the stream to the uploader and chooses how progress is reported from bs.getSize().
     * Under 5242880 bytes (5 MiB) the upload runs in this thread, then the stream's position and
     * processed size are added to the statistics and the entry is counted as completed. At 5242880
     * bytes or more, a ProgressReporter thread runs during the upload, and this branch makes no
     * statsUpdater calls itself.
     */
    private void uploadStream(String filename, BackupFile bs, BackupOutputStream in, String chksum_type, String chksum_expect, String displayPath,
            UploadEvent uploadEvent) throws IOException
    {
        if (stopped)
            return;

        // large files report their progress from a separate thread while being uploaded
        if (bs.getSize() < 5242880L)
        {
            uploader.upload("Current", filename, bs, in, bs.getChecksumType(), bs.getChecksum(), displayPath, uploadEvent);

            statsUpdater.addTransferred(backupSet, in.getPosition(), in.getProcessedSize());
            statsUpdater.countCompleted(backupSet);
        }
        else
        {
            ProgressReporter statUpdater = new ProgressReporter(this, in);
            String statUpdaterTag = "[LocalCopyStatUpdater]" + filename;
            Thread statUpdaterThread = new Thread(statUpdater, statUpdaterTag);
            statUpdaterThread.start();
            
            try
            {
                uploader.upload("Current", filename, bs, in, bs.getChecksumType(), bs.getChecksum(), displayPath, uploadEvent);            
            }
            finally
            {
            	// Stops the reporter even when the upload throws, so no reporter thread keeps
            	// running after this method ends.
            	statUpdater.stop();
            }                        
        }
    }

    /**
     * Uploads the delta file at localPath under the name deltaPath, with the source file's
     * metadata attached to the BackupFile. The stream's checksum and deltaChksum both go into the
     * BackupFile, and srcFileSize is passed in its text form. The upload event reports the upd
     * instruction with progress 0 at the start.
     */
    protected void sendDelta(File localPath, String deltaPath, long deltaSize, String deltaChksum, String srcPath, String srcType, String srcPrivilege,
            String fingerprint, String srcLink, String srcCreateTime, String srcLastAccessTime, String srcLastModifyTime,
            String srcLastAttributeChange,
            String srcSparseFile, long srcFileSize, File localDeltaPath) throws BackupException,
            PaddingException,
            IOException,
            InterruptedException,
            InvalidKeyException,
            NoSuchAlgorithmException
    {
        if (stopped)
            return;

        int chno = 0;
        int maxVersions = context.getMaxVersions();
        boolean compressionSupported = context.isSupported();
        String modeText = res.getMessage("DELTA");
        String displayPath = res.getMessage("BLACKET", modeText);
        UploadEvent uploadEvent = new UploadEvent("upd", displayPath, deltaPath, "", 0);

        DeltaOptions options = new DeltaOptions(maxVersions);
        int deltaChkSize = options.blockSizeForFile(localPath);

        // The parent directory of localDeltaPath is created if it is missing; a failure to create
        // it is not reported here.
        File dir = localDeltaPath.getParentFile();

        if (dir != null && !dir.exists())
        {
            FileOps.mkdirs(dir, true);
        }

        BackupOutputStream in = null;
        try
        {
            String filename = localPath.getAbsolutePath();
            long filesize = deltaSize;
            String type = "Current";
            String deltaFingerprint = Long.toString(srcFileSize);

            BackupFile bs;

            // When h.directFileInput is true and the backup type is FILE, the file is read through
            // a FileInputStream wrapped by openInputStream, using the file's actual length.
            // Otherwise openStream is given deltaSize as the length.
            if (h.directFileInput && "FILE".equals(context.getBackupType()))
            {
                InputStream localIn = new FileInputStream(filename);
                in = context.openInputStream(localIn, localPath.length(), null, 0, compressionSupported);
            }
            else
            {
                in = context.openStream(filename, filesize, compressionSupported);
            }

            String crypto = context.getCrypto().getTypeId();
            bs = new BackupFile(null, srcPath, storageId, deltaPath, deltaChksum, in.getChecksum(), crypto, false, "400", filesize, filesize, type, -1, -1, srcType, srcPrivilege,
                    fingerprint,
                    srcLink, srcCreateTime,
                    srcLastAccessTime,
                    srcLastModifyTime,
                    srcLastAttributeChange,
                    srcSparseFile,
                    deltaFingerprint,
                    "");

            displayPath = format(displayPath);

            uploadStream(deltaPath, bs, in, bs.getChecksumType(), bs.getChecksum(), displayPath, uploadEvent);

            chno = 1;

            if (stopped)
                return;
        }
        finally
        {
            if (in != null)
            {
                in.close();
                in = null;
            }
        }
    }

    /**
     * Exports a MAPI item to a message file in outputDir/sessionId, uploads that file in place of
     * the item, and deletes it afterwards. The file name is sessionTag, then the counter's
     * sequence in hex, then "_upload", so sequence 255 gives sessionTag followed by "ff_upload".
     * Checked exceptions escape unwrapped through sneakyThrow even though the method declares
     * none.
     */
    protected void uploadMapiMessage(BackupFile backupFile, UploadEvent uploadEvent, String displayText)
    {
        try
        {
            if (stopped)
                return;

            String itemPath = backupFile.getPath();
            backupFile.getSize();
            File messageFile = null;
            File directory = new File(context.getOutputDir() + File.separator + context.getSessionId());
            if (!directory.exists())
            {
                FileOps.mkdirs(directory, true);
            }

            try
            {
                // The item's parent path and entry id locate the message for saveToMessage, which
                // returns the path of the file it wrote.
                String parentPath = new File(itemPath).getParent();
                String entryId = backupFile.getEntryId();
                String dirFullPath = directory.getAbsolutePath();
                String messageName = sessionTag + Integer.toHexString(counter.getSequence()) + "_upload";
                String messagePath = mapiManager.saveToMessage(parentPath, entryId, dirFullPath, messageName);
                messageFile = new File(messagePath);
                // The exported file's length, not the entry's own size, feeds the statistics and
                // the source size of the upload.
                statsUpdater.addFileSize(backupSet, false, messageFile.length());
                FileInputStream stream = new FileInputStream(messageFile);
                try
                {
                    // Compression is always off for message uploads, while the file upload paths
                    // take it from the settings.
                    BackupOutputStream in = context.openInputStream(stream, messageFile.length(), null, 0, false);
                    try
                    {
                        displayText = format(displayText);
                        String crypto = context.getCrypto().getTypeId();
                        BackupFile uploadFile = new BackupFile(backupFile);
                        uploadFile.setSourceSize(Long.toString(messageFile.length()));
                        uploadFile.setStorageId(storageId);
                        uploadFile.setCrypto(crypto);
                        uploadFile.setType("Current");
                        uploadFile.setDestination(storageId);
                        uploadStream(uploadFile.getPath(), uploadFile, in, uploadFile.getChecksumType(), uploadFile.getChecksum(), displayText, uploadEvent);
                    }
                    finally
                    {
                        in.close();
                    }
                }
                finally
                {
                    stream.close();
                }
            }
            catch (MSExMessageExpt expt)
            {
                // restart the MAPI session and try again, at most 3 times per task
                if (retryCount < 3)
                {
                    // The retry is a recursive call with the same arguments. After it returns,
                    // this attempt's finally deletes this attempt's own message file, if one was
                    // written.
                    AppLog.log("BackupToLocal", "Restart MAPI Session");
                    mapiManager.refreshSession();
                    retryCount++;
                    uploadMapiMessage(backupFile, uploadEvent, displayText);
                    return;
                }
                // After three restarts the failure is raised as a plain Exception that keeps only
                // the message text of the MAPI exception.
                throw new Exception(expt.getMessage());
            }
            finally
            {
                // Runs on success and on failure, so no exported file is left behind. messageFile
                // is still null if saveToMessage itself threw.
                if (messageFile != null && messageFile.exists())
                {
                    messageFile.delete();
                }
            }
        }
        catch (Throwable undeclared)
        {
            throw sneakyThrow(undeclared);
        }
    }

    // uploads the entry itself without any file data
    protected void uploadEntry(BackupFile backupFile, UploadEvent uploadEvent, String displayText) throws IOException
    {
        if (stopped)
            return;

        // The copy gets the storage id, type Current and -1 delta and signature sizes, so
        // uploadEntry never reports delta or signature data.
        BackupFile uploadFile = new BackupFile(backupFile);
        uploadFile.setStorageId(storageId);
        uploadFile.setType("Current");
        uploadFile.setSignatureSize(-1);
        uploadFile.setDeltaSize(-1);
        uploadFile.setDestination(storageId);
        // For links, the display text gains the bracketed type label; for example, code 16 adds
        // the junction point label. The copy is flagged T when the link target type is 0 and F
        // otherwise.
        if (backupFile.isLink())
        {
            backupFile.getChecksum();
            String typeName = getFileTypeName(backupFile.getFileType());
            displayText = res.getMessage("BS_GENERAL_MSG", displayText, res.getMessage("BLACKET", typeName));
            String flag;
            if (backupFile.getLinkTargetType() == 0)
            {
                flag = "T";
            }
            else
            {
                flag = "F";
            }
            uploadFile.setFlag(flag);
        }
        String formattedText = format(displayText);
        String itemPath = backupFile.getPath();
        // The caller's uploadEvent is changed: its path is overwritten with the display form of
        // the item path.
        uploadEvent.path = MAPINodes.getDisplayPath(itemPath);
        // A null stream means only the metadata of uploadFile is sent. Completion is counted right
        // after, with no transferred bytes added.
        uploader.upload("Current", itemPath, uploadFile, null, uploadFile.getChecksumType(), uploadFile.getChecksum(), formattedText, uploadEvent);
        statsUpdater.countCompleted(backupSet);
    }

    /**
     * Uploads a checksum file through the file-level retry path. isChksum is true, so uploadBlocks
     * reads it with a PlainInputStream under crypto 8193. fileSize is passed both as source size
     * and as delta file size, with 2 as both file type and next block type. A new or upd
     * instruction adds the file's length on disk to the matching statistics.
     */
    protected void sendChecksumFile(String fileName, String destDir, long fileSize, long lastModifyTime, String srcPrivilege, FileUploadEvent uploadEvent, String flagText,
            String instruction)
    {
        if ("new".equals(instruction))
        {
            statsUpdater.addTypeBytes(FileOperationType.NEW_FILE, new File(fileName).length());
        }
        else if ("upd".equals(instruction))
        {
            statsUpdater.addTypeBytes(FileOperationType.UPDATE_FILE, new File(fileName).length());
        }

        // srcPrivilege DeltaChk selects CD and any other value selects C. The same letters go on
        // the entry as flag and into the upload as its privilege.
        if ("DeltaChk".equals(srcPrivilege))
        {
            backupSet.setFlag("CD");
            String chksumType = "CD";

            sendFileWithRetries(fileName,
                                destDir,
                                "BS_CHECKSUM_FILE_PROCESS",
                                false,
                                null,
                                chksumType,
                                false,
                                true,
                                fileSize,
                                lastModifyTime,
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                fileSize,
                                (byte)2,
                                "",
                                "",
                                (byte)2,
                                uploadEvent, flagText, instruction);
        }
        else
        {
            backupSet.setFlag("C");
            String chksumType = "C";

            sendFileWithRetries(fileName,
                                destDir,
                                "BS_CHECKSUM_FILE_PROCESS",
                                false,
                                null,
                                chksumType,
                                false,
                                true,
                                fileSize,
                                lastModifyTime,
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                fileSize,
                                (byte)2,
                                "",
                                "",
                                (byte)2,
                                uploadEvent, flagText, instruction);
        }
    }

    /**
     * Sends a delta file through the retry path with instruction upd and its own upload event,
     * built from the bracketed DELTA message. Arguments are forwarded by position: encryptVersion,
     * checksumMethod, puteType, signKey and checksumType land in deltaFingerprint, deltaFilename,
     * srcAttribute, srcEncryptVersion and srcCheckumMethod, in that order.
     */
    protected void sendDeltaFile(String fileName, String destDir, long fileSize, long lastModifyTime, String srcPrivilege, String fingerprint, String link,
            String createTime, String accessTime, String encryptVersion, String checksumMethod, String puteType, String signKey,
            String checksumType, long deltaFileSize, byte odbFileType, String deltaFile, String sparseFile, byte nextBlockType, String flagText)
    {
        String modeText = res.getMessage("DELTA");
        String displayPath = res.getMessage("BLACKET", modeText);

        FileUploadEvent uploadEvent = new FileUploadEvent("upd", displayPath, destDir, "", 0);
        sendFileWithRetries(fileName,
                            destDir,
                            "BS_DELTA_FILE_PROCESS",
                            false,
                            null,
                            srcPrivilege,
                            false,
                            false,
                            fileSize,
                            lastModifyTime,
                            fingerprint,
                            link,
                            createTime,
                            accessTime,
                            encryptVersion,
                            checksumMethod,
                            puteType,
                            signKey,
                            checksumType,
                            deltaFileSize,
                            odbFileType,
                            deltaFile,
                            sparseFile,
                            nextBlockType,
                            uploadEvent, flagText, "upd");
    }

    /**
     * Plain data upload through the retry path. createParentDir and isChksum are both false, so
     * uploadBlocks opens the stream from the settings and may compress it.
     */
    protected void sendFile(String fileName, String destDir, String uploadModeDesc, boolean sendDeltaChksum, File localChksumPath, String srcPrivilege,
            long srcFileSize, long lastModifyTime, String srcFingerprint, String srcLink, String srcCreateTime,
            String srcAccessTime, String deltaFingerprint,
            String deltaFilename, String srcAttribute, String srcEncryptVersion, String srcCheckumMethod, long deltaSize, byte fileType, String deltaFileName,
            String sparseFile, byte nextBlockType, FileUploadEvent uploadEvent, String flagText, String instruction)
    {
        sendFileWithRetries(fileName,
                            destDir,
                            uploadModeDesc,
                            sendDeltaChksum,
                            localChksumPath,
                            srcPrivilege,
                            false,
                            false,
                            srcFileSize,
                            lastModifyTime,
                            srcFingerprint,
                            srcLink,
                            srcCreateTime,
                            srcAccessTime,
                            deltaFingerprint,
                            deltaFilename,
                            srcAttribute,
                            srcEncryptVersion,
                            srcCheckumMethod,
                            deltaSize,
                            fileType,
                            deltaFileName,
                            sparseFile,
                            nextBlockType,
                            uploadEvent, flagText, instruction);
    }

    /**
     * Calls uploadBlocks up to 3 times. A CHECKSUM_INCORRECT reply or a ReUploadFileException logs
     * a notice, backs out the bytes the failed attempt counted, and loops again.
     * FileNotFoundException is rethrown; BackupFileException is rethrown after backing out its
     * bytes. A skip-overwrite reply ends the upload as a success, and any other throwable becomes
     * FileUploadFailedException with the cause attached.
     */
    private void sendFileWithRetries(String fileName, String destDir, String uploadModeDesc, boolean sendDeltaChksum, File localChksumPath, String srcPrivilege,
            boolean createParentDir, boolean isChksum, long srcFileSize, long lastModifyTime, String srcFingerprint, String srcLink,
            String srcCreateTime, String srcAccessTime, String deltaFingerprint, String deltaFilename, String srcAttribute, String srcEncryptVersion,
            String srcCheckumMethod, long deltaFileSize, byte fileType, String deltaFile, String sparseFile, byte nextBlockType,
            FileUploadEvent uploadEvent, String flagText, String instruction)
    {
        try
        {
            int retry = 3;
            int retries = 0;
            long retryWaitTime = 60000;
            String message;

            while (true)
            {
                // Checked before the retry limit, so a stop during the last attempt is reported as
                // an interruption rather than as a failed upload.
                if (stopped)
                    throw new FileInterruptedException();

                if (retries >= retry)
                {
                    message = "Unable to upload sFilename=" + fileName + " sUploadPath=" + destDir + " sFileType=" + srcPrivilege + " after " + retry + " retries";
                    throw new FileUploadFailedException(message);
                }

                if (retries != 0)
                {
                    // wait before retrying, doubling the wait each time
                    sleeper.sleep(retryWaitTime);
                    // Waits are 60 s before the second attempt and 120 s before the third. The
                    // notice logged after each failure shows retryWaitTime/1000, which reads 60
                    // and then 120.
                    retryWaitTime <<= 1;
                }

                try
                {
                    uploadBlocks(fileName, destDir, uploadModeDesc, sendDeltaChksum, localChksumPath, srcPrivilege, createParentDir, isChksum, srcFileSize, lastModifyTime,
                            srcFingerprint, srcLink, srcCreateTime, srcAccessTime,
                            deltaFingerprint, deltaFilename, srcAttribute, srcEncryptVersion, srcCheckumMethod, deltaFileSize, fileType, deltaFile, sparseFile,
                            nextBlockType, uploadEvent, flagText, instruction);
                    return;
                }
                catch (FileNotFoundException e)
                {
                    throw e;
                }
                catch (SkipOverwriteException e)
                {
                    return;
                }
                catch (ChecksumIncorrectException e)
                {
                    backupSetEvent.fireLogInfoEvent(res.getMessage("BS_CHECKSUM_INCORRECT", backupSet.getLocalPath()));
                    message = res.getMessage("BS_RETRY_SENDING_FILE", new Long(retryWaitTime / 1000)) + " (" + backupSet.getLocalPath() + ")";
                    backupSetEvent.fireLogInfoEvent(message);
                    // lastPosition and lastSize hold what uploadBlocks has already added for this
                    // file, so removing them undoes the failed attempt's statistics before the
                    // next attempt counts them again.
                    statsUpdater.removeTransferred(backupSet, lastPosition, lastSize);
                }
                catch (ReUploadFileException e)
                {
                    message = res.getMessage("BS_RETRY_SENDING_FILE", new Long(retryWaitTime / 1000)) + " (" + backupSet.getLocalPath() + ")";
                    backupSetEvent.fireLogInfoEvent(message);
                    statsUpdater.removeTransferred(backupSet, lastPosition, lastSize);
                }
                catch (BackupFileException e)
                {
                    statsUpdater.removeTransferred(backupSet, lastPosition, lastSize);
                    throw e;
                }
                catch (Throwable t)
                {
                    statsUpdater.removeTransferred(backupSet, lastPosition, lastSize);
                    // When the upload path equals the file name, it is left out of the message so
                    // the same text is not shown twice.
                    if (fileName.equals(destDir))
                    {
                        message = "[BackupRequestTask.uploadFiles] Unexpected exception for sFilename=" + fileName + " sFileType=" + srcPrivilege;
                    }
                    else
                    {
                        message = "[BackupRequestTask.uploadFiles] Unexpected exception for sFilename=" + fileName + " sUploadPath=" + destDir + " sFileType=" + srcPrivilege;
                    }
                    FileUploadFailedException t2 = new FileUploadFailedException(message);
                    t2.initCause(t);
                    throw t2;
                }

                retries++;
            }
        }
        catch (Throwable undeclared)
        {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Splits one upload into FileBlocks on backupRequest and sends them. L and T privileges send a
     * single block with no data. Every other privilege reads the source in 64 KiB buffers and
     * appends them to the current block while the request has room; when a buffer does not fit,
     * the current block is sent and a new one starts with that buffer.
     */
    private void uploadBlocks(String fileName, String destDir, String uploadModeDesc, boolean sendDeltaChksum, File localChksumPath, String srcPrivilege,
            boolean createParentDir, boolean isChksum, long srcFileSize, long lastModifyTime, String srcFingerprint, String srcLink,
            String srcCreateTime, String srcAccessTime, String deltaFingerprint,
            String deltaFilename, String srcAttribute, String srcEncryptVersion, String srcCheckumMethod, long deltaFileSize, byte fileType, String deltaFile,
            String sparseFile, byte nextBlockType, FileUploadEvent uploadEvent, String flagText, String instruction) throws MSExMessageExpt,
            BackupException,
            PaddingException,
            FileBackupException,
            ChecksumIncorrectException,
            ReUploadFileException,
            IOException,
            InterruptedException,
            InvalidKeyException,
            NoSuchAlgorithmException
    {

        // Reset at the start of every call, because they track only what this call has added to
        // the statistics, which is what sendFileWithRetries backs out on failure.
        lastPosition = 0;
        lastSize = 0;

        if (stopped)
            return;

        // Numbers the blocks of this file. It starts at 1 and is incremented for each further
        // block.
        long nextBlockSize = 1;
        // Room left for file data: totalTime minus the data already held in backupRequest.
        long freeTotalSize = totalTime - backupRequest.getDataSize();
        long uploadSize = ("D".equals(srcPrivilege) || "I".equals(srcPrivilege)) ? new File(fileName).length() : srcFileSize;
        final byte[] buffer = new byte[65536];
        int deltaSize = -1;

        // Link entry: one block with no data and length 0, flagged T when nextBlockType is 0 and F
        // otherwise, sent at once. Its message adds the bracketed type name from getFileTypeName.
        if ("L".equals(srcPrivilege))
        {
            MessageList messages = new MessageList();
            FileBlock block = new FileBlock(destDir,
                                            storageId,
                                            lastModifyTime,
                                            "0",
                                            "400",
                                            nextBlockSize,
                                            0L,
                                            (nextBlockType == 0) ? "T" : "F",
                                            -1,
                                            srcAttribute,
                                            srcFingerprint,
                                            srcLink,
                                            srcCreateTime,
                                            srcAccessTime,
                                            deltaFingerprint,
                                            deltaFilename,
                                            srcEncryptVersion,
                                            srcCheckumMethod,
                                            0L,
                                            fileName,
                                            fileType,
                                            deltaFile,
                                            sparseFile,
                                            nextBlockType,
                                            statsUpdater.getTotalCount(),
                                            statsUpdater.getPendingCount(),
                                            statsUpdater.getTotalBytes(false),
                                            statsUpdater.getTotalSize());

            String itemType = BackupRequestTask.getFileTypeName(fileType);
            uploadModeDesc = res.getMessage("BS_GENERAL_MSG",
                                            res.getMessage(uploadModeDesc),
                                            res.getMessage("BLACKET", itemType));
            uploadModeDesc = res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", uploadModeDesc);
            uploadModeDesc = res.getMessage("BS_GENERAL_MSG", uploadModeDesc, flagText);
            messages.addMessage(new LogMessage("info", uploadModeDesc, instruction, false));

            backupSetEvent.fireLogInfoEvent(uploadModeDesc);
            backupSetEvent.fireLogUploadEvent(uploadEvent);

            uploadEvent.progress = 100;
            messages.addEvent(uploadEvent);

            backupRequest.addBlock(block);
            sendBlock();
            backupRequest.clearBlocks();
            freeTotalSize = totalTime - backupRequest.getDataSize();

            statsUpdater.countCompleted(backupSet);
        }
        else if ("T".equals(srcPrivilege))
        {
            // T privilege: one block with no data and a modification time of 0, with the privilege
            // itself in the flag position. Its message has no type label.
            MessageList messages = new MessageList();
            FileBlock block = new
                    FileBlock(destDir,
                              storageId,
                              0L,
                              "0",
                              "400",
                              nextBlockSize,
                              0L,
                              srcPrivilege,
                              -1,
                              srcAttribute,
                              srcFingerprint,
                              srcLink,
                              srcCreateTime,
                              srcAccessTime,
                              deltaFingerprint,
                              deltaFilename,
                              srcEncryptVersion,
                              srcCheckumMethod,
                              0L,
                              fileName,
                              fileType,
                              deltaFile,
                              sparseFile,
                              nextBlockType,
                              statsUpdater.getTotalCount(),
                              statsUpdater.getPendingCount(),
                              statsUpdater.getTotalBytes(false),
                              statsUpdater.getTotalSize());

            uploadModeDesc = res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", res.getMessage(uploadModeDesc));
            uploadModeDesc = res.getMessage("BS_GENERAL_MSG", uploadModeDesc, flagText);

            uploadEvent.progress = 100;
            messages.addEvent(uploadEvent);
            messages.addMessage(new LogMessage("info", uploadModeDesc, instruction, false));

            backupSetEvent.fireLogInfoEvent(uploadModeDesc);
            backupSetEvent.fireLogUploadEvent(uploadEvent);

            backupRequest.addBlock(block);
            freeTotalSize -= block.getDataSize();
            sendBlock();
            backupRequest.clearBlocks();
            statsUpdater.countCompleted(backupSet);
        }
        else
        {
            File mapiFile = null;
            String inputPath = fileName;

            // For MAPI backups, the item is first exported to a temporary file in
            // outputDir/sessionId, named as in uploadMapiMessage, and that file is read instead of
            // fileName. The parent of destDir and srcFingerprint take the parent path and entry id
            // slots of saveToMessage, and the finally block deletes the file.
            if ("Microsoft Exchange Mail (MAPI)".equals(context.getBackupType()))
            {
                File directory = new File(context.getOutputDir() + File.separator + context.getSessionId());
                if (!directory.exists())
                {
                    FileOps.mkdirs(directory, true);
                }

                if (mapiManager == null)
                {
                    throw new FileBackupException("MAPIExMessageBackupManager is not created");
                }

                String mapiFilePath = new File(destDir).getParent();
                String dirFullPath = directory.getAbsolutePath();
                String mapiFileName = sessionTag + Integer.toHexString(counter.getSequence()) + "_upload";
                inputPath = mapiManager.saveToMessage(mapiFilePath, srcFingerprint, dirFullPath, mapiFileName);

                mapiFile = new File(inputPath);

                // the saved message is uploaded in place of the source, so its length is used
                srcFileSize = mapiFile.length();
                uploadSize = srcFileSize;
            }

            DataOutputStream localChksumOutput = null;

            BackupOutputStream in = null;
            try
            {
            // The stream type follows the flags. createParentDir takes a PassthroughStream and
            // isChksum a PlainInputStream. Otherwise the settings supply the stream, with
            // compression turned off for the C and CD privileges.
            if (createParentDir)
            {
                in = new PassthroughStream(inputPath, srcFileSize, core.useRawStream());
            }
            else if (isChksum)
            {
                in = new PlainInputStream(inputPath, srcFileSize, core.useRawStream());
            }
            else
            {
                boolean compressionSupported = (context.isSupported() && !"C".equals(srcPrivilege) && !"CD".equals(srcPrivilege));
                // A checksum file is written alongside the upload only when sendDeltaChksum is
                // true and a path is given. deltaSize then changes from -1 to the DeltaOptions
                // block size and goes into every FileBlock.
                if (sendDeltaChksum && localChksumPath != null)
                {
                    int maxVersions = context.getMaxVersions();
                    DeltaOptions options = new DeltaOptions(maxVersions);
                    deltaSize = options.blockSizeFor(srcFileSize);

                    File dir = localChksumPath.getParentFile();
                    // Short-circuit order: creation is tried only if the directory is absent, and
                    // the method fails only if creation failed and the directory is still absent
                    // afterwards.
                    if (dir != null && !FileOps.exists(dir) && !FileOps.mkdirs(dir, true) && !FileOps.exists(dir))
                    {
                        String errorMsg = res.getMessage("DELTA_CHK_ERROR", dir);
                        backupSetEvent.fireLogErrorEvent(errorMsg);
                        throw new IOException(errorMsg);
                    }

                    localChksumOutput = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(localChksumPath), 65536));
                    in = context.openChecksumStream(inputPath, srcFileSize, localChksumOutput, deltaSize, compressionSupported);
                }
                else
                {
                    in = context.openStream(inputPath, srcFileSize, compressionSupported);
                }

                if (AppLog.debug)
                    AppLog.log("RequestGenerator", "getUserInputStream FileSize " + srcFileSize);
            }

                String crypto;
                // The crypto id follows the stream choice: 0 for the passthrough stream, 8193 for
                // checksum uploads, and otherwise the settings' crypto type.
                if (createParentDir)
                {
                    crypto = "0";
                }
                else if (isChksum)
                {
                    crypto = "8193";
                }
                else
                {
                    crypto = context.getCrypto().getTypeId();
                }

                if (AppLog.debug)
                    backupSetEvent.fireInfoEvent("[RequestGenerator] Crypto for " + destDir + " is " + crypto);

                FileBlock b1 = new FileBlock(destDir,
                                             storageId,
                                             lastModifyTime,
                                             crypto,
                                             "400",
                                             nextBlockSize,
                                             uploadSize,
                                             srcPrivilege,
                                             deltaSize,
                                             srcAttribute,
                                             srcFingerprint,
                                             srcLink,
                                             srcCreateTime,
                                             srcAccessTime,
                                             deltaFingerprint,
                                             deltaFilename,
                                             srcEncryptVersion,
                                             srcCheckumMethod,
                                             deltaFileSize,
                                             fileName,
                                             fileType,
                                             deltaFile,
                                             sparseFile,
                                             nextBlockType,
                                             statsUpdater.getTotalCount(),
                                             statsUpdater.getPendingCount(),
                                             statsUpdater.getTotalBytes(false),
                                             statsUpdater.getTotalSize());

                // Recomputed just before reading, so the room reflects the request as it is now.
                freeTotalSize = totalTime - backupRequest.getDataSize();
                int bufferIndex = 0;
                int bufferSpace = 65536;
                int lastProgress = 0;
                int ch = 0;

                // readBlock fills buffer from bufferIndex with at most bufferSpace bytes. A return
                // of -1 ends the file.
                while ((ch = in.readBlock(buffer, bufferIndex, bufferSpace)) != -1)
                {
                    if (stopped)
                        return;

                    // A zero-byte read loops again without changing the buffer state.
                    if (ch == 0)
                        continue;

                    // Example with totalTime 200000 and an empty request: three full 65536-byte
                    // buffers go into b1, leaving 3392 bytes of room. The fourth does not fit, so
                    // b1 is sent with 196608 bytes and block 2 starts with those 65536. The test
                    // is strict, so data that exactly fills the room also starts a new block.
                    if (bufferIndex + ch < freeTotalSize)
                    {
                        // keep reading until the buffer is full
                        if (ch < bufferSpace)
                        {
                            bufferIndex += ch;
                            bufferSpace -= ch;
                            continue;
                        }

                        // Appends the whole buffer at once, including bytes kept from earlier
                        // short reads.
                        b1.append(buffer, 0, bufferIndex + ch);
                        b1.setProcessedSize(in.getProcessedSize());
                        freeTotalSize -= (long)(bufferIndex + ch);
                    }
                    else
                    {
                        // the request is full: send it and start a new block holding the buffered data
                        String message2 = res.getMessage(uploadModeDesc);
                        int progress = in.getProgress();

                        AppLog.logProgress("RequestGenerator", "uploading " + destDir, new Integer(progress).toString());

                        // Progress messages and upload events fire only when the percentage has
                        // changed since the last block was sent.
                        if (lastProgress != progress)
                        {
                            message2 = res.getMessage("BS_GENERAL_PROCESS_SMSG", message2, new Integer(progress), flagText);
                            backupSetEvent.fireLogInfoEvent(message2);
                            uploadEvent.progress = progress;
                            backupSetEvent.fireLogUploadEvent(uploadEvent);
                        }

                        backupRequest.addBlock(b1);
                        sendBlock();
                        backupRequest.clearBlocks();

                        // Only the increase since the previous send is added, so each byte is
                        // counted once. lastPosition and lastSize then record the new totals in
                        // case the attempt has to be backed out.
                        long cuPosition = in.getPosition();
                        long cuSize = in.getProcessedSize();
                        long increasePosition = cuPosition - lastPosition;
                        long increaseSize = cuSize - lastSize;
                        statsUpdater.addTransferred(backupSet, increasePosition, increaseSize);
                        lastPosition = cuPosition;
                        lastSize = cuSize;
                        lastProgress = progress;

                        // The sent block is cleared and replaced by a new one that repeats all
                        // metadata with the next number and current statistics totals.
                        b1.clear();
                        nextBlockSize++;

                        b1 = new
                                FileBlock(destDir,
                                          storageId,
                                          lastModifyTime,
                                          crypto,
                                          "400",
                                          nextBlockSize,
                                          uploadSize,
                                          srcPrivilege,
                                          deltaSize,
                                          srcAttribute,
                                          srcFingerprint,
                                          srcLink,
                                          srcCreateTime,
                                          srcAccessTime,
                                          deltaFingerprint,
                                          deltaFilename,
                                          srcEncryptVersion,
                                          srcCheckumMethod,
                                          deltaFileSize,
                                          fileName,
                                          fileType,
                                          deltaFile,
                                          sparseFile,
                                          nextBlockType,
                                          statsUpdater.getTotalCount(),
                                          statsUpdater.getPendingCount(),
                                          statsUpdater.getTotalBytes(false),
                                          statsUpdater.getTotalSize());

                        b1.append(buffer, 0, bufferIndex + ch);
                        b1.setProcessedSize(in.getProcessedSize());

                        // Recomputed from the request, which clearBlocks has just emptied, less
                        // the bytes already carried into b1.
                        freeTotalSize = totalTime - backupRequest.getDataSize() - (long)(bufferIndex + ch);
                    }
                    // Reset after every buffer that was handled, so the next read starts a fresh
                    // buffer.
                    bufferIndex = 0;
                    bufferSpace = 65536;
                }

                // After the last read, the remaining bufferIndex bytes (possibly 0) go into the
                // final block along with the stream's checksum, which this method sets on no other
                // block.
                int progress = in.getProgress();

                if (AppLog.debug)
                    AppLog.logProgress("RequestGenerator", "uploading " + destDir, new Integer(progress).toString());

                String message2 = res.getMessage(uploadModeDesc);
                message2 = res.getMessage("BS_GENERAL_PROCESS_SMSG", message2, new Integer(progress), flagText);

                // This message fires at the end even when the percentage equals the last one
                // reported.
                backupSetEvent.fireLogInfoEvent(message2);

                b1.append(buffer, 0, bufferIndex);
                b1.setProcessedSize(in.getProcessedSize());
                b1.setChecksum(in.getChecksum());

                backupRequest.addBlock(b1);
                sendBlock();
                backupRequest.clearBlocks();

                long cuPosition = in.getPosition();
                long cuSize = in.getProcessedSize();
                long increasePosition = cuPosition - lastPosition;
                long increaseSize = cuSize - lastSize;
                statsUpdater.addTransferred(backupSet, increasePosition, increaseSize);
                statsUpdater.countCompleted(backupSet);

                lastPosition = cuPosition;
                lastSize = cuSize;

                new ProgressEvent();
                uploadEvent.progress = progress;
                backupSetEvent.fireLogUploadEvent(uploadEvent);
            }
            finally
            {
                // Cleanup runs on every exit, including returns after a stop and exceptions: the
                // source stream, the checksum file output, and any temporary MAPI file.
                if (in != null)
                {
                    in.close();
                    in = null;
                }
                if (localChksumOutput != null)
                {
                    localChksumOutput.close();
                    localChksumOutput = null;
                }
                if (mapiFile != null && FileOps.exists(mapiFile))
                {
                    FileOps.delete(mapiFile);
                }
            }
        }
    }

    /**
     * Posts backupRequest and checks the reply, with up to 5 attempts. After an IOException or a
     * RETRY reply it waits 30, 60, 120 and then 240 s before the next attempt. After the fifth
     * failure it throws ReUploadFileException, which hands the problem to the file-level retry.
     */
    protected void sendBlock()
    {
        try
        {
            int retry = 5;

            int retries = 0;
            long retryWaitTime = 30000;
            String message;

            // The counter's sequence is the default value, replaced by the sequence of the last
            // queued block when there is one.
            backupRequest.setSequenceHeader("SEQ", counter.getSequence()); // add sequence counter to backup block
            FileBlock rawBuffer = backupRequest.getLastBlock();
            if (rawBuffer != null)
                backupRequest.setSequenceHeader("SEQ", rawBuffer.getSequence()); // use the sequence of the last queued block

            while (true)
            {
                if (stopped)
                    throw new FileInterruptedException();

                if (retries >= retry)
                {
                    throw new ReUploadFileException();
                }

                if (retries != 0)
                {
                    // wait before retrying, doubling the wait each time
                    sleeper.sleep(retryWaitTime);
                    retryWaitTime <<= 1;
                }

                try
                {
                    // The sample is taken only after a send that returns a reply stream: the
                    // request's data size over the time the send took.
                    TransferRateMeter meter = TransferRateMeter.getInstance();
                    long begin = System.currentTimeMillis();
                    InputStream in = null;
                    try
                    {
                        in = new ProcessHelper(backupRequest, backupSetEvent).send();
                        // A null reply stream returns without a rate sample or a reply check, and
                        // the caller treats the block as sent.
                        if (in == null)
                        {
                            return;
                        }
                        long end = System.currentTimeMillis();
                        meter.insertSample(backupRequest.getDataSize(), begin, end);

                        BufferedReader br = null;

                        try
                        {
                            br = new BufferedReader(new InputStreamReader(in));
                            // checkReply returns only on OK. Every other reply throws, and the
                            // catches below sort the exception into retry or give-up.
                            checkReply(br);
                        }
                        finally
                        {
                            if (br != null)
                                br.close();
                        }
                    }
                    finally
                    {
                        if (in != null)
                            in.close();
                    }

                    return;
                }
                catch (IOException e)
                {
                    message = res.getMessage("BS_RETRY_SENDING_BLOCK", new Long(retryWaitTime / 1000)) + " (" + backupSet.getLocalPath() + ")";
                    backupSetEvent.fireLogInfoEvent(message);
                }
                catch (ReUploadBlockException e2)
                {
                    message = res.getMessage("BS_RETRY_SENDING_BLOCK", new Long(retryWaitTime / 1000)) + " (" + backupSet.getLocalPath() + ")";
                    backupSetEvent.fireLogInfoEvent(message);
                }
                catch (BackupFileException rube)
                {
                    // Passes through unchanged. sendFileWithRetries also rethrows it, so it ends
                    // both retry levels.
                    throw rube;
                }
                catch (Throwable t)
                {
                    // Anything else ends the block retries as ReUploadFileException with the cause
                    // attached, which sendFileWithRetries answers by resending the whole file.
                    ReUploadFileException ret = new ReUploadFileException("[BackupRequestTask.sendBackupBlock] Unexpected throwable");
                    ret.initCause(t);
                    throw ret;
                }

                retries++;
            }
        }
        catch (Throwable undeclared)
        {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Reads the first reply line and compares the whole line for exact equality with known
     * replies. OK returns, RETRY asks for the block to be resent, and CHECKSUM_INCORRECT and
     * SKIP_OVERWRITE go to the file level. Quota replies fire an error, an interruption event and
     * a quota event before throwing. Job, server and user state errors each fire their own stop
     * event.
     */
    private void checkReply(BufferedReader in) throws ChecksumIncorrectException,
            GroupQuotaExceededException,
            GroupTotalQuotaExceededException,
            JobInterruptedException,
            QuotaExceededException,
            ReUploadBlockException,
            ReUploadFileException,
            ServerStoppedException,
            SkipOverwriteException,
            UserLockedException,
            UserNotExistException,
            UserSuspendedException,
            IOException
    {
        String reply = in.readLine();

        if ("<Reply><OK/></Reply>".equals(reply))
        {
            return;
        }
        else if ("<Reply><RETRY/></Reply>".equals(reply))
        {
            throw new ReUploadBlockException();
        }
        else if ("<Reply><CHECKSUM_INCORRECT/></Reply>".equals(reply))
        {
            throw new ChecksumIncorrectException();
        }
        else if ("<Reply><SKIP_OVERWRITE/></Reply>".equals(reply))
        {
            String msg = res.getMessage("SKIP_OVERWRITE", backupSet.getLocalPath());
            backupSetEvent.fireLogInfoEvent(msg);
            throw new SkipOverwriteException();
        }
        else if ("<Reply><QUOTA_EXCEEDED/></Reply>".equals(reply))
        {
            String msg = res.getMessage("BS_QUOTA_EXCEEDED");
            backupSetEvent.fireLogErrorEvent(msg);
            backupSetEvent.fireInterruptedByQuotaEvent("<Reply><QUOTA_EXCEEDED/></Reply>");
            backupSetEvent.fireQuotaExceededEvent("<Reply><QUOTA_EXCEEDED/></Reply>");
            throw new QuotaExceededException();
        }
        else if ("<Reply><GROUP_QUOTA_EXCEEDED/></Reply>".equals(reply))
        {
            String msg = res.getMessage("BS_GROUP_QUOTA_EXCEEDED");
            backupSetEvent.fireLogErrorEvent(msg);
            backupSetEvent.fireInterruptedByQuotaEvent("<Reply><GROUP_QUOTA_EXCEEDED/></Reply>");
            backupSetEvent.fireQuotaExceededEvent("<Reply><GROUP_QUOTA_EXCEEDED/></Reply>");
            throw new GroupQuotaExceededException();
        }
        else if ("<Reply><GROUP_TOTAL_QUOTA_EXCEEDED/></Reply>".equals(reply))
        {
            String msg = res.getMessage("GROUP_TOTAL_QUOTA_EXCEEDED");
            backupSetEvent.fireLogErrorEvent(msg);
            backupSetEvent.fireInterruptedByQuotaEvent("<Reply><GROUP_TOTAL_QUOTA_EXCEEDED/></Reply>");
            backupSetEvent.fireQuotaExceededEvent("<Reply><GROUP_TOTAL_QUOTA_EXCEEDED/></Reply>");
            throw new GroupTotalQuotaExceededException();
        }
        else if ("<Reply><JOB_INTERRUPTED/></Reply>".equals(reply))
        {
            String msg = res.getMessage("JOB_INTERRUPTED");
            backupSetEvent.fireStopByJobInterruptedEvent(msg);
            throw new JobInterruptedException();
        }
        else if ("<ROOT><USER ERROR=\"SERVER_STOPPED\"/></ROOT>".equals(reply))
        {
            String msg = res.getMessage("SERVER_STOPPED");
            backupSetEvent.fireStopByServerStoppedEvent(msg);
            throw new ServerStoppedException();
        }
        else if ("<ROOT><USER ERROR=\"USER_NOT_EXIST\"/></ROOT>".equals(reply))
        {
            String msg = res.getMessage("USER_NOT_EXIST");
            backupSetEvent.fireStopByDeleteUserEvent(msg);
            throw new UserNotExistException();
        }
        else if ("<ROOT><USER ERROR=\"USER_LOCKED\"/></ROOT>".equals(reply))
        {
            String msg = res.getMessage("USER_LOCKED");
            backupSetEvent.fireStopByLockUserEvent(msg);
            throw new UserLockedException();
        }
        else if ("<ROOT><USER ERROR=\"USER_SUSPENDED\"/></ROOT>".equals(reply))
        {
            String msg = res.getMessage("USER_SUSPENDED");
            backupSetEvent.fireStopByUserSuspendedEvent(msg);
            throw new UserSuspendedException();
        }

        // A line that neither starts with <Reply> nor contains <ROOT> is taken as a non-server
        // response. After logging it and every remaining line, the file is resent through
        // ReUploadFileException.
        if (!reply.startsWith("<Reply>") && reply.indexOf("<ROOT>") <= -1)
        {
            // not a server reply: log the whole response as local errors
            do
            {
                backupSetEvent.fireLogLocalErrorEvent(reply);
            } while ((reply = in.readLine()) != null);

            ReUploadFileException ret = new ReUploadFileException();
            throw ret;
        }

        // Any other server reply logs its extracted message, or the whole line when the extracted
        // message is an empty string, and then asks for the file to be resent.
        String message = ProfileReply.extractMessage(reply);
        if ("".equals(message))
            message = reply;
        backupSetEvent.fireLogLocalInfoEvent(message);
        throw new ReUploadFileException(message);
    }

    /**
     * Path of the entry exactly as passed to the constructor.
     */
    private String path;
    /**
     * Position and processed size last added to the statistics for the file being uploaded.
     * uploadBlocks updates them and sendFileWithRetries backs them out.
     */
    private long lastPosition = 0;
    private long lastSize = 0;

    public String getPath()
    {
        return path;
    }

    /**
     * May be null. uploadBlocks checks it for MAPI backups and throws FileBackupException when it
     * is absent.
     */
    protected MAPIExMessageBackupManager mapiManager;

    /**
     * On Windows, asks WindowsUtil to enable the backup privilege and returns its result. On other
     * platforms returns true and does nothing.
     */
    public static boolean enableBackupPrivilege(BackupSet backupSet, BackupSetEvent backupSetEvent)
    {
        boolean flag = true;

        if (WindowsUtil.isWindows)
        {
            WindowsUtil jni = new WindowsUtil();

            flag = jni.enableBackupPrivilege();
        }

        return flag;
    }

    /**
     * On Windows, impersonates the set's login user. Returns false when the login name or password
     * is null or empty, or when impersonation throws; in that case a warning with the domain and
     * login name is fired if an event object was given. Non-Windows platforms return true.
     */
    public static boolean enableImpersonation(BackupSet backupSet, BackupSetEvent backupSetEvent)
    {
        boolean flag = true;

        if (WindowsUtil.isWindows)
        {
            WindowsUtil jni = new WindowsUtil();

            String sLanLoginName = backupSet.getLoginName();
            if (sLanLoginName == null || "".equals(sLanLoginName))
                return false;

            String sLanPassword = backupSet.getLoginPassword();
            if (sLanPassword == null || "".equals(sLanPassword))
                return false;

            String sLanDomain = backupSet.getLoginDomain();
            try
            {
                jni.impersonateLogonUser(sLanDomain, sLanLoginName, sLanPassword);
            }
            catch (Throwable e)
            {
                flag = false;
                if (backupSetEvent != null)
                {
                    backupSetEvent.fireWarnEvent("[BackupRequestTask.enableImpersonateUser] sLanDomain:" + sLanDomain + " sLanLoginName=" + sLanLoginName + " Error: " + e.getMessage());
                }
            }
        }

        return flag;
    }

    static Class loadClass(String className)
    {
        try
        {
            // A failed lookup becomes NoClassDefFoundError carrying the cause, so the static array
            // initializer needs no checked exception handling.
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }

    // rethrows any throwable, including checked ones, from methods that do not declare them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // Erasure makes this cast unchecked, so the original throwable is thrown without wrapping.
        // The method never returns; the RuntimeException return type only lets callers write throw
        // sneakyThrow(t).
        throw (T) thrown;
    }

    /**
     * Lazy caches for the reflected parameter types. Because they have no initializers, they keep
     * the values assigned while constructorParamTypes is built; a declared initializer here, even
     * = null, would run later in textual order and reset them.
     */
    static Class stringClass;
    static Class coreClass;
}
