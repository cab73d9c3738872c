/*
 * Decrypts and decompresses backup files during restore. decryptToFile skips dataOffset bytes,
 * builds a stream chain with createDecryptStream, copies it into a temporary file via
 * copyWithProgress and renames it over the target only after the whole stream was read.
 * untarRestore instead passes the same kind of stream to an UntarWorker that extracts an image
 * backup. On failure the user is asked for another key through EncryptionOptions and the attempt
 * is retried until it works, is skipped or is cancelled. The counter field, set by
 * createDecryptStream, holds the raw byte count used for progress.
 */
package com.ixdaria.backup;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import com.ixdaria.afc.util.UtilException;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.obc.core.ObcRes;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileDecryptor
{
    protected static final ObcRes res = ObcConfig.getRes();

	/** Message when user interrupt the job. */
	protected final String interruptMessage;

	/** Message when the decrypting key is incorrect. */
	protected final String incorrectKeyMessage;

	private PauseGate sleeper = new PauseGate();

    /** The decryption is stopped or not. */
    protected boolean stopped = false;
    /**
     * Static, so it accumulates finished sizes across every decryptor in the process; progress
     * events report it plus the current file's count.
     */
    public static long bytesDone;
    private boolean skipped = false;

    protected boolean saved;
    protected DecryptEventDispatcher progressListener;
    private String lastStatus = "";

    private static WindowsUtil winUtil = null;

    static {
        if (PlatformFlags.isWindows) {
            winUtil = new WindowsUtil();
        }
    }

    /** Input Stream that remembers how many bytes has been read */
    private CountingInputStream counter;

    /** Creates a decryptor that reports to the given dispatcher. */
    public FileDecryptor(DecryptEventDispatcher progressListener)
    {
        this.interruptMessage = res.getMessage("USER_INTERRUPTED");
		this.incorrectKeyMessage = res.getMessage("DECRYPTOR_INCORRECT_KEY");
        this.progressListener = progressListener;
    }

    /** Decrypt a file into new temporary file. */
    public final void decryptFile(
	    File in,
	    File out,
	    String cryptoSettings,
	    int dataOffset,
	    long encryptCount,
	    EncryptionOptions eo,
        long totalSize)
			throws NoSuchPaddingException
					, UtilException.NotInGZIPFormatException
					, ObcException
					, BackupSettingException
					, IOException
					, java.security.InvalidKeyException
					, java.security.NoSuchAlgorithmException
    {
        decryptToFile(in, out, cryptoSettings, dataOffset, eo, totalSize);
    }

    /**
     * Restore image backup.
     * @param in
     * @param encryptedFile
     * @param cryptoSettings
     * @param dataOffset
     * @param encryptCount
     * @param eo
     * @param totalSize
     */
    public final void restoreFile(
        File in,
        File encryptedFile,
        String cryptoSettings,
        int dataOffset,
        long encryptCount,
        EncryptionOptions eo,
        long totalSize
    ) {
        untarRestore(in, encryptedFile, cryptoSettings, dataOffset, eo, totalSize);
    }

	/** Decrypt a file into new temporary file. */
    protected final void decryptToFile(
	        File in,
	        File out,
	        String cryptoSettings,
	        int dataOffset,
			EncryptionOptions eo,
	        long totalSize)
					throws NoSuchPaddingException
							, UtilException.NotInGZIPFormatException
							, ObcException
							, BackupSettingException
							, IOException
							, java.security.InvalidKeyException
							, java.security.NoSuchAlgorithmException
    {
        // The target's parent folder is created first because the temporary file is written beside
        // the target under the fixed name _decrypt.tmp.
        File outDir = new File(out.getParent());
        FileUtil.makeDirectoriesRecursive(outDir, true);

        File tempFile = new File(outDir, "_decrypt.tmp");

        InputStream in1 = new FileInputStream(in);

        try {
            // Skips dataOffset bytes so the decrypt chain starts where the data begins.
            in1.skip(dataOffset);

            // Reset before each attempt; only copyWithProgress sets it, on reaching end of stream,
            // so an interrupted or failing copy never replaces the target.
            saved = false;
            in1 = createDecryptStream(in1, cryptoSettings, eo.getKey());

            // Second argument is 32 MiB (33,554,432 bytes); writes are buffered in 8 KiB blocks.
            PreallocatedFileOutputStream out1 =  new PreallocatedFileOutputStream(tempFile.getPath(), 32*1024*1024);
            OutputStream bos = new BufferedOutputStream(out1, 8192);

            try {
                copyWithProgress(in1, bos, out, totalSize);

            } finally {
                if (bos != null) {
					bos.close();
				}
				
				if (in1 != null) {
					in1.close();
				}
            }

            // Without a complete copy the target is left as it was, and the finally block deletes
            // the temporary file.
            if (saved) {
                // If decrypted file exist, delete it. Else rename will fail.
                if (FileUtil.exists(out)) {
                    out.delete();
                }

	    		FileUtil.rename(tempFile, out);
            }

	    	// Nothing more to do for the temporary files used for encryption verification.
	    	if (out.getName().equals("_restoreFull.tmp") || out.getName().equals("_restoreDelta.tmp")) {
	    		return;
			}

		} catch (UtilException.NotInGZIPFormatException zipException) {
            if (in1 != null) {
                in1.close();
            }

			// With skip-all already chosen, every later file fails at once with a skip message
			// without prompting.
			if (eo.isSkipAll()) { // only skip if skip all flag is set. else ask for key again
				String msg = res.formatMessage("RESTORE_ENCRYPT_SKIP", out.getAbsolutePath());
				throw new BackupException2(msg);
			}

            // The reply is either one of the three control strings checked below or a new key.
            String type = eo.requestKey();

            // Skip marks this decryptor as skipped and fails only the current file, while skip-all
            // also sets the flag on the shared options so later files skip without asking.
            if ("EncryptingKeyRequestDialogController.SKIP_TYPE".equals(type)) {
                skipped = true;
                String msg = res.formatMessage("RESTORE_ENCRYPT_SKIP", out.getAbsolutePath());
                throw new BackupException2(msg);

            } else if ("EncryptingKeyRequestDialogController.CANCEL_TYPE".equals(type)) {
                // A cancel is reported as a wrong key when the error message mentions GZIP in any
                // case; otherwise the original exception propagates.
                if (zipException.getMessage().toUpperCase().indexOf("GZIP") != -1) {
                    throw new ObcException(incorrectKeyMessage);

                } else {
                    throw zipException;
                }

            } else if ("EncryptingKeyRequestDialogController.SKIP_ALL_TYPE".equals(type)) {
				skipped = true;
				eo.setSkipAll(true);
				String msg = res.formatMessage("RESTORE_ENCRYPT_SKIP", out.getAbsolutePath());
				throw new BackupException2(msg);
            }

            // Any other reply is taken as a new key and the whole decryption is retried
            // recursively, so prompting repeats until a key works or the user skips or cancels.
            eo.setKey(type);
            decryptToFile(in, out, cryptoSettings, dataOffset, eo, totalSize);

        } catch (ObcException ex) {
            throw ex;

        } catch (Exception ex) {
            throw ex;

        } finally {
            // Runs on every path, so a partial temporary file is removed when the copy fails.
            tempFile.delete();
            if (in1 != null) {
                in1.close();
            }
        }
    }

    /** Decryption process */
    protected final void copyWithProgress(InputStream in, OutputStream out, File outFile, long encryptCount)
	        throws ObcException, IOException
    {
        // The progress handler is attached only while copying and removed in the finally block.
        progressListener.addRestoreListener(progressHandler);
        byte[] b = new byte[1024*4];
        int r;
        long count;
        int percent;

        try {
            while (true) {
                // Checked once per 4 KiB chunk, so stopping takes effect within one read.
                if (stopped) {
                    throw new ObcException(interruptMessage);
                }

                r = in.read(b, 0, 1024*4);

                // End of stream: marks the output saved, reports 100 percent and adds the whole
                // size parameter to the shared bytesDone total.
                if ( r == -1) {
                    saved = true;
				    String msg = res.formatMultiMessage("BS_GENERAL_PROCESS_SMSG", res.formatMessage("DECRYPT_MGR_SAVING_TO", "").trim(), new Integer(100), outFile.getAbsolutePath());
				    if (!lastStatus.equals(msg)) {
                        progressListener.fireStatusMessage(msg);
                        lastStatus = msg;
				    }

                    bytesDone += encryptCount;
                    progressListener.fireDecryptedBytes(new Long(bytesDone));
                    break;
                }

                out.write(b, 0, r);

               	// Percent compares raw bytes consumed from the file with the size parameter, e.g.
               	// 512 of 2048 gives 25.
               	count = counter.getCount();
                percent = (int)(count/( (float)encryptCount) * 100);
                progressListener.fireDecryptedBytes(new Long(bytesDone + count));
                progressListener.fireDecryptInfo(res.formatMessage("DECRYPT_MGR_DECRYPTING", outFile.getAbsolutePath()), "", -1);

				String msg = res.formatMultiMessage("BS_GENERAL_PROCESS_SMSG", res.formatMessage("DECRYPT_MGR_SAVING_TO", "").trim(), new Integer(percent), outFile.getAbsolutePath());
				// Status messages are sent only when their text changes, so many chunks at the
				// same percent produce one message.
				if (!lastStatus.equals(msg)) {
                	progressListener.fireStatusMessage(msg);
                	lastStatus = msg;
				}
            }

       } finally {
    	    progressListener.removeRestoreListener(progressHandler);
       }
    }

    /** Create the decryptor (if needed) and return the decrypting inputstream. */
    protected final InputStream createDecryptStream(InputStream is, String cryptoSettings, String key)
				throws NoSuchPaddingException
						, UtilException.NotInGZIPFormatException
						, BackupSettingException
						, IOException
						, java.security.InvalidKeyException
						, java.security.NoSuchAlgorithmException
    {
        // prepare counter
        counter = new CountingInputStream(is);
        is = counter;

        // create cipher
        CryptoSettings cs = new CryptoSettings();
        // The key is set as the password before the settings string is decoded, and the resulting
        // cipher may be null.
        cs.setPassword(key);
        cs.decodeSettings(cryptoSettings);
        Cipher cipher = cs.createDecryptCipher();

        // create input stream
        FilterInputStream fis = null;
        // Stream order is counter, cipher, decompression, buffer, so the counter sees raw file
        // bytes; without a cipher the data is read as gzip directly.
        if (cipher != null) {
            fis = new CipherInputStream(is, cipher);
            fis = GZipStreamFactory.getDecompressStream(new BufferedInputStream(fis, 4096));

        } else {
            fis = new TolerantGzipInputStream(is);
        }

        return new BufferedInputStream(fis, 4096);
    }

    public final boolean isSkipped() {
		return skipped;
	}

	/**
	 * Adapter given this decryptor; copyWithProgress registers it with the dispatcher for the
	 * length of each copy.
	 */
	private RestoreListener progressHandler = new DecryptProgressAdapter(this) ;

	/**
     * Restore image backup
     * @param in
     * @param encryptedFile
     * @param cryptoSettings
     * @param dataOffset
     * @param eo
     * @param totalSize
     */
    protected final void untarRestore(
        File in,
        File encryptedFile,
        String cryptoSettings,
        int dataOffset,
        EncryptionOptions eo,
        long totalSize)
    {
        try {
            InputStream in1 = null;
            try {
                in1 = openDecryptStream(in, encryptedFile, cryptoSettings, dataOffset, eo, totalSize);

                // null means there is no stream, so nothing is left to untar.
                if (in1 == null) {
                    return;
                }

                // Output folder comes from WindowsSystemBackup based on the encrypted file;
                // without one the restore fails with a message naming that file.
                File outputDir = WindowsSystemBackup.getImageBackupDir(encryptedFile);

                if (outputDir == null) {
                    String errMsg = res.getMessage("BS_MSWIN_SYSTEM_CANNOT_DETERMINE_UNTAR_DESTINATION") + "\n" + encryptedFile.getAbsolutePath();
                    throw new Exception(errMsg);
                }

                // Extracts with 4 KiB reads into the output folder, passing _decrypt.tmp as a file
                // name and reporting progress through a DecryptProgressListener and the
                // dispatcher.
                UntarWorker untarWorker = new UntarWorker(in1, 1024*4,
                    outputDir,
                    "_decrypt.tmp",
                    new DecryptProgressListener(this, encryptedFile, totalSize),
                    progressListener);
                untarWorker.untar();
                ExecutionResult result = untarWorker.getResult();

                // The worker records failures in its result instead of throwing, so they are
                // rethrown here.
                if (result.error != null) {
                    throw result.error;
                }

                // Nothing more to do for the temporary files used for encryption verification.
                if (encryptedFile.getName().equals("_restoreFull.tmp") || encryptedFile.getName().equals("_restoreDelta.tmp")) {
                    return;
                }

            } catch (ObcException ex) {
                throw ex;

            } catch (Exception ex) {
                throw ex;
            } finally {
                if (in1 != null) {
                    in1.close();
                }
            }
        } catch (Throwable t) {
            // Every throwable, checked or not, leaves unchanged through rethrowUnchecked, which is
            // why this method declares no exceptions.
            throw rethrowUnchecked(t);
        }
    }

    /** Open the encrypted file at the data offset and return the decrypting inputstream. */
    private final InputStream openDecryptStream(
        File in,
        File out,
        String cryptoSettings,
        int dataOffset,
        EncryptionOptions eo,
        long totalSize
    )
            throws NoSuchPaddingException
            , UtilException.NotInGZIPFormatException
            , ObcException
                , BackupSettingException
                , IOException
                , java.security.InvalidKeyException
                , java.security.NoSuchAlgorithmException
    {
        InputStream in1 = new FileInputStream(in);
        // Skips dataOffset bytes before the decrypt chain is built, as decryptToFile does.
        in1.skip(dataOffset);

        try {
            // Only an IOException from setting up the chain leads to a key prompt; the reply
            // handling matches decryptToFile.
            in1 = createDecryptStream(in1, cryptoSettings, eo.getKey());
            return in1;

        } catch (IOException ex) {
            if (in1 != null) {
                in1.close();
            }

            if (eo.isSkipAll()) {
                // Only skip if skip all flag is set. else ask for key again
                String msg = res.formatMessage("RESTORE_ENCRYPT_SKIP", out.getAbsolutePath());
                throw new BackupException2(msg);
            }

            String type = eo.requestKey();

            if ("EncryptingKeyRequestDialogController.SKIP_TYPE".equals(type)) {
                skipped = true;
                String msg = res.formatMessage("RESTORE_ENCRYPT_SKIP", out.getAbsolutePath());
                throw new BackupException2(msg);

            } else if ("EncryptingKeyRequestDialogController.CANCEL_TYPE".equals(type)) {
                if (ex.getMessage().toUpperCase().indexOf("GZIP") != -1) {
                    throw new ObcException(incorrectKeyMessage);

                } else {
                    throw ex;
                }

            } else if ("EncryptingKeyRequestDialogController.SKIP_ALL_TYPE".equals(type)) {
                skipped = true;
                eo.setSkipAll(true);
                String msg = res.formatMessage("RESTORE_ENCRYPT_SKIP", out.getAbsolutePath());
                throw new BackupException2(msg);
            }

            eo.setKey(type);
            // The retry opens the stream again with the new key, so untarRestore can untar it.
            return openDecryptStream(in, out, cryptoSettings, dataOffset, eo, totalSize);
        }
    }

    /**
     * Package-level access to the counter of the current stream; it is null until
     * createDecryptStream first runs.
     */
    static final CountingInputStream getCounter(FileDecryptor decryptor) {
        return decryptor.counter;
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to the type parameter is unchecked, so the original throwable is thrown as is;
        // returning RuntimeException lets callers write throw rethrowUnchecked(t).
        throw (T) thrown;
    }
}
