/*
 * SAX handler that reads a remote file-list XML document and stores one BackupFile for each F or D
 * element in a temporary store, keyed under "Current". Each entry is built from short attribute
 * names, with defaults where attributes are missing, announced through the owner's backup set
 * event, then inserted into the store. The owning RemoteBdb supplies a cancellation flag, message
 * resources and the event dispatcher, and receives the name of the last entry parsed. An ERROR
 * element ends parsing with a SAXException that carries the server's reason, and the store is
 * compacted periodically to bound memory.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.backup.Base64Encoder;
import com.ixdaria.backup.BackupFile;
import com.ixdaria.backup.BackupFileKey;
import com.ixdaria.backup.TempStore;
import com.ixdaria.obc.core.AppLog;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * parsing XML and retrieve information about the files and directories within the backup.
 */
class FileTreeHandler extends DefaultHandler
{
	/**
	 * Store that receives every parsed entry and is compacted as parsing goes on.
	 */
	private TempStore resultSink;
	
	/**
	 * Count of elements seen so far, used to time compaction.
	 */
	private int elementCount = 0;
	
	private final RemoteBdb owner;

    /**
     * When debug logging is on, the store must not be null, because its text form is logged before
     * the field is set.
     */
    public FileTreeHandler(RemoteBdb owner, TempStore resultSink) 
    {
    	this.owner = owner;
    	
		if ( AppLog.debugEnabled)
		    AppLog.log("FileTreeHandler","init", resultSink.toString());
	    this.resultSink = resultSink;
    }
    
	Object lock = new Object();
	boolean dataReady = false;

    /**
    startElement will be triggered when "<" found.
    Names that are marked as encoded are decoded as UTF8.
    */
    public void startElement (String uri, String lName, String qName, Attributes attr) throws SAXException 
    {
    	// Cancellation is checked at the start of every element. The RuntimeException is thrown
    	// before the try block, so it is not wrapped in a SAXException.
    	if (owner.cancelled) 
        {
        	throw new RuntimeException ("User Interrupted");
        }
        
		// every 1024 elements, compact the store and free memory
		if ((elementCount++ & (1024 - 1)) == 0)
		{
	        // The post-increment tests the old count, so compaction runs on the first element,
	        // then on elements 1025, 2049 and so on. Compaction errors are ignored so that parsing
	        // continues.
	        try
	        {
				resultSink.compact();
	        }
	        catch (Exception ingore) {}
			System.gc();
			System.runFinalization();
		}
        
        String tag="";
        
    	try
    	{
    		tag = lName;
			
		
			if ( AppLog.debugEnabled)
			    AppLog.log("FileTreeHandler","startElement qName", qName);
			if ( AppLog.debugEnabled )
			    AppLog.log("FileTreeHandler","startElement lName", lName);
    
			// With a parser that is not namespace-aware the local name is empty, so the qualified
			// name is used for matching.
			if ("".equals(tag)) 
			    tag = qName;    // namespaceAware = false
		    
			
		    if ("ROOT".equals(tag))// if tag is ROOT, ignore it
		    {
		        if ( AppLog.debugEnabled)
				    AppLog.log("FileTreeHandler","startElement", "ROOT");
				
				return;
		    }
		    else if ("F".equals(tag) || "D".equals(tag))
		    {
		    	if ( AppLog.debugEnabled)
		        	AppLog.log("FileTreeHandler","startElement Tag is", "F");
		    	
			    // E=Y means the name attribute holds Base64 text whose bytes are UTF-8. Any other
			    // value leaves the name as given.
			    boolean isEncoded = "Y".equals(attr.getValue("E"));
		    	
			    String fileName="";
			    
			    // Directories take their name from N and files from FFULLPATH. A missing attribute
			    // leaves the name null.
			    if ("D".equals(tag))
				{
			    	fileName = attr.getValue("N");
				}
				else
				{
					fileName = attr.getValue("FFULLPATH");
				}
				
				// If the file/directory is encoded, need to decode the name
				if (isEncoded)
				{
				    fileName = new String(Base64Encoder.decode(fileName),"UTF8");
				}
				
			    String fileType = attr.getValue("T");
			    
			    String strFileLength = attr.getValue("R");
			    
			    // A missing R leaves the length at 0. A value that is present must be a valid
			    // long.
			    long fileLength = 0;
			    
			    if (null != strFileLength)
			    {
			    	 fileLength = Long.parseLong(strFileLength);
			    }
			    
			    
			    
			    String fileVersion = attr.getValue("V");
			    String fileCheckSum = attr.getValue("C");
			    
			    String strFileLength1 = attr.getValue("S");
			    
			    // S becomes -1 when it is missing or empty, which keeps an unknown size apart from
			    // zero.
			    long fileLength1 = -1;
			    
			    if (null != strFileLength1 && !"".equals(strFileLength1))
			    {
			    	 fileLength1 = Long.parseLong(strFileLength1);
			    }
			    
			    String strLevel = attr.getValue("D");
			    // D (level) and B (block) default to 0 when they are missing or empty.
			    int iLevel = 0;
			    
			    if (null != strLevel && !"".equals(strLevel))
			    {
			    	iLevel = Integer.parseInt(strLevel);
			    }
			    
				String strBlock = attr.getValue("B");
			    int iBlock = 0;
			    if (null != strBlock && !"".equals(strBlock))
			    {
			    	iBlock = Integer.parseInt(strBlock);
			    }
			    
			    
			    // Mail fields default to empty strings so the BackupFile never receives null for
			    // them. Sender, recipient and subject are Base64-decoded as UTF-8 when their
			    // EMFROM, EMTO or EMSUB flag is Y.
			    String messageId = attr.getValue("MID");
			    if (messageId == null)
			    {
			        messageId = "";
			    }
			    
			    String mailFrom = attr.getValue("MFROM");
			    if (mailFrom == null)
			    {
			        mailFrom = "";
			    }
			    boolean mfromEncoded = "Y".equals(attr.getValue("EMFROM"));
			    if (mfromEncoded)
			    {
			        mailFrom = new String(Base64Encoder.decode(mailFrom),"UTF8"); 
			    }
			    
			    String mailTo = attr.getValue("MTO");
			    if (mailTo == null)
			    {
			        mailTo = "";
			    }
			    boolean mtoEncoded = "Y".equals(attr.getValue("EMTO"));
			    if (mtoEncoded)
			    {
			        mailTo = new String(Base64Encoder.decode(mailTo),"UTF8"); 
			    }
			    
			    boolean msubEncoded = "Y".equals(attr.getValue("EMSUB"));
			    
			    String mailSubject = attr.getValue("MSUB");
			    if (mailSubject == null)
			    {
			        mailSubject = "";
			    }
    			    
			    if (msubEncoded)
			    {
			        mailSubject = new String(Base64Encoder.decode(mailSubject),"UTF8"); 
			    }
			    
			    // Dates are kept as raw attribute text, and are empty when absent.
			    String receiveDate = "";
			    if (attr.getValue("MRDATE") != null && !"".equals(attr.getValue("MRDATE")))
			    {
			        receiveDate = attr.getValue("MRDATE");
			    }
			    
			    String sendDate = "";
			    if (attr.getValue("MSDATE") != null && !"".equals(attr.getValue("MSDATE")))
			    {
			        sendDate = attr.getValue("MSDATE");
			    }
			    
			    String folderPath = attr.getValue("FPMIT");
			    if (folderPath == null)
			    {
				    folderPath = "";
			    }
			    
			    String mailEntryType = attr.getValue("ETYPE");
			    if (mailEntryType == null)
			    {
				    mailEntryType = "";
			    }
			    
			    // AOSIZE and FSIZE default to 0 and are parsed as longs only when present and
			    // non-empty. The object size is later passed to BackupFile as a decimal string.
			    long mailObjectSize = 0;
			    if (attr.getValue("AOSIZE") != null && !"".equals(attr.getValue("AOSIZE")))
			    {
			        mailObjectSize = Long.parseLong(attr.getValue("AOSIZE"));
			    }
			    
			    String mailAttachments = "";
			    if (attr.getValue("BJOB") != null)
			    {
			        mailAttachments = attr.getValue("BJOB");
			    }
			    
			    long mailAttachSize = 0;
			    
			    if (attr.getValue("FSIZE") != null && !"".equals(attr.getValue("FSIZE")))
			    {
			        mailAttachSize = Long.parseLong(attr.getValue("FSIZE"));
			    }
			    
			    String inBkpJob = "";
			    if (attr.getValue("INBJOB") != null)
			    {
			        inBkpJob = attr.getValue("INBJOB");
			    }
	
			    String fullInBkpJob = "";
			    if (attr.getValue("FULLINBJOB") != null)
			    {
			        fullInBkpJob = attr.getValue("FULLINBJOB");
			    }
	
			    String userId = "";
			    if (attr.getValue("Y") != null)
			    {
			        userId = attr.getValue("Y");
			    }
			    
			    
			    // The owner records each entry name as it is reached, so after a failure it holds
			    // the last name parsed.
			    RemoteBdb.setLastXmlFile(owner, fileName);
			    
			    BackupFile ob = new BackupFile(null, userId, mailAttachments, fileName, fileType, fileLength, fileCheckSum, true, fileVersion, mailAttachSize, fileLength1, inBkpJob, iLevel, iBlock, fullInBkpJob, messageId, mailFrom, mailTo, mailSubject, receiveDate, sendDate, folderPath, mailEntryType, Long.toString(mailObjectSize), "");
			    
			    String nFileSystemObjectType = attr.getValue("FILE_SYSTEM_OBJECT_TYPE");
	            
	            String nFileSystemObjectTargetPath = attr.getValue("FILE_SYSTEM_OBJECT_TARGET_PATH");
	            
	            String nFileSystemObjectTargetCanonicalPath = attr.getValue("FILE_SYSTEM_OBJECT_TARGET_CANONICAL_PATH");
	            
	            String nFileSystemObjectTargetType = attr.getValue("FILE_SYSTEM_OBJECT_TARGET_TYPE");
	            
	            boolean isProcessTarget = "Y".equals(attr.getValue("BJOB"))?true:false;
	            
	            String nFileSystemObjectTargetCanonical = attr.getValue("FILE_SYSTEM_OBJECT_TARGET_CANONICAL_PATH");
	            
	            String nFileSystemObjectTarget = attr.getValue("TARGET");
	            
	            String nFileSystemObjectReverseLink = attr.getValue("REVERSELINK");
	            
	            // Set File object type
			    byte nObjectType = (nFileSystemObjectType==null || "".equals(nFileSystemObjectType))?
			            ((byte)-1):Byte.parseByte(nFileSystemObjectType);
			    
			    // Without FILE_SYSTEM_OBJECT_TYPE, directories get object type 0 and all other
			    // entries get 2.
			    if (nObjectType == -1) {
			    	nObjectType = (ob.isDirectory())?
					            (byte)0:
					            (byte)2;
			    }
			    
			    // Set the File Target type
			    byte nTargetType = (nFileSystemObjectTargetPath==null || nFileSystemObjectTargetType==null || "".equals(nFileSystemObjectTargetType))?
			            ((byte)1):Byte.parseByte(nFileSystemObjectTargetType);
			    
			    // The target type was parsed from FILE_SYSTEM_OBJECT_TARGET_TYPE only when that
			    // attribute and the target path are both present and the type is non-empty.
			    // Otherwise it is 1.
			    ob.setObjectType(nObjectType);
			    ob.setTargetPath(nFileSystemObjectTargetPath);
			    ob.setTargetCanonicalPath(nFileSystemObjectTargetCanonicalPath);
			    ob.setTargetType(nTargetType);
			    ob.setTargetCanonical(nFileSystemObjectTargetCanonical);
			    ob.setTarget(nFileSystemObjectTarget);
			    ob.setReverseLink(nFileSystemObjectReverseLink);
			    
			    // Each entry fires a rebuild-index backup log event with status -1 before it is
			    // stored, so listeners see progress for every entry.
			    String sEn = owner.obcRes.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", owner.obcRes.getMessage("BS_REBUILD_INDEX"));
			    
			    com.ixdaria.afc.event.BackupLogEvent backupLogEvent = new com.ixdaria.afc.event.BackupLogEvent();
			    backupLogEvent.message = sEn;
			    backupLogEvent.name = ob.getName();
			    backupLogEvent.status = -1;
			    owner.backupSetEvent.fireLogBackupEvent(backupLogEvent);
			    
			    // store the entry in the result sink
			    resultSink.insert( new BackupFileKey("Current", ob), ob ); 
		    }
			else if ("ERROR".equals(tag))
			{
				if ( AppLog.debugEnabled)
				    AppLog.log("RemoteBDB.FileTreeHandler","startElement Tag is", "ERROR");
				
			    // Throwing here stops the parse. A missing REASON appears as the text null in the
			    // message.
			    String errorReason = attr.getValue("REASON");
			    throw new SAXException("[RemoteBDB.FileTreeHandler.startElement] Fail to get Remote File List. Reason="+errorReason);
			}
		}
		catch (SAXException se) // do not catch SAXException and wrap it in yet another SAXException.
		{
		    // Rethrown unchanged so the ERROR reason reaches the caller without another wrapper.
		    throw se;
		}
		catch (Exception e)
		{
			// Number-format, decoding and other failures are wrapped, with the cause kept.
			throw new SAXException("[RemoteBDB.FileTreeHandler.startElement] Unknown exception", e);
		}	
    }
    
    public void endElement (String uri, String lName,String qName) 
    {
        String tag="";
		if ("".equals(lName)) 
		{
			tag = qName;
		}
    }    

}
