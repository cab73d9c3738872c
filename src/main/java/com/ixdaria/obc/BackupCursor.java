package com.ixdaria.obc;

/**
 * Where a VM's files are copied to, and whether that copy is on.
 */
public interface BackupCursor
{
	boolean isEnabled();

	String getPath();
}
