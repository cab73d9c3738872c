package com.ixdaria.obc;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An entry of a local file tree kept in a SftIndexFile: a file or folder of the tree, filed under
 * the path of its folder (the entry's name). A new FileBase given to a table makes the entries it
 * reads. writeData and readData keep the fields in the same order.
 */
public class FileBase extends FileTableEntry
{
	private String fileName = "";
	private short type;
	private boolean regularFile;
	private boolean directory;
	private long position;
	private String lastModified = "0";
	private long crc;
	private long size;
	private long date;
	private long sequence;
	private long timeStamp;
	private String category = "";
	private String subtype = "";
	private String extension = "";
	private String detail = "";
	private String createdTime = "";
	private String modifiedTime = "";
	private String path = "";
	private String forkId = "";
	private long logicalSize;
	private String displayName = "";
	private String extra = "";
	private boolean flag;

	public FileBase()
	{
	}

	public FileBase(String fileName, short type, boolean regularFile, boolean directory, long position,
		String lastModified, long crc, long size, long date, long sequence, long timeStamp, String category,
		String subtype, String extension, String detail, String createdTime, String modifiedTime,
		String path, String forkId, long logicalSize, String displayName, String extra, boolean flag)
	{
		this.fileName = fileName;
		this.type = type;
		this.regularFile = regularFile;
		this.directory = directory;
		this.position = position;
		// A null or empty time counts as 0.
		this.lastModified = lastModified == null || "".equals(lastModified) ? "0" : lastModified;
		this.crc = crc;
		this.size = size;
		this.date = date;
		this.sequence = sequence;
		this.timeStamp = timeStamp;
		this.category = category;
		this.subtype = subtype;
		this.extension = extension;
		this.detail = detail;
		this.createdTime = createdTime;
		this.modifiedTime = modifiedTime;
		this.path = path;
		this.forkId = forkId;
		this.logicalSize = logicalSize;
		this.displayName = displayName;
		this.extra = extra;
		this.flag = flag;
	}

	public final Chainable next()
	{
		return new FileBase();
	}

	public final String getFileName()
	{
		return fileName;
	}

	/**
	 * The path of the folder or file the entry stands for.
	 */
	public final String getPath()
	{
		return path;
	}

	public final boolean isFolder()
	{
		return directory;
	}

	/**
	 * A folder entry is the one the tree keeps its sub-folder nodes by.
	 */
	public final boolean isLocked()
	{
		return directory;
	}

	/**
	 * The last modified time the entry was made with.
	 */
	public final long getSize()
	{
		return Long.parseLong(lastModified);
	}

	/**
	 * Entries made of the same values are equal; a folder is removed from its table by an entry
	 * made as it was added.
	 */
	public boolean equals(Object o)
	{
		if (!(o instanceof FileBase))
		{
			return false;
		}
		FileBase e = (FileBase) o;
		return fileName.equals(e.fileName) && type == e.type && regularFile == e.regularFile
			&& directory == e.directory && lastModified.equals(e.lastModified) && path.equals(e.path)
			&& forkId.equals(e.forkId) && logicalSize == e.logicalSize;
	}

	public int hashCode()
	{
		return fileName.hashCode() ^ path.hashCode();
	}

	public final void writeData(DataOutput output) throws IOException
	{
		output.writeUTF(fileName);
		output.writeShort(type);
		output.writeBoolean(regularFile);
		output.writeBoolean(directory);
		output.writeLong(position);
		output.writeUTF(lastModified);
		output.writeLong(crc);
		output.writeLong(size);
		output.writeLong(date);
		output.writeLong(sequence);
		output.writeLong(timeStamp);
		output.writeUTF(category);
		output.writeUTF(subtype);
		output.writeUTF(extension);
		output.writeUTF(detail);
		output.writeUTF(createdTime);
		output.writeUTF(modifiedTime);
		output.writeUTF(path);
		output.writeUTF(forkId);
		output.writeLong(logicalSize);
		output.writeUTF(displayName);
		output.writeUTF(extra);
		output.writeBoolean(flag);
	}

	public final void readData(DataInput input) throws IOException
	{
		fileName = input.readUTF();
		type = input.readShort();
		regularFile = input.readBoolean();
		directory = input.readBoolean();
		position = input.readLong();
		lastModified = input.readUTF();
		crc = input.readLong();
		size = input.readLong();
		date = input.readLong();
		sequence = input.readLong();
		timeStamp = input.readLong();
		category = input.readUTF();
		subtype = input.readUTF();
		extension = input.readUTF();
		detail = input.readUTF();
		createdTime = input.readUTF();
		modifiedTime = input.readUTF();
		path = input.readUTF();
		forkId = input.readUTF();
		logicalSize = input.readLong();
		displayName = input.readUTF();
		extra = input.readUTF();
		flag = input.readBoolean();
	}
}
