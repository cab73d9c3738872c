/*
 * Holds one file match from a backup search and serializes it as backup set name, primary flag,
 * name, first flag, then the FileEntry's own encoding. Each field is written at the index the
 * previous one returned. parseBytes reads the fields in the same order and builds a new FileEntry,
 * so write and parseBytes must change together. locale and size live only in memory and are not
 * serialized.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.util.ByteUtil;
import com.ixdaria.afc.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class SearchFileBean extends FileRecord 
{
	protected FileEntry file;
	protected String backupSetName;
	
	private boolean primary;
	private String name;
	private long size;
	private boolean first;
	private Locale locale;
	
	public SearchFileBean()
	{
	}

	public SearchFileBean(SearchFileBean searchFileBean) 
	{
		super(searchFileBean);
		this.backupSetName = searchFileBean.backupSetName;
		this.file = searchFileBean.file;
		this.primary = searchFileBean.primary;
		this.name = searchFileBean.name;
		this.size = searchFileBean.size;
		this.first = searchFileBean.first;
		this.locale = searchFileBean.locale;
	}
	
	public SearchFileBean(Locale locale, String backupSetName, FileEntry file) 
	{
		this.locale = locale;
		this.backupSetName = backupSetName;
		this.file = file;
		// Beans built from a search entry are never primary.
		this.primary = false;
		this.name = file.getName();
		this.size = file.getDataSize();
	}
	
	public FileEntry getFile() 
	{
		return this.file;
	}	
	
	public void setFirst(boolean first)
	{
		this.first = first;
	}

	public int getBytesSize()
		throws BytesException
	{
		return write(null, 0, Integer.MAX_VALUE);
	}

	public int write(byte[] pabBuffer, int piOffset, int piLength)
		throws BytesException
	{
		try
		{
			int iIdx = piOffset;
			iIdx = StringUtil.writeString(this.backupSetName, "UTF8", pabBuffer, iIdx, true);
			iIdx = ByteUtil.writeBoolean(primary, pabBuffer, iIdx);
			iIdx = StringUtil.writeString(name, "UTF8", pabBuffer, iIdx, true);			
			iIdx = ByteUtil.writeBoolean(first, pabBuffer, iIdx);
			// The FileEntry gets only the space still left: with offset 10, length 100 and 30
			// bytes used, it gets 70.
			iIdx = this.file.write(pabBuffer, iIdx, piLength-(iIdx-piOffset));

			if(iIdx > piLength+piOffset)
			{
				throw new BytesException("[SearchFileBean.write] iIdx=" + iIdx + " > iLength+iOffset=" + (piLength+piOffset));
			}

			return iIdx;
		}
		catch(UnsupportedEncodingException uee)
		{
			throw new BytesException("[SearchFileBean.write] Unexpected UnsupportedEncodingException", uee);
		}
	}

	public int parseBytes(byte[] pabBuffer, int piOffset, int piLength)
	{
		try
		{
			StringBuffer sb = new StringBuffer(512);
			int iIdx = piOffset;

			//alias
			iIdx = StringUtil.readString(pabBuffer, iIdx, true, "UTF8", sb);
			this.backupSetName = sb.toString();
			// The flag is taken as exactly one byte, keeping the index in step with the layout
			// that write produces.
			primary = ByteUtil.readBoolean(pabBuffer, iIdx++);
			iIdx = StringUtil.readString(pabBuffer, iIdx, true, "UTF8", sb);
			this.name = sb.toString();
			first = ByteUtil.readBoolean(pabBuffer, iIdx++);
			// Parsing always replaces any held entry with a freshly parsed FileEntry.
			this.file = new FileEntry();
			iIdx = this.file.parseBytes(pabBuffer, iIdx, piLength-(iIdx-piOffset));

			if(iIdx > piLength+piOffset)
			{
				throw new BytesException("[SearchFileBean.parseBytes] iIdx=" + iIdx + " > iLength+iOffset=" + (piLength+piOffset));
			}

			return iIdx;
		}
		catch(UnsupportedEncodingException uee)
		{
			throw new BytesException("[SearchFileBean.write] Unexpected UnsupportedEncodingException", uee);
		}
	}

	public Object clone()
	{
		return new SearchFileBean(this);
	}
}
