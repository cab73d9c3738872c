/*
 * Decrypts one backup file into an output file as a Runnable task. run calls decryptFile and
 * stores any exception for getError instead of throwing it, so getError is meaningful only after
 * run has returned. decryptFile reads the algorithm, last time and backup job from the source
 * record, logs a start message, and then passes the work to the inherited untarFile or decryptFile
 * according to the gzip flag.
 */
package com.ixdaria.obc;

import javax.crypto.NoSuchPaddingException;
import com.ixdaria.afc.util.UtilException;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

public class FileDecryptTask extends FileDecryptor implements Runnable
{
	protected final String decryptMessage = messages.getMessage("DECRYPT_FULL_FILE");
	protected File inputFile;
	protected File outputFile;
	private BackupFile source;
	private LocalDecryptCommand progressCallback;
	private boolean useGzip;
	private String password;
	private Exception error = null;

	/**
	 * Creates an instance of File Decryption task.
	 */
	public FileDecryptTask(BackupFile source, File inputFile, File outputFile,
		EncryptionEventDispatcher refLocation, LocalDecryptCommand progressCallback, String password)
	{
		// This constructor turns gzip off, so run takes the plain decrypt branch.
		this(source, inputFile, outputFile, refLocation, progressCallback, false, password);

	}

	/**
	 * Creates an instance of File Decryption task.
	 */
	public FileDecryptTask(BackupFile source, File inputFile, File outputFile,
		EncryptionEventDispatcher refLocation, LocalDecryptCommand progressCallback, boolean useGzip, String password)
	{
		super(refLocation);
		this.inputFile = inputFile;
		this.outputFile = outputFile;
		this.source = source;
		this.progressCallback = progressCallback;
		this.useGzip = useGzip;
		this.password = password;
	}

	/**
	 * Decrypt the file.
	 */
	public final void run()
	{
		try
		{
			decryptFile();
		}
		catch (Exception e)
		{
			// Only Exception is caught, so an Error still leaves run, and error stays null when
			// decryption succeeds.
			error = e;
		}
	}

	/**
	 * Returns the exception raised by run, or null if decryption completed.
	 */
	public Exception getError()
	{
		return error;
	}

	public final void decryptFile()
		throws NoSuchPaddingException,
			UtilException.NotInGZIPFormatException, ErrorDetail, StringBase,
			IOException, InvalidKeyException, NoSuchAlgorithmException
	{
		// A last time that is not numeric makes parseLong throw NumberFormatException, which run
		// stores like any other failure.
		long lastTime = Long.parseLong(source.getLastTime());
		String algorithm = source.getCrypto();
		String parentPath = source.getBackupJob();
		String message = messages.getMessage("BS_GENERAL_MSG", decryptMessage, parentPath);

		progressSource.fireLogInfo(message);
		progressSource.fireLog(message, password, -1);

		// Both branches pass the same arguments, and only the inherited routine that is called
		// differs.
		if (useGzip)
		{
			untarFile(source.getFile(), outputFile, algorithm, 1536, lastTime, progressCallback,
				source.getSize(), message, password);
		}
		else
		{
			decryptFile(source.getFile(), outputFile, algorithm, 1536, lastTime, progressCallback,
				source.getSize(), message, password);
		}
	}
}
