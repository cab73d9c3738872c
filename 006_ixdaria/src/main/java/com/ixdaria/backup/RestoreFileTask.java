/*
 * Restores one backed-up file from the server: it requests the file's data, reads a two-byte
 * status, wraps the stream with decryption and decompression based on the file's encryption
 * settings, and copies it to a temp file or to the set's own output stream. run calls doRestore
 * and then postRestore. doRestore retries on socket or corrupt-stream errors, and on gzip-format
 * failures it moves through the session's pending keys or prompts for another one. postRestore
 * checks the size, moves the temp file into place unless a queued MergeDeltaTask holds it, and
 * sets fork size and modification time. Static helpers match tasks by path, update merge-delta
 * targets and apply Windows, Linux or Mac permissions parsed from an attribute string.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.util.Canceller;
import com.ixdaria.afc.util.ExclusiveTask;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.GzipException;
import com.ixdaria.afc.util.GzipKeyException;
import com.ixdaria.afc.util.GzipStreams;
import com.ixdaria.afc.util.MacUtil;
import com.ixdaria.afc.util.PermissionExcludes;
import com.ixdaria.afc.util.PlainFileInputStream;
import com.ixdaria.afc.util.QueuedTask;
import com.ixdaria.afc.util.TaskQueue;
import com.ixdaria.afc.util.UtilException;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.encryptedio.LinkRestoreInfo;
import com.ixdaria.encryptedio.XmlElement;
import com.ixdaria.encryptedio.XmlParser;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.AppLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.zip.CRC32;
import com.ixdaria.encryptedio.Base64Codec;

/**
 * This class is responsible to perform file restore according to specified destination path and backup set.
 */
public class RestoreFileTask extends ServerRequest implements ExclusiveTask, RestoreSetConstants
{
    /**
     * The owning restore. Its paused flag, pending key set, listener, resource messages and logger
     * queue are read and changed throughout, so every task of one session shares them.
     */
    protected final RestoreTask session;
    /**
     * Cancelled by abort, together with setting the session's paused flag.
     */
    private Canceller cancelHandle = new Canceller();
    /**
     * Set in the constructor to construction time plus 300000 ms, which is five minutes.
     */
    private long deadline;
    /**
     * Checked together with session.paused in saveFile's copy loop. When it is true the loop stops
     * and an IOException carrying abortMessage is thrown.
     */
    private boolean aborted = false;
    /**
     * Counts doRestore retries after a SocketException or CorruptStreamException, and both share
     * this one counter. The limit is tested before the increment: at counts 0 to 5 the call is
     * retried, and at 6 the error is rethrown. That gives six retries and seven attempts in all.
     */
    private int retryCount = 0;
    private String abortMessage = null;

    /**
     * Backup record whose creation time, path, job IDs, type and encryption option drive the
     * download. The two-argument constructor leaves it null.
     */
    private BackupFile item;
    private RestoreFileSet fileSet;
    /**
     * Set name of the file set. It is used for path matching, status messages and the key prompt.
     */
    private String entryName;
    /**
     * True when the set's BackupInfo reports delta. The download request then carries MERGE_DELTA
     * and every pending key. It stays false when BackupInfo is null.
     */
    private boolean useDelta;
    private String jobId;
    /**
     * Key currently tried for decryption. It is null until doRestore takes the first pending key,
     * and it is replaced through nextKey after each gzip-format failure.
     */
    private String encryptingKey = null;
    /**
     * Once the SKIP_ALL answer sets it, later key failures in this task throw
     * BackupSetLoadException without asking again.
     */
    private boolean skipAllKeys;
    /**
     * When null, saveFile writes through fileSet.openOutputStream() and postRestore does nothing.
     */
    private java.io.File tempFile;
    private boolean checkContent;
    private boolean skipTimestamp;
    /**
     * Final location of the file. postRestore may point it at tempFile when a merge task keeps the
     * temp file.
     */
    private java.io.File targetFile;
    /**
     * Holds the first Throwable seen by run or postRestore. postRestore keeps an earlier value
     * rather than overwriting it.
     */
    private Throwable failure;

    public String baseUrl;
    private BackupInfo fileAttributes;
    protected WindowsUtil windowsUtil = null;
    /**
     * Last answer from the key prompt, passed back to the next prompt. It starts as an empty
     * string.
     */
    private String lastKeyType = "";

    public RestoreFileTask(RestoreTask restore, RestoreFileSet set)
    {
        // Carries only the session and the set. Item, temp file, target file and job ID stay null,
        // and both flags are false.
        this(restore, null, set, null, null, null, false, false);
    }

    public RestoreFileTask(RestoreTask restore, BackupFile item, RestoreFileSet fileSet, java.io.File tempFile,
                           java.io.File targetFile, String jobId, boolean skipTimestamp, boolean checkContent)
    {
        // Hands the session's host to the superclass before any field is set.
        super(restore.host);
        this.session = restore;
        this.item = item;
        this.fileSet = fileSet;
        this.entryName = fileSet.getSetName();

        // When BackupInfo is absent, useDelta keeps its default of false.
        this.fileAttributes = fileSet.getBackupInfo();
        if (fileAttributes != null)
        {
            this.useDelta = fileAttributes.isDelta();
        }
        this.tempFile = tempFile;
        this.targetFile = targetFile;
        this.skipTimestamp = skipTimestamp;
        this.checkContent = checkContent;
        this.jobId = jobId;
        // context is inherited. windowsUtil stays null when there is no context.
        this.windowsUtil = context != null ? context.getWindowsUtil() : null;
        // Base URL for the restoreFile.do and endRestore.do requests, read once per task.
        this.baseUrl = AppContext.getDefault().getServerUrl();
        this.deadline = System.currentTimeMillis() + 300000L;
        this.aborted = false;

        // Empty hook for subclasses. It is called last, so every field is already set when it
        // runs.
        init();
    }

    /**
     * Check whether this task doing same path with task param.
     * @param other The task parameter to checked with.
     * @return True if both task are doing same path, False otherwise.
     */
    public boolean matchesPath(QueuedTask other)
    {
        // Only another RestoreFileTask can match; any other queued task gives false.
        if (!(other instanceof RestoreFileTask))
        {
            return false;
        }
        // An equal entry name matches at once.
        String otherEntryName = ((RestoreFileTask)other).getEntryName();
        if (otherEntryName != null)
        {
            if (entryName != null)
            {
                if (otherEntryName.equals(entryName))
                {
                    return true;
                }
            }
        }
        // Walks up this entry's ancestors through FileOps.getParent. For this entry "/a/b/c" and
        // other "/a": ancestor "/a/b" starts with "/a", so the walk goes on, and ancestor "/a" is
        // equal, so the result is true. For other "/x": "/a/b" does not start with "/x", so the
        // walk stops and the result is false.
        String path = FileOps.getParent(entryName);
        while (path != null)
        {
            // An ancestor equal to the other entry means this entry lies beneath it.
            if (path.equals(otherEntryName))
            {
                return true;
            }
            else if (path.startsWith(otherEntryName) && (otherEntryName.length() <= path.length()))
            {
            }
            else
            {
                // Stops at the first ancestor that no longer begins with the other name, since
                // higher ancestors are only shorter.
                break;
            }
            path = FileOps.getParent(path);
        }
        return false;
    }

    /**
     * Update the merge delta target list of merge delta task item.
     */
    public synchronized static boolean updateRestoreTarget(TaskQueue restoreLogs, java.io.File temp,
                                                           java.io.File finalPath, long timestamp)
    {
        // The method is synchronized and static, so it locks on the class, and concurrent callers
        // of it run one after another.
        boolean found = false;
        // Every MergeDeltaTask in the queue is checked. There is no early exit, so all matching
        // tasks are updated.
        for (QueuedTask log : (List<QueuedTask>) restoreLogs.getTasks())
        {
            if (log instanceof MergeDeltaTask)
            {
                MergeDeltaTask task = (MergeDeltaTask) log;
                // A task that owns temp receives the final path and timestamp. When finalPath is
                // null, temp is set as its replacement source instead.
                if (task.getTempFile().equals(temp))
                {
                    if (finalPath != null)
                    {
                        task.setTarget(finalPath);
                        task.setTimestamp(timestamp);
                    }
                    else
                    {
                        task.replaceSource(temp);
                    }
                    found = true;
                }
                else
                {
                    // A task that lists temp among its previous files gets temp as replacement
                    // source. The inner loop stops at the first hit in that task.
                    for (java.io.File oldFile: (ArrayList<java.io.File>)task.getPreviousFiles())
                    {
                        if (temp.equals(oldFile))
                        {
                            task.replaceSource(temp);
                            found = true;
                            break;
                        }
                    }
                }
            }
        }
        return found;
    }

    public void abort()
    {
        // Sets the session-wide paused flag first, so every paused check in this class stops work
        // for this task and any other task of the same session.
        session.paused = true;
        cancelHandle.cancel();
    }

    public void run()
    {
        try
        {
            // postRestore runs only when doRestore returns normally.
            doRestore();
            postRestore();
        }
        catch (BackupSetException2 t1)
        {
        }
        catch (Throwable t2)
        {
            // A BackupSetException2, which marks a user interruption, is dropped silently above.
            // Any other throwable is logged with the target path and kept in failure, and
            // postRestore is skipped.
            String errMsg = "[Restorer.run] Path=" + targetFile + " Throwable= " + t2.getMessage();
            session.listener.logError(errMsg);
            failure = t2;
        }
    }

    /**
     * Downloads and saves the file, retrying on connection errors and asking for another encrypting key
     * when the file cannot be decrypted.
     *
     * @throws BackupSetException2 User Interrupted
     */
    public void doRestore()
            throws com.ixdaria.afc.util.GzipException, BackupException, PaddingException, ObcCmdException, BackupSetException2, IOException, InterruptedException, InvalidKeyException, NoSuchAlgorithmException
    {
        // Checked again on every recursive retry, so a pause ends the retry chain.
        if (session.paused)
        {
            throw new BackupSetException2(session.res.getMessage("USER_INTERRUPTED"));
        }
        DownloadStream downloadStream = null;
        // The creation time is stored as decimal epoch milliseconds, and Long.parseLong fails on
        // anything else.
        Date creationTime = new Date(Long.parseLong(item.getCreationTime()));
        item.getLastModified();
        item.getRecordDate();
        // A value of -1 reports activity for this file without a percentage.
        session.listener.setStatus(jobId, entryName, -1);

        // Only the first attempt takes a key from the pending set. Retries reuse the current key
        // or the one chosen in the catch block below.
        if (this.encryptingKey == null)
        {
            encryptingKey = session.pendingSet.nextKey(null);
        }

        try
        {
            // The session's option name goes in as the request's RJOB value.
            downloadStream = getDownloadStream(session.optionName, item, useDelta, encryptingKey);
            InputStream is = wrapDownloadStream(downloadStream, item.getEncryption(), encryptingKey);
            try
            {
                saveFile(is, entryName, creationTime, jobId, downloadStream);
            }
            finally
            {
                // Closes the wrapped stream. The finally below also closes the raw download
                // stream.
                is.close();
            }
        }
        catch (SocketException e)
        {
            // Connection drop: close the stream and retry with the same key until retryCount
            // passes 5. Each retry is a nested call, so the stack grows by one frame per attempt.
            if (downloadStream != null)
            {
                downloadStream.close();
            }
            if (retryCount > 5)
            {
                throw e;
            }
            retryCount ++;
            doRestore();
        }
        catch (CorruptStreamException e)
        {
            // Same retry rule as for socket errors, sharing the same counter.
            if (downloadStream != null)
            {
                downloadStream.close();
            }
            if (retryCount > 5)
            {
                throw e;
            }
            retryCount ++;
            doRestore();
        }
        catch (BackupSetException2 bse)
        {
            // do nothing, it is already interrupted message
            // let the downloadStream close onto finish block
        }
        catch (Exception e)
        {
            String errMsg = e.getMessage();
            // A GzipException, or an IOException whose message contains NotInGZipFormat, is
            // treated as a wrong key rather than a transfer error.
            if ((e instanceof com.ixdaria.afc.util.GzipException) || ((e instanceof IOException) && (errMsg != null) && (errMsg.indexOf("NotInGZipFormat") != -1)))
            {
                if (downloadStream != null)
                {
                    downloadStream.close();
                }

                // Advances to the pending key after the current one. A null result is handled as
                // the pending set being used up.
                encryptingKey = session.pendingSet.nextKey(encryptingKey);
                if (encryptingKey == null)
                {
                    if (skipAllKeys)
                    {
                        throw new BackupSetLoadException("");
                    }
                    else
                    {
                        String error = "";
                        // Only a GzipKeyException message, which getDownloadStream builds from the
                        // server's backup job reply, is shown in the prompt.
                        if (e instanceof GzipKeyException)
                        {
                            error = e.getMessage();
                        }
                        // Returns one of three marker strings, or a key typed by the user.
                        String keyType = askEncryptingKey(entryName, error, lastKeyType);

                        if ("EncryptingKeyRequestDialogController.SKIP_TYPE".equals(keyType))
                        {
                            throw new BackupSetLoadException("");
                        }
                        else if ("EncryptingKeyRequestDialogController.CANCEL_TYPE".equals(keyType))
                        {
                            // Cancelling is reported as a GzipException with the session's cancel
                            // message, and run records it as the failure.
                            throw new GzipException(session.cancelMessage);
                        }
                        else if ("EncryptingKeyRequestDialogController.SKIP_ALL_TYPE".equals(keyType))
                        {
                            skipAllKeys = true;
                            throw new BackupSetLoadException("");
                        }
                        else if (!session.pendingSet.containsKey(keyType))
                        {
                            session.pendingSet.addKey(keyType);
                            encryptingKey = keyType;
                        }
                        // Remembered so the next prompt can show the previous answer.
                        lastKeyType = keyType;
                    }
                }
                // Key retries do not change retryCount. The chain ends on success, on a skip or
                // cancel answer, or on a non-key error.
                doRestore();
            }
            else
            {
                // Any other failure, for example an IOException with a different message,
                // propagates unchanged.
                throw e;
            }
        }
        finally
        {
            // Runs on every exit, including after a nested retry returns, so this attempt's stream
            // is closed here as well.
            if (downloadStream != null)
            {
                downloadStream.close();
            }
        }
    }

    /**
     * Send an end restore signal to OBS.
     * @param jobId job ID
     * @throws IOException General IO Exception
     */
    public void endRestore(String jobId) throws IOException
    {
        // Without backup set options, no end signal is sent.
        BackupSetOptions bsOptions = context.getOptions();
        if (bsOptions == null)
        {
            return;
        }
        String loginName = bsOptions.getLoginName();
        String password = bsOptions.getPassword();
        // Sends the credentials, the backup set ID and the restore job ID to endRestore.do.
        String requestUrl = baseUrl + "endRestore.do";
        HashMap parameters = new HashMap();
        parameters.put("LOGIN", loginName);
        parameters.put("PWD", password);
        parameters.put("BSET", session.sessionMgr.getBackupSetId());
        parameters.put("RJOB", jobId);

        InputStream is = openStream(requestUrl, parameters);
        try
        {
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            // Only the first line is read. Anything but exactly <OK/>, including null from an
            // empty reply, becomes an IOException.
            String sData = br.readLine();

            if (!"<OK/>".equals(sData)) // OBS did not confirm the end of the restore
            {
                String errMsg = session.res.getMessage("RESTORER_LOG_END_FAILED", "[Restorer.endRestore]", sData);
                throw new IOException(errMsg);
            }
        }
        finally
        {
            is.close();
        }
    }

    protected void saveFile(InputStream is, String file, Date timestamp, String jobId, DownloadStream downloadStream)
            throws com.ixdaria.afc.util.GzipException, BackupSetException2, IOException
    {
        OutputStream os = null;
        try
        {
            // check for cancellation
            if (session.paused)
            {
                // Checked before any output is opened, so a paused session creates no file.
                throw new BackupSetException2(session.res.getMessage("USER_INTERRUPTED"));
            }
            boolean isFirstRead = true;
            CRC32 crc32 = new CRC32();
            // The CRC covers the name's bytes in the platform default charset and is rendered as
            // lowercase hex.
            crc32.update(file.getBytes());
            String crcStr = Long.toHexString(crc32.getValue());
            String tempFileName = "_restore_" + crcStr + ".tmp";

            long reportedLength = 0L;
            // Copies in 64 KiB blocks.
            final int BUFFER_SIZE = 65536;

            try
            {
                long prevTime = 0;
                long currTime = 0;

                // Without a temp file, the set supplies its own output stream. Otherwise the temp
                // file's path is opened.
                os = tempFile == null ? fileSet.openOutputStream() : FileOutputs.open(tempFile.getPath());
                try
                {
                    int bytesRead;
                    byte[] srcBuf = new byte[BUFFER_SIZE];
                    // The loop ends through the return at end of stream, through an exception, or
                    // when pause or abort is set.
                    while (!(session.paused || aborted))
                    {
                        // read up to 64k
                        try
                        {
                            // isFirstRead is cleared once the first read returns, so only an
                            // exception from the very first read counts as a first-read failure.
                            bytesRead = is.read(srcBuf, 0, BUFFER_SIZE);
                            // after first read, reset the isFirstRead
                            isFirstRead = false;
                            // At normal end of stream, the received counters are adjusted when a
                            // target file is set. The return still passes through the finally that
                            // closes the output.
                            if (bytesRead == -1) // checking of normal EOF
                            {
                                if (targetFile != null)
                                {
                                    session.adjustReceived(true, true, 0, 0);
                                }
                                return;
                            }
                            // Records each block as a throughput sample of the elapsed-time delta
                            // and the byte count. With elapsed times 120 and then 250, the samples
                            // cover 120 and 130 units. prevTime starts at 0, so the first sample
                            // counts from the start of the stream.
                            currTime = downloadStream.getElapsedTime();
                            session.recordSample(currTime - prevTime, bytesRead);
                            prevTime = currTime;
                            os.write(srcBuf, 0, bytesRead);

                            reportedLength += bytesRead;
                            // Reports activity for this job and file after each block.
                            session.listener.setStatus(jobId, file, -1);
                        }
                        catch (Exception e)
                        {
                            // Any read or write error removes the partial temp file.
                            if (tempFile != null && tempFile.exists())
                            {
                                tempFile.delete();
                            }
                            // A corrupt stream on the first read most likely means decryption
                            // failed from the start. It becomes a GzipException, so doRestore
                            // tries another key instead of using a corrupt-stream retry.
                            if (e instanceof CorruptStreamException && isFirstRead)
                            {
                                throw new com.ixdaria.afc.util.GzipException(e.getMessage());
                            }
                            else
                            {
                                AppLog.log("Restorer", "saveFile RestoreOutputStream", e.getMessage());
                                throw e;
                            }
                        }
                    } // end reading / writing

                    // Reached only when a flag ended the loop. Pause takes precedence over abort.
                    if (session.paused || aborted)
                    {
                        if (session.paused)
                        {
                            throw new BackupSetException2(session.res.getMessage("USER_INTERRUPTED"));
                        }
                        throw new IOException(abortMessage);
                    }
                }
                finally
                {
                    // Closes the output on every exit, including the normal end-of-stream return.
                    if (os != null) os.close();
                }
            }
            catch (Throwable t)
            {
                throw t;
            }
        }
        catch (IOException ioe)
        {
            // Any IOException, including one from closing the output, removes the temp file.
            if (tempFile != null && tempFile.exists())
            {
                tempFile.delete();
            }
            // An exact NotInGZipFormat message is turned into a GzipException, so doRestore asks
            // for another key.
            if ("NotInGZipFormat".equals(ioe.getMessage()))
            {
                throw new GzipException();
            }
            else
            {
                throw ioe;
            }
        }
    }

    protected InputStream wrapDownloadStream(InputStream downloadStream, String encOpt, String encKey) throws com.ixdaria.afc.util.GzipException, BackupException, PaddingException, IOException, InterruptedException, InvalidKeyException, NoSuchAlgorithmException
    {
        InputStream is = downloadStream;
        // When the global plain-stream flag is set, the data passes through undecoded and is only
        // buffered.
        if (!BackupSet.usePlainFileInputStream)
        {
            Crypto crypto = new Crypto();
            // Loads the cipher and compression settings from the item's encryption option string.
            // The key is applied only when one is known.
            crypto.loadSettings(encOpt);
            if (encKey != null)
            {
                // set the decryption key
                crypto.setPassword(encKey);
            }
            // The cipher is built before the stream type is chosen and may be null, which falls
            // through to plain reading.
            CipherEngine cipher = crypto.initDecryptCipher();


            // Adds a 64 KiB buffer unless the stream is already buffered.
            if (!(is instanceof BufferedInputStream) && !(is instanceof FastInputStream))
            {
                is = new BufferedInputStream(is, 65536);
            }
            // Checks run in this order: compressed data uses block decryption, an empty algorithm
            // reads plain, a cipher decrypts and then unzips, and anything else reads plain.
            if (crypto.isCompress())
            {
                is = new DecryptedBlockInputStream(is, crypto);
            }
            else if (crypto.getAlgorithm().equals(""))
            {
                is = new PlainFileInputStream(is);
            }
            else if (cipher != null)
            {
                is = new CipherFilterInputStream(is, cipher);
                is = GzipStreams.open(new BufferedInputStream(is, 65536));
            }
            else
            {
                is = new PlainFileInputStream(is);
            }
        }

        // An outer 64 KiB buffer is always added, so callers read buffered data even on the
        // pass-through path.
        return new BufferedInputStream(is, 65536);
	}

    protected DownloadStream openRestoreFile(String loginName, HashMap parameters) throws BackupSetException2, IOException
    {
        // The login name is URL-encoded into the query, and the remaining parameters travel
        // through RestoreRequest.
        String restoreFileURL = baseUrl + "restoreFile.do" + "?u=" + UrlEncoding.encode(loginName);
        RestoreRequest request = new RestoreRequest(this, restoreFileURL, parameters);
        AppLog.trace("Restorer", restoreFileURL);
        // The request runs in the context of the session.
        InputStream is = request.execute(session);
        return new DownloadStream(is);
    }

    private XmlElement readReply(InputStream is)
            throws ObcCmdException
    {
        // Parses the whole reply, requires the first top-level element to be named Reply, and
        // returns that element's first child.
        XmlParser xs = new XmlParser();
        Enumeration rootEnum = xs.parse(is).getChildren();
        XmlElement root = (XmlElement) rootEnum.nextElement();

        XmlParser.checkName(root, "Reply");

        Enumeration replyEnum = root.getChildren();
        return (XmlElement) replyEnum.nextElement();
    }

    protected DownloadStream getDownloadStream(String jobId, BackupFile item, boolean incrementalDelta, String encKey) throws com.ixdaria.afc.util.GzipException, ObcCmdException, BackupSetException2, IOException
    {
        // Backup set, path, source job, file type and destination job identify the exact stored
        // version to fetch.
        String bsetID = session.sessionMgr.getBackupSetId();
        String fileName = item.getFullPath();
        String srcJobID = item.getJobId();
        item.getEncryption();
        String fileType = item.getFileType();
        String destJobID = item.getDestinationJobId();
        BackupSetOptions bsOptions = this.context.getOptions();
        String loginName = bsOptions.getLoginName();
        String password = bsOptions.getPassword();

        HashMap parameters = new HashMap();
        parameters.put("LOGIN", loginName);
        parameters.put("RJOB", jobId);
        parameters.put("PWD", password);
        parameters.put("BSET", bsetID);
        parameters.put("BJOB", srcJobID);
        parameters.put("PATH", fileName);
        parameters.put("TYPE", fileType);
        parameters.put("DJOB", destJobID);

        // A merge-delta request carries every pending key as KEY0, KEY1 and so on, plus the
        // current key as KEY. With two pending keys and a current key, KEY0, KEY1 and KEY are
        // sent.
        if (incrementalDelta)
        {
            parameters.put("MERGE_DELTA", "Y");
            ArrayList keyList = session.pendingSet.getKeys();
            for (int i = 0; i < keyList.size(); i++)
            {
                EncryptingKey pendKey = (EncryptingKey) keyList.get(i);
                parameters.put("KEY" + i, pendKey.getKey());
            }
            if (encKey != null)
            {
                parameters.put("KEY", encKey);
            }
        }

        AppLog.trace("Restorer", loginName);
        DownloadStream downloadStream = openRestoreFile(loginName, parameters);
        // Reads exactly two status bytes and loops over short reads. If the stream ends early, the
        // unread bytes stay zero, no status matches, and an IOException follows.
        byte[] b = new byte[2];
        int got = 0;
        while (got < 2)
        {
            int r = downloadStream.read(b, got, 2 - got);
            if (r == -1)
                break;
            got += r;
        }
        String line = new String(b, "UTF8");

        String status = line;
        // Status "01" means an XML error reply follows. The stream is closed whether or not
        // parsing succeeds.
        if ("01".equals(status))
        {
            XmlElement childRoot;
            try
            {
                childRoot = readReply(downloadStream);
            }
            finally
            {
                downloadStream.close();
            }
            String errorCode = childRoot.getAttribute(VariableConstants.NAME_ERROR_CODE);
            // A NotInGZipFormat error is a key failure. When the server's error attribute equals
            // NONE, the current key is dropped from the pending set.
            if (errorCode != null && errorCode.equals("NotInGZipFormat"))
            {
                String pathName = childRoot.getAttribute(VariableConstants.Path_Name);
                String provide = childRoot.getAttribute(VariableConstants.NAME_ERROR);
                if (VariableConstants.NONE.equals(provide))
                {
                    session.pendingSet.removeKey(encKey);
                }
                // With a path name, the error carries a localized backup job message that
                // doRestore shows in the key prompt. Otherwise a plain GzipException is thrown.
                if(pathName != null)
                {
                    String bJob = session.res.getMessage("BS_BACKUPJOB", pathName);
                    throw new GzipKeyException(bJob);
                }
                throw new GzipException("");
            }
            else
            {
                // Any other server error becomes an IOException with the reply text, which
                // doRestore does not treat as a key failure.
                throw new IOException(childRoot.getText());
            }
        }
        else if ("00".equals(status))
        {
            // Status "00" returns the stream positioned just after the two status bytes. The
            // caller must close it.
            return downloadStream;
        }
        else
        {
            downloadStream.close();
            throw new IOException("[Restorer.getDownloadInputStream] Unable to obtain DownloadInputStream from OBS. sStatus=" + status);
        }
    }

    @Override
    public String getRequestPath()
    {
        // No fixed request path is given; the URLs are built in openRestoreFile and endRestore.
        return null;
    }

    /**
     * Empty hook, called as the constructor's last step.
     */
    protected void init()
    {
    }

    private String askEncryptingKey(String fileName, String error, String lastKeyType)
    {
        // After a SKIP_ALL answer, no further prompt is shown.
        if (skipAllKeys)
        {
            return "EncryptingKeyRequestDialogController.SKIP_ALL_TYPE";
        }

        // Without an encryption dialog, no key can be entered, so this file is skipped and the
        // reason is logged.
        if (session.ENCRYPT_DIALOG == null)
        {
            session.listener.logInfo("No Input Dialog Show");
            return "EncryptingKeyRequestDialogController.SKIP_TYPE";
        }

        // Shows the prompt, then reads the outcome the session recorded.
        session.promptEncryption(fileName, error, lastKeyType);

        int state = session.getEncryptionState();

        // State 1 returns the text from getEncryptionHint, which doRestore uses as the key. State
        // 2 means skip, state 3 means skip all, and any other state means cancel.
        if (state == 1)
        {
            return session.getEncryptionHint();
        }
        else
        {
            if (state == 2)
            {
                return "EncryptingKeyRequestDialogController.SKIP_TYPE";
            }
            else if (state == 3)
            {
                return "EncryptingKeyRequestDialogController.SKIP_ALL_TYPE";
            }
            else
            {
                return "EncryptingKeyRequestDialogController.CANCEL_TYPE";
            }
        }
    }

    protected void postRestore()
                throws BackupSetException2
    {
        // Only the temp-file path needs finishing. Direct writes to the set's output stream are
        // already complete.
        if ((tempFile != null) && (targetFile != null))
        {
            if (session.paused)
            {
                throw new BackupSetException2(session.res.getMessage("USER_INTERRUPTED"));
            }
            try
            {
                // For a system-state file, the target and its parent directory are deleted and
                // nothing is moved. File.delete removes the directory only when it is empty.
                if (SysStateSupport.isSystemStateFile(session.sessionMgr.getSettings(), targetFile))
                {
                    targetFile.delete();
                    targetFile.getParentFile().delete();
                    return;
                }

                // The size check is skipped for that set type and when the recorded size is zero.
                // With a recorded size of 1000 and a 998-byte temp file, the temp file is deleted
                // and the IOException is caught below.
                if (!"Microsoft Exchange Mail (MAPI)".equals(session.source.getSetType()) && (fileAttributes.getFileSize() != 0L) && (tempFile.length() != fileAttributes.getFileSize()))
                {
                    if (AppLog.debug)
                    {
                        AppLog.log("RestoreFileBackupSet", "restoreFile", fileAttributes.getPath() + " Downloaded FileSize: " + tempFile.length() + " Expected FileSize: " +
                                                                         fileAttributes.getFileSize());
                    }

                    FileOps.delete(tempFile);

                    throw new IOException(session.res.getMessage("RESTORE_FILE_SIZE_INCORRECT", entryName));
                }

                // Removes an existing target before the move.
                if (FileOps.exists(targetFile))
                {
                    FileOps.delete(targetFile);
                }

                // isUnlinked also hands the target to any merge task holding the temp file. In
                // that case nothing is moved, and targetFile points at the temp file for the
                // metadata and listener calls.
                if (isUnlinked())
                {
                    FileOps.move(tempFile, targetFile);
                }
                else
                {
                    targetFile = tempFile;
                }

                applyMetadata();
                session.listener.fileRestored(targetFile.getAbsolutePath());
                // Values of -1 mean "not set" for all three progress figures.
                Long notSet = new Long(-1L);
                session.listener.updateProgress(notSet, notSet, notSet);
            }
            catch (Throwable t)
            {
                // Keeps the first failure, logs it and sets a status. Nothing is rethrown, so run
                // returns normally.
                if (failure == null)
                {
                    failure = t;
                }
                t.printStackTrace();
                String errMsg = "[PostRestoreFileTask.run] Path=" + targetFile + "Throwable= " + t.getMessage();
                session.listener.logError(errMsg);
                session.listener.setStatus("fail to delete (for sync)", t.getMessage(), -1);
            }
        }
    }

    // Set fork size and change file date
    private void applyMetadata() throws IOException
    {
        // For a fork file, the file is cut to its recorded size: through the Mac utility when
        // forks are supported, otherwise by truncating. A 5000-byte file with a recorded size of
        // 4096 is set to 4096 bytes, and shorter files are left as they are.
        String fileType = fileAttributes.getFileType();
        if ("MAC_FORK_FILE".equals(fileType))
        {
            long forkFileSize = fileAttributes.getFileSize();
            if ((session.macUtil != null) && (AppContext.forkSupported))
            {
                if (AppLog.debug)
                {
                    AppLog.trace("RestoreFileBackupSet set Fork", targetFile.getAbsolutePath() + " " + forkFileSize);
                }

                session.macUtil.setFork(targetFile.getAbsolutePath(), forkFileSize);
            }
            else if (targetFile.length() > forkFileSize)
            {
                RandomAccessFile raf = new RandomAccessFile(targetFile, "rw");
                try
                {
                    raf.setLength(forkFileSize);
                }
                finally
                {
                    raf.close();
                }
            }

        }

        // With skipTimestamp set, the modification time is left as written.
        if (skipTimestamp) return;

        // The modification time comes from the recorded date in the backup attributes.
        Date recordDate = RestoreFileSet.parseRecordDate(fileAttributes);
        FileOps.setLastModified(targetFile, recordDate.getTime());
    }

    private boolean isUnlinked()
    {
        // Besides checking, it sets this task's target on the first MergeDeltaTask that owns the
        // temp file. The result is true when no such task exists.
        boolean isFound = false;
        for (QueuedTask endLog : (List<QueuedTask>) session.logger.getTasks())
        {
            if (endLog instanceof MergeDeltaTask)
            {
                MergeDeltaTask mdTask = (MergeDeltaTask) endLog;
                if (tempFile.equals(mdTask.getTempFile()))
                {
                    mdTask.setTarget(targetFile);
                    isFound = true;
                    break;
                }
            }
        }
        return !isFound;
    }

    public String getEntryName()
    {
        return this.entryName;
    }

    /**
     * Process and setup the Windows, Linux/Unix or MacOS file permission of a restored file.
     *
     * @param task
     * The instance of the task.
     *
     * @param info
     * The restore info, it contains the paths and the permission information of the file/directory.
     *
     * @param online
     * Restore mode, true is online.
     *
     * @param cmdFlagovewrite
     * Flag passed to the MacOS file info comparison.
     */

    public static void applyPermissions(RestoreTask task, LinkRestoreInfo info, boolean online, long modifiedDate,
                         boolean byDate, boolean cmdFlagovewrite)
    {
        // The default mode is 2, which selects the regular Mac file info restore rather than the
        // named-pipe variant.
        applyPermissions(task, info, online, modifiedDate, byDate, cmdFlagovewrite, (byte) 2);
    }

    public static void applyPermissions(RestoreTask task, LinkRestoreInfo info, boolean online, long modifiedDate,
                         boolean byDate, boolean cmdFlagovewrite, byte mode)
    {
        // Judgment whether needed to set Windows file permission
        boolean needToSetPermission = Platform.isMac || task.skipExisting;
        // Otherwise the method does nothing.
        if (needToSetPermission)
        {
            String defaultDrive = info.getSourcePath();
            String restoredPath = info.getRestorePath();
            String windowFileAttribute = info.getAttributes();

            // The attribute string needs at least "OS=" plus a three-letter tag, which is six
            // characters.
            if ((windowFileAttribute == null) || (windowFileAttribute.length() < "OS=".length() + 3))
            {
                return;
            }

            // Permissions are applied only when the source and restore paths end in the same file
            // name.
            if (isSameFileName(defaultDrive, restoredPath))
            {
                // Takes the three characters after "OS=". For "OS=WINATTR=32SD=abc", the tag is
                // "WIN".
                int osStart = windowFileAttribute.indexOf("OS=") + "OS=".length();
                if (windowFileAttribute.length() < osStart + 3 )
                {
                    return;
                }
                String os = windowFileAttribute.substring(osStart, osStart + 3);

                if ("WIN".equals(os))
                {
                    String attributeString, wsString;
                    if (task.windowsUtil != null)
                    {
                        // Set Windows attribute as well.
                        try
                        {
                            // The Windows layout is ATTR=<int>SD=<descriptor>. For
                            // "ATTR=32SD=abc", the attribute text is "32" and the descriptor is
                            // "abc".
                            int attrStart = windowFileAttribute.indexOf("ATTR=") + "ATTR=".length();
                            int sStart = windowFileAttribute.indexOf("SD=");

                            if ((attrStart < 0) || (sStart < 0))
                            {
                                return;
                            }

                            attributeString = windowFileAttribute.substring(attrStart, sStart);

                            int sEnd = sStart + "SD=".length();
                            wsString = windowFileAttribute.substring(sEnd);

                            // Set Windows attribute and file security descriptor.
                            int oldWsAttr = 0;
                            if ((attributeString != null) && (!"".equals(attributeString)))
                            {
                                // A non-numeric attribute throws NumberFormatException, which the
                                // catch below reports as a failure.
                                oldWsAttr = Integer.parseInt((attributeString)); // New Windows file attribute
                            }

                            // Reads the file's current descriptor and attributes on disk to
                            // compare with the backed-up ones.
                            String oldWsString = (task.windowsUtil != null) ?
                                                task.windowsUtil.getWinSecurityDescriptor(restoredPath, task.events) : "";
                            int oldWsAttrOld = (task.windowsUtil != null) ?
                                                task.windowsUtil.getFileAttr(restoredPath) : 0;

                            // nothing to set without a descriptor and an attribute
                            if ((task.windowsUtil == null) ||
                                ("".equals(wsString))
                                || (0 == oldWsAttr))
                            {
                                return;
                            }
                            // Writes only when the descriptor or the attributes differ. Paths in
                            // the exclude list get only the descriptor, and all others get both.
                            if ((!isSameDescriptor(oldWsString, wsString)) ||
                                (oldWsAttrOld != oldWsAttr))
                            {
                                String listMsg = task.res.getMessage("BS_FPERMIT_SET_PERMISSION");
                                listMsg = task.res.getMessage(task.res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", listMsg));
                                task.listener.logInfo(task.res.getMessage("BS_GENERAL_MSG", listMsg, restoredPath));
                                task.listener.setStatus(listMsg, restoredPath, -1);
                                if (isInExcludeList(restoredPath))
                                {
                                    task.windowsUtil.setSecurityDescriptor(restoredPath, wsString);
                                }
                                else
                                {
                                    task.windowsUtil.setFileAttrWithSecurityDescriptor(restoredPath, wsString, oldWsAttr);
                                }
                            }
                            else
                            {
                                // Unchanged permissions are only logged. The online mode uses its
                                // own message.
                                String logMessage = task.res.getMessage("BS_SAME_PERMISSION_FOUND", restoredPath);
                                if (online)
                                {
                                    logMessage = task.res.getMessage("ONLINE_RESTORE_CMD_SAME_FILE_MSG", restoredPath);
                                }
                                task.listener.logInfo(logMessage);
                                task.listener.setStatus(logMessage, "", -1);
                            }
                            return;
                        }
                        catch (Exception e)
                        {
                            // Any failure is logged as a warning. The stack trace is printed only
                            // when debugRsetFiles is set.
                            String errMsg = task.res.getMessage("BS_FPERMIT_SET_PERMISSION_FAIL", restoredPath);
                            task.listener.logWarning(errMsg);
                            task.listener.setStatus(errMsg, "", -1);
                            if (debugRsetFiles)
                            {
                                e.printStackTrace();
                            }
                            return;
                        }
                    }
                    else

                    {
                        // Without the Windows utility, only a warning is logged. On Mac the
                        // message names resources instead.
                        String errMsg = task.res.getMessage("BS_FPERMIT_SET_PERMISSION_FAIL", restoredPath);
                        if (Platform.isMac)
                        {
                            errMsg = task.res.getMessage("BS_FPERMIT_SET_RESOURCE_FAIL", restoredPath);
                        }
                        task.listener.logWarning(errMsg);
                    }
                }
                else if ("LIN".equals(os))
                {
                    int modeStart, ucStart, ucEnd, scStart, guidStart, guidEnd, uidStart, uidEnd, modeEnd;
                    String guidString, uidString, modeString, securityContext = "";
                    if (task.nixUtil != null)
                    {
                        // Set Linux file GUID, UID & mode.
                        try
                        {
                            // The Linux layout is GID=<g>UID=<u>SD=<mode>, optionally followed by
                            // SC=<context>. For "GID=100UID=1000SD=420SC=ctx", the values are 100,
                            // 1000, 420 and "ctx".
                            guidStart = windowFileAttribute.indexOf("GID=") + "GID=".length();
                            uidStart = windowFileAttribute.indexOf("UID=") + "UID=".length();
                            modeStart = windowFileAttribute.indexOf("SD=") + "SD=".length();
                            if ((guidStart < 0) || (uidStart < 0) || (modeStart < 0))
                            {
                                return;
                            }
                            guidEnd = windowFileAttribute.indexOf("UID=");
                            guidString = windowFileAttribute.substring(guidStart, guidEnd);

                            uidEnd = windowFileAttribute.indexOf("SD=");
                            uidString = windowFileAttribute.substring(uidStart, uidEnd);

                            scStart = windowFileAttribute.indexOf("SC=");
                            // Without SC=, the mode runs to the end of the string and the context
                            // stays empty.
                            if (scStart > 0)
                            {
                                modeEnd = windowFileAttribute.indexOf("SC=");
                                modeString = windowFileAttribute.substring(modeStart, modeEnd);

                                ucStart = scStart;
                                ucEnd = ucStart + "SC=".length();
                                securityContext = windowFileAttribute.substring(ucEnd);
                            }
                            else
                            {
                                modeString = windowFileAttribute.substring(modeStart);
                            }

                            // Set Linux file GUID, UID and mode.
                            int guidAttr = 0;
                            int uidAttr = 0;
                            int modeAttr = 0;
                            if ((guidString != null) && (!"".equals(guidString)))
                            {
                                guidAttr = Integer.parseInt(guidString);
                            }
                            if ((uidString != null) && (!"".equals(uidString)))
                            {
                                uidAttr = Integer.parseInt(uidString);
                            }
                            if ((modeString != null) && (!"".equals(modeString)))
                            {
                                // All three values are parsed as decimal. An empty field gives 0.
                                modeAttr = Integer.parseInt((modeString));
                            }



                            // Reads the file's current context, group, user and mode for
                            // comparison.
                            String secCon = task.nixUtil.getSecurityContext(restoredPath);

                            int guidFromBs = (task.nixUtil != null) ? task.nixUtil.getGUID(restoredPath) : 0;
                            int uidFromBs = (task.nixUtil != null) ? task.nixUtil.getUID(restoredPath) : 0;
                            int fileMode = (task.nixUtil != null) ? task.nixUtil.getMode(restoredPath) : 0;

                            // the backed up security context differs from the current one
                            boolean scDefer = ((!"".equals(securityContext)) && (!secCon.equals(securityContext)));

                            // A change is needed if any number differs or the context differs.
                            // Ownership and mode are rewritten only when a number differs, and the
                            // context is set separately.
                            if ((guidAttr != task.nixUtil.getGUID(restoredPath))
                                 || (uidAttr != task.nixUtil.getUID(restoredPath))
                                 || (modeAttr != task.nixUtil.getMode(restoredPath))
                                 || (scDefer))
                            {
                                String listMsg = task.res.getMessage("BS_FPERMIT_SET_PERMISSION");
                                listMsg = task.res.getMessage(task.res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", listMsg));
                                task.listener.logInfo(task.res.getMessage("BS_GENERAL_MSG", listMsg, restoredPath));
                                task.listener.setStatus(listMsg, restoredPath, -1);
                                if ((guidAttr != guidFromBs)|| (uidAttr != uidFromBs) || (modeAttr != fileMode))
                                    task.nixUtil.setFileModePermission(restoredPath, uidAttr, guidAttr, modeAttr);
                                if (scDefer)
                                {
                                    task.nixUtil.setSecurityContext(restoredPath, securityContext);
                                }
                            }
                            else
                            {
                                // Same user/group, file mode found in the specific path and do nothing.
                                String logMessage = task.res.getMessage("BS_SAME_PERMISSION_FOUND", restoredPath);
                                if (online)
                                {
                                    logMessage = task.res.getMessage("ONLINE_RESTORE_CMD_SAME_FILE_MSG", restoredPath);
                                }
                                task.listener.logInfo(logMessage);
                                task.listener.setStatus(logMessage, "", -1);
                            }
                            return;
                        }
                        catch (Exception e)
                        {
                            // Any failure, including a bad number, is logged as a warning. The
                            // stack trace is printed only in debug mode.
                            String errMsg = task.res.getMessage("BS_FPERMIT_SET_PERMISSION_FAIL", restoredPath);
                            task.listener.logWarning(errMsg);
                            task.listener.setStatus(errMsg, "", -1);
                            if (debugRsetFiles)
                            {
                                e.printStackTrace();
                            }
                            return;
                        }
                    }
                    else
                    {
                        // Without the Unix utility, this is logged as an error, unlike the warning
                        // in the Windows branch.
                        String errMsg = task.res.getMessage("BS_FPERMIT_SET_PERMISSION_FAIL", restoredPath);
                        if (Platform.isMac)
                        {
                            errMsg = task.res.getMessage("BS_FPERMIT_SET_RESOURCE_FAIL", restoredPath);
                        }
                        task.listener.logError(errMsg);
                    }
                }
                else if ("MAC".equals(os))
                {
                    // Set MacOS file information & resource.
                    if (task.macUtil != null)
                    {
                        try
                        {
                            // The Mac layout puts Base64 file info between INFO= and FORK=.
                            int infoStart = windowFileAttribute.indexOf("INFO=") + "INFO=".length();
                            int forkStart = windowFileAttribute.indexOf("FORK=");

                            if ((infoStart < 0) || (forkStart < 0))
                            {
                                return;
                            }

                            String fileInfo = windowFileAttribute.substring(infoStart, forkStart);

                            String forkString = "";

                            // Equal info leaves the file alone. Any decode error counts as
                            // different, so the info is written.
                            if (isMacInfoEqual(task, task.macUtil.getFileInfo(restoredPath), fileInfo, cmdFlagovewrite))
                            {
                                // Same MAC resource and info found in the specific path and do nothing.
                                String logMessage = task.res.getMessage("BS_SAME_RESOURCE_FOUND", restoredPath);
                                if (online)
                                {
                                    logMessage = task.res.getMessage("ONLINE_RESTORE_CMD_SAME_FILE_MSG", restoredPath);
                                }
                                task.listener.logInfo(logMessage);
                                task.listener.setStatus(logMessage, "", -1);
                            }
                            else
                            {
                                // Set MAC file information & resource.
                                String listMsg = task.res.getMessage("BS_FRESOURCE_SET_RESOURCE");
                                task.listener.logInfo(task.res.getMessage("BS_GENERAL_MSG", listMsg, restoredPath));
                                task.listener.setStatus(listMsg, restoredPath, -1);

                                // Empty backed-up info is not written, although the resource
                                // message has already been logged.
                                if ("".equals(fileInfo) && fileInfo != null)
                                {
                                    return;
                                }
                                // Mode 49 uses the named-pipe variant of the info restore, and
                                // every other mode uses the regular one.
                                if (mode != 49)
                                {
                                    task.macUtil.restoreFileInfo(restoredPath, fileInfo);
                                }
                                else
                                {
                                    task.macUtil.restoreFileInfoForNamepipe(restoredPath, fileInfo);
                                }
                            }
                            return;
                        }
                        catch (UtilException e)
                        {
                            // On Mac, the utility's own message is logged with the path appended
                            // and no status is set. Elsewhere, a localized message is logged and
                            // also set as the status.
                            if (Platform.isMac)
                            {
                                String error = e.getMessage() + restoredPath;
                                task.listener.logWarning(error);
                                return;
                            }
                            String errMsg = task.res.getMessage("BS_FPERMIT_SET_RESOURCE_FAIL", restoredPath);
                            task.listener.logWarning(errMsg);
                            task.listener.setStatus(errMsg, "", -1);
                            return;
                        }
                        catch (Exception e)
                        {
                            // Any other failure is logged as a warning, with a stack trace only in
                            // debug mode.
                            String errMsg = task.res.getMessage("BS_FPERMIT_SET_RESOURCE_FAIL", restoredPath);
                            task.listener.logWarning(errMsg);
                            task.listener.setStatus(errMsg, "", -1);
                            if (debugRsetFiles)
                            {
                                e.printStackTrace();
                            }
                            return;
                        }
                    }
                    else
                    {
                        // Without the Mac utility, an error is logged. On Mac the message names
                        // resources.
                        String errMsg = task.res.getMessage("BS_FPERMIT_SET_PERMISSION_FAIL", restoredPath);
                        if (Platform.isMac)
                        {
                            errMsg = task.res.getMessage("BS_FPERMIT_SET_RESOURCE_FAIL", restoredPath);
                        }
                        task.listener.logError(errMsg);
                    }
                }

            }
        }
    }
    /**
     * Check whether the two paths have the same file name.
     *
     * @param inputFilePath
     * The absolute file path(including drive) of the input file/link.
     *
     * @param restoredFilePath
     * The absolute restored file path(including drive) of the file/link existing in the host machine.
     *
     * @return
     * true if their file name are same, otherwise false.
     */
    private static boolean isSameFileName(String inputFilePath, String restoredFilePath)
    {

        // Compares only the last path component. "/src/x.txt" and "/restore/x.txt" match.
        File inputFile = new File(inputFilePath);
        File restoredFile = new File(restoredFilePath);
        if (inputFile.getName().equals(restoredFile.getName()))
        {
            return true;
        }
        return false;
    }
    /**
     * Check whether two security descriptors are treated as the same. They are the same if they are equal, or if
     * their UTF-8 lengths differ by exactly the length of "AI".
     *
     * @param inputDescriptor
     * The file/link security description got from the host machine.
     *
     * @param restoredDescriptor
     * The file/link security description retrived from OBS.
     *
     * @return
     * true if their security descriptor are same, otherwise false.
     */
    private static boolean isSameDescriptor(String inputDescriptor, String restoredDescriptor)
    {

        // Byte lengths are compared, not content. Descriptors of 40 and 42 bytes differ by 2,
        // which is the length of "AI", so they count as the same.
        if (inputDescriptor.equals(restoredDescriptor))
        {
            return true;
        }
        try
        {
            int inputLength = inputDescriptor.getBytes("UTF8").length;
            int restoredLength = restoredDescriptor.getBytes("UTF8").length;
            int avamarAttrLength;

            avamarAttrLength = "AI".getBytes("UTF8").length;
            if (Math.abs(inputLength - restoredLength) != avamarAttrLength)
            {
                return false;
            }
            return true;
        }
        catch (UnsupportedEncodingException e)
        {
            return false;
        }
    }
    /**
     * Check whether the input information of a MacOS file is the same as the one stored in the file system.
     *
     * @param inputInfo
     * The file information got from the host machine.
     *
     * @param restoredInfo
     * The file information retrieved from OBS.
     *
     * @return
     * true if their file info are same, otherwise false.
     */
    private static boolean isMacInfoEqual(RestoreTask task, String inputInfo, String restoredInfo, boolean cmdFlagResource)
    {
        // Without the Mac utility, the info is always treated as different.
        if (task.macUtil == null) return false;
        try
        {
            // Both values are Base64 and are compared as decoded bytes. Any decode or comparison
            // error counts as not equal.
            byte[] infoArray = Base64Codec.decode(inputInfo);
            byte[] restoredArray = Base64Codec.decode(restoredInfo);
            return MacUtil.isInfoEqual(infoArray, restoredArray, cmdFlagResource);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    private static boolean isInExcludeList(String fileName)
    {
        // Exact, case-sensitive match against each configured exclude path.
        String[] exList = PermissionExcludes.getPaths();
        for (int i = 0; i < exList.length; i ++)
        {
            if (fileName.equals(exList[i]))
            {
                return true;
            }
        }
        return false;
    }
}
