package com.ixdaria.backup;

import com.ixdaria.afc.util.FileOps;
import com.ixdaria.encryptedio.RequestField;
import com.ixdaria.obc.core.bset.rpc.FileBlock;
import com.ixdaria.obc.core.AppContext;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Vector;

/**
 * <p>
 * Description: Backup Block
 * </p>
 */
public abstract class BackupBlock extends ServerRequest
{

	/**
	 * A list of FileBlock
	 */
	private Vector files = new Vector(64, 64);

	/**
	 * Starts at 1 and is reset to 1 by clearFiles, so it always runs one ahead of the number of
	 * files held in the list.
	 */
	private int fileCount = 1;

	/**
	 * Defaults to an empty string, so getBackupSet does not return null for blocks built by the
	 * two-argument constructor.
	 */
	private String backupSet = "";

	private String userName;

	private String clientId;

	private String backupJob;

	/**
	 * Write the header to the request
	 *
	 * @param sUserName
	 *            user name
	 * @param sClientId
	 *            client ID
	 */
	public BackupBlock(String sUserName, String sClientId, AppContext context)
	{
        // This form sets no BACKUP_SET, BACKUP_JOB or SEQ parameter, and backupJob stays null.
        super(sUserName, sClientId, context);
        
        this.userName = sUserName;
        this.clientId = sClientId;
	}

	/**
	 * Write the header to the request
	 *
	 * @param sUserName
	 *            user name
	 * @param sClientId
	 *            client ID
	 * @param sBackupSet
	 *            the name of the backup set
	 * @param lSeq
	 *            the sequence number
	 */
	public BackupBlock(String sUserName, String sClientId, String sBackupSet, long lSeq, AppContext context)
	{
        // SEQ is stored as a long parameter; buildQueryString later reads it back as text and
        // leaves out the seq key when it is "0".
        super(sUserName, sClientId, context);
        
		setStringParam("BACKUP_SET", sBackupSet);
		setLongParam("SEQ", lSeq);

        backupSet = sBackupSet;
        userName = sUserName;
        clientId = sClientId;
        
	}

	/**
	 * Write the header to the request
	 *
	 * @param sUserName
	 *            user name
	 * @param sClientId
	 *            client ID
	 * @param sBackupSet
	 *            the name of the backup set
	 * @param lSeq
	 *            the sequence number
	 */
	public BackupBlock(String sUserName, String sClientId, String sBackupSet, String sBackupJob,
					   long lSeq, AppContext context)
	{
        super(sUserName, sClientId, context);
        
		setStringParam("BACKUP_SET", sBackupSet);
		setStringParam("BACKUP_JOB", sBackupJob);
		setLongParam("SEQ", lSeq);

        backupSet = sBackupSet;
        userName = sUserName;
        clientId = sClientId;
        backupJob = sBackupJob;
        
	}

	/**
	 * Write the header to the request
	 *
	 * @param sUserName
	 *            user name
	 * @param sClientId
	 *            client ID
	 * @param sBackupSet
	 *            the name of the backup set
	 * @param sBackupJob
	 *            the name of the backup jon
	 * @param mode
	 *            the running mode of the backup job
	 * @param lSeq
	 *            the sequence number
	 */
	public BackupBlock(String sUserName, String sClientId, String sBackupSet, String sBackupJob,
					   BackupJobMode mode, long lSeq, AppContext context)
	{
        super(sUserName, sClientId, context);
		setStringParam("BACKUP_SET", sBackupSet);
		setStringParam("BACKUP_JOB", sBackupJob);
		// The mode must not be null; its one-letter code is what goes into BACKUP_JOB_MODE.
		setStringParam("BACKUP_JOB_MODE", mode.getCode());
		setLongParam("SEQ", lSeq);
		backupSet = sBackupSet;
		userName = sUserName;
		clientId = sClientId;
		backupJob = sBackupJob;
	}

	/**
	 * Write the header to the request
	 *
	 * @param sUserName
	 *            user name
	 * @param sClientId
	 *            client ID
	 * @param sBackupSet
	 *            the name of the backup set
	 * @param lSeq
	 *            the sequence number
	 * @param others
	 *            other information in name-value pair format
	 */
	public BackupBlock(String sUserName, String sClientId, String sBackupSet, String sBackupJob,
					   long lSeq, String others, AppContext context)
	{
        super(sUserName, sClientId, context);
        
		setStringParam("BACKUP_SET", sBackupSet);
		setStringParam("BACKUP_JOB", sBackupJob);
		setLongParam("SEQ", lSeq);
		// The name-value text is passed through unchanged as the OTHERS parameter.
		setStringParam("OTHERS", others);

        backupSet = sBackupSet;
        userName = sUserName;
        clientId = sClientId;
        backupJob = sBackupJob;
	}

	/**
	 * Write the header to the request
	 *
	 * @param sUserName
	 *            user name
	 * @param sClientId
	 *            client ID
	 * @param sBackupSet
	 *            the name of the backup set
	 * @param sBackupJob
	 *            the name of the backup job
	 * @param others
	 *            in name-value pair format
	 */
	public BackupBlock(String sUserName, String sClientId, String sBackupSet, String sBackupJob,
					   String others, AppContext context)
	{
        super(sUserName, sClientId, context);
        
		setStringParam("BACKUP_SET", sBackupSet);
		setStringParam("BACKUP_JOB", sBackupJob);
		setStringParam("OTHERS", others);

        backupSet = sBackupSet;
        userName = sUserName;
        clientId = sClientId;
        backupJob = sBackupJob;
	}

	/**
	 * Write the header to the request
	 *
	 * @param sUserName
	 *            user name
	 * @param sClientId
	 *            client
	 * @param sBackupSet
	 *            the name of the backup set
	 * @param sBackupJob
	 *            the name of the backup job
	 * @param sFileType
	 *            file type
	 */
	public BackupBlock(String sUserName, String sClientId, String sBackupSet, String sBackupJob,
					   String sFileType, AppContext context, String sPath)
	{
        super(sUserName, sClientId, context);
        
		setStringParam("BACKUP_SET", sBackupSet);
		setStringParam("BACKUP_JOB", sBackupJob);
		setStringParam("FILE_TYPE", sFileType);
		// PATH drives the name key of the query string: only its file-name part is sent, and it is
		// shortened when longer than 8 characters.
		setStringParam("PATH", sPath);

        backupSet = sBackupSet;
        userName = sUserName;
        clientId = sClientId;
        backupJob = sBackupJob;
	}

	/**
	 * Write the header to the request
	 *
	 * @param sUserName
	 *            user name
	 * @param sClientId
	 *            client
	 * @param sBackupSet
	 *            the name of the backup set
	 * @param sBackupJob
	 *            the name of the backup job
	 * @param inBackupJob
	 *            the name of the backup job that the block is in
	 * @param sFileType
	 *            file type
	 */
	public BackupBlock(String sUserName, String sClientId, String sBackupSet, String sBackupJob,
					   String inBackupJob, String sFileType, AppContext context, String sPath)
	{
        super(sUserName, sClientId, context);
        
		setStringParam("BACKUP_SET", sBackupSet);
		setStringParam("BACKUP_JOB", sBackupJob);
		setStringParam("BACKUP_IN_JOB", inBackupJob);
		setStringParam("FILE_TYPE", sFileType);
		setStringParam("PATH", sPath);

        backupSet = sBackupSet;
        userName = sUserName;
        clientId = sClientId;
        backupJob = sBackupJob;
	}

	/**
	 * Write the header to the request
	 *
	 * @param sUserName
	 *            user name
	 * @param sClientId
	 *            client ID
	 * @param sBackupSet
	 *            the name of the backup set
	 * @param sBackupJob
	 *            the name of the backup job
	 * @param lSeq
	 *            the sequence number
	 * @param sType
	 *            request type
	 * @param sOperation
	 *            request operation
	 */
	public BackupBlock(String sUserName, String sClientId, String sBackupSet, String sBackupJob,
					   long lSeq, String sType, String sOperation, AppContext context)
	{
        // Request type and operation go to the superclass instead of the default ones used by the
        // other constructors.
        super(sUserName, sClientId, sType, sOperation, context);
        
		setStringParam("BACKUP_SET", sBackupSet);
		setStringParam("BACKUP_JOB", sBackupJob);
		setLongParam("SEQ", lSeq);

        backupSet = sBackupSet;
        userName = sUserName;
        clientId = sClientId;
        backupJob = sBackupJob;
	}

	/**
	 * Write the header to the request
	 *
	 * @param sUserName
	 *            user name
	 * @param sClientId
	 *            client ID
	 * @param sBackupSet
	 *            the name of the backup set
	 * @param sBackupJob
	 *            the name of the backup job
	 * @param lSeq
	 *            the sequence number
	 * @param sType
	 *            request type
	 * @param sOperation
	 *            request operation
	 */
	public BackupBlock(String sUserName, String sClientId, String sBackupSet, String sBackupJob,
					   long lSeq, String sOthers, String sType, String sOperation, AppContext context)
	{
        super(sUserName, sClientId, sType, sOperation, context);
		setStringParam("BACKUP_SET", sBackupSet);
		setStringParam("BACKUP_JOB", sBackupJob);
		setLongParam("SEQ", lSeq);
		setStringParam("OTHERS", sOthers);

        backupSet = sBackupSet;
        userName = sUserName;
        clientId = sClientId;
        backupJob = sBackupJob;
	}

    /**
     * The only constructor that sets both SEQ and PATH, so both the seq and the name keys can
     * appear in its query string.
     */
    public BackupBlock(String sUserName, String sClientId, String sBackupSet, String sBackupJob, long lSeq, AppContext context, String sPath)
	{
        super(sUserName, sClientId, context);
		setStringParam("BACKUP_SET", sBackupSet);
		setStringParam("BACKUP_JOB", sBackupJob);
		setLongParam("SEQ", lSeq);
		setStringParam("PATH", sPath);
        
        backupSet = sBackupSet;
        userName = sUserName;
        clientId = sClientId;
        backupJob = sBackupJob;
	}
	
	/**
	 * Return the first file
	 */
	public FileBlock getFirstFile()
	{
		// Returns null on an empty list instead of letting Vector.firstElement throw
		// NoSuchElementException.
		if(files.isEmpty())
			return null;
		return (FileBlock)files.firstElement();
	}

	/**
	 * Add a file to the collection
	 *
	 * @param file
	 *            FileBlock
	 */
	public void addFile(FileBlock file)
	{
		// Null files are ignored: they are neither stored nor counted.
		if(file == null)
		{
			return;
		}
		files.add(file);
		fileCount++;
	}

	/**
	 * Remove all existing files
	 */
	public void clearFiles()
	{
		files.clear();
		// Back to the same starting value the field is given at construction.
		fileCount = 1;
	}

	protected String getBackupSet()
	{
		return backupSet;
	}

	protected String getBackupJob()
	{
		return backupJob;
	}

	protected String getClientId()
	{
		return clientId;
	}

	/**
	 * Hands out the inherited context field, which is null for blocks built with a null context.
	 */
	protected AppContext getCoreHandle()
	{
		return context;
	}

	protected String buildQueryString()
	{
		String seqParam = getParam("SEQ");

		String seq = "";
		// A missing sequence or a sequence of 0 leaves the seq key out of the query.
		if(seqParam != null && !"0".equals(seqParam))
			seq = new StringBuffer().append("&seq=").append(UrlCodec.encode(seqParam)).toString();

		String sName = FileOps.getFileName(getParam("PATH"));

		String fname = "";
		if(sName != null && !"".equals(sName))
		{
			// Long names are shortened to their first four and last four characters joined by "+",
			// each half encoded separately; "document.txt" (12 chars) becomes "docu" + "+" +
			// ".txt". Names of 8 characters or fewer are sent whole.
			if(sName.length() > 8)
			{
				fname = new StringBuffer().append(UrlCodec.encode(sName.substring(0, 4))).append("+")
										  .append(UrlCodec.encode(sName.substring(sName.length() - 4)))
										  .toString();
			}
			else
			{
				fname = UrlCodec.encode(sName);
			}

			fname = new StringBuffer().append("&name=").append(fname).toString();
		}

		// Keys are always in the order u, ver, os, ip, bset, then the optional name and seq; ver
		// is the fixed text "3.0.0".
		return new StringBuffer().append("?u=").append(UrlCodec.encode(userName)).append("&ver=").append(
		UrlCodec.encode("3.0.0")).append("&os=").append(UrlCodec.encode(
		AppConfig.OS_NAME)).append("&ip=").append(UrlCodec.encode(
		getClientIp())).append("&bset=").append(UrlCodec.encode(getBackupSet())).append(fname).append(
		seq).toString();
	}

	/**
	 * Return the User name of this block
	 *
	 * @return java.lang.String
	 */
	public java.lang.String getUserName()
	{
		return userName;
	}

	public void reset()
	{
		// Delegates only; the file list is left as it is, so callers wanting an empty block must
		// also call clearFiles.
		super.reset();
	}

	/**
	 * Write the header, body and files to file stream. The size of the stream should be equal to
	 * the number from calling <code> computeSize() </code>.
	 *
	 * @param st
	 *            OutputStream
	 * @exception IOException
	 *                thrown by any stream related error
	 * @return the size of the stream actually written
	 */
	public int writeTo(OutputStream st) throws IOException
	{
		// The write order is header, parts, files, footer, and it must match what computeSize adds
		// up, or the returned size and the computed size disagree.
		st.write(headerBytes);
		int nTotalSize = headerBytes.length;
		for(Iterator it = parts.iterator(); it.hasNext(); )
		{
			RequestField items = (RequestField)it.next();
			// Null parts are skipped and add nothing to the size.
			if(items != null)
			{
				int i = items.write(st);
				nTotalSize += i;
			}
		}
		// Files are named FILE1, FILE2, ... in list order; computeSize builds the same names so
		// each file reports the size it will actually write.
		int index = 1;
		for(Iterator it = files.iterator(); it.hasNext(); )
		{
			FileBlock file = (FileBlock)it.next();
			int i = file.write(new StringBuffer().append("FILE").append(Integer.toString(
			index++)).toString(), st);
			nTotalSize += i;
		}
		st.write(footerBytes);
		nTotalSize += footerBytes.length;
		return nTotalSize;
	}

	/**
	 * Return total size
	 *
	 * @return i.e. the same as the size returned from <code>writeTo</code> method.
	 */
	public int computeSize()
	{
		// Only the files are counted here; header, parts and footer come from super.computeSize.
		int nTotalSize = 0;
		int index = 1;
		for(Iterator it = files.iterator(); it.hasNext(); )
		{
			FileBlock file = (FileBlock)it.next();
			int i = file.size(new StringBuffer().append("FILE").append(Integer.toString(
			index++)).toString());
			nTotalSize += i;
		}
		return super.computeSize() + nTotalSize;
	}

	/**
	 * @param pLoginName
	 *            user name
	 * @param pPassword
	 *            password
	 * @param pBackupSet
	 *            the name of the backup set
	 * @param pBackupJob
	 *            the name of the backup job
	 */
	public void setCredentials(String pLoginName, String pPassword, String pBackupSet,
							   String pBackupJob)
	{
		// This replaces the BACKUP_SET and BACKUP_JOB parameters but not the backupSet and
		// backupJob fields, so getBackupSet and the bset query key still give the values from
		// construction.
		setStringParam("LOGIN_NAME", pLoginName);
		setStringParam("PASSWORD", pPassword);
		setStringParam("BACKUP_SET", pBackupSet);
		setStringParam("BACKUP_JOB", pBackupJob);
	}

	/**
	 * Return this object in a string reprentation
	 */
	public String toString()
	{
		return new StringBuffer().append("BackupBlock File='").append(getParam("PATH")).append(
		"' SEQ='").append(getParam("SEQ")).append("'").toString();
	}

	/**
	 * Return an iterator over a collection of FileBlock
	 */
	public Iterator fileIterator()
	{
		// The iterator is over the live Vector; adding or clearing files while iterating makes it
		// throw ConcurrentModificationException.
		return files.iterator();
	}
}
