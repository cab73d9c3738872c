/*
 * Holds one directory match from a backup search, built from a FileEntry. It serializes only the
 * deleted flag and the name, and parseBytes reads them back in the same order. The FileEntry and
 * the first flag are not serialized, so a parsed bean has no file and isDeleted falls back to the
 * stored flag.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.util.ByteUtil;
import com.ixdaria.afc.util.StringUtil;

import java.io.UnsupportedEncodingException;

public class SearchDirBean extends FileRecord 
{
	protected FileEntry file;
	private boolean deleted = false;
	
	private String name;
	private boolean first = false;
	
	public SearchDirBean()
	{
	}

	public SearchDirBean(SearchDirBean searchDirBean) 
	{
		super(searchDirBean);
		this.deleted = searchDirBean.deleted;
		this.file = searchDirBean.file;
		this.name = searchDirBean.name;
		this.first = searchDirBean.first;
	}
	
	public SearchDirBean(FileEntry file) 
	{
		this.file = file;
		this.name = file.getName();
		this.deleted = file.isDeleted();
		// first starts out equal to the entry's deleted state; the searcher overwrites it through
		// setFirst right after construction.
		this.first = this.isDeleted();
	}

	public FileEntry getFile() 
	{
		return this.file;
	}

	public boolean isDeleted()
	{
		// A live FileEntry wins over the copied flag, so a bean that still holds its entry
		// reflects later changes to it.
		return file != null ? file.isDeleted() : deleted;
	}
	
	public void setFirst(boolean first)
	{
		this.first = first;
	}

	public int getBytesSize()
		throws BytesException
	{
		// The size is the end index write reaches from offset 0 with a null buffer and no length
		// limit.
		return write(null, 0, Integer.MAX_VALUE);
	}

	public int write(byte[] pabBuffer, int piOffset, int piLength)
		throws BytesException
	{
		try
		{
			int iIdx = piOffset;
			iIdx = ByteUtil.writeBoolean(deleted, pabBuffer, iIdx);

			//write alias
			iIdx = StringUtil.writeString(name, "UTF8", pabBuffer, iIdx, true);

			// The bound is checked once, after both fields, against piOffset+piLength.
			if(iIdx > piLength+piOffset)
			{
				throw new BytesException("[SearchDirBean.write] iIdx=" + iIdx + " > iLength+iOffset=" + (piLength+piOffset));
			}

			return iIdx;
		}
		catch(UnsupportedEncodingException uee)
		{
			throw new BytesException("[SearchDirBean.write] Unexpected UnsupportedEncodingException");
		}
	}

	public int parseBytes(byte[] pabBuffer, int piOffset, int piLength)
	{
		try
		{
			int iIdx = piOffset;
			StringBuffer sb = new StringBuffer(512);
			// Advances by one byte for the flag; the layout must match write: flag first, then
			// name.
			this.deleted = ByteUtil.readBoolean(pabBuffer, iIdx++);

			//alias
			iIdx = StringUtil.readString(pabBuffer, iIdx, true, "UTF8", sb);
			this.name = sb.toString();

			if(iIdx > piLength+piOffset)
			{
				throw new BytesException("[SearchDirBean.parseBytes] iIdx=" + iIdx + " > iLength+iOffset=" + (piLength+piOffset));
			}

			return iIdx;
		}
		catch(UnsupportedEncodingException uee)
		{
			throw new BytesException("[SearchDirBean.parseBytes] Unexpected UnsupportedEncodingException", uee);
		}
	}

	public Object clone()
	{
		return new SearchDirBean(this);
	}
}
