package com.ixdaria.backup;

import com.ixdaria.encryptedio.BackupSetUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The named fields of a server request under the names the requests of this package use. The
 * fields, header and footer are those of {@link BackupSetUtils}; a request that writes more (the
 * files of a block) overrides writeTo and computeSize, which the transport reads through write and
 * size.
 */
public abstract class ToolBase extends BackupSetUtils
{
	protected final byte[] headerBytes = header;

	protected final byte[] footerBytes = footer;

	/**
	 * The fields, each a {@link com.ixdaria.encryptedio.RequestField}.
	 */
	protected final ArrayList parts = fields;

	public void setParameter(String name, String value)
	{
		set(name, value);
	}

	public void setStringParam(String name, String value)
	{
		set(name, value);
	}

	public void setLongParam(String name, long value)
	{
		set(name, value);
	}

	public String getParam(String name)
	{
		return getString(name);
	}

	public void reset()
	{
		clear();
	}

	public int computeSize()
	{
		return super.size();
	}

	public int getHeaderSize()
	{
		return computeSize();
	}

	public int writeTo(OutputStream out) throws IOException
	{
		return super.write(out);
	}

	public int size()
	{
		return computeSize();
	}

	public int write(OutputStream out) throws IOException
	{
		return writeTo(out);
	}
}
