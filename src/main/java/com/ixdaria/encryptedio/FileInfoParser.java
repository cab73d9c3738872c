package com.ixdaria.encryptedio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * Reads the server's reply to a request for the entry of one path (CdpGetFileInfo): a file list of
 * that entry alone, its F row read as RestoreListCmd reads a folder's, with what a folder's list
 * does not give: CDP="Y" where a CDP job sent the entry, and its delta counts (NUM_OF_DELTA_MADE,
 * DELTA_BLOCK_SIZE). A list without a row means the server has no such entry. An Err reply ends the
 * parse with a SAXException of its text (USER_NOT_EXIST, USER_LOCKED, USER_SUSPENDED...).
 */
public class FileInfoParser
{
	private FileEntry fileEntry = null;

	public void parse(InputStream in) throws IOException, SAXException
	{
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;)
		{
			reply.write(buf, 0, n);
		}
		List list = new ArrayList();
		XmlElement root;
		try
		{
			RestoreListCmd.parseBackupFilesPage(new ByteArrayInputStream(reply.toByteArray()), list);
			root = (XmlElement) XmlParser.parse(new ByteArrayInputStream(reply.toByteArray())).getChildren().nextElement();
		}
		catch (Exception e)
		{
			throw new SAXException(e.getMessage());
		}
		if (list.isEmpty())
		{
			return;
		}
		fileEntry = (FileEntry) list.get(0);
		for (Enumeration e = root.getChildren(); e.hasMoreElements();)
		{
			XmlElement row = (XmlElement) e.nextElement();
			if ("F".equals(row.getName()))
			{
				fileEntry.setCdp("Y".equals(row.getAttribute("CDP")));
				fileEntry.setNumOfDeltaMade(toInt(row.getAttribute("NUM_OF_DELTA_MADE")));
				fileEntry.setDeltaBlockSize(toInt(row.getAttribute("DELTA_BLOCK_SIZE")));
				return;
			}
		}
	}

	private static int toInt(String value)
	{
		return value == null || "".equals(value) ? 0 : Integer.parseInt(value);
	}

	/**
	 * @return the entry of the reply, null when the server has none
	 */
	public FileEntry getFileEntry()
	{
		return fileEntry;
	}
}
