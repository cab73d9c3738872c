package com.ixdaria.encryptedio;

import java.io.IOException;
import java.io.InputStream;

/**
 * One file or folder of a backup job as the server describes it for a restore: its path (N),
 * entry type (T), file type (FT), fork length (FL) and whether its deltas are merged on the
 * server (MD="Y"). load reads it from the first element under ROOT of a file tree info reply.
 */
public class BackupEntry
{
	private String path = "";
	private String type = "";
	private String fileType = "";
	private long forkLength;
	private boolean mergeDelta;

	public void load(InputStream stream) throws IOException
	{
		XmlElement node;
		try
		{
			XmlElement root = (XmlElement) XmlParser.parse(stream).getChildren().nextElement();
			XmlParser.checkTag(root, "ROOT");
			node = (XmlElement) root.getChildren().nextElement();
		}
		catch (BackupException e)
		{
			throw new IOException(e.getMessage());
		}
		if ("Err".equals(node.getName()))
			throw new IOException("[BackupEntry.load] " + node.getText());
		load(node);
	}

	void load(XmlElement node)
	{
		path = node.getAttribute("N") == null ? "" : node.getAttribute("N");
		type = node.getAttribute("T") == null ? "" : node.getAttribute("T");
		fileType = node.getAttribute("FT") == null ? "" : node.getAttribute("FT");
		forkLength = node.getAttribute("FL") == null ? 0 : Long.parseLong(node.getAttribute("FL"));
		mergeDelta = "Y".equals(node.getAttribute("MD"));
	}

	public String getPath()
	{
		return path;
	}

	public String getType()
	{
		return type;
	}

	public String getFileType()
	{
		return fileType;
	}

	public long getForkLength()
	{
		return forkLength;
	}

	public boolean isMergeDelta()
	{
		return mergeDelta;
	}
}
