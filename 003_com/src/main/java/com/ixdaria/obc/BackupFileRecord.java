/*
 * Holds one backup file record and turns it into bytes and back. The record has a volume name, a
 * data name, a type byte, an ordered list of file names, a compressed flag and a start and end
 * key. encode writes the fields in a fixed order and decode reads them back in that same order, so
 * a change to one must be made in the other too. Copies come from the copy constructor, clone and
 * copyFrom, and each gives the copy its own name list.
 */
package com.ixdaria.obc;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class BackupFileRecord extends SimpleValue
{
	private String volumeName = "";
	private String dataName = "";
	private byte fileType = 0;
	/**
	 * File names in insertion order; addName does not check for duplicates, so the same name can
	 * appear more than once.
	 */
	private ArrayList fileNames = new ArrayList();
	private boolean compressed = false;
	/**
	 * Both keys start as ROOT_KEY and change only through the setters, decode, copyFrom or the
	 * copy constructor.
	 */
	private String startKey = "ROOT_KEY";
	private String endKey = "ROOT_KEY";

	public BackupFileRecord()
	{
	}

	public BackupFileRecord(BackupFileRecord r)
	{
		super(r);

		this.volumeName = r.volumeName;
		this.dataName = r.dataName;
		this.fileType = r.fileType;
		// Names go one by one into this record's own list, so a later addName on either record
		// leaves the other unchanged.
		for (int i = 0; i < r.fileNames.size(); i++)
		{
			String name = (String) r.fileNames.get(i);
			fileNames.add(i, name);
		}
		this.compressed = r.compressed;
		this.startKey = r.startKey;
		this.endKey = r.endKey;
	}

	/**
	 * The name list starts empty, compressed is false and both keys stay ROOT_KEY.
	 */
	public BackupFileRecord(String volumeName, String dataName, byte fileType)
	{
		this.volumeName = volumeName;
		this.dataName = dataName;
		this.fileType = fileType;
	}

	public final String getCompositeKey()
	{
		// Example: volume C and data db give C_&_db.
		return volumeName+"_&_"+dataName;
	}

	public final byte getType()
	{
		return fileType;
	}

	public final void addName(String name)
	{
		fileNames.add(name);
	}

	public final boolean containsName(String name)
	{
		for (int i = 0; i < fileNames.size(); i++)
		{
			// The scan calls equals on name, so a null name throws NullPointerException once the
			// list holds at least one entry.
			if (name.equals((String)fileNames.get(i))) return true;
		}
		return false;
	}

	public final String getName()
	{
		return volumeName;
	}

	public final String getFileName()
	{
		// records of type 4 are named by their data name
		return fileType != 4 ? volumeName : dataName;
	}

	public final int finish()
		throws BackupException
	{
		// Runs encode with a null buffer from offset 0 and returns the offset where it ends.
		return encode(null, 0, Integer.MAX_VALUE);
	}

	public final int encode(byte buff[], int iOffset, int iLength)
		throws BackupException
	{
		try
		{
			// Each writer returns the offset just past what it wrote, and that offset feeds the
			// next write.
			iOffset = StringUtil.writeString(volumeName, "UTF8", buff, iOffset, true);
			iOffset = StringUtil.writeString(dataName,"UTF8", buff, iOffset, true);
			iOffset = SizeFormatter2.writeByte(fileType, buff, iOffset);
			// The name count goes before the names so that decode knows how many strings to read.
			iOffset = SizeFormatter2.writeInt(fileNames.size(), buff, iOffset, true);
			for (int i = 0; i < fileNames.size(); i++)
			{
				String name = (String) fileNames.get(i);
				iOffset = StringUtil.writeString(name,"UTF8", buff, iOffset, true);
			}
			iOffset = SizeFormatter2.writeBoolean(compressed, buff, iOffset);
			iOffset = StringUtil.writeString(startKey,"UTF8", buff, iOffset, true);
			iOffset = StringUtil.writeString(endKey,"UTF8", buff, iOffset, true);
			return iOffset;
		}
		catch(UnsupportedEncodingException ex)
		{
			throw new BackupException("[BackupFile.write] Unexpected UnsupportedEncodingException");
		}
	}

	public final int decode(byte buff[], int iOffset, int iLength)
		throws BackupException
	{
		// The same buffer is passed to every readString call, and its text is taken right after
		// each read.
		StringBuffer str = new StringBuffer(1024);

		int iIdx = iOffset;

		try
		{
			// parse volume
			iIdx = StringUtil.readString(buff, iIdx, true, "UTF8", str);
			volumeName = str.toString();
			iIdx = StringUtil.readString(buff, iIdx, true, "UTF8", str);
			dataName = str.toString();
			fileType = buff[iIdx++];

			// readInt returns the value, not a new offset, so the index is moved past the 4 bytes
			// by hand.
			int count = SizeFormatter2.readInt(buff, iIdx, true);
			iIdx += 4;
			fileNames = new ArrayList(count);

			for (int i = 0; i < count; i++)
			{
				iIdx = StringUtil.readString(buff, iIdx, true, "UTF8", str);
				String name = str.toString();
				fileNames.add(i, name);

			}

			compressed = SizeFormatter2.readBoolean(buff, iIdx++);

			iIdx = StringUtil.readString(buff, iIdx, true, "UTF8", str);
			startKey = str.toString();
			iIdx = StringUtil.readString(buff, iIdx, true, "UTF8", str);
			endKey = str.toString();

			// This check runs only after every field is read and assigned, so a failing record is
			// left partly overwritten. Example: iOffset 10 and iLength 50 allow up to 60, so
			// ending at 62 throws.
			if (iIdx > iLength+iOffset)
			{
				throw new BackupException("[BackupFile.parse] iIdx="+iIdx+" > iLength+iOffset="+(iLength+iOffset));
			}

			return iIdx;
		}
		catch (Exception ex)
		{
			// Any failure, including the bounds error above or a read past the array, is rewrapped
			// with its message only.
			throw new BackupException("[BackupFile.parse] Error='"+ex.getMessage()+"'");
		}
	}

	public final Object clone()
	{
		try
		{
			if (false)
			{
				throw (IOException) null;
			}
			// The copy gets its own name list through the copy constructor.
			return new BackupFileRecord(this);
		}
		catch(IOException ex)
		{

			RuntimeException re = new RuntimeException("[CDPRowValue.clone][IOException] Error='"+ex.getMessage()+"'", ex);
			throw re;
		}
	}

	public final String getStartKey()
	{
		return startKey;
	}

	public final String getEndKey()
	{
		return endKey;
	}

	public final void setStartKey(String key)
	{
		startKey = key;
	}

	public final void setEndKey(String key)
	{
		endKey = key;
	}

	public final void copyFrom(BackupFileRecord file)
	{
		// Overwrites every field of this record in place instead of building a new one.
		this.volumeName = file.volumeName;
		this.dataName = file.dataName;
		this.fileType = file.fileType;
		// Names this record held are dropped; the copied names go in at positions 0..n-1.
		fileNames.clear();
		for (int i = 0; i < file.fileNames.size(); i++)
		{
			String name = (String) file.fileNames.get(i);
			fileNames.add(i, name);
		}
		this.compressed = file.compressed;
		this.startKey = file.startKey;
		this.endKey = file.endKey;
	}
}
