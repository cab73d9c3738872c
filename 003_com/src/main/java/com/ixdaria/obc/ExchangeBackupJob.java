/*
 * Runs Exchange database backups, log backups and shadow restores through an
 * MSExchangeBackupManager, and builds the output paths the callbacks write to. Static fields cache
 * the installed Exchange version read from the Windows registry. createBackupManager refuses to
 * create a manager when the installed version and the requested version disagree about being
 * 14-series. Every database, log and file path request increments warnCount, and past two requests
 * on a non-exempt destination it fires warning events. The package-level static accessors let
 * other classes reach a job's private state and path builders. Runs and restores are synchronized,
 * and each resets the failed flag first.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MSExchangeBackupEvent;
import com.ixdaria.afc.microsoft.MSExchangeBackupManager;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;

public class ExchangeBackupJob
{
	private final static ObcRes resources = BackupContext.getResources();

	/**
	 * The version parts below are filled in by loadExchangeVersion. A productMajor of -1 means the
	 * registry has not been read yet, which makes getVersionMajor and getFullVersion load it.
	 */
	private static long productMajor = -1;

	private static long productMinor = -1;

	private static long buildMajor = -1;

	private static long buildMinor = -1;

	private static boolean loaded = false;

	/**
	 * Root output folder; the path builders, purgeLogs and cleanUp all work beneath it.
	 */
	private String path;

	/**
	 * Whether the backup destination is exempt from the trial limit.
	 */
	private boolean exempt;

	/**
	 * Set true only when a v14 or v8.0 registry key is found; the older Setup-key branch of
	 * loadExchangeVersion leaves it unchanged.
	 */
	public static boolean exchangeInstalled = false;

	/**
	 * Registered by the backup constructor and removed by removeEventListener. The copy
	 * constructor registers copyListener instead.
	 */
	private MSExchangeBackupEvent.Listener dbListener = new DatabaseListener( this );

	/**
	 * Attached to the backup-set event only for the duration of runDatabaseBackup or runLogBackup.
	 */
	private BackupListener logListener = new LogEventListener( this );

	private MSExchangeBackupEvent.Listener copyListener = new CopyListener( this );

	private MSExchangeBackupEvent backupEvent = new MSExchangeBackupEvent();

	private MSExchangeBackupManager manager;

	/**
	 * Reset to false at the start of each run or restore; setFailed and isFailed let other classes
	 * update and read it.
	 */
	private boolean failed = false;

	private BackupSetEvent event;

	private BackupSet backupSetConfig = null;

	private DirectoryCleaner fileCleaner = new DirectoryCleaner();

	/**
	 * Counts path requests. isTrialExpired compares it with 2, so on a non-exempt destination the
	 * third request and every later one is refused.
	 */
	private int warnCount = 0;

	/**
	 * Supplies the DirectoryCleaner suffix for every built path and the default cutoff for
	 * purgeLogs.
	 */
	protected long time;

	private CopyConfig copyConfig = null;

	private RestoreConfig restoreConfig;

	/**
	 * 0 DATABASE, 1 COPY, 2 LOG, 3 DIFFERENTIAL, as mapped by setBackupType.
	 */
	private int backupType = 0;

	/**
	 * The version is loaded from the registry before the manager is created, because
	 * createBackupManager compares it with the backup set's Exchange version.
	 */
	public ExchangeBackupJob( String path, long time, BackupSet backupSetConfig, BackupSetEvent event, BackupContext context )
		throws MSExchangeExpt
	{
		this.path = path;
		this.time = time;
		this.backupSetConfig = backupSetConfig;
		this.event = event;
		this.backupEvent.addListener( dbListener );

		loadExchangeVersion();
		manager = createBackupManager( backupSetConfig.getExchangeVersion(), backupEvent );
		exempt = context.getBackupDestination().isExempt();
	}

	/**
	 * Copy/restore setup: the copy config's label is the version checked against the installed
	 * one. There is no backup set here, so checkStore returns false. event and time are left at
	 * their defaults.
	 */
	public ExchangeBackupJob( String path, CopyConfig copyConfig, RestoreConfig restoreConfig )
		throws MSExchangeExpt
	{
		this.path = path;
		this.copyConfig = copyConfig;
		this.restoreConfig = restoreConfig;
		this.backupEvent.addListener( copyListener );
		manager = createBackupManager( copyConfig.getLabel(), backupEvent );
	}

	/**
	 * Both branches reject a mismatch. Installed "14" with a requested "8.1" throws, and so does
	 * installed "8" with a requested "14.0". A failure to load the native DLL is rethrown as
	 * MSExchangeExpt with the EXCHANGE_COPY_DLL message.
	 */
	public final static MSExchangeBackupManager createBackupManager( String version, MSExchangeBackupEvent event )
		throws MSExchangeExpt
	{
		MSExchangeBackupManager manager = null;

		if ( isExchange2010( getVersionMajor() ) )
		{
			if ( !isExchange2010( version ) )
			{
				throw new MSExchangeExpt( BackupContext.getResources().getMessage( "BS_EXCHANGE_VERSION_MISMATCH" ) );
			}
		}
		else
		{
			if ( isExchange2010( version ) )
			{
				throw new MSExchangeExpt( BackupContext.getResources().getMessage( "BS_EXCHANGE_VERSION_MISMATCH" ) );
			}
		}

		try
		{
			manager = MSExchangeBackupManager.getInstance( event, isExchange2010( getVersionMajor() ) );
		}
		catch ( MSExchangeExpt.ExchangeFailLoadNativeDll ex )
		{
			throw new MSExchangeExpt( BackupContext.getResources().getMessage( "EXCHANGE_COPY_DLL" ) );
		}

		return manager;
	}

	/**
	 * logListener is attached only while the manager runs, and the finally block detaches it even
	 * if backupDatabase throws.
	 */
	public final synchronized void runDatabaseBackup()
	{
		String dbName = "";

		failed = false;

		event.addListener( logListener );

		try
		{
			DatabaseBackupCallback callback = new DatabaseBackupCallback( this );

			manager.backupDatabase( callback );
		}
		finally
		{
			event.removeListener( logListener );
		}
	}

	/**
	 * Same listener bracketing as runDatabaseBackup, around backupLog.
	 */
	public final synchronized void runLogBackup()
	{
		String dbName = "";

		failed = false;

		event.addListener( logListener );

		try
		{
			LogBackupCallback callback = new LogBackupCallback( this );

			manager.backupLog( callback );
		}
		finally
		{
			event.removeListener( logListener );
		}
	}

	/**
	 * Removes the older files in every second-level folder under the job path.
	 * @param except the time passed on to the removal; 0 uses the job time
	 */
	public final void purgeLogs( long except )
	{
		// A zero argument falls back to the job time. The walk goes exactly two directory levels
		// deep and calls removeOlderFiles on each second-level folder. A null listFiles result,
		// such as for a missing root, skips that level.
		if ( except == 0 )
		{
			except = time;
		}

		File root = new File( path );

		File[] servers = root.listFiles();
		for ( int i = 0; servers != null && i < servers.length; i++ )
		{
			File server = servers[i];
			if ( server.isDirectory() )
			{
				File[] storageGroups = server.listFiles();
				for ( int j = 0; storageGroups != null && j < storageGroups.length; j++ )
				{
					File storageGroup = storageGroups[j];

					if ( storageGroup.isDirectory() )
					{
						FileUtil.removeOlderFiles( storageGroup, except, true );
					}
				}
			}
		}
	}

	/**
	 * Hands the whole root folder to the DirectoryCleaner, with no time argument.
	 */
	public final void cleanUp()
	{
		File root = new File( path );
		fileCleaner.removeOlderFiles( root, true );
	}

	public final String getPath()
	{
		return path;
	}

	/**
	 * Matches the selection entry "Microsoft Exchange Server" + separator + sgName, whether it was
	 * selected as a directory or as a file.
	 */
	private final boolean hasStorageGroup( String sgName )
	{
		String path = new StringBuffer().append( "Microsoft Exchange Server" ).append( File.separator ).append( sgName ).toString();

		return backupSetConfig.hasDirectory( path ) || backupSetConfig.hasFile( path );
	}

	/**
	 * Each non-null, non-empty part is appended in order. For example, sg "SG1", server "",
	 * database "DB1" and a null user give "Microsoft Exchange Server" + separator + "SG1" +
	 * separator + "DB1".
	 */
	private final boolean hasDatabasePath( String sgName, String serverName, String databaseName, String userName )
	{
		String path = new StringBuffer().append( "Microsoft Exchange Server" ).append( File.separator ).append( sgName ).toString();

		if ( serverName != null && !"".equals( serverName ) )
		{
			path = new StringBuffer().append( path ).append( File.separator ).append( serverName ).toString();
		}
		if ( databaseName != null && !"".equals( databaseName ) )
		{
			path = new StringBuffer().append( path ).append( File.separator ).append( databaseName ).toString();
		}
		if ( userName != null && !"".equals( userName ) )
		{
			path = new StringBuffer().append( path ).append( File.separator ).append( userName ).toString();
		}

		return backupSetConfig.hasDirectory( path ) || backupSetConfig.hasFile( path );
	}

	private final boolean hasFailed()
	{
		return failed;
	}

	/**
	 * The request is counted before the check, so on a non-exempt destination the third call fires
	 * the warning on four channels and returns "". Otherwise it returns
	 * path/domain/sg/db/ext/userName plus the time suffix, with every part but userName escaped.
	 */
	private final String getDatabaseBackupPath( String domainName, String sgName, String dbName, String ext, String category,
		String userName )
	{
		warnCount++;
		if ( isTrialExpired() )
		{
			String warn = resources.getMessage( "BS_MSEXCHANGE_NOT_ENABLED_DB", new Integer( 2 ), domainName, sgName, dbName, ext );
			event.fireLogWarnEvent( warn );
			event.fireLogLocalWarnEvent( warn );
			BackupLogEvent e = new BackupLogEvent();
			e.key = warn;
			e.value = "";
			e.index = -1;
			event.fireLogBackupEvent( e );
			event.fireLogServerWarnEvent( warn );

			return "";
		}

		String baseFolder = new StringBuffer().append( path ).append( File.separator ).append( escapeName( domainName ) ).append( File.separator ).append(
			escapeName( sgName ) ).append( File.separator ).append( escapeName( dbName ) ).append( File.separator ).append( escapeName( ext ) ).append(
			File.separator ).append( userName ).toString();

		String suffix = fileCleaner.getAddSuffix( time );

		return new StringBuffer().append( baseFolder ).append( suffix ).toString();
	}

	/**
	 * Same counting and refusal as getDatabaseBackupPath, but the path has no ext level.
	 */
	private final String getLogBackupPath( String domainName, String sgName, String dbName, String userName )
	{
		warnCount++;
		if ( isTrialExpired() )
		{
			String warn = resources.getMessage( "BS_MSEXCHANGE_NOT_ENABLED_LOG", new Integer( 2 ), domainName, sgName, dbName, userName );
			event.fireLogWarnEvent( warn );
			event.fireLogLocalWarnEvent( warn );
			BackupLogEvent e = new BackupLogEvent();
			e.key = warn;
			e.value = "";
			e.index = -1;
			event.fireLogBackupEvent( e );
			event.fireLogServerWarnEvent( warn );

			return "";
		}

		String baseFolder = new StringBuffer().append( path ).append( File.separator ).append( escapeName( domainName ) ).append( File.separator ).append(
			escapeName( sgName ) ).append( File.separator ).append( escapeName( dbName ) ).append( File.separator ).append( userName ).toString();

		String suffix = fileCleaner.getAddSuffix( time );

		return new StringBuffer().append( baseFolder ).append( suffix ).toString();
	}

	/**
	 * Keeps ASCII letters, digits and { } ( ) - _ , . and space. Every other character becomes %u
	 * plus four lowercase hex digits. For example, '\\' is 0x5C, which is under 256, so it becomes
	 * "%u00" + "5c" = "%u005c". A null or empty name is returned unchanged.
	 */
	private final String escapeName( String name )
	{
		if ( name == null || "".equals( name ) )
		{
			return name;
		}

		StringBuffer buffer = new StringBuffer( name.length() * 2 );
		char c;
		for ( int i = 0; i < name.length(); i++ )
		{
			c = name.charAt( i );
			if ( ( 'a' <= c && c <= 'z' ) || ( 'A' <= c && c <= 'Z' ) || ( '0' <= c && c <= '9' ) || c == '{' || c == '}' || c == '(' ||
				c == ')' || c == '-' || c == '_' || c == ',' || c == '.' || c == ' ' )
			{
				buffer.append( c );
			}
			else
			{
				// Unicode the character
				if ( c < 16 )
				{
					buffer.append( "%u000" );
				}
				else if ( c < 256 )
				{
					buffer.append( "%u00" );
				}
				else if ( c < 4096 )
				{
					buffer.append( "%u0" );
				}
				else
				{
					buffer.append( "%u" );
				}
				buffer.append( Integer.toHexString( c ) );
			}
		}

		return buffer.toString();
	}

	/**
	 * The result is relative to domainName rather than to the job path, and the call is not
	 * counted toward the trial limit.
	 */
	private final String getGuidPath( String domainName )
	{
		String baseFolder = new StringBuffer().append( domainName ).append( File.separator ).append( "Guid" ).toString();

		String suffix = fileCleaner.getAddSuffix( time );

		return new StringBuffer().append( baseFolder ).append( suffix ).toString();
	}

	/**
	 * This is used by trial mode.
	 * 
	 * @return true: trial expired
	 */
	public final boolean isTrialExpired()
	{
		if ( exempt )
		{
			return false;
		}
		else
		{
			// Trial mode allows to backup twice
			return warnCount > 2;
		}
	}

	/**
	 * Unlike the two backup-path builders, this one still returns a path after firing the trial
	 * warning. It creates path/ext when missing and returns the absolute path of fileName plus the
	 * time suffix.
	 */
	private final String getFilePath( String ext, String fileName )
	{
		warnCount++;
		// Trial mode allows to backup twice
		if ( isTrialExpired() )
		{
			String warn = resources.getMessage( "BS_MSEXCHANGE_NOT_ENABLED_LOG", new Integer( 2 ) );
			event.fireLogWarnEvent( warn );
			event.fireLogLocalWarnEvent( warn );
			BackupLogEvent e = new BackupLogEvent();
			e.key = warn;
			e.value = "";
			e.index = -1;
			event.fireLogBackupEvent( e );
			event.fireLogServerWarnEvent( warn );
		}
		// Prepares folder
		File folder = new File( path, ext );
		if ( !FileUtil.exists( folder ) )
		{
			FileUtil.createDirectory( folder );
		}

		String suffix = fileCleaner.getAddSuffix( time );

		File logFile = new File( folder, new StringBuffer().append( fileName ).append( suffix ).toString() );

		return logFile.getAbsolutePath();
	}

	public final static void loadExchangeVersion()
		throws MSExchangeExpt.ExchangeNotInstalled
	{
		WindowsUtil util = new WindowsUtil();
		// Try the v14 keys, then the v8.0 keys and then the older Setup keys
		productMajor = util.getRegistryDWORD( "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\ExchangeServer\\v14\\Setup\\MsiProductMajor" );
		if ( productMajor != -1 )
		{
			exchangeInstalled = true;
			productMinor = util.getRegistryDWORD( "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\ExchangeServer\\v14\\Setup\\MsiProductMinor" );
			buildMajor = util.getRegistryDWORD( "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\ExchangeServer\\v14\\Setup\\MsiBuildMajor" );
			buildMinor = util.getRegistryDWORD( "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\ExchangeServer\\v14\\Setup\\MsiBuildMinor" );
		}
		else
		{
			productMajor = util.getRegistryDWORD( "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\v8.0\\Setup\\MsiProductMajor" );
			if ( productMajor != -1 )
			{
				exchangeInstalled = true;
				productMinor = util.getRegistryDWORD( "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\v8.0\\Setup\\MsiProductMinor" );
				buildMajor = util.getRegistryDWORD( "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\v8.0\\Setup\\MsiBuildMajor" );
				buildMinor = util.getRegistryDWORD( "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\v8.0\\Setup\\MsiBuildMinor" );
			}
			else
			{
				// The older key maps the value 65 to 6.5 and any other found value to 6.0. The
				// build is read from ServicePackBuild, then NewestBuild, and otherwise defaults to
				// 0. buildMinor keeps its earlier value. If none of the three keys exists,
				// ExchangeNotInstalled is thrown.
				productMajor = util.getRegistryDWORD( "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\Setup\\Services Version" );
				if ( productMajor != -1 )
				{
					if ( productMajor == 65 )
					{
						productMajor = 6;
						productMinor = 5;

						buildMajor = util.getRegistryDWORD( "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\Setup\\ServicePackBuild" );
						if ( buildMajor == -1 )
						{
							buildMajor = util.getRegistryDWORD( "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\Setup\\NewestBuild" );
						}

						if ( buildMajor == -1 )
						{
							buildMajor = 0;
						}
					}
					else
					{
						productMajor = 6;
						productMinor = 0;

						buildMajor = util.getRegistryDWORD( "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\Setup\\ServicePackBuild" );
						if ( buildMajor == -1 )
						{
							buildMajor = util.getRegistryDWORD( "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\Setup\\NewestBuild" );
						}

						if ( buildMajor == -1 )
						{
							buildMajor = 0;
						}
					}
				}
				else
				{
					throw new MSExchangeExpt.ExchangeNotInstalled();
				}
			}
		}

	}

	/**
	 * No folder is created and the call is not counted toward the trial limit. The result is
	 * absolute: path/subDirectory plus the time suffix.
	 */
	public final String getSubPath( String subDirectory )
	{
		String suffix = fileCleaner.getAddSuffix( time );

		File file = new File( path, new StringBuffer().append( subDirectory ).append( suffix ).toString() );

		return file.getAbsolutePath();
	}

	/**
	 * Returns false when there is no backup set, as with the copy constructor. Otherwise it
	 * matches the entry as either a directory or a file.
	 */
	private final boolean checkStore( String path )
	{
		if ( backupSetConfig != null )
		{
			boolean exists = backupSetConfig.hasDirectory( path );
			boolean fileExists = backupSetConfig.hasFile( path );

			return exists || fileExists;
		}
		else
		{
			return false;
		}
	}

	/**
	 * An empty relative path maps to the root itself, avoiding a trailing separator.
	 */
	public final String getPathOf( String backedUpPath )
	{
		if ( "".equals( backedUpPath ) )
		{
			return getPath();
		}
		else
		{
			return new StringBuffer().append( getPath() ).append( File.separator ).append( backedUpPath ).toString();
		}
	}

	public final int getBackupType()
	{
		return backupType;
	}

	/**
	 * An unrecognised string leaves the previous type in place.
	 */
	public final void setBackupType( String backupType )
	{
		if ( "DATABASE".equals( backupType ) )
		{
			this.backupType = 0;
		}
		else if ( "COPY".equals( backupType ) )
		{
			this.backupType = 1;
		}
		else if ( "LOG".equals( backupType ) )
		{
			this.backupType = 2;
		}
		else if ( "DIFFERENTIAL".equals( backupType ) )
		{
			this.backupType = 3;
		}
	}

	/**
	 * No listener is attached here. The outcome is reported through the callback and the failed
	 * flag, which is reset first.
	 */
	public final synchronized void restoreFromShadow( String shadowPath )
	{
		failed = false;

		try
		{
			ShadowRestoreCallback callback = new ShadowRestoreCallback( this );

			manager.restoreByShadow( shadowPath, callback );
		}
		finally
		{
		}
	}

	public final static String getDisplayName()
		throws MSExchangeExpt.ExchangeNotInstalled
	{
		return MSExchangeBackupManager.getExchangeDisplayName( getVersionMajor() );
	}

	/**
	 * Loads the registry values on first use and returns productMajor as text, for example "14",
	 * which isExchange2010 then tests.
	 */
	public final static String getVersionMajor()
		throws MSExchangeExpt.ExchangeNotInstalled
	{
		if ( productMajor == -1 )
		{
			loadExchangeVersion();
		}

		return new Long( productMajor ).toString();
	}

	/**
	 * buildMinor is appended only when it was read. For example, 6, 5, 7638 and -1 give
	 * "6.5.7638".
	 */
	public final static String getFullVersion()
		throws MSExchangeExpt.ExchangeNotInstalled
	{
		if ( productMajor == -1 )
		{
			loadExchangeVersion();
		}

		String buildMinorPart = buildMinor == -1 ? "" : new StringBuffer().append( "." ).append( buildMinor ).toString();

		return new StringBuffer().append( productMajor ).append( "." ).append( productMinor ).append( "." ).append( buildMajor ).append(
			buildMinorPart ).toString();
	}

	/**
	 * Only dbListener is removed; copyListener stays registered.
	 */
	public final void removeEventListener()
	{
		backupEvent.removeListener( dbListener );
	}

	/**
	 * Tests only for a "14" prefix: "14.0" is true, while "8.1" and "" are false.
	 */
	public final static boolean isExchange2010( String version )
	{
		if ( "".equals( version ) )
		{
			return false;
		}
		else
		{
			return version.startsWith( "14" );
		}
	}

	/**
	 * These static accessors expose a given job's private state and helpers to other classes in
	 * the package.
	 */
	static final BackupSetEvent getEvent( ExchangeBackupJob job )
	{
		return job.event;
	}

	static final ObcRes getResources()
	{
		return resources;
	}

	/**
	 * Stores the flag on the job and returns the value that was stored.
	 */
	static final boolean setFailed( ExchangeBackupJob job, boolean failed )
	{
		job.failed = failed;
		return failed;
	}

	static final RestoreConfig getRestoreConfig( ExchangeBackupJob job )
	{
		return job.restoreConfig;
	}

	static final boolean isStorageGroupSelected( ExchangeBackupJob job, String sgName )
	{
		return job.hasStorageGroup( sgName );
	}

	static final boolean isDatabasePathSelected( ExchangeBackupJob job, String sgName, String serverName, String databaseName,
		String userName )
	{
		return job.hasDatabasePath( sgName, serverName, databaseName, userName );
	}

	static final boolean isFailed( ExchangeBackupJob job )
	{
		return job.hasFailed();
	}

	static final String buildDatabaseBackupPath( ExchangeBackupJob job, String domainName, String sgName, String dbName, String ext,
		String category, String userName )
	{
		return job.getDatabaseBackupPath( domainName, sgName, dbName, ext, category, userName );
	}

	static final String buildLogBackupPath( ExchangeBackupJob job, String domainName, String sgName, String dbName, String userName )
	{
		return job.getLogBackupPath( domainName, sgName, dbName, userName );
	}

	static final String buildGuidPath( ExchangeBackupJob job, String domainName )
	{
		return job.getGuidPath( domainName );
	}

	static final String buildFilePath( ExchangeBackupJob job, String ext, String fileName )
	{
		return job.getFilePath( ext, fileName );
	}

	static final boolean isStoreSelected( ExchangeBackupJob job, String path )
	{
		return job.checkStore( path );
	}
}
