package com.ixdaria.encryptedio;

/**
 * Attribute names of the error element the backup server answers a file request with: the error
 * (NotInGZipFormat for a wrong encrypting key), the backup job the key was wrong for, and whether
 * the key sent was rejected.
 */
public class ExplorerItem
{
	public static final String ERROR_NAME = "NAME";
	public static final String BACKUP_JOB = "BACKUP_JOB";
	public static final String KEY_STATUS = "KEY_STATUS";
	public static final String KEY_REJECTED = "REJECTED";
}
