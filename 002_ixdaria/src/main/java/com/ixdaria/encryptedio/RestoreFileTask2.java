/*
 * Restores one backed-up file from the server and applies its saved attributes and permissions.
 * run drives the work through restoreWithRetry, which calls attemptRestore repeatedly. Each
 * attempt goes through getDownloadInputStream (a POST whose reply begins with a two-byte status),
 * then decryptStream, then saveFile, which writes to the stream from openOutputStream. A wrong-key
 * error moves on to the next key in the shared key list or asks the user for one, while other I/O
 * errors are retried with a growing delay until a deadline. Afterwards postRestore checks the
 * checksum, sets attributes and moves the temporary target onto the final file. The static
 * applyPermissions methods parse a stored permission string and apply it as Windows, Linux or Mac
 * metadata. The shared state is context3: its stop flag, key list and UI.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.util.ConflictAwareTask;
import com.ixdaria.afc.util.DriveUtil;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.MacUtil;
import com.ixdaria.afc.util.ManagedTask;
import com.ixdaria.afc.util.ProgressHandler;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.afc.util.UtilException;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcLog;
import com.ixdaria.obc.core.bset.file.FileTaskException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

import lombok.SneakyThrows;

public class RestoreFileTask2
    extends ServerRequest
    implements ConflictAwareTask, RestoreConstants
{
	/**
	 * Read once when the class loads. debugEnabled is true only when this property equals "true",
	 * ignoring case, and it shortens the I/O retry window in restoreWithRetry from six hours to
	 * one minute.
	 */
	public static final String sendRequestDebugProperty    = System.getProperty( "com.ixdaria.obc.core.rpc.SendRequestHandler.debug");
	public static final boolean debugEnabled = "true".equalsIgnoreCase( sendRequestDebugProperty);

	/**
	 * Signalled by cancel, so any thread waiting on this gate wakes up when a stop is requested.
	 */
	private SignalGate pauseSignal = new SignalGate();

	protected ProgressHandler progressHandler = null;

    public String baseUrl;
    /**
     * Absolute time in milliseconds after which I/O errors are no longer retried. The value -1
     * means it has not been set yet; the first IOException of a restoreWithRetry call sets it.
     */
    private long retryDeadline;
    /**
     * When true, saveFile stops its copy loop and throws an IOException carrying abortMessage,
     * which the retry loop treats like any other I/O error.
     */
    private boolean aborted = false;
    private String abortMessage = null;

    /**
     * The server's description of the file. attemptRestore reads the last-modified time as a
     * decimal millisecond string, the size (used for percent progress) and the crypto name from
     * it.
     */
    private FileEntry fileInfo;

    protected FileRestoreTask2 source;
    /**
     * The source task's file id. It serves as this task's name for conflictsWith and appears in
     * log and progress messages.
     */
    private String path;
    private boolean mergeDelta;
    private String restoreJobId;
    private File targetFile;
    private boolean skipTimestamp;
    private File finalFile;
    /**
     * Key used for the current attempt; null means none has been chosen yet. It is kept across
     * retries, so once a key works it is reused, and it is replaced only after a wrong-key error.
     */
    private String encryptKey = null;
    /**
     * The throwable recorded by run or postRestore. postRestore records its own error only if this
     * is still null.
     */
    private Throwable failure;
    private BackupEntry fileAttributes;
    /**
     * The previous dialog reply, passed back into the next key prompt.
     */
    private String lastKeyDialogResult = "";
    /**
     * Set once the user chooses skip-all. From then on, a wrong-key error with no known key left
     * throws KeySkipException without prompting.
     */
    private boolean skipAllKeys;
    /**
     * Waited on between I/O retries with a timeout. cancel signals it so the wait ends early.
     */
    private SignalGate retryWait = new SignalGate();
    /**
     * Delay before the next I/O retry. It starts at 5000 ms, doubles after each retry and is
     * capped at 300000 ms, giving 5, 10, 20, 40, 80, 160 and then 300 seconds.
     */
    private long retryDelayMs = 5000;
    /**
     * Checksum taken from the download stream after saveFile returns normally. postRestore
     * compares it with the stored checksum.
     */
    private long computedChecksum = 0L;

    protected final RestoreContext context3;

    /**
     * Leaves fileInfo, targetFile, finalFile and restoreJobId null and both flags false. source
     * must not be null, because the main constructor reads its file id.
     */
    public RestoreFileTask2(RestoreContext context, FileRestoreTask2 source) {
        this(context, null, source, null, null, null, false, false);
    }

    public RestoreFileTask2( RestoreContext context
                         , FileEntry fileInfo
                         , FileRestoreTask2 source
                         , File targetFile, File finalFile, String restoreJobId
                         , boolean skipTimestamp, boolean unused ) {
        // The superclass gets the context that the RestoreContext wraps. this.context used below
        // refers to that superclass field.
        super( context.context );

        this.context3 = context;

        this.fileInfo = fileInfo;
        this.source = source;
        this.path = source.getFileId();

        fileAttributes = source.getBackupEntry();
        // Without a backup entry, mergeDelta stays false, and applyFileAttributes later returns
        // without changing anything.
        if(fileAttributes != null) mergeDelta = fileAttributes.isMergeDelta();

        this.targetFile         = targetFile;
        this.finalFile          = finalFile;
        this.skipTimestamp      = skipTimestamp;

        this.restoreJobId       = restoreJobId;
        // progressHandler stays null when the superclass context is absent.
        this.progressHandler = ( this.context != null ) ? this.context.getProgressHandler() : null;
        baseUrl = BackupContext.getInstance().getBaseUrl();

        this.aborted = false;
        // Called last, so an override of initialize sees every field already set.
        initialize();
    }

    /**
     * True only when the other task restores a folder above this task's path. It walks up this
     * path's parents until one equals the other path, stopping as soon as a parent no longer
     * starts with the other path or getParentPath returns null. Example: for "/a/b/c.txt" and
     * other "/a", the parent "/a/b" starts with "/a", so the walk moves up to "/a", which matches,
     * and the result is true. With other "/a/x", the parent "/a/b" fails startsWith and the result
     * is false.
     */
    public boolean conflictsWith(ManagedTask other) {
        if(!(other instanceof RestoreFileTask2)) {
            return false;
        }
        RestoreFileTask2 op = (RestoreFileTask2)other;
        String otherPath = op.getName2();
        String ancestorPath = FileOps.getParentPath(this.path);
        while( ancestorPath != null ) {
            if(ancestorPath.equals(otherPath)) {
                return true;
            }
            else if(ancestorPath.startsWith(otherPath) && ancestorPath.length() >= otherPath.length()) {
                ancestorPath = FileOps.getParentPath(ancestorPath);
            }
            else {
                // parent folder does not lie below the other path
                return false;
            }
        }

        return false;
    }

	/**
	 * Sets the shared stop flag that attemptRestore, saveFile, the retry loop and postRestore
	 * check, then signals both gates so that no wait holds the stop back.
	 */
	public void cancel() {
		context3.stopRequested = true;
		pauseSignal.signal();
		retryWait.signal();
	}

    public void run() {
        try {
            restoreWithRetry();
            // postRestore runs only when restoreWithRetry returns, which includes a user stop; it
            // then throws RestoreException, which is swallowed below. A KeySkipException is
            // reported as an incorrect key and recorded as the failure.
            postRestore();
        }
        catch( RestoreException ex ) {
            // interrupted by user
            ;
        }
        catch( KeySkipException ex ) {
            // no key given opens the file: it is left out
            context3.ui.logError( context3.messages.getMessage( "BS_GENERAL_MSG", context3.incorrectKeyMsg, this.path ) );
            failure = ex;
        }
        catch(Throwable t) {
        	// Any error other than a user stop or a key skip is logged with its detail and kept in
        	// failure. run itself returns normally in every case.
        	String errMsg = FileTaskException.getErrorDetail( t );
        	String msg = "[Restorer.run] Path=" + this.path
                + " Throwable= " + errMsg;
            context3.ui.logError( msg );

            failure = t;
        }
    }

    /**
     * Makes one download-and-save attempt and checks the stop flag first. Every failure leaves
     * this method, and restoreWithRetry decides whether to try again.
     */
    private void attemptRestore()
        throws UtilException, CryptoException, KeyException
        , RestoreException, IOException, InterruptedException
        , InvalidKeyException, NoSuchAlgorithmException {
        if(context3.stopRequested) {
            throw new RestoreException(
                    context3.messages.getMessage( "USER_INTERRUPTED" ) );
        }

        DownloadStream inStream = null;

        long mTime = Long.parseLong(fileInfo.getLastModified());
        Date lastModified = new Date(mTime);
        // This holds the file size, not a checksum. saveFile uses it as the denominator for
        // percent progress.
        long checkSum = fileInfo.getFileSize();

        context3.ui.updateProgress( restoreJobId, path, -1 );
        if(encryptKey == null) {
            // Asks the shared key list for a key only when none is held yet; the result may still
            // be null, which decryptStream accepts.
            encryptKey = context3.listeners.getNext(encryptKey);
        }
        try {
            inStream = getDownloadInputStream(context3.restoreName,fileInfo,mergeDelta,encryptKey);
            // The download stream is started before it is wrapped for decryption.
            inStream.begin();
            InputStream decryptedStream = decryptStream(inStream, fileInfo.getCrypto(),encryptKey);

            try {
                this.saveFile(decryptedStream,path,lastModified,restoreJobId,inStream,checkSum);
                // Read only after saveFile returns normally, so a failed attempt leaves the
                // previous value unchanged.
                this.computedChecksum = inStream.getChecksum();
            } finally {
                // The decrypted wrapper is closed first, then the outer finally closes the raw
                // download stream. Both closes run on success and on failure.
                decryptedStream.close();
            }
        } finally {
            if(inStream != null) {
                inStream.close();
            }
        }
    }

    /**
     * Runs attemptRestore until one attempt ends without needing another. A wrong-key error
     * (NotInGZIPFormatException, or an IOException whose message contains the GZIP-format text)
     * moves to another key. Any other IOException is retried after a growing delay until the
     * deadline. Every other exception is rethrown. A RestoreException from a user stop ends the
     * loop quietly, and postRestore then raises the stop again.
     */
    public void restoreWithRetry()
        throws UtilException, CryptoException, KeyException, KeySkipException
        , IOException, InterruptedException, InvalidKeyException
        , NoSuchAlgorithmException {
        boolean retryOnIOError = false;
        retryDeadline = -1;
        do {
            try {
                attemptRestore();
                // Will get here if saveFile() succeeded
                retryOnIOError = false;
            } catch (RestoreException e) {
                // interrupted by user
                retryOnIOError = false;
            } catch (Exception e) {
                // The message may be null; the checks below test for that before calling indexOf.
                String msg = e.getMessage();
                if (e instanceof UtilException.NotInGZIPFormatException ||
                    e instanceof IOException && msg != null && ( msg.indexOf( "NotInGZipFormat") != -1 
                                                                 || msg.toLowerCase().indexOf( "Not in GZIP format".toLowerCase() ) != -1 ) ) {
                    // wrong key: try the next known key, or ask the user for one
                    this.encryptKey = this.context3.listeners.getNext( this.encryptKey );
                    // getNext returned null, so no known key is left. Either give up on this file
                    // (skip-all was chosen earlier) or ask the user.
                    if (encryptKey == null) {
                        if (this.skipAllKeys) {
                            throw new KeySkipException("");
                        } else  {
                            String serverMessage = "";
                            // We have a special handling here only for UtilException.NeedMoreKeyException
                            if( e instanceof UtilException.NeedMoreKeyException ) {
                                serverMessage = e.getMessage();
                            }
                            // The result is either the key the user typed or one of three marker
                            // strings for skip, cancel and skip-all.
                            String result = promptForKey(path, serverMessage, lastKeyDialogResult);
                            if( "EncryptingKeyRequestDialogController.SKIP_TYPE".equals( result ) ) {
                                throw new KeySkipException( "" );
                            }
                            else if( "EncryptingKeyRequestDialogController.CANCEL_TYPE".equals( result ) ) {
                                // Thrown from inside the catch block, so it is not caught by this
                                // loop. It leaves the method and reaches run's general handler as
                                // a failure.
                                throw new UtilException.NotInGZIPFormatException( context3.cancelMessage );
                            }
                            else if( "EncryptingKeyRequestDialogController.SKIP_ALL_TYPE".equals( result ) ) {
                                this.skipAllKeys = true;
                                throw new KeySkipException( "" );
                            }
                            // we shall not skip or cancel if we get here
                            else if( !this.context3.listeners.contains( result ) ) {
                                // Only a key not yet known is registered and used. When the
                                // entered key is already known, encryptKey stays null and the next
                                // attempt asks listeners.getNext for one.
                                context3.listeners.add( result );
                                encryptKey = result;
                            }
                            lastKeyDialogResult = result;
                            // skipAllKeys is false on this path, so the loop always runs again.
                            retryOnIOError = !skipAllKeys;
                        }
                    }
                    else {
                        retryOnIOError = true;
                    }
                }
                else if (e instanceof IOException) {
                    if (retryDeadline == -1) {
                        // The window is counted from the first I/O failure of this call: 60000 ms
                        // when debugging, otherwise 21600000 ms, which is six hours.
                        retryDeadline = System.currentTimeMillis()
                            + (debugEnabled ? 60000 : 21600000);
                        // 6 hours if not debugging
                    }
                    // A stop request, or a failure after the deadline, ends retrying and passes
                    // the I/O error on to run.
                    if (context3.stopRequested || !isRetryWindowOpen()) {
                        throw e;
                    }
                    // The exception message is used as a message key; the raw message is what gets
                    // logged.
                    String errMsg = this.context3.messages.getMessage( e.getMessage() );
                    context3.ui.logInfo( msg );

                    this.context3.ui.updateProgress( errMsg, "", -1 );
                    String retryMsg = this.context3.messages.getMessage(
                        "BS_RETRY_BLOCK", new Long(retryDelayMs / 1000) );
                    this.context3.ui.updateProgress( retryMsg, "", -1 );
                    // Returns early if cancel signals the gate. The next attempt then sees the
                    // stop flag and throws RestoreException.
                    retryWait.awaitSignal(retryDelayMs);
                    // double the retry delay period until it is 5 mins
                    if (retryDelayMs != 300000) {
                        retryDelayMs = retryDelayMs * 2;
                          if (retryDelayMs > 300000) {
                            retryDelayMs = 300000L;
                          }
                    }
                    retryOnIOError = true;
                }
                else {
                    // Any exception that is neither a wrong-key error nor an IOException leaves
                    // the loop unchanged.
                    throw e;
                }
            }
        } while(retryOnIOError);
    }

    /**
     * Tells the server that the given restore job has ended.
     */
    public void initHttpClient(String restoreJobId) throws IOException {
        // With no backup set settings, no request is sent and the method returns quietly.
        BackupSetSettings settings = this.context.getBackupSetSettings();
        if (settings == null) {
            return;
        }
        String loginName = settings.getLoginName();
        String pwd = settings.getPassword();

        final HashMap data = new HashMap();
        data.put( "LOGIN", loginName );
        data.put( "PWD", pwd );
        data.put( "BSET", context3.progressMonitor.getBackupSetId() );
        data.put( "RJOB", restoreJobId );
        // The posted fields carry the login name, password, backup set id and job id. The request
        // only succeeds if the first reply line is exactly "<OK/>"; otherwise the line is put into
        // an IOException. The reply stream is closed either way.
        String s = baseUrl + "endRestore.do";
        InputStream stream = this.doPost( s, data );
        try{
            BufferedReader reader = new BufferedReader( new InputStreamReader( stream ) );
            String line = reader.readLine();
            if(!"<OK/>".equals( line )) {
                String message = context3.messages.getMessage( "RESTORER_LOG_END_FAILED", "[Restorer.endRestore]", line );
                throw new IOException( message );
            }
        } finally {
            stream.close();
        }
    }

    /**
     * Copies the decrypted stream to the output in 64 KiB chunks until end of stream, a stop
     * request or an abort. On any error it deletes a partly written targetFile. An error on the
     * first read is mapped to the wrong-key exception, so restoreWithRetry tries another key.
     */
    protected void saveFile( InputStream inputStream, String filepath, Date lastModified, String restoreJobId,
                             DownloadStream inStream, long nBytes ) throws UtilException, RestoreException, IOException {
        try {
            if(context3.stopRequested) {
                throw new RestoreException(
                        context3.messages.getMessage( "USER_INTERRUPTED" ) );
            }
            boolean firstByteRead = true;

            CRC32 crc = new CRC32();
            crc.update( filepath.getBytes() );
            String strcrc = Long.toHexString( crc.getValue() );

            String fileName = "_restore_" + strcrc + ".tmp";

            int nPercent = 0;

            OutputStream outputStream = null;

            context3.ui.updateProgress(restoreJobId, filepath, -1);
            long prevPos = 0;
            outputStream = openOutputStream();
            try {
                byte[] buffer = new byte[65536];
                int rc = 0;
                while((!context3.stopRequested) && (!aborted)) {
                    try {
                        rc = inputStream.read( buffer, 0, buffer.length );
                        // Set only after a read returns. A failure inside the very first read
                        // therefore still sees it as true.
                        firstByteRead = false;
                        if (rc == -1) {
                            // End of stream is the only normal exit. notifyFinished runs, and the
                            // finally block closes the output.
                            this.notifyFinished();
                            return;
                        }
                        // Progress follows the position in the download stream, not the bytes
                        // written. addProgress receives the position advance since the last chunk
                        // together with the chunk size.
                        long curPos = inStream.getPosition();
                        context3.addProgress(curPos - prevPos, rc);
                        prevPos = curPos;
                        outputStream.write( buffer, 0, rc );
                        // Percent of nBytes reached so far. Example: position 32768 of 65536 gives
                        // 3276800 / 65536 = 50.
                        nPercent = (int)((curPos * 100) / nBytes);
                        context3.ui.updateProgress(restoreJobId, filepath, nPercent);
                    } catch (Exception e) {
                        if (targetFile != null && targetFile.exists()) {
                            targetFile.delete();
                        }
                        // A format error before any byte is read means nothing was written yet, so
                        // it is reported as a wrong key rather than as corrupt data.
                        if (firstByteRead && e instanceof StreamFormatException) {
                            // we are at the start of decompression,
                            // no bytes have been written yet
                            throw new UtilException.NotInGZIPFormatException(e.getMessage());
                        }
                        if (ObcLog.enabled) {
                            ObcLog.error( "Restorer", "saveFile RestoreOutputStream", e.getMessage() );
                        }
                        throw e;
                    }
                }
                // The loop ended because of a stop or an abort. A tar-based source's extractor is
                // stopped first, then the matching exception is thrown.
                if((context3.stopRequested) || (aborted)) {
                    // stop the source task's extractor
                    if (source instanceof RestoreTarTask) {
                        ((RestoreTarTask) source).stopExtractor();
                    }
                    if (source instanceof TarRestoreTask) {
                        ((TarRestoreTask) source).stop();
                    }
                    if (context3.stopRequested) {
                        throw new RestoreException(
                                context3.messages.getMessage( "USER_INTERRUPTED" ) );
                    } else {
                        throw new IOException(abortMessage);
                    }
                }
            }  finally {
                outputStream.close();
            }
        } catch(IOException ex) {
            if (targetFile != null && targetFile.exists()) {
                targetFile.delete();
            }
            // report a wrong key as NotInGZIPFormatException
            if  (  "NotInGZipFormat".equals(ex.getMessage()) ) {
                throw new UtilException.NotInGZIPFormatException();
            }
            throw ex;
        }
    }

    /**
     * Sets up a BackupSetting with the crypto name and the key, if there is one, and wraps the
     * input with a 65536-byte buffer. With a null key, the setting's key is left unset.
     */
    protected InputStream decryptStream(
                    InputStream inputStream, String crypto,String encryptKey) throws CryptoException,
                    KeyException, IOException, InterruptedException,
                    InvalidKeyException, NoSuchAlgorithmException {
        BackupSetting cm = new BackupSetting();
        cm.setCrypto(crypto);
        if(encryptKey != null) {
            cm.setEncryptKey(encryptKey);
        }
        inputStream = cm.getDecryptedStream(inputStream, 65536);
        return inputStream;
    }

    protected DownloadStream openDownload(String loginName, HashMap data)
    throws RestoreException, IOException {
        // The login name goes Base64-encoded into the query string as "u". The other fields travel
        // as POST data.
        String strUrl = new StringBuffer().append(baseUrl)
                                  .append("restoreFile.do")
                                  .append("?u=").append(Base64Codec.encode(loginName))
                                  .toString();
        RetryingSender sender = new RetryingSender(this,strUrl,data);
        ObcLog.debug( "Restorer", strUrl);
        // RetryingSender does the sending and its own retrying; the raw reply is wrapped as a
        // DownloadStream.
        InputStream is = sender.sendWithRetry(context3);
        return new DownloadStream(is);
    }

    /**
     * Expects a document whose first child is tagged "Reply" and returns that reply's first child
     * element.
     */
    private XmlElement readXmlReply(InputStream in) throws BackupException {
        XmlParser p = new XmlParser();
        XmlElement doc = XmlParser.parse(in);
        Enumeration e = doc.children();
        XmlElement reply = (XmlElement) e.nextElement();
        XmlParser.checkTag( reply, "Reply" );
        e = reply.children();
        return (XmlElement) e.nextElement();
    }

    /**
     * Lombok's SneakyThrows lets the checked exceptions from reading and from the generic
     * Exception below leave the method without a throws clause.
     */
    @SneakyThrows
    protected DownloadStream getDownloadInputStream(String loginName, FileEntry fileInfo, boolean mergeDelta, String encryptKey) {
        String filepath = fileInfo.getCanonicalPath();
        String bs = fileInfo.getInBackupJob();
        String crypto = fileInfo.getCrypto();
        String type = fileInfo.getType();
        String job = fileInfo.getBackupJob();
        BackupSetSettings settings2 = this.context.getBackupSetSettings();
        String userName = settings2.getLoginName();
        String pwd = settings2.getPassword();

        final HashMap data = new HashMap();
        data.put( "LOGIN", userName );
        // This parameter receives context3.restoreName from attemptRestore and is sent as RJOB.
        // The user name from the settings is what is sent as LOGIN.
        data.put( "RJOB", loginName );
        data.put( "PWD", pwd );
        data.put( "BSET", context3.progressMonitor.getBackupSetId() );
        data.put( "BJOB", bs );
        data.put( "PATH", filepath );
        data.put( "TYPE", type );
        data.put( "DJOB", job );

        // For merged delta files every known key is sent as ENCRYPT_KEY0 to ENCRYPT_KEYn-1, in
        // list order, plus the current key as ENCRYPT_KEY when there is one.
        if(mergeDelta) {
            data.put( "MERGE_DELTA", "Y" );
            ArrayList asPassword = this.context3.listeners.getItems();
            for(int i=0; i < asPassword.size(); ++i) {
                TimestampedName n = (TimestampedName) asPassword.get( i );
                data.put( "ENCRYPT_KEY"+i, n.getName()) ;
            }
            if(encryptKey != null)
                data.put( "ENCRYPT_KEY", encryptKey) ;
        }
        ObcLog.debug( "Restorer", userName);
        DownloadStream inStream = this.openDownload( userName,data );
        byte[] bytes=new byte[2];
        try {
            int got = 0;
            // Reads exactly two status bytes, looping over short reads. End of stream breaks the
            // loop early, so the status cannot be "00" or "01" and the request fails in the
            // IOException branch.
            while( got < 2 ) {
                int n = inStream.read( bytes, got, 2 - got );
                if( n < 0 ) {
                    break;
                }
                got += n;
            }
        } catch( Exception ex ) {
            inStream.close();
            throw ex;
        }

        // the first two bytes are the status code
        String sStatus = new String( bytes, "UTF8" );
        // On success the stream is returned open and positioned just after the status. From here
        // the caller owns it and must close it.
        if( "00".equals( sStatus ) ) {
            return inStream;
        }
        else if( "01".equals( sStatus ) ) {
            XmlElement replyEl;
            try {
                replyEl = readXmlReply( inStream );
            } finally {
                inStream.close();
            }
            String errorName = replyEl.getAttribute( ExplorerItem.ERROR_NAME );
			if (errorName != null && errorName.equals("NotInGZipFormat"))
			{
				String bsId = replyEl.getAttribute( ExplorerItem.BACKUP_JOB );
				// If the server reports the key as rejected, that key is removed from the shared
				// list so that getNext will not offer it again.
				if( ExplorerItem.KEY_REJECTED.equals( replyEl.getAttribute( ExplorerItem.KEY_STATUS ) ) ) {
                    context3.listeners.remove( encryptKey );
                }
				// When the reply names a backup job, NeedMoreKeyException carries a message naming
				// it, and restoreWithRetry shows that message in the key prompt.
				if (bsId != null)
				{
                    String strMsg = context3.messages.getMessage( "BS_BACKUPJOB", bsId );
					throw new UtilException.NeedMoreKeyException(strMsg);
				}
				else
				{
					throw new UtilException.NotInGZIPFormatException("");
				}
			}
			else
			{
				String msg = replyEl.getText();
				if( msg == null ) {
					msg = "[Restorer.getDownloadInputStream] Unable to obtain DownloadInputStream from OBS. sStatus="
					   + sStatus;
				}
				// Any other server error becomes a plain Exception. restoreWithRetry treats it as
				// neither a wrong key nor an I/O error, so it is not retried.
				throw new Exception( msg );
			}
        }
        else {
            // Any other status closes the stream and becomes an IOException, which
            // restoreWithRetry retries while the window is open.
            inStream.close();
            throw( new IOException( "[Restorer.getDownloadInputStream] Unable to obtain DownloadInputStream from OBS. sStatus=" + sStatus ) );
        }
    }

    public String getStubURI() {
        return null;
    }

    // called at the end of the constructor
    protected void initialize() {
    }

    /**
     * Compares the current time with retryDeadline. restoreWithRetry always sets the deadline
     * before calling this.
     */
    protected boolean isRetryWindowOpen() {
        return System.currentTimeMillis() <= retryDeadline;
    }

    /**
     * Turns the dialog outcome into a key or a marker string. Status 1 returns the typed key, 2
     * means skip, 3 means skip-all and any other status means cancel. With no dialog configured it
     * returns skip without prompting.
     */
    private String promptForKey(String strPath, String serverMessage, String lastKeyDialogResult) {
        if (this.skipAllKeys) {
            return "EncryptingKeyRequestDialogController.SKIP_ALL_TYPE";
        }
        if (this.context3.ENCRYPT_DIALOG == null) {
            this.context3.ui.logInfo("No Input Dialog Show");
            return "EncryptingKeyRequestDialogController.SKIP_TYPE";
        }

        this.context3.promptEncryptKey(strPath, serverMessage, lastKeyDialogResult);
        // The status is read only after promptEncryptKey returns.
        int iStatus = this.context3.getKeyStatus();
        if (iStatus == 1) {
            return this.context3.getEncryptKey();
        }
        if (iStatus == 2) {
            return "EncryptingKeyRequestDialogController.SKIP_TYPE";
        }
        if (iStatus == 3) {
            return "EncryptingKeyRequestDialogController.SKIP_ALL_TYPE";
        }
        return "EncryptingKeyRequestDialogController.CANCEL_TYPE";
    }

    protected void postRestore() throws RestoreException
    {
        if(context3.stopRequested) {
            throw new RestoreException(
                                context3.messages.getMessage( "USER_INTERRUPTED" ) );
        }

        try {
            // A stored checksum of 0 means no check. On mismatch the target is deleted, and the
            // IOException is caught by the handler below, which logs it and records it as the failure.
            if( fileInfo.getCheckSum() != 0 && fileInfo.getCheckSum() != computedChecksum ) {
                FileOps.forceDelete(targetFile);
                throw new IOException( context3.messages.getMessage("RESTORE_FILE_SIZE_INCORRECT", path) );
            }

            // Without both a temporary target and a final file there is nothing to set or move;
            // the data went to the source's own output stream.
            if ((targetFile == null) || (finalFile == null)) {
            	return;
            }

            // When the final file matches the backup set information, it is deleted along with its
            // parent folder. File.delete removes the folder only if it is empty. The temporary
            // target is not moved in this case.
            if(BackupSetMatcher.contains(context3.progressMonitor.getBackupSetInfo(), finalFile)){
            	finalFile.delete();
            	//also remove directory structure
            	finalFile.getParentFile().delete();
            	return;
            }

            // Fork length and timestamp are set on the temporary target before the move, so they
            // end up on the final file.
            applyFileAttributes();

            // An existing final file is removed first so that the move does not collide with it.
            if( FileOps.exists( finalFile )) {
                FileOps.forceDelete( finalFile );
            }

            // False when a merge task works on the same temporary file. That task is given the
            // final file instead, and finalFile is then reported as the target's path.
            boolean ok = handleFileRedirect();

            if (ok) {
            	FileOps.move( targetFile, finalFile );
            }
            else {
            	//do not move file
            	finalFile = targetFile;
            }

            context3.ui.fileRestored(finalFile.getAbsolutePath());
            Long minusOne = new Long(-1);
            context3.ui.updateStatistics( minusOne, minusOne, minusOne);
        }
        catch(Throwable t) {
            // Keeps an earlier error from run, so the first failure is the one recorded. Errors
            // here are logged and never thrown.
            if (failure == null)
            	failure = t;
            t.printStackTrace();
            String msg = "[PostRestoreFileTask.run] Path=" + this.path
                + " Throwable= " + t.getMessage();
            context3.ui.logError(msg);

            context3.ui.updateProgress("fail to delete (for sync)", t.getMessage() , -1);
        }
    }

	/**
	 * Does nothing without a backup entry. For a Mac fork file it applies the fork length,
	 * natively through settings when that is enabled, or otherwise by truncating the target.
	 * Example: a 1000-byte target with fork length 600 is cut to 600 bytes, while a shorter file
	 * is left alone. It then sets the modified time unless skipTimestamp is set.
	 */
	private void applyFileAttributes() throws IOException 
	{
        if (fileAttributes == null) {
            return;
        }
        if ("MAC_FORK_FILE".equals(fileAttributes.getFileType()))
        {
            long iForkLen = fileAttributes.getForkLength();
            if (context3.settings != null && BackupContext.useNativeFork)
            {
            	if (ObcLog.enabled)
            		ObcLog.debug("RestoreFileBackupSet set Fork", this.targetFile.getAbsolutePath() + " " + iForkLen);
            	context3.settings.setFork(this.targetFile.getAbsolutePath(), iForkLen);
            }
            else
            {
                if (this.targetFile.length() > iForkLen)
                {
                	RandomAccessFile fis = new RandomAccessFile(this.targetFile, "rw");
                	try {
                		fis.setLength(iForkLen);
                	} finally {
                		fis.close();
                	}
                }
            }
		}

		if (this.skipTimestamp) {
			return;
		}

		Date lastModified = FileRestoreTask2.parseEntryDate(fileAttributes);
		FileOps.setLastModified(this.targetFile, lastModified.getTime());
	}

	private boolean handleFileRedirect() {
        // Scans every task known to the logger, looking only at merge tasks.
        final List tasks = context3.logger.getAllTasks();
        for(Iterator itr = tasks.iterator();itr.hasNext();) {
            ManagedTask task = (ManagedTask) itr.next();
            if(!(task instanceof MergeRestoreTask)) {
                continue;
            }
            MergeRestoreTask mergeRestoreTask = (MergeRestoreTask)task;
            if(this.targetFile.equals( mergeRestoreTask.getTargetFile() )) {
                mergeRestoreTask.setMergedFile( finalFile );
                return false;
            }
        }
        return true;
	}

	/**
	 * Uses mode 2, so the Mac branch sets resource info rather than replacing it.
	 */
	public static void applyPermissions( RestoreContext context, LinkRestoreInfo info, boolean isOnlineRestore, long parseLong, boolean unused, boolean syncVerify ) {
		applyPermissionsWithMode(context, info, isOnlineRestore,parseLong,unused ,syncVerify, (byte) 2);
	}

	public static void applyPermissionsWithMode( RestoreContext context, LinkRestoreInfo info, boolean isOnlineRestore, long parseLong, boolean unused, boolean syncVerify, byte mode) 
	{
		// Outside resource mode, permissions are applied only when overwriteAll is set.
		if (!AppConfig.resourceMode)
			if (!context.overwriteAll)
				return;

		String sourcePath = info.getSourcePath();
		String info2 = info.getTargetPath();
        String permission = info.getPermissionInfo();

        // The string needs at least "OS=" plus a three-letter type, which means six characters.
        // Shorter or null strings are ignored.
        if( ( permission == null ) || ( permission.length() < "OS=".length()+3 ) ) {
            return;
        }

        // Permissions are applied only when source and target paths end in the same name. For one
        // backup set type this check always passes.
        if( !RestoreFileTask2.isSameTarget( context.backupSet, sourcePath, info2 ) ) {
            return;
        }

        int idx1 = permission.indexOf( "OS=" );
        int idx2 = idx1 +"OS=".length();
        if(permission.length() < idx2+3) {
            return;
        }

		// The three letters after "OS=" choose the branch: WIN, LIN or MAC. Any other value does
		// nothing.
		String osType = permission.substring( idx2, idx2+3 );

        if( "WIN".equals( osType ) ) {
            if(context.fileSystem == null) {
                String failMsg = context.messages.getMessage( "BS_FPERMIT_SET_PERMISSION_FAIL", info2 );
                if( AppConfig.resourceMode ) {
                    failMsg = context.messages.getMessage( "BS_FPERMIT_SET_RESOURCE_FAIL", info2 );
                }
                context.ui.logError( failMsg );

                return;
            }

            try {
	            int efsIndex = permission.indexOf("EFS=");
	            // Text between "EFS=" and "OS=" is decoded with ByteEncoder and written through
	            // the stream FileOutputOpener opens for the target. Failures while writing are
	            // ignored.
	            if(efsIndex != -1) {
	                String efs = permission.substring(efsIndex + "EFS=".length(),
	                                                             idx1);
	                if( !"".equals( efs ) ) {
	                    byte arMacInfo[] = ByteEncoder.decode(efs);
	                    OutputStream os = null;

						try
	                    {
	                    	os = FileOutputOpener.openStream(info2, true);
	                    	os.write(arMacInfo);
	                    }
	                    catch (Exception e)
	                    {
	                    }
	                    finally
	                    {
	                        if (os != null)
	                            os.close();
	                    }
	                }
	            }
                int fileAttrStrIdx = permission.indexOf("ATTR=")+ "ATTR=".length();
                int secuDescriptorIdx = permission.indexOf("SD=");

                if(fileAttrStrIdx < 0 || secuDescriptorIdx<0) {
                    return;
                }

                // The attribute number sits between "ATTR=" and "SD=", and the security descriptor
                // runs from after "SD=" to the end. Example: "OS=WINATTR=32SD=xyz" gives attribute
                // 32 and descriptor "xyz".
                String fileAttrStr = permission.substring(fileAttrStrIdx
                    , secuDescriptorIdx);
                String secuDescript = permission.substring(secuDescriptorIdx
                    + "SD=".length());

                int fileAttr = 0;
                if( ( fileAttrStr != null ) && !"".equals( fileAttrStr ) ) {
                    fileAttr = Integer.parseInt( fileAttrStr );
                }

                String fileSD = "";
                if(context.fileSystem != null) {
                    fileSD = context.fileSystem.getWinSecurityDescriptor(info2, context.winContext);
                }
                int fileLocalAttributes = 0;
                if(context.fileSystem != null) {
                    fileLocalAttributes = context.fileSystem.getFileAttr(info2);
                }

                // Applied only when a descriptor is present and the attribute is nonzero. If the
                // stored values already match the file, only a same-permission message is logged.
                if ((context.fileSystem != null) &&
                    !"".equals(secuDescript)  &&
                    0        != fileAttr) {
					if (isSameSecurityDescriptor( fileSD, secuDescript ) && fileLocalAttributes == fileAttr)
					{
                        String sameMsg = context.messages.getMessage("BS_SAME_PERMISSION_FOUND", info2);
                        if (isOnlineRestore)
                            sameMsg = context.messages.getMessage("ONLINE_RESTORE_CMD_SAME_FILE_MSG", info2);
                        context.ui.logInfo(sameMsg);
                        context.ui.updateProgress(sameMsg, "", -1);
                        return;
                    }

                    String msg = context.messages.getMessage("BS_FPERMIT_SET_PERMISSION");

                    String msg0 = context.messages.getMessage( context.messages.getMessage( "BS_GENERAL_MSG_WITH_SYMBOL", msg ) );
                    context.ui.logInfo( context.messages.getMessage("BS_GENERAL_MSG", msg0, info2) );
                    context.ui.updateProgress( msg0, info2, -1 );

                    // A target that equals a drive returned by DriveUtil.listDrives gets only the
                    // descriptor, without the attribute bits.
                    if (RestoreFileTask2.isInExcludedList(info2)) {
                        context.fileSystem.setSecurityDescriptor( info2 , secuDescript );
                    }
                    else {
                        context.fileSystem.setFileAttrWithSecurityDescriptor( info2 , secuDescript , fileAttr );
                    }
                }
			}
			catch (Exception e)
			{
		        // Any Windows permission failure is logged as a warning and does not stop the
		        // restore.
		        String msg = context.messages.getMessage("BS_FPERMIT_SET_PERMISSION_FAIL", info2);
		        context.ui.logWarning( msg );
                context.ui.updateProgress( msg, "", -1 );
		        if (traceEnabled)
		        	e.printStackTrace();
			}
		}

        else if( "LIN".equals( osType ) ) {
            if(context.storage == null) {

                String failMsg = context.messages.getMessage( "BS_FPERMIT_SET_PERMISSION_FAIL", info2 );
                if( AppConfig.resourceMode ) {
                    failMsg = context.messages.getMessage( "BS_FPERMIT_SET_RESOURCE_FAIL", info2 );
                }
                context.ui.logError( failMsg );

                return;
            }

            try {
    			// Expected layout is "GID=<n>UID=<n>SD=<mode>" with an optional "SC=<context>".
    			// Example: "OS=LINGID=100UID=1000SD=420SC=ctx" gives gid 100, uid 1000, mode 420
    			// (parsed as decimal) and context "ctx".
    			int guidIdx = permission.indexOf("GID=")
                    + "GID=".length();
    			int uidIdx = permission.indexOf("UID=")
                    + "UID=".length();
                int permissionIdx = permission.indexOf("SD=")
                    + "SD=".length();
    			if (guidIdx < 0 || uidIdx < 0 || permissionIdx < 0)
    				return;

    			String strGUID = permission.substring(guidIdx, permission.indexOf("UID="));
				int iGUID = 0;
				if (strGUID != null && !"".equals(strGUID))
					iGUID = Integer.parseInt(strGUID);

    			String strUID = permission.substring(uidIdx, permission.indexOf("SD="));
				int iUID = 0;
				if (strUID != null && !"".equals(strUID))
					iUID = Integer.parseInt(strUID);

                // optional security context after "SC="
                int secIdx2 = permission.indexOf("SC=");
                String strContext = "";
    			if (secIdx2 > 0)
                {
                    strContext = permission.substring(secIdx2 + "SC=".length());
    			    // The context is cut off before the mode is read, so the mode text stops at
    			    // "SC=".
    			    permission = permission.substring(0, secIdx2);
                }

    			String strMode = permission.substring(permissionIdx);
				int iMode = 0;
				if (strMode != null && !"".equals(strMode))
					iMode = Integer.parseInt(strMode);


    			String sOldContext = "";
    			sOldContext = context.storage.getSecurityContext(info2);
    			int iOldGUID = 0;
    			if (context.storage != null)
    				iOldGUID = context.storage.getGUID(info2);

    			int iOldUID = 0;
    			if (context.storage != null)
    				iOldUID = context.storage.getUID(info2);

    			int iOldMode = 0;
    			if (context.storage != null)
    				iOldMode = context.storage.getMode(info2);

    			// The security context needs setting only when one was stored and it differs from
    			// the file's current context.
    			boolean noNeedSetContext = false;
    			if (context.storage == null)
    				noNeedSetContext = true;
    			if ("".equals(strContext))
    				noNeedSetContext = true;
    			else if (sOldContext.equals(strContext))
    				noNeedSetContext = true;

    			// If uid, gid and mode all match and no context change is needed, only a
    			// same-permission message is logged.
    			if (iGUID == context.storage.getGUID(info2)
                    && iUID == context.storage.getUID(info2)
    				&& iMode == context.storage.getMode(info2) && noNeedSetContext) {
                    String sameMsg = context.messages.getMessage("BS_SAME_PERMISSION_FOUND", info2);
                    if (isOnlineRestore)
                        sameMsg = context.messages.getMessage("ONLINE_RESTORE_CMD_SAME_FILE_MSG", info2);
                    context.ui.logInfo(sameMsg);
                    context.ui.updateProgress(sameMsg, "", -1);
                    return;
                }

                String msg = context.messages.getMessage( "BS_FPERMIT_SET_PERMISSION" );

	            String msg0 = context.messages.getMessage( context.messages.getMessage( "BS_GENERAL_MSG_WITH_SYMBOL", msg ) );
			    context.ui.logInfo( context.messages.getMessage("BS_GENERAL_MSG",
	                msg0, info2) );
			    context.ui.updateProgress(msg0, info2, -1);

                // Ownership and mode are written only when at least one of them differs. The
                // context is handled separately below.
                if( iGUID != iOldGUID || iUID != iOldUID || iMode != iOldMode) {
	                context.storage.setFileModePermission(info2, iUID, iGUID, iMode);
	            }
 	            if (!"".equals(strContext))
 	            {
 	                if (!sOldContext.equals(strContext))
 	                {
 	                    context.storage.setSecurityContext( info2 , strContext );
 	                }
 	            }
            }
            catch (Exception e)
            {
		        String msg = context.messages.getMessage("BS_FPERMIT_SET_PERMISSION_FAIL", info2);
		        context.ui.logWarning( msg );
                context.ui.updateProgress( msg, "", -1 );
		        if (traceEnabled)
		        	e.printStackTrace();
            }
		}
		else if( "MAC".equals( osType ) ) {
            if(context.settings == null) {

                String failMsg = context.messages.getMessage( "BS_FPERMIT_SET_PERMISSION_FAIL", info2 );
                if( AppConfig.resourceMode ) {
                    String resourceFailMsg = context.messages.getMessage("BS_FPERMIT_SET_RESOURCE_FAIL", info2);
                    context.ui.logError( resourceFailMsg );
                } else {
                    context.ui.logError( failMsg );
                }

                return;
            }

            try {
                // Mac resource info is the text between "INFO=" and "FORK=". It is compared with
                // the file's current resource info after both are decoded.
                int macInfoIdx = permission.indexOf("INFO=")
                    + "INFO=".length();
				int macForkIdx = permission.indexOf("FORK=");
                if(macInfoIdx < 0 || macForkIdx < 0) {
                    return;
                }

                String macInfoStr = permission.substring(macInfoIdx, macForkIdx);

                String fileResource = "";
                fileResource = context.settings.getResourceInfo(info2);
                if (isSameResourceInfo(context, fileResource, macInfoStr, syncVerify)) {
                    String sameMsg = context.messages.getMessage("BS_SAME_RESOURCE_FOUND", info2);
                    if (isOnlineRestore)
                        sameMsg = context.messages.getMessage("ONLINE_RESTORE_CMD_SAME_FILE_MSG", info2);
                    context.ui.logInfo(sameMsg);
                    context.ui.updateProgress(sameMsg, "", -1);
                    return;
                }

                String msg = context.messages.getMessage("BS_FRESOURCE_SET_RESOURCE");
                context.ui.logInfo( context.messages.getMessage("BS_GENERAL_MSG", msg, info2) );
                context.ui.updateProgress( msg, info2, -1 );

                // An empty stored info string stops here, after the set-resource message has
                // already been logged.
                if ("".equals(macInfoStr) && macInfoStr != null)
                	return;

				// Mode 49 replaces the existing resource info; any other mode sets it.
				if (mode != 49) 
				{
	                // set info
                    context.settings.setResourceInfo( info2 , macInfoStr );
                 }
                else    //this is overwrite
                {
                	context.settings.replaceResourceInfo(info2, macInfoStr);
                }
            }
            catch (UtilException ex)
            {
                // In resource mode the exception's own message plus the path is logged. Otherwise
                // a generic resource failure is reported on both the log and the progress line.
                if( AppConfig.resourceMode ) {
                    String msgMac = ex.getMessage() + info2;
                    context.ui.logWarning(msgMac);
                }
			    else {
		            String msg = context.messages.getMessage("BS_FPERMIT_SET_RESOURCE_FAIL", info2);
			        context.ui.logWarning( msg );
	                context.ui.updateProgress( msg, "", -1 );
                }
            } catch (Exception e) {
                String msg = context.messages.getMessage("BS_FPERMIT_SET_RESOURCE_FAIL", info2);
                context.ui.logWarning( msg );
                context.ui.updateProgress( msg, "", -1 );
                if (traceEnabled)
                    e.printStackTrace();
            }
		}
	}

	/**
	 * Compares only the last path component. Example: "/src/a.txt" and "/dst/a.txt" count as the
	 * same target.
	 */
	private static boolean isSameTarget(RestoreFileSet backupSet, String a,
	    String b) {
        if( "Microsoft Windows Virtualization".equals( backupSet.getType() ) ) {
			return true;
		}

		File zipFile = new File(a);
		File org = new File(b);

		if (zipFile.getName().equals(org.getName()))
		    return true;

		return false;
	}

	private static boolean isSameSecurityDescriptor( String a, String b) {
	    /* not a strict comparison: two descriptors also count as the same
	     * when their UTF-8 lengths differ by exactly the length of "AI"
	     */

        if( a.equals( b ) )
		{
            return true;
        }
		else {
            try {
                int aBinLen = a.getBytes("UTF8").length;
                int bBinLen = b.getBytes("UTF8").length;
                String AIName = "AI";
				// Example: descriptors of 3 and 5 UTF-8 bytes differ by 2, the length of "AI", so
				// they count as the same. Two different descriptors of equal length differ by 0
				// and do not.
				if( Math.abs( aBinLen - bBinLen) != AIName.getBytes("UTF8").length)
				{
                    return false;
                }
            }
            catch(UnsupportedEncodingException e) {
                return false;
            }
        }

        return true;
    }

	/**
	 * False when there are no settings or when either string fails to decode. Otherwise MacUtil
	 * compares the decoded bytes, taking the sync-verify flag into account.
	 */
	private static boolean isSameResourceInfo(RestoreContext context, String a,
	    String b, boolean isSyncVerify) {
	    if(context.settings == null) {
            return false;
        }
        try {
            byte[] resourceA = ByteEncoder.decode(a);
			byte[] resourceB = ByteEncoder.decode(b);

			return MacUtil.isInfoEqual( resourceA, resourceB, isSyncVerify);
        }
        catch(Exception e) {
            return false;
        }
    }

    /**
     * True only for an exact string match with one of the drives that DriveUtil lists.
     */
    private static boolean isInExcludedList(String path) {
        String[] excludeList = DriveUtil.listDrives();
        for( int i = 0; i < excludeList.length; ++i ) {
            if(path.equals( excludeList[i] ))
                return true;
        }
        return false;
    }

    /**
     * Returned to other tasks' conflictsWith, so it must stay the same path this task restores.
     */
    public String getName2() {
        return path;
    }

    public String getJobName() {
        return restoreJobId;
    }

    /**
     * File system object types that use direct output write to the target's absolute path through
     * FileOutputOpener. Other types write to a RestoreOutputStream on the target, or to the source
     * task's own stream when there is no target. Any failure is rethrown as a UtilException with
     * the original message.
     */
    public OutputStream openOutputStream() throws UtilException,IOException {
        try {
            OutputStream os = null;

            if(BackupFile.usesDirectOutput(fileInfo.getFileSystemObjectType())) {
                os = FileOutputOpener.open(this.targetFile.getAbsolutePath() );
            }
            else {
                os = (targetFile != null) ? RestoreOutputStream.open(this.targetFile.getPath() ) : source.openOutputStream();

            }

            return os;
        }
        catch(Exception e) {
            throw new UtilException( e.getMessage() );
        }
    }

	/**
	 * Called by saveFile at end of stream. Totals are updated only when there is a final file to
	 * move to.
	 */
	protected void notifyFinished()
	{
		if (this.finalFile != null)
		{
			context3.updateTotals(true, true, 0L, 0L);
		}
	}
}
