package com.ixdaria.encryptedio;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The files a backup opens for reading its data while it makes deltas; a stopped backup closes
 * the ones still open through clear().
 */
public class DeltaCache
{
	private static final List open = new ArrayList();

	public static InputStream openInputStream(String path) throws IOException
	{
		InputStream in = new FilterInputStream(new FileInputStream(path))
		{
			public void close() throws IOException
			{
				synchronized (open)
				{
					open.remove(this);
				}
				super.close();
			}
		};
		synchronized (open)
		{
			open.add(in);
		}
		return in;
	}

	/** Closes every stream still open. */
	public static void clear()
	{
		List streams;
		synchronized (open)
		{
			streams = new ArrayList(open);
			open.clear();
		}
		for (Iterator i = streams.iterator(); i.hasNext();)
		{
			try
			{
				((InputStream) i.next()).close();
			}
			catch (IOException e)
			{
				// closing is all that is left to do
			}
		}
	}
}
