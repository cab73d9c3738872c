/*
 * Record stored in the directory search index for one matching directory. It keeps the BackupFile
 * it came from. Its byte form, written by write and read by parseBytes, carries only the
 * hasSubFolders flag and the UTF8 name, so a parsed bean has no BackupFile and its folder field
 * keeps the default.
 */
package com.ixdaria.backup;

import com.ixdaria.encryptedio.FileRecord;
import com.ixdaria.encryptedio.BytesException;

public class SearchDirBean extends FileRecord
{

	private boolean hasSubFolders = false;

	protected BackupFile backupFile;

	private String name;

	private boolean folder = false;

	public SearchDirBean()
	{
		super();
	}

	public SearchDirBean(SearchDirBean searchDir)
	{
		super(searchDir);
		this.hasSubFolders = searchDir.hasSubFolders;
		this.backupFile = searchDir.backupFile;
		this.name = searchDir.name;
		this.folder = searchDir.folder;
	}

	/**
	 * folder starts from the file's own folder state, and searchDir then replaces it through
	 * setFolder.
	 */
	public SearchDirBean(BackupFile bf)
	{
		super();
		this.backupFile = bf;
		this.name = this.backupFile.getName();
		this.folder = isFolder();
	}

	public BackupFile getBackupFile()
	{
		return this.backupFile;
	}

	public boolean isFolder()
	{
		return this.backupFile.isFolder();
	}

	public void setFolder(boolean folder)
	{
		this.folder = folder;
	}

	@Override
	public int getLength() throws BytesException
	{
		// Measures the size by running write from offset 0 with a null buffer and no practical
		// limit; the end index it returns is the byte count.
		return write(null, 0, Integer.MAX_VALUE);
	}

	@Override
	public int write(byte[] buf, int iOffset, int iLength) throws BytesException
	{
		int iIdx=iOffset;
		try
		{
			iIdx = com.ixdaria.afc.util.ByteUtil.writeBoolean(this.hasSubFolders, buf, iIdx);
			iIdx = com.ixdaria.afc.util.StringUtil.writeString(this.name, "UTF8", buf, iIdx, true);
		
			// The bound is checked after both fields are written, so a BytesException reports that
			// they ended past iOffset+iLength.
			if (iIdx>iLength+iOffset)
				throw new BytesException("[SearchDirBean.write] iIdx="+iIdx+" > iLength+iOffset="+(iLength+iOffset));

			return iIdx;
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			throw new BytesException("[SearchDirBean.write] Unexpected UnsupportedEncodingException");
		}
	}

	@Override
	public int parseBytes(byte[] buf, int iOffset, int iLength)
	{
		int iIdx=iOffset;
		try
		{
			StringBuffer sb = new StringBuffer(512);
			// Fields are read in the same order that write stores them: the flag first, then the
			// name.
			this.hasSubFolders = com.ixdaria.afc.util.ByteUtil.readBoolean(buf, iIdx++);
			iIdx = com.ixdaria.afc.util.StringUtil.readString(buf, iIdx, true, "UTF8", sb);
			this.name = sb.toString();
			
			if (iIdx>iLength+iOffset)
				throw new BytesException("[SearchDirBean.parseBytes] iIdx="+iIdx+" > iLength+iOffset="+(iLength+iOffset));

			return iIdx;
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			throw new BytesException("[SearchDirBean.parseBytes] Unexpected UnsupportedEncodingException", e);
		}
	}

	@Override
	public Object clone()
	{
		return new SearchDirBean(this);
	}

}
