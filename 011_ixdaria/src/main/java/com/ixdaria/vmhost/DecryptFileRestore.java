package com.ixdaria.vmhost;

import com.ixdaria.encryptedio.BackupFile;
import lombok.SneakyThrows;

import java.io.File;
import java.io.InputStream;

public class DecryptFileRestore extends DecryptTask
{
	public static final String DEBUG_PROPERTY = System.getProperty("com.ixdaria.obc.core.rset.file.Decryptor.debug");
	/**
	 * Debug is on only when the system property equals "true", ignoring case.
	 */
	public static final boolean DEBUG_ENABLED = "true".equalsIgnoreCase(DEBUG_PROPERTY);
	
	/**
	 * Property: Define the bSetPath of this object
	 */
	private String bSetPath;
	
	public DecryptFileRestore(BackupSetTask pTask, BackupFile pBackupFile, DecryptTarget pTarget, File pFile, File pTargetFile, String pName, boolean pFlag)
	{
		super(pTask, pBackupFile, pTarget, pFile, pTargetFile, pName, pFlag);

        // Base dir and sub dir joined with the platform separator; set on each backup file before
        // it is opened.
        bSetPath = task.bSetLocation.getBaseDir() + File.separator + task.bSetLocation.getSubDir();
	}

	/**
     * <p>Opens the file to decrypt.</p> 
     * @param pFileName the file name
     * @param pBackupFile the backup file to open as an input stream
     * @return {@link EncryptedInputStream} input stream instance.
     * @throws IOException if failed to perform the operation.  
     */
	@SneakyThrows
	protected EncryptedInputStream openStream(String pFileName, BackupFile pBackupFile, boolean pOption, String pValue)
	{
        pBackupFile.setBSetPath(bSetPath);
        InputStream lInputStream = FileStreamOpener.open(pBackupFile.getFile().getAbsolutePath(), true);
        
        // skip the leading 1536 bytes of the file
        try
        {
        	lInputStream.skip(1536);
        	return new EncryptedInputStream(lInputStream);
        }
        catch(Exception ex)
        {
        	// If skipping or wrapping fails, the raw stream is closed before rethrowing so it is
        	// not left open.
        	lInputStream.close();
        	throw ex;
        }
	}
	
	protected void setErrorKeys()
	{
		// These keys choose the action and error messages used while decrypting.
		task.actionMsgKey = "DECRYPT_FILE";
		task.errorMsgKey = "DECRYPT_MGR_ERROR";	
	}
	
	protected boolean isFileCheckEnabled()
	{
		// File checking is turned off for this kind of restore.
		return false;
	}
}
