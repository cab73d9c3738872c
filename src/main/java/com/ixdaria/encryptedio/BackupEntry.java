package com.ixdaria.encryptedio;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * One file or folder of a backup job as the server describes it for a restore: its path (N),
 * entry type ("T" a folder, else "F"), file type (FT, else the entry type), fork length (FL) and
 * whether its deltas are merged on the server (MERGE_DELTA="Y"), with the stored versions to
 * restore it from, the latest first, each delta followed by the version it rests on, down to the
 * full one. load reads it from the first element under ROOT of a file tree info reply; an element
 * of a startRestore reply also gives the one version it lists. The attributes are those of a row
 * of the server's file list (see RestoreListCmd): the type (Y: T folder, F full, D or I delta),
 * backup job (DJOB, else J), in backup job (J), last modified time (T), stored size (S), original
 * size (O), checksum (CHKSUM), crypto (C), object type (FILE_SYSTEM_OBJECT_TYPE), of a link its
 * target's path, type and canonical path (FILE_SYSTEM_OBJECT_TARGET_PATH, _TYPE, _CANONICAL_PATH)
 * and, of a delta, the job of the version it rests on (B).
 */
public class BackupEntry implements Cloneable
{
	private String path = "";
	private String type = "";
	private String fileType = "";
	private long forkLength;
	private boolean mergeDelta;
	private final ArrayList versions = new ArrayList();
	private boolean initialized = false;

	/** The object type of the entry as its latest version gives it: the kind of link a restore makes. */
	public byte rawName;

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
		type = "T".equals(node.getAttribute("Y")) ? "T" : "F";
		fileType = node.getAttribute("FT") == null ? type : node.getAttribute("FT");
		forkLength = node.getAttribute("FL") == null ? 0 : Long.parseLong(node.getAttribute("FL"));
		mergeDelta = "Y".equals(node.getAttribute("MERGE_DELTA"));
		if (node.getAttribute("J") != null)
		{
			FileEntry version = new FileEntry();
			version.setFullPath(path);
			version.setCanonicalPath(path);
			version.setType(getAttribute(node, "Y", "F"));
			version.setBackupJob(getAttribute(node, "DJOB", node.getAttribute("J")));
			version.setInBackupJob(node.getAttribute("J"));
			version.setLastModified(getAttribute(node, "T", "0"));
			version.setFileSize(Long.parseLong(getAttribute(node, "S", "0")));
			version.setOriginalFileSize(Long.parseLong(getAttribute(node, "O", getAttribute(node, "S", "0"))));
			version.setCheckSum(Long.parseLong(getAttribute(node, "CHKSUM", "0")));
			version.setCrypto(getAttribute(node, "C", ""));
			version.setFileSystemObjectType(Byte.parseByte(getAttribute(node, "FILE_SYSTEM_OBJECT_TYPE", "T".equals(type) ? "0" : "2")));
			version.setFileSystemObjectTargetPath(getAttribute(node, "FILE_SYSTEM_OBJECT_TARGET_PATH", ""));
			version.setFileSystemObjectTargetType(Byte.parseByte(getAttribute(node, "FILE_SYSTEM_OBJECT_TARGET_TYPE", "1")));
			version.setFileSystemObjectTargetCanonicalPath(getAttribute(node, "FILE_SYSTEM_OBJECT_TARGET_CANONICAL_PATH", ""));
			version.setFullBackupJob(getAttribute(node, "B", ""));
			version.setFilePermission(getAttribute(node, "FPMIT", ""));
			version.setExtType(getAttribute(node, "ETYPE", ""));
			version.setExMailId(getAttribute(node, "MID", ""));
			addVersion(version);
		}
	}

	private static String getAttribute(XmlElement node, String name, String defaultValue)
	{
		String value = node.getAttribute(name);
		return value == null || value.length() == 0 ? defaultValue : value;
	}

	public boolean isInitialized()
	{
		return initialized;
	}

	/**
	 * Takes the path from the entry's first version.
	 */
	public void init(FileEntry entry)
	{
		path = entry.getFullPath();
		initialized = true;
	}

	public void addVersion(FileEntry entry)
	{
		if (!initialized)
			init(entry);
		versions.add(entry);
		rawName = getLatest().getFileSystemObjectType();
	}

	/** The stored versions, the latest first. */
	public ArrayList getVersions()
	{
		return versions;
	}

	/** The stored versions, as a folder's restore walks them. */
	public ArrayList getChildren()
	{
		return versions;
	}

	/** Whether the entry has a version to restore from. */
	public boolean isValid()
	{
		return !versions.isEmpty();
	}

	private FileEntry getLatest()
	{
		return (FileEntry) versions.get(0);
	}

	/** The backup job of the latest version (yyyy-MM-dd-HH-mm-ss). */
	public String getOwner()
	{
		return isValid() ? getLatest().getBackupJob() : "";
	}

	/** The last modified time of the latest version, in milliseconds. */
	public long getModifiedTime()
	{
		return isValid() ? Long.parseLong(getLatest().getLastModified()) : 0L;
	}

	/** The size of the file as it was backed up. */
	public long getFileSize()
	{
		return isValid() ? getLatest().getActualOrgFileSizeLong() : 0L;
	}

	public long getSize()
	{
		return getFileSize();
	}

	/** The size of the data stored for the latest version. */
	public long getStoredSize()
	{
		return isValid() ? getLatest().getFileSize() : 0L;
	}

	/** The object type of the latest version (the link types, see BackupFile.isLink). */
	public byte getLinkType()
	{
		return isValid() ? getLatest().getFileSystemObjectType() : 0;
	}

	public String getLinkTarget()
	{
		return isValid() ? getLatest().getFileSystemObjectTargetPath() : null;
	}

	public String getTargetPath()
	{
		return getLinkTarget();
	}

	/** The canonical path of the link's target, where a link is followed to. */
	public String getTargetCanonicalPath()
	{
		return isValid() ? getLatest().getFileSystemObjectTargetCanonicalPath() : null;
	}

	/** The object type of the link's target. */
	public byte getTargetType()
	{
		return isValid() ? getLatest().getFileSystemObjectTargetType() : 0;
	}

	/** The permission update the entry asks for; none for an entry read from the server. */
	public String getUpdateType()
	{
		return "";
	}

	/** Whether the entry changed since the files at the target were restored; a restore starts with none. */
	public boolean isChanged()
	{
		return false;
	}

	public boolean isDeleted()
	{
		return isValid() && getLatest().isDeleted();
	}

	public boolean isDirectory()
	{
		return "T".equals(fileType);
	}

	public boolean isFile()
	{
		return !isDirectory();
	}

	public String getParentPath()
	{
		String parent = new File(path).getParent();
		return parent == null ? "" : parent;
	}

	public String getPath()
	{
		return path;
	}

	public String getFullPath()
	{
		return getPath();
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

	/** The details the upload kept with the latest version (FPMIT), e.g. a VM file's "key=value|..." details. */
	public String getKey()
	{
		return isValid() ? getLatest().getFilePermission() : "";
	}

	/** The same details as getKey: of a Hyper-V cluster group or resource, its bytes in Base64. */
	public String getData()
	{
		return getKey();
	}

	/** The kind of node the upload gave the latest version (ETYPE), e.g. VMFOLDER_NODE or VMFILE_NODE. */
	public String getNodeType()
	{
		return isValid() ? getLatest().getExtType() : "";
	}

	/** The message id the upload gave the latest version of a mail entry (MID). */
	public String getEntryName()
	{
		return isValid() ? getLatest().getExMailId() : "";
	}

	/** The display name of the latest version, else its name. */
	public String getNodeName()
	{
		return isValid() ? getLatest().getDisplayName() : "";
	}

	/** The stored display path of a mail entry; the server's rows give none, so it is made from the path (MAPINodes). */
	public String getDisplayPath()
	{
		return "";
	}

	/** The last name of the entry's path. */
	public String getName()
	{
		return new File(path).getName();
	}

	/** The path the entry is restored under. */
	public String getLocalPath()
	{
		return path;
	}

	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e.getMessage());
		}
	}
}
