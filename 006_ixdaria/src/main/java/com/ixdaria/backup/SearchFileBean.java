/*
 * Record stored in the file search index for one matching file version. Its byte form holds
 * dirName, dirFlag, name and flag, followed by the embedded BackupFile's own record. parseBytes
 * reads them back in that same order into a new BackupFile. locale and fileSize exist only in
 * memory and are not written.
 */
package com.ixdaria.backup;

import com.ixdaria.encryptedio.FileRecord;
import com.ixdaria.encryptedio.BytesException;

public class SearchFileBean extends FileRecord
{

	protected String dirName;

	protected BackupFile backupFile;

	private boolean dirFlag;

	private String name;

	private long fileSize;

	private boolean flag;

	private java.util.Locale locale;

    public SearchFileBean(SearchFileBean sf)
    {
        super(sf);
		this.dirName = sf.dirName;
		this.backupFile = sf.backupFile;
		this.dirFlag = sf.dirFlag;
		this.name = sf.name;
		this.fileSize = sf.fileSize;
		this.flag = sf.flag;
		this.locale = sf.locale;
	}

	public SearchFileBean()
	{
		super();
	}

	/**
	 * dirFlag is always false here. flag stays false until setFlag, and searchDir sets it to true
	 * for every entry after the first in a group.
	 */
	public SearchFileBean(java.util.Locale locale, String dirName, BackupFile bf)
	{
		super();
		this.locale = locale;
		this.dirName = dirName;
		this.backupFile = bf;
		this.dirFlag = false;
		this.name = this.backupFile.getName();
		this.fileSize = this.backupFile.getFileSize();
	}

	public BackupFile getBackupFile()
	{
		return this.backupFile;
	}

	public void setFlag(boolean flag)
	{
		this.flag = flag;
	}

	@Override
	public int getLength() throws BytesException
	{
		// Reuses write with a null buffer from offset 0, so the returned end index is the record
		// length.
		return write(null, 0, Integer.MAX_VALUE);
	}

	@Override
	public int write(byte[] buf, int iOffset, int iLength) throws BytesException
	{
		int iIdx=iOffset;
		try
		{
			iIdx = com.ixdaria.afc.util.StringUtil.writeString(this.dirName, "UTF8", buf, iIdx, true);
			iIdx = com.ixdaria.afc.util.ByteUtil.writeBoolean(this.dirFlag, buf, iIdx);
			iIdx = com.ixdaria.afc.util.StringUtil.writeString(this.name, "UTF8", buf, iIdx, true);
			iIdx = com.ixdaria.afc.util.ByteUtil.writeBoolean(this.flag, buf, iIdx);
			// The BackupFile gets only the space that is left. For example, offset 10 with length
			// 100 and fields ending at 40 leaves it 70 bytes.
			iIdx = this.backupFile.write(buf, iIdx, iLength-(iIdx-iOffset));

			if (iIdx>iLength+iOffset)
				throw new BytesException("[SearchFileBean.write] iIdx="+iIdx+" > iLength+iOffset="+(iLength+iOffset));

			return iIdx;
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			throw new BytesException("[SearchFileBean.write] Unexpected UnsupportedEncodingException", e);
		}
	}

	@Override
	public int parseBytes(byte[] buf, int iOffset, int iLength)
	{
		int iIdx=iOffset;
		try
		{
			StringBuffer sb = new StringBuffer(512);
			iIdx = com.ixdaria.afc.util.StringUtil.readString(buf, iIdx, true, "UTF8", sb);
			this.dirName = sb.toString();
			this.dirFlag = com.ixdaria.afc.util.ByteUtil.readBoolean(buf, iIdx++);
			iIdx = com.ixdaria.afc.util.StringUtil.readString(buf, iIdx, true, "UTF8", sb);
			this.name = sb.toString();
			this.flag = com.ixdaria.afc.util.ByteUtil.readBoolean(buf, iIdx++);

			// A fresh BackupFile is made for each parse, so none of its state comes from an
			// earlier record.
			this.backupFile = new BackupFile();
			iIdx = this.backupFile.parseBytes(buf, iIdx, iLength-(iIdx-iOffset));

			// The check runs after the embedded record is parsed, and it catches reading past
			// iOffset+iLength.
			if (iIdx>iLength+iOffset)
				throw new BytesException("[SearchFileBean.parseBytes] iIdx="+iIdx+" > iLength+iOffset="+(iLength+iOffset));

			return iIdx;
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			throw new BytesException("[SearchFileBean.write] Unexpected UnsupportedEncodingException", e);
		}
	}

    @Override
    public Object clone()
    {
        return new SearchFileBean(this);
    }
}
