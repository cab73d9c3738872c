/*
 * Parses a remote file list with SAX and writes one FileEntry for each F or D element into the
 * given BackupFileBdb, keyed by "Current" and the entry. Each attribute is read with a default
 * when missing. Where a matching flag attribute equals "Y", the value is decoded with ByteEncoder
 * into UTF-8 text. The values are combined with symbolic-link details into the entry. Before each
 * put, a rebuild-index log event is fired through the owner RemoteBdb. The owner also supplies the
 * cancel flag and the resources, and receives the last parsed directory and file paths. An ERROR
 * element ends parsing with a SAXException that carries its REASON.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupLogEvent;
import com.ixdaria.encryptedio.BackupFileBdb;
import com.ixdaria.encryptedio.BackupFileKey;
import com.ixdaria.encryptedio.ByteEncoder;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.obc.core.ObcLog;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An XML tree handler that will create a tree per requests.
 *
 */
class FileTreeHandler extends DefaultHandler
{

	/**
	 * Receives one put per F or D element and is flushed periodically from startElement.
	 */
	private BackupFileBdb treeWriter;

	/**
	 * A counter for the number of elements processed. It is used to flush the
	 * tree writer once every 1024 elements.
	 */
	private int elementCount = 0;

	// The local lock
	Object lock = new Object();

	// The flag for indicating if it is parsed or not
	boolean parsed = false;

	/**
	 * Provides the cancelled flag checked on every element, the resources, the backupEvent
	 * channel, and the setters for the last directory and file.
	 */
	private final RemoteBdb owner;

	public FileTreeHandler(RemoteBdb remoteBdb, BackupFileBdb backupFileBdb)
	{
		super();
		this.owner = remoteBdb;
		if (ObcLog.enabled)
			ObcLog.debug("FileTreeHandler", "init", backupFileBdb.toString());
		treeWriter = backupFileBdb;
	}

	/**
	 * Handles each element of the remote file list.
	 */
	public void startElement(String namespaceURI, String sName, String qName, Attributes attrs)
			throws SAXException
	{

		// Check for user interruption
		if (owner.cancelled)
		{
			// Thrown before the try block, so it leaves parse as a RuntimeException instead of
			// being wrapped in a SAXException.
			throw new RuntimeException("User Interrupted");
		}
		// The post-increment tests the count before adding one. Elements 0, 1024, 2048 and so on
		// trigger the flush, so the very first element flushes too.
		if ((elementCount++ & 0x3FF) == 0)
		{
			try
			{
				// Any flush exception is swallowed, so parsing goes on.
				treeWriter.flush();
			}
			catch (Exception ex)
			{}

			// Garbage collection and finalization are requested on the same 1024-element cadence
			// as the flush.
			System.gc();
			System.runFinalization();
		}

		try
		{
			String eName = sName; // element name

			if (ObcLog.enabled)
				ObcLog.debug("FileTreeHandler", "startElement qName", qName);
			if (ObcLog.enabled)
				ObcLog.debug("FileTreeHandler", "startElement lName", sName);
			// A parser that is not namespace aware gives an empty local name, so the qualified
			// name is used instead.
			if ("".equals(eName))
				eName = qName; // namespaceAware = false
			if ("ROOT".equals(eName))
			{
				if (ObcLog.enabled)
					ObcLog.debug("FileTreeHandler", "startElement", "ROOT");
			}
			else if ("F".equals(eName) || "D".equals(eName))
			{
				if (ObcLog.enabled)
					ObcLog.debug("FileTreeHandler", "startElement Tag is", "F");
				String encrypted = attrs.getValue("E"); // encrypt attribute
				boolean encrypt = "Y".equals(encrypted);

				String strFullpath = "";
				// D elements take the path from N and record it as the last directory. F elements
				// take it from FFULLPATH.
				if ("D".equals(eName))
				{
					strFullpath = attrs.getValue("N");
					RemoteBdb.setLastXmlDir(owner, strFullpath);
				}
				else
				{
					strFullpath = attrs.getValue("FFULLPATH");
				}

				// The path is decoded only when E is "Y". Otherwise it is used exactly as given.
				if (encrypt)
					strFullpath = new String(ByteEncoder.decode(strFullpath), "UTF8");
				String strType = attrs.getValue("T");
				String strRef = attrs.getValue("R");

				// A missing R gives 0. An empty R makes parseLong throw, and that exception is
				// wrapped by the final catch.
				long iRef = (strRef == null) ? 0 : Long.parseLong(strRef);

				String strValue = attrs.getValue("V");
				String deltaFile = attrs.getValue("C");
				String strSize = attrs.getValue("S");

				// Unlike the other numeric attributes, a missing or empty S defaults to -1, not 0.
				long iSize = (strSize == null || "".equals(strSize)) ? -1 : Long.parseLong(strSize);
				String strDeltaNo = attrs.getValue("D");
				int iDelta =
						(strDeltaNo == null || "".equals(strDeltaNo)) ? 0 : Integer.parseInt(strDeltaNo);

				String strDeltaSequenceNo = attrs.getValue("B");

				int iDeltaSequence =
						(strDeltaSequenceNo == null || "".equals(strDeltaSequenceNo))
								? 0
								: Integer.parseInt(strDeltaSequenceNo);
				String exMailId = (attrs.getValue("MID") == null) ? "" : attrs.getValue("MID");
				String exMailFrom =
						(attrs.getValue("MFROM") == null) ? "" : attrs.getValue("MFROM");
				// Each mail field has its own flag (EMFROM, EMTO, EMSUB), so the fields are
				// decoded independently.
				encrypted = attrs.getValue("EMFROM");
				encrypt = ("Y".equals(encrypted));
				if (encrypt)
					exMailFrom = new String(ByteEncoder.decode(exMailFrom), "UTF8");
				String exMailTo = (attrs.getValue("MTO") == null) ? "" : attrs.getValue("MTO");
				encrypted = attrs.getValue("EMTO");
				encrypt = ("Y".equals(encrypted));
				if (encrypt)
					exMailTo = new String(ByteEncoder.decode(exMailTo), "UTF8");
				encrypted = attrs.getValue("EMSUB");
				encrypt = ("Y".equals(encrypted));
				String exMailSub = (attrs.getValue("MSUB") == null) ? "" : attrs.getValue("MSUB");
				if (encrypt)
					exMailSub = new String(ByteEncoder.decode(exMailSub), "UTF8");
				String exMailRecvDate =
						(attrs.getValue("MRDATE") == null || "".equals(attrs.getValue("MRDATE")))
								? ""
								: attrs.getValue("MRDATE");
				String exMailSentDate =
						(attrs.getValue("MSDATE") == null || "".equals(attrs.getValue("MSDATE")))
								? ""
								: attrs.getValue("MSDATE");
				String fPermission = (attrs.getValue("FPMIT") == null) ? "" : attrs.getValue("FPMIT");
				String extType = (attrs.getValue("ETYPE") == null) ? "" : attrs.getValue("ETYPE");
				long actualFileSize =
						(attrs.getValue("AOSIZE") == null || "".equals(attrs.getValue("AOSIZE")))
								? 0
								: Long.parseLong(attrs.getValue("AOSIZE"));
				String fullBackupJob = (attrs.getValue("BJOB") == null) ? "" : attrs.getValue("BJOB");
				long fileSize =
						(attrs.getValue("FSIZE") == null || "".equals(attrs.getValue("FSIZE")))
								? 0
								: Long.parseLong(attrs.getValue("FSIZE"));
				String inBackupJob = (attrs.getValue("INBJOB") == null) ? "" : attrs.getValue("INBJOB");

				String fullInBackupJob =
						(attrs.getValue("FULLINBJOB") == null) ? "" : attrs.getValue("FULLINBJOB");
				String fileFromMappedDirectory =
						(attrs.getValue("Y") == null) ? "" : attrs.getValue("Y");

				// Recorded after decoding, for F and D elements alike.
				RemoteBdb.setLastXmlFile(owner, strFullpath);

				String displayName = (attrs.getValue("EDN") == null) ? "" : attrs.getValue("EDN");
				// EDN is decoded every time, with no flag attribute controlling it.
				displayName = new String(ByteEncoder.decode(displayName), "UTF8");
				FileEntry backupDir = new FileEntry(null, fileFromMappedDirectory, fullBackupJob, strFullpath,
						strType,
						iRef, deltaFile, true, strValue, fileSize, iSize, inBackupJob, iDelta, iDeltaSequence,
						fullInBackupJob, exMailId, exMailFrom, exMailTo, exMailSub, exMailRecvDate, exMailSentDate,
						fPermission, extType, Long.toString(actualFileSize), "",
						System.currentTimeMillis(), 0, -1, false, -1, displayName);

				// handle symbolic link information
				String fileObjectTypeStr = attrs.getValue("FILE_SYSTEM_OBJECT_TYPE");
				String fileObjTargetPath = attrs.getValue("FILE_SYSTEM_OBJECT_TARGET_PATH");
				String fileObjTargetCanPath = attrs.getValue("FILE_SYSTEM_OBJECT_TARGET_CANONICAL_PATH");
				String fileObjectTargetTypeStr = attrs.getValue("FILE_SYSTEM_OBJECT_TARGET_TYPE");
				String backupFullJob = attrs.getValue("BJOB");
				boolean isBackupLink = "Y".equals(backupFullJob);
				String canonicalPath = attrs.getValue("FILE_SYSTEM_OBJECT_TARGET_CANONICAL_PATH");
				String target = attrs.getValue("TARGET");
				String reverseLink = attrs.getValue("REVERSELINK");

				// -1 marks a missing or empty type, so the type is then derived from the entry.
				byte fileObjectType =
						(fileObjectTypeStr == null || "".equals(fileObjectTypeStr)) ? (byte) -1
								: Byte.parseByte(fileObjectTypeStr);

				// if the object type is missing, derive it from the entry
				if (fileObjectType == -1)
				{
					if (backupDir.isDir())
						fileObjectType = 0; // directory
					else
						fileObjectType = 2; // file
				}

				// Defaults to 1 when there is no target path or the type attribute is missing or empty.
				byte fileObjectTargetType =
						(fileObjTargetPath == null || fileObjectTargetTypeStr == null
								|| "".equals(fileObjectTargetTypeStr)) ? (byte) 1
										: Byte.parseByte(fileObjectTargetTypeStr);
				// The object type is set before the target fields.
				backupDir.setFileSystemObjectType(fileObjectType);
				encrypted = attrs.getValue("ESLTAR");
				encrypt = "Y".equals(encrypted);
				boolean encryptedCPTh = "Y".equals(attrs.getValue("ESLTAR"));
				if (encrypt)
					fileObjTargetPath = new String(ByteEncoder.decode(fileObjTargetPath), "UTF8");
				if (encryptedCPTh)
					fileObjTargetCanPath = new String(ByteEncoder.decode(fileObjTargetCanPath), "UTF8");
				backupDir.setFileSystemObjectTargetPath(fileObjTargetPath);
				backupDir.setFileSystemObjectTargetCanonicalPath(fileObjTargetCanPath);
				backupDir.setFileSystemObjectTargetType(fileObjectTargetType);
				backupDir.setCanonicalPath(canonicalPath);
				backupDir.setTarget(target);
				backupDir.setReverseLink(reverseLink);
				// One log event is fired per entry, always with code -1 and the entry's full path.
				String message = owner.resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",
						owner.resource.getMessage("BS_REBUILD_INDEX"));
				BackupLogEvent logEvent = new BackupLogEvent();
				logEvent.message = message;
				logEvent.path = backupDir.getFullPath();
				logEvent.code = -1;
				owner.backupEvent.fireLogBackupEvent(logEvent);

				// The key pairs the fixed "Current" label with the entry itself.
				treeWriter.put(new BackupFileKey("Current", backupDir), backupDir);
			}
			else if ("ERROR".equals(eName))
			{
				if (ObcLog.enabled)
					ObcLog.debug("RemoteBDB.FileTreeHandler", "startElement Tag is", "ERROR");
				String strReason = attrs.getValue("REASON");
				throw new SAXException(
						"[RemoteBDB.FileTreeHandler.startElement] Fail to get Remote File List. Reason="
								+ strReason);
			}

		}
		catch (SAXException ex)
		{
			// Rethrown unchanged so that the ERROR reason is not wrapped a second time.
			throw ex;
		}
		catch (Exception e)
		{

			// Other failures, such as number parsing or decoding errors, are wrapped with the
			// original exception kept as the cause.
			throw new SAXException("[RemoteBDB.FileTreeHandler.startElement] Unknown exception", e);
		}
	} // end startElement

	public void endElement(String namespaceURI, String sName, String qName)
	{
		String eName = sName; // element name
		if ("".equals(eName))
			eName = qName; // namespaceAware = false
	} // end endElement

} // end FileTreeHandler
