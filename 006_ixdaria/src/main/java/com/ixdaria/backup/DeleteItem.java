/*
 * Holds one result reported by the server during a remote delete: the BackupEntry fields plus
 * whether that item failed, as built by RemoteDeleteTask's refresh parsing.
 */
package com.ixdaria.backup;

class DeleteItem extends BackupEntry
{
	private boolean failed = false;
	private String reason;	
	
	public DeleteItem(BackupEntry entry, String reason, boolean failed)
	{
		this(entry.getNumber(), entry.getName(), entry.getType(), entry.getPath(), entry.getDir(), reason, failed);
	}
	
	public DeleteItem(long num, String name, String type, String path, String dir, String reason, boolean failed)
	{
		// BackupEntry takes the type last, so the order here differs from this constructor's own.
		super(num, name, path, dir, type);
		this.failed = failed;
		this.reason = reason;
	}
	
	public boolean isFailed()
	{
		return failed;
	}
}
