package com.ixdaria.encryptedio;

import com.ixdaria.backup.BlockRandomAccessFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Rebuilds a file from its full version and the delta versions after it. A delta holds the
 * commands DeltaGenerator writes: S starts, M (offset, size) copies a block of the version it was
 * made against, A (position, length, data) adds new bytes, E ends. A differential delta (D) is made
 * against the full version and an incremental one (I) against the version before it, so the
 * rebuild starts at the last differential delta and applies the incremental ones after it in turn.
 */
public class DeltaMerger
{
	private final BlockRandomAccessFile full;
	private final ArrayList deltas;
	private final File workDir;

	/**
	 * @param eventSource and options are not read: the commands carry all the merge needs
	 * @param deltas the DeltaEntry of each delta version, oldest first
	 * @param workDir where versions between the full one and the last are kept; null: beside the full version
	 */
	public DeltaMerger(BlockRandomAccessFile full, DeltaEventSource eventSource, DeltaOptions options, ArrayList deltas, File workDir)
	{
		this.full = full;
		this.deltas = deltas;
		this.workDir = workDir;
	}

	public void writeTo(OutputStream out) throws IOException
	{
		int first = 0;
		for (int i = 0; i < deltas.size(); i++)
		{
			if (!((DeltaEntry) deltas.get(i)).isIncremental())
				first = i;
		}
		BlockRandomAccessFile base = full;
		File previous = null;
		File pending = null;
		try
		{
			for (int i = first; i < deltas.size(); i++)
			{
				File delta = ((DeltaEntry) deltas.get(i)).getFile();
				if (i == deltas.size() - 1)
				{
					apply(base, delta, out);
					break;
				}
				File next = File.createTempFile("_merge_", ".tmp", workDir != null ? workDir : full.getFile().getParentFile());
				pending = next;
				OutputStream nextOut = new BufferedOutputStream(new FileOutputStream(next));
				try
				{
					apply(base, delta, nextOut);
				}
				finally
				{
					nextOut.close();
				}
				if (base != full)
					base.close();
				if (previous != null)
					previous.delete();
				previous = next;
				pending = null;
				base = new BlockRandomAccessFile(next, "r", 16, 33554432);
			}
		}
		finally
		{
			if (base != full)
				base.close();
			if (previous != null)
				previous.delete();
			if (pending != null)
				pending.delete();
		}
	}

	private void apply(BlockRandomAccessFile base, File delta, OutputStream out) throws IOException
	{
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(delta)));
		try
		{
			byte[] buf = new byte[65536];
			while (true)
			{
				int command;
				try
				{
					command = in.readUnsignedByte();
				}
				catch (EOFException e)
				{
					throw new IOException("[DeltaMerger.apply] Delta file ends without its end mark: " + delta);
				}
				if (command == 'S')
					continue;
				if (command == 'E')
					return;
				long offset = in.readLong();
				int size = in.readInt();
				if (command == 'A')
				{
					copy(in, out, size, buf);
				}
				else if (command == 'M')
				{
					base.seek(offset);
					for (int done = 0; done < size;)
					{
						int n = Math.min(buf.length, size - done);
						byte[] chunk = n == buf.length ? buf : new byte[n];
						base.readFully(chunk);
						out.write(chunk, 0, n);
						done += n;
					}
				}
				else
				{
					throw new IOException("[DeltaMerger.apply] Unknown delta command " + command + " in " + delta);
				}
			}
		}
		finally
		{
			in.close();
		}
	}

	private static void copy(DataInputStream in, OutputStream out, int size, byte[] buf) throws IOException
	{
		for (int done = 0; done < size;)
		{
			int n = Math.min(buf.length, size - done);
			in.readFully(buf, 0, n);
			out.write(buf, 0, n);
			done += n;
		}
	}
}
