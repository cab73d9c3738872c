/*
 * Turns the elements of an XML backup listing into calls on a BackupFile2 while a SAX parser walks
 * the document. For each F or D element it collects the attributes, decodes some of them from
 * Base64, and builds a BackupFile entry that is always added to the target with addFile; T
 * elements and the first non-T element after one also overwrite the target's own fields through
 * setFields. The owner receives the last directory and file names seen, which BackupFile2.parseXml
 * adds to error messages. An ERROR element ends the parse with a SAXException, and AbortState is
 * checked at the start of every element.
 */
package com.ixdaria.vmhost;

import com.ixdaria.encryptedio.BackupFile;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import com.ixdaria.encryptedio.Base64Codec;

 class BackupFileHandler extends DefaultHandler
{
	/**
	 * Receives the last directory and file names; BackupFile2.parseXml passes the same object as
	 * both owner and target.
	 */
	private final BackupFile2 owner;
	BackupFile2 backupFile;
	/**
	 * Name of the non-T element that last set the target's fields; while non-empty, further non-T
	 * elements are only added as entries, and empty means the next non-T element sets the fields
	 * again.
	 */
	String lastDirName = "";

	/**
	 * Counts every start tag, whatever its name, to pace the garbage-collection calls below.
	 */
	private int elementCount = 0;

	ArrayList entries = new ArrayList();

	public BackupFileHandler(BackupFile2 ownerRef, BackupFile2 p_backupfile)
	{
		owner = ownerRef;
		backupFile = p_backupfile;
	}

	public void startElement(String XMLNameSpace, String elementName, String qElementName, Attributes attributes) throws SAXException
	{
		// Thrown before the try below, so it leaves as a RuntimeException and is not turned into a
		// SAXException by that catch.
		if (AbortState.isAborted()) throw new RuntimeException(BackupFile2.getInterruptedMessage(owner));

		// The test uses the count before it is incremented, so collection runs on the 1st, 1025th,
		// 2049th element and so on, since 1024 & 0x03FF is 0.
		if ((elementCount++ & 0x03FF) == 0)
		{
			System.gc();
			System.runFinalization();
		}

		try
		{
			// A parser that is not namespace aware reports an empty local name, so the qualified
			// name is used instead.
			if ("".equals(elementName))
			{
				elementName = qElementName;
			}
			if ("ROOT".equals(elementName))
			{
			}
			else if ("F".equals(elementName) || "D".equals(elementName))
			{
				// Attributes default to empty text and numbers to 0, so a missing attribute is
				// harmless except S and O, which Long.parseLong later needs as numbers.
				String strName = "";
				String strEnNameBase64 = "";
				String strSize = "";
				String strSetName = "";
				String strDate = "";
				String strStatus = "";
				String strCheckSum = "";
				String strType = "";
				String strEnscrypted = "";
				String strCrypto = "";
				String strTimestamp = "";
				String strFULLCRYPTO = "";
				long lFullBackupFileSize = 0;
				String strJobName = "";
				String strExMailId="", strExMailFrom="", strExMailTo="", strExMailSubject="", strExMailReceivedDate="", strExMailSentDate="";
				String strFilePermission="", strExtType="";
				String strActualOrgFileSize="0";
				String strFileSystemObjectType = "";
				String strFileSystemObjectTargetPath = "";
				String strFileSystemObjectTargetCanonicalPath = "";
				String strFileSystemObjectTargetType = "";
				String strCanonicalPath = "";
				String strDecodeFileName = "";
				boolean blnMergeDelta = false;
				boolean eslTar = false;
				boolean eslTarCompressed = false;
				long lCheckSum = 0;

				int len = attributes.getLength();
				// Attributes are matched by qualified name in any order and unknown names are
				// skipped; the flag-driven decodes run after the loop, so a flag may come after
				// the value it applies to.
				for (int i = 0; i < len; i++)
				{
					String name = attributes.getQName(i);
					if ("N".equals(name))
					{
						strName = attributes.getValue(i);
					}
					else if ("ENCRYPT".equals(name))
					{
						strEnscrypted = attributes.getValue(i);
	            		// Any value other than Y counts as N.
	            		strEnscrypted = "Y".equals(strEnscrypted) ? "Y" : "N";
					}
					else if ("E".equals(name))
					{
						strEnNameBase64 = attributes.getValue(i);
					}
					else if ("S".equals(name))
					{
						strSize = attributes.getValue(i);
					}
					else if ("J".equals(name))
					{
						strSetName = attributes.getValue(i);
					}
					else if ("T".equals(name))
					{
						strDate = attributes.getValue(i);
					}
					else if ("C".equals(name))
					{
						strStatus = attributes.getValue(i);
					}
					else if ("Y".equals(name))
					{
						strType = attributes.getValue(i);
					}
					else if ("O".equals(name))
					{
						strCheckSum = attributes.getValue(i);
					}
					else if ("D".equals(name))
					{
						String _strTempEnable = attributes.getValue(i);
					}
					else if ("B".equals(name))
					{
						strCrypto = attributes.getValue(i);
					}
					else if ("R".equals(name))
					{
						strFULLCRYPTO = attributes.getValue(i);
					}
					else if ("Z".equals(name))
					{
						String fullbackfilesize = attributes.getValue(i);
						lFullBackupFileSize = fullbackfilesize!=null && !"".equals(fullbackfilesize) ?  Long.parseLong(fullbackfilesize) : 0;
					}
					else if ("FT".equals(name))
					{
						strTimestamp = attributes.getValue(i);
					}
					else if("DJOB".equals(name))
					{
						strJobName = attributes.getValue(i);
					}
					else if ("MID".equals(name))
					{
						strExMailId = attributes.getValue(i);
						// For the mail, permission and type attributes, a missing value, an empty
						// one or the literal text null all become empty text; AOSIZE falls back to
						// "0" instead.
						strExMailId = "null".equals(strExMailId)||null==strExMailId||"".equals(strExMailId)?"":attributes.getValue(i);
					}
					else if("MFROM".equals(name))
					{
						strExMailFrom = attributes.getValue(i);
						strExMailFrom = "null".equals(strExMailFrom)||null==strExMailFrom||"".equals(strExMailFrom)?"":attributes.getValue(i);
					}
					else if("MTO".equals(name))
					{
						strExMailTo = attributes.getValue(i);
						strExMailTo = "null".equals(strExMailTo)||null==strExMailTo||"".equals(strExMailTo)?"":attributes.getValue(i);
					}
					else if("MSUB".equals(name))
					{
						strExMailSubject = attributes.getValue(i);
						strExMailSubject = "null".equals(strExMailSubject)||null==strExMailSubject||"".equals(strExMailSubject)?"":attributes.getValue(i);
					}
					else if("MRDATE".equals(name))
					{
						strExMailReceivedDate = attributes.getValue(i);
						strExMailReceivedDate = "null".equals(strExMailReceivedDate)||null==strExMailReceivedDate||"".equals(strExMailReceivedDate)?"":attributes.getValue(i);
					}
					else if("MSDATE".equals(name))
					{
						strExMailSentDate = attributes.getValue(i);
						strExMailSentDate = "null".equals(strExMailSentDate)||null==strExMailSentDate||"".equals(strExMailSentDate)?"":attributes.getValue(i);
					}
					else if("FPMIT".equals(name))
					{
						strFilePermission = attributes.getValue(i);
						strFilePermission = "null".equals(strFilePermission)||null==strFilePermission||"".equals(strFilePermission)?"":attributes.getValue(i);
					}
					else if("ETYPE".equals(name))
					{
						strExtType = attributes.getValue(i);
						strExtType = "null".equals(strExtType)||null==strExtType||"".equals(strExtType)?"":attributes.getValue(i);
					}
					else if("AOSIZE".equals(name))
					{
						strActualOrgFileSize = attributes.getValue(i);
						strActualOrgFileSize = "null".equals(strActualOrgFileSize)||null==strActualOrgFileSize||"".equals(strActualOrgFileSize)?"0":attributes.getValue(i);
					}
					else if ("FILE_SYSTEM_OBJECT_TYPE".equals(name))
					{
					    strFileSystemObjectType = attributes.getValue(i);
					}
					else if ("FILE_SYSTEM_OBJECT_TARGET_PATH".equals(name))
					{
					    strFileSystemObjectTargetPath = attributes.getValue(i);
					}
					else if ("FILE_SYSTEM_OBJECT_TARGET_TYPE".equals(name))
					{
					    strFileSystemObjectTargetType = attributes.getValue(i);
					}
					else if ("FILE_SYSTEM_OBJECT_TARGET_CANONICAL_PATH".equals(name))
					{
					    strFileSystemObjectTargetCanonicalPath = attributes.getValue(i);
					}
					else if ("MERGE_DELTA".equals(name))
					{
						blnMergeDelta = "Y".equals(attributes.getValue(i))? true: false;
					}
					else if ("CN".equals(name))
					{
					    strCanonicalPath = attributes.getValue(i);
					}
					else if ("EDN".equals(name))
					{
						String encodedFilename = attributes.getValue(i);
						
						// EDN is decoded at once from Base64 into UTF-8 text, unlike the
						// flag-driven decodes after the loop.
						strDecodeFileName = new String( Base64Codec.decode( encodedFilename), "UTF8");
					}
					else if ("ESLTAR".equals(name))
					{
						eslTar= "Y".equals(attributes.getValue(i)) ? true : false;
					}
					else if ("ESLTARC".equals(name))
					{
						eslTarCompressed = "Y".equals(attributes.getValue(i)) ? true : false;
					}
					else if ("CHKSUM".equals(name))
					{
						String checkum = attributes.getValue(i);
						// CHKSUM treats null, empty or the text null as 0; any other value must
						// parse as a long.
						lCheckSum = checkum!=null && !"".equals(checkum) && !"null".equals(checkum)?  Long.parseLong(checkum) : 0;
					}
				} // end of for

				// With ENCRYPT=Y the N value holds Base64 of the UTF-8 name and is replaced by the
				// decoded text, which is also what setFields and the last-name trackers receive.
				if (strEnscrypted.equals( "Y"))
				{
					strName = new String( Base64Codec.decode( strName), "UTF8");
				}

				// ESLTAR and ESLTARC mark the target path and the target canonical path as Base64
				// in the same way.
				if( eslTar)
				{
					strFileSystemObjectTargetPath = new String( Base64Codec.decode( strFileSystemObjectTargetPath), "UTF8");
				}
				
				if( eslTarCompressed)
				{
					strFileSystemObjectTargetCanonicalPath = new String( Base64Codec.decode( strFileSystemObjectTargetCanonicalPath), "UTF8");
				}
				
				// Long.parseLong on S, O and AOSIZE throws for empty or non-numeric text, and the
				// catch below turns that into a SAXException.
				BackupFile bf = new BackupFile(null, strType, strJobName, strName, strDate, lCheckSum, strStatus,
					true, "", Long.parseLong(strSize), Long.parseLong(strCheckSum), strSetName, 0, 0,
					strCrypto, strExMailId, strExMailFrom, strExMailTo, strExMailSubject, strExMailReceivedDate,
					strExMailSentDate, strFilePermission, strExtType, Long.toString(Long.parseLong(strActualOrgFileSize)), "",
					System.currentTimeMillis(), 0, -1, false, -1, strDecodeFileName);

				// A missing FILE_SYSTEM_OBJECT_TYPE becomes -1 and is then replaced by 0 when the
				// entry's isDir is true, else 2; values outside the byte range make Byte.parseByte
				// throw.
				byte fileSystemObjectType = ( null == strFileSystemObjectType || "".equals(strFileSystemObjectType)) ?
	                (byte) -1 :  Byte.parseByte(strFileSystemObjectType);
				if (-1 == fileSystemObjectType)
				{
				    fileSystemObjectType = bf.isDir() ? (byte) 0 : (byte) 2;
				}

				// Defaults to 1 when the target type attribute is missing or empty.
				byte fileSystemObjectTargetType = ( null == strFileSystemObjectTargetPath || "".equals(strFileSystemObjectTargetType)) ?
	                (byte) 1 :  Byte.parseByte(strFileSystemObjectTargetType);

				bf.setFileSystemObjectType(fileSystemObjectType);
			    bf.setFileSystemObjectTargetPath(strFileSystemObjectTargetPath);
			    bf.setFileSystemObjectTargetCanonicalPath(strFileSystemObjectTargetCanonicalPath);
			    bf.setFileSystemObjectTargetType(fileSystemObjectTargetType);
			    bf.setCanonicalPath(strCanonicalPath);

				bf.setFullBackupFileSize( lFullBackupFileSize);
				bf.setFullCrypto( strFULLCRYPTO);

				// A T element always overwrites the target's fields with its own and clears
				// lastDirName, so the next non-T element sets them again.
				if ("T".equals(strType))
				{
					BackupFile2.setLastXmlDir(owner, strName);
					backupFile.setFields(strName, strDate, strExMailId, strExMailFrom, strExMailTo, strExMailSubject, strExMailReceivedDate,
							strExMailSentDate, strFilePermission, strExtType, Long.parseLong(strActualOrgFileSize), strType, strJobName,
							fileSystemObjectType, strFileSystemObjectTargetPath, strFileSystemObjectTargetCanonicalPath, fileSystemObjectTargetType,
							blnMergeDelta, strCanonicalPath);
					backupFile.addFile(bf);
					lastDirName = "";
				}
				else
				{
					BackupFile2.setLastXmlFile(owner, strName);

					// Only the first non-T element after a T or F element sets the fields, stored
					// with type F; with types T, X, X, F, where X is any other type, the first X
					// sets them, the second X and the F are only added, and the F then clears
					// lastDirName.
					if ("".equals(lastDirName))
					{
						backupFile.setFields(strName, strDate, strExMailId, strExMailFrom, strExMailTo, strExMailSubject, strExMailReceivedDate,
								strExMailSentDate, strFilePermission, strExtType, Long.parseLong(strActualOrgFileSize),"F", strJobName,
								fileSystemObjectType, strFileSystemObjectTargetPath, strFileSystemObjectTargetCanonicalPath, fileSystemObjectTargetType,
								blnMergeDelta, strCanonicalPath);
						lastDirName = strName;
					}
					backupFile.addFile(bf);
					if ("F".equals(strType))
					{
						lastDirName = "";
					}
				}
			}
			// Checked separately from the F/D branch; an ERROR element stops the parse with its N
			// and R values in the message, for example Fail to get a.txt Error = 5.
			if ("ERROR".equals(elementName))
			{
				if (attributes != null)
				{
					String strName = "";
					String strResult = "";
					int len = attributes.getLength();
					for (int i = 0; i < len; i++)
					{
						String name = attributes.getQName(i);
						if ("N".equals(name))
						{
							strName = attributes.getValue(i);
						}
						else if ("R".equals(name))
						{
							strResult = attributes.getValue(i);
						}
					}
					throw new Exception("Fail to get " + strName + " Error = " + strResult);
				}
			}
		}
		catch (Exception ex)
		{
			// Only the message survives into the SAXException; BackupFile2.parseXml then adds the
			// last names to it.
			throw new SAXException(ex.getMessage());
		}
	}

	public void endElement(String XMLNameSpace, String elementName, String p_strQName)
	{}
}
