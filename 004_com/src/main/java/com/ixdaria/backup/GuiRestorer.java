/*
 * Downloads backed-up files from a remote restore service and writes them to disk, as the base for
 * concrete restorers. restoreFile posts one file request through openRestoreStream and reads a
 * two-byte status. On success it wraps the response in a decrypting stream from
 * openDecryptedStream, and saveFile then copies it into a temporary file that replaces the target
 * once the stream ends. A wrong encrypting key shows up as a gzip format error, which leads to a
 * prompt to skip, cancel or retry with a new key. Progress goes to the job listener through the
 * shared counting stream and the static bytesRestored total, and endRestore closes the restore job
 * on the server.
 */
package com.ixdaria.backup;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import com.ixdaria.afc.util.UtilException;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.CountingInputStream;
import com.ixdaria.encryptedio.BackupSetting;
import com.ixdaria.encryptedio.CryptoException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;

import lombok.SneakyThrows;

/**
 * <p>
 * Title: GuiRestorer
 * </p>
 * <p>
 * Description: Restores files of backups through the version 5.5 restore API.
 * </p>
 * 
 */
public abstract class GuiRestorer extends AbstractRemoteRequest
{
    protected static final ObcRes res = ObcConfig.getRes();

    protected final String userInterruptedMsg = res.getMessage("USER_INTERRUPTED");

    protected final String incorrectKeyMsg = res.getMessage("RESTORER_INCORRECT_KEY");

    /**
     * Built in the constructor as "/obs/restore/" plus the platform URL segment plus "5.5/", and
     * every request URL appends an action name to it.
     */
    public String baseUrl;

    /**
     * Checked before each read in saveFile; when it is true, the copy stops, its temp file is
     * deleted and the interrupted message is thrown.
     */
    public boolean cancelled = false;

    private String login;

    private String password;

    protected JobListener progressListener;

    /**
     * Used to wait 500 ms between failed read retries in saveFile.
     */
    private PauseGate sleeper = new PauseGate();

    /**
     * Replaced by each openRestoreStream call, so it refers to the latest response; saveFile reads
     * its count, so a stream must be opened before saveFile runs.
     */
    private CountingInputStream countingStream;

    /**
     * Static, so the running total is shared by every restorer in the process; saveFile adds each
     * saved file's declared size when it is done and uses the total as the base for live byte
     * updates.
     */
    public static long bytesRestored = 0;

    // Registered with the job listener while a file is being saved
    private RestoreListener progressHandler = new RestoreProgressHandler(this);

    // Whether at least one file was skipped because of an encrypting key error.
    private boolean skipped = false;

    private BackupSetInfo backupSet;

    private static WindowsUtil windowsUtil = null;
    
    /**
     * WindowsUtil is created only on Windows; if that fails the field stays null, and
     * setFileTimestamp then leaves timestamps unchanged there.
     */
    static
    {
        if ( PlatformFlags.isWindows )
        {
            try
            {
                windowsUtil = new WindowsUtil();
            }
            catch (Throwable e)
            {
                if ( Log.debugEnabled )
                {
                    e.printStackTrace();
                }
            }
        }
    }
    
    public GuiRestorer(ObcConfig obc, String login, String password, BackupSetInfo backupSet, JobListener progressListener)
    {
        super(obc);
        Log.debugTag("GUIRestorer super()", login);
        this.login = login;
        this.password = password;
        this.backupSet = backupSet;
        this.progressListener = progressListener;
        baseUrl = "/" + "obs" + "/restore/" 
                + ObcConfig.getPlatform().getUrlSegment() 
                + "5.5" + "/";
    }

    /**
     * Posts the login, password and restore job id to endRestore.do and accepts only a first
     * response line exactly equal to "<OK/>"; any other line, or an empty body that gives null,
     * becomes an IOException carrying the response.
     */
    public final void endRestore(String rjob) throws IOException
    {
        HashMap reqParams = new HashMap();

        // parameters to be sent to the user action
        reqParams.put("LOGIN", login);
        reqParams.put("PWD", password);
        reqParams.put("RJOB", rjob);

        String urlString = baseUrl + "endRestore.do";

        // sendPost returns the response stream; only its first line is read.
        InputStream result = sendPost(urlString, reqParams);

        try
        {
            String response = new BufferedReader(new InputStreamReader(result)).readLine();

            if ( !"<OK/>".equals(response) )
            {
                String errMsg = res.getMessageWithArgs("RESTORER_LOG_END_FAILED", "[Restorer.endRestore]", response);
                throw new IOException(errMsg);
            }
        }
        finally
        {
            result.close();
        }
    }

    /**
     * Lombok's SneakyThrows lets checked exceptions from the request, decryption and save steps
     * propagate without a throws clause.
     */
    @SneakyThrows
    protected final void restoreFile(String rjob, String bjob, String path, String settings, File outputFile, Date bMetafileTimestamp, String fileName, String delta,
            RestoreJob job, long fileSize)
    {
        HashMap reqParams = new HashMap();

        // parameters to be sent to the user action
        reqParams.put("LOGIN", login);
        reqParams.put("RJOB", rjob);
        reqParams.put("PWD", password);
        reqParams.put("BSET", backupSet.getId());
        reqParams.put("BJOB", bjob);
        reqParams.put("PATH", path);
        reqParams.put("TYPE", fileName);

        // Only a type other than "F" sends the DJOB parameter, which carries the delta argument.
        if ( !fileName.equals("F") )
        {
            reqParams.put("DJOB", delta);
        }

        Log.debugTag("GUIRestorer", login);

        InputStream result = openRestoreStream(login, reqParams);
        // The response starts with a two-character status. The loop keeps reading because one read
        // may return a single byte, and it stops early only at end of stream.
        byte[] statusCode = new byte[2];
        int got = 0;
        while (got < 2)
        {
            int r = result.read(statusCode, got, 2 - got);
            if (r == -1)
                break;
            got += r;
        }
        String sc = new String(statusCode, "UTF8");

        try
        {
            // "01" means the body holds an XML error whose text becomes the exception message, and
            // "00" means file content follows; any other status ends the call without writing
            // anything.
            if ( "01".equals(sc) )
            {
                throw new Exception(getErrorReason(result));
            }
            else if ( "00".equals(sc) )
            {
                Log.debugMethod("GUIRestorer", "getFileInputStream", outputFile.getAbsolutePath());
                // The key comes from the job, so a retry after setEncryptingKey uses the new key.
                result = openDecryptedStream(result, settings, job.getEncryptingKey());
                saveFile(result, outputFile, bMetafileTimestamp, fileSize);
            }
        }
        catch (UtilException.NotInGZIPFormatException encryptKeyE)
        {
            if ( result != null )
                result.close();

            // skip all encrypting key errors was chosen before
            if ( job.isSkipAll() )
            {
                throw new BackupException2(res.getMessageWithArg("RESTORE_ENCRYPT_SKIP", outputFile.getAbsolutePath()));
            }

            // The dialog answer is one of the three action strings below or, failing those, the
            // newly entered key.
            String action = job.promptEncryptingKey();
            if ( "EncryptingKeyRequestDialogController.SKIP_TYPE".equals(action) )
            {
                skipped = true;
                throw new BackupException2(res.getMessageWithArg("RESTORE_ENCRYPT_SKIP", outputFile.getAbsolutePath()));
            }
            else if ( "EncryptingKeyRequestDialogController.CANCEL_TYPE".equals(action) )
            {
                // On cancel, a gzip-related message is turned into the incorrect-key error and
                // anything else is rethrown as it is.
                if ( encryptKeyE.getMessage().toUpperCase().indexOf("GZIP") != -1 )
                {
                    throw new ObcException(incorrectKeyMsg);
                }
                else
                {
                    throw encryptKeyE;
                }
            }
            else if ( "EncryptingKeyRequestDialogController.SKIP_ALL_TYPE".equals(action) )
            {
                skipped = true;
                job.setSkipAll(true);
                throw new BackupException2(res.getMessageWithArg("RESTORE_ENCRYPT_SKIP", outputFile.getAbsolutePath()));
            }
            else
            {
                // retry restore file with user input encrypting key
                job.setEncryptingKey(action);
                // Retries recursively with a fresh request, since the old response was closed
                // above; each wrong key leads to another prompt until the user skips, cancels or
                // enters a working key.
                restoreFile(rjob, bjob, path, settings, outputFile, bMetafileTimestamp, fileName, delta, job, fileSize);
            }
        }
        finally
        {
            if ( result != null )
            {
                result.close();
            }
        }
    }

    @SneakyThrows
    protected final void saveFile(InputStream result, File outputFile, Date bMetafileTimestamp, long fileSize)
    {
        OutputStream outputStream = null;
        // The handler is registered for the whole save and removed in the outer finally, which
        // also runs on the early return and on errors.
        progressListener.addRestoreListener(progressHandler);
        try
        {
            String tempName = "_restore.tmp";

            byte[] buffer = new byte[4096];

            // The target's parent directories are created first, since the temp file lives beside
            // the target.
            File fl = new File(outputFile.getParent());
            Log.debugMethod("GUIRestorer", "saveFile mkdirs", fl.getAbsolutePath());
            FileUtil.makeDirectoriesRecursive(fl, true);

            // Every download goes to a temp file named "_restore.tmp" in the target directory, so
            // a partial download never overwrites the existing target.
            fl = new File(fl, "_restore.tmp");

            long sinceUpdate = 0;

            boolean restoreCompleted = false;
            
            // Ordinary files are copied from the stream to the temp file, while files under a
            // Windows system backup directory take the untar branch below.
            if (!WindowsSystemBackup.isSystemBackupDir(backupSet.getType(), outputFile))
            {
	            Log.debugMethod("GUIRestorer", "saveFile RestoreOutputStream", fl.getAbsolutePath());
	            outputStream = new PreallocatedFileOutputStream(fl.getAbsolutePath(), 33554432);
	
	            Log.debugMethod("GUIRestorer", "saveFile BufferedOutputStream", fl.getAbsolutePath());
	            outputStream = new BufferedOutputStream(outputStream, 32768);
	        	
                int errCount = 0; // For read retries.

                try
                {
	                while (true)
	                {
	                    if ( cancelled )
	                    {
	                        outputStream.close();
	                        if ( FileUtil.exists(fl) )
	                            FileUtil.delete(fl);
	                        throw new ObcException(userInterruptedMsg);
	                    }

	                    try
	                    {
	                        int read = result.read(buffer, 0, 4096);
	
	                        if ( read == -1 )
	                        { // End of stream reached
	                            restoreCompleted = true;
	                            break;
	                        }
	
	                        outputStream.write(buffer, 0, read);
	                        long tmp = countingStream.getBytesRead();
	                        // countingStream counts raw response bytes, including the two status
	                        // bytes read in restoreFile, so subtracting 2 gives the payload bytes
	                        // consumed so far; this measures encrypted, compressed input rather
	                        // than bytes written.
	                        sinceUpdate = tmp - 2;
	                        progressListener.updateBytesRestored(new Long(bytesRestored + sinceUpdate));
	
	                        // For example, 1,000 payload bytes of a 4,000-byte file give 25. With
	                        // fileSize 0 the float division yields NaN or infinity, which the int
	                        // cast turns into 0 or Integer.MAX_VALUE.
	                        int percentage = (int) ( ( (float) sinceUpdate / fileSize ) * 100 );
	                        progressListener.updateProgress(res.getMessageWithArg("BS_GENERAL_MSG_WITH_SYMBOL", res.getMessage("BS_RESTORE_FILE")), outputFile.getAbsolutePath(), percentage);
	                    }
	                    catch (Exception e)
	                    {
	                        // Key errors are not retried here; they go straight to restoreFile's
	                        // prompt.
	                        if ( e instanceof UtilException.NotInGZIPFormatException )
	                        {
	                            throw e;
	                        }
	
	                        // Retry failed reads up to 100 times before giving up
	                        if ( errCount > 100 )
	                        {
	                            // Reached on the failure after errCount hits 101. The temp file is
	                            // removed and the read error is thrown.
	                            outputStream.close();
	                            if ( FileUtil.exists(fl) )
	                                FileUtil.delete(fl);
	                            throw e;
	                        }
	                        else
	                        {
	                            // errCount is never reset, so the limit counts every failed read
	                            // of this file, not just consecutive ones, and each failure waits
	                            // 500 ms before the next attempt.
	                            errCount++;
	                            sleeper.await(500L);
	                            continue;
	                        }
	                    } // End catch
	                } // End while
                }
                finally
                {
                    if ( outputStream != null )
                    {
                    	outputStream.close();
                    }
                }

                // Only a stream read to its end replaces the target: an existing target is
                // deleted, the temp file is renamed onto it, and the stored backup timestamp is
                // applied.
                if ( restoreCompleted )
                {
                    if ( FileUtil.exists(outputFile) )
                        FileUtil.delete(outputFile);

                    FileUtil.rename(fl, outputFile);

                    setFileTimestamp(outputFile, bMetafileTimestamp.getTime());
                }
                else
                {
                    FileUtil.delete(fl);
                }
                
                // The return skips the total update below, while the outer finally still
                // unregisters the listener.
                if (outputFile.getName().equals("_restoreFull.tmp") || outputFile.getName().startsWith("_restoreDelta"))
                {
                	// Full/delta temporary files are not counted as restored bytes
                    return;
                }
            }
            else
            {
				// System backup files are extracted directly into the image backup directory
				File imageBackupDir = WindowsSystemBackup.getImageBackupDir(outputFile);
				if (imageBackupDir == null)
				{
					throw new Exception(res.getMessage("BS_MSWIN_SYSTEM_CANNOT_DETERMINE_UNTAR_DESTINATION") + "\n" + outputFile.getAbsolutePath());
				}

				// The untar worker reads the response itself, reuses the "_restore.tmp" name, and
				// reports progress through a RestoreFileProgress tied to this restorer and the
				// target.
				UntarWorker untarWorker = new UntarWorker(result, 4096, 
						imageBackupDir, "_restore.tmp", 
						new RestoreFileProgress(this, outputFile, fileSize),
						progressListener);

				untarWorker.untar();
				
				// Errors recorded in the worker's result are rethrown here so the caller sees
				// them.
				ExecutionResult execResult = untarWorker.getResult();
				if (execResult.error != null)
				{
					throw execResult.error;
				}
            }
            
            // Add file length to bytesRestored
            bytesRestored += fileSize;
        }
        finally
        {
        	progressListener.removeRestoreListener(progressHandler);
        }
    }

    /**
     * Reads the response stream as the backup engine stores a file (its blocks decrypted, when the
     * file's crypto string names a cipher, and decompressed) with the engine's own reader. The
     * first block is read here, so a wrong key comes out as the gzip format error.
     */
    protected final InputStream openDecryptedStream(InputStream result, String algorithm, String encryptingKey) throws NoSuchPaddingException,
            UtilException.NotInGZIPFormatException, BackupSettingException, IOException, InvalidKeyException, NoSuchAlgorithmException, CryptoException
    {
        BackupSetting setting = new BackupSetting();
        setting.setCrypto(algorithm);
        setting.setEncryptKey(encryptingKey);
        InputStream in = setting.getDecryptedStream(result, 4096);
        // The one-byte probe forces the first block through decryption and decompression, and
        // reset then returns that byte so saveFile still reads the content from its start.
        in.mark(1);
        try
        {
            in.read();
        }
        catch (IOException e)
        {
            // The engine reports a bad format as an IOException with this message, which is turned
            // into the typed exception that restoreFile catches for key prompting.
            if ( "NotInGZipFormat".equals(e.getMessage()) )
                throw new UtilException.NotInGZIPFormatException();
            throw e;
        }
        in.reset();
        return in;
    }
    
    /**
     * Sends the restore request and wraps the response in a byte-counting stream.
     */
    protected final InputStream openRestoreStream(String login, HashMap reqParams) throws IOException
    {
        // The login is also URL-encoded into the query string, besides being sent as a POST
        // parameter.
        String urlStr = baseUrl + "restoreFile.do" + "?u=" + UrlCodec.encode(login);
        Log.debugTag("GUIRestorer", urlStr);
        InputStream stream = sendPost(urlStr, reqParams);
        
        // Each call replaces the shared counting stream that saveFile and getCountingStream read.
        countingStream = new CountingInputStream(stream);
        
        return countingStream;
    }
    
    protected final void setFileTimestamp(File file, long timestamp)
    {
        // Set the timestamp on the restored file
        try
        {
            // Failures are passed to the job listener as errors, so a timestamp that cannot be set
            // does not abort the restore.
            if ( PlatformFlags.isWindows )
            {
            	if (windowsUtil != null)
            	{
            		windowsUtil.setLastModified(file.getAbsolutePath(), timestamp);
            	}
            }
            else
            {
                // Other platforms call File.setLastModified through reflection.
                java.lang.reflect.Method m = file.getClass().getMethod("setLastModified", new Class[] { long.class });
                m.invoke(file, new Object[] { new Long(timestamp) });
            }
        }
        catch (Exception e)
        {
            progressListener.reportError(e);
        }
    }

    // Read error message from the input stream
    private final String getErrorReason(InputStream in) throws GeneralBackupException
    {
        XmlDecoderHelper helper = new XmlDecoderHelper();
        // Takes the XML root's first child, has checkTagName check it against "Err", and returns
        // the text of that element's first child.
        ChecksumEntry errElement = (ChecksumEntry) XmlDecoderHelper.parse(in).getChildren().nextElement();
        XmlDecoderHelper.checkTagName(errElement, "Err");

        return ( (ChecksumEntry) errElement.getChildren().nextElement() ).getText();
    }

    /**
     * Returns true if at least one file was skipped because of an encrypting key error.
     */
    public final boolean isSkipped()
    {
        return skipped;
    }

    /**
     * Static accessor giving package code the counting stream of the given restorer's most recent
     * request, or null before any request.
     */
    static final CountingInputStream getCountingStream(GuiRestorer restorer)
    {
        return restorer.countingStream;
    }
}
