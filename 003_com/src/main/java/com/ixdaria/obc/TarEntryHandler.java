/*
 * Tracks decryption progress for one file on behalf of its FileDecryptor. handle(long, long)
 * pushes base plus transferred bytes as both progress and total. handle(int) formats a percent
 * message and keeps it as lastMessage. The byte getters read the owner's cipher stream and its
 * shared copied-byte counter.
 */
package com.ixdaria.obc;

import java.io.File;

class TarEntryHandler implements BackupStats
{
	File file;
	long totalSize;
	String lastMessage;
	long bytesDone;
	private final FileDecryptor context;

	TarEntryHandler(FileDecryptor owner, File file, long totalSize)
	{
		context = owner;
		bytesDone = 0L;
		this.file = file;
		this.totalSize = totalSize;
		lastMessage = "";
	}

	public final void handle(long base, long transferred)
	{
		bytesDone = transferred;
		context.progressSource.updateProgress(new Long(base + bytesDone));
		context.progressSource.updateTotal(new Long(base + bytesDone));
	}

	public final void handle(int percent)
	{
		String message = FileDecryptor.messages.getMessage("BS_GENERAL_PROCESS_SMSG", "Decrypting", new Integer(percent), file.getAbsolutePath());
		if (!lastMessage.equals(message))
		{
			lastMessage = message;
		}
	}

	public final long getTotalBytes()
	{
		return FileDecryptor.getCipherStream(context).getBytesProcessed();
	}

	public final long getCompletedBytes()
	{
		return FileDecryptor.bytesCopied;
	}

	public final int getFileCount()
	{
		// Processed bytes as a percentage of totalSize; for example, 50 of 200 gives 25.
		int percent = (int) ((float) getTotalBytes() / totalSize * 100.0F);
		return percent;
	}
}
