/*
 * Holds one backup set's descriptive fields and its list of files, keeping a running byte total as
 * files are added. It serializes all of this to a DataOutput and reads it back from a DataInput.
 * writeData and readData must keep exactly the same field order: name, total bytes, id, the
 * remaining metadata fields, then a file count followed by one block per file. next() supplies a
 * fresh empty record for readData to fill.
 */
package com.ixdaria.obc;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class BackupSetRecord extends FileTableEntry
{
	protected String name;

	/**
	 * Sum of getSize() over the files added through addFile; readData restores it from the stream
	 * instead of recomputing it.
	 */
	protected long totalBytes = 0L;

	/**
	 * Created by the full constructor and by readData. After the no-argument constructor it stays
	 * null until readData runs, so addFile and getFileCount need one of those first.
	 */
	protected ArrayList files;

	protected String id;

	protected String location;

	protected String type;

	protected String creator;

	protected String version;

	protected String hash;

	protected String comment;

	protected String owner;

	protected String label;

	protected long createdTime;

	protected String enabledFlag;

	/**
	 * Empty record, as returned by next(), waiting to be filled by readData.
	 */
	public BackupSetRecord()
	{}

	public BackupSetRecord(String name, String id, String location, String type, String creator, String version, String hash, String comment, String owner, String label, long createdTime, String enabledFlag)
	{
		this.name = name;

		this.id = id;

		this.location = location;
		this.type = type;
		this.creator = creator;
		this.version = version;
		this.hash = hash;
		this.comment = comment;
		this.owner = owner;

		this.files = new ArrayList();

		this.label = label;
		this.createdTime = createdTime;
		this.enabledFlag = enabledFlag;
	}

	public final void addFile(BackupFile file)
	{
		this.files.add(file);

		this.totalBytes += file.getSize();
	}

	public final long getTotalBytes()
	{
		return this.totalBytes;
	}

	public final ArrayList getFiles()
	{
		return this.files;
	}

	public final String getSetName()
	{
		return this.name;
	}

	public final int getFileCount()
	{
		return this.files.size();
	}

	public final String getId()
	{
		return this.id;
	}

	public final String getLocation()
	{
		return this.location;
	}

	public final String getType()
	{
		return this.type;
	}

	public final String getCreator()
	{
		return this.creator;
	}

	public final String getVersion()
	{
		return this.version;
	}

	public final String getHash()
	{
		return this.hash;
	}

	public final String getOwner()
	{
		return this.owner;
	}

	public final String getComment()
	{
		return this.comment;
	}

	public final String getEnabledFlag()
	{
		return this.enabledFlag;
	}

	public final String getLabel()
	{
		return this.label;
	}

	public final long getCreatedTime()
	{
		return this.createdTime;
	}

	/**
	 * Only the exact string "T" counts as enabled; null or any other value, including lowercase
	 * "t", counts as disabled.
	 */
	public final boolean isEnabled()
	{
		return "T".equals(getEnabledFlag());
	}

	public final void writeData(DataOutput output)
			throws IOException
	{
		// DataOutput.writeUTF throws NullPointerException on a null string, so every text field
		// must be non-null before this is called.
		output.writeUTF(this.name);

		output.writeLong(this.totalBytes);

		output.writeUTF(this.id);

		output.writeUTF(this.location);
		output.writeUTF(this.type);
		output.writeUTF(this.creator);
		output.writeUTF(this.version);
		output.writeUTF(this.hash);
		output.writeUTF(this.comment);
		output.writeUTF(this.owner);

		output.writeUTF(this.label);
		output.writeLong(this.createdTime);
		output.writeUTF(this.enabledFlag);

		output.writeInt(this.files.size());
		for (int index = 0; index < this.files.size(); index++)
		{
			BackupFile backup = (BackupFile) this.files.get(index);

			// The int from finish() sizes the buffer that encode fills, and it is written ahead of
			// the bytes so readData knows how many bytes to read.
			int bytesCount = backup.finish();
			byte[] data = new byte[bytesCount];
			backup.encode(data, 0, bytesCount);

			output.writeInt(bytesCount);
			output.write(data);

			File file = backup.getFile();
			// A file of null is stored as an empty string, and readData turns an empty string back
			// into no file.
			String filepath = "";
			if (file != null)
			{
				filepath = file.getAbsolutePath();
			}
			output.writeUTF(filepath);

			output.writeUTF(backup.getLastCrypto());
			output.writeUTF(backup.getNote());
			output.writeLong(backup.getCounter());
		}
	}

	public final void readData(DataInput input)
			throws IOException
	{
		this.name = input.readUTF();

		this.totalBytes = input.readLong();

		this.id = input.readUTF();

		this.location = input.readUTF();
		this.type = input.readUTF();
		this.creator = input.readUTF();
		this.version = input.readUTF();
		this.hash = input.readUTF();
		this.comment = input.readUTF();
		this.owner = input.readUTF();

		this.label = input.readUTF();
		this.createdTime = input.readLong();
		this.enabledFlag = input.readUTF();

		int count = input.readInt();
		// A negative count read from the stream makes the ArrayList constructor throw.
		this.files = new ArrayList(count);
		for (int index = 0; index < count; index++)
		{
			// Each block reads back the encoded bytes, then the path, crypto, note and counter
			// fields, in the same order writeData wrote them.
			int bytesCount = input.readInt();
			byte[] data = new byte[bytesCount];
			input.readFully(data);

			BackupFile backup = new BackupFile();
			backup.decode(data, 0, bytesCount);

			String filePath = input.readUTF();
			if (!"".equals(filePath))
			{
				backup.setFile(new File(filePath));
			}

			backup.setLastCrypto(input.readUTF());

			backup.setNote(input.readUTF());

			backup.setCounter(input.readLong());

			this.files.add(index, backup);
		}
	}

	public final Chainable next()
	{
		return new BackupSetRecord();
	}
}
