package com.ixdaria.encryptedio;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

/**
 * Unpacks a tar stream (ustar headers of 512 bytes, data padded to 512) under a folder on its own
 * thread, as a restore writes the stream into the other end of a pipe. Folders and files are made;
 * other entry types are skipped. A failure is reported as an error of the restore.
 */
public class TarExtractor implements Runnable
{
	private final InputStream in;
	private final File root;
	private final Collection names;
	private final RestoreContext context;
	private volatile boolean cancelled = false;

	/**
	 * @param names the entry names to unpack; null unpacks all
	 */
	public TarExtractor(InputStream in, File root, Collection names, RestoreContext context)
	{
		this.in = in;
		this.root = root;
		this.names = names;
		this.context = context;
	}

	public void cancel()
	{
		cancelled = true;
	}

	public void stop()
	{
		cancel();
	}

	public void run()
	{
		try
		{
			extract();
		}
		catch (IOException e)
		{
			context.ui.logError("[TarExtractor.run] " + e.getMessage());
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	private void extract() throws IOException
	{
		byte[] header = new byte[512];
		byte[] buf = new byte[65536];
		while (!cancelled && readFully(header, header.length))
		{
			String name = field(header, 0, 100);
			if (name.length() == 0)
				return;
			String prefix = field(header, 345, 155);
			if ("ustar".equals(field(header, 257, 6)) && prefix.length() > 0)
				name = prefix + "/" + name;
			long size = Long.parseLong(("0" + field(header, 124, 12)).trim(), 8);
			char type = (char) header[156];
			File file = new File(root, name);
			if (name.contains(".."))
				throw new IOException("Entry outside the folder: " + name);
			boolean wanted = names == null || names.contains(name);
			if (type == '5')
			{
				if (wanted)
					file.mkdirs();
			}
			else if ((type == '0' || type == 0) && wanted)
			{
				file.getParentFile().mkdirs();
				OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
				try
				{
					copy(out, size, buf);
				}
				finally
				{
					out.close();
				}
			}
			else
			{
				skip(size, buf);
			}
			skip((512 - (size % 512)) % 512, buf);
		}
	}

	private static String field(byte[] header, int offset, int length)
	{
		int end = offset;
		while (end < offset + length && header[end] != 0)
			end++;
		return new String(header, offset, end - offset).trim();
	}

	private void copy(OutputStream out, long size, byte[] buf) throws IOException
	{
		while (size > 0)
		{
			int n = in.read(buf, 0, (int) Math.min(buf.length, size));
			if (n < 0)
				throw new IOException("Tar stream ends inside an entry");
			out.write(buf, 0, n);
			size -= n;
		}
	}

	private void skip(long size, byte[] buf) throws IOException
	{
		while (size > 0)
		{
			int n = in.read(buf, 0, (int) Math.min(buf.length, size));
			if (n < 0)
				return;
			size -= n;
		}
	}

	private boolean readFully(byte[] b, int len) throws IOException
	{
		int done = 0;
		while (done < len)
		{
			int n = in.read(b, done, len - done);
			if (n < 0)
				return false;
			done += n;
		}
		return true;
	}
}
