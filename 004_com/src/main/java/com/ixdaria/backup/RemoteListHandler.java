/*
 * Parses a remote file listing with SAX and keeps the current directory path on a stack: each D
 * element pushes the old path and makes its own name current, and its end tag pops it back. Each F
 * element is joined to that path, recorded as the current file in the shared FileListState, and
 * turned into a RemoteFileEntry with its file and mail attributes. An Err element ends the parse,
 * and the state's interrupted flag is checked before every element.
 */
package com.ixdaria.backup;

import com.ixdaria.encryptedio.Base64Codec;

import java.io.IOException;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class RemoteListHandler extends DefaultHandler
{
	private Stack pathStack = null;
	private String currentPath;

	private int elementCount = 0;

	Object lock = new Object();
	boolean flag = false;

	private final FileListState fContext;

	public RemoteListHandler(FileListState fContext, String path)
	{
		this.fContext = fContext;
		pathStack = new Stack();
		currentPath = path;
		elementCount = 0;
		flag = false;
	}

	/**
	 * A malformed attribute value, such as a non-numeric size, is printed and that element is
	 * skipped while the parse goes on; only Err, I/O failures and interruption stop it.
	 */
	public final void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{

		// Check for interruption
		if (fContext.interrupted)
		{
			// Thrown outside the try, so it escapes the handler and ends the parse.
			throw new RuntimeException("User Interrupted");
		}

		// Run garbage collection once every 1024 elements
        if ((elementCount++ & 0x03FF) == 0)
		{
			// The counts run 0, 1024, 2048 and so on, so collection happens on the first element
			// and then on every 1024th.
			System.gc();
			System.runFinalization();
		}

		try
		{
			String name = localName;
			// Without namespace processing the parser gives an empty local name, so the qualified
			// name is used instead.
			if ("".equals(name))
			{
				name = qName;
			}

			// SourceDir header
			if ("ROOT".equals(name))
			{
				//do-nothing
				return;
			}

			// File entry
			if ("F".equals(name))
			{
				// E="Y" marks N as Base64 of UTF-8 bytes; any other value leaves the name as
				// given.
				final String name_base64 = attributes.getValue("E");
				final boolean isBase64Encoded = ("Y".equals(name_base64));
				final String fileName = attributes.getValue("N");

				String realFileName;
				if (isBase64Encoded)
				{
					realFileName = new String(Base64Codec.decode(fileName), "UTF8");
				}
				else
				{
					realFileName = fileName;
				}

				final String messageType = attributes.getValue("T");
				final String lastModifyDate = attributes.getValue("R");
				final String lastModifyDateNew = attributes.getValue("V");
				final String checksum = attributes.getValue("C");
				final String sizeStr = attributes.getValue("S");
				// A missing or empty S gives size -1, while a missing D or B gives 0; a
				// non-numeric value throws and the entry is skipped.
				final long size = (sizeStr == null || "".equals(sizeStr)) ? -1 : Long.parseLong(sizeStr);
				final String str = attributes.getValue("D");
				final int deep = ((str == null) || "".equals(str)) ? 0 : Integer.parseInt(str);
				final String bs = attributes.getValue("B");
				final int blockWID = ((bs == null) || "".equals(bs)) ? 0 : Integer.parseInt(bs);

				String parentPath = currentPath;
				String separator = new Character(FileUtil.getSeparator(parentPath)).toString();
				String fullPath;
                // A separator is added only when the parent lacks one: parent "/home/u" and name
                // "a.txt" give "/home/u/a.txt", and "/home/u/" gives the same.
                if (parentPath.endsWith(separator))
				{
					fullPath = parentPath + realFileName;
				}
				else
				{
					fullPath = parentPath + separator + realFileName;
				}

				// Store current file name in the list state
				FileListState.setCurrentFile(fContext, fullPath);

				// Mail attributes
				String messageId = attributes.getValue("MID")== null ? "" : attributes.getValue("MID");
				// Mail attributes default to an empty string when absent; sender, recipient and
				// subject are decoded from Base64 only when their E-prefixed flag is "Y".
				String mailFrom = attributes.getValue("MFROM")== null ? "" : attributes.getValue("MFROM");
				boolean isMailFromEncrypted = "Y".equals(attributes.getValue("EMFROM"));
				if(isMailFromEncrypted)
				{
					mailFrom = new String(Base64Codec.decode(mailFrom), "UTF8");				   	
				}
				
				String mailTo = attributes.getValue("MTO")== null ? "" : attributes.getValue("MTO");
				boolean isMailToEncrypted = "Y".equals(attributes.getValue("EMTO"));
				if(isMailToEncrypted)
				{
					mailTo = new String(Base64Codec.decode(mailTo), "UTF8");
				}

				boolean isMailSubjectEncrypted = "Y".equals(attributes.getValue("EMSUB"));
				String mailSubject = attributes.getValue("MSUB")== null ? "" : attributes.getValue("MSUB");
				
				if(isMailSubjectEncrypted)
				{
					mailSubject = new String(Base64Codec.decode(mailSubject), "UTF8");
				}

				String mailReceivedDate = (attributes.getValue("MRDATE") == null || "".equals(attributes.getValue("MRDATE"))) ? "" : attributes.getValue("MRDATE");

				String mailSentDate = (attributes.getValue("MSDATE") == null || "".equals(attributes.getValue("MSDATE"))) ? "" : attributes.getValue("MSDATE");
				String folderPath = attributes.getValue("FPMIT")== null ? "" : attributes.getValue("FPMIT");
				String exchangeType = attributes.getValue("ETYPE")== null ? "" : attributes.getValue("ETYPE");
				// A missing or empty AOSIZE counts as 0.
				long mailOriginalSize = (attributes.getValue("AOSIZE") == null || "".equals(attributes.getValue("AOSIZE"))) ? 0 : Long.parseLong(attributes.getValue("AOSIZE"));
				String fileBackupJob = attributes.getValue("BJOB")== null ? "" : attributes.getValue("BJOB");
				
				String messageDisplayName = attributes.getValue("MSDISPLAY")== null ? "" : attributes.getValue("MSDISPLAY");
				
				boolean isMailContinuousData = "Y".equals(attributes.getValue("CDP"));

				new RemoteFileEntry(fullPath, messageType,
								 lastModifyDate, checksum, lastModifyDateNew,
								 true, false, size, deep, blockWID,
								 messageId, mailFrom, mailTo,
								 mailSubject, mailReceivedDate, mailSentDate,
								 folderPath, exchangeType, mailOriginalSize, messageDisplayName, fileBackupJob, isMailContinuousData);

				return;
			}
			else if ("DR".equals(name))  // Root folder
			{
				// The root flag is set before the name is read, so it is set even when N is
				// absent.
				FileListState.setRootFound(fContext, true);
				final String name_base64 = attributes.getValue("E");
				final boolean isBase64Encoded = ("Y".equals(name_base64));
				final String userDir = attributes.getValue("N");
				final String messageType = attributes.getValue("T");
				String folderPath = attributes.getValue("FPMIT")== null ? "" : attributes.getValue("FPMIT");
				String exchangeType = attributes.getValue("ETYPE")== null ? "" : attributes.getValue("ETYPE");
				
				String messageDisplayName = attributes.getValue("MSDISPLAY")== null ? "" : attributes.getValue("MSDISPLAY");

				String realFileName;
				if (isBase64Encoded)
				{
					realFileName = new String(Base64Codec.decode(userDir), "UTF8");
				}
				else
				{
					realFileName = userDir;
				}

				if (realFileName == null)
				{
					return;
				}
			}
			else if ("D".equals(name))
			{
				final String name_base64 = attributes.getValue("E");
				final boolean isBase64Encoded = ("Y".equals(name_base64));
				final String userDir = attributes.getValue("N");
				final String messageType = attributes.getValue("T");
				String folderPath = attributes.getValue("FPMIT")== null ? "" : attributes.getValue("FPMIT");
				String exchangeType = attributes.getValue("ETYPE")== null ? "" : attributes.getValue("ETYPE");
				
				String messageDisplayName = attributes.getValue("MSDISPLAY")== null ? "" : attributes.getValue("MSDISPLAY");

				String realFileName;
				if (isBase64Encoded)
				{
					realFileName = new String(Base64Codec.decode(userDir), "UTF8");
				}
				else
				{
					realFileName = userDir;
				}

				// The old path is pushed in both branches so that every D start has a matching pop
				// in endElement; with no name the current path stays as it was.
				if (realFileName != null)
				{
					FileListState.setCurrentDir(fContext, realFileName);

					FileListState.isRecursive(fContext);

					pathStack.push(currentPath);
					currentPath = realFileName;
				}
				else
				{
					pathStack.push(currentPath);
				}
			}
			else if ("Err".equals(name))
			{
				// Rethrown unchanged by the first catch, so the listing error ends the parse.
				throw new SAXException("Fail to get Remote File List");
			}
			// If None, do nothing
		}
		catch (SAXException e)
		{
			// The listing's own error is rethrown as is, so the parse stops.
			throw e;
		}
		catch (IOException e)
		{
			// Turns I/O failures, such as an unsupported charset name, into a SAXException, the
			// only checked exception startElement may throw.
			throw new SAXException(e.getMessage());
		}
		catch (Exception e)
		{
			// Don't throw out
			e.printStackTrace();
		};
	}

	public final void endElement(String uri, String localName, String qName)
	{
		String name = localName;
		if ("".equals(name))
		{
			name = qName;
		}

		if ("D".equals(name))
		{
			// Restores the parent path saved when this D started, so later F entries join to the
			// parent again.
			currentPath = (String)pathStack.pop();
		}
	}
}
