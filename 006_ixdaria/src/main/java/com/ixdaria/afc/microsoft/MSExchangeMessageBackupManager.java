package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.backup.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class MSExchangeMessageBackupManager
{
	public static long messageCounter = 0;

	/**
	 * Static and replaced by each getInstance call, so all instances share the latest domain
	 * mapping. Methods that use it need getInstance to have run first.
	 */
	private static ExDomainPathMgr domainPathMgr;
	private static final MSExMessageRes msgRes = new MSExMessageRes();

	private static boolean dllLoaded = false;

	private MSExchangeMessageBackupEvent event;

/**
 *
 *isExchangeInstalled returns whether MS Exchange is installed or
 * not.
 *@return boolean
 *
 */

public native boolean isExchangeInstalled();

/**
 *
 *openMessage opens the message at the given url and returns a native handle to it.
 *@return native handle of the message
 *
 */

public native long openMessage(String url);

/**
 *
 *readMessage returns the actual number of bytes read
 *@return number of bytes read
 *
 */

public native int readMessage(long pointer, byte[] buffer, int offset, int length);

/**
 *
 *closeMessage closes the message handle
 *
 */

public native void closeMessage(long pointer);

/**
 *
 *getMailboxType returns the type of the mailbox
 *@return the type of the mailbox
 *
 */

private native String getMailboxType(String url, String mailboxUrl);

/**
 *
 *list list contents of URL and return a vector of nodes.
 *@param nodes : nodes would used to contain the result
 *
 */

private native void list(ExMessageNodes nodes, MSExchangeMessageBackupEvent event);

/**
 *
 *listUser list contents of User and return vector of filenames in this domain.
 *@param nodes : nodes would used to contain the result
 *@param domain : the string of the domain
 *
 */

private native void listUser(ExMessageNodes nodes, String domain, MSExchangeMessageBackupEvent event);

/**
 *
 *listUserFiles list contents for specific user
 *@param nodes : nodes would used to contain the result
 *@param domain : the string of the domain
 *@param user: the user name
 *
 */
private native void listUserFiles(ExMessageNodes nodes, String domain, String user, MSExchangeMessageBackupEvent event);

/**
 *
 *listFiles list contents for specific folder
 *@param nodes : nodes would used to contain the result
 *@param domain : the string of the domain
 *@param user: the user name
 *@param url : the url of this folder
 *
 */
private native void listFiles(ExMessageNodes nodes, String domain, String user, String url, MSExchangeMessageBackupEvent event);

/**
 *
 *listPublicFolders list public folders
 *@param nodes : nodes would used to contain the result
 *@param domain : the string of the domain
 *
 */

private native void listPublicFolders(ExMessageNodes nodes, String domain, MSExchangeMessageBackupEvent event);

/**
 *
 *listPublicFolderFiles list contents for specific public folder
 *@param nodes : nodes would used to contain the result
 *@param domain : the string of the domain
 *@param url : the url of public folder
 *
 */
private native void listPublicFolderFiles(ExMessageNodes nodes, String domain, String url, MSExchangeMessageBackupEvent event);

/**
 *
 *restoreMessage restore the backup messages
 *@param sourceUrl : part of url of this email
 *@param targetUrl : the target url
 *@param localPath : the message file path, restored email will be created according to this email message
 *
 */
private native void restoreMessage(String sourceUrl, String targetUrl, String localPath, MSExchangeMessageBackupEvent event);

/**
 *
 *restoreFolder restore the folder
 *@param sourceUrl : part of url of this folder
 *@param targetUrl : the target url
 *
 */
private native void restoreFolder(String sourceUrl, String targetUrl, MSExchangeMessageBackupEvent event);


/**
 *
 *saveToLocal save specified exchange mail to temp folder
 *
 */

public native void saveToLocal(String sUrl, String sLocalCopy);

public native boolean pathExist(String sParentPath, String sTargetPath);

/**
 *
 *getRecipientPoliciesMgr fills the given recipient policies manager for the domain
 *
 */
public native void getRecipientPoliciesMgr(ExRecipientPoliciesMgr exRecipientPoliciesMgr, String domain);

private native int getStreamSize(String url);

private native void getSingleNode(ExMessageNodes nodes, String domainName,String userName, String url);

private native void getSinglePublicNode(ExMessageNodes nodes, String domainName, String url);

private native void moveItem(String srcUrl, String targetUrl);

/**
 * Does not load the native library or set event. Only getInstance, through the private
 * constructor, does that.
 */
public MSExchangeMessageBackupManager()
{
}

public ExRecipientPoliciesMgr getRecipientPoliciesMgr(String domain)
{

	ExRecipientPoliciesMgr policesMgr = new ExRecipientPoliciesMgr(domain);
	getRecipientPoliciesMgr(policesMgr, domain);
	return policesMgr;
}

/**
 *
 *moveExItem move Exchange Item from source path to target path
 *@param sourcePath - the source path
 *@param targetPath - the target path
 *
 */
public void moveExItem(String sourcePath, String targetPath)
{
	// Both ends are mapped and prefixed the same way, so source and target must use the same path
	// form.
	String szSourcePath = domainPathMgr.getValidDomainPath(sourcePath);
	String szTargetPath = domainPathMgr.getValidDomainPath(targetPath);
	String szSingleNodeUrl = "file://./backofficestorage/" + szSourcePath;
	String szTargetSingleNodeUrl = "file://./backofficestorage/" + szTargetPath;

	this.moveItem(szSingleNodeUrl,szTargetSingleNodeUrl);
}

/**
 *
 *getSingleNode return a ExNode according to input path
 *@param path - the source path
 *@return ExNode
 *
 */

public ExMessageNodes.Node getSingleNode(String path) throws MSExMessageExpt
{

	ExMessageNodes.Node node ;
	String sPath = domainPathMgr.getValidDomainPath(path);

	String szDomainName ;
	String szUserName;
	String szUrl;

	String slashStr = String.valueOf('/');
	String[] paths = StringUtil.split(sPath,slashStr);
	String separator = "";

	final String SP_PATH = "Public Folders";

	// A path with fewer than two parts has no type segment and yields null rather than an
	// exception.
	if (paths.length > 1)
	{
		separator = paths[1];
	}
	else
	{
		return null;
	}


	if (separator.equals("MBX"))
	{
		// Mailbox items need domain/MBX/user/item, so at least four parts. paths[2] is the user.
		if (paths.length > 3)
		{
			szDomainName = paths[0];
			szUserName = paths[2];
			ExMessageNodes PersonalInfoExMessageNodes = new ExMessageNodes(domainPathMgr);
		    szUrl = "file://./backofficestorage/" + sPath;
			this.getSingleNode(PersonalInfoExMessageNodes,szDomainName,szUserName,szUrl);
			if (PersonalInfoExMessageNodes.size() > 0)
			{
				node = (ExMessageNodes.Node)PersonalInfoExMessageNodes.elementAt(0);
			}
			else
			{
				node = null;
			}
		}
		else
		{
			throw new MSExMessageExpt("[Error] Invalid Format Type");
		}
	}
	else if (separator.equals(SP_PATH))
	{
		// Public folder items need at least domain/Public Folders/item.
		if (paths.length > 2)
		{
			ExMessageNodes PublicNodes = new ExMessageNodes(domainPathMgr);
			szDomainName = paths[0];
			szUrl = "file://./backofficestorage/" + sPath;
			this.getSinglePublicNode(PublicNodes,szDomainName,szUrl);
			if (PublicNodes.size() > 0)
			{
				node = (ExMessageNodes.Node)PublicNodes.elementAt(0);
			}
			else
			{
				node = null;
			}
		}
		else
		{
			throw new MSExMessageExpt("[Error] Invalid Format Type");
		}
	}
	else
	{
		throw new MSExMessageExpt("[Error] Invalid Format Type");
	}


	return node;

}

/**
 *
 *getExStreamSize return the stream size of the item at the input path
 *@param sSrcPath - the source path
 *@return stream size
 *
 */
public int getExStreamSize(String sSrcPath)
{
	int size = 0;

	String szSrcPath = domainPathMgr.getValidDomainPath(sSrcPath);
	// This native call takes the URL with a "URL=" prefix, unlike moveItem and getSingleNode.
	String szSingleNodeUrl = "URL=file://./backofficestorage/" + szSrcPath;
	size = this.getStreamSize(szSingleNodeUrl);

	return size;
}

/**
 *
 *Constructor
 *Loads the native DLL if it has not been loaded yet
 *@throws MSExMessageExpt.UnableToLoadLibrary
 *
 */
private MSExchangeMessageBackupManager(MSExchangeMessageBackupEvent _event) throws MSExMessageExpt.UnableToLoadLibrary
{
	// Loaded first so that getInstance can call native methods on the new object.
	loadNativeDll();
	event = _event;
}

public static MSExchangeMessageBackupManager getInstance(MSExchangeMessageBackupEvent _event) throws MSExMessageExpt
{
	MSExchangeMessageBackupManager manager = new MSExchangeMessageBackupManager(_event);
	String adDomain = "";

	// getADDomain lists natively before domainPathMgr is rebuilt, so that listing sees the
	// previous mapping, or null on the first call. The install check runs only after this listing
	// succeeds.
	adDomain = manager.getADDomain();
	domainPathMgr = new ExDomainPathMgr(manager, adDomain);

	if (!manager.isExchangeInstalled())
	{
		throw new MSExMessageExpt.ExchangeNotInstalled("[MSExchangeMessageBackupManager.isExchangeInstalled] Fail to install MS Exchange");
	}

	return manager;
}


private static synchronized void loadNativeDll() throws MSExMessageExpt.UnableToLoadLibrary
{
	if (dllLoaded)
	{
		return;
	}

	try
	{
		// Non-Windows hosts load nothing but are still marked as loaded.
		if (AppConfig.isWindows)
		{
			System.loadLibrary("msexmbox");
		}
	}
	catch (SecurityException e)
	{
		throw new MSExMessageExpt.UnableToLoadLibrary("[MSExchangeMessageBackupManager.loadDLL] Fail to start MS Exchange", e);
	}
	catch (UnsatisfiedLinkError ule)
	{
		throw new MSExMessageExpt.UnableToLoadLibrary("[MSExchangeMessageBackupManager.loadDLL] Fail to start MS Exchange", ule);
	}
	// Reached only when loading succeeded or was skipped. A failure leaves the flag false, so the
	// next instance tries again.
	dllLoaded = true;
}


/**
 *
 *createMSExchangeFolder create MSExchange Folder or PublicFolder
 *@param sPath : the input path of the src
 *
 */
public void createMSExchangeFolder(String sPath) throws MSExMessageExpt
{
	String sTargetPath = domainPathMgr.getValidDomainPath(sPath);
	String szTargetPath = "file://./backofficestorage/" + sTargetPath;
	String szSrcPath;
	int iCount = 1;
	String sDomainName = "";
	String sId = "";
    String slashStr = String.valueOf('/');
    String[] paths = StringUtil.split(sTargetPath,slashStr);
    String separator = "";

	final String SP_PATH = "Public Folders";

	if (paths.length > 1)
	{
		separator = paths[1];
	}
	else
	{
		throw new MSExMessageExpt("[Error] invalid path to create MSExchangeFolder");
	}


	// For mailboxes the native source root is the user's mailbox, domain/MBX/user. For public
	// folders it is domain/Public Folders.
	if (separator.equals("MBX"))
	{
		if (paths.length > 3)
		{
			sDomainName = paths[0];
			sId = paths[1];
			szSrcPath = "file://./backofficestorage" + "/" + sDomainName + "/" + sId + "/" + paths[2];
		}
		else
		{
			throw new MSExMessageExpt("[Error] invalid path to create MSExchangeFolder");
		}
	}
	else if (separator.equals(SP_PATH))
	{
		sDomainName = paths[0];
		sId = paths[1];
		szSrcPath = "file://./backofficestorage" + "/" + sDomainName + "/" + sId;
	}
	else
	{
		throw new MSExMessageExpt("[Error] invalid path to create MSExchangeFolder");
	}



	this.restoreFolder(szSrcPath, szTargetPath, event);
}

/**
 *
 *restoreMSExchangeMessage restore a message, creating missing parent folders
 *@param sPath : the src path
 *@param sTargetPath : the relative path of the target
 *
 */
public void restoreMSExchangeMessage(String sPath, String sTargetPath) throws MSExMessageExpt
{

	// sPath is the Exchange location to restore to. sTargetPath is passed through as the native
	// localPath argument.
	String szTargetPath = domainPathMgr.getValidDomainPath(sPath);
	String szSingleNodeUrl = "file://./backofficestorage/" + szTargetPath;

	String szSrcPath ;
	String sDomainName;
	String sId;

	int iCount = 3;
	int iPbFlCount = 2;
	String separator = "";
    String slashStr = String.valueOf('/');
	String[] paths = StringUtil.split(szTargetPath,slashStr);

	final String SP_PATH = "Public Folders";

	if (paths.length > 1)
	{
		separator = paths[1];
	}
	else
	{
		throw new MSExMessageExpt("[Error] invalid path to create MSExchangeMessage");
	}


	// Mailbox paths need domain/MBX/user/item. Public paths with only two parts, and unknown
	// types, return without restoring anything.
	if (separator.equals("MBX"))
	{
		if (paths.length > 3)
		{
			sDomainName = paths[0];
			sId = paths[1];
			szSrcPath = "file://./backofficestorage" + "/" + sDomainName + "/" + sId + "/" + paths[2];
		}
		else
		{
			throw new MSExMessageExpt("[Error] invalid path to create MSExchangeMessage");
		}
	}
	else if (separator.equals(SP_PATH))
	{
		if (paths.length > 2)
		{
			sDomainName = paths[0];
			sId = paths[1];
			szSrcPath = "file://./backofficestorage" + "/" + sDomainName + "/" + sId;
		}
		else
		{
			return;
		}
	}
	else
	{
		return;
	}

	if (separator.equals("MBX"))
	{

		// If the full target already exists, the message is restored straight into it. Otherwise
		// each missing parent folder is created first.
		if (this.pathExist(szSrcPath, szSingleNodeUrl))
		{
			this.restoreMessage(szSrcPath, szSingleNodeUrl, sTargetPath, event);
		}
		else
		{
			String perttyPath = szSrcPath;
			// Walks from the first folder below the mailbox, at index 3. For example,
			// "dom/MBX/user1/Inbox/Sub/msg.eml" checks or creates .../user1/Inbox and then
			// .../Inbox/Sub, and restores at .../Sub/msg.eml.
			for (int i = iCount; i < paths.length ; i++)
			{
				perttyPath += "/" + paths[i];

				if (i == (paths.length -1))
				{
					this.restoreMessage(szSrcPath, perttyPath, sTargetPath, event);
				}
				else
				{
					if (!this.pathExist(szSrcPath, perttyPath))
					{
						this.restoreFolder(szSrcPath, perttyPath, event);
					}
				}
			}

		}


	}
	else if (separator.equals(SP_PATH))
	{
		if (paths.length > 2)
		{
			szSrcPath = "file://./backofficestorage" + "/" + sDomainName + "/" + sId;

			if (this.pathExist(szSrcPath, szSingleNodeUrl))
			{
				this.restoreMessage(szSrcPath, szSingleNodeUrl, sTargetPath, event);
			}
			else
			{
				String perttyPath = szSrcPath;
				// The same walk for public folders, starting at index 2, below domain/Public
				// Folders.
				for (int i = iPbFlCount; i < paths.length ; i++)
				{
					perttyPath += "/" + paths[i];

					if (i == (paths.length -1))
					{
						this.restoreMessage(szSrcPath, perttyPath, sTargetPath, event);
					}
					else
					{
						if (!this.pathExist(szSrcPath, perttyPath))
						{
							this.restoreFolder(szSrcPath, perttyPath, event);
						}
					}

				}

			}
		}

	}




}

/**
 *
 *list contents of URL and return a vector of nodes.
 *@param sNodePath - the path of the folder to search
 *@return nodes - vector of nodes
 *
 */
public ExMessageNodes list(String sNodePath) throws MSExMessageExpt
{
	ExMessageNodes nodes = null;

	// Locks on a string literal, which is interned, so listings from every instance in the JVM run
	// one at a time.
	synchronized ("msexmbox")
	{
		nodes = new ExMessageNodes(64, domainPathMgr);
		// sNodePath must not be null. The empty path asks the native side for the top level, which
		// is where getADDomain reads the domain from.
		if (sNodePath.equals(""))
		{
			list(nodes, event);
			return nodes;
		}

		String separator = "";
    	String slashStr = String.valueOf('/');
    	String[] paths = StringUtil.split(sNodePath,slashStr);

    	final String SP_PATH = "Public Folders";

	    // A single part is a domain, and its type nodes are built without a native call.
	    if (paths.length == 1)
	    {
			nodes.addTypeNode(paths[0]);
			return nodes;
	    }

	    if (paths.length == 2)
	    {
			String szDomainName = "";
			szDomainName = paths[0];
			separator = paths[1];

			// Two parts list the domain's children. Public folders use the mapped domain, while
			// mailboxes use the domain as written in the path.
			if (separator.equals(SP_PATH))
			{
				listPublicFolders(nodes, domainPathMgr.getValidDomain(), event);
			}
			else if (separator.equals("MBX"))
			{
				listUser(nodes, szDomainName, event);
			}
			else
			{
				throw new MSExMessageExpt("[Error] Unexpected TYPE");
			}
	    }
	    else
	    {
			String szDomainName = paths[0];
			separator = paths[1];

			String szSingleNodeUrl;

			if (separator.equals(SP_PATH))
			{
				String szDomainPath = domainPathMgr.getValidDomain();
				String szTargetPath = domainPathMgr.getValidDomainPath(sNodePath);

				szSingleNodeUrl = "file://./backofficestorage/" + szTargetPath;
				listPublicFolderFiles(nodes, szDomainPath, szSingleNodeUrl, event);
			}
			else if (separator.equals("MBX"))
			{
				// Exactly domain/MBX/user lists the user's top level. Deeper paths list the
				// contents of that folder.
				if (paths.length == 3)
				{
					String szUserName = paths[2];
					listUserFiles(nodes, domainPathMgr.getValidDomain(),szUserName, event);
					return nodes;
				}

				String szTargetPath = domainPathMgr.getValidDomainPath(sNodePath);
				szSingleNodeUrl = "file://./backofficestorage/" + szTargetPath;

				String szUserName = paths[2];
				listFiles(nodes, domainPathMgr.getValidDomain(), szUserName, szSingleNodeUrl, event);
			}
			else
			{
				throw new MSExMessageExpt("[Error] Unexpected TYPE");
			}
	    }
   }
   return nodes;
}

/**
 *
 *getMailLocalCopyFile copy the specified mail to file system
 *@param sPath - the source path
 *@param szLocalCopyPath - the path to save file
 *@return File the target mail file
 *
 */
public File getMailLocalCopyFile(String sPath,String szLocalCopyPath)
{
	String sLocalCopyPath = szLocalCopyPath;

	String sUrl = domainPathMgr.getValidDomainPath(sPath);
	sUrl = "URL=file://./backofficestorage/" + sUrl;

	// The file name is the text after the last '/'. For example, ".../Inbox/msg.eml" is saved as
	// szLocalCopyPath + File.separator + "msg.eml".
	String sFileName = sUrl.substring(sUrl.lastIndexOf('/') + 1, sUrl.length());
	sLocalCopyPath += File.separator + sFileName;

	saveToLocal(sUrl, sLocalCopyPath);
	// The File is returned whether or not saveToLocal created it.
	return new File(sLocalCopyPath);
}

/**
 *
 *getMailLocalCopyStream copy the specified mail to the local path
 *@param sPath - the source path
 *@param szLocalCopyPath - the path to save file
 *@return FileInputStream stream of the target mail file
 *
 */
public FileInputStream getMailLocalCopyStream(String sPath,String szLocalCopyPath) throws MSExMessageExpt, FileNotFoundException
{
	String sLocalCopyPath = szLocalCopyPath;

	String sUrl = domainPathMgr.getValidDomainPath(sPath);
	sUrl = "URL=file://./backofficestorage/" + sUrl;

	String sFileName = sUrl.substring(sUrl.lastIndexOf('/') + 1, sUrl.length());
	sLocalCopyPath += File.separator + sFileName;

	saveToLocal(sUrl, sLocalCopyPath);

	File f = new File(sLocalCopyPath);
	// Returns null, not an exception, when saveToLocal produced no file.
	if (!f.exists())
	{
	    return null;
	}
	return new FileInputStream(f);
}

/**
 *
 *getMailboxType return the Type of the corresponding mail
 *@param sUrl - the source path
 *@return String message file type information
 *
 */
public String getMailboxType(String sUrl)
{
	String sPath = domainPathMgr.getValidDomainPath(sUrl);
	String separator = "";

	String slashStr = String.valueOf('/');
	String[] paths = StringUtil.split(sPath,slashStr);

	// Only four-part paths (domain/type/owner/item) are classified. MBX items ask the native side,
	// using the mailbox URL domain/MBX/user; other four-part paths are PUBLIC_FILE_TYPE. Every
	// other depth is USR_ITEM_TYPE.
	if (paths.length == 4)
	{
		if (paths[1].equals("MBX"))
		{
			String sMBoxUrl = "file://./backofficestorage/" + paths[0] + "/" + paths[1] + "/" + paths[2];
			String szSingleNodeUrl = "file://./backofficestorage" +  "/" + sPath;
			return getMailboxType(szSingleNodeUrl, sMBoxUrl);
		}
		else
		{
			return "PUBLIC_FILE_TYPE";
		}
	}
	else
	{
		return "USR_ITEM_TYPE";
	}
}

public String getADDomain() throws MSExMessageExpt
{
	String szDomainName = "";
	ExMessageNodes domainNode = list("");

	// The domain comes from the first top-level node. An empty listing throws.
	if (domainNode.size() > 0)
	{
		ExMessageNodes.ExNode node = (ExMessageNodes.ExNode)domainNode.elementAt(0);
		szDomainName = node.getDomainName();
	}
	else
	{
		throw new MSExMessageExpt("[Error] Incorrect AD Domain");
	}

	return szDomainName;
}

public static void main(String[] args)
{

	System.out.println("Start");

	try
	{
		MSExchangeMessageBackupEvent event = new MSExchangeMessageBackupEvent();
		// Runs the full startup: library load, domain lookup and install check.
		MSExchangeMessageBackupManager mgr = MSExchangeMessageBackupManager.getInstance(event);
	}
	catch (Exception e)
	{
		System.out.println("[Main]" + e.getMessage());
	}
}
}
