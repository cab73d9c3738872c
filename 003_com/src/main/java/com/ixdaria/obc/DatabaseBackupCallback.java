/*
 * Answers the Exchange backup manager's callback questions by delegating each one to the
 * ExchangeBackupJob it wraps: which storage groups, databases and components are selected, where
 * each backup file goes, whether the run has failed, and which backup type applies. It keeps no
 * state beyond that job, and only log truncation is decided here, always as yes.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.microsoft.MSExchangeBackupManager;

class DatabaseBackupCallback extends MSExchangeBackupManager.BackupOption
{
	private final ExchangeBackupJob handler;

	DatabaseBackupCallback(ExchangeBackupJob handler)
	{
		this.handler = handler;
	}

	/**
	 * The one-argument form checks a whole storage group; the four-argument form below checks a
	 * single database or mailbox inside it.
	 */
	public final boolean doBackup(final String storeName)
	{
		return ExchangeBackupJob.isStorageGroupSelected(handler, storeName);
	}

	public final boolean doBackup(final String dbName,
			final String storeName, final String mbxName, final String mbxId)
	{
		return ExchangeBackupJob.isDatabasePathSelected(handler, dbName, storeName, mbxName, mbxId);
	}

	public final boolean doTruncateLogs()
	{
		// Truncation is requested on every run, whatever the job's settings are.
		return true;
	}

	public final boolean isInterrupted()
	{
		// The run counts as interrupted exactly when the job reports failure.
		return ExchangeBackupJob.isFailed(handler);
	}

	/**
	 * The overloads differ only in argument count: six arguments build a database file path, four
	 * build a log path, and two build a general file path.
	 */
	public final String getBackupFilePath(final String strStoreName, final String keyType,
			final String exchServer, final String storageGroup, final String dbName,
			final String type)
	{
		return ExchangeBackupJob.buildDatabaseBackupPath(handler, strStoreName, keyType, exchServer, storageGroup, dbName, type);
	}

	public final String getBackupFilePath(final String strStoreName, final String keyType,
			final String exchServer, final String storageGroup)
	{
		return ExchangeBackupJob.buildLogBackupPath(handler, strStoreName, keyType, exchServer, storageGroup);
	}

	public final String getGUIDFilePath(final String guid)
	{
		return ExchangeBackupJob.buildGuidPath(handler, guid);
	}

	public final String getBackupFilePath(final String strStoreName, final String keyType)
	{
		return ExchangeBackupJob.buildFilePath(handler, strStoreName, keyType);
	}

	public final boolean isComponentSelected(final String name)
	{
		return ExchangeBackupJob.isStoreSelected(handler, name);
	}

	public final String getShadowCopyXMLPath(final String strStoreName)
	{
		return handler.getSubPath(strStoreName);
	}

	public final String getWorkingDir(final String strStoreName)
	{
		return handler.getPathOf(strStoreName);
	}

	public final int getBackupType()
	{
		return handler.getBackupType();
	}
}
