/*
 * Holds one record from a backup listing, either a directory (type "T") or a file header, together
 * with the BackupFile entries that belong to it. It moves that record between three forms.
 * parseXml feeds an XML listing through BackupFileHandler, which calls setFields and addFile on
 * this object as elements arrive. write and parseBytes turn the same state into a flat byte layout
 * and back, field by field in one fixed order, and the copy constructor and clone make a deep copy
 * of the entry list. The last directory and file names seen during an XML parse are kept only to
 * enrich error messages.
 */
package com.ixdaria.vmhost;

import com.ixdaria.encryptedio.BackupFile;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.ixdaria.afc.util.ByteUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.BackupContext;

public class BackupFile2 extends BaseRecord implements ByteSerializable
{
	protected String               m_strFullPath;
	protected boolean              m_bEnabled           = true;
	/**
	 * Running sum kept by addFile from getOriginalFileSize of entries whose isFile is true;
	 * parseBytes restores it from the bytes instead of recomputing it from the parsed entries.
	 */
	protected long                 m_lTotalSizeBytes    = 0;
	protected ArrayList            m_list               = new ArrayList(); // list of BackupFile
	protected String               m_strLastModified;
	/**
	 * Set true by every constructor except the no-argument one, and by setFields; parseBytes reads
	 * it back from the stream.
	 */
	protected boolean              m_bReady             = false;
	protected boolean              m_bComplete          = false;
	/**
	 * Fetched from BackupContext once per instance, even by the no-argument constructor, and used
	 * as the InterruptedException message when AbortState reports an abort, here and in
	 * BackupFileHandler.
	 */
	private String                 m_strInterruptedMsg  = BackupContext.getInstance().getMessage("USER_INTERRUPTED");
	/**
	 * Last directory and file names the handler saw during parseXml, appended to a SAXException
	 * message so a failing listing shows how far it got.
	 */
	private String                 m_strLastXMLDir, m_strLastXMLFile;

	protected String               m_strExMailId, m_strExMailFrom, m_strExMailTo, m_strExMailSubject,
	                               m_strExMailReceivedDate, m_strExMailSentDate, m_strFilePermission, m_strExtType;
	protected long                 m_lActualOrgFileSize = 0;
	protected String               m_strType, m_strBackupJob;

	/**
	 * isFile accepts only the values 2 and 19 here; write stores it as a two-byte short and
	 * parseBytes narrows it back to a byte.
	 */
	protected byte                 m_fileSystemObjectType = 0;
	protected String               m_strFileSystemObjectTargetPath = "";
	protected String               m_strFileSystemObjectTargetCanonicalPath = "";
	protected byte                 m_fileSystemObjectTargetType = 0;
	protected boolean			   m_blnMergeDelta = false;
	/**
	 * setFields replaces an empty canonical path with the full path; the 20-argument constructor
	 * stores it as given.
	 */
	protected String               m_canonicalPath = "";

	/**
	 * Set only through setParent; write, parseBytes and the copy constructor all leave it out.
	 */
	protected BackupFile2           m_parent;

	public BackupFile2()
	{
	}

	/**
	 * Deep-copies the entry list by building a new BackupFile from each entry in order;
	 * m_bComplete, the parent link and the last XML names keep their defaults, and m_bReady is
	 * forced true.
	 */
	public BackupFile2(BackupFile2 copy)  throws IOException
	{
		super(copy);
		this.m_strFullPath = copy.m_strFullPath;
		this.m_bEnabled = copy.m_bEnabled;
		this.m_lTotalSizeBytes = copy.m_lTotalSizeBytes;
		this.m_strLastModified = copy.m_strLastModified;

		this.m_strExMailId = copy.m_strExMailId;
		this.m_strExMailFrom = copy.m_strExMailFrom;
		this.m_strExMailTo = copy.m_strExMailTo;
		this.m_strExMailSubject = copy.m_strExMailSubject;
		this.m_strExMailReceivedDate = copy.m_strExMailReceivedDate;
		this.m_strExMailSentDate = copy.m_strExMailSentDate;
		this.m_strFilePermission = copy.m_strFilePermission;
		this.m_strExtType = copy.m_strExtType;
		this.m_lActualOrgFileSize = copy.m_lActualOrgFileSize;
		this.m_strType = copy.m_strType;
		this.m_strBackupJob = copy.m_strBackupJob;

	    this.m_fileSystemObjectType = copy.m_fileSystemObjectType;
	    this.m_strFileSystemObjectTargetPath = copy.m_strFileSystemObjectTargetPath;
	    this.m_strFileSystemObjectTargetCanonicalPath = copy.m_strFileSystemObjectTargetCanonicalPath;
	    this.m_fileSystemObjectTargetType = copy.m_fileSystemObjectTargetType;

	    this.m_blnMergeDelta = copy.m_blnMergeDelta;

	    this.m_canonicalPath = copy.m_canonicalPath;

		for (int i = 0; i < copy.m_list.size(); i++)
		{
			BackupFile bf = (BackupFile)copy.m_list.get(i);
			this.m_list.add(i, new BackupFile(bf));
		}

		this.m_bReady = true;
	}

	/**
	 * Builds a placeholder record for a path: disabled, every text field empty rather than null,
	 * actual size zero, yet marked ready.
	 */
	public BackupFile2(String p_strFullPath)
	{
		m_strFullPath = p_strFullPath;
		m_bEnabled = false;
		m_strLastModified = "";
		m_strExMailId = "";
		m_strExMailFrom = "";
		m_strExMailTo = "";
		m_strExMailSubject = "";
		m_strExMailReceivedDate = "";
		m_strExMailSentDate = "";
		m_strFilePermission = "";
		m_strExtType = "";
		m_lActualOrgFileSize = 0;

		m_strType = "";
		m_strBackupJob = "";

		m_bReady = true;
	}

	/**
	 * Stores each argument as given, so an empty canonical path stays empty here, while m_bEnabled
	 * keeps its default of true.
	 */
	public BackupFile2(String p_strFullPath, String p_strLastModified, String p_strExMailId, String p_strExMailFrom, String p_strExMailTo,
			String p_strExMailSubject, String p_strExMailReceivedDate, String p_strExMailSentDate, String p_strFilePermission,
			String p_strExtType, long p_lActualOrgFileSize, String p_strType, String p_strBackupJob,
			byte p_fileSystemObjectType, String p_strFileSystemObjectTargetPath, String p_strFileSystemObjectTargetCanonicalPath, byte p_fileSystemObjectTargetType,
			boolean p_blnMergeDelta, String p_strCanonicalPath, String p_strCheckSumMode)
	{
		m_strFullPath = p_strFullPath;
		m_strLastModified = p_strLastModified;

		m_strExMailId = p_strExMailId;
		m_strExMailFrom = p_strExMailFrom;
		m_strExMailTo = p_strExMailTo;
		m_strExMailSubject = p_strExMailSubject;
		m_strExMailReceivedDate = p_strExMailReceivedDate;
		m_strExMailSentDate = p_strExMailSentDate;
		m_strFilePermission = p_strFilePermission;
		m_strExtType = p_strExtType;
		m_lActualOrgFileSize = p_lActualOrgFileSize;

		m_strType = p_strType;
		m_strBackupJob = p_strBackupJob;

	    m_fileSystemObjectType = p_fileSystemObjectType;
	    m_strFileSystemObjectTargetPath = p_strFileSystemObjectTargetPath;
	    m_strFileSystemObjectTargetCanonicalPath = p_strFileSystemObjectTargetCanonicalPath;
	    m_fileSystemObjectTargetType = p_fileSystemObjectTargetType;

	    m_blnMergeDelta = p_blnMergeDelta;

		m_canonicalPath = p_strCanonicalPath;
		
		m_bReady = true;
	}

	/**
	 * Copies a BackupFile's attributes through setFields; a null actual original size becomes 0,
	 * any other value must parse as a long, and merge delta is always false.
	 */
	public void setFromFile(BackupFile bf)
	{
		setFields(bf.getFullPath(), bf.getLastModified(), bf.getExMailId(), bf.getExMailFrom(), bf.getExMailTo(), bf.getExMailSubject(), bf.getExMailRecievedDate(),
				bf.getExMailSentDate(), bf.getFilePermission(), bf.getExtType(), (bf.getActualOrgFileSize() == null? 0: Long.parseLong(bf.getActualOrgFileSize())), bf.getType(), bf.getBackupJob(),
				bf.getFileSystemObjectType(), bf.getFileSystemObjectTargetPath(), bf.getFileSystemObjectTargetCanonicalPath(), bf.getFileSystemObjectTargetType(), false,
				bf.getCanonicalPath());
	}

	public void setFields(String p_strFullPath, String p_strLastModified, String p_strExMailId, String p_strExMailFrom, String p_strExMailTo,
			String p_strExMailSubject, String p_strExMailReceivedDate, String p_strExMailSentDate, String p_strFilePermission,
			String p_strExtType, long p_lActualOrgFileSize, String p_strType, String p_strBackupJob,
			byte p_fileSystemObjectType, String p_strFileSystemObjectTargetPath, String p_strFileSystemObjectTargetCanonicalPath, byte p_fileSystemObjectTargetType,
			boolean p_blnMergeDelta, String p_strCanonicalPath)
	{
		m_strFullPath = p_strFullPath;
		m_strLastModified = p_strLastModified;

		m_strExMailId = p_strExMailId;
		m_strExMailFrom = p_strExMailFrom;
		m_strExMailTo = p_strExMailTo;
		m_strExMailSubject = p_strExMailSubject;
		m_strExMailReceivedDate = p_strExMailReceivedDate;
		m_strExMailSentDate = p_strExMailSentDate;
		m_strFilePermission = p_strFilePermission;
		m_strExtType = p_strExtType;
		m_lActualOrgFileSize = p_lActualOrgFileSize;

		m_strType = p_strType;
		m_strBackupJob = p_strBackupJob;
		
	    m_fileSystemObjectType = p_fileSystemObjectType;
	    m_strFileSystemObjectTargetPath = p_strFileSystemObjectTargetPath;
	    m_strFileSystemObjectTargetCanonicalPath = p_strFileSystemObjectTargetCanonicalPath;
	    m_fileSystemObjectTargetType = p_fileSystemObjectTargetType;
		
	    m_blnMergeDelta = p_blnMergeDelta;
	    
	    // For example full path "/data/a.txt" with canonical path "" gives m_canonicalPath
	    // "/data/a.txt"; a null canonical path is stored as null.
	    m_canonicalPath = "".equals(p_strCanonicalPath) ? p_strFullPath : p_strCanonicalPath;

		m_bReady = true;
	}


	/**
	 * Entries keep arrival order; a directory entry is listed but adds nothing to the total, and
	 * adding the same file entry twice counts its size twice.
	 */
	public void addFile(BackupFile bf)
	{
		m_list.add(bf);
		if (bf.isFile() )
		{
			long lFileSize = bf.getOriginalFileSize();
			m_lTotalSizeBytes += lFileSize;
		}
	}

	public long getTotalSize()
	{
		return m_lTotalSizeBytes;
	}

	public ArrayList getFileList()
	{
		return m_list;
	}

	public String getFullPath()
	{
		return m_strFullPath;
	}

	public String getLastModified()
	{
		return m_strLastModified;
	}

	public String getExMailId()
	{
		return m_strExMailId;
	}

	public String getExMailSubject()
	{
		return m_strExMailSubject;
	}

	public String getFilePermission()
	{
		return m_strFilePermission;
	}

	public String getType()
	{
		return m_strType;
	}

	public String getExtType()
	{
		return m_strExtType;
	}

	public long getActualOrgFileSize()
	{
		return m_lActualOrgFileSize;
	}

	public boolean isDirectory()
	{
		return "T".equals(getType()) ;
	}

	/**
	 * A record is a file only when its type is not "T" and its object type is 2 or 19, so a record
	 * can be neither file nor directory, for example type "F" with object type 0.
	 */
	public boolean isFile()
	{
	    return (!"T".equals(getType()) && m_fileSystemObjectType == 2) ||
	    	   (!"T".equals(getType()) && m_fileSystemObjectType == 19);
	}

	public String getBackupJob()
	{
		return m_strBackupJob;
	}

	  public byte getFileSystemObjectType()
	  {
	    return this.m_fileSystemObjectType;
	  }

	  public String getFileSystemObjectTargetPath()
	  {
	    return this.m_strFileSystemObjectTargetPath;
	  }

	  public String getFileSystemObjectTargetCanonicalPath()
	  {
	    return this.m_strFileSystemObjectTargetCanonicalPath;
	  }

	  public byte getFileSystemObjectTargetType()
	  {
	    return this.m_fileSystemObjectTargetType;
	  }

	  public boolean getMergeDelta()
	  {
		return m_blnMergeDelta;
	  }

	  public String getCanonicalPath()
	  {
	    return m_canonicalPath;
	  }

	public void setParent(BackupFile2 parent)
	{
		m_parent = parent;
	}

	public BackupFile2 getParent()
	{
		return m_parent;
	}

	public boolean getReady()
	{
		return m_bReady;
	}

	/**
	 * Measures the serialized size by running write with no buffer from index 0, so the returned
	 * end index is the byte count; each entry is given Integer.MAX_VALUE as its chunk size.
	 */
	public int getBytesSize() throws BackupException
	{
		return write(null, 0, Integer.MAX_VALUE);
	}

	public boolean getComplete()
	{
		return m_bComplete;
	}

	public void setComplete(boolean p_bComplete)
	{
		m_bComplete = p_bComplete;
	}

    /**
     * Flat-map it to array of bytes.
     * @throws BackupException
     */
    public int write(byte[] p_byBuff, int p_iBuffIndex, final int p_iChunkSize) throws BackupException
    {
        int iIdx;
        try
        {
        	// Layout that parseBytes must read in exactly this order: UTF8 strings through
        	// StringUtil, booleans as one byte, longs as eight, the two object types as two-byte
        	// shorts, an int entry count, each entry followed by its BSet path, then the ready and
        	// complete flags.
        	iIdx = p_iBuffIndex;
	        iIdx = StringUtil.writeString(m_strFullPath, "UTF8", p_byBuff, iIdx, true);
	        iIdx = ByteUtil.writeBoolean(m_bEnabled, p_byBuff, iIdx);
	        iIdx = ByteUtil.writeLong(m_lTotalSizeBytes, p_byBuff, iIdx, true);
	        iIdx = StringUtil.writeString(m_strLastModified, "UTF8", p_byBuff, iIdx, true);

	        iIdx = StringUtil.writeString(m_strExMailId, "UTF8", p_byBuff, iIdx, true);
	        iIdx = StringUtil.writeString(m_strExMailFrom, "UTF8", p_byBuff, iIdx, true);
	        iIdx = StringUtil.writeString(m_strExMailTo, "UTF8", p_byBuff, iIdx, true);
	        iIdx = StringUtil.writeString(m_strExMailSubject, "UTF8", p_byBuff, iIdx, true);
	        iIdx = StringUtil.writeString(m_strExMailReceivedDate, "UTF8", p_byBuff, iIdx, true);
	        iIdx = StringUtil.writeString(m_strExMailSentDate, "UTF8", p_byBuff, iIdx, true);
	        iIdx = StringUtil.writeString(m_strFilePermission, "UTF8", p_byBuff, iIdx, true);
	        iIdx = StringUtil.writeString(m_strExtType, "UTF8", p_byBuff, iIdx, true);
	        iIdx = ByteUtil.writeLong(m_lActualOrgFileSize, p_byBuff, iIdx, true);

	        iIdx = StringUtil.writeString(m_strType, "UTF8", p_byBuff, iIdx, true);
	        iIdx = StringUtil.writeString(m_strBackupJob, "UTF8", p_byBuff, iIdx, true);

	        // The byte widens to a short without loss, so -1 is stored as the short -1 and 19 as
	        // 19, and parseBytes casts them back unchanged.
	        iIdx = ByteUtil.writeShort( (short) m_fileSystemObjectType, p_byBuff, iIdx, true);

	        iIdx = StringUtil.writeString(m_strFileSystemObjectTargetPath, "UTF8", p_byBuff, iIdx, true);
	        iIdx = StringUtil.writeString(m_strFileSystemObjectTargetCanonicalPath, "UTF8", p_byBuff, iIdx, true);

	        iIdx = ByteUtil.writeShort( (short) m_fileSystemObjectTargetType, p_byBuff, iIdx, true);

	        iIdx = ByteUtil.writeBoolean( m_blnMergeDelta, p_byBuff, iIdx);
	        
	        iIdx = StringUtil.writeString(m_canonicalPath, "UTF8", p_byBuff, iIdx, true);
	        

	        // The count precedes the entries so parseBytes knows how many to read and can size its
	        // list up front.
	        iIdx = ByteUtil.writeInt(m_list.size(), p_byBuff, iIdx, true);
	        for (int i = 0; i < m_list.size(); i++)
	        {
	        	BackupFile bf = (BackupFile) m_list.get(i);
	        	iIdx = bf.write(p_byBuff, iIdx, p_iChunkSize);
	        	// The BSet path follows each entry's own bytes; parseBytes reads it right after
	        	// that entry and sets it back with setBSetPath.
	        	iIdx = StringUtil.writeString(bf.getBSetPath(), "UTF8", p_byBuff, iIdx, true);
	        }

	        iIdx = ByteUtil.writeBoolean(m_bReady, p_byBuff, iIdx);
	        iIdx = ByteUtil.writeBoolean(m_bComplete, p_byBuff, iIdx);
        }
        catch(UnsupportedEncodingException ex)
        {
        	throw new BackupException("[BackupFile.write] Unexpected UnsupportedEncodingException");
        }

        return iIdx;
    }

    /**
     * Consume an array of bytes and initialize the state of an object.
     */
    public int parseBytes(byte [] p_byBuff, int p_iOffset, int p_iLength)
    {
    	// Shared by every readString call below; each field takes buff.toString() right after its
    	// own read.
    	StringBuffer buff = new StringBuffer(1024);
        int iIdx = p_iOffset;
        try
        {
	        iIdx = StringUtil.readString(p_byBuff, iIdx, true, "UTF8", buff);
	        m_strFullPath = buff.toString();

	        // Fixed-width values advance the index by hand, one byte per boolean, eight per long,
	        // two per short and four per int, while string reads return their own end index.
	        m_bEnabled = ByteUtil.readBoolean(p_byBuff, iIdx++);
	        m_lTotalSizeBytes = ByteUtil.readLong(p_byBuff, iIdx, true);
	        iIdx += 8;
	        iIdx = StringUtil.readString(p_byBuff, iIdx, true, "UTF8", buff);
	        m_strLastModified = buff.toString();

	        iIdx = StringUtil.readString(p_byBuff, iIdx, true, "UTF8", buff);
	        m_strExMailId = buff.toString();
	        iIdx = StringUtil.readString(p_byBuff, iIdx, true, "UTF8", buff);
	        m_strExMailFrom = buff.toString();
	        iIdx = StringUtil.readString(p_byBuff, iIdx, true, "UTF8", buff);
	        m_strExMailTo = buff.toString();
	        iIdx = StringUtil.readString(p_byBuff, iIdx, true, "UTF8", buff);
	        m_strExMailSubject = buff.toString();
	        iIdx = StringUtil.readString(p_byBuff, iIdx, true, "UTF8", buff);
	        m_strExMailReceivedDate = buff.toString();
	        iIdx = StringUtil.readString(p_byBuff, iIdx, true, "UTF8", buff);
	        m_strExMailSentDate = buff.toString();
	        iIdx = StringUtil.readString(p_byBuff, iIdx, true, "UTF8", buff);
	        m_strFilePermission = buff.toString();
	        iIdx = StringUtil.readString(p_byBuff, iIdx, true, "UTF8", buff);
	        m_strExtType = buff.toString();
	        m_lActualOrgFileSize = ByteUtil.readLong(p_byBuff, iIdx, true);
	        iIdx += 8;

	        iIdx = StringUtil.readString(p_byBuff, iIdx, true, "UTF8", buff);
	        m_strType = buff.toString();
	        iIdx = StringUtil.readString(p_byBuff, iIdx, true, "UTF8", buff);
	        m_strBackupJob = buff.toString();

	        m_fileSystemObjectType = (byte) ByteUtil.readShort(p_byBuff, iIdx, true);
	        iIdx += 2;

	        iIdx = StringUtil.readString(p_byBuff, iIdx, true, "UTF8", buff);
	        m_strFileSystemObjectTargetPath = buff.toString();
	        iIdx = StringUtil.readString(p_byBuff, iIdx, true, "UTF8", buff);
	        m_strFileSystemObjectTargetCanonicalPath = buff.toString();

	        m_fileSystemObjectTargetType = (byte) ByteUtil.readShort(p_byBuff, iIdx, true);
	        iIdx += 2;

	        m_blnMergeDelta = ByteUtil.readBoolean(p_byBuff, iIdx++);
	        
	        iIdx = StringUtil.readString(p_byBuff, iIdx, true, "UTF8", buff);
	        m_canonicalPath = buff.toString();

	        int fileCount = ByteUtil.readInt(p_byBuff, iIdx, true);
	        iIdx += 4;
	        // The list is replaced rather than appended to, so entries held before the call are
	        // dropped; a count of zero leaves an empty list, and a negative count makes the
	        // ArrayList constructor throw, which the catch below wraps.
	        m_list = new ArrayList(fileCount);
	        for (int i = 0; i < fileCount; i++)
	        {
	        	BackupFile bf = new BackupFile();
	        	// Each entry is handed the overall length p_iLength, not a size of its own.
	        	iIdx = bf.parseBytes(p_byBuff, iIdx, p_iLength);
	        	iIdx = StringUtil.readString(p_byBuff, iIdx, true, "UTF8", buff);
	        	bf.setBSetPath(  buff.toString() );
	        	m_list.add(i, bf);
	        }

	        m_bReady = ByteUtil.readBoolean(p_byBuff, iIdx++);
	        m_bComplete = ByteUtil.readBoolean(p_byBuff, iIdx++);

	        // Checked only after everything has been read: with offset 10 and length 100, an end
	        // index of 115 exceeds 110 and fails.
	        if (iIdx > p_iOffset + p_iLength)
	        {
	        	throw new BackupException("[BackupFile.parse] iIdx=" + iIdx + " > iLength+iOffset=" + (p_iLength+p_iOffset));
	        }
        }
        catch(Exception ex)
        {
        	// Every failure, the length check above included, is rethrown as a BackupException
        	// carrying the original message, so the length message ends up nested inside this one.
        	throw new BackupException("[BackupFile.parse] Error='" + ex.getMessage() + "'");
        }

        return iIdx;
    }



	public Object clone()
	{
		try
		{
			// Deep copy through the copy constructor; its declared IOException is rethrown
			// unchecked with the cause attached.
			return new BackupFile2(this);
		}
		catch(IOException ex)
		{
			throw new RuntimeException("[BackupFile.clone][IOException] Error='"+ex.getMessage()+"'", ex);
		}
	}

    public void parseXml(InputStream in) throws IOException, InterruptedException,
            ParserConfigurationException, SAXException
    {
        try
        {
	    	// Abort is checked before building the parser and again just before parsing; during
	    	// parsing BackupFileHandler checks it at each element.
	    	if (AbortState.isAborted()) throw new InterruptedException(m_strInterruptedMsg);
	        BufferedReader buff_reader = new BufferedReader( new InputStreamReader(in, "UTF8"));
	        InputSource input_source = new InputSource(buff_reader);
	        // This object is both owner and target, so parsing overwrites its fields and appends
	        // to its existing entry list and total size.
	        BackupFileHandler handler = new BackupFileHandler(this, this);
	        SAXParserFactory factory = SAXParserFactory.newInstance();
	        factory.setValidating(false);
	        
	        try
	        {
		        // The secure-processing feature name is looked up by reflection; if the class,
		        // field or feature is unavailable, the exception is ignored and parsing goes on
		        // with the factory defaults.
		        Class oXMLConstantsClass = Class.forName("javax.xml.XMLConstants");
		        
		        if (oXMLConstantsClass != null)
		        {
		        	Field oFeatureSecureProcessingField = oXMLConstantsClass.getField("FEATURE_SECURE_PROCESSING");
	
		        	// The field is static, so the String passed to get is ignored.
		        	factory.setFeature((String) oFeatureSecureProcessingField.get(new String()), true);
		        }
	        }
	        catch(Exception ex)
	        {
	        	// ignore
	        }

	        try
	        {
	        	// the file list needs no external entities or DTDs
	        	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        	// Any setFeature here may throw when the parser lacks the feature, and the first
	        	// failure skips the ones after it in this block.
	        	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        	factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	        }
	        catch(Exception ex)
	        {
	        	// parser does not support these features
	        }
	        
	        SAXParser parser = factory.newSAXParser();
	        if (AbortState.isAborted()) throw new InterruptedException(m_strInterruptedMsg);
	        parser.parse(input_source, handler);
        }
        catch(SAXException ex)
        {
        	// Unless the run was aborted, the text gains the last directory and file names the
        	// handler recorded; the rethrown exception is built from this text alone.
        	String strMsg = ex.getMessage();
        	if( ! AbortState.isAborted()) {
        		strMsg += " LastXMLDir='"+StringUtil.toDisplayString(m_strLastXMLDir) +"'"+
        			" LastXMLFile='" + StringUtil.toDisplayString(m_strLastXMLFile) +"'";
        	}
        	throw new SAXException(strMsg);
        }
    }

	/**
	 * Package-level access lets BackupFileHandler read the interrupt message and record the last
	 * names; both setters return the value they store.
	 */
	static String getInterruptedMessage(BackupFile2 file)
	{
		return file.m_strInterruptedMsg;
	}

	static String setLastXmlDir(BackupFile2 file, String strDir)
	{
		file.m_strLastXMLDir = strDir;
		return strDir;
	}

	static String setLastXmlFile(BackupFile2 file, String strFile)
	{
		file.m_strLastXMLFile = strFile;
		return strFile;
	}
}
