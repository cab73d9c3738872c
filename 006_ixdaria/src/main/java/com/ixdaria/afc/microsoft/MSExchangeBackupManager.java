package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.microsoft.MSExchangeExpt.ExchangeFailLoadNativeDll;
import com.ixdaria.afc.microsoft.MSExchangeExpt.ExchangeNotInstalled;
import com.ixdaria.afc.microsoft.MSExchangeExpt.UnableToLoadLibrary;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.backup.AppConfig;
import com.ixdaria.backup.BackupSetVersion;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Wraps the native Exchange database backup library. Listings are cached in nodeMap, keyed by
 * parent path with File.separator between levels, each value a Collection of Node. The key ""
 * holds the top level.
 */
public class MSExchangeBackupManager
{
	public static final String debugProperty = System.getProperty("com.ixdaria.afc.msexfull.debug");
	public static final boolean debug = "true".equalsIgnoreCase(debugProperty);
	private static final MSExchangeRes exchangeRes = new MSExchangeRes();

	private static boolean dllLoaded = false;
	private static boolean dll2010Loaded = false;
	private boolean serversListed = false;

	private HashMap nodeMap = new HashMap(128);
	private MSExchangeBackupEvent event;

	/**
	 * This field is static, so the mode passed to the latest getInstance call applies to every
	 * instance. It also decides which library loadNativeDll picks.
	 */
	private static boolean exchange2010Mode = false;

	public static BackupSetVersion [] exchangeVersions = new BackupSetVersion[] {
		new BackupSetVersion("6.0", "Microsoft Exchange 2000 Server post-SP3"),
		new BackupSetVersion("6.5", "Microsoft Exchange Server 2003"),
		new BackupSetVersion("8", "Microsoft Exchange Server 2007"),
		new BackupSetVersion("14", "Microsoft Exchange Server 2010")
	};

/**
 * isExchangeInstalled returns whether MS Exchange is installed or
 * not.
 * @return boolean
 */
public native boolean isExchangeInstalled();

/**
 * backupDatabase is to write backup data from one or all of
 * storage-groups to designated directory.
 * @param bkupOpt
 * @param event
 */
public native void backupDatabase(BackupOption bkupOpt,
                                  MSExchangeBackupEvent event);
/**
 * backupLog is to write log files from one or all of storage-groups
 * to designated directory.
 * @param bkupOpt BackupOption
 * @param event MSExchangeBackupEvent
 */
public native void backupLog(BackupOption bkupOpt,
                             MSExchangeBackupEvent event);

public native void listServers(MSExchangeBackupEvent event);

public native void list(String servName, MSExchangeBackupEvent event);

public native void restoreServer(String restoreSrcXml,
	                             String server,
	                             final MSExchangeBackupEvent event);

public native void restoreAnnotation(String restoreSrcXml,
	                                 String ea,
	                                 String server,
	                                 final MSExchangeBackupEvent event);

public native void restoreStorageGroup(String restoreSrcXml,
	                                   String sg,
	                                   String ea,
	                                   String server,
	                                   final MSExchangeBackupEvent event);

public native void restoreDatabase(String restoreSrcXml,
	                               String db,
	                               String sg,
	                               String ea,
	                               String server,
	                               final MSExchangeBackupEvent event);

/**
 * isExchange2007 : answers whether this system is running Exchange 2007
 * @return boolean
 */
public native boolean isExchange2007();

public native boolean isEsebckli2Loaded();

public native void restoreByShadow(String url,
                                   BackupOption bkupOpt,
                                   final MSExchangeBackupEvent event);

/**
 * In 2010 mode the server list counts as already fetched, so listByServer never calls listServers.
 */
private MSExchangeBackupManager(MSExchangeBackupEvent _event)
{
	event = _event;
	if (exchange2010Mode)
	{
		serversListed = true;
	}
}

/**
 * isInstalled returns whether Exchange is installed or not
 * @return boolean
 */
public boolean isInstalled()
{
	// In 2010 mode no native install check is made.
	if (exchange2010Mode)
	{
		return true;
	}
	return (isExchangeInstalled());
}

/**
 * isDLLLoaded returns whether the Exchange backup library is loaded or not
 * @return boolean
 */
public boolean isDLLLoaded()
{
	if (exchange2010Mode)
	{
		return true;
	}
	return (isEsebckli2Loaded());
}

/**
 * getInstance loads the necessary DLL files if they have not been loaded
 * yet and returns a new MSExchangeBackupManager object.
 * @param _event MSExchangeBackupEvent
 * @return MSExchangeBackupManager
 */
public static MSExchangeBackupManager getInstance(MSExchangeBackupEvent _event)
	throws ExchangeFailLoadNativeDll, ExchangeNotInstalled, UnableToLoadLibrary
{
	return getInstance(_event, false);
}

/**
 * getInstance loads the necessary DLL files if they have not been loaded
 * yet and returns a new MSExchangeBackupManager object.
 * @param _event MSExchangeBackupEvent
 * @param e2010Mode boolean
 * @return MSExchangeBackupManager
 */
public static MSExchangeBackupManager getInstance(MSExchangeBackupEvent _event, boolean e2010Mode)
	throws ExchangeFailLoadNativeDll, ExchangeNotInstalled, UnableToLoadLibrary
{
	// Must be set before loadNativeDll, which chooses the library name from it.
	exchange2010Mode = e2010Mode;

	if (debug)
	{
		System.out.println(LogUtil.getLogPrefix() + " [MSExchangeBackupManager.getInstance]");
	}

	loadNativeDll();

	MSExchangeBackupManager manager = new MSExchangeBackupManager(_event);

	// If the backup library is not loaded: on 64-bit, or when neither Exchange 2007 nor 2010 mode
	// applies, Exchange counts as not installed. Otherwise the load itself failed. 2010 mode never
	// gets here, because isDLLLoaded returns true.
	if (!manager.isDLLLoaded())
	{
		if (AppConfig.is64Bit || (!manager.isExchange2007() && !exchange2010Mode))
		{
			throw new ExchangeNotInstalled();
		}
		else
		{
			throw new ExchangeFailLoadNativeDll();
		}
	}

	return manager;
}

private static synchronized void loadNativeDll()
	throws ExchangeFailLoadNativeDll, UnableToLoadLibrary
{
	// Once set, later calls return here while exchange2010Mode matches the mode of the library
	// last loaded; a change of mode loads the library for the new mode.
	if (dllLoaded && dll2010Loaded == exchange2010Mode)
	{
		return;
	}

	String sDll;
	if (exchange2010Mode)
	{
		// 2010 mode is accepted only on 64-bit. On 32-bit it fails before any load attempt.
		if (!AppConfig.is64Bit)
		{
			throw new ExchangeFailLoadNativeDll();
		}
		sDll = "MSExFull2010";
	}
	else
	{
		sDll = (AppConfig.is64Bit ? "MSExFull64" : "MSExFull32");
	}

	try
	{
		// On other platforms nothing is loaded, yet dllLoaded is still set below.
		if (AppConfig.isWindows)
		{
			if (debug)
			{
				System.out.println(LogUtil.getLogPrefix() + " [MSExchangeBackupManager.loadDLL] Loading " + sDll + ".dll");
			}
			System.loadLibrary(sDll);
		}
	}
	catch (SecurityException e)
	{
		String errMsg = e.getMessage();

		if (debug)
		{
			System.out.println(LogUtil.getLogPrefix() + " [MSExchangeBackupManager.loadDLL][SecurityException] " + errMsg);
			e.printStackTrace();
		}
		throw new UnableToLoadLibrary(errMsg, e);
	}
	catch (UnsatisfiedLinkError ule)
	{
		String errMsg = ule.getMessage();

		if (debug)
		{
			System.out.println(LogUtil.getLogPrefix() + " [MSExchangeBackupManager.loadDLL][SecurityException] " + errMsg);
			ule.printStackTrace();
		}
		throw new UnableToLoadLibrary(errMsg, ule);
	}

	// Reached only when loading succeeded or was skipped. Either failure above leaves dllLoaded
	// false, so the next call tries again.
	dllLoaded = true;
	dll2010Loaded = exchange2010Mode;
	if (debug)
	{
		System.out.println(LogUtil.getLogPrefix() + " [MSExchangeBackupManager.loadDLL] Loaded " + sDll + ".dll successfully");
	}
}

/**
 * backupDatabase is to write backup data from one or all of
 * storage-groups to designated directory.
 * @param bkupOpt BackupOption
 */
public void backupDatabase(BackupOption bkupOpt)
{
	this.backupDatabase(bkupOpt, event);
}

/**
 * backupLog is to write log files from one or all of storage-groups
 * to designated directory.
 * @param bkupOpt BackupOption
 */
public void backupLog(BackupOption bkupOpt)
{
	this.backupLog(bkupOpt, event);
}

/**
 * Paths are "server" or "server" + File.separator + rest, split at the first separator only. For
 * example, "SRV\EA\SG" gives server "SRV" and path "EA\SG". A null or empty path lists the
 * servers. Returns null when nothing is cached for the path.
 */
public Collection list(String sNodePath)
{
	if (debug)
	{
		String msg =
				LogUtil.getLogPrefix() + " [MSExchangeBackupManager.list]" +
				" FullPath='" + sNodePath + "'";
		System.out.println(msg);
	}

	if (exchange2010Mode)
	{
		return listCached(sNodePath);
	}

	if (sNodePath == null || ("").equals(sNodePath))
	{
		return listByServer("", "");
	}
	else
	{
		int ndx = sNodePath.indexOf(File.separator);
		if (sNodePath.indexOf(File.separator) == -1)
		{
			return listByServer(sNodePath, "");
		}
		else
		{
			return listByServer(
				sNodePath.substring(0, ndx),
				sNodePath.substring(ndx + 1));
		}
	}
}

/**
 * List the nodes under a specified path, querying them natively if they
 * are not in the node map yet.
 * @param sNodePath String
 * @return Collection
 */
private Collection listCached(String sNodePath)
{
	if (debug)
	{
		String msg =
				LogUtil.getLogPrefix() + " [MSExchangeBackupManager.list]" +
				" FullPath='" + sNodePath + "'";
		System.out.println(msg);
	}

	// An empty path is always queried natively, so the top level is refreshed on each call. Other
	// paths are queried only on a cache miss.
	if (("").equals(sNodePath))
	{
		this.list(sNodePath, event);
	}

	Object oNode = nodeMap.get(sNodePath);
	if (oNode == null)
	{
		this.list(sNodePath, event);
		// Read again after the native call. If it is still null, nothing was added for this path
		// and null is returned.
		oNode = nodeMap.get(sNodePath);
	}

	if (oNode == null)
	{
		return null;
	}
	else
	{
		return (Collection)oNode;
	}
}

private Collection listByServer(String sServer, String sNodePath)
{
	if (debug)
	{
		String msg =
				LogUtil.getLogPrefix() + " [MSExchangeBackupManager.list]" +
				" Server='" + sServer + "'" +
				" Path='" + sNodePath + "'";
		System.out.println(msg);
	}

	// listServers runs at most once per instance.
	if (serversListed == false)
	{
		listServers(event);
		serversListed = true;
	}

	// A server is queried only while it has no cached children. Deeper paths are looked up in that
	// one listing and are never queried on their own.
	if (nodeMap.get(sServer) == null)
	{
		this.list(sServer, event);
	}

	String curPath = sServer;
	if (sNodePath != null && !"".equals(sNodePath))
	{
		curPath += File.separator + sNodePath;
	}

	Object oNode = nodeMap.get(curPath);
	if (oNode == null)
	{
		return null;
	}
	else
	{
		return (Collection)oNode;
	}
}

/**
 * Add backup nodes prepare for backup. The node is added under its parent
 * path in the node map; a node with the same name under that parent is
 * not added again.
 * @param sServer String
 * @param sEndPtAnnot String
 * @param sStrGp String
 * @param sDB String
 */
public void addBackupNode(String sServer, String sEndPtAnnot, String sStrGp, String sDB)
{
	if (debug)
	{
		String msg =
				LogUtil.getLogPrefix() + " [MSExchangeBackupManager.addBackupNode]" +
				" Server='" + sServer + "'" +
				" EndpointAnnotation='" + sEndPtAnnot + "'" +
				" StorageGroup='" + sStrGp + "'" +
				" Database='" + sDB + "'";
		System.out.println(msg);
	}

	String parentNodePath = null;
	Node node = null;

	// The deepest non-empty level decides the node type, and the levels above it are joined as
	// given. For example, ("SRV","EA","SG","") adds storage group "SG" under "SRV\EA". If all are
	// null or empty, nothing is added.
	if (sDB != null && !"".equals(sDB))
	{
		parentNodePath = sServer + File.separator + sEndPtAnnot + File.separator + sStrGp;
		node = new Node("DATABASE_TYPE", sDB);
	}
	else if (sStrGp != null && !"".equals(sStrGp))
	{
		parentNodePath = sServer + File.separator + sEndPtAnnot;
		node = new Node("STORAGE_GROUP_TYPE", sStrGp);
	}
	else if (sEndPtAnnot != null && !"".equals(sEndPtAnnot))
	{
		parentNodePath = sServer;
		node = new Node("END_POINT_ANNOTATION_TYPE", sEndPtAnnot);
	}
	else if (sServer != null && !"".equals(sServer))
	{
		parentNodePath = "";
		node = new Node("SERVER_TYPE", sServer);
	}
	else
	{
		return;
	}

	addNode(parentNodePath, node);
}

public void addShadowBackupNode(String sNodePath)
{
	if (debug)
	{
		String msg =
				LogUtil.getLogPrefix() + " [MSExchangeBackupManager.addShadowBackupNode]" +
				" sNodePath='" + sNodePath + "'";
		System.out.println(msg);
	}
	// Expects "EA\SG\server\DB" with at least four parts; fewer makes the index reads throw. The
	// tree is rooted at the storage group: "SG" goes under "", the server under "SG", and the
	// database under "SG" + File.separator + server.
	String sAr[] = StringUtil.split(sNodePath, "\\");
	String sEA = sAr[0];
	String sServer = sAr[2];
	String sSG = sAr[1];
	String sDB = sAr[3];

	if (sNodePath != null && !"".equals(sNodePath))
	{
		String parentNodePath = sAr[0];
		addNode("", new Node("STORAGE_GROUP_TYPE", sSG));
		addNode(sSG, new Node("SERVER_TYPE", sServer));
		addNode(sSG + File.separator + sServer, new Node("DATABASE_TYPE", sDB));
	}
}

/**
 * Add the specified node to the current node map under the parentNodePath.
 * @param parentNodePath String
 * @param node Node
 */
private void addNode(String parentNodePath, Node node)
{
	// Duplicates are checked by name only, within one parent and regardless of type. The node
	// added first keeps its place and type.
	Object oNodes = nodeMap.get(parentNodePath);

	if (oNodes == null)
	{
		Collection nodeList = new ArrayList(10);
		nodeList.add(node);
		nodeMap.put(parentNodePath, nodeList);
	}
	else
	{
		Collection nodeList = (Collection) oNodes;

		Iterator it = nodeList.iterator();
		while (it.hasNext())
		{
			Node curNode = (Node) it.next();
			if (curNode.getName().equals(node.getName()))
			{
				return;
			}
		}

		nodeList.add(node);
	}
}

public void restoreByShadow(String url, BackupOption bkupOpt)
	{
	this.restoreByShadow(url, bkupOpt, event);
}

public static String getExchangeDisplayName(String exLVersion)
{
	// For example, "6.5" gives "Microsoft Exchange Server 2003". An unknown version gives "".
	int ndx = BackupSetVersion.indexOfVersion(exchangeVersions, exLVersion);
	if (ndx != -1)
	{
		return exchangeVersions[ndx].getDisplayName();
	}
	else
	{
		return "";
	}
}

public String getExchangeVersion(String productDisplay)
{
	// Reverse of getExchangeDisplayName. An unknown display name gives "".
	int ndx = BackupSetVersion.indexOfDisplayName(exchangeVersions, productDisplay);
	if (ndx != -1)
	{
		return exchangeVersions[ndx].getVersion();
	}
	else
	{
		return "";
	}
}

public static void main(String[] args)
{
	MSExchangeBackupEvent event = new MSExchangeBackupEvent();
	// Builds a manager without loading any library, so no native method is called.
	MSExchangeBackupManager mgr = new MSExchangeBackupManager(event);
}
/**
 * Return the node type based on the specified sNodePath
 * @param sNodePath String
 * @return String
 */
public static String getNodeType(String sNodePath)
{
	if (debug)
	{
		String msg =
				LogUtil.getLogPrefix() + " [MSExchangeBackupManager.getNodeType]" +
				" sNodePath='" + sNodePath + "'";
		System.out.println(msg);
	}
	// Depth is the number of backslash-separated parts, matching the layout used by
	// addShadowBackupNode. For example, "EA\SG\SRV\DB" has four parts and is DATABASE_TYPE. No
	// parts, or more than four, gives "".
	final int ndx = StringUtil.split(sNodePath, "\\").length;
	if (ndx < 1)
	{
		return "";
	}
	else if (ndx == 1)
	{
		return "ROOT_TYPE";
	}
	else if (ndx == 2)
	{
		return "STORAGE_GROUP_TYPE";
	}
	else if (ndx == 3)
	{
		return "SERVER_TYPE";
	}
	else if (ndx == 4)
	{
		return "DATABASE_TYPE";
	}
	else
	{
		return "";
	}
}
}
