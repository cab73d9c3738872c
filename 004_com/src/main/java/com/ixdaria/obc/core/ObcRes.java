/*
 * Holds a table of public string keys grouped by topic: backup progress and counts, change lists,
 * delta handling, local copies, retention, snapshots, database, mail and system modules, restore,
 * decryption, dialogs, client details and continuous protection. In most cases each key's text is
 * its field name rewritten in upper case with underscores between the words, though a few run
 * words together or split them differently. ObcRes adds no fields or logic of its own beyond these
 * constants. Every constructor passes its argument straight to LocaleUtil, so locale handling
 * lives there. The keys are static, so they can be read as ObcRes.bsComplete without building an
 * instance.
 */
package com.ixdaria.obc.core;

import com.ixdaria.backup.LocaleUtil;

import java.util.Locale;

/**
 * ObcRes declares only static constants and constructors, so an instance carries exactly the state
 * LocaleUtil gives it. Being a subclass, an ObcRes can be passed anywhere a LocaleUtil is
 * expected. Any subclass of ObcRes also inherits every key below.
 */
public class ObcRes extends LocaleUtil
{
    /**
     * Every field here is a public static final String set from a literal, which makes each one a
     * compile-time constant. The Java compiler copies the text into each class that reads it, so a
     * changed value reaches other classes only after they are recompiled. The fields can also
     * serve as case labels in a switch on a String. Anything that compares or looks up a key sees
     * only the quoted text, never the field name.
     */
    public final static String bsAcbStart = "BS_ACB_START";
    
    public final static String bsObmStart = "BS_OBM_START";
    
    /**
     * The general process key comes in a form ending in SMSG and a form ending in MSG. These are
     * two separate strings, so which one a caller gets depends only on which constant it reads.
     */
    public final static String bsGeneralProcessSmsg = "BS_GENERAL_PROCESS_SMSG";
    
    public final static String bsGeneralProcessMsg = "BS_GENERAL_PROCESS_MSG";
    
    /**
     * Three general message keys differ only by their ending: plain, WITH_SYMBOL and
     * WITH_SYMBOL_IN_CENTER. The longer texts begin with the shorter ones, so only an exact string
     * match tells them apart; a prefix match would treat them as the same key.
     */
    public final static String bsGeneralMsg = "BS_GENERAL_MSG";
    
    public final static String bsGeneralMsgWithSymbol = "BS_GENERAL_MSG_WITH_SYMBOL";
    
    public final static String bsGeneralMsgWithSymbolInCenter = "BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER";
    
    /**
     * BS_GENERAL_LOCAL_COPY is a different key from BS_LOCAL_COPY further down, even though both
     * contain LOCAL_COPY. Searching for the field bsLocalCopy finds only the second.
     */
    public final static String bsGeneralLocalCopy = "BS_GENERAL_LOCAL_COPY";
    
    public final static String generalEqualMsg = "GENERAL_EQUAL_MSG";
    
    public final static String bsCount = "BS_COUNT";
    
    // BS_GENERAL_COPY
    public final static String bsGeneralCopy = "BS_GENERAL_COPY";
    
    public final static String bsUsingWorkingDir = "BS_USING_WORKING_DIR";
    
    public final static String commonError = "COMMON_ERROR";
    
    public final static String bsComplete = "BS_COMPLETE";
    
    public final static String bsEnd = "BS_END";
    
    public final static String unableLoadDll = "UNABLE_LOAD_DLL";
    
    public final static String bdInvalid = "BD_INVALID";
    
    public final static String bsAccessDenied = "BS_ACCESS_DENIED";
    
    public final static String bsFileDoesNotExist = "BS_FILE_DOES_NOT_EXIST";
    
    public final static String bsRetryBlock = "BS_RETRY_BLOCK";
    
    public final static String bsStartDownloadRemoteFiles = "BS_START_DOWNLOAD_REMOTE_FILES";
    
    public final static String getRemoteListError = "GET_REMOTE_LIST_ERROR";
    
    public final static String bsStartReadLocalFiles = "BS_START_READ_LOCAL_FILES";
    
    /**
     * The four change kinds (new, updated, deleted and moved) each get one key in every set that
     * follows: a getting-list key here, a list-error key, a total key, and later a process key and
     * a process-error key. A fifth kind would need a key in each of these sets to keep them
     * parallel.
     */
    public final static String bsGettingNewFilesList = "BS_GETTING_NEW_FILES_LIST";
    
    public final static String bsGettingUpdatedFilesList = "BS_GETTING_UPDATED_FILES_LIST";
    
    public final static String bsGettingDeletedFilesList = "BS_GETTING_DELETED_FILES_LIST";
    
    public final static String bsGettingMovedFilesList = "BS_GETTING_MOVED_FILES_LIST";
    
    public final static String bsGenNewFilesListError = "BS_GEN_NEW_FILES_LIST_ERROR";
    
    public final static String bsGenUpdatedFilesListError = "BS_GEN_UPDATED_FILES_LIST_ERROR";
    
    public final static String bsGenDeletedFilesListError = "BS_GEN_DELETED_FILES_LIST_ERROR";
    
    public final static String bsGenMovedFilesListError = "BS_GEN_MOVED_FILES_LIST_ERROR";
    
    public final static String bsNewFileTotal = "BS_NEW_FILE_TOTAL";
    
    public final static String bsUpdatedFileTotal = "BS_UPDATED_FILE_TOTAL";
    
    public final static String bsDeletedFileTotal = "BS_DELETED_FILE_TOTAL";
    
    public final static String bsMovedFileTotal = "BS_MOVED_FILE_TOTAL";
    
    /**
     * The directory, permission and resource totals have no getting-list or list-error keys,
     * unlike the four file kinds. Their process keys below use different words, such as NEW_DIR
     * against NEW_DIRECTORY, DELETED_DIRECTORY against DELETE_DIRECTORY, and UPDATED_PERMISSION
     * against UPDATE_PERMISSION. One key's text therefore cannot be built from another's by
     * swapping words.
     */
    public final static String bsNewDirectoryTotal = "BS_NEW_DIRECTORY_TOTAL";
    
    public final static String bsDeleteDirectoryTotal = "BS_DELETE_DIRECTORY_TOTAL";
    
    public final static String bsUpdatePermissionTotal = "BS_UPDATE_PERMISSION_TOTAL";
    
    public final static String bsUpdateResourceTotal = "BS_UPDATE_RESOURCE_TOTAL";
    
    /**
     * Pre-command and post-command keys each come as a START and a STOP key, four texts in all.
     * Each is its own constant, so nothing here forces a start key and its stop key to be used
     * together.
     */
    public final static String bsPrecmdStart = "BS_PRECMD_START";
    
    public final static String bsPrecmdStop = "BS_PRECMD_STOP";
    
    public final static String bsPostcmdStart = "BS_POSTCMD_START";
    
    public final static String bsPostcmdStop = "BS_POSTCMD_STOP";
    
    public final static String bsNoMoreRequest = "BS_NO_MORE_REQUEST";
    
    public final static String bsNewFileProcess = "BS_NEW_FILE_PROCESS";
    
    public final static String bsNewDirProcess = "BS_NEW_DIR_PROCESS";
    
    public final static String bsUpdatedFileProcess = "BS_UPDATED_FILE_PROCESS";
    
    public final static String bsUpdatedPermissionProcess = "BS_UPDATED_PERMISSION_PROCESS";
    
    public final static String bsUpdatedResourceProcess = "BS_UPDATED_RESOURCE_PROCESS";
    
    public final static String bsDeletedFileProcess = "BS_DELETED_FILE_PROCESS";
    
    public final static String bsMovedFileProcess = "BS_MOVED_FILE_PROCESS";
    
    public final static String bsDeletedDirectoryProcess = "BS_DELETED_DIRECTORY_PROCESS";
    
    public final static String bsProcessNewFileError = "BS_PROCESS_NEW_FILE_ERROR";
    
    public final static String bsProcessUpdatedFileError = "BS_PROCESS_UPDATED_FILE_ERROR";
    
    public final static String bsProcessDeletedFileError = "BS_PROCESS_DELETED_FILE_ERROR";
    
    public final static String bsProcessMovedFileError = "BS_PROCESS_MOVED_FILE_ERROR";
    
    /**
     * The quota estimate and quota-exceeded keys are separate from the BS_STOP_BY_QUOTA_EXCEEDED
     * stop key and the mailbox quota key further down. All four hold different strings even though
     * they share the QUOTA part.
     */
    public final static String bsEstQuotaNeed = "BS_EST_QUOTA_NEED";
    
    public final static String bsQuotaExceeded = "BS_QUOTA_EXCEEDED";
    
    /**
     * BS_RETRY_SENDING_BLOCK and BS_RETRY_BLOCK both contain RETRY and BLOCK but are distinct
     * strings. A text search by the shorter one still finds only exact matches of that key.
     */
    public final static String bsRetrySendingBlock = "BS_RETRY_SENDING_BLOCK";
    
    public final static String bsLogStartError = "BS_LOG_START_ERROR";
    
    public final static String bsLogServerError = "BS_LOG_SERVER_ERROR";
    
    /**
     * Three symbolic link keys sit together, for a link to a parent, a link already selected and a
     * skipped link. Each is a separate string with its own constant.
     */
    public final static String bsSymbolicLinkToParent = "BS_SYMBOLIC_LINK_TO_PARENT";
    
    public final static String bsSymbolicLinkAlreadySelected = "BS_SYMBOLIC_LINK_ALREADY_SELECTED";
    
    public final static String bsSymbolicLinkSkipped = "BS_SYMBOLIC_LINK_SKIPPED";
    
    /**
     * The empty network drive key has a counterpart for removable drives further down,
     * BS_SKIPPING_EMPTY_REMOVABLE_DRIVE. They are two keys, not one key with a drive type filled
     * in.
     */
    public final static String bsSkippingEmptyNetworkDrive = "BS_SKIPPING_EMPTY_NETWORK_DRIVE";
    
    public final static String bsFileRemovedAfterBackupStarted = "BS_FILE_REMOVED_AFTER_BACKUP_STARTED";
    
    /**
     * Both DB_EMIT_ keys share a prefix with the later DB_ delta keys. That prefix is part of each
     * text and does not link the constants in any code here.
     */
    public final static String dbEmitAppendBlock = "DB_EMIT_APPEND_BLOCK";
    
    public final static String dbEmitUseBlock = "DB_EMIT_USE_BLOCK";
    
    /**
     * The command-line and selection error keys that follow have no BS_ prefix. A filter that
     * keeps only BS_ keys would skip all of them.
     */
    public final static String cmdWrongParameter = "CMD_WRONG_PARAMETER";
    
    public final static String noFileFoundCmd = "NO_FILE_FOUND_CMD";
    
    public final static String backupsetNotFound = "BACKUPSET_NOT_FOUND";
    
    public final static String wrongSourceLocation = "WRONG_SOURCE_LOCATION";
    
    public final static String noFileSelectedBackup = "NO_FILE_SELECTED_BACKUP";
    
    public final static String noFileUpload = "NO_FILE_UPLOAD";
    
    public final static String bsDeleteTempFile = "BS_DELETE_TEMP_FILE";
    
    public final static String serverErrConnect = "SERVER_ERR_CONNECT";
    
    public final static String bsStillRunning = "BS_STILL_RUNNING";
    
    public final static String userInterrupted = "USER_INTERRUPTED";
    
    public final static String bsSkippingEmptyRemovableDrive = "BS_SKIPPING_EMPTY_REMOVABLE_DRIVE";
    
    public final static String bsSkipSeedLoad = "BS_SKIP_SEED_LOAD";
    
    /**
     * Seven BS_STOP_ keys follow, one for each ending named in its text: success, success with
     * error, success with warning, system error, scheduler, user and quota exceeded.
     * BS_STOP_BY_SYSTEM further down is an eighth key, separate from BS_STOP_BY_SYSTEM_ERROR.
     */
    public final static String bsStopSuccess = "BS_STOP_SUCCESS";
    
    public final static String bsStopSuccessWithError = "BS_STOP_SUCCESS_WITH_ERROR";
    
    public final static String bsStopSuccessWithWarning = "BS_STOP_SUCCESS_WITH_WARNING";
    
    public final static String bsStopBySystemError = "BS_STOP_BY_SYSTEM_ERROR";
    
    public final static String bsStopByScheduler = "BS_STOP_BY_SCHEDULER";
    
    public final static String bsStopByUser = "BS_STOP_BY_USER";
    
    public final static String bsStopByQuotaExceeded = "BS_STOP_BY_QUOTA_EXCEEDED";
    
    /**
     * B_CANCEL and B_OK are distinct from UI_B_CANCEL, UI_B_OK and the plain CANCEL key further
     * down. The class holds three different cancel keys and two different OK keys.
     */
    public final static String bCancel = "B_CANCEL";
    
    public final static String bOk = "B_OK";
    
    public final static String pwdRequestSkip = "PWDREQUEST_SKIP";
    
    public final static String pwdRequestInstruction = "PWDREQUEST_INSTRUCTION";
    
    public final static String bsFilePermissionError = "BS_FILE_PERMISSION_ERROR";
    
    public final static String bsSrcPathDoesNotExist = "BS_SRC_PATH_DOES_NOT_EXIST";
    
    /**
     * The delta keys use several prefixes: BS_DELTA_, DB_, DS_ and a bare DELTA_. DS_DELTA_CORRUPT
     * here and DELTA_CORRUPT in the restore part are different strings, so reading one constant
     * never yields the other's text.
     */
    public final static String bsChecksumFileProcess = "BS_CHECKSUM_FILE_PROCESS";
    
    public final static String bsDeltaFileProcess = "BS_DELTA_FILE_PROCESS";
    
    public final static String bsDeltaBlockNotEnabled = "BS_DELTA_BLOCK_NOT_ENABLED";
    
    public final static String bsDeltaBlockExceededMaxDelta = "BS_DELTA_BLOCK_EXCEEDED_MAX_DELTA";
    
    public final static String bsDeltaBlockNoChecksum = "BS_DELTA_BLOCK_NO_CHECKSUM";
    
    public final static String dbGenerateDeltaPercent = "DB_GENERATE_DELTA_PERCENT";
    
    public final static String dbDownloadDeltaInfoStart = "DB_DOWNLOAD_DELTA_INFO_START";
    
    public final static String dbDownloadDeltaInfoEnd = "DB_DOWNLOAD_DELTA_INFO_END";
    
    public final static String dbDeltaGenerateSummary = "DB_DELTA_GENERATE_SUMMARY";
    
    public final static String dbOverDeltaRatio = "DB_OVER_DELTA_RATIO";
    
    public final static String dsDeltaCorrupt = "DS_DELTA_CORRUPT";
    
    /**
     * DELTA_INCREMENTAL and DELTA_DIFFERENTIAL are the two delta mode keys held here. A further
     * mode would need its own constant, since no code here builds a key from a mode name.
     */
    public final static String deltaIncremental = "DELTA_INCREMENTAL";
    
    public final static String deltaDifferential = "DELTA_DIFFERENTIAL";
    
    public final static String deltaGenDeltaFile = "DELTA_GEN_DELTA_FILE";
    
    public final static String deltaChkError = "DELTA_CHK_ERROR";
    
    /**
     * The BS_LOCAL_ keys form their own set, separate from both the plain change keys and the
     * BS_EXTRA_LOCAL_ keys below. BS_LOCAL_PROCESSED_FILE and BS_LOCAL_PROCESSED_FILE_ERROR differ
     * only by the ERROR ending.
     */
    public final static String bsLocalStartCollectFiles = "BS_LOCAL_START_COLLECT_FILES";
    
    public final static String bsLocalFinishCollectFiles = "BS_LOCAL_FINISH_COLLECT_FILES";
    
    public final static String bsLocalTotalFiles = "BS_LOCAL_TOTAL_FILES";
    
    public final static String bsLocalProcessedFile = "BS_LOCAL_PROCESSED_FILE";
    
    public final static String bsLocalProcessedFileError = "BS_LOCAL_PROCESSED_FILE_ERROR";
    
    public final static String bsLocalCurrentStatus = "BS_LOCAL_CURRENT_STATUS";
    
    public final static String bsLocalTotalStatus = "BS_LOCAL_TOTAL_STATUS";
    
    public final static String bsLocalBrowsingDir = "BS_LOCAL_BROWSING_DIR";
    
    public final static String bsLocalCopy = "BS_LOCAL_COPY";
    
    /**
     * The BS_EXTRA_LOCAL_ keys repeat the new, updated, deleted and moved process and error keys
     * with EXTRA_LOCAL_ inserted after BS_. They add unchanged-file keys, which have no plain
     * counterpart.
     */
    public final static String bsExtraLocalBegin = "BS_EXTRA_LOCAL_BEGIN";
    
    public final static String bsExtraLocalStartReadingFiles = "BS_EXTRA_LOCAL_START_READING_FILES";
    
    public final static String bsExtraLocalNewFileProcess = "BS_EXTRA_LOCAL_NEW_FILE_PROCESS";
    
    public final static String bsExtraLocalUpdatedFileProcess = "BS_EXTRA_LOCAL_UPDATED_FILE_PROCESS";
    
    public final static String bsExtraLocalDeletedFileProcess = "BS_EXTRA_LOCAL_DELETED_FILE_PROCESS";
    
    public final static String bsExtraLocalMovedFileProcess = "BS_EXTRA_LOCAL_MOVED_FILE_PROCESS";
    
    public final static String bsExtraLocalProcessNewFileError = "BS_EXTRA_LOCAL_PROCESS_NEW_FILE_ERROR";
    
    public final static String bsExtraLocalProcessUpdatedFileError = "BS_EXTRA_LOCAL_PROCESS_UPDATED_FILE_ERROR";
    
    public final static String bsExtraLocalProcessDeletedFileError = "BS_EXTRA_LOCAL_PROCESS_DELETED_FILE_ERROR";
    
    public final static String bsExtraLocalProcessMovedFileError = "BS_EXTRA_LOCAL_PROCESS_MOVED_FILE_ERROR";
    
    public final static String bsExtraLocalEnd = "BS_EXTRA_LOCAL_END";
    
    /**
     * The extra-local permission and resource totals read UPDATED_FILE_PERMISSION and
     * UPDATED_FILE_RESOURCE, unlike the UPDATE_PERMISSION and UPDATE_RESOURCE plain totals. The
     * two sets cannot be matched just by adding or removing the prefix.
     */
    public final static String bsExtraLocalUpdatedFilePermissionTotal = "BS_EXTRA_LOCAL_UPDATED_FILE_PERMISSION_TOTAL";
    
    public final static String bsExtraLocalUpdatedFileResourceTotal = "BS_EXTRA_LOCAL_UPDATED_FILE_RESOURCE_TOTAL";
    
    public final static String bsExtraLocalUpdatedPermissionProcess = "BS_EXTRA_LOCAL_UPDATED_PERMISSION_PROCESS";
    
    public final static String bsExtraLocalUpdatedResourceProcess = "BS_EXTRA_LOCAL_UPDATED_RESOURCE_PROCESS";
    
    public final static String bsExtraLocalUnchangedFileProcess = "BS_EXTRA_LOCAL_UNCHANGED_FILE_PROCESS";
    
    public final static String bsExtraLocalUnchangedFileTotal = "BS_EXTRA_LOCAL_UNCHANGED_FILE_TOTAL";
    
    public final static String bsExtraLocalProcessUnchangedFileError = "BS_EXTRA_LOCAL_PROCESS_UNCHANGED_FILE_ERROR";
    
    public final static String bsExtraLocalProcessDesFileNotExist = "BS_EXTRA_LOCAL_PROCESS_DES_FILE_NOT_EXIST";
    
    public final static String bsExtraLocalProcessCreateDir = "BS_EXTRA_LOCAL_PROCESS_CREATE_DIR";
    
    public final static String bsExtraLocalProcessDeleteDir = "BS_EXTRA_LOCAL_PROCESS_DELETE_DIR";
    
    public final static String bsExtraLocalProcessCreateChecksum = "BS_EXTRA_LOCAL_PROCESS_CREATE_CHECKSUM";
    
    public final static String bsExtraLocalProcessDeltaFile = "BS_EXTRA_LOCAL_PROCESS_DELTA_FILE";
    
    /**
     * The retention keys open with a START key and close with an END key. Between those two sit
     * the detail and removal keys.
     */
    public final static String bsStartRetentionPolicy = "BS_START_RETENTION_POLICY";
    
    public final static String bsEndRetentionPolicy = "BS_END_RETENTION_POLICY";
    
    public final static String bsRetentionPolicyDetail = "BS_RETENTION_POLICY_DETAIL";
    
    public final static String bsRemoveByRetention = "BS_REMOVE_BY_RENTENTION";
    
    /**
     * DAY_S and JOB_S are unit keys kept beside the retention keys. HOUR, MINUTE and SECOND
     * further down have no _S ending, so the two groups follow different patterns.
     */
    public final static String dayS = "DAY_S";
    
    public final static String jobS = "JOB_S";
    
    /**
     * The SC_ keys cover snapshot start, creation, deletion and several failure and wait texts.
     * SC_NOT_ENABLE further down also uses this prefix, though it sits apart from the rest.
     */
    public final static String scSnapshotStart = "SC_SNAPSHOT_START";
    
    public final static String scSnapshotCreated = "SC_SNAPSHOT_CREATED";
    
    public final static String scSnapshotDelete = "SC_SNAPSHOT_DELETE";
    
    public final static String scPaidToEnable = "SC_PAID_TO_ENABLE";
    
    public final static String scVolError = "SC_VOL_ERROR";
    
    public final static String scNotRun = "SC_NOT_RUN";
    
    public final static String scOsNotSupport = "SC_OS_NOT_SUPPORT";
    
    public final static String scRetryMsg = "SC_RETRY_MSG";
    
    public final static String scMissing = "SC_MISSING";
    
    public final static String scNormalRun = "SC_NORMAL_RUN";
    
    public final static String scWaiting = "SC_WAITING";
    
    public final static String scVolInvalid = "SC_VOL_INVALID";
    
    /**
     * The six VSS_E_ keys reuse the names of Windows Volume Shadow Copy Service error codes, one
     * key per name. An error name other than these six has no key in this class.
     */
    public final static String vssEBadState = "VSS_E_BAD_STATE";
    
    public final static String vssEMaximumNumberOfVolumesReached = "VSS_E_MAXIMUM_NUMBER_OF_VOLUMES_REACHED";
    
    public final static String vssESnapshotSetInProgress = "VSS_E_SNAPSHOT_SET_IN_PROGRESS";
    
    public final static String vssEMaximumNumberOfSnapshotsReached = "VSS_E_MAXIMUM_NUMBER_OF_SNAPSHOTS_REACHED";
    
    public final static String vssEVolumeInUse = "VSS_E_VOLUME_IN_USE";
    
    public final static String vssEVolumeNotSupported = "VSS_E_VOLUME_NOT_SUPPORTED";
    
    /**
     * The MSSQL keys mix the prefixes BS_MSSQL_, SQL_, SQL_M_ and SQL_V_. SQL_M_ERR_NOTFOUND joins
     * NOT and FOUND into one word while its field name splits them, so the text must be copied
     * exactly, not rebuilt from the name.
     */
    public final static String bsMssqlNotEnabled = "BS_MSSQL_NOT_ENABLED";
    
    public final static String bsMssqlNotFound = "BS_MSSQL_NOT_FOUND";
    
    public final static String sqlDatabaseNotFound = "SQL_DATABASE_NOT_FOUND";
    
    public final static String sqlMErrNotFound = "SQL_M_ERR_NOTFOUND";
    
    public final static String sqlMInfCreating = "SQL_M_INF_CREATING";
    
    /**
     * The SQL_V_ group holds four single-word keys: BACKUP, DATABASE, DIFFERENTIAL and LOG.
     */
    public final static String sqlVBackup = "SQL_V_BACKUP";
    
    public final static String sqlVDatabase = "SQL_V_DATABASE";
    
    public final static String sqlVDifferential = "SQL_V_DIFFERENTIAL";
    
    public final static String sqlVLog = "SQL_V_LOG";
    
    public final static String sqlMInfCreated = "SQL_M_INF_CREATED";
    
    public final static String sqlBackupMasterRunAsFull = "SQL_BACKUP_MASTER_RUN_AS_FULL";
    
    public final static String bsDatabaseBackupStart = "BS_DATABASE_BACKUP_START";
    
    /**
     * Most Oracle keys begin with ORA_; only the BS_ORACLE_ keys differ. ORA_NOT_FOUND and
     * BS_ORACLE_NOT_FOUND are different strings even though both end in NOT_FOUND.
     */
    public final static String bsOracleNotEnabled = "BS_ORACLE_NOT_ENABLED";
    
    public final static String oraNotFound = "ORA_NOT_FOUND";
    
    public final static String bsOracleNotFound = "BS_ORACLE_NOT_FOUND";
    
    public final static String oraNotArchivedLogMode = "ORA_NOT_ARCHIVED_LOG_MODE";
    
    public final static String oraNoJavaSysPriv = "ORA_NO_JAVA_SYS_PRIV";
    
    public final static String oraInitModule = "ORA_INIT_MODULE";
    
    /**
     * The Oracle progress keys come in BEGIN and END pairs for the database backup, the archived
     * log backup and each tablespace. The BACKING_UP_ keys between them are single keys with no
     * closing partner.
     */
    public final static String oraBeginDatabaseBackup = "ORA_BEGIN_DATABASE_BACKUP";
    
    public final static String oraEndDatabaseBackup = "ORA_END_DATABASE_BACKUP";
    
    public final static String oraBeginArchivedLogBackup = "ORA_BEGIN_ARCHIVED_LOG_BACKUP";
    
    public final static String oraEndArchivedLogBackup = "ORA_END_ARCHIVED_LOG_BACKUP";
    
    public final static String oraBeginBackingUpTablespace = "ORA_BEGIN_BACKING_UP_TABLESPACE";
    
    public final static String oraSkipTempTablespace = "ORA_SKIP_TEMP_TABLESPACE";
    
    public final static String oraEndBackingUpTablespace = "ORA_END_BACKING_UP_TABLESPACE";
    
    public final static String oraBackingUpDatafile = "ORA_BACKING_UP_DATAFILE";
    
    public final static String oraBackingUpArchivedLog = "ORA_BACKING_UP_ARCHIVED_LOG";
    
    public final static String oraBackingUpControlFile = "ORA_BACKING_UP_CONTROL_FILE";
    
    public final static String oraBackingUpPfile = "ORA_BACKING_UP_PFILE";
    
    public final static String oraAddTempFile = "ORA_ADD_TEMP_FILE";
    
    public final static String oraRemovingArchiveLogs = "ORA_REMOVING_ARCHIVE_LOGS";
    
    /**
     * ORA_BACKING_UP_PFILE_1 differs from ORA_BACKING_UP_PFILE only by the _1 ending. Code must
     * use the constant it means, because the two texts are not interchangeable.
     */
    public final static String oraBackingUpPfile1 = "ORA_BACKING_UP_PFILE_1";
    
    public final static String oraBackingUpSpfile = "ORA_BACKING_UP_SPFILE";
    
    public final static String oraCreatingDumpDir = "ORA_CREATING_DUMP_DIR";
    
    public final static String oraCannotCreateDumpDir = "ORA_CANNOT_CREATE_DUMP_DIR";
    
    public final static String oraCannotCreateDumpDirAgain = "ORA_CANNOT_CREATE_DUMP_DIR";
    
    public final static String oraSpfileNotUsed = "ORA_SPFILE_NOT_USED";
    
    public final static String oraVersionNotSupported = "ORA_VERSION_NOT_SUPPORTED";
    
    /**
     * The Lotus Notes not-found key reads BS_LOTUS_NOTE_NOT_FOUND, with NOTE and no S, unlike the
     * other Lotus Notes keys. The field name matches that text, so anything that builds this key
     * from a pattern must use the same spelling.
     */
    public final static String bsLotusNotesNotEnabled = "BS_LOTUS_NOTES_NOT_ENABLED";
    
    public final static String bsLotusNoteNotFound = "BS_LOTUS_NOTE_NOT_FOUND";
    
    public final static String bsCopyFileProcess = "BS_COPY_FILE_PROCESS";
    
    /**
     * From the start-backup key through the log-removed-file key, each Lotus Notes key has a Lotus
     * Domino key below with DOMINO in place of NOTES. Keeping the two lists in the same order
     * makes a missing partner easy to see.
     */
    public final static String bsLotusNotesStartBackupDb = "BS_LOTUS_NOTES_START_BACKUP_DB";
    
    public final static String bsLotusNotesBackupDbSuccess = "BS_LOTUS_NOTES_BACKUP_DB_SUCCESS";
    
    public final static String bsLotusNotesBackupDbNotLogged = "BS_LOTUS_NOTES_BACKUP_DB_NOT_LOGGED";
    
    public final static String bsLotusNotesBackupDbUnknownError = "BS_LOTUS_NOTES_BACKUP_DB_UNKNOWN_ERROR";
    
    public final static String bsLotusNotesCopyFileSuccess = "BS_LOTUS_NOTES_COPY_FILE_SUCCESS";
    
    public final static String bsLotusNotesCopyFileUnknownError = "BS_LOTUS_NOTES_COPY_FILE_UNKNOWN_ERROR";
    
    public final static String bsLotusNotesNotInArchivedLogMode = "BS_LOTUS_NOTES_NOT_IN_ARCHIVED_LOG_MODE";
    
    public final static String bsLotusNotesBackupLogStart = "BS_LOTUS_NOTES_BACKUP_LOG_START";
    
    public final static String bsLotusNotesBackupLogSuccess = "BS_LOTUS_NOTES_BACKUP_LOG_SUCCESS";
    
    public final static String bsLotusNotesBackupLogFailure = "BS_LOTUS_NOTES_BACKUP_LOG_FAILURE";
    
    public final static String bsLotusNotesBackupIniStart = "BS_LOTUS_NOTES_BACKUP_INI_START";
    
    public final static String bsLotusNotesBackupIniEnd = "BS_LOTUS_NOTES_BACKUP_INI_END";
    
    public final static String bsLotusNotesBackupUpdatedStart = "BS_LOTUS_NOTES_BACKUP_UPDATED_START";
    
    public final static String bsLotusNotesBackupUpdatedEnd = "BS_LOTUS_NOTES_BACKUP_UPDATED_END";
    
    public final static String bsLotusNotesDeleteRemovedStart = "BS_LOTUS_NOTES_DELETE_REMOVED_START";
    
    public final static String bsLotusNotesDeleteRemovedEnd = "BS_LOTUS_NOTES_DELETE_REMOVED_END";
    
    public final static String bsLotusNotesLogRemovedFile = "BS_LOTUS_NOTES_LOG_REMOVED_FILE";
    
    /**
     * The Lotus Domino keys mirror the Lotus Notes keys above one for one from the start-backup
     * key onward. Any key added to one list would need its partner in the other to keep that
     * match.
     */
    public final static String bsLotusDominoNotEnabled = "BS_LOTUS_DOMINO_NOT_ENABLED";
    
    public final static String bsLotusDominoNotFound = "BS_LOTUS_DOMINO_NOT_FOUND";
    
    public final static String bsLotusDominoStartBackupDb = "BS_LOTUS_DOMINO_START_BACKUP_DB";
    
    public final static String bsLotusDominoBackupDbSuccess = "BS_LOTUS_DOMINO_BACKUP_DB_SUCCESS";
    
    public final static String bsLotusDominoBackupDbNotLogged = "BS_LOTUS_DOMINO_BACKUP_DB_NOT_LOGGED";
    
    public final static String bsLotusDominoBackupDbUnknownError = "BS_LOTUS_DOMINO_BACKUP_DB_UNKNOWN_ERROR";
    
    public final static String bsLotusDominoCopyFileSuccess = "BS_LOTUS_DOMINO_COPY_FILE_SUCCESS";
    
    public final static String bsLotusDominoCopyFileUnknownError = "BS_LOTUS_DOMINO_COPY_FILE_UNKNOWN_ERROR";
    
    public final static String bsLotusDominoNotInArchivedLogMode = "BS_LOTUS_DOMINO_NOT_IN_ARCHIVED_LOG_MODE";
    
    public final static String bsLotusDominoBackupLogStart = "BS_LOTUS_DOMINO_BACKUP_LOG_START";
    
    public final static String bsLotusDominoBackupLogSuccess = "BS_LOTUS_DOMINO_BACKUP_LOG_SUCCESS";
    
    public final static String bsLotusDominoBackupLogFailure = "BS_LOTUS_DOMINO_BACKUP_LOG_FAILURE";
    
    public final static String bsLotusDominoBackupIniStart = "BS_LOTUS_DOMINO_BACKUP_INI_START";
    
    public final static String bsLotusDominoBackupIniEnd = "BS_LOTUS_DOMINO_BACKUP_INI_END";
    
    public final static String bsLotusDominoBackupUpdatedStart = "BS_LOTUS_DOMINO_BACKUP_UPDATED_START";
    
    public final static String bsLotusDominoBackupUpdatedEnd = "BS_LOTUS_DOMINO_BACKUP_UPDATED_END";
    
    public final static String bsLotusDominoDeleteRemovedStart = "BS_LOTUS_DOMINO_DELETE_REMOVED_START";
    
    public final static String bsLotusDominoDeleteRemovedEnd = "BS_LOTUS_DOMINO_DELETE_REMOVED_END";
    
    public final static String bsLotusDominoLogRemovedFile = "BS_LOTUS_DOMINO_LOG_REMOVED_FILE";
    
    /**
     * The Exchange not-enabled message comes as two keys, ending DB and LOG, plus the separate
     * BS_MSEXCHANGE_MODULE_NOT_ENABLED key further down. These are three distinct strings.
     */
    public final static String bsMsexchangeNotEnabledDb = "BS_MSEXCHANGE_NOT_ENABLED_DB";
    
    public final static String bsMsexchangeNotEnabledLog = "BS_MSEXCHANGE_NOT_ENABLED_LOG";
    
    public final static String bsMsexchangeNotFound = "BS_MSEXCHANGE_NOT_FOUND";
    
    public final static String exchangeCopyDll = "EXCHANGE_COPY_DLL";
    
    public final static String exchangeRun32Bit = "EXCHANGE_RUN_32_BIT";
    
    /**
     * The system state keys include START, END and two output keys; one output key carries an
     * INTERNAL_ERROR part. The BS_SYS_STATE_MODULE_NOT_ENABLED key further down is separate from
     * BS_NO_SYS_STATE_PLATFORM.
     */
    public final static String bsNoSysStatePlatform = "BS_NO_SYS_STATE_PLATFORM";
    
    public final static String bsSysStateBackupOutput = "BS_SYS_STATE_BACKUP_OUTPUT";
    
    public final static String bsSysStateBackupStart = "BS_SYS_STATE_BACKUP_START";
    
    public final static String bsSysStateBackupEnd = "BS_SYS_STATE_BACKUP_END";
    
    public final static String bsSysStateBackupInternalErrorOutput = "BS_SYS_STATE_BACKUP_INTERNAL_ERROR_OUTPUT";
    
    /**
     * The MySQL keys cover the server, its base directory and the mysqldump tool not being found
     * or started, and the start of a database backup. The module key for MySQL sits with the other
     * module keys further down.
     */
    public final static String bsMysqlNotFound = "BS_MYSQL_NOT_FOUND";
    
    public final static String bsMysqlNotEnabled = "BS_MYSQL_NOT_ENABLED";
    
    public final static String bsMysqlNotStarted = "BS_MYSQL_NOT_STARTED";
    
    public final static String bsMysqlBasedirNotFound = "BS_MYSQL_BASEDIR_NOT_FOUND";
    
    public final static String bsMysqlMysqldumpNotFound = "BS_MYSQL_MYSQLDUMP_NOT_FOUND";
    
    public final static String bsMysqlBackupDatabaseStart = "BS_MYSQL_BACKUP_DATABASE_START";
    
    /**
     * The MAIL_ keys name mailbox and mail changes. The BS_ mail keys after them give the matching
     * process and process-error texts for new, updated and deleted mail. UPDATE is used in both
     * the MAIL_ and BS_ forms here, not UPDATED.
     */
    public final static String mailSameMailMsg = "MAIL_SAME_MAIL_MSG";
    
    public final static String mailNewMailbox = "MAIL_NEW_MAILBOX";
    
    public final static String mailDeleteMailbox = "MAIL_DELETE_MAILBOX";
    
    public final static String mailNewMail = "MAIL_NEW_MAIL";
    
    public final static String mailDeleteMail = "MAIL_DELETE_MAIL";
    
    public final static String mailUpdateMail = "MAIL_UPDATE_MAIL";
    
    public final static String bsNewMailProcess = "BS_NEW_MAIL_PROCESS";
    
    public final static String bsUpdateMailProcess = "BS_UPDATE_MAIL_PROCESS";
    
    public final static String bsDeletedMailProcess = "BS_DELETED_MAIL_PROCESS";
    
    public final static String bsProcessNewMailError = "BS_PROCESS_NEW_MAIL_ERROR";
    
    public final static String bsProcessDeletedMailError = "BS_PROCESS_DELETED_MAIL_ERROR";
    
    public final static String bsProcessUpdateMailError = "BS_PROCESS_UPDATE_MAIL_ERROR";
    
    public final static String bsProcessMailboxQuotaExceeded = "BS_PROCESS_MAILBOX_QUOTA_EXCEEDED";
    
    public final static String bsNoOfMailboxRemain = "BS_NO_OF_MAILBOX_REMAIN";
    
    public final static String bsExistMailbox = "BS_EXIST_MAILBOX";
    
    public final static String dbBackupFileDoesNotExist = "DB_BACKUP_FILE_DOES_NOT_EXIST";
    
    /**
     * The offline backup UI has a plain key and a PROMPT key. They are separate texts, so the
     * prompt can differ from the label.
     */
    public final static String uiOfflineBackup = "UI_OFFLINE_BACKUP";
    
    public final static String uiOfflineBackupPrompt = "UI_OFFLINE_BACKUP_PROMPT";
    
    /**
     * The login and trial keys carry no shared prefix. Each is looked up by its own full text:
     * client type, password, unknown or suspended user, and the four free-trial conditions.
     */
    public final static String clientTypeIncorrect = "CLIENT_TYPE_INCORRECT";
    
    public final static String passwordIncorrect = "PASSWORD_INCORRECT";
    
    public final static String userNotExist = "USER_NOT_EXIST";
    
    public final static String userSuspended = "USER_SUSPENDED";
    
    public final static String freeTrialNotEnabled = "FREE_TRIAL_NOT_ENABLED";
    
    public final static String newTrialAccountNotCreate = "NEW_TRIAL_ACCOUNT_NOT_CREATE";
    
    public final static String newTrialAccountExist = "NEW_TRIAL_ACCOUNT_EXIST";
    
    public final static String noTrialHomeAvail = "NO_TRIAL_HOME_AVAIL";
    
    /**
     * The restore keys use three prefixes: RESTORE_, ONLINE_RESTORE_CMD_ and RESTORE_MGR_.
     * Matching on RESTORE_ alone catches the first and third groups but not the ONLINE_ group.
     */
    public final static String restoreStart = "RESTORE_START";
    
    public final static String onlineRestoreCmdStartMsg = "ONLINE_RESTORE_CMD_START_MSG";
    
    public final static String onlineRestoreCmdDownloadingFilelistMsg = "ONLINE_RESTORE_CMD_DOWNLOADING_FILELIST_MSG";
    
    public final static String onlineRestoreCmdSkipMsg = "ONLINE_RESTORE_CMD_SKIP_MSG";
    
    public final static String bsRestoreFile = "BS_RESTORE_FILE";
    
    public final static String inputEncryptKey = "INPUT_ENCRYPT_KEY";
    
    /**
     * The class holds three incorrect-key texts: RESTORER_INCORRECT_KEY,
     * RESTORE_DECRYPTOR_INCORRECT_KEY and, further down, DECRYPTOR_INCORRECT_KEY. Each constant
     * returns only its own string.
     */
    public final static String restorerIncorrectKey = "RESTORER_INCORRECT_KEY";
    
    public final static String restorerLogEndFailed = "RESTORER_LOG_END_FAILED";
    
    public final static String unwritableDir = "UNWRITABLE_DIR";
    
    public final static String restoreUserInterrupted = "RESTORE_USER_INTERRUPTED";
    
    public final static String restoreDecryptorIncorrectKey = "RESTORE_DECRYPTOR_INCORRECT_KEY";
    
    public final static String restoreMgrStartMsg = "RESTORE_MGR_START_MSG";
    
    public final static String restoreMgrStatusMsg = "RESTORE_MGR_STATUS_MSG";
    
    public final static String restoreMgrTotalSize = "RESTORE_MGR_TOTAL_SIZE";
    
    public final static String restoreError = "RESTORE_ERROR";
    
    public final static String restoreMgrDownloading = "RESTORE_MGR_DOWNLOADING";
    
    public final static String restoreMgrFileDownloaded = "RESTORE_MGR_FILE_DOWNLOADED";
    
    public final static String onlineRestoreCmdSameFileMsg = "ONLINE_RESTORE_CMD_SAME_FILE_MSG";
    
    public final static String restoreMgrTotalNo = "RESTORE_MGR_TOTAL_NO";
    
    public final static String restoreMgrCreateDir = "RESTORE_MGR_CREATE_DIR";
    
    public final static String restoreSameDir = "RESTORE_SAME_DIR";
    
    /**
     * SKIP, FULL, DELTA and MERGE restore-file keys sit side by side. RESTORE_DELTA_FILE and
     * DECRYPT_DELTA_FILE further down are different keys, as are RESTORE_FULL_FILE and
     * DECRYPT_FULL_FILE.
     */
    public final static String skipRestoreFile = "SKIP_RESTORE_FILE";
    
    public final static String restoreFullFile = "RESTORE_FULL_FILE";
    
    public final static String restoreDeltaFile = "RESTORE_DELTA_FILE";
    
    public final static String mergeRestoreFile = "MERGE_RESTORE_FILE";
    
    public final static String restoreEncryptSkip = "RESTORE_ENCRYPT_SKIP";
    
    public final static String restoreMgrError = "RESTORE_MGR_ERROR";
    
    /**
     * Permission and resource keys come in parallel: a fail key, a set key and a same-found key
     * for each. The set keys differ in their prefix, FPERMIT for permission and FRESOURCE for
     * resource.
     */
    public final static String bsFpermitSetPermissionFail = "BS_FPERMIT_SET_PERMISSION_FAIL";
    
    public final static String bsFpermitSetResourceFail = "BS_FPERMIT_SET_RESOURCE_FAIL";
    
    public final static String bsFpermitSetPermission = "BS_FPERMIT_SET_PERMISSION";
    
    public final static String bsFresourceSetResource = "BS_FRESOURCE_SET_RESOURCE";
    
    public final static String bsSamePermissionFound = "BS_SAME_PERMISSION_FOUND";
    
    public final static String bsSameResourceFound = "BS_SAME_RESOURCE_FOUND";
    
    public final static String deltaMerge = "DELTA_MERGE";
    
    public final static String deltaCorrupt = "DELTA_CORRUPT";
    
    public final static String mergeDecryptFile = "MERGE_DECRYPT_FILE";
    
    /**
     * The confirm dialog has its own title key. CONFIRM_DELETE_DIALOG_TITLE further down is a
     * separate title, so the overwrite and delete dialogs can carry different titles.
     */
    public final static String confirmDialogTitle = "CONFIRM_DIALOG_TITLE";
    
    public final static String confirmFoundDuplicate = "CONFIRM_FOUND_DUPLICATE";
    
    public final static String confirmAskOverwrite = "CONFIRM_ASK_OVERWRITE";
    
    /**
     * The four RESTORE_STOP_ keys match the four DECRYPT_STOP_ keys below: success with error,
     * success with warning, success and stopped by user. The restore set has no key for a system
     * error or scheduler stop, unlike BS_STOP_.
     */
    public final static String restoreStopSuccessWithError = "RESTORE_STOP_SUCCESS_WITH_ERROR";
    
    public final static String restoreStopSuccessWithWarning = "RESTORE_STOP_SUCCESS_WITH_WARNING";
    
    public final static String restoreStopSuccess = "RESTORE_STOP_SUCCESS";
    
    public final static String restoreStopByUser = "RESTORE_STOP_BY_USER";
    
    /**
     * Several DECRYPT_MGR_ keys come as pairs of a TITLE key and a key without it. These pairs
     * cover total time, current file, saving to and speed.
     */
    public final static String decryptStart = "DECRYPT_START";
    
    public final static String decryptMgrTitle = "DECRYPT_MGR_TITLE";
    
    public final static String decryptCmdDownloadingFilelistMsg = "DECRYPT_CMD_DOWNLOADING_FILELIST_MSG";
    
    public final static String decryptMgrRestoreFrom = "DECRYPT_MGR_RESTORE_FROM";
    
    public final static String decryptMgrRestoreTo = "DECRYPT_MGR_RESTORE_TO";
    
    public final static String decryptMgrDecryptKey = "DECRYPT_MGR_DECRYPT_KEY";
    
    public final static String decryptMgrSaveTo = "DECRYPT_MGR_SAVE_TO";
    
    public final static String decryptMgrTotalTimeTitle = "DECRYPT_MGR_TOTAL_TIME_TITLE";
    
    public final static String decryptMgrTotalTime = "DECRYPT_MGR_TOTAL_TIME";
    
    public final static String decryptMgrCurrentFileTitle = "DECRYPT_MGR_CURRENT_FILE_TITLE";
    
    public final static String decryptMgrCurrentFile = "DECRYPT_MGR_CURRENT_FILE";
    
    public final static String decryptMgrSavingToTitle = "DECRYPT_MGR_SAVING_TO_TITLE";
    
    public final static String decryptMgrSavingTo = "DECRYPT_MGR_SAVING_TO";
    
    public final static String decryptMgrSpeedTitle = "DECRYPT_MGR_SPEED_TITLE";
    
    public final static String decryptMgrSpeed = "DECRYPT_MGR_SPEED";
    
    public final static String decryptMgrCancel = "DECRYPT_MGR_CANCEL";
    
    public final static String decryptMgrStart = "DECRYPT_MGR_START";
    
    public final static String decryptMgrStop = "DECRYPT_MGR_STOP";
    
    public final static String decryptMgrStartMsg = "DECRYPT_MGR_START_MSG";
    
    public final static String decryptMgrEndMsg = "DECRYPT_MGR_END_MSG";
    
    public final static String decryptMgrStatusMsg = "DECRYPT_MGR_STATUS_MSG";
    
    public final static String decryptMgrDecrypting = "DECRYPT_MGR_DECRYPTING";
    
    public final static String decryptMgrFileDecrypted = "DECRYPT_MGR_FILE_DECRYPTED";
    
    public final static String decryptMgrTotalMsg = "DECRYPT_MGR_TOTAL_MSG";
    
    /**
     * LOCAL_DECRYPT_CMD_SAME_FILE_MSG and LOCAL_DECRYPT_CMD_SKIP_MSG match the ONLINE_RESTORE_CMD_
     * same-file and skip keys. The LOCAL_DECRYPT_CMD_ prefix sets them apart.
     */
    public final static String localDecryptCmdSameFileMsg = "LOCAL_DECRYPT_CMD_SAME_FILE_MSG";
    
    public final static String decryptFullFile = "DECRYPT_FULL_FILE";
    
    public final static String decryptDeltaFile = "DECRYPT_DELTA_FILE";
    
    public final static String decryptorIncorrectKey = "DECRYPTOR_INCORRECT_KEY";
    
    public final static String localDecryptCmdSkipMsg = "LOCAL_DECRYPT_CMD_SKIP_MSG";
    
    public final static String decryptStopSuccessWithError = "DECRYPT_STOP_SUCCESS_WITH_ERROR";
    
    public final static String decryptStopSuccessWithWarning = "DECRYPT_STOP_SUCCESS_WITH_WARNING";
    
    public final static String decryptStopSuccess = "DECRYPT_STOP_SUCCESS";
    
    public final static String decryptStopByUser = "DECRYPT_STOP_BY_USER";
    
    public final static String decryptMgrError = "DECRYPT_MGR_ERROR";
    
    /**
     * UI_B_NO has no UI_B_YES partner in this class. The plain YES key further down is a different
     * string.
     */
    public final static String uiBNo = "UI_B_NO";
    
    public final static String uiBOk = "UI_B_OK";
    
    public final static String uiBCancel = "UI_B_CANCEL";
    
    // Backup message dialog
    public final static String uiTBackup = "UI_T_BACKUP";
    
    /**
     * UI_V_BACKUP_ joins DB and FULL or DIFF into one word, DBFULL and DBDIFF, while the field
     * names split them.
     */
    public final static String uiVBackupDbFull = "UI_V_BACKUP_DBFULL";
    
    public final static String uiVBackupDbDiff = "UI_V_BACKUP_DBDIFF";
    
    public final static String uiVBackupTl = "UI_V_BACKUP_TL";
    
    public final static String uiMInfSelectType = "UI_M_INF_SELECTTYPE";
    
    /**
     * The five choice keys, YES, NO, YES_TO_ALL, NO_TO_ALL and CANCEL, carry no prefix at all.
     * They are the shortest texts in the class.
     */
    public final static String yes = "YES";
    
    public final static String no = "NO";
    
    public final static String yesToAll = "YES_TO_ALL";
    
    public final static String noToAll = "NO_TO_ALL";
    
    public final static String cancel = "CANCEL";
    
    /**
     * HOUR, MINUTE and SECOND are singular unit keys. DAY_S and JOB_S above carry an _S ending
     * instead.
     */
    public final static String hour = "HOUR";
    
    public final static String minute = "MINUTE";
    
    public final static String second = "SECOND";
    
    // Password Dialog
    public final static String bsPasswordDialogTitle = "BS_PASSWORD_DIALOG_TITLE";
    
    // CLIENT INFO
    public final static String osName = "OS_NAME";
    
    /**
     * OS_VERSION pairs with OS_NAME under the client info heading.
     */
    public final static String osVersion = "OS_VERSION";
    
    // CDP
    public final static String cdpVersion = "CDP_VERSION";
    
    /**
     * The CDP keys cover start, stop, retry, backup job start and end, and user and other-process
     * conditions. CDP_BACKUPJOB_ joins BACKUP and JOB while the field names split them.
     */
    public final static String cdpNotStart = "CDP_NOT_START";
    
    public final static String cdpRetry = "CDP_RETRY";
    
    public final static String cdpStart = "CDP_START";
    
    public final static String cdpStop = "CDP_STOP";
    
    public final static String cdpBackupJobStart = "CDP_BACKUPJOB_START";
    
    public final static String cdpBackupJobEnd = "CDP_BACKUPJOB_END";
    
    public final static String cdpNoUser = "CDP_NO_USER";
    
    public final static String cdpUserStart = "CDP_USER_START";
    
    public final static String cdpOtherRunning = "CDP_OTHER_RUNNING";
    
    public final static String cdpOtherSameUser = "CDP_OTHER_SAME_USER";
    
    public final static String cdpCopyError = "CDP_COPY_ERROR";
    
    public final static String nasEnableJvmRoyalty = "NAS_ENABLE_JVM_ROYALTY";
    
    public final static String bsStopBySystem = "BS_STOP_BY_SYSTEM";
    
    /**
     * Three keys start with BS_DELETE_ and one with BS_KEEP_ for CDP files.
     * BS_DELETE_SELECTED_BY_SRC_FILTER_CDP_FILE and BS_KEEP_SELECTED_BY_SRC_FILTER_CDP_FILE differ
     * only in that first verb.
     */
    public final static String bsDeleteNonCdpFile = "BS_DELETE_NON_CDP_FILE";
    
    public final static String bsDeleteNotSelectedByCdpFile = "BS_DELETE_NOT_SELECTED_BY_CDP_FILE";
    
    public final static String bsDeleteSelectedBySrcFilterCdpFile = "BS_DELETE_SELECTED_BY_SRC_FILTER_CDP_FILE";
    
    public final static String bsKeepSelectedBySrcFilterCdpFile = "BS_KEEP_SELECTED_BY_SRC_FILTER_CDP_FILE";
    
    public final static String acbNotSupportOs = "ACB_NOT_SUPPORT_OS";
    
    /**
     * The MODULE_NOT_ENABLED keys differ from the earlier NOT_ENABLED keys only by the word
     * MODULE, so each module has two distinct not-enabled texts. BS_MSMAIL_MODULE_NOT_ENABLED
     * further down joins this pattern.
     */
    public final static String bsLotusDominoModuleNotEnabled = "BS_LOTUS_DOMINO_MODULE_NOT_ENABLED";
    
    public final static String bsLotusNotesModuleNotEnabled = "BS_LOTUS_NOTES_MODULE_NOT_ENABLED";
    
    public final static String bsMsexchangeModuleNotEnabled = "BS_MSEXCHANGE_MODULE_NOT_ENABLED";
    
    public final static String bsMssqlModuleNotEnabled = "BS_MSSQL_MODULE_NOT_ENABLED";
    
    public final static String bsMysqlModuleNotEnabled = "BS_MYSQL_MODULE_NOT_ENABLED";
    
    public final static String bsOracleModuleNotEnabled = "BS_ORACLE_MODULE_NOT_ENABLED";
    
    public final static String bsSysStateModuleNotEnabled = "BS_SYS_STATE_MODULE_NOT_ENABLED";
    
    /**
     * BS_START_BACKUP and BS_FINISH_BACKUP are separate from BS_ACB_START, BS_OBM_START and
     * BS_COMPLETE near the top. They use START and FINISH rather than START and END.
     */
    public final static String bsStartBackup = "BS_START_BACKUP";
    
    public final static String bsFinishBackup = "BS_FINISH_BACKUP";
    
    public final static String bsTempDirError = "BS_TEMP_DIR_ERROR";
    
    public final static String cdpFileChangeDoesNotExist = "CDP_FILE_CHANGE_DOES_NOT_EXIST";
    
    public final static String cdpSrcPathIncompatible = "CDP_SRC_PATH_INCOMPATIBLE";
    
    public final static String scNotEnable = "SC_NOT_ENABLE";
    
    /**
     * The CDP pause keys name two sources, a schedule and the UI. Each is a separate string.
     */
    public final static String cdpPauseBySchedule = "CDP_PAUSE_BY_SCHEDULE";
    
    public final static String cdpPauseByUi = "CDP_PAUSE_BY_UI";
    
    public final static String bsNotOnPlatform = "BS_NOT_ON_PLATFORM";
    
    /**
     * There are ten BSETTYPE_ keys. Three of them begin with MSEX: the plain one, MAIL and
     * MAPIMAIL. A longer key begins with the text of a shorter one, so only an exact match
     * separates them.
     */
    public final static String bsettypeFile = "BSETTYPE_FILE";
    
    public final static String bsettypeLotusDomino = "BSETTYPE_LOTUS_DOMINO";
    
    public final static String bsettypeLotusNotes = "BSETTYPE_LOTUS_NOTES";
    
    public final static String bsettypeMsex = "BSETTYPE_MSEX";
    
    public final static String bsettypeMsexMail = "BSETTYPE_MSEX_MAIL";
    
    public final static String bsettypeMsexMapiMail = "BSETTYPE_MSEX_MAPIMAIL";
    
    public final static String bsettypeMssql = "BSETTYPE_MSSQL";
    
    public final static String bsettypeMysql = "BSETTYPE_MYSQL";
    
    public final static String bsettypeOracle = "BSETTYPE_ORACLE";
    
    public final static String bsettypeSysState = "BSETTYPE_SYSTATE";
    
    public final static String bsMsmailModuleNotEnabled = "BS_MSMAIL_MODULE_NOT_ENABLED";
    
    public final static String confirmDeleteDialogTitle = "CONFIRM_DELETE_DIALOG_TITLE";
    
    public final static String confirmAskDelete = "CONFIRM_ASK_DELETE";
    
    /**
     * DELETE_FOR_SYNC, DELETE_FOR_SYNC_SKIP and DELETE_FOR_SYNC_NOT_SELECTED further down share
     * one prefix. Only an exact match separates them.
     */
    public final static String deleteForSync = "DELETE_FOR_SYNC";
    
    public final static String deleteForSyncSkip = "DELETE_FOR_SYNC_SKIP";
    
    public final static String serverStopped = "SERVER_STOPPED";
    
    /**
     * The ShadowProtect keys share START, END, START_SPOOL, START_UPLOAD, OUTPUT,
     * GENERATE_BACKUPIMAGE_FAILED and BLOCKED_BY_PREV_JOB endings with the MSWIN_SYSTEM keys
     * below. Each group also has keys the other lacks.
     */
    public final static String bsShadowProtectEnforceFull = "BS_SHADOW_PROTECT_ENFORCE_FULL";
    
    public final static String bsShadowProtectIncrementalBrokenRestartAt = "BS_SHADOW_PROTECT_INCREMENTAL_BROKEN_RESTART_AT";
    
    public final static String bsShadowProtectNoPlatform = "BS_SHADOW_PROTECT_NO_PLATFORM";
    
    public final static String bsShadowProtectBackupStart = "BS_SHADOW_PROTECT_BACKUP_START";
    
    public final static String bsShadowProtectBackupEnd = "BS_SHADOW_PROTECT_BACKUP_END";
    
    public final static String bsShadowProtectBackupStartSpool = "BS_SHADOW_PROTECT_BACKUP_START_SPOOL";
    
    public final static String bsShadowProtectBackupStartUpload = "BS_SHADOW_PROTECT_BACKUP_START_UPLOAD";
    
    public final static String bsShadowProtectBackupOutput = "BS_SHADOW_PROTECT_BACKUP_OUTPUT";
    
    public final static String bsShadowProtectShadowcopyInitFailed = "BS_SHADOW_PROTECT_SHADOWCOPY_INIT_FAILED";
    
    public final static String bsShadowProtectGenerateBackupimageFailed = "BS_SHADOW_PROTECT_GENERATE_BACKUPIMAGE_FAILED";
    
    public final static String bsShadowProtectBlockedByPrevJob = "BS_SHADOW_PROTECT_BLOCKED_BY_PREV_JOB";
    
    /**
     * The MSWIN_SYSTEM keys mirror the seven shared ShadowProtect endings. They add their own
     * OS-not-supported, untar destination and system drive keys.
     */
    public final static String bsMswinSystemOsNotSupported = "BS_MSWIN_SYSTEM_OS_NOT_SUPPORTED";
    
    public final static String bsMswinSystemBackupStart = "BS_MSWIN_SYSTEM_BACKUP_START";
    
    public final static String bsMswinSystemBackupEnd = "BS_MSWIN_SYSTEM_BACKUP_END";
    
    public final static String bsMswinSystemBackupStartSpool = "BS_MSWIN_SYSTEM_BACKUP_START_SPOOL";
    
    public final static String bsMswinSystemBackupStartUpload = "BS_MSWIN_SYSTEM_BACKUP_START_UPLOAD";
    
    public final static String bsMswinSystemBackupOutput = "BS_MSWIN_SYSTEM_BACKUP_OUTPUT";
    
    public final static String bsMswinSystemGenerateBackupimageFailed = "BS_MSWIN_SYSTEM_GENERATE_BACKUPIMAGE_FAILED";
    
    public final static String bsMswinSystemBlockedByPrevJob = "BS_MSWIN_SYSTEM_BLOCKED_BY_PREV_JOB";
    
    public final static String bsMswinSystemCannotDetermineUntarDestination = "BS_MSWIN_SYSTEM_CANNOT_DETERMINE_UNTAR_DESTINATION";
    
    public final static String bsFailed = "BS_FAILED";
    
    public final static String bsMswinSystenBackupSysdriveNotSelected = "BS_MSWIN_SYSTEN_BACKUP_SYSDRIVE_NOT_SELECTED";
    
    public final static String deleteForSyncNotSelected = "DELETE_FOR_SYNC_NOT_SELECTED";
    
    public final static String bsShadowProtectSrcTmpSameDrive = "BS_SHADOW_PROTECT_SRC_TMP_SAME_DRIVE";
    
    public final static String bsBackupfilesystemNotSupport = "BS_BACKUPFILESYSTEM_NOT_SUPPORT";
    
    /**
     * Leaves the choice of locale to LocaleUtil's no-argument constructor. Nothing runs after
     * super(), so the object is fully set up once that call returns.
     */
    public ObcRes()
    {
        super();
    }

    /**
     * Hands the given Locale to LocaleUtil unchanged. A bare new ObcRes(null) does not compile,
     * because both this and the String overload accept null and neither is more specific. A null
     * held in a typed variable picks the overload by that variable's declared type.
     */
    public ObcRes(Locale pLocale)
    {
        super(pLocale);
    }

    /**
     * Accepts the locale as a String and passes it on as is. Nothing here checks or parses the
     * text, so handling of empty, null or unknown values comes entirely from LocaleUtil.
     */
    public ObcRes(String pLocale)
    {
        super(pLocale);
    }
}
