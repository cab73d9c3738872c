/*
 * Restores backed-up files from the server: restoreFile sends the job parameters to restoreFile.do
 * through BlockRequestSender, reads a two-byte status, decrypts and decompresses the body and
 * hands it to saveFile. saveFile either untars the stream on the fly for a system backup or writes
 * it to a temporary file beside the target, renaming that file over the target only once the
 * stream ends. Progress goes to the RestoreConfig monitor, and totalRestored is a running byte
 * total shared by every instance. Socket and cipher failures rerun the whole call, and a wrong key
 * makes it ask the user for another. Any throwable, checked or not, leaves restoreFile and
 * saveFile through sneakyThrow.
 */
package com.ixdaria.obc;

import javax.crypto.Cipher;
import com.ixdaria.obc.CipherException;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import com.ixdaria.afc.util.UtilException;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.obc.core.ObcRes;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;

public class GUIRestorer extends AdTask {


    public String getTaskName()
    {
        return null;
    }

    public final String interruptedMessage;

    public final String incorrectKeyMessage;

    private CountingInputStream trackingStream;

    /**
     * 21600000 ms is six hours.
     */
    private final long timeoutMillis = 21600000L;

    public GUIRestorer(BackupContext backupContext, String s, String s1, ServerInfo3 strtlogconstants, RestoreConfig restoreeventsource) {
        super(backupContext);
        interruptedMessage = GUIRestorer.messages.getMessage("USER_INTERRUPTED");
        incorrectKeyMessage = GUIRestorer.messages.getMessage("RESTORER_INCORRECT_KEY");
        listener = new RestoreProgressListener(this);
        windowsUtil = backupContext == null ? null : backupContext.getWindowsUtil();
        IdMapping.debug("GUIRestorer super()", s);
        login = s;
        password = s1;
        strtlog = strtlogconstants;
        progressMonitor = restoreeventsource;
        // Every request URL starts with "/obs/restore/", then the restore prefix, then "5.5/".
        baseUrl = (new StringBuffer()).append("/obs/restore/").append(BackupContext.getPaths().getRestorePrefix()).append("5.5").append("/").toString();
    }

    /**
     * Sends login, password and the restore job id s, and expects the first response line to be
     * exactly "<OK/>". Any other line, including a missing one, becomes an IOException that
     * carries it. The stream is closed in every case.
     */
    public final void endRestore(String s)
            throws IOException {
        String s1 = "<OK/>";
        HashMap hashmap = new HashMap();
        hashmap.put("LOGIN", login);
        hashmap.put("PWD", password);
        hashmap.put("RJOB", s);
        InputStream inputstream = sendRequest((new StringBuffer()).append(baseUrl).append("endRestore.do").toString(), hashmap);
        try {
            String s2 = (new BufferedReader(new InputStreamReader(inputstream))).readLine();
            if (!s1.equals(s2)) {
                String s3 = messages.getMessage("RESTORER_LOG_END_FAILED", "[Restorer.endRestore]", s2);
                throw new IOException(s3);
            }
        } finally {
            inputstream.close();
        }
        return;
    }

    /**
     * The arguments are: s, the restore job; s1, the backup job; s2, the path; s3, the encryption
     * type; s4, the type; s5, the DJOB value; s6, the restore-to path; and s7, the log message. l
     * is the file's size, added to totalRestored when the file is done.
     */
    protected final void restoreFile(String s, String s1, String s2, String s3, File file, Date date, String s4, String s5,
                                     RestoreProcessor restoreprocessor, long l, String s6, String s7) {
        try {
            progressMonitor.addListener(listener);
            HashMap hashmap = new HashMap();
            hashmap.put("LOGIN", login);
            hashmap.put("RJOB", s);
            hashmap.put("PWD", password);
            hashmap.put("BSET", strtlog.getUserName());
            hashmap.put("BJOB", s1);
            hashmap.put("PATH", s2);
            hashmap.put("TYPE", s4);
            // DJOB is sent only when the type is not "F".
            if (!s4.equals("F"))
                hashmap.put("DJOB", s5);
            progressMonitor.fireLogMessage(s7, s6, -1);
            IdMapping.debug("GUIRestorer", login);
            InputStream inputstream = null;
            try {
                inputstream = openRestoreStream(login, hashmap);
                if (inputstream == null)
                    return;
                byte abyte0[] = new byte[2];
                int got = 0;
                // A single read may return fewer bytes, so this loops until both status bytes
                // arrive. If the stream ends early, the missing bytes stay zero, match neither
                // status, and the method returns without saving anything.
                while (got < 2) {
                    int r = inputstream.read(abyte0, got, 2 - got);
                    if (r == -1)
                        break;
                    got += r;
                }
                String s8 = new String(abyte0, "UTF8");
                // Status "01" means the body is an XML error, whose description becomes the
                // exception message; only "00" leads to saving.
                if ("01".equals(s8))
                    throw new Exception(readErrorMessage(inputstream));
                if ("00".equals(s8)) {
                    IdMapping.debugMethod("GUIRestorer", "getFileInputStream", file.getAbsolutePath());
                    inputstream = decryptStream(inputstream, s3, restoreprocessor.getEncryptingKey());
                    saveFile(inputstream, file, date, l, s7, s6);
                }
            }
            catch (UtilException.NotInGZIPFormatException utilexception) {
                if (inputstream != null)
                    inputstream.close();
                if (restoreprocessor.isSkipAll())
                    throw new SkipException("");
                String s9 = restoreprocessor.askEncryptingKeyType();
                if ("EncryptingKeyRequestDialogController.SKIP_TYPE".equals(s9)) {
                    skipped = true;
                    throw new SkipException("");
                }
                // On cancel, a message that mentions GZIP becomes an abort with the incorrect-key
                // message; otherwise the original exception is rethrown.
                if ("EncryptingKeyRequestDialogController.CANCEL_TYPE".equals(s9))
                    if (utilexception.getMessage().toUpperCase().indexOf("GZIP") != -1)
                        throw new AbortException(incorrectKeyMessage);
                    else
                        throw utilexception;
                if ("EncryptingKeyRequestDialogController.SKIP_ALL_TYPE".equals(s9)) {
                    skipped = true;
                    restoreprocessor.setSkipAll(true);
                    throw new SkipException("");
                } else {
                    // retry with the key the user entered
                    restoreprocessor.setEncryptingKey(s9);
                    // Any answer other than the fixed type names is taken as a new key, and the
                    // whole restore is tried again with it.
                    restoreFile(s, s1, s2, s3, file, date, s4, s5, restoreprocessor, l, s6, s7);
                    return;
                }
            }
            catch (SocketException e) {
                if (inputstream != null)
                    inputstream.close();
                // retryCount starts at 0 and is never reset, so an instance retries at most six
                // times in all, whichever of the two exceptions caused each retry.
                if (retryCount > 5)
                    throw e;
                retryCount++;
                restoreFile(s, s1, s2, s3, file, date, s4, s5, restoreprocessor, l, s6, s7);
                return;
            } catch (CipherException e2) {
                if (inputstream != null)
                    inputstream.close();
                if (retryCount > 5)
                    throw e2;
                retryCount++;
                restoreFile(s, s1, s2, s3, file, date, s4, s5, restoreprocessor, l, s6, s7);
                return;
            }
            finally
            {
                if (inputstream != null)
                    inputstream.close();
                progressMonitor.removeListener(listener);
            }
        } catch (Throwable t) {
            // Checked exceptions leave unchanged and undeclared; SkipException and AbortException
            // reach the caller as thrown.
            throw sneakyThrow(t);
        }
    }

    /**
     * Writes the stream for one file; s is the log message, restoreToPath is the path shown in
     * progress, and l is the file's size.
     */
    protected final void saveFile(InputStream i, File file, Date date, long l, String s, String restoreToPath) {
        try {
            byte buf[] = null;
            int n = 0;

            File folder = null;
            int iswrited = 0;
            // The stream is written to "_restore.tmp" in the target's folder, so a partly written
            // file never replaces the target.
            String s2 = "_restore.tmp";
            buf = new byte[4096];
            folder = new File(file.getParent());
            IdMapping.debugMethod("GUIRestorer", "saveFile mkdirs", folder.getAbsolutePath());
            FileUtil.makeDirs(folder, true);
            File file1 = new File(folder, s2);
            int pos = 0;
            long startSkip = 0l;

            // system backups are untarred on the fly into the root backup folder
            if (MswinSystemBackup.isSystemBackup(strtlog.getPassword(), file))
            {
                File zipTargetFolder;
                zipTargetFolder = MswinSystemBackup.getRootBackupFolder(file);

                // Without a root folder there is nowhere to untar to, so the restore fails with
                // the restore-to path in the message.
                if (zipTargetFolder == null) {
                    throw new Exception((new StringBuffer()).append(messages.getMessage("BS_MSWIN_SYSTEM_CANNOT_DETERMINE_UNTAR_DESTINATION")).append("\n").append(restoreToPath).toString());
                }
                UntarOnTheFly nativeUnTar = new UntarOnTheFly(i, 4096, zipTargetFolder, "_restore.tmp",
                        new UntarFileWriter(this, new File(restoreToPath), l), progressMonitor);
                nativeUnTar.untar();
                TaskResult taskresult = nativeUnTar.getResult();
                // A failure inside the untar step is rethrown; on success the file's size is added
                // to the shared total.
                if (taskresult.error != null) {
                    throw taskresult.error;
                } else {
                    totalRestored += l;
                    return;
                }
            }

            try {
                IdMapping.debugMethod("GUIRestorer", "saveFile RestoreOutputStream", file1.getAbsolutePath());
                WindowsFileOutputStream fout = new WindowsFileOutputStream(file1.getAbsolutePath(), 33554432);
                IdMapping.debugMethod("GUIRestorer", "saveFile BufferedOutputStream", file1.getAbsolutePath());
                OutputStream buffer = new BufferedOutputStream(fout, 32768);

                try {
                    while (true) {
                        // The abort flag is checked before each read of up to 4096 bytes, so an
                        // abort takes effect within one block.
                        if (aborted) {
                            throw new AbortException(interruptedMessage);
                        }

                        pos = i.read(buf, 0, buf.length);
                        if (pos == -1) {
                            // iswrited is set only at a clean end of stream; it allows the rename
                            // below, and it stops the finally block from deleting the temporary
                            // file.
                            iswrited = 1;
                            totalRestored += l;
                            break;
                        }

                        buffer.write(buf, 0, pos);

                        // bytes read from the server, less the two-byte status header
                        long mark = trackingStream.getBytesRead() - 2;

                        progressMonitor.fireLogMessage(s, restoreToPath, -1);
                        // The value is the shared total plus this file's server bytes so far: with
                        // totalRestored 1000 and 502 bytes read, mark is 500 and 1500 is reported.
                        // These are bytes before decryption and decompression.
                        progressMonitor.fireFileSkipped(new Long((totalRestored + mark)));

                        int percent;
                        percent = (int) (((float) mark / (float) l) * 100);
                    }
                } finally {
                    if (buffer != null) {
                        buffer.close();
                    }
                }
                if (iswrited != 0) {
                    // An existing target is deleted before the temporary file is renamed onto it,
                    // and the backup's date is then set as its modified time.
                    if (FileUtil.exists(file)) {
                        FileUtil.delete(file);
                    }
                    FileUtil.rename(file1, file);
                    setFileTime(file, date.getTime());
                }
                if (file.getName().equals("_restoreFull.tmp") || file.getName().startsWith("_restoreDelta")) {
                    return;
                }
            } finally {
                // After an abort or an error, the incomplete temporary file is removed.
                if (iswrited == 0 && FileUtil.exists(file1)) {
                    FileUtil.delete(file1);
                }

            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * A null cipher means no encryption, and the stream is only gunzipped; otherwise it is
     * decrypted and then decompressed. The declared NotInGZIPFormatException is what restoreFile
     * treats as a wrong key.
     */
    protected final InputStream decryptStream(InputStream inputstream, String encrytoption, String encryptingKey)
            throws NoSuchPaddingException, UtilException.NotInGZIPFormatException, ErrorDetail, IOException, InvalidKeyException, NoSuchAlgorithmException {
        FilterInputStream decryptstream = null;
        EncryptionSettings encSet = new EncryptionSettings();
        encSet.setEncryptingKey(encryptingKey);
        encSet.setEncryptionType(encrytoption);
        Cipher cipher = encSet.createCipher();
        if (cipher != null) {
            CipherInputStream cipherStream = new CipherInputStream(inputstream, cipher);
            decryptstream = GZipStreamFactory.getDecompressInstance(new BufferedInputStream(cipherStream, 4096));
        } else {
            decryptstream = new TolerantGZIPInputStream(inputstream);
        }
        return new BufferedInputStream(decryptstream, 4096);
    }

    /**
     * The first argument is URL-encoded into the u parameter; restoreFile passes the login. The
     * returned CountingInputStream is also stored in trackingStream, which saveFile reads for
     * progress, so this call must come before saveFile.
     */
    protected final InputStream openRestoreStream(String pwd, HashMap params)
            throws AbortException, IOException {
        String s1 = (new StringBuffer()).append(baseUrl).append("restoreFile.do").append("?u=").append(UrlCodec.encode(pwd)).toString();
        IdMapping.debug("GUIRestorer", s1);
        BlockRequestSender blockrequestsender = new BlockRequestSender(this, s1, params);
        InputStream inputstream = blockrequestsender.getInputStreamWithRetry(progressMonitor);
        trackingStream = new CountingInputStream(inputstream);

        return trackingStream;
    }

    /**
     * A failure to set the time is logged as a warning instead of thrown, so the restored file is
     * kept.
     */
    protected final void setFileTime(File file, long l) {
        try {
            FileUtil.setLastModified(file, l);
        } catch (Exception exception) {
            progressMonitor.fireLogWarn(exception);
        }
    }

    /**
     * Expects the document's first element to be tagged "Err", and returns the description of that
     * element's first child.
     */
    private final String readErrorMessage(InputStream inputstream)
            throws UnspecifiedException {
        XmlDecoder decoder = new XmlDecoder();
        ConfigSource errorObject = (ConfigSource) XmlDecoder.parseInputStream(inputstream).getNames().nextElement();
        XmlDecoder.checkTagName(errorObject, "Err");
        ConfigSource f = (ConfigSource) errorObject.getNames().nextElement();
        return f.getDescription();
    }

    static final Sleeper getSleeper(GUIRestorer restorer) {
        return restorer.buffer;
    }

    static final CountingInputStream getTrackingStream(GUIRestorer restorer) {
        return restorer.trackingStream;
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Static and never reset here, so it accumulates over every GUIRestorer in the process.
     */
    public static long totalRestored;
    public static final ObcRes messages = BackupContext.getObcRes();

    /**
     * Public flag polled by saveFile's copy loop; setting it ends the copy with an AbortException.
     */
    public boolean aborted = false;
    private String login;
    private String password;

    protected RestoreConfig progressMonitor;
    private Sleeper buffer = new Sleeper();

    public String baseUrl;
    private WindowsUtil windowsUtil = null;
    /**
     * Set when the user chooses skip or skip-all for a file.
     */
    private boolean skipped = false;
    private ServerInfo3 strtlog;
    private int retryCount = 0;
    private ProgressListener listener;
}
