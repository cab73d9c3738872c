package com.ixdaria.backup;

/**
 * The server paths and names of one product (see ObmProductSettings and AcbPathConfig), and the
 * constants every request path is built from: a request is the module path, the request name, a
 * dot and the page extension, e.g. "/obs/obm5.5/file/EndBackup.do".
 * <p>
 * The two products name some of their values differently; each of these pairs has one getter
 * that reads the other, and a product overrides one of the two.
 */
public abstract class AppConstants
{
	/** Extension of the server's request pages, as in "listBackupFile.do". */
	public static final String REQUEST_EXT = "do";

	public static final String REQUEST_EXTENSION = REQUEST_EXT;
	public static final String PAGE_EXTENSION = REQUEST_EXT;
	public static final String SERVLET_PATH = REQUEST_EXT;
	public static final String SERVLET_DIR = REQUEST_EXT;
	public static final String FILE_SUFFIX = REQUEST_EXT;
	public static final String FILE_TAG = REQUEST_EXT;
	public static final String ACTION_SUFFIX = REQUEST_EXT;
	public static final String PREFIX = REQUEST_EXT;
	public static final String VERSION = REQUEST_EXT;
	public static final String suffix = REQUEST_EXT;
	public static final String extension = REQUEST_EXT;
	public static final String logExtension = REQUEST_EXT;
	public static final String logFileTag = REQUEST_EXT;
	public static final String nameSeparator = REQUEST_EXT;

	/** Sent to the server in the "os" parameter. */
	public static final String OS_NAME = System.getProperty("os.name");

	public abstract String getFilePath();
	public abstract String getMssqlPath();
	public abstract String getOracleDbPath();
	public abstract String getNotesPath();
	public abstract String getDominoPath();
	public abstract String getMysqlPath();
	public abstract String getSystemStatePath();
	public abstract String getShadowProtectBareMetalPath();
	public abstract String getWinServer2008BareMetalPath();
	public abstract String getMapiMailPath();
	public abstract String getAdsPath();
	public abstract String getStartMarker();

	public String getProductCode() { return getProductName(); }
	public String getProductName() { return getProductCode(); }
	public String getBasePath() { return getRootPath(); }
	public String getRootPath() { return getBasePath(); }
	public String getMsExchangePath() { return getExchangePath(); }
	public String getExchangePath() { return getMsExchangePath(); }
	public boolean isBareMetalSupported() { return isFlagA(); }
	public boolean isFlagA() { return isBareMetalSupported(); }
	public boolean isAutoCleanupEnabled() { return isFlagB(); }
	public boolean isFlagB() { return isAutoCleanupEnabled(); }
	public boolean isCompressionEnabled() { return isFlagC(); }
	public boolean isFlagC() { return isCompressionEnabled(); }

	/** Local copies are offered by the product that supports bare-metal backups. */
	public final boolean isLocalCopySupported() { return isBareMetalSupported(); }
	public final boolean supportsLocalBackup() { return isBareMetalSupported(); }
	public final boolean isLocalCopyEnabled() { return isBareMetalSupported(); }
	public final boolean isLocalCopyAllowed() { return isBareMetalSupported(); }

	/** Backups are sent to the backup server by every product. */
	public final boolean isUploadEnabled() { return true; }

	/** The server path the requests of a file backup are sent under. */
	public String getBackupUrl() { return getFilePath(); }

	/** The product code is also the folder of its restore pages and its data folder name. */
	public final String getPathPrefix() { return getProductCode(); }
	public final String getProductDirectory() { return getProductCode(); }
	public final String getUrlSegment() { return getProductCode(); }

	/** Key of the message that starts a backup log. */
	public final String getDescription() { return getStartMarker(); }
	public final String getDisplayName() { return getStartMarker(); }
	public final String getName() { return getStartMarker(); }
	public final String getPlatformName() { return getStartMarker(); }
	public final String getStartMessageKey() { return getStartMarker(); }
	public final String getMessageKey() { return getStartMarker(); }
	public final String getVersionKey() { return getStartMarker(); }
	public final String getRunMessageKey() { return getStartMarker(); }
	public final String getVersionMessageKey() { return getStartMarker(); }
	public final String getVersionName() { return getStartMarker(); }
	public final String getKey() { return getStartMarker(); }

	/** Off Windows the lock and data folders are opened to the scheduler's user (chmod). */
	public final boolean isChmodRequired() { return !PlatformFlags.isWindows; }

	/** On Windows a selected drive root of the local copy folder is checked before the backup. */
	public final boolean isDriveRootCheckRequired() { return PlatformFlags.isWindows; }

	/** The requests of a file backup go to the file module. */
	public final String getBackupCommandPrefix() { return getFilePath(); }
	public final String getBackupPath() { return getFilePath(); }
	public final String getBaseUrl() { return getFilePath(); }
	public final String getCdpBaseUrl() { return getFilePath(); }
	public final String getCdpLogPath() { return getFilePath(); }
	public final String getCdpLogWarnPrefix() { return getFilePath(); }
	public final String getCloudLogDir() { return getFilePath(); }
	public final String getCommandDir() { return getFilePath(); }
	public final String getCopyCommandPrefix() { return getFilePath(); }
	public final String getCopyPathPrefix() { return getFilePath(); }
	public final String getDeletePathPrefix() { return getFilePath(); }
	public final String getDeletedFileBaseUrl() { return getFilePath(); }
	public final String getEndBackupPrefix() { return getFilePath(); }
	public final String getErrorBaseUrl() { return getFilePath(); }
	public final String getErrorLogBaseUrl() { return getFilePath(); }
	public final String getFileBaseUrl() { return getFilePath(); }
	public final String getFileListPath() { return getFilePath(); }
	public final String getFileListPrefix() { return getFilePath(); }
	public final String getLocalLogDir() { return getFilePath(); }
	public final String getLogBaseUrl() { return getFilePath(); }
	public final String getLogCommandPrefix() { return getFilePath(); }
	public final String getLogDir() { return getFilePath(); }
	public final String getLogInfoPrefix() { return getFilePath(); }
	public final String getLogPath() { return getFilePath(); }
	public final String getLogPrefix() { return getFilePath(); }
	public final String getMovedFileBaseUrl() { return getFilePath(); }
	public final String getMovedFileLogPath() { return getFilePath(); }
	public final String getMovedFilePrefix() { return getFilePath(); }
	public final String getNewFileDir() { return getFilePath(); }
	public final String getNewFileLogPath() { return getFilePath(); }
	public final String getPasswordBaseUrl() { return getFilePath(); }
	public final String getServerUrl() { return getFilePath(); }
	public final String getServicePath() { return getFilePath(); }
	public final String getServicePathPrefix() { return getFilePath(); }
	public final String getStartBackupLogPath() { return getFilePath(); }
	public final String getStartBackupLogPrefix() { return getFilePath(); }
	public final String getUpdatedFileCommandPrefix() { return getFilePath(); }
	public final String getUpdatedFilePrefix() { return getFilePath(); }
	public final String getUrlPrefix() { return getFilePath(); }
	public final String getWarnBaseUrl() { return getFilePath(); }
	public final String getWarnLogPath() { return getFilePath(); }
	public final String getWarnLogPrefix() { return getFilePath(); }
	public final String getBackupPrefix() { return getFilePath(); }
	public final String getBaseDir() { return getFilePath(); }
	public final String getCdpPrefix() { return getFilePath(); }
	public final String getCopyFilePath() { return getFilePath(); }
	public final String getDefaultDir() { return getFilePath(); }
	public final String getDeletedFileDir() { return getFilePath(); }
	public final String getDeletedFilePath() { return getFilePath(); }
	public final String getDeletedFilePrefix() { return getFilePath(); }
	public final String getEndBackupDir() { return getFilePath(); }
	public final String getEndBackupPath() { return getFilePath(); }
	public final String getErrorUrl() { return getFilePath(); }
	public final String getErrorLogDir() { return getFilePath(); }
	public final String getFileListDir() { return getFilePath(); }
	public final String getJobDir() { return getFilePath(); }
	public final String getLocalFileListDir() { return getFilePath(); }
	public final String getLogErrorDir() { return getFilePath(); }
	public final String getLogStartBackupDir() { return getFilePath(); }
	public final String getLogStartBackupPath() { return getFilePath(); }
	public final String getLogWarnDir() { return getFilePath(); }
	public final String getLogWarnPrefix() { return getFilePath(); }
	public final String getMovedFileDir() { return getFilePath(); }
	public final String getNewFilePath() { return getFilePath(); }
	public final String getNewFilePrefix() { return getFilePath(); }
	public final String getServerUrlBase() { return getFilePath(); }
	public final String getStartBackupDir() { return getFilePath(); }
	public final String getUpdateUrlBase() { return getFilePath(); }
	public final String getUpdatedFileDir() { return getFilePath(); }
	public final String getUpdatedFilePath() { return getFilePath(); }
	public final String getWorkingDir() { return getFilePath(); }

	/** The restore and advert pages stand under the product code, as in "/obs/restore/obm5.5/". */
	public final String getAdsPrefix() { return getProductCode(); }
	public final String getAdsVersionPrefix() { return getProductCode(); }
	public final String getRestorePrefix() { return getProductCode(); }

	/*
	 * The request classes of each kind of backup set name their path by a letter. Which kind a
	 * letter stands for is not known from the callers, and the server takes a request by its name
	 * under any path, so each letter gives the path of a file backup set.
	 */
	public String getDefaultPrefix() { return getFilePath(); }
	public String getTypeKPrefix() { return getFilePath(); }
	public String getTypeLPrefix() { return getFilePath(); }
	public String getTypeMPrefix() { return getFilePath(); }
	public String getTypeNPrefix() { return getFilePath(); }
	public String getTypeOPrefix() { return getFilePath(); }
	public String getTypePPrefix() { return getFilePath(); }
	public String getTypeQPrefix() { return getFilePath(); }
	public String getTypeRPrefix() { return getFilePath(); }
	public String getTypeSPrefix() { return getFilePath(); }
	public String getTypeTPrefix() { return getFilePath(); }
	public String getTypeVPrefix() { return getFilePath(); }
	public String getTypeWPrefix() { return getFilePath(); }
}
