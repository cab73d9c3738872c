/*
 * Drives a native MAPI library to browse, back up and restore Exchange mail as single messages,
 * keeping one process-wide session, store handles and per-user mailbox handles in static fields.
 * Callers obtain the single manager from getInstance, which loads the library, checks for Exchange
 * and logs on before anything else runs. Paths are backslash-separated: server, then "Mailbox
 * Store" or "Public Folder Store", then, for mailboxes, a Base64-encoded user DN, then folders.
 * getValidPath turns such a path into the native form used by the list, save, restore, exists and
 * create calls. releaseSession and refreshSession tear the handles down, and getRestorePath with
 * clearRestoreMap remaps standard folder names during a restore.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.encryptedio.Base64Codec;
import com.ixdaria.encryptedio.BackupFileBdb;
import com.ixdaria.encryptedio.AppConfig;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MAPIExMessageBackupManager implements MAPIConstants
{
	//DLL for MAPI
	public static boolean libraryLoaded = false;
	/**
	 * Library names passed to System.loadLibrary; the 2010 variant is chosen only by the flag
	 * given on the first load.
	 */
	public static String dllName = "MSMailJNI";
	public static String dllName2010 = "MSMailJNI2010";
	/**
	 * Store and session handles are shared by all callers; a null value means "not opened yet",
	 * and several methods reopen lazily when they find null.
	 */
	private static MAPIPtr privateStorePtr = null;
	private static MAPIPtr publicStorePtr = null;
	private static MAPIPtr sessionPtr = null;
	/**
	 * True only between a successful logon in openSession and a teardown in releaseSession or
	 * refreshSession.
	 */
	private static boolean sessionOpen = false;
	/**
	 * Upper-cased user DN mapped to display name; filled by addMAPIUser and read to list users
	 * under "Mailbox Store".
	 */
	private static HashMap userDisplayNames = new HashMap();
	private static String exchangeVersion = "";
	/**
	 * Source top-level folder name mapped to the local name it was restored under, so later
	 * non-standard folders with the same source name follow the same mapping.
	 */
	private static HashMap restoredFolderNames = new HashMap();
	/**
	 * Folder class mapped to the local folder name in the target mailbox; built once by
	 * getRestorePath while empty.
	 */
	private static HashMap folderNamesByType = new HashMap();
	/**
	 * User DN mapped to an open native mailbox handle (boxed Long); cleared only by
	 * closeAllUserMailbox.
	 */
	private static HashMap userMailboxPtrs = new HashMap();
	public static boolean logEnabled = false;
	private static boolean mapiInitialized = false;
	/**
	 * Single manager created by getInstance; releaseSession does nothing to the session while this
	 * is still null.
	 */
	public static MAPIExMessageBackupManager instance = null;
 	private EventHandler eventSink;

 	public static native boolean initialize(boolean isLogEnabled);

	//native method
	public native long openUserMailbox(long sessionPtr, long mdbPtr, String serverName, String userDN) throws MSExMessageExpt;
	private native MAPIPtr logonSession(String sInitProfile, String sDefaultProfile);
 	public native void createProfileWithIProfAdmin(String sProfileName, String sMailServer, String sExistProfile);

	private native MAPIPtr getExchangePrivateStore(long session);
	private native MAPIPtr getExchangePublicStore(long session);
	private native void listPublicFolder(MAPINodes mapiNodesVector, long sessionPtr, long publicStorePtr, String path , String serverName, boolean returnFileList);
	private native void listFolder(MAPINodes mapiNodesVector, long sessionPtr, long privateStorePtr, String path ,String sUserdisplayname, long mailboxPtr, String serverName, boolean returnFileList);
	private native void listUser(long sessionPtr, long privateStorePtr, String serverAttr);
	public native String getServerName(long sessionPtr);
	public native void saveToMessage(long sessionPtr, long mdbPtr, String sUserDN, long lMailBoxPtr, String sSrcPath, int cb, byte[] lpb, String destfilePath);
	public native boolean isFolderExist(long sessionPtr, long mdbPtr, String sUserDN, long lMailBoxPtr, String sSrcPath);
	public native void createFolder(long sessionPtr, long mdbPtr, String sUserDN, long lMailBoxPtr, String sBasePath, String sFolderDisplayname);
	public native void restoreMessage(long sessionPtr, long mdbPtr, String sUserDN, long lMailBoxPtr, String sSrcPath, String destfilePath);
	public native boolean compareEntryIDs(long sessionPtr, int cb1, byte[] lpb1, int cb2, byte[] lpb2);


	//static native method
	public static native boolean isExchangeInstalled();

	public static native void release(long lSessionPtr);

	public static native boolean isMAPIMessageObjectExist(long lsession, long mdbPtr, String sUserDN, long lMailBoxPtr, String sValidPath, int cb, byte[] lpb, boolean bPublicFolder);

	public native boolean isUserExist(long session, long mdbPtr, String serverName, String userDN);

	/**
	 * Wraps both string entry IDs in PT_BINARY and compares their byte forms in native code; needs
	 * an open session, since sessionPtr is dereferenced.
	 */
	public boolean compareTwoEntryIDs(String sEntryID1, String sEntryID2)
	{
		PT_BINARY bin1 = new PT_BINARY(sEntryID1);
		PT_BINARY bin2 = new PT_BINARY(sEntryID2);
		return compareEntryIDs(sessionPtr.getRef(), bin1.getCB(), bin1.getLPB(), bin2.getCB(), bin2.getLPB());
	}

	private static native boolean releaseResources(long lSessionPtr);
	private static native boolean closeUserMailBox(long mailboxPtr);
	public static native boolean releaseMAPI();

	public native void createFolderWithType(long lSession, long mdbPtr, String sUserDN, long lMailBoxPtr, String sBasePath, String sDisplayName, String sFolderClassName);

	/**
	 * Checks run in order: 64-bit processes are rejected before any library is loaded, then the
	 * library must load, then Exchange must be present, and only then is the default session
	 * opened.
	 */
	private MAPIExMessageBackupManager(boolean isExchange2010, EventHandler eventSink) throws MSExMessageExpt
 	{
 		this.eventSink = eventSink;

		if (AppConfig.is64Bit) {
			throw new MSExMessageExpt.ExchangeFailLoadNativeDll("Mail Level Backup does not support 64 bit Application");
		}

		loadLibrary(isExchange2010);

		if (! libraryLoaded) {
			throw new MSExMessageExpt.UnableToLoadLibrary("UnableToLoadLibrary");
		}
		if (! isExchangeInstalled()) {
			throw new MSExMessageExpt.ExchangeNotInstalled("MS Exchange not Found!");
		}
		openDefaultSession();
	}

	/**
	 * Loads a library at most once per process: once libraryLoaded is true, later calls ignore
	 * isExchange2010. Load failures are rethrown as UnableToLoadLibrary with the cause kept.
	 */
	private synchronized void loadLibrary(boolean isExchange2010) throws MSExMessageExpt.UnableToLoadLibrary
	{
		if (!libraryLoaded)
		{
			try {
				if (isExchange2010)
				{
					System.loadLibrary(dllName2010);
					libraryLoaded = true;
				}
				else
				{
					System.loadLibrary(dllName);
					libraryLoaded = true;
				}
			}
			catch (SecurityException e) {
				throw new MSExMessageExpt.UnableToLoadLibrary("[MAPICaller]SecurityException", e);
			}
			catch (UnsatisfiedLinkError e) {
				throw new MSExMessageExpt.UnableToLoadLibrary("[MAPICaller]UnsatisfiedLinkError", e);
			}
		}
	}

	/**
	 * MAPI is initialised once; logon happens only when no session handle exists. The private
	 * store must be set before listUsers runs because listUsers passes its reference, so the user
	 * list is filled only the first time that store is opened.
	 */
	private synchronized void openSession(String sInitProfile, String sDefaultProfile) throws MSExMessageExpt
	{
		if (!mapiInitialized)
			mapiInitialized = initialize(DEBUG);

		if (!mapiInitialized)
			throw new MSExMessageExpt("Fail to initial MAPI");

		if (!sessionOpen) {
			if (sessionPtr == null)
			{
				sessionPtr = logonSession(sInitProfile, sDefaultProfile);
				if (sessionPtr == null)
					throw new MSExMessageExpt("Fail to logon MAPI session");
			}
			if (sessionPtr != null)
				sessionOpen = true;
			// Stores are fetched only while their handle is null, so a reopen after refreshSession
			// fetches fresh ones.
			if (privateStorePtr == null)
			{
				privateStorePtr = getExchangePrivateStore(sessionPtr.getRef());
				listUsers();
			}
			if (publicStorePtr == null)
			{
				publicStorePtr = getExchangePublicStore(sessionPtr.getRef());
			}
		}
	}
	
	/**
	 * The default profile name is upper-cased before logon.
	 */
	private synchronized void openDefaultSession() throws MSExMessageExpt
	{
		openSession("Online Backup Manager", AppConfig.getDefaultProfile().toUpperCase());
	}

	/**
	 * Teardown order matters: cached mailboxes are closed before the stores, and the stores before
	 * the session. sessionPtr is cleared only if releaseResources reports success. When the
	 * session is marked open but no instance exists, the session is left alone. The finally block
	 * releases MAPI itself even if a step throws.
	 */
	public static synchronized void releaseSession()
	{
		try
		{
			if (sessionOpen)
			{
				if (DEBUG)
					System.out.println(DateFormatter.getTimestamp() + "[MAPIEXMessageBackupManager.releaseSession] :isSession");
				if (instance != null)
				{
					closeAllUserMailbox();

					if (privateStorePtr != null)
					{
						privateStorePtr.release();
						privateStorePtr = null;
					}
					if (publicStorePtr != null)
					{
						publicStorePtr.release();
						publicStorePtr = null;
					}

					// If the native release fails, sessionPtr is kept, and the next openSession
					// reuses it instead of logging on again.
					if (releaseResources(sessionPtr.getRef()))
					{
						if (DEBUG)
							System.out.println(DateFormatter.getTimestamp() + "[MAPIEXMessageBackupManager.releaseSession] Release Session");
						sessionPtr = null;
					}
					sessionOpen = false;
				}
			}
			else if (sessionPtr != null)
			{
				if (DEBUG)
					System.out.println(DateFormatter.getTimestamp() + "[MAPIEXMessageBackupManager.releaseSession] Release Session");

				sessionPtr.release();
				sessionPtr = null;
			}
		}
		finally
		{
			if (mapiInitialized)
			{
				if (DEBUG)
					System.out.println(DateFormatter.getTimestamp() + "[MAPIEXMessageBackupManager.releaseSession] Release MAPI");
				releaseMAPI();
				mapiInitialized = false;
			}
		}
	}

	/**
	 * Tears down mailboxes, stores and the session as releaseSession does, then releases MAPI and
	 * pauses 3 s before initialising again and 1 s before reopening the default session. Because
	 * the stores are now null, openSession refetches them and lists users again.
	 */
	public synchronized void refreshSession() throws MSExMessageExpt, InterruptedException
	{
		//clear cached user mailbox ptr, just a precautionary
		closeAllUserMailbox();

		//restart the whole session
		if (privateStorePtr != null)
		{
			privateStorePtr.release();
			privateStorePtr = null;
		}

		if (publicStorePtr != null)
		{
			publicStorePtr.release();
			publicStorePtr = null;
		}

		if (sessionOpen)
			{
				if (releaseResources(sessionPtr.getRef()))
				{
					sessionPtr = null;
				}
				sessionOpen = false;
			}
		else if (sessionPtr != null)
		{
			sessionPtr.release();
			sessionPtr = null;
		}

		releaseMAPI();
		Thread.sleep(3000);
		//resume the session
		initialize(DEBUG);
		Thread.sleep(1000);
		openDefaultSession();
	}


	/**
	 * Resolves (or opens) the mailbox handle for userDN and passes the entry ID's byte count and
	 * bytes to the native save. A handle of -1 means the mailbox could not be opened.
	 */
	public void saveToMessage(long lSession, long mdbPtr, String sMaiboxUserDN, String userDN, String sSrcPath, PT_BINARY entryID, String destFileName) throws MSExMessageExpt
	{
		long lMailBoxPtr = getUserMailboxPtr(sMaiboxUserDN, userDN);
		if (lMailBoxPtr != -1)
			saveToMessage(lSession, mdbPtr, userDN, lMailBoxPtr, getValidPath(sSrcPath), entryID.getCB(), entryID.getLPB(), destFileName);
		else
			throw new MSExMessageExpt("User not find "+userDN);
	}

	/**
	 * Public folders need no mailbox, so an empty DN and a 0 mailbox handle are passed.
	 */
	public void savePublicToMessage(long lSession, long mdbPtr, String sMaiboxUserDN, String sSrcPath, PT_BINARY entryID, String destFileName)
	{
		saveToMessage(lSession, mdbPtr, "", 0, getValidPath(sSrcPath), entryID.getCB(), entryID.getLPB(), destFileName);
	}

	/**
	 * Splits the path to pick the store. For "Mailbox Store", segment 2 is Base64-decoded into the
	 * user DN; any other store name, or a path without a store segment, is rejected.
	 */
	public void saveToMessage(String srcPath, PT_BINARY entryID, String destFileName) throws MSExMessageExpt {
		String [] folders = StringUtil.split(srcPath,"\\");
		if (folders.length > 1)
		{
			if ("Mailbox Store".equals(folders[1])) {
				saveToMessage( (sessionPtr.getRef()), privateStorePtr.getRef(), folders[0], new String(Base64Codec.decode( (folders[2]) ) ), srcPath, entryID,destFileName);
			} else if ("Public Folder Store".equals(folders[1])) {
				savePublicToMessage((sessionPtr.getRef()), publicStorePtr.getRef(), folders[0], srcPath, entryID,destFileName);
			} else {
				throw new MSExMessageExpt("[MAPIExMessageBackupManager] invalid path syntax");
			}
		} else
			throw new MSExMessageExpt("[MAPIExMessageBackupManager] invalid path syntax");
	}

	public String saveToMessage(String srcPath, PT_BINARY entryID, String folderPath, String subject) throws MSExMessageExpt {
		// Example: a 200-character subject gives a Base64 string of at least 268 characters, which
		// is cut to its first 127; subjects of 128 characters or fewer keep their full encoding.
		String encodedSubject = Base64Codec.encode(subject);
		// the length limit is checked on the original subject
		if(subject.length()> 128)
			encodedSubject = encodedSubject.substring(0 ,127);
		String destFileName = folderPath + "\\" + encodedSubject + '.' + "msg";

		saveToMessage(srcPath, entryID, destFileName);
		return destFileName;
	}

	public String saveToMessage(String srcPath, String eID, String folderPath, String subject) throws MSExMessageExpt
	{
		PT_BINARY bin = new PT_BINARY(eID);
		return saveToMessage(srcPath, bin, folderPath, subject);
	}

    /**
     * Builds the local folder from the display form of the Exchange path, creates it if missing,
     * cuts subjects longer than 128 characters to 127, and saves the message to folder plus
     * subject without adding an extension.
     */
    public File getMailLocalCopyFile(String destRootPath, String folderPath, String eID, String subject) throws MSExMessageExpt
	{
		String localPath = MAPINodes.getDisplayPath(folderPath);
		String localTemp = translatePath(destRootPath, localPath);
		File f = new File(localTemp);
		String splitchar = File.separator;

		if (!f.exists())
		{
			f.mkdirs();
		}

		if(subject.length()> 128)
			subject = subject.substring(0 ,127);

		localPath = localTemp + splitchar + subject;
		// Rejects subjects that would resolve outside the folder, such as ones containing "..\"
		// segments.
		if (!isInsideFolder(new File(localTemp), new File(localPath)))
			throw new MSExMessageExpt("[MAPIExMessageBackupManager] invalid file name " + subject);

		saveToMessage(folderPath, new PT_BINARY(eID), localPath);
		f = new File(localPath);

		return f;
    }

	@SneakyThrows
	public synchronized void restoreMessage(String restoreDestPath, String msg)
	{

		if (DEBUG)
			System.out.println("[restoreMessage] Start");

		long lSession= sessionPtr.getRef();

		if (DEBUG)
			System.out.println("lsession: "+lSession);
		// A zero session reference makes the restore a silent no-op.
		if(lSession== 0)
			return;

		String sValidPath = getValidPath(restoreDestPath);
		String [] sMbxUserToken = StringUtil.split(restoreDestPath, "\\");
		if (sMbxUserToken.length <3)
				throw new Exception(" Cannot create "+sValidPath);

		String sMZDisplayName = sMbxUserToken[0];
		String sStore = sMbxUserToken[1];

		// check existence of the destination restore path
		if ( !isFolderExist(restoreDestPath)) {
			// Missing destination folders are created with the standard mail class IPF.Note.
			mkdirs(restoreDestPath, "IPF.Note");
		}

		// Public folders take an empty DN and 0 mailbox; mailbox paths decode segment 2 into the
		// user DN and need a mailbox handle other than -1.
		if (sStore.equals("Public Folder Store"))
		{
			restoreMessage(lSession, publicStorePtr.getRef(), "", 0, sValidPath, msg);
		}
		else
		{
			String sLogonUserENocde = sMbxUserToken[2];
			String sLogonUserDN = new String(Base64Codec.decode(sLogonUserENocde));
			long lMailBoxPtr = getUserMailboxPtr(sMZDisplayName, sLogonUserDN);
			if (lMailBoxPtr != -1)
			{
				if (DEBUG) System.out.println("User: " + sLogonUserDN + " lMailBoxPtr " + lMailBoxPtr + " mdbPtr.getRef()" + privateStorePtr.getRef() + " " + sValidPath + " " + msg);
				restoreMessage(lSession, privateStorePtr.getRef(), sLogonUserDN, lMailBoxPtr, sValidPath, msg);
			}
			else
				throw new Exception("User not find " + sLogonUserDN);
		}
	}

	/**
	 * The manager already made, or one for an Exchange before 2010 without an event sink.
	 */
	public static MAPIExMessageBackupManager getInstance() throws MSExMessageExpt
	{
		return getInstance(false, null);
	}

	/**
	 * The Exchange version the manager was last asked for by version; "" before.
	 */
	public static String getVersion()
	{
		return exchangeVersion;
	}

	/**
	 * The manager for the Exchange version (it picks the library); the library logs on as the
	 * process's user, whatever address and userName the caller names. As getInstance(boolean,
	 * EventHandler), a manager already made is kept.
	 */
	public static MAPIExMessageBackupManager getInstance(String address, String userName, String version, EventHandler eventSink) throws MSExchangeExpt
	{
		exchangeVersion = (version == null ? "" : version);
		return getInstance(MSExchangeBackupManager.isExchange2010(exchangeVersion), eventSink);
	}

	/**
	 * Only the first call builds the manager, so isExchange2010 and eventSink are ignored
	 * afterwards. Later calls reopen the default session if it was released and refetch any null
	 * store handle.
	 */
	public static MAPIExMessageBackupManager getInstance(boolean isExchange2010, EventHandler eventSink) throws MSExMessageExpt
	{
		if (instance == null) {
		   instance = new MAPIExMessageBackupManager(isExchange2010, eventSink);
		} else {
		   if (!sessionOpen) {
			   instance.openDefaultSession();
		   }
		   if(instance.privateStorePtr == null) {
			   instance.privateStorePtr = instance.getExchangePrivateStore(sessionPtr.getRef());
			}
		   if(instance.publicStorePtr == null) {
			   instance.publicStorePtr = instance.getExchangePublicStore(sessionPtr.getRef());
		   }
		}

		return instance;
	}

	private String getValidPath(String srcPath)
	{
		String [] folders = StringUtil.split(srcPath,"\\");
		String sValidPath = srcPath;
		if (folders.length > 1)
		{
			if ("Public Folder Store".equals(folders[1]))
			{
				if (folders.length == 2)
				{
					sValidPath =  "IPM_SUBTREE";
				}
				else
				{
					int lTempIndex = srcPath.indexOf( "\\");
					String sTemp = srcPath.substring( (lTempIndex+1), srcPath.length());
					lTempIndex = sTemp.indexOf( "\\");
					String sTemp2 = sTemp.substring( (lTempIndex+1), sTemp.length());
					sValidPath = "IPM_SUBTREE\\"+sTemp2;
				}
			}
			else if ("Mailbox Store".equals(folders[1]))
			{
				if (folders.length == 3)
					sValidPath = "@PR_IPM_SUBTREE_ENTRYID";
				else if (folders.length > 3)
				{
					int lTempIndex = srcPath.indexOf( "\\");
					String sTemp = srcPath.substring( (lTempIndex+1), srcPath.length());
					lTempIndex = sTemp.indexOf( "\\");
					String sTemp2 = sTemp.substring( (lTempIndex+1), sTemp.length());
					lTempIndex = sTemp2.indexOf( "\\");
					String sTemp3 = sTemp2.substring( (lTempIndex+1), sTemp2.length());
					sValidPath = "@PR_IPM_SUBTREE_ENTRYID\\"+sTemp3;
				}
			}
		}
		return sValidPath;
	}

	/**
	 * Returns false for an unknown store or when the user's mailbox cannot be opened. The second
	 * getUserMailboxPtr call is served from the cache filled by the first.
	 */
	public boolean isMessageExist(String sNodePath, String msgId) throws MSExMessageExpt {
		String [] folders = StringUtil.split(sNodePath,"\\");
		String sMZServer = folders[0];
		String sStore = folders[1];
		PT_BINARY entryID = new PT_BINARY(msgId);
		if (sStore.equals("Public Folder Store")) {
			return isMAPIMessageObjectExist(sessionPtr.getRef(), publicStorePtr.getRef(), "", 0, getValidPath(sNodePath), entryID.getCB(), entryID.getLPB(),true);
		} else if (sStore.equals("Mailbox Store")) {
			String sLoginUserEncd = folders[2];
			String sLoginUserDN = new String(Base64Codec.decode(sLoginUserEncd));
			if (getUserMailboxPtr(sMZServer, sLoginUserDN) != -1)
				return isMAPIMessageObjectExist(sessionPtr.getRef(), privateStorePtr.getRef(), sLoginUserDN, getUserMailboxPtr(sMZServer, sLoginUserDN), getValidPath(sNodePath), entryID.getCB(), entryID.getLPB(), false);
		}
		return false;
	}

	public synchronized MAPINodes list(String stringPath)
	{
		return listNodes(stringPath, new MAPINodes());
	}

	public synchronized MAPINodes listBDB(String stringPath, BackupFileBdb bdbFile, MAPIExMessageBackupManager$BackupSetting dataSetting)
	{
		return listNodes(stringPath, new MAPINodes(bdbFile, dataSetting));
	}

	/**
	 * Results depend on depth: an empty path gives the server node; one segment gives the store
	 * type nodes under it; deeper paths list public folders, mailbox users or mailbox folders. An
	 * unknown store name returns the nodes unchanged.
	 */
	@SneakyThrows
	private MAPINodes listNodes(String stringPath, MAPINodes nodes)
	{
		if (DEBUG) {
			System.out.println("List: "+stringPath);
			System.out.println("Public Store ptr " + MAPIExMessageBackupManager.publicStorePtr);
			System.out.println("Private Store ptr " + MAPIExMessageBackupManager.privateStorePtr);
		}

		// Store handles are refetched here because refreshSession or releaseSession may have
		// cleared them.
		if (privateStorePtr == null) {
		   privateStorePtr = getExchangePrivateStore(sessionPtr.getRef());
		}
		if (publicStorePtr == null) {
		   publicStorePtr = getExchangePublicStore(sessionPtr.getRef());
		}

		if (stringPath.equals("")) {
			String serverAttr = getServerName(sessionPtr.getRef());
			nodes.addMAPINode(serverAttr, serverAttr, "SERVER_TYPE", true);
			return nodes;
		}

		String [] folders = StringUtil.split(stringPath,"\\");
		if(folders.length == 1) {
			//folders[0] is server, add the store types under it
			nodes.addMAPITypeNode(folders[0]);
			return nodes;
		}

		String serverAttr = folders[0];
		String sStore = folders[1];

		if (sStore.equals("Public Folder Store"))
		{
			if (publicStorePtr.getRef() != 0)
			{
				if (folders.length == 2)
				{
					listPublicFolder(nodes, sessionPtr.getRef(), publicStorePtr.getRef(), "IPM_SUBTREE", serverAttr, false);
				}
				else
				{
					String sValidPath = getValidPath(stringPath);
					if (DEBUG) System.out.println("sValidPath: " + sValidPath);

					// The last native argument is false at depth 2 and 3 and true deeper; the
					// mailbox branch below does the same at depth 3 and 4.
					listPublicFolder(nodes, sessionPtr.getRef(), publicStorePtr.getRef(), sValidPath, serverAttr, folders.length != 3);
				}
				return nodes;
			}
			else
			{
				throw new Exception("Cannot Load "+stringPath);
			}
		}
		else if (sStore.equals("Mailbox Store"))
		{
			if (privateStorePtr == null)
			{
				openDefaultSession();
			}
			if (folders.length == 2)
			{

				// Users come from the cached userDisplayNames, filled during the first session
				// open, not from a fresh native listing.
				Set eset = userDisplayNames.entrySet();
				for (Iterator it = eset.iterator(); it.hasNext();)
				{
					Map.Entry entry = (Map.Entry) it.next();
					String pathName = (String)entry.getKey();
					String displayname = (String) entry.getValue();

					nodes.addMAPIUserNode(serverAttr, displayname, "USER_TYPE", pathName);
				}
				return nodes;
			}
			else if (folders.length == 3)
			{
				if (DEBUG) System.out.println("Level 3 Private Store");

				String sLogonUserEncd = folders[2];
				String sLogonUserDN = new String(Base64Codec.decode(sLogonUserEncd));
				long lMailBoxPtr = getUserMailboxPtr(serverAttr, sLogonUserDN);
				if (lMailBoxPtr != -1)
					listFolder(nodes, sessionPtr.getRef(), privateStorePtr.getRef(), "@PR_IPM_SUBTREE_ENTRYID", sLogonUserDN, lMailBoxPtr, serverAttr, false);
				return nodes;
			}
			else if (folders.length > 3)
			{
				String sLogonUserEncd = folders[2];
				String sLogonUserDN = new String(Base64Codec.decode(sLogonUserEncd));

				String sValidPath = getValidPath(stringPath);
				if (DEBUG) System.out.println("sValidPath: " + sValidPath);

				long lMailBoxPtr = getUserMailboxPtr(serverAttr, sLogonUserDN);
				// If the mailbox cannot be opened, the nodes come back without entries for it
				// rather than as an error.
				if (lMailBoxPtr != -1)
					listFolder(nodes, sessionPtr.getRef(), privateStorePtr.getRef(), sValidPath, sLogonUserDN, lMailBoxPtr, serverAttr, folders.length != 4);


				return nodes;
			}
		}

		return nodes;
	}

    /**
     * One segment must equal the live server name or the method throws. Two segments count as
     * existing without a check. Three mailbox segments test the user and throw UserNotFoundExpt if
     * absent. Deeper paths test the folder. Unknown stores and unopenable mailboxes give false.
     */
    @SneakyThrows
    public boolean isFolderExist(String folderPath) throws MSExMessageExpt
    {
		String userDN;

		String parts[] = StringUtil.split(folderPath,"\\");

		if (parts.length == 1)
    	{
			String serverName = getServerName(sessionPtr.getRef());

			if (parts[0].equals(serverName))
			{
				return true;
			}
			else
			{
				throw new MSExMessageExpt("Server Not Found");
			}
    	}
 		else if (parts.length == 2)
 		{
 			return true;
 		}
		else if (parts.length == 3)
		{
			String mdbName = parts[0];
	    	String storeName = parts[1];

			if (storeName.equals("Public Folder Store"))
			{
				String validPath = getValidPath(folderPath);
				return isFolderExist(sessionPtr.getRef(), publicStorePtr.getRef(), "", 0, validPath);
			}
			else if (storeName.equals("Mailbox Store"))
			{
	    		String userNameEncoded = parts[2];
	    		userDN = new String(Base64Codec.decode(userNameEncoded));
	    		if (isUserExist(sessionPtr.getRef(), privateStorePtr.getRef(), mdbName, userDN))
	    		{
	    			return true;
	    		}
	    		else
	    		{
	    			throw new MSExMessageExpt.UserNotFoundExpt();
	    		}
			}
		}
		else
		{
			String mdbName = parts[0];
	    	String storeName = parts[1];
	    	if (storeName.equals("Public Folder Store"))
			{
				String validPath = getValidPath(folderPath);
				return isFolderExist(sessionPtr.getRef(), publicStorePtr.getRef(), "", 0 ,validPath);
			}
			else if (storeName.equals("Mailbox Store"))
			{
	    		String userNameEncoded = parts[2];
	    		userDN = new String(Base64Codec.decode(userNameEncoded));
		    	String validPath = getValidPath(folderPath);
				long mailboxPtr = getUserMailboxPtr(mdbName, userDN);

				if (mailboxPtr != -1)
				{
					return isFolderExist(sessionPtr.getRef(), privateStorePtr.getRef(), userDN, mailboxPtr, validPath);
				}
			}
		}

		return false;
    }


	/**
	 * Needs at least server, store and one more segment. At depth 3 in a mailbox, the new folder
	 * goes directly under the mailbox root.
	 */
	@SneakyThrows
	public void createFolder(String folderPath, String newFolderDisplayname)
	{
		String userDN;
		String parts[] = StringUtil.split(folderPath,"\\");

		if (parts.length < 3)
			throw new Exception(" Cannot create "+newFolderDisplayname);

		String mdbName = parts[0];
    	String storeName = parts[1];

    	if (storeName.equals("Public Folder Store"))
    	{
			String validPath = getValidPath(folderPath);
			createFolder(sessionPtr.getRef(), publicStorePtr.getRef(), "", 0, validPath, newFolderDisplayname);
		}
		else if (storeName.equals("Mailbox Store"))
		{
			//Level 3 Create new Folder under Mailbox root
			String userNameEncoded = parts[2];
			userDN = new String(Base64Codec.decode(userNameEncoded));
			if (parts.length == 3)
			{
				long mailboxPtr = getUserMailboxPtr(mdbName, userDN);
				if (mailboxPtr == -1)
				{
					throw new MSExMessageExpt("User not find "+userDN);
				}

				// This base path starts with a backslash, unlike the form getValidPath produces.
				createFolder(sessionPtr.getRef(), privateStorePtr.getRef(), userDN, mailboxPtr, "\\@PR_IPM_SUBTREE_ENTRYID", newFolderDisplayname);
			}
			else
			{
				long mailboxPtr = getUserMailboxPtr(mdbName, userDN);
				if (mailboxPtr == -1)
				{
					throw new MSExMessageExpt("User not find "+userDN);
				}

				String validPath = getValidPath(folderPath);
				createFolder(sessionPtr.getRef(), privateStorePtr.getRef(), userDN, mailboxPtr, validPath, newFolderDisplayname);
			}
		}
	}

	/**
	 * Builds a unique local .msg path: the name is cut to 127 characters if longer than 128,
	 * trimmed, set to "No Subject" when blank, and its dots become underscores. Example: when
	 * "x.msg" and "x_1.msg" exist, the result is "x_2.msg". With encryption, the existence check
	 * looks for ".msg.zip" files instead.
	 */
	public String BuildFileName(String root, String sResPatht, String filename, boolean bEncryption)
	{
		String pureFileName = ".zip";

		if (filename.length() > 128)
			filename = filename.substring(0 ,127);
		filename = filename.trim();
		if ("".equals(filename))
			filename =  "No Subject";

		String localPath = MAPINodes.getDisplayPath(sResPatht);
		String localTemp = translatePath(root, localPath);

		File f = new File(localTemp);
		if (!f.exists())
		{
			f.mkdirs();
		}

		filename = filename.replace('.', '_');
		String sDest = localTemp + File.separator + filename;
		if (!isInsideFolder(f, new File(sDest)))
			throw new IllegalArgumentException("[MAPIExMessageBackupManager] invalid file name " + filename);
		int i = 0;
		File file;

		// look for the first name, with a "_<n>" suffix if needed, that does not exist yet
		while(true){
			String sCandidate = (i == 0) ? sDest : sDest + "_" + i;
			if(bEncryption)
				file = new File((new StringBuffer()).append(sCandidate).append(".msg").append(pureFileName).toString());
			else
				file = new File(sCandidate + ".msg");

			if(!file.exists())
				break;
			i++;
		}
		// The suffix found in the loop is appended only when the plain name was taken.
		if (i != 0) {
			sDest += "_" + i;
			i = 0;
		}
		return sDest + ".msg";
    }

	/**
	 * Compares canonical paths, so "..", "." and links are resolved first. Returns false when
	 * either path cannot be resolved.
	 */
	private static boolean isInsideFolder(File base, File file)
	{
		try {
			String basePath = base.getCanonicalPath();
			// The trailing separator keeps a sibling such as "/a/bc" from matching the base
			// "/a/b".
			if (!basePath.endsWith(File.separator))
				basePath = basePath + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		}
		catch (IOException e) {
			return false;
		}
	}

    /**
     * Replaces every colon with an underscore and turns a leading "\\" into "__" plus a separator,
     * then appends the result to root. Example on Windows: root "C:\bk" with "\\srv\share" gives
     * "C:\bk\__\srv\share".
     */
    public static String translatePath(String root, String sResPatht)
	{
		File file = new File(root);
		String tmp = StringUtil.replace(sResPatht, ":", "_");

		if (tmp.startsWith("\\\\") )
		{
			tmp = "__" + File.separator + tmp.substring(2);
		}

		if (!root.endsWith(File.separator))
			root = root + File.separator;
		return root + tmp;
	}

	/**
	 * Needs both the session and the private store open; openSession calls this right after
	 * fetching the store.
	 */
	public synchronized void listUsers()
	{
		String serverAttr = getServerName(sessionPtr.getRef());
		listUser(sessionPtr.getRef(), privateStorePtr.getRef(), serverAttr);
    }

	/**
	 * Expects at least three segments, with the Base64 DN in segment 2; existence means a mailbox
	 * handle could be opened.
	 */
	public boolean isUserExist(String sNodePath)
	{
		String[] folders = StringUtil.split(sNodePath,"\\");
		String exchangeServer = folders[0];
		String userDisplayName = new String(Base64Codec.decode(folders[2]));

		if (getUserMailboxPtr(exchangeServer, userDisplayName) != -1)
		{
			return true;
		}
		else
			return false;
	}

	public void addMAPIUser(String userDN, String displayName)
	{
		addMAPIUser(userDN, displayName, "");
	}

	/**
	 * DNs are upper-cased before storage. Configuration entries are skipped, and for a duplicate
	 * DN the first display name is kept.
	 */
	public void addMAPIUser(String userDN, String displayName, String guid)
	{
		// skip entries whose guid ends with a {xxxx-xxxx-xxxx-xxxx-xxxx} block
		if (guid.matches(".*\\{[0-9A-Za-z]+\\-[0-9A-Za-z]+\\-[0-9A-Za-z]+\\-[0-9A-Za-z]+\\-[0-9A-Za-z]+\\}"))
		{
		    return;
		}
		userDN = userDN.toUpperCase();
		if (userDN.indexOf("CN=CONFIGURATION") == -1)
		{
			if (!userDisplayNames.containsKey(userDN))
				userDisplayNames.put(userDN, displayName);
		}
	}

	/**
	 * Builds one user node per cached DN under the current server name; the cache is not refreshed
	 * here.
	 */
	public synchronized MAPINodes getAllUsers(){
		MAPINodes nodes = new MAPINodes();

		String serverAttr = getServerName(sessionPtr.getRef());

			Set eset = userDisplayNames.entrySet();
			for (Iterator it = eset.iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				String pathName = (String)entry.getKey();
				String displayname = (String) entry.getValue();

				nodes.addMAPIUserNode(serverAttr, displayname, "USER_TYPE", pathName);
			}

		return nodes;
	}

	/**
	 * Returns the cached handle for the DN, or opens one. On failure, all cached mailboxes are
	 * closed and the open is retried once, giving -1 if it fails again. An empty DN returns -1
	 * without any native call, and -1 results are never cached.
	 */
	public synchronized long getUserMailboxPtr(String exchangeServer, String userDisplayname) {
		long userMailboxptr = -1;
		if(!"".equals(userDisplayname)) {
			if(userMailboxPtrs.containsKey(userDisplayname)) {
				Long ptr = (Long)userMailboxPtrs.get(userDisplayname);
				userMailboxptr = ptr.longValue();
			} else {
				try {
					userMailboxptr = openUserMailbox(sessionPtr.getRef(),privateStorePtr.getRef(),exchangeServer,userDisplayname);
				} catch (MSExMessageExpt e) {
					// close the cached mailboxes and try once more
					closeAllUserMailbox();
					try
					{
						userMailboxptr = openUserMailbox(sessionPtr.getRef(),privateStorePtr.getRef(),exchangeServer,userDisplayname);
					}
					catch (MSExMessageExpt e2)
					{
						return -1;
					}
				}
				userMailboxPtrs.put(userDisplayname, new Long(userMailboxptr));
			}
		}
		if (DEBUG) System.out.println("ADD userptr: "+userDisplayname+"-"+userMailboxptr);
		return userMailboxptr;
	}

	/**
	 * Closes every cached native mailbox and empties the cache, so any handle a caller still holds
	 * is invalid and must be fetched again through getUserMailboxPtr.
	 */
	public static void closeAllUserMailbox() {
		Set entrys = userMailboxPtrs.entrySet();
		for (Iterator it = entrys.iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			long ptr = ((Long)entry.getValue()).longValue();
			if (DEBUG)
			{
				String userName = (String)entry.getKey();
				System.out.println("Close userptr: "+userName+"-"+ptr);
			}
			closeUserMailBox(ptr);
		}
		userMailboxPtrs.clear();
	}

	/**
	 * Manual walk of a mailbox tree: it lists a folder, then lists each child up to four levels
	 * down, printing paths and entry IDs before releasing the session.
	 */
	public static void main(String args[]){

		int iTotalCount = 0;
		String sNodePath = "SYSTEMMAILBOX{227BBF3F-49AD-4E90-B3A2-C4ADEA8F30DD}";
		System.out.println("Start");
		try {
			Object obj = null;
			MAPIExMessageBackupManager backupMgr = MAPIExMessageBackupManager.getInstance(true, new EventHandler());
			System.out.println("Test1");
			backupMgr.openDefaultSession();
			System.out.println("Test2");
			MAPINodes aVector = backupMgr.list("mailserver.example\\Mailbox Store\\%2fO%3dEXAMPLE%2dORG%2fOU%3dFIRST+ADMINISTRATIVE+GROUP%2fCN%3dRECIPIENTS%2fCN%3dEUSER\\Inbox\\testing");
			for (int i = 0; i < aVector.size(); i++)
			{
				MAPINodes.MAPINode node = (MAPINodes.MAPINode) aVector.elementAt(i);
				MAPINodes aTreeVector = backupMgr.list(node.getPath());
				System.out.println(" Path: "+node.getPath());
				if (node instanceof MAPINodes.MAPIMailNode)
				{
					MAPINodes.MAPIMailNode mailNode = (MAPINodes.MAPIMailNode)node;
					System.out.println("Path: "+mailNode.getPath());
				}

				for(int jj=0;jj<aTreeVector.size();jj++)
				{
					MAPINodes.MAPINode MAPINode3 = (MAPINodes.MAPINode) aTreeVector.elementAt(jj);
					System.out.println(" type node: "+MAPINode3.getPath());
					if (MAPINode3 instanceof MAPINodes.MAPIMailNode)
					{
						MAPINodes.MAPIMailNode mapiNode = (MAPINodes.MAPIMailNode)MAPINode3;
						System.out.println("[Show]Server: "+mapiNode.getServerName()+" userDN: "+mapiNode.getUserDN()+" subject: "+mapiNode.getSubject());
					}

					MAPINodes aTreeVector2 = backupMgr.list(MAPINode3.getPath());

					for (int jj2 = 0; jj2 < aTreeVector2.size(); jj2++)
					{
						MAPINodes.MAPINode MAPINode2 = (MAPINodes.MAPINode) aTreeVector2.elementAt(jj2);
						System.out.println(" first level folder: "+MAPINode2.getPath());

						MAPINodes aTreeVector3 = backupMgr.list(MAPINode2.getPath());

						for (int jj3 = 0; jj3 < aTreeVector3.size(); jj3++)
						{
							MAPINodes.MAPINode mapiNode2 = (MAPINodes.MAPINode) aTreeVector3.elementAt(jj3);
							System.out.println("second level folder: "+mapiNode2.getPath());
							if (mapiNode2 instanceof MAPINodes.MAPIMailNode)
							{
								MAPINodes.MAPIMailNode mapiNode4 = (MAPINodes.MAPIMailNode)mapiNode2;
								System.out.println("[mapiNode4]Server: "+mapiNode4.getServerName()+" ID: "+mapiNode4.getEntryID());
							}

							if (mapiNode2.isDir()) {
								MAPINodes aTreeVector4 = backupMgr.list(mapiNode2.getPath());
								for (int jj4=0;jj4<aTreeVector4.size();jj4++) {
									MAPINodes.MAPINode mNode = (MAPINodes.MAPINode) aTreeVector4.elementAt(jj4);
									if (mNode instanceof MAPINodes.MAPIMailNode) {
										MAPINodes.MAPIMailNode mailNode = (MAPINodes.MAPIMailNode)mNode;
										System.out.println("[mapiNode5]Server: "+mailNode.getServerName()+" ID: "+mailNode.getEntryID());
										iTotalCount++;
									}
								}
							}
						}
					}
				}
			}
			releaseSession();
		}
		catch (Exception e) {
			System.out.println(e.getMessage());
		}
		System.out.println("End");
	}


	/**
	 * Decodes the Base64 DN and looks it up in the cache; on a miss, the display name from
	 * MAPINodes is stored under the decoded value.
	 */
	public static String getDisplayName(String exchangeEncoded) {
		String displayName = "";
		exchangeEncoded = new String(Base64Codec.decode(exchangeEncoded));
		if(userDisplayNames.containsKey(exchangeEncoded))
			displayName = (String)userDisplayNames.get(exchangeEncoded);
		else {
			 displayName = MAPINodes.getUserDisplayName(exchangeEncoded);
			 userDisplayNames.put(exchangeEncoded, displayName);
		}

		return displayName;
	}

    /**
     * Creates each missing folder level of a path with createFolderWithType. A zero session
     * reference returns at once, and paths with fewer than three segments throw.
     */
    @SneakyThrows
    public synchronized void mkdirs(String sDestFolderPath, String sFolderType) {
		String sTempPath = "";
		long lsession= sessionPtr.getRef();

		if (lsession==0) return ;
		if (DEBUG)  System.out.println("mkdirs " + sDestFolderPath);


		String sValidPath = getValidPath(sDestFolderPath);
		String sUserDN = "";
		String [] sMbxUserToken = StringUtil.split(sDestFolderPath, "\\");
		if (sMbxUserToken.length <3)
				throw new Exception(" Cannot create "+sValidPath);

		String sMZDisplayName = sMbxUserToken[0];
		String sStore = sMbxUserToken[1];
		long lMailBoxPtr = 0;
		String sFolderDesc = "";
		String sBuildingValidPath = "";
		if (DEBUG) System.out.println("[restoration process] sValidPath " + sValidPath + " sDestFolderPath " + sDestFolderPath);
		boolean butSpecialFolder = isNonStandardFolderClass(sFolderType) ? true : false;

		// Public folders are built only when the full path is missing. Every level from segment 2
		// down is created under the level before it, starting at "\IPM_SUBTREE".
		if (sStore.equals("Public Folder Store")) {
			boolean bFolderExist = isFolderExist(sessionPtr.getRef(), publicStorePtr.getRef(), "", 0, sValidPath);
			if (!bFolderExist) {
				String sBasePath = "\\IPM_SUBTREE";
				sTempPath = sBasePath;
				for (int i = 2; i < sMbxUserToken.length; i++) {
					sBasePath = sTempPath;
					sTempPath = (new StringBuffer()).append(sTempPath).append("\\").append(sMbxUserToken[i]).toString();

					// creates the folder below the base path
		     		createFolderWithType(lsession, publicStorePtr.getRef(), "", 0, sBasePath, sMbxUserToken[i], sFolderType);
				}
			}
		} else {
			sBuildingValidPath = "@PR_IPM_SUBTREE_ENTRYID";

			// A three-segment mailbox path names the mailbox root, which already exists.
			if (sMbxUserToken.length == 3) {
				return;
			}

			String sLogonUserEncd = sMbxUserToken[2];
			sUserDN = new String(Base64Codec.decode(sLogonUserEncd));
			sTempPath = sBuildingValidPath;
			lMailBoxPtr = getUserMailboxPtr(sMZDisplayName, sUserDN);
			if (lMailBoxPtr == -1)
				throw new Exception("User not find " + sUserDN);

			for (int j = 3; j < sMbxUserToken.length; j++) {
				sTempPath = (new StringBuffer()).append(sTempPath).append("\\").append(sMbxUserToken[j]).toString();

				if(DEBUG) System.out.println("sTempPath= " + sTempPath + ", sBuildPath= " + sBuildingValidPath);

				if (DEBUG) System.out.println( (new StringBuffer()).append("BuildPath: ").append(sBuildingValidPath).append(" Foldername: ").append(sMbxUserToken[j]).toString());

				// the folder class is only applied to the last folder of the path
				if (butSpecialFolder && (j==sMbxUserToken.length-1))
					sFolderDesc = sFolderType;
	     		// Example: "S\Mailbox Store\U\A\B" with IPF.Contact creates A under
	     		// "@PR_IPM_SUBTREE_ENTRYID" with an empty class, then B under
	     		// "@PR_IPM_SUBTREE_ENTRYID\A" with IPF.Contact. Standard classes leave every level
	     		// with an empty class.
	     		createFolderWithType(lsession, privateStorePtr.getRef(), sUserDN, lMailBoxPtr, sBuildingValidPath, sMbxUserToken[j], sFolderDesc);

	     		if (DEBUG)  System.out.println("Building sDestPath: " + sBuildingValidPath);

	     		// updates the base path to the next path
	     		sBuildingValidPath = sTempPath;
			}
		}
	}

	/**
	 * True for every class except the six standard mail folder classes; isNonStandardFolderClass
	 * applies the same rule.
	 */
	private boolean isUserFolderClass(String folderType)
	{
		return !"IPF.Inbox".equals(folderType) && !"IPF.Outbox".equals(folderType) && !"IPF.SentItems".equals(folderType) && !"IPF.DeletedItems".equals(folderType) && !"IPF.Drafts".equals(folderType) && !"IPF.JunkEmail".equals(folderType);
	}

	/**
	 * Rewrites the top-level mailbox folder (segment 3) to its local name. For a standard class,
	 * the name comes from the folder of that class in the target mailbox and is remembered under
	 * the source name. For other classes, a name remembered earlier is reused. Example: "S\Mailbox
	 * Store\U\Posteingang\X" with IPF.Inbox, where the target's inbox is "Inbox", becomes
	 * "S\Mailbox Store\U\Inbox\X". Paths with fewer than four segments, or outside "Mailbox
	 * Store", are returned as given.
	 */
	public String getRestorePath(String sourcePath, String type)
	{
		String[] path = StringUtil.split(sourcePath, "\\");
		if (path.length < 4) {
			return sourcePath;
		}
		if (path[1].equals("Mailbox Store"))
		{
			String value = path[3];
			String folderName = value;
			String newPath = path[0];
			// Filled only while empty, so restoring into another mailbox needs clearRestoreMap
			// first, or the first mailbox's names are used.
			if (folderNamesByType.isEmpty()) {
				try
				{
					MAPINodes files = list(path[0] + "\\" + path[1] + "\\" + path[2]);
					Iterator iterator = files.iterator();
					while (iterator.hasNext())
					{
						MAPINodes.MAPINode node = (MAPINodes.MAPINode)iterator.next();
						if (node.isDir()) {
							folderNamesByType.put(node.getType(), FileOps.getName(node.getPath()));
						}
					}
				}
				catch (Exception ex)
				{
					System.out.println("Cannot list folder");
				}
			}
			String mappedName = null;
			if (!isUserFolderClass(type))
			{
				mappedName = (String)folderNamesByType.get(type);
				if (mappedName != null) {
					restoredFolderNames.put(value, mappedName);
				}
			}
			else
			{
				// Non-standard subfolders are remapped only if their standard parent was passed
				// through here before them.
				mappedName = (String)restoredFolderNames.get(value);
			}
			if (mappedName != null) {
				folderName = mappedName;
			}
			if (!folderName.equals(value))
			{
				for (int i = 1; i < path.length; ++i) {
					newPath += "\\" + ((i == 3) ? folderName : path[i]);
				}
				return newPath;
			}
		}
		return sourcePath;
	}

	/**
	 * Empties both restore name maps so the next getRestorePath lists the target mailbox again.
	 */
	public void clearRestoreMap()
	{
		folderNamesByType.clear();
		restoredFolderNames.clear();
	}

	/**
	 * These forward to the sink given at construction; a manager built through getInstance() has a
	 * null sink.
	 */
	public void fireInfoEvent(String message)
	{
		eventSink.fireInfoEvent(message);
	}

	public void fireWarnEvent(String message)
	{
		eventSink.fireWarnEvent(message);
	}

	public void fireErrorEvent(String message)
	{
		eventSink.fireErrorEvent(message);
	}

    /**
     * True unless the class is one of the six standard mail folder classes; mkdirs uses this to
     * decide whether the last folder gets an explicit class.
     */
    private boolean isNonStandardFolderClass(String sFolderDesc)
    {
    	if (!("IPF.Inbox".equals(sFolderDesc)
    			|| "IPF.Outbox".equals(sFolderDesc)
    			|| "IPF.SentItems".equals(sFolderDesc)
    			|| "IPF.DeletedItems".equals(sFolderDesc)
    			|| "IPF.Drafts".equals(sFolderDesc)
    			|| "IPF.JunkEmail".equals(sFolderDesc)
    			))	return true;

    	else	return false;
    }
}
