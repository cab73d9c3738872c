package com.ixdaria.obc;

import com.ixdaria.afc.microsoft.MSExchangeBackupManager;

/**
 * Forwards each Exchange BackupOption callback to its ExchangeBackupJob and keeps no state of its
 * own.
 */
class ShadowRestoreCallback extends MSExchangeBackupManager.BackupOption {

	private final ExchangeBackupJob exchangeBackupJob;

	ShadowRestoreCallback(ExchangeBackupJob exchangeBackupJob) {
		this.exchangeBackupJob = exchangeBackupJob;
	}

	/**
	 *
	 * @param shadowCopyXMLPath
	 *            string
	 * @return boolean
	 */
	public final boolean doBackup(String shadowCopyXMLPath) {
		return ExchangeBackupJob.isStorageGroupSelected(exchangeBackupJob, shadowCopyXMLPath);
	}

	public final boolean doBackup(String storageGroup, String storageGroupDisplayName, String databaseDisplayName, String version) {
		return ExchangeBackupJob.isDatabasePathSelected(exchangeBackupJob, storageGroup, storageGroupDisplayName, databaseDisplayName, version);
	}

	/**
	 * @return boolean
	 */
	public final boolean doTruncateLogs() {
		// Always false, so log truncation is never requested through this option.
		return false;
	}

	/**
	 *
	 * @return boolean
	 */
	public final boolean isInterrupted() {
		// Interruption is read from the job's failed flag.
		return ExchangeBackupJob.isFailed(exchangeBackupJob);
	}

	/**
	 *
	 * @param temp
	 *            String
	 * @param title
	 *            String
	 * @param path
	 *            String
	 * @param filename
	 *            String
	 * @param extension
	 *            String
	 * @param originalPath
	 *            String
	 * @return String
	 */
	public final String getBackupFilePath(String temp, String title, String path, String filename, String extension, String originalPath) {
		// By argument count, the six-argument form gives database backup paths, the four-argument
		// form gives log paths, and the two-argument form gives a path by key.
		return ExchangeBackupJob.buildDatabaseBackupPath(exchangeBackupJob, temp, title, path, filename, extension, originalPath);
	}

	/**
	 *
	 * @param temp
	 *            String
	 * @param path
	 *            String
	 * @param filename
	 *            String
	 * @param extension
	 *            String
	 * @return String
	 */
	public final String getBackupFilePath(String temp, String path, String filename, String extension) {
		return ExchangeBackupJob.buildLogBackupPath(exchangeBackupJob, temp, path, filename, extension);
	}

	/**
	 *
	 * @param title
	 *            String
	 * @return String
	 */
	public final String getGUIDFilePath(String title) {
		return ExchangeBackupJob.buildGuidPath(exchangeBackupJob, title);
	}

	/**
	 *
	 * @param path
	 *            String
	 * @param key
	 *            String
	 * @return String
	 */
	public final String getBackupFilePath(String path, String key) {
		return ExchangeBackupJob.buildFilePath(exchangeBackupJob, path, key);
	}

	public final boolean isComponentSelected(String componentName) {
		return ExchangeBackupJob.isStoreSelected(exchangeBackupJob, componentName);
	}

	/**
	 *
	 * @param key
	 *            String
	 * @return String
	 */
	public final String getShadowCopyXMLPath(String key) {
		return exchangeBackupJob.getSubPath(key);
	}

	/**
	 *
	 * @param key
	 *            String
	 * @return String
	 */
	public final String getWorkingDir(String key) {
		return exchangeBackupJob.getPathOf(key);
	}

	public final int getBackupType() {
		return exchangeBackupJob.getBackupType();
	}

}
