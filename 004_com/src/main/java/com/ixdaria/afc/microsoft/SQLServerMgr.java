/*
 * Wraps a native SQL Server library so Java code can detect SQL Server, list its instances and
 * databases, and run backup, restore and recovery-model changes. getInstance builds one shared
 * manager per JVM. Building it loads the 32- or 64-bit library once, takes the version from the
 * first registry key that holds a path, and records the upper-case host name. Every native call
 * reports through one shared SQLServerBackupEvent. instanceList and databaseList are cleared
 * before each listing call and returned by reference after it, and addInstanceNode and
 * addDatabaseNode fill them, so a later listing empties a list a caller still holds.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.backup.PlatformFlags;
import com.ixdaria.backup.StringUtil;
import com.ixdaria.backup.DateUtil;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.EventListener;

/**
 * A class to provide Microsoft SQL Server backup, restore, and related functions.
 */
public class SQLServerMgr
{
	/**
	 * Debug output is on only when this system property equals "true", ignoring case.
	 */
	public static final String MSSQL_DEBUG_PROP = "com.ixdaria.afc.mssql.debug";

	/**
	 * Read once when the class loads, so setting the property later has no effect.
	 */
	public static final String MSSQL_DEBUG_VALUE = System.getProperty(MSSQL_DEBUG_PROP);
	public static final boolean MSSQL_DEBUG = "true".equalsIgnoreCase(MSSQL_DEBUG_VALUE);

	/**
	 * loadDLL picks this name or the next one from PlatformFlags.IS_64BIT, and System.loadLibrary
	 * turns it into a platform file name such as mssql32.dll on Windows.
	 */
	private static final String JNI_LIBRARY_X32 = "mssql32";
	private static final String JNI_LIBRARY_X64 = "mssql64";

	/**
	 * Each *_INSTALLED key names a SQLPath value; loadRegistry treats a non-empty value as proof
	 * that that version is installed.
	 */
	private static final String SQL7_INSTALLED_REGISTRY_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\MSSQLServer\\Setup\\SQLPath";
	private static final String SQL2000_INSTALLED_REGISTRY_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server\\80\\Tools\\ClientSetup\\SQLPath";
	private static final String SQL2000_64_INSTALLED_REGISTRY_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Microsoft SQL Server\\80\\Tools\\ClientSetup\\SQLPath";
	private static final String SQL2005_INSTALLED_REGISTRY_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server\\90\\Tools\\ClientSetup\\SQLPath";
	private static final String SQL2005_64_INSTALLED_REGISTRY_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Microsoft SQL Server\\90\\Tools\\ClientSetup\\SQLPath";
	private static final String SQL2008_INSTALLED_REGISTRY_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server\\100\\Tools\\ClientSetup\\SQLPath";
	private static final String SQL2008_64_INSTALLED_REGISTRY_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Microsoft SQL Server\\100\\Tools\\ClientSetup\\SQLPath";
	/**
	 * The 32-bit instance keys for 2000, 2005 and 2008 are the same path, as are the three
	 * Wow6432Node ones, so listInstance reads the same two locations whichever of those versions
	 * was detected.
	 */
	private static final String SQL2000_INSTANCE_REGISTRY_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server";
	private static final String SQL2005_INSTANCE_REGISTRY_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server";
	private static final String SQL2000_64_INSTANCE_REGISTRY_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Microsoft SQL Server";
	private static final String SQL2005_64_INSTANCE_REGISTRY_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Microsoft SQL Server";
	private static final String SQL2008_INSTANCE_REGISTRY_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server";
	private static final String SQL2008_64_INSTANCE_REGISTRY_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Microsoft SQL Server";
	/**
	 * Executable looked up on the system path to detect SQL Server 7.
	 */
	private static final String OSQL_EXE = "osql.exe";
	/**
	 * Upper-case local host name, set in the constructor; listInstance uses it as the instance
	 * prefix, and check_Exist compares it ignoring case.
	 */
	private String sHostName;

	private WindowsUtil wutil = new WindowsUtil();

	/**
	 * Shared result list: listInstance clears it and returns this same object, and check_Exist
	 * searches it for duplicates.
	 */
	private ArrayList instanceList = new ArrayList();
	private ArrayList databaseList = new ArrayList();

	/** Read by the native backup, which stops once it is set. */
	private boolean interrupted = false;
	/**
	 * "" means no version was detected yet; otherwise it holds a saVersion entry, or "7" from the
	 * osql.exe path search, and it selects the branch in listInstance.
	 */
	private String sSqlVersion = "";

	public static SQLServerMgr mgr = null;

	/**
	 * Reads the keys in saRegistry in order and stops at the first one whose value is not the
	 * empty string, taking the version at the same index of saVersion; for example, an empty 2008
	 * key and a set 64-bit 2008 key give "(64) 2008". If every key is empty, sSqlVersion stays "".
	 */
	private final void loadRegistry()
	{
		if (MSSQL_DEBUG)
		{
			System.out.println(DateUtil.getTimeStamp() + " [SQLServerMgr.loadRegistry]");
		}
		// The newest version comes first in saRegistry, so on a machine with several versions the
		// newest one that is found wins.
		for (int i = 0; i < saRegistry.length; i++)
		{
			String sPath = wutil.getRegistryString(saRegistry[i]);

			if (MSSQL_DEBUG)
			{
				System.out.println(DateUtil.getTimeStamp() + " [SQLServerMgr.loadRegistry] SQL Path is: \"" + sPath + "\"");
			}

			if (!"".equals(sPath))
			{
				sSqlVersion = saVersion[i];

				if (MSSQL_DEBUG)
				{
					System.out.println(DateUtil.getTimeStamp() + " [SQLServerMgr.loadRegistry] SQL sSqlVersion is: \"" + sSqlVersion + "\"");
				}
				break;
			}
		}
	}

	/**
	 * Use the registry to determine whether Microsoft SQL Server is installed.
	 *
	 * @return True if Microsoft SQL Server is installed otherwise return false.
	 */
	public final boolean isSQLInstalled()
	{
		if (MSSQL_DEBUG)
		{
			System.out.println(DateUtil.getTimeStamp() + " [SQLServerMgr.isSQLInstalled]");
			String sVersionMsg = DateUtil.getTimeStamp() + " [SQLServerMgr.isSQLInstalled]  MSSQL version: " + sSqlVersion;
		}

		// A version already known, from the registry or from an earlier path search, answers true
		// without touching the file system.
		if (!"".equals(sSqlVersion))
		{
			return true;
		}

		// Fall back to searching the system path for osql.exe
		String sCmd = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment\\Path";

		// Reads the machine-wide Path from the registry, not the PATH of this process.
		String sPathString = wutil.getRegistryString(sCmd);

		// Split on File.pathSeparator, which is ";" on Windows; a null result means no path was
		// read and gives false.
		String[] saPath = StringUtil.split(sPathString, File.pathSeparator);
		if (saPath != null)
		{
			for (int i = 0; i < saPath.length; i++)
			{
				String pPath = saPath[i];

				// Dropping a trailing separator makes "C:\Tools\" and "C:\Tools" both give
				// "C:\Tools\osql.exe".
				String sTempPath = StringUtil.removeTrailing(pPath, File.separator);

				sCmd = sTempPath + File.separator + OSQL_EXE;

				File fOSQL = new File(sCmd);
				if (fOSQL.exists())
				{
					// Recording "7" makes later calls return at the empty-version check and sends
					// listInstance into its "(local)" branch.
					sSqlVersion = "7";

					return true;
				}
			}
		}
		else
		{
			return false;
		}

		return false;

	}

	/**
	 * Parallel to saVersion: entry i there names the version for key i here, so both arrays must
	 * keep the same length and order.
	 */
	public static String[] saRegistry = new String[] { SQL2008_INSTALLED_REGISTRY_KEY, SQL2008_64_INSTALLED_REGISTRY_KEY, SQL2005_INSTALLED_REGISTRY_KEY, SQL2005_64_INSTALLED_REGISTRY_KEY, SQL2000_INSTALLED_REGISTRY_KEY, SQL2000_64_INSTALLED_REGISTRY_KEY, SQL7_INSTALLED_REGISTRY_KEY };

	public static String[] saVersion = new String[] { "2008", "(64) 2008", "2005", "(64) 2005", "2000", "(64) 2000", "7" };

	private static final SQLServerRes SQLServer_Res = new SQLServerRes();

	/**
	 * Set only after a successful load, so a failed load is tried again on the next call; loadDLL
	 * is static and synchronized, which guards it.
	 */
	private static boolean bDllLoaded = false;

	/**
	 * The native methods live in the library loaded by loadDLL, and calling one before that
	 * library is loaded throws UnsatisfiedLinkError. They return nothing, so their results arrive
	 * through the event they are given or through calls back on this object.
	 */
	public native void backupDatabase(String sServer, String sUser, String sPassword, String sPath, String sQuery, SQLServerBackupEvent event, int AuthenticateMode);

	public native void backupNamedDatabase(String sServer, String sDatabase, String sUser, String sPassword, String sPath, String sQuery, com.ixdaria.afc.microsoft.SQLServerBackupEvent pEvent, int AuthenticateMode);

	public native void check_Authenticate(String sServer, SQLServerBackupEvent event);

	public native void listInstance(SQLServerBackupEvent event);

	public native void listDatabase(String sServer, String sUser, String sPassword, SQLServerBackupEvent event, int AuthenticateMode);

	public native void getMULTIRegistryString(String registryKey, String registryValue);

	public native void restoreDatabase(String sServer, String sUser, String sPassword, String sFile, String sRestoreName, SQLServerBackupEvent event);

	public native void SetDataBaseRecoveryModel(String sServer, String sUser, String sPassword, String sQuery, SQLServerBackupEvent event);

	public native void GetDataBaseRecoveryModel(String sServer, String sUser, String sPassword, String sdatabase, SQLServerBackupEvent event);

	/**
	 * The getDataBaseList wrapper catches UnsatisfiedLinkError from this method and falls back to
	 * listDatabase, so a library without this entry point still lists databases.
	 */
	public native void getDataBaseList(String sServer, String sUser, String sPassword, int AuthenticateMode, SQLServerBackupEvent event);

	/**
	 * The only event passed to native calls; getInstance moves the listeners of events from later
	 * callers onto this one.
	 */
	private SQLServerBackupEvent event;

	/**
	 * Loads the library (at most once per JVM), detects the version and records the host name. It
	 * throws UnknownHostException when the local host name cannot be resolved.
	 */
	private SQLServerMgr(SQLServerBackupEvent event) throws SQLServerExpt.UnableToLoadLibrary, UnknownHostException
	{
		loadDLL();
		loadRegistry();

		InetAddress adr = InetAddress.getLocalHost();
		sHostName = adr.getHostName().toUpperCase();

		this.event = event;
	}

	/**
	 * Provide a static method to get the instance of "SQLServerMgr". The "SQLServerMgr.isSQLInstalled" method is invoked; if Microsoft SQL Server is not installed on the local machine, a "SQLServerExpt.SQLServerNotInstalled" exception is thrown. If the Microsoft SQL Server DLL cannot be successfully loaded, a "SQLServerExpt.UnableToLoadLibrary" is thrown.
	 *
	 * @return SQLServerMgr
	 * @exception SQLServerExpt.SQLServerNotInstalled
	 *                Microsoft SQL Server is not installed on this machine.
	 * @exception SQLServerExpt.UnableToLoadLibrary
	 *                The C DLL can not be loaded properly.
	 * @exception UnknownHostException
	 */
	public final static synchronized SQLServerMgr getInstance(SQLServerBackupEvent event) throws SQLServerExpt.SQLServerNotInstalled, SQLServerExpt.UnableToLoadLibrary, UnknownHostException
	{
		// The first caller's event becomes the shared one; later calls keep the existing manager
		// and merge their listeners into it.
		if (mgr == null)
		{
			mgr = new SQLServerMgr(event);
		}
		else
		{
			// Each listener is added to the shared event and removed from the caller's event, so
			// the caller's listeners still hear every report while its own event ends up empty.
			// The loop walks an array taken before it starts, so the removals do not change what
			// it visits.
			Object[] slistener = event.getAllListeners().toArray();

			for (int i = 0; i < slistener.length; i++)
			{
				mgr.getEvent().addListener((EventListener) slistener[i]);
				event.removeListener((EventListener) slistener[i]);
			}
		}

		// Checked on every call, after the manager is stored; when SQL Server is missing the
		// manager stays cached but every call throws.
		if (!mgr.isSQLInstalled())
		{
			throw new SQLServerExpt.SQLServerNotInstalled();
		}
		return mgr;
	}

	/**
	 * Reads the installed instances from the registry, invokes the "listInstance" of the native library and returns the collected instances.
	 *
	 * @return A list containing the available instances.
	 */
	public final ArrayList listInstance()
	{
		if (MSSQL_DEBUG)
		{
			System.out.println(DateUtil.getTimeStamp() + " [SQLServerMgr.listInstance]");
		}

		// Before listing instances, clear the existing instances first.
		instanceList.clear();

		// Both the 32-bit and Wow6432Node locations are read for the detected version; the results
		// are not returned, and instanceList is filled only through addInstanceNode.
		if ("2000".equals(sSqlVersion) || "(64) 2000".equals(sSqlVersion))
		{
			getMULTIRegistry(SQL2000_INSTANCE_REGISTRY_KEY, "InstalledInstances");
			getMULTIRegistry(SQL2000_64_INSTANCE_REGISTRY_KEY, "InstalledInstances");
		}
		else if ("2005".equals(sSqlVersion) || "(64) 2005".equals(sSqlVersion))
		{
			getMULTIRegistry(SQL2005_INSTANCE_REGISTRY_KEY, "InstalledInstances");
			getMULTIRegistry(SQL2005_64_INSTANCE_REGISTRY_KEY, "InstalledInstances");
		}
		else if ("2008".equals(sSqlVersion) || "(64) 2008".equals(sSqlVersion))
		{
			getMULTIRegistry(SQL2008_INSTANCE_REGISTRY_KEY, "InstalledInstances");
			getMULTIRegistry(SQL2008_64_INSTANCE_REGISTRY_KEY, "InstalledInstances");
		}
		else if ("7".equals(sSqlVersion))
		{
			// SQL Server 7 has a single local instance named "(local)", which the loop below turns
			// into, for example, "SRV1\(local)".
			instanceList.add(new SQLInstance("(local)", true));
		}

		// Prefix every instance name with the host name.
		for (int i = 0; i < instanceList.size(); i++)
		{
			SQLInstance instance = (SQLInstance) instanceList.get(i);
			String name = instance.getInstanceName();

			instance.setInstanceName(sHostName + File.separator + name);
		}

		// Let the native library report its instances through the event.
		listInstance(event);

		return instanceList;
	}

	/**
	 * On platforms other than Windows no library is loaded, but the flag is still set to true.
	 */
	private static final synchronized void loadDLL() throws SQLServerExpt.UnableToLoadLibrary
	{
		if (bDllLoaded)
		{
			return;
		}

		String libraryName = PlatformFlags.IS_64BIT ? JNI_LIBRARY_X64 : JNI_LIBRARY_X32;

		try
		{
			if (PlatformFlags.IS_WINDOWS)
			{
				if (MSSQL_DEBUG)
				{
					System.out.println(DateUtil.getTimeStamp() + " [SQLServerManager.loadDLL] Loading " + libraryName + ".dll");
				}
				System.loadLibrary(libraryName);
			}
		}
		catch (SecurityException exp)
		{
			// SecurityException and UnsatisfiedLinkError are both wrapped as UnableToLoadLibrary
			// with the original message and cause; bDllLoaded stays false.
			String excptnMsg = exp.getMessage();
			if (MSSQL_DEBUG)
			{
				System.out.println(DateUtil.getTimeStamp() + " [SQLServerManager.loadDLL][SecurityException] " + excptnMsg);

				exp.printStackTrace();
			}
			throw new SQLServerExpt.UnableToLoadLibrary(excptnMsg, exp);
		}
		catch (UnsatisfiedLinkError exp)
		{
			String excptnMsg = exp.getMessage();
			if (MSSQL_DEBUG)
			{
				System.out.println(DateUtil.getTimeStamp() + " [SQLServerManager.loadDLL][SecurityException] " + excptnMsg);

				exp.printStackTrace();
			}
			throw new SQLServerExpt.UnableToLoadLibrary(excptnMsg, exp);
		}
		bDllLoaded = true;
		if (MSSQL_DEBUG)
		{
			System.out.println(DateUtil.getTimeStamp() + " [SQLServerManager.loadDLL] Loaded " + libraryName + ".dll successfully");
		}

	}

	/**
	 * The only writer of interrupted. Because the native backup stops once the flag is set, a
	 * caller has to set it back to false before the next backup.
	 */
	public final void setInterrupted(boolean interrupted)
	{
		this.interrupted = interrupted;
	}

	/**
	 * Method of database backup
	 */
	public final void backupDatabase(String sServer, String sUser, String sPassword, String sPath, String sQuery, int AuthenticateMode)
	{

		if (MSSQL_DEBUG)
		{
			StringBuffer sb = new StringBuffer();
			sb.append(DateUtil.getTimeStamp()).append(" [SQLServerMgr.backupDatabase]");
			sb.append(" sServer='").append(sServer).append("'");
			sb.append(" sUser='").append(sUser).append("'");
			// The password is always logged as asterisks, even in debug output.
			sb.append(" sPassword='").append("******").append("'");
			sb.append(" sPath='").append(sPath).append("'");
			sb.append(" sQuery='").append(sQuery).append("'");
			sb.append(" AuthenticateMode='").append(AuthenticateMode).append("'");
			System.out.println(sb.toString());
		}

		// Runs the native backup with the shared event, which receives its progress and error
		// reports.
		backupDatabase(sServer, sUser, sPassword, sPath, sQuery, event, AuthenticateMode);
	}

	/**
	 * Method of database backup
	 */
	public final void backupDatabase(String sServer, String sDatabase, String sUser, String sPassword, String sPath, String sQuery, int AuthenticateMode)
	{
		if (MSSQL_DEBUG)
		{
			StringBuffer sb = new StringBuffer();
			sb.append(DateUtil.getTimeStamp()).append(" [SQLServerMgr.backupDatabase]");
			sb.append(" sServer='").append(sServer).append("'");
			sb.append(" sDatabase='").append(sDatabase).append("'");
			sb.append(" sUser='").append(sUser).append("'");
			sb.append(" sPassword='").append("******").append("'");
			sb.append(" sPath='").append(sPath).append("'");
			sb.append(" sQuery='").append(sQuery).append("'");
			sb.append(" AuthenticateMode='").append(AuthenticateMode).append("'");
			System.out.println(sb.toString());
		}

		// The variant that names one database calls the separate native entry point
		// backupNamedDatabase.
		backupNamedDatabase(sServer, sDatabase, sUser, sPassword, sPath, sQuery, event, AuthenticateMode);
	}

	/**
	 * Method of Reading MULTI-String Registry
	 */
	public final void getMULTIRegistry(String registryKey, String registryValue)
	{
		if (MSSQL_DEBUG)
		{
			StringBuffer sb = new StringBuffer();
			sb.append(DateUtil.getTimeStamp()).append(" [SQLServerMgr.getMULTIRegistry]");
			sb.append(" RegistryKey='").append(registryKey).append("'");
			sb.append(" RegistryValue='").append(registryValue).append("'");
			System.out.println(sb.toString());
		}

		// The native method returns nothing, so the multi-string contents reach Java only through
		// calls it makes back into this object.
		getMULTIRegistryString(registryKey, registryValue);
	}

	/**
	 * A name that check_Exist already accepts is skipped; that covers names already listed, ".",
	 * and the host name in any case. Only the type "Network" marks an instance as remote, and any
	 * other type, including null, counts as local.
	 */
	public final void addInstanceNode(String sNode, String sConnectionType)
	{
		if (MSSQL_DEBUG)
		{
			StringBuffer sb = new StringBuffer();
			sb.append(DateUtil.getTimeStamp()).append(" [SQLServerMgr.addInstanceNode]");
			sb.append(" Instance='").append(sNode).append("'");
			sb.append(" Type='").append(sConnectionType).append("'");
			System.out.println(sb.toString());
		}

		if (check_Exist(sNode) == false)
		{
			boolean bLocal = true;
			if ("Network".equals(sConnectionType))
			{
				bLocal = false;
			}
			SQLInstance sqlInstance = new SQLInstance(sNode, bLocal);

			instanceList.add(sqlInstance);
		}
	}

	public final void addInstanceNode(String sNode)
	{
		// The one-argument form always records a local instance.
		if (check_Exist(sNode) == false)
		{
			instanceList.add(new SQLInstance(sNode, true));
		}
	}

	public final void addDatabaseNode(String sDatabaseNode, String sMode)
	{
		// Unlike instances, databases are not checked for duplicates, so the same name can appear
		// twice in one listing.
		databaseList.add(new SQLDataBase(sDatabaseNode, sMode));
	}

	public final void addDatabaseNode(String sDatabaseNode)
	{
		// A mode of "" means the recovery model is not known.
		databaseList.add(new SQLDataBase(sDatabaseNode, ""));
	}

	public final void restoreDatabase(String sServer, String sUser, String sPassword, String sFile, String sRestoreName)
	{

		restoreDatabase(sServer, sUser, sPassword, sFile, sRestoreName, event);

	}

	/**
	 * Clears databaseList, lets the native listing fill it, and returns that same shared list.
	 */
	public final ArrayList getDatabase(String sServer, String sUser, String sPassword, int AuthenticateMode)
	{
		if (MSSQL_DEBUG)
		{
			StringBuffer sb = new StringBuffer();
			sb.append(DateUtil.getTimeStamp()).append(" [SQLServerMgr.getDatabase]");
			sb.append(" Server='").append(sServer).append("'");
			sb.append(" User='").append(sUser).append("'");
			sb.append(" Password='").append("******").append("'");
			sb.append(" AuthenticateMode='").append(AuthenticateMode).append("'");
			System.out.println(sb.toString());
		}

		// Before listing databases, clear the existing databases first.
		databaseList.clear();

		listDatabase(sServer, sUser, sPassword, event, AuthenticateMode);

		return databaseList;
	}

	public final ArrayList getDataBaseList(String sServer, String sUser, String sPassword, int AuthenticateMode)
	{
		if (MSSQL_DEBUG)
		{
			StringBuffer sb = new StringBuffer();
			sb.append(DateUtil.getTimeStamp()).append(" [SQLServerMgr.getDatabase]");
			sb.append(" Server='").append(sServer).append("'");
			sb.append(" User='").append(sUser).append("'");
			sb.append(" Password='").append("******").append("'");
			sb.append(" AuthenticateMode='").append(AuthenticateMode).append("'");
			System.out.println(sb.toString());
		}

		// Before listing databases, clear the existing databases first.
		databaseList.clear();

		try
		{
			// The newer native call takes AuthenticateMode before the event, while the fallback
			// below takes it after.
			getDataBaseList(sServer, sUser, sPassword, AuthenticateMode, event);
		}
		catch (UnsatisfiedLinkError e)
		{
			listDatabase(sServer, sUser, sPassword, event, AuthenticateMode);
		}

		return databaseList;
	}

	/**
	 * Its result is databaseList, cleared first, so the caller sees only what the native check
	 * adds during this call.
	 */
	public final ArrayList check_Authenticate(String sServer)
	{
		if (MSSQL_DEBUG)
		{
			StringBuffer sb = new StringBuffer();
			sb.append(DateUtil.getTimeStamp()).append(" [SQLServerMgr.check_Authenticate]");
			sb.append(" Server='").append(sServer).append("'");
			System.out.println(sb.toString());
		}

		// Before checking, clear the existing databases first.
		databaseList.clear();

		check_Authenticate(sServer, event);

		return databaseList;

	}

	/**
	 *
	 * Check Microsoft SQL Server exist or not
	 *
	 * @param sName
	 *            , the instance or server name to be identified for SQL existence
	 *
	 * @return true if the server or instance exists, otherwise, false.
	 */
	public final boolean check_Exist(String sName)
	{
		if (MSSQL_DEBUG)
		{
			StringBuffer sb = new StringBuffer();
			sb.append(DateUtil.getTimeStamp()).append(" [SQLServerMgr.check_Exist]");
			sb.append(" Instance='").append(sName).append("'");
			System.out.println(sb.toString());
		}

		// "." and the host name (ignoring case) always count as existing. Any other name must
		// equal a listed instance name exactly, case included: on host SRV1, "srv1" gives true,
		// while "SRV1\SQLEXPRESS" is true only if that exact string is in instanceList.
		boolean bExist = false; // There is no instance exists so far in the search
								// start.
		// the name for default instance, return as it is.
		if (".".equals(sName))
		{
			return true;
		}
		// the local host name is treated as existing as well.
		if (sHostName.equalsIgnoreCase(sName))
		{
			if (MSSQL_DEBUG)
			{
				StringBuffer sb = new StringBuffer();
				sb.append(DateUtil.getTimeStamp()).append(" [SQLServerMgr.check_Exist equal HostName]");
				sb.append(" Instance='").append(sName).append(" Host name =").append(sHostName).append("'");
				System.out.println(sb.toString());
			}
			return true;
		}
		for (int i = 0; i < instanceList.size(); i++)
		{
			if (((SQLInstance) instanceList.get(i)).getInstanceName().equals(sName))
			{
				bExist = true;
				break;
			}
		}

		return bExist;
	}

	public final String getSQLVersion()
	{
		return sSqlVersion;
	}

	/**
	 * Builds "alter database [name] set recovery <mode>" with every "]" in the name doubled, so
	 * the name stays inside its brackets: "a]b" with "FULL" gives "alter database [a]]b] set
	 * recovery FULL". sMode is appended exactly as given.
	 */
	public final void SetDataBaseRecoveryModel(String sServer, String sUser, String sPassword, SQLDataBase d, String sMode)
	{

		// Query Set SQL Database Recovery Model
		String sQuery = "alter database [" + d.getDataBaseName().replace("]", "]]") + "] set recovery " + sMode;

		try
		{
			SetDataBaseRecoveryModel(sServer, sUser, sPassword, sQuery, event);

			// After setting the model, queries the model of the same database and reports it
			// through the same event.
			GetDataBaseRecoveryModel(sServer, sUser, sPassword, d.getDataBaseName(), event);
		}
		catch (Throwable t)
		{
			// Any Throwable, UnsatisfiedLinkError included, is reported as an error event carrying
			// its message rather than thrown.
			event.fireErrorEvent(t.getMessage());
		}

	}

	/**
	 * Whether the backed up path is a database's folder: "Microsoft SQL Server", the instance and
	 * the database.
	 */
	public static boolean isDataBasePath(String sPath)
	{
		// Turns "/" into "\" and splits on "\". Only exactly three parts with "Microsoft SQL
		// Server" first count: "Microsoft SQL Server/MSSQLSERVER/Sales" is true, and a trailing
		// separator still gives three parts because split drops trailing empty strings. A leading
		// separator makes the first part empty, which gives false.
		String[] parts = sPath.replace('/', '\\').split("\\\\");
		return parts.length == 3 && "Microsoft SQL Server".equals(parts[0]);
	}

	/**
	 * Whether the file is a full database backup: "DATABASE_<database>.bak".
	 */
	public static boolean isFullDataBaseFile(String sFileName)
	{
		// Case-sensitive: "DATABASE_Sales.bak" is true, "database_sales.bak" is false.
		return sFileName.startsWith("DATABASE_") && sFileName.endsWith(".bak");
	}

	/**
	 * Standalone check that calls the constructor directly, so it skips getInstance and its
	 * listener merging. It lists the databases of "(local)" and sets each one to the FULL recovery
	 * model.
	 */
	public static final void main(String[] args)
	{
		try
		{
			SQLServerBackupEvent event = new SQLServerBackupEvent();
			SQLServerMgr sql = new SQLServerMgr(event);

			if (sql.isSQLInstalled())
			{
				ArrayList dataList = new ArrayList(20);
				SQLInstance instance = new SQLInstance("(local)", true);
				dataList = sql.getDatabase("(local)", "sa", "", 2);
				System.out.println("Instance: " + instance.getInstanceName());
				System.out.println("Mircosoft SQL Server" + sql.getSQLVersion());

				for (int i = 0; i < dataList.size(); i++)
				{

					SQLDataBase d = (SQLDataBase) dataList.get(i);

					System.out.println("Database= " + d.getDataBaseName() + ", Model= " + d.getMode());

					String recoverymodel = "FULL";

					// Uses the plain "(local)" name, without the host prefix that listInstance
					// would add.
					sql.SetDataBaseRecoveryModel(instance.getInstanceName(), "sa", "", d, recoverymodel);
					System.out.println("Database= " + d.getDataBaseName() + ", Model= " + d.getMode());
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * If the name is not in databaseList, the mode goes to a new object that is not stored, so the
	 * list stays unchanged.
	 */
	public final void setMode(String sDataBase, String sMode)
	{
		if (MSSQL_DEBUG)
		{
			StringBuffer sb = new StringBuffer();
			sb.append(DateUtil.getTimeStamp()).append(" [SQLServerMgr.setMode]");
			sb.append(" DatabaseName='").append(sDataBase).append("'");
			sb.append(" sRecoveryMode='").append(sMode).append("'");
			System.out.println(sb.toString());
		}

		getSQLDataBase(sDataBase).setMode(sMode);
	}

	/**
	 * Linear, case-sensitive search by exact name. When nothing matches, it returns a new
	 * SQLDataBase with mode "" that is not added to databaseList.
	 */
	public final SQLDataBase getSQLDataBase(String sDataBase)
	{
		if (MSSQL_DEBUG)
		{
			StringBuffer sb = new StringBuffer();
			sb.append(DateUtil.getTimeStamp()).append(" [SQLServerMgr.getSQLDataBase]");
			sb.append(" DatabaseName='").append(sDataBase).append("'");
			System.out.println(sb.toString());
		}

		for (int i = 0; i < databaseList.size(); i++)
		{
			SQLDataBase dataBase = (SQLDataBase) databaseList.get(i);
			if (sDataBase.equals(dataBase.getDataBaseName()))
			{
				return dataBase;
			}
		}
		return new SQLDataBase(sDataBase, "");
	}

	public final SQLServerBackupEvent getEvent()
	{
		return event;
	}

	public final void RemoveEventListener(EventListener listener)
	{
		event.removeListener(listener);
	}

	/**
	 * A database as SQLServerMgr lists it: its name and its recovery model (""
	 * when unknown).
	 */
	public static class SQLDataBase
	{
		private String dataBaseName;

		private String mode;

		public SQLDataBase(String dataBaseName, String mode)
		{
			this.dataBaseName = dataBaseName;
			this.mode = mode;
		}

		public String getDataBaseName()
		{
			return dataBaseName;
		}

		public String getMode()
		{
			return mode;
		}

		public void setMode(String mode)
		{
			this.mode = mode;
		}
	}

	/**
	 * An SQL Server instance as SQLServerMgr lists it: its name and whether it runs on this computer.
	 */
	public static class SQLInstance
	{
		private String instanceName;

		/**
		 * False only for instances that addInstanceNode received with the connection type
		 * "Network".
		 */
		private boolean local;

		public SQLInstance(String instanceName, boolean local)
		{
			this.instanceName = instanceName;
			this.local = local;
		}

		public String getInstanceName()
		{
			return instanceName;
		}

		/**
		 * listInstance calls this to add the host-name prefix in place.
		 */
		public void setInstanceName(String instanceName)
		{
			this.instanceName = instanceName;
		}

		public boolean isLocal()
		{
			return local;
		}
	}
}
