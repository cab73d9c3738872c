package com.ixdaria.backup;

import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.ByteCounter;
import com.ixdaria.encryptedio.CdpUtil;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.rpc.FileBlock;
import com.ixdaria.obc.core.bset.rpc.NewFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

/**
 * Writes the files of a backup set as upload blocks, without the server. A block is the body of
 * the NewFile request a backup sends for a folder or for one part of a file (BackupBlock.write),
 * kept as DIR/block/N.dat, N counting from 1 in the order a backup sends them; the upload tools
 * (encryptedio.BackupSetUploader) send them later to a job of their own. A file's data is what a
 * backup stores, read through the set's upload stream (its compression and encryption) in parts of
 * the set's request size; the last part carries the checksum.
 */
public class BackupBlockCreator implements Runnable
{
	/** Bytes of data a part holds where the set names no request size. */
	private static final int DEFAULT_PART_SIZE = 1024 * 1024;

	private final BackupContext context;

	private final String backupSetId;

	private final File blockDir;

	private BackupSet backupSet;

	private String backupJob;

	private int blockCount = 0;

	/**
	 * @param backupSetId the ID (or name) of a backup set of the context's profile
	 * @param dir the folder whose "block" folder takes the blocks
	 */
	public BackupBlockCreator(BackupContext context, String backupSetId, File dir)
	{
		this.context = context;
		this.backupSetId = backupSetId;
		this.blockDir = new File(dir, "block");
	}

	public String getBackupSetId()
	{
		return backupSetId;
	}

	public void run()
	{
		try
		{
			CdpUtil profile = context.getUserProfile();
			backupSet = profile == null ? null : profile.getBackupSetById(backupSetId);
			if (backupSet == null && profile != null)
			{
				backupSet = profile.getBackupSetByName(backupSetId);
			}
			if (backupSet == null)
			{
				throw new IOException("The backup set '" + backupSetId + "' cannot be found.");
			}
			backupJob = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
			blockDir.mkdirs();
			for (Iterator i = backupSet.getSelectedSources().iterator(); i.hasNext();)
			{
				add(new File((String) i.next()));
			}
		}
		catch (Exception e)
		{
			if (e instanceof InterruptedException)
			{
				Thread.currentThread().interrupt();
			}
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes the blocks of the file, or of the folder and all under it.
	 */
	private void add(File f) throws IOException, InterruptedException
	{
		if (f.isDirectory())
		{
			write(new FileBlock(f.getPath(), null, f.lastModified(), "0", "400", 1, 0L, "T", -1, "", null, null, null, null, null, null, null, null,
				0L, f.getPath(), (byte) 0, null, null, (byte) 0, 0L, 0L, 0L, 0L, f.getPath()));
			File[] files = f.listFiles();
			Arrays.sort(files == null ? files = new File[0] : files);
			for (int i = 0; i < files.length; i++)
			{
				add(files[i]);
			}
		}
		else if (f.isFile() && backupSet.isSelected(f.getPath()))
		{
			long size = backupSet.getMaxRequestSize();
			byte[] buffer = new byte[size > 0 && size < Integer.MAX_VALUE ? (int) size : DEFAULT_PART_SIZE];
			String crypto = backupSet.getEncryption().getCryptoCode();
			ByteCounter in = backupSet.openUploadStream(f.getPath(), f.length(), backupSet.isCompressEnabled(), false, null);
			try
			{
				for (long seq = 1; ; seq++)
				{
					int length = 0;
					int n = 0;
					while (n != -1 && length < buffer.length)
					{
						n = in.read(buffer, length, buffer.length - length);
						length += Math.max(n, 0);
					}
					FileBlock block = new FileBlock(f.getPath(), null, f.lastModified(), crypto, "400", seq, f.length(), "F", -1, "", null, null,
						null, null, null, null, null, null, 0L, f.getPath(), (byte) 0, null, null, (byte) 0, 0L, 0L, 0L, 0L, f.getPath());
					block.append(buffer, 0, length);
					if (length < buffer.length)
					{
						block.setChecksum(in.getChecksum());
						write(block);
						break;
					}
					write(block);
				}
			}
			finally
			{
				in.close();
			}
		}
	}

	/**
	 * Writes the NewFile request of the entry as the next block.
	 */
	private void write(FileBlock block) throws IOException
	{
		NewFile request = new NewFile(backupSet.getId(), "", context.getUserAccount().getLoginName(), backupJob, (int) block.getSequence(), context);
		request.addFileBlock(block);
		OutputStream out = new FileOutputStream(new File(blockDir, ++blockCount + ".dat"));
		try
		{
			request.write(out);
		}
		finally
		{
			out.close();
		}
	}
}
