package com.ixdaria.obc;

/**
 * A request block of a backup set and job with a sequence number, and the base of the copy file
 * requests.
 */
public class UrlBlock extends BackupBlock
{
	public UrlBlock(String blockId, String path, String backupSet, String backupJob, int seq, BackupContext context)
	{
		super(blockId, path, backupSet, backupJob, seq, context);
	}
}
