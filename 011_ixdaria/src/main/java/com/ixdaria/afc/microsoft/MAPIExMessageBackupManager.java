/*
 * Lets Java code browse, check, save and restore Exchange mail through a native MAPI library
 * called over JNI, addressing every item by a backslash-separated node path of the form
 * server\store type\encoded user DN\folders. One instance shares a MAPI session, a mailbox
 * (private) store and a public folder store held in static pointers. getInstance sets these up,
 * and releaseSession tears them down in reverse order. Each mailbox operation takes a ticket for
 * the user's opened mailbox from a small cache and passes the session, store and mailbox pointers
 * plus a store-relative path from toValidPath to a native method. It then releases the ticket in a
 * finally block. Local files for saved mail are named under a base directory and checked to stay
 * inside it, and a restore mapping can redirect default folders to same-typed folders of the
 * target mailbox.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.vmhost.AppFlags;
import com.ixdaria.vmhost.Base64Codec2;
import com.ixdaria.vmhost.BackupFileMap;
import com.ixdaria.vmhost.KeyValueEntry;
import com.ixdaria.vmhost.KeyValueMap;
import com.ixdaria.vmhost.KeyValueStore;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Most shared state is static, but synchronized instance methods such as loadSession, list and
 * restoreMessage lock the instance, while getInstance and releaseSession lock the class object, so
 * the two groups do not exclude each other. DEBUG comes from the implemented MAPIConstants
 * interface.
 */
public class MAPIExMessageBackupManager
  implements MAPIConstants
{
  /**
   * Set to true only after System.loadLibrary succeeds and never reset in this class, so the
   * library chosen by the first successful load stays for the life of the JVM.
   */
  public static boolean nativeLibraryLoaded = false;
  /**
   * Loaded when the constructor flag asks for the older library; nativeLibraryName2010 is loaded
   * when the flag is true.
   */
  public static String nativeLibraryName = "MSMailJNI";
  
  public static String nativeLibraryName2010 = "MSMailJNI2010";
  
  /**
   * Created by the first getInstance call and reused by every later call.
   */
  public static MAPIExMessageBackupManager instance = null;
  
  /**
   * True from a successful initialize in loadSession until releaseSession calls releaseMAPI.
   * getInstance treats false as a sign that the session must be loaded again.
   */
  private static boolean mapiInitialized = false;
  
  /**
   * Native handle of the mailbox store; null means not opened. It is released and set to null on a
   * fresh logon and in releaseSession.
   */
  private static MAPIPtr privateStorePtr = null;
  
  /**
   * Native handle of the public folder store, with the same null and release rules as
   * privateStorePtr.
   */
  private static MAPIPtr publicStorePtr = null;
  
  /**
   * Native MAPI session; its getRef value is passed as the first argument to nearly every native
   * call.
   */
  private static MAPIPtr sessionPtr = null;
  
  /**
   * Maps a decoded user DN to the PtrObject of its opened mailbox, and is created with a size
   * argument of 10. put can hand back a swapped-out entry, which cacheUserMailbox must either
   * close or put back.
   */
  private static KeyValueStore userMailboxCache = new KeyValueMap(10);
  
  /**
   * Maps an upper-cased user DN to its display name, filled by addMAPIUser. It feeds the user
   * listing, getAllUsers, isUserExist and getDisplayName. The first display name seen for a DN is
   * kept.
   */
  private static HashMap userDisplayNames = new HashMap();
  
  /**
   * Memo for getDisplayName keyed by the decoded DN, so each DN is looked up only once.
   */
  private static HashMap displayNameCache = new HashMap();
  
  /**
   * Maps a top-level folder name from the source path to the name it was redirected to, recorded
   * by getRestorePath and cleared by clearRestoreMap.
   */
  private static HashMap restoredFolderNames = new HashMap();
  
  /**
   * Maps a folder type to the name of the matching folder at the mailbox root. getRestorePath
   * fills it once, and clearRestoreMap empties it.
   */
  private static HashMap folderNamesByType = new HashMap();
  
  /**
   * Receives the messages passed to fireInfoEvent, fireWarnEvent and fireErrorEvent; setEvent can
   * swap it later.
   */
  private EventHandler eventSink;
  
  /**
   * Checks run in a fixed order: the 64-bit refusal comes first, the native library must load
   * before isExchangeInstalled (itself native) can be called, and only then is the default session
   * opened. Any failure throws, so getInstance leaves instance null and tries again next time.
   */
  private MAPIExMessageBackupManager(final boolean loadExchangeServer2010Dll, final EventHandler eventSink)
    throws MSExMessageExpt
  {
    this.eventSink = eventSink;
    if (AppFlags.is64Bit) {
      throw new MSExMessageExpt.ExchangeFailLoadNativeDll("Mail Level Backup does not support 64 bit Application");
    }
    loadNativeLibrary(loadExchangeServer2010Dll);
    if (!nativeLibraryLoaded) {
      throw new MSExMessageExpt$UnableToLoadLibrary("UnableToLoadLibrary");
    }
    if (!isExchangeInstalled()) {
      throw new MSExMessageExpt$ExchangeNotInstalled("MS Exchange not Found!");
    }
    loadDefaultSession();
  }
  
  /**
   * Loads at most once per JVM. When a library is already loaded the flag is ignored, so a later
   * request for the other library has no effect. Link and security failures are wrapped in
   * UnableToLoadLibrary so callers see one checked type.
   */
  private void loadNativeLibrary(final boolean loadExchangeServer2010Dll)
    throws MSExMessageExpt$UnableToLoadLibrary
  {
    if (nativeLibraryLoaded) {
      return;
    }
    try
    {
      if (loadExchangeServer2010Dll == true) {
        System.loadLibrary(nativeLibraryName2010);
      } else {
        System.loadLibrary(nativeLibraryName);
      }
      nativeLibraryLoaded = true;
    }
    catch (SecurityException ex)
    {
      throw new MSExMessageExpt$UnableToLoadLibrary("[MAPICaller]SecurityException", ex);
    }
    catch (UnsatisfiedLinkError ex)
    {
      throw new MSExMessageExpt$UnableToLoadLibrary("[MAPICaller]UnsatisfiedLinkError", ex);
    }
  }
  
  /**
   * Brings the static state up in dependency order: MAPI initialization, then logon, then the
   * mailbox store, then the user list, then the public store. Each step is skipped when its
   * pointer or flag is already set, so calling this again only fills what is missing.
   */
  private synchronized void loadSession(final String sProfileName, final String sServer)
    throws MSExMessageExpt
  {
    if (DEBUG) {
      System.out.println(new StringBuilder().append(LogUtil.getTimestamp()).append("[MAPIEXMessageBackupManager][loadSession] Load Session - ").append("sProfileName: ").append(sProfileName).append("; ").append("sServer: ").append(sServer).toString());
    }
    if (!mapiInitialized)
    {
      if (DEBUG) {
        System.out.println(new StringBuilder().append(LogUtil.getTimestamp()).append("[MAPIEXMessageBackupManager][loadSession] Initialize MAPI").toString());
      }
      // A failed initialize leaves mapiInitialized false and throws, so no logon is tried without
      // MAPI.
      mapiInitialized = initialize(DEBUG);
      if (!mapiInitialized)
      {
        if (DEBUG) {
          System.out.println(new StringBuilder().append(LogUtil.getTimestamp()).append("[MAPIEXMessageBackupManager][loadSession] Failed to initialize MAPI").toString());
        }
        throw new MSExMessageExpt("Failed to initialize MAPI");
      }
    }
    // A fresh logon makes the old store and mailbox handles stale. Cached mailboxes are closed and
    // both stores released, so the checks below reopen them against the new session.
    if (sessionPtr == null)
    {
      if (DEBUG) {
        System.out.println(new StringBuilder().append(LogUtil.getTimestamp()).append("[MAPIEXMessageBackupManager][loadSession] Logon Session").toString());
      }
      sessionPtr = logonSession(sProfileName, sServer);
      if (sessionPtr == null) {
        throw new MSExMessageExpt("Failed to logon MAPI session");
      }
      if (privateStorePtr != null)
      {
        if (DEBUG) {
          System.out.println(new StringBuilder().append(LogUtil.getTimestamp()).append("[MAPIEXMessageBackupManager][loadSession] Close All Cached User Mailbox").toString());
        }
        closeAllCachedUserMailbox();
        if (DEBUG) {
          System.out.println(new StringBuilder().append(LogUtil.getTimestamp()).append("[MAPIEXMessageBackupManager][loadSession] Release Mailbox Store").toString());
        }
        privateStorePtr.release();
        privateStorePtr = null;
      }
      if (publicStorePtr != null)
      {
        if (DEBUG) {
          System.out.println(new StringBuilder().append(LogUtil.getTimestamp()).append("[MAPIEXMessageBackupManager][loadSession] Release Public Folder Store").toString());
        }
        publicStorePtr.release();
        publicStorePtr = null;
      }
    }
    // listUsers reads privateStorePtr, so it must run after the mailbox store is assigned.
    if (privateStorePtr == null)
    {
      if (DEBUG) {
        System.out.println(new StringBuilder().append(LogUtil.getTimestamp()).append("[MAPIEXMessageBackupManager][loadSession] Load Mailbox Store").toString());
      }
      privateStorePtr = getExchangePrivateStore(sessionPtr.getRef());
      if (DEBUG) {
        System.out.println(new StringBuilder().append(LogUtil.getTimestamp()).append("[MAPIEXMessageBackupManager][loadSession] List All User Mailboxes").toString());
      }
      listUsers();
    }
    if (publicStorePtr == null)
    {
      if (DEBUG) {
        System.out.println(new StringBuilder().append(LogUtil.getTimestamp()).append("[MAPIEXMessageBackupManager][loadSession] Load Public Folder Store").toString());
      }
      publicStorePtr = getExchangePublicStore(sessionPtr.getRef());
    }
  }
  
  /**
   * Logs on with a fixed profile name, using the upper-cased local host name as the server.
   */
  private synchronized void loadDefaultSession()
    throws MSExMessageExpt
  {
    loadSession("Online Backup Manager", AppFlags.getHostName().toUpperCase());
  }
  
  /**
   * Calls the native initialize directly and does not update mapiInitialized.
   */
  public boolean initMapi()
  {
    return initialize(DEBUG);
  }
  
  /**
   * Calls releaseMAPI directly and does not update mapiInitialized or release any session, store
   * or mailbox handle.
   */
  public boolean uninitMapi()
  {
    return releaseMAPI();
  }
  
  /**
   * Tears down in the reverse of loadSession: cached mailboxes first, then both stores, then the
   * session. Each pointer is set to null so a later loadSession reopens it.
   */
  public static synchronized void releaseSession()
  {
    try
    {
      if (DEBUG) {
        System.out.println(new StringBuilder().append(LogUtil.getTimestamp()).append("[MAPIEXMessageBackupManager][releaseSession] Close ALL cached User Mailbox").toString());
      }
      closeAllCachedUserMailbox();
      if (privateStorePtr != null)
      {
        if (DEBUG) {
          System.out.println(new StringBuilder().append(LogUtil.getTimestamp()).append("[MAPIEXMessageBackupManager][releaseSession] Release Mailbox Store").toString());
        }
        privateStorePtr.release();
        privateStorePtr = null;
      }
      if (publicStorePtr != null)
      {
        if (DEBUG) {
          System.out.println(new StringBuilder().append(LogUtil.getTimestamp()).append("[MAPIEXMessageBackupManager][releaseSession] Release Public Folder Store").toString());
        }
        publicStorePtr.release();
        publicStorePtr = null;
      }
      if (sessionPtr != null)
      {
        if (DEBUG) {
          System.out.println(new StringBuilder().append(LogUtil.getTimestamp()).append("[MAPIEXMessageBackupManager][releaseSession] Release Session").toString());
        }
        releaseResources(sessionPtr.getRef());
        sessionPtr = null;
      }
    }
    finally
    {
      // Runs in finally so MAPI is released and the flag cleared even if closing a mailbox or
      // store throws. The flag being false makes getInstance reload the session next time.
      if (mapiInitialized)
      {
        if (DEBUG) {
          System.out.println(new StringBuilder().append(LogUtil.getTimestamp()).append("[MAPIEXMessageBackupManager][releaseSession] Release MAPI").toString());
        }
        releaseMAPI();
        mapiInitialized = false;
      }
    }
  }
  
  /**
   * Borrows the user's mailbox pointer through a ticket for the native save. The ticket is
   * released in finally, so a failing native call does not leave the cached mailbox marked as in
   * use.
   */
  public void saveToMessage(final long lPrivateSession, final long lMDB, final String sServer, final String sUserDN, final String sPath, final PT_BINARY entryid, final String sSaveFileName)
  {
    final MAPIExMessageBackupManager$PtrTicket userMailboxPtrTicket = getUserMailboxTicket(sServer, sUserDN);
    try
    {
      saveToMessage(lPrivateSession, lMDB, sUserDN, userMailboxPtrTicket.getPtr(), toValidPath(sPath), entryid.getCB(), entryid.getLPB(), sSaveFileName);
    }
    finally
    {
      userMailboxPtrTicket.release();
    }
  }
  
  public void savePublicToMessage(final long lPrivateSession, final long lPublicMDB, final String serverName, final String sPath, final PT_BINARY entryid, final String sSaveFileName)
  {
    // The public store needs no user mailbox, so an empty DN and a 0 mailbox pointer are passed;
    // serverName takes no part in the call.
    saveToMessage(lPrivateSession, lPublicMDB, "", 0L, toValidPath(sPath), entryid.getCB(), entryid.getLPB(), sSaveFileName);
  }
  
  /**
   * Dispatches on the second path segment, e.g. "S\Mailbox Store\<encoded DN>\Inbox" or "S\Public
   * Folder Store\Folder". Paths with fewer than two segments, or an unknown store type, throw
   * MSExMessageExpt.
   */
  public void saveToMessage(final String sSourcePath, final PT_BINARY entryid, final String sSaveFileName)
    throws MSExMessageExpt
  {
    final String[] path = StringUtil.split(sSourcePath, "\\");
    if (path.length > 1)
    {
      if ("Mailbox Store".equals(path[1])) {
        // The third segment holds the user DN encoded with Base64Codec2, and it is decoded here
        // before the mailbox is looked up.
        saveToMessage(sessionPtr.getRef(), privateStorePtr.getRef(), path[0], new String(Base64Codec2.decode(path[2])), sSourcePath, entryid, sSaveFileName);
      } else if ("Public Folder Store".equals(path[1])) {
        savePublicToMessage(sessionPtr.getRef(), publicStorePtr.getRef(), path[0], sSourcePath, entryid, sSaveFileName);
      } else {
        throw new MSExMessageExpt("[MAPIExMessageBackupManager] invalid path syntax");
      }
    } else {
      throw new MSExMessageExpt("[MAPIExMessageBackupManager] invalid path syntax");
    }
  }
  
  /**
   * Builds "<sPathToSave>\<encoded name>.msg" from sSaveFileName encoded with Base64Codec2, saves
   * the message there and returns that path.
   */
  public String saveToMessage(final String sSourcePath, final PT_BINARY entryid, final String sPathToSave, final String sSaveFileName)
    throws MSExMessageExpt
  {
    String sPOISafeFileName = Base64Codec2.encode(sSaveFileName);
    // The length test uses the original name, but the cut is applied to the encoded text. A
    // 130-character name yields an encoded name cut to its first 127 characters; a 100-character
    // name keeps its whole encoded form.
    if (sSaveFileName.length() > 128) {
      sPOISafeFileName = sPOISafeFileName.substring(0, 127);
    }
    final String sFullSavePath = new StringBuilder().append(sPathToSave).append("\\").append(sPOISafeFileName).append(".msg").toString();
    saveToMessage(sSourcePath, entryid, sFullSavePath);
    return sFullSavePath;
  }
  
  public String saveToMessage(final String sSourcePath, final String sEntryId, final String sPathToSave, final String sSaveFileName)
    throws MSExMessageExpt
  {
    // Turns the entry ID string into a PT_BINARY and delegates to the PT_BINARY overload.
    return saveToMessage(sSourcePath, new PT_BINARY(sEntryId), sPathToSave, sSaveFileName);
  }
  
  /**
   * Mirrors the mail's display path under basePath (via translatePath), creates the folders if
   * missing and saves the message there, named after the subject.
   */
  public File getMailLocalCopyFile(final String basePath, final String sMailPath, final String sEntryID, final String sMailSubject)
    throws MSExMessageExpt
  {
    final String sDisplayPath = MAPINodes.getDisplayPath(sMailPath);
    final String translatedFullPath = translatePath(basePath, sDisplayPath);
    final File folder = new File(translatedFullPath);
    if (!folder.exists()) {
      folder.mkdirs();
    }
    String sFileName;
    // Subjects longer than 128 characters keep only their first 127 characters; shorter ones are
    // used whole.
    if (sMailSubject.length() > 128) {
      sFileName = sMailSubject.substring(0, 127);
    } else {
      sFileName = sMailSubject;
    }
    // checkWithin throws IllegalArgumentException if the subject, for example one holding "..",
    // would resolve outside the translated folder.
    final String mailFilePath = checkWithin(translatedFullPath, new StringBuilder().append(translatedFullPath).append(File.separator).append(sFileName).toString());
    saveToMessage(sMailPath, new PT_BINARY(sEntryID), mailFilePath);
    return new File(mailFilePath);
  }
  
  /**
   * Restores with an empty subject.
   */
  public synchronized void restoreMessage(final String sDestinationPath, final String sMessageFilePath)
  {
    restoreMessage(sDestinationPath, sMessageFilePath, "");
  }
  
  @SneakyThrows
  public synchronized void restoreMessage(final String sDestinationPath, final String sMessageFilePath, final String subject)
  {
    if (DEBUG) {
      System.out.println("[restoreMessage] Start");
    }
    final long lPrivateSession = sessionPtr.getRef();
    if (DEBUG) {
      System.out.println(new StringBuilder().append("lsession: ").append(lPrivateSession).toString());
    }
    if (lPrivateSession != 0L)
    {
      final String sValidPath = toValidPath(sDestinationPath);
      final String[] path = StringUtil.split(sDestinationPath, "\\");
      if (path.length < 3) {
        throw new Exception(new StringBuilder().append(" Cannot create ").append(sValidPath).toString());
      }
      final String serverName = path[0];
      final String sMailType = path[1];
      // A missing destination folder chain is created first, with "IPF.Note" as the class of the
      // last folder.
      if (!isFolderExist(sDestinationPath)) {
        mkdirs(sDestinationPath, "IPF.Note");
      }
      // Any store type other than "Public Folder Store" is treated as a mailbox path, whose third
      // segment is decoded as the user DN.
      if (sMailType.equals("Public Folder Store")) {
        restoreMessageWithSubject(lPrivateSession, publicStorePtr.getRef(), "", 0L, sValidPath, sMessageFilePath, subject);
      } else {
        final String sUserDN = new String(Base64Codec2.decode(path[2]));
        final MAPIExMessageBackupManager$PtrTicket userMailboxPtrTicket = getUserMailboxTicket(serverName, sUserDN);
        try
        {
          final long lMailBoxPtr = userMailboxPtrTicket.getPtr();
          if (DEBUG) {
            System.out.println(new StringBuilder().append("User: ").append(sUserDN).append(" lMailBoxPtr ").append(lMailBoxPtr).append(" mdbPtr.getRef()").append(privateStorePtr.getRef()).append(" ").append(sValidPath).append(" ").append(sMessageFilePath).toString());
          }
          restoreMessageWithSubject(lPrivateSession, privateStorePtr.getRef(), sUserDN, lMailBoxPtr, sValidPath, sMessageFilePath, subject);
        }
        finally
        {
          userMailboxPtrTicket.release();
        }
      }
    }
  }
  
  /**
   * Constructs the singleton on first use. If the instance exists but releaseSession has since run
   * (mapiInitialized is false), the default session is loaded again. The flag and eventSink passed
   * on later calls are ignored; use setEvent to change the sink.
   */
  public static synchronized MAPIExMessageBackupManager getInstance(final boolean loadExchangeServer2010Dll, final EventHandler eventSink)
    throws MSExMessageExpt
  {
    if (instance == null) {
      instance = new MAPIExMessageBackupManager(loadExchangeServer2010Dll, eventSink);
    } else if (!mapiInitialized) {
      instance.loadDefaultSession();
    }
    return instance;
  }
  
  // Maps "server\store\..." paths to the store-relative path expected by the native layer.
  private String toValidPath(final String sPath)
  {
    // Examples: "S\Public Folder Store" gives "IPM_SUBTREE"; "S\Public Folder Store\A\B" gives
    // "IPM_SUBTREE\A\B"; "S\Mailbox Store\U" gives "@PR_IPM_SUBTREE_ENTRYID"; "S\Mailbox
    // Store\U\Inbox\X" gives "@PR_IPM_SUBTREE_ENTRYID\Inbox\X".
    final String[] validPath = StringUtil.split(sPath, "\\");
    if (validPath.length > 1)
    {
      if ("Public Folder Store".equals(validPath[1]))
      {
        if (validPath.length == 2) {
          return "IPM_SUBTREE";
        }
        // Cuts the text through the first two backslashes, dropping the server and store segments
        // and keeping the rest as written.
        final String sSubstringPath = sPath.substring(sPath.indexOf("\\") + 1, sPath.length());
        final String sSubFolderPath = sSubstringPath.substring(sSubstringPath.indexOf("\\") + 1, sSubstringPath.length());
        return new StringBuilder().append("IPM_SUBTREE\\").append(sSubFolderPath).toString();
      }
      if ("Mailbox Store".equals(validPath[1]))
      {
        if (validPath.length == 3) {
          return "@PR_IPM_SUBTREE_ENTRYID";
        }
        if (validPath.length > 3)
        {
          // Three successive cuts drop the server, store and user DN segments.
          String sSubstringPath = sPath.substring(sPath.indexOf("\\") + 1, sPath.length());
          sSubstringPath = sSubstringPath.substring(sSubstringPath.indexOf("\\") + 1, sSubstringPath.length());
          sSubstringPath = sSubstringPath.substring(sSubstringPath.indexOf("\\") + 1, sSubstringPath.length());
          final String sSubFolderPath = sSubstringPath;
          return new StringBuilder().append("@PR_IPM_SUBTREE_ENTRYID\\").append(sSubFolderPath).toString();
        }
      }
    }
    // Single-segment paths, unknown store types and "S\Mailbox Store" with only two segments come
    // back unchanged.
    return sPath;
  }
  
  /**
   * Checks a message by entry ID in the folder named by sNode. The final native flag is true for
   * the public store and false for a mailbox. Any other store type returns false.
   */
  public boolean isMessageExist(final String sNode, final String sEntryID)
  {
    final String[] validPath = StringUtil.split(sNode, "\\");
    final String serverName = validPath[0];
    final String sMailType = validPath[1];
    final PT_BINARY entryid = new PT_BINARY(sEntryID);
    if (sMailType.equals("Public Folder Store")) {
      return isMAPIMessageObjectExist(sessionPtr.getRef(), publicStorePtr.getRef(), "", 0L, toValidPath(sNode), entryid.getCB(), entryid.getLPB(), true);
    }
    if (sMailType.equals("Mailbox Store"))
    {
      final String sUserDN = new String(Base64Codec2.decode(validPath[2]));
      final MAPIExMessageBackupManager$PtrTicket userMailboxPtrTicket = getUserMailboxTicket(serverName, sUserDN);
      try
      {
        return isMAPIMessageObjectExist(sessionPtr.getRef(), privateStorePtr.getRef(), sUserDN, userMailboxPtrTicket.getPtr(), toValidPath(sNode), entryid.getCB(), entryid.getLPB(), false);
      }
      finally
      {
        userMailboxPtrTicket.release();
      }
    }
    return false;
  }
  
  /**
   * Returns plain child nodes of sNode; listBDB does the same but builds the node list with a
   * backup map and setting.
   */
  public synchronized MAPINodes list(final String sNode)
  {
    return listNodes(sNode, new MAPINodes());
  }
  
  public synchronized MAPINodes listBDB(final String sNode, final BackupFileMap bdb, final MAPIExMessageBackupManager$BackupSetting backupSetting)
  {
    return listNodes(sNode, new MAPINodes(bdb, backupSetting));
  }
  
  /**
   * Decides by path depth what to list. "" gives the server node, and one segment gives the store
   * type nodes. Public store: two segments list the IPM_SUBTREE root, deeper paths list that
   * folder. Mailbox store: two segments list known users, three the mailbox root, deeper paths
   * that folder. Native listing calls add their results to nodes.
   */
  @SneakyThrows
  private MAPINodes listNodes(final String sNode, final MAPINodes nodes)
  {
    if (DEBUG)
    {
      System.out.println(new StringBuilder().append("List: ").append(sNode).toString());
      System.out.println(new StringBuilder().append("Public Store ptr ").append(publicStorePtr).toString());
      System.out.println(new StringBuilder().append("Private Store ptr ").append(privateStorePtr).toString());
    }
    // Opens a missing store against the current session before any branch needs it.
    if (privateStorePtr == null) {
      privateStorePtr = getExchangePrivateStore(sessionPtr.getRef());
    }
    if (publicStorePtr == null) {
      publicStorePtr = getExchangePublicStore(sessionPtr.getRef());
    }
    if (sNode.equals(""))
    {
      final String serverName = getServerName(sessionPtr.getRef());
      nodes.addMAPINode(serverName, serverName, "SERVER_TYPE", true);
      return nodes;
    }
    final String[] path = StringUtil.split(sNode, "\\");
    if (path.length == 1)
    {
      nodes.addMAPITypeNode(path[0]);
      return nodes;
    }
    final String serverName = path[0];
    final String sMailType = path[1];
    if (sMailType.equals("Public Folder Store"))
    {
      // A public store reference of 0 means the store could not be opened, so the listing stops
      // with a checked exception.
      if (publicStorePtr.getRef() == 0L) {
        throw new Exception(new StringBuilder().append("Cannot Load ").append(sNode).toString());
      }
      if (path.length == 2)
      {
        listPublicFolder(nodes, sessionPtr.getRef(), publicStorePtr.getRef(), "IPM_SUBTREE", serverName, false);
      }
      else
      {
        final String sValidPath = toValidPath(sNode);
        if (DEBUG) {
          System.out.println(new StringBuilder().append("sValidPath: ").append(sValidPath).toString());
        }
        // The last native argument is false at the first folder level (three segments) and true
        // deeper down.
        listPublicFolder(nodes, sessionPtr.getRef(), publicStorePtr.getRef(), sValidPath, serverName, path.length != 3);
      }
      return nodes;
    }
    if (sMailType.equals("Mailbox Store"))
    {
      if (privateStorePtr == null) {
        loadDefaultSession();
      }
      if (path.length == 2)
      {
        // The user list comes from userDisplayNames filled when the session loaded, not from a
        // fresh native query.
        final Set entries = this.userDisplayNames.entrySet();
        final Iterator iter = entries.iterator();
        while (iter.hasNext())
        {
          final Map.Entry entry = (Map.Entry)iter.next();
          final String sUserDN = (String)entry.getKey();
          nodes.addMAPIUserNode(serverName, (String)entry.getValue(), "USER_TYPE", sUserDN);
        }
        return nodes;
      }
      final String sUserDN = new String(Base64Codec2.decode(path[2]));
      final MAPIExMessageBackupManager$PtrTicket userMailboxPtrTicket = getUserMailboxTicket(serverName, sUserDN);
      try
      {
        if (path.length == 3)
        {
          if (DEBUG) {
            System.out.println("Level 3 Private Store");
          }
          listFolder(nodes, sessionPtr.getRef(), privateStorePtr.getRef(), "@PR_IPM_SUBTREE_ENTRYID", sUserDN, userMailboxPtrTicket.getPtr(), serverName, false);
        }
        else
        {
          final String sValidPath = toValidPath(sNode);
          if (DEBUG) {
            System.out.println(new StringBuilder().append("sValidPath: ").append(sValidPath).toString());
          }
          // The last native argument is false for a top-level mailbox folder (four segments) and
          // true deeper down.
          listFolder(nodes, sessionPtr.getRef(), privateStorePtr.getRef(), sValidPath, sUserDN, userMailboxPtrTicket.getPtr(), serverName, path.length != 4);
        }
      }
      finally
      {
        userMailboxPtrTicket.release();
      }
    }
    return nodes;
  }
  
  /**
   * Existence depends on depth. One segment must match the session's server name or
   * ServerNotFoundExpt is thrown; two segments (a store) always exist. At three segments the
   * public store asks the native layer, and a mailbox must belong to a known user or
   * UserNotFoundExpt is thrown. Deeper paths ask the native layer.
   */
  @SneakyThrows
  public boolean isFolderExist(final String sNode)
  {
    final String[] path = StringUtil.split(sNode, "\\");
    if (path.length == 1)
    {
      final String serverName = path[0];
      if (serverName.equals(getServerName(sessionPtr.getRef()))) {
        return true;
      }
      throw new MSExMessageExpt.ServerNotFoundExpt(new StringBuilder().append("Server \"").append(serverName).append("\" not found ").toString());
    }
    if (path.length == 2) {
      return true;
    }
    if (path.length == 3)
    {
      final String sMailType = path[1];
      if (sMailType.equals("Public Folder Store"))
      {
        final String sValidPath = toValidPath(sNode);
        return isFolderExist(sessionPtr.getRef(), publicStorePtr.getRef(), "", 0L, sValidPath);
      }
      if (sMailType.equals("Mailbox Store"))
      {
        final String sUserDN = new String(Base64Codec2.decode(path[2]));
        // The lookup key is built from StringUtil.join over the path from index 2, followed by the
        // decoded DN; isUserExist then compares its third segment with the keys of
        // userDisplayNames.
        if (!isUserExist(new StringBuilder().append(StringUtil.join(path, "\\", 2)).append("\\").append(sUserDN).toString())) {
          throw new MSExMessageExpt.UserNotFoundExpt(new StringBuilder().append("Mailbox Not Available - ").append(sUserDN).append("(").append(path[2]).append(")").toString());
        }
        return true;
      }
    }
    // Reached for paths of four or more segments, and for three-segment paths whose store type is
    // neither of the two known ones.
    final String serverName = path[0];
    final String sMailType = path[1];
    if (sMailType.equals("Public Folder Store"))
    {
      final String sValidPath = toValidPath(sNode);
      return isFolderExist(sessionPtr.getRef(), publicStorePtr.getRef(), "", 0L, sValidPath);
    }
    if (sMailType.equals("Mailbox Store"))
    {
      final String sUserDN = new String(Base64Codec2.decode(path[2]));
      final String sValidPath = toValidPath(sNode);
      final MAPIExMessageBackupManager$PtrTicket userMailboxPtrTicket = getUserMailboxTicket(serverName, sUserDN);
      try
      {
        return isFolderExist(sessionPtr.getRef(), privateStorePtr.getRef(), sUserDN, userMailboxPtrTicket.getPtr(), sValidPath);
      }
      finally
      {
        userMailboxPtrTicket.release();
      }
    }
    return false;
  }
  
  /**
   * Creates sFolderName under the folder at sDomain. Paths under three segments throw, and store
   * types other than the two known ones do nothing.
   */
  @SneakyThrows
  public void createFolder(final String sDomain, final String sFolderName)
  {
    final String[] path = StringUtil.split(sDomain, "\\");
    if (path.length < 3) {
      throw new Exception(new StringBuilder().append("Cannot create ").append(sFolderName).toString());
    }
    final String serverName = path[0];
    final String sMailType = path[1];
    if (sMailType.equals("Public Folder Store"))
    {
      final String sValidPath = toValidPath(sDomain);
      createFolder(sessionPtr.getRef(), publicStorePtr.getRef(), "", 0L, sValidPath, sFolderName);
    }
    else if (sMailType.equals("Mailbox Store"))
    {
      final String sUserDN = new String(Base64Codec2.decode(path[2]));
      String sValidPath;
      // At the mailbox root the store-relative parent is given with a leading backslash; deeper
      // parents come from toValidPath.
      if (path.length == 3) {
        sValidPath = "\\@PR_IPM_SUBTREE_ENTRYID";
      } else {
        sValidPath = toValidPath(sDomain);
      }
      final MAPIExMessageBackupManager$PtrTicket userMailboxPtrTicket = getUserMailboxTicket(serverName, sUserDN);
      try
      {
        createFolder(sessionPtr.getRef(), privateStorePtr.getRef(), sUserDN, userMailboxPtrTicket.getPtr(), sValidPath, sFolderName);
      }
      finally
      {
        userMailboxPtrTicket.release();
      }
    }
  }
  
  /**
   * Returns "<local folder>\<name>.msg" for the first name not already taken, where the local
   * folder mirrors sParentPath under basePath and is created if missing. When zipped is set, taken
   * names are checked with ".msg.zip", but the returned path still ends in ".msg".
   */
  public String BuildFileName(final String basePath, final String sParentPath, final String sSubject, final boolean zipped)
  {
    final String sZipExt = ".zip";
    String sFileName;
    if (sSubject.length() > 128) {
      // Subjects over 128 characters are cut to their first 127; a subject that is empty after
      // trimming becomes "No Subject".
      sFileName = sSubject.substring(0, 127);
    } else {
      sFileName = sSubject;
    }
    String sTmpFileName = sFileName.trim();
    if ("".equals(sTmpFileName)) {
      sTmpFileName = "No Subject";
    }
    final String fullLocalPath = translatePath(basePath, MAPINodes.getDisplayPath(sParentPath));
    final File dir = new File(fullLocalPath);
    if (!dir.exists()) {
      dir.mkdirs();
    }
    // Dots become underscores, so "a.b" gives "a_b".
    sTmpFileName = sTmpFileName.replace('.', '_');
    final String fileWithPath = checkWithin(fullLocalPath, new StringBuilder().append(fullLocalPath).append(File.separator).append(sTmpFileName).toString());
    // Find the first numeric suffix whose file does not exist yet
    int suffix = 0;
    while (true)
    {
      final String candidatePath = (suffix == 0) ? fileWithPath : (fileWithPath + "_" + suffix);
      final File candidate = zipped ? new File(candidatePath + ".msg" + sZipExt) : new File(candidatePath + ".msg");
      if (!candidate.exists()) {
        break;
      }
      ++suffix;
    }
    // Example: if "a_b.msg" and "a_b_1.msg" exist but "a_b_2.msg" does not, the loop stops at
    // suffix 2 and "…\a_b_2.msg" is returned.
    return ((suffix == 0) ? fileWithPath : (fileWithPath + "_" + suffix)) + ".msg";
  }
  
  /**
   * Maps a node display path to a local path under basePath. Colons become underscores, and a
   * leading double backslash becomes "__" plus a separator, so "\\srv\a:b" gives
   * "<base>\__\srv\a_b". The result must pass checkWithin.
   */
  public static String translatePath(final String basePath, final String nodePath)
  {
    String newPath = StringUtil.replace(nodePath, ":", "_");
    if (newPath.startsWith("\\\\")) {
      newPath = "__" + File.separator + newPath.substring(2);
    }
    return checkWithin(basePath, (basePath.endsWith(File.separator) ? basePath : (basePath + File.separator)) + newPath);
  }
  
  /**
   * Returns path unchanged only if its canonical form equals the canonical base or lies below it.
   * Otherwise it throws IllegalArgumentException, as it also does when either path cannot be
   * resolved. Example: base "C:\out" rejects "C:\out\..\x", which resolves to "C:\x".
   */
  private static String checkWithin(final String basePath, final String path)
  {
    final String prefix = basePath.endsWith(File.separator) ? basePath : (basePath + File.separator);
    try
    {
      final String base = new File(prefix).getCanonicalPath();
      final String target = new File(path).getCanonicalPath();
      // A separator is appended to the base before the prefix test so "C:\out2" does not count as
      // inside "C:\out".
      if (target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : (base + File.separator))) {
        return path;
      }
    }
    catch (IOException ex)
    {
      throw new IllegalArgumentException("Cannot resolve path " + path, ex);
    }
    throw new IllegalArgumentException("Path " + path + " is outside of " + basePath);
  }
  
  /**
   * Needs at least three segments. The third segment is compared exactly, with no decoding,
   * against the upper-cased DN keys in userDisplayNames.
   */
  public boolean isUserExist(final String sUserNode)
  {
    final String[] path = StringUtil.split(sUserNode, "\\");
    if (path.length < 3) {
      return false;
    }
    final String serverName = path[0];
    final String sUserDN = path[2];
    final Set entries = this.userDisplayNames.entrySet();
    final Iterator iter = entries.iterator();
    while (iter.hasNext())
    {
      final Map.Entry entry = (Map.Entry)iter.next();
      final String userdn = (String)entry.getKey();
      final String displayname = (String)entry.getValue();
      if (userdn.equals(sUserDN)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Asks the native layer to list the mailbox store's users; needs sessionPtr and privateStorePtr
   * set, as loadSession guarantees.
   */
  public synchronized void listUsers()
  {
    final String serverName = getServerName(sessionPtr.getRef());
    listUser(sessionPtr.getRef(), privateStorePtr.getRef(), serverName);
  }
  
  /**
   * Passes an empty full DN, which never matches the filter below, so the user is always
   * considered.
   */
  public void addMAPIUser(final String sMailDN, final String sDisplayName)
  {
    addMAPIUser(sMailDN, sDisplayName, "");
  }
  
  public void addMAPIUser(final String sMailDN, final String sDisplayName, final String sFullLegDN)
  {
    // Skips users whose full DN ends in a brace-wrapped group of five hyphen-separated
    // alphanumeric parts.
    if (sFullLegDN.matches(".*\\{[0-9A-Za-z]+\\-[0-9A-Za-z]+\\-[0-9A-Za-z]+\\-[0-9A-Za-z]+\\-[0-9A-Za-z]+\\}")) {
      return;
    }
    final String userDN = sMailDN.toUpperCase();
    // DNs are stored upper-cased. Those holding "CN=CONFIGURATION" are dropped, and a DN already
    // present keeps its first display name.
    if (userDN.indexOf("CN=CONFIGURATION") == -1) if (!this.userDisplayNames.containsKey(userDN)) {
      this.userDisplayNames.put(userDN, sDisplayName);
    }
  }
  
  /**
   * Returns one user node per entry of userDisplayNames, labelled with the session's current
   * server name.
   */
  public synchronized MAPINodes getAllUsers()
  {
    final MAPINodes nodes = new MAPINodes();
    final String serverName = getServerName(sessionPtr.getRef());
    final Set<Map.Entry> entries = this.userDisplayNames.entrySet();
    for (final Map.Entry entry : entries)
    {
      final String sUserDN = (String)entry.getKey();
      nodes.addMAPIUserNode(serverName, (String)entry.getValue(), "USER_TYPE", sUserDN);
    }
    return nodes;
  }
  
  /**
   * Returns a ticket for the user's opened mailbox, opening it and adding it to the cache on a
   * miss. An empty DN (the public store case) yields a ticket around a null PtrObject. Callers
   * must release every ticket, as the callers here do in finally blocks.
   */
  @SneakyThrows
  private synchronized MAPIExMessageBackupManager$PtrTicket getUserMailboxTicket(final String sServerName, final String sUserDN)
  {
    if (DEBUG) {
      System.out.println(new StringBuilder().append(LogUtil.getTimestamp()).append("[MAPIExMessageBackupManager][getUserMailboxPtrTicket] Get ticket for User Mailbox - ").append("sServerName: ").append(sServerName != null ? sServerName : "null").append("; ").append("sUserDN: ").append(sUserDN != null ? sUserDN : "null").toString());
    }
    MAPIExMessageBackupManager$PtrObject ptrObj = null;
    if (!"".equals(sUserDN))
    {
      final Object obj = MAPIExMessageBackupManager.userMailboxCache.get(sUserDN);
      if (obj != null)
      {
        ptrObj = (MAPIExMessageBackupManager$PtrObject)obj;
        if (DEBUG) {
          System.out.println(new StringBuilder().append(LogUtil.getTimestamp()).append("[MAPIExMessageBackupManager][getUserMailboxPtrTicket] ").append("User Mailbox (").append(sUserDN).append(") Ptr Object found in cache - ").append("Ptr: ").append(ptrObj.getPtr()).toString());
        }
      }
      else
      {
        long lNewUserPtr = -1L;
        try
        {
          // The native call can raise MSExMessageExpt without declaring it
          if (false) {
            throw (MSExMessageExpt) null;
          }
          if (DEBUG) {
            System.out.println(new StringBuilder().append(LogUtil.getTimestamp()).append("[MAPIExMessageBackupManager][getUserMailboxPtrTicket] ").append("1st try to open User Mailbox (").append(sUserDN).append(")").toString());
          }
          // A failure of this first open falls to the catch, which frees one unused cached mailbox
          // and tries exactly once more. If the second open also throws, the exception reaches the
          // caller.
          lNewUserPtr = openUserMailbox(sessionPtr.getRef(), privateStorePtr.getRef(), sServerName, sUserDN);
        }
        catch (MSExMessageExpt e)
        {
          if (DEBUG)
          {
            e.printStackTrace();
            System.out.println(new StringBuilder().append(LogUtil.getTimestamp()).append("[MAPIExMessageBackupManager][getUserMailboxPtrTicket] ").append("Cannot open User Mailbox (").append(sUserDN).append(") in 1st try, ").append("attempt to close one not-in-use user mailbox and try again.").toString());
          }
          closeCachedUserMailboxes(1);
          if (DEBUG) {
            System.out.println(new StringBuilder().append(LogUtil.getTimestamp()).append("[MAPIExMessageBackupManager][getUserMailboxPtrTicket] ").append("2nd try to open User Mailbox (").append(sUserDN).append(")").toString());
          }
          lNewUserPtr = openUserMailbox(sessionPtr.getRef(), privateStorePtr.getRef(), sServerName, sUserDN);
        }
        // The native open reports an unavailable mailbox as -1, which becomes UserNotFoundExpt and
        // is never cached.
        if (lNewUserPtr == -1L) {
          throw new MSExMessageExpt.UserNotFoundExpt(new StringBuilder().append("Mailbox Not Available - ").append(sUserDN).toString());
        }
        ptrObj = new MAPIExMessageBackupManager$PtrObject(this, lNewUserPtr);
        // Caching may close or reshuffle other entries, but not this one, since the ticket taken
        // next refers to this PtrObject.
        cacheUserMailbox(sUserDN, ptrObj);
      }
    }
    final MAPIExMessageBackupManager$PtrTicket ticket = new MAPIExMessageBackupManager$PtrTicket(this, ptrObj);
    if (DEBUG) {
      System.out.println(new StringBuilder().append(LogUtil.getTimestamp()).append("[MAPIExMessageBackupManager][getUserMailboxPtrTicket] ").append("Return ticket (ID: ").append(ticket.id).append(") for User Mailbox (").append(sUserDN).append(").").toString());
    }
    return ticket;
  }
  
  /**
   * Adds the new mailbox and deals with any entry the cache swaps out. The first unused
   * swapped-out entry is closed and the loop stops. An entry still in use is put back, which may
   * swap out another, and this repeats until put returns null.
   */
  private void cacheUserMailbox(final String sUserDN, final MAPIExMessageBackupManager$PtrObject ptrObj)
  {
    if (DEBUG) {
      System.out.println(new StringBuilder().append(LogUtil.getTimestamp()).append("[MAPIExMessageBackupManager][cacheUserMailbox] Cache User Mailbox - ").append("sUserDN: ").append((sUserDN != null) ? sUserDN : "null").append("; ").append("Ptr: ").append((ptrObj != null) ? ptrObj.getPtr() : "null").toString());
    }
    // Null or empty DNs are not cached; the caller still gets a ticket for the object.
    if (sUserDN == null || "".equals(sUserDN)) {
      return;
    }
    String sSwappedOutUserDN;
    MAPIExMessageBackupManager$PtrObject swappedPtr;
    // Putting into the bounded cache may swap out another entry; in-use entries are put back
    for (KeyValueEntry swappedObj = MAPIExMessageBackupManager.userMailboxCache.put(sUserDN, ptrObj); swappedObj != null; swappedObj = MAPIExMessageBackupManager.userMailboxCache.put(sSwappedOutUserDN, swappedPtr))
    {
      sSwappedOutUserDN = (String)swappedObj.getKey();
      swappedPtr = (MAPIExMessageBackupManager$PtrObject)swappedObj.getValue();
      if (DEBUG) {
        System.out.println(new StringBuilder().append(LogUtil.getTimestamp()).append("[MAPIExMessageBackupManager][cacheUserMailbox] Swapped Out User Mailbox - ").append("sUserDN: ").append((sSwappedOutUserDN != null) ? sSwappedOutUserDN : "null").append("; ").append("Ptr: ").append((swappedPtr != null) ? swappedPtr.getPtr() : "null").toString());
      }
      if (!swappedPtr.isInUse())
      {
        closeUserMailboxPtr(sSwappedOutUserDN, swappedPtr.getPtr());
        break;
      }
      // If the entry swapped out is the one just added and it is in use, the loop pauses one
      // second before putting it back so its users can finish.
      if (sUserDN.equals(sSwappedOutUserDN))
      {
        if (DEBUG) {
          System.out.println(new StringBuilder().append(LogUtil.getTimestamp()).append("[MAPIExMessageBackupManager][cacheUserMailbox] Going to sleep 1000 ms. ").append("Reason: sUserDN.equals(sSwappedOutUserDN)").toString());
        }
        new Sleeper().sleep(1000L);
      }
      if (DEBUG) {
        System.out.println(new StringBuilder().append(LogUtil.getTimestamp()).append("[MAPIExMessageBackupManager][cacheUserMailbox] ").append("Swapped Out User Mailbox is in use, put it back to cache - ").append("sUserDN: ").append((sSwappedOutUserDN != null) ? sSwappedOutUserDN : "null").append("; ").append("Ptr: ").append((swappedPtr != null) ? swappedPtr.getPtr() : "null").toString());
      }
    }
  }
  
  // Closes up to iCount not-in-use cached mailboxes (-1 means all), waiting for in-use ones.
  private static void closeCachedUserMailboxes(final int iCount)
  {
    // Example: with iCount 2 and a cache of three where only one entry is unused, the first pass
    // closes one entry, sleeps one second, then recurses with 1. With -1 it keeps passing and
    // sleeping until the cache is empty.
    final int iCacheSize = MAPIExMessageBackupManager.userMailboxCache.size();
    if (DEBUG) {
      System.out.println(new StringBuilder().append(LogUtil.getTimestamp()).append("[MAPIExMessageBackupManager][closeCachedUserMailbox] ").append("Close Count: ").append((iCount == -1) ? "ALL" : Integer.valueOf(iCount)).append("; ").append("Cache Size: ").append(iCacheSize).toString());
    }
    // An empty cache, or a count of 0 or below other than -1, closes nothing.
    if (iCacheSize == 0 || (iCount != -1 && iCount <= 0))
    {
      if (DEBUG) {
        System.out.println(new StringBuilder().append(LogUtil.getTimestamp()).append("[MAPIExMessageBackupManager][closeCachedUserMailbox] RETURN! ").append("Reason: iCacheSize == 0 || (iCount != -1 && iCount <= 0)").toString());
      }
      return;
    }
    int iClosedCount = 0;
    final Iterator iter = MAPIExMessageBackupManager.userMailboxCache.iterator();
    while (iter.hasNext())
    {
      final KeyValueEntry kvEntry = (KeyValueEntry)iter.next();
      final String sUserDN = (String)kvEntry.getKey();
      final MAPIExMessageBackupManager$PtrObject ptrObj = (MAPIExMessageBackupManager$PtrObject)kvEntry.getValue();
      if (!ptrObj.isInUse())
      {
        // The entry is removed through the iterator before its native handle is closed, so the
        // cache never holds a closed pointer.
        iter.remove();
        closeUserMailboxPtr(sUserDN, ptrObj.getPtr());
        ++iClosedCount;
        if (DEBUG) {
          System.out.println(new StringBuilder().append(LogUtil.getTimestamp()).append("[MAPIExMessageBackupManager][closeCachedUserMailbox] Closed User Mailbox - ").append("sUserDN: ").append(sUserDN).append("; Ptr: ").append(ptrObj.getPtr()).append("; ").append("Closed Count: ").append(iClosedCount).toString());
        }
        if (iCount != -1 && iCount == iClosedCount)
        {
          if (DEBUG) {
            System.out.println(new StringBuilder().append(LogUtil.getTimestamp()).append("[MAPIExMessageBackupManager][closeCachedUserMailbox] ").append("Completed (").append((iCount == -1) ? "ALL" : Integer.valueOf(iCount)).append(")! ").append("Reason: iCount != -1 && iCount == iClosedCount").toString());
          }
          return;
        }
        continue;
      }
    }
    // Mailboxes still in use are waited for. The method sleeps and retries with the number still
    // to close, and it blocks until they are released.
    if (MAPIExMessageBackupManager.userMailboxCache.size() > 0 && (iCount == -1 || iCount > iClosedCount))
    {
      if (DEBUG) {
        System.out.println(new StringBuilder().append(LogUtil.getTimestamp()).append("[MAPIExMessageBackupManager][closeCachedUserMailbox] Going to sleep 1000 ms.").toString());
      }
      new Sleeper().sleep(1000L);
      closeCachedUserMailboxes((iCount == -1) ? -1 : (iCount - iClosedCount));
    }
    if (DEBUG) {
      System.out.println(new StringBuilder().append(LogUtil.getTimestamp()).append("[MAPIExMessageBackupManager][closeCachedUserMailbox] ").append("Completed (").append((iCount == -1) ? "ALL" : Integer.valueOf(iCount)).append(")! ").append("Reason: EOM; Cache Size: ").append(MAPIExMessageBackupManager.userMailboxCache.size()).toString());
    }
  }
  
  /**
   * Closes every cached mailbox, waiting for in-use ones. loadSession and releaseSession call it
   * before releasing the mailbox store.
   */
  public static void closeAllCachedUserMailbox()
  {
    closeCachedUserMailboxes(-1);
  }
  
  /**
   * Logs, then closes the native mailbox handle; the caller must already have taken it out of the
   * cache.
   */
  private static void closeUserMailboxPtr(final String sUserDN, final long lUserMailboxPtr)
  {
    if (DEBUG) {
      System.out.println(new StringBuilder().append(LogUtil.getTimestamp()).append("[MAPIExMessageBackupManager][closeUserMailbox] Close User Mailbox - ").append("sUserDN: ").append(sUserDN).append("; Ptr: ").append(lUserMailboxPtr).toString());
    }
    closeUserMailBox(lUserMailboxPtr);
  }
  
  /**
   * Manual test driver: lists a fixed mailbox folder and walks up to four further levels with
   * list, printing paths, and counting mail nodes at the deepest level. It releases the session at
   * the end and prints any exception's message.
   */
  public static void main(final String[] args)
  {
    int userMailBoxCount = 0;
    final String path = "SYSTEMMAILBOX{227BBF3F-49AD-4E90-B3A2-C4ADEA8F30DD}";
    System.out.println("Start");
    try
    {
      final MAPINodes nl1 = null;
      final MAPIExMessageBackupManager mm = getInstance(true, new EventHandler());
      System.out.println("Test1");
      System.out.println("Test2");
      final MAPINodes nodes = mm.list("mailhost.example\\Mailbox Store\\%2fO%3dEXAMPLE%2dORG%2fOU%3dFIRST+ADMINISTRATIVE+GROUP%2fCN%3dRECIPIENTS%2fCN%3dTESTUSER\\Inbox\\testing");
      for (int i = 0; i < nodes.size(); ++i)
      {
        final MAPINodes.MAPINode node = (MAPINodes.MAPINode)nodes.elementAt(i);
        final MAPINodes nodes2 = mm.list(node.getPath());
        System.out.println(new StringBuilder().append(" Path: ").append(node.getPath()).toString());
        if (node instanceof MAPINodes.MAPIMailNode)
        {
          final MAPINodes.MAPIMailNode mapiNode1 = (MAPINodes.MAPIMailNode)node;
          System.out.println(new StringBuilder().append("Path: ").append(mapiNode1.getPath()).toString());
        }
        for (int j = 0; j < nodes2.size(); ++j)
        {
          final MAPINodes.MAPINode node2 = (MAPINodes.MAPINode)nodes2.elementAt(j);
          System.out.println(new StringBuilder().append(" type node: ").append(node2.getPath()).toString());
          if (node2 instanceof MAPINodes.MAPIMailNode)
          {
            final MAPINodes.MAPIMailNode mapiNode2 = (MAPINodes.MAPIMailNode)node2;
            System.out.println(new StringBuilder().append("[Show]Server: ").append(mapiNode2.getServerName()).append(" userDN: ").append(mapiNode2.getUserDN()).append(" subject: ").append(mapiNode2.getSubject()).toString());
          }
          final MAPINodes nodes3 = mm.list(node2.getPath());
          for (int k = 0; k < nodes3.size(); ++k)
          {
            final MAPINodes.MAPINode node3 = (MAPINodes.MAPINode)nodes3.elementAt(k);
            System.out.println(new StringBuilder().append(" first level folder: ").append(node3.getPath()).toString());
            final MAPINodes nodes4 = mm.list(node3.getPath());
            for (int l = 0; l < nodes4.size(); ++l)
            {
              final MAPINodes.MAPINode node4 = (MAPINodes.MAPINode)nodes4.elementAt(l);
              System.out.println(new StringBuilder().append("second level folder: ").append(node4.getPath()).toString());
              if (node4 instanceof MAPINodes.MAPIMailNode)
              {
                final MAPINodes.MAPIMailNode mapiNode3 = (MAPINodes.MAPIMailNode)node4;
                System.out.println(new StringBuilder().append("[mapiNode4]Server: ").append(mapiNode3.getServerName()).append(" ID: ").append(mapiNode3.getEntryID()).toString());
              }
              if (node4.isDir())
              {
                final MAPINodes nodes5 = mm.list(node4.getPath());
                for (int m = 0; m < nodes5.size(); ++m)
                {
                  final MAPINodes.MAPINode node5 = (MAPINodes.MAPINode)nodes5.elementAt(m);
                  if (node5 instanceof MAPINodes.MAPIMailNode)
                  {
                    final MAPINodes.MAPIMailNode mapiNode4 = (MAPINodes.MAPIMailNode)node5;
                    System.out.println(new StringBuilder().append("[mapiNode5]Server: ").append(mapiNode4.getServerName()).append(" ID: ").append(mapiNode4.getEntryID()).toString());
                    ++userMailBoxCount;
                  }
                }
              }
            }
          }
        }
      }
      releaseSession();
    }
    catch (Exception e)
    {
      System.out.println(e.getMessage());
    }
    System.out.println("End");
  }
  
  /**
   * Takes the Base64Codec2-encoded DN, decodes it and returns its display name. It tries the memo
   * cache, then userDisplayNames, then MAPINodes.getUserDisplayName, and stores the result for the
   * next call.
   */
  public static String getDisplayName(final String sUserDN)
  {
    final String userDN = new String(Base64Codec2.decode(sUserDN));
    if (MAPIExMessageBackupManager.displayNameCache.containsKey(userDN)) {
      return (String)MAPIExMessageBackupManager.displayNameCache.get(userDN);
    }
    String displayname;
    if (MAPIExMessageBackupManager.userDisplayNames.containsKey(userDN)) {
      displayname = (String)MAPIExMessageBackupManager.userDisplayNames.get(userDN);
    } else {
      displayname = MAPINodes.getUserDisplayName(userDN);
    }
    MAPIExMessageBackupManager.displayNameCache.put(userDN, displayname);
    return displayname;
  }
  
  /**
   * Creates the folder chain top-down. It recurses on the parent path until isFolderExist reports
   * true, which at the latest is the two-segment store level, then creates each missing level on
   * the way back. Intermediate folders get an empty type; only the last one gets folderType.
   */
  public synchronized void mkdirs(final String path, final String folderType)
  {
    if (DEBUG) {
      System.out.println(new StringBuilder().append("mkdirs ").append(path).toString());
    }
    final String parentPath = FileOps.getParent(path);
    if (!isFolderExist(parentPath)) {
      mkdirs(parentPath, "");
    }
    ensureFolderExists(path, folderType);
  }
  
  /**
   * Returns true when the folder already exists or is created. It returns false for paths under
   * three segments and for the mailbox root level, where no folder can be made. No folder is
   * created when the session reference is 0.
   */
  private boolean ensureFolderExists(final String sDestFolderPath, final String folderType)
  {
    if (isFolderExist(sDestFolderPath)) {
      return true;
    }
    final long lSession = sessionPtr.getRef();
    if (lSession != 0L)
    {
      if (DEBUG) {
        System.out.println(new StringBuilder().append("mkdir ").append(sDestFolderPath).toString());
      }
      final String sValidPath = toValidPath(sDestFolderPath);
      final String[] path = StringUtil.split(sDestFolderPath, "\\");
      if (path.length < 3) {
        return false;
      }
      final String serverName = path[0];
      final String sMailType = path[1];
      String sFolderClass = "";
      if (DEBUG) {
        System.out.println(new StringBuilder().append("[restoration process] sValidPath ").append(sValidPath).append(" sDestFolderPath ").append(sDestFolderPath).toString());
      }
      // Default folder classes such as "IPF.Inbox" are replaced by an empty class for mailbox
      // folders; any other type is passed through.
      if (isUserFolderClass(folderType)) {
        sFolderClass = folderType;
      }
      // The store-relative path is split into the parent to create in and the new folder's name,
      // e.g. "@PR_IPM_SUBTREE_ENTRYID\A\B" into "@PR_IPM_SUBTREE_ENTRYID\A" and "B".
      final String sParentPath = FileOps.getParent(sValidPath);
      final String sFolder = FileOps.getName(sValidPath);
      if (DEBUG) {
        System.out.println(new StringBuilder().append("sParentPath: ").append(sParentPath).append(" Foldername: ").append(sFolder).toString());
      }
      if (sMailType.equals("Public Folder Store")) {
        // The public store receives folderType as given, without the default-class filtering
        // applied to mailboxes.
        createFolderWithType(lSession, publicStorePtr.getRef(), "", 0L, sParentPath, sFolder, folderType);
      } else {
        if (path.length == 3) {
          return false;
        }
        final String sUserDN = new String(Base64Codec2.decode(path[2]));
        final MAPIExMessageBackupManager$PtrTicket userMailboxPtrTicket = getUserMailboxTicket(serverName, sUserDN);
        try
        {
          createFolderWithType(lSession, privateStorePtr.getRef(), sUserDN, userMailboxPtrTicket.getPtr(), sParentPath, sFolder, sFolderClass);
        }
        finally
        {
          userMailboxPtrTicket.release();
        }
      }
    }
    return true;
  }
  
  /**
   * The fire*Event methods pass the message straight to the current eventSink.
   */
  public void fireInfoEvent(final String sMessage)
  {
    this.eventSink.fireInfoEvent(sMessage);
  }
  
  public void fireWarnEvent(final String sMessage)
  {
    this.eventSink.fireWarnEvent(sMessage);
  }
  
  public void fireErrorEvent(final String sMessage)
  {
    this.eventSink.fireErrorEvent(sMessage);
  }
  
  /**
   * False for the six default mailbox folder classes listed and true for every other value,
   * including "" and "IPF.Note".
   */
  private boolean isUserFolderClass(final String folderType)
  {
    return !"IPF.Inbox".equals(folderType) && !"IPF.Outbox".equals(folderType) && !"IPF.SentItems".equals(folderType) && !"IPF.DeletedItems".equals(folderType) && !"IPF.Drafts".equals(folderType) && !"IPF.JunkEmail".equals(folderType);
  }
  
  /**
   * Rewrites the top-level folder (fourth segment) of a mailbox path so default folders land in
   * the target mailbox's folder of the same type. Paths under four segments, or outside the
   * mailbox store, come back unchanged.
   */
  public String getRestorePath(final String sourcePath, final String type)
  {
    final String[] path = StringUtil.split(sourcePath, "\\");
    if (path.length < 4) {
      return sourcePath;
    }
    if (path[1].equals("Mailbox Store"))
    {
      final String value = path[3];
      String folderName = value;
      String newPath = path[0];
      // The type-to-name map is built once, by listing the mailbox root of the first path seen and
      // recording each folder node's type and name. If listing fails the map stays empty, and the
      // listing is tried again on the next call.
      if (MAPIExMessageBackupManager.folderNamesByType.isEmpty()) {
        try
        {
          final MAPINodes files = list(path[0] + "\\" + path[1] + "\\" + path[2]);
          final Iterator iterator = files.iterator();
          while (iterator.hasNext())
          {
            final MAPINodes.MAPINode node = (MAPINodes.MAPINode)iterator.next();
            if (node.isDir()) {
              MAPIExMessageBackupManager.folderNamesByType.put(node.getType(), FileOps.getName(node.getPath()));
            }
          }
        }
        catch (Exception ex)
        {
          System.out.println("Cannot list folder");
        }
      }
      String mappedName = null;
      // For a default type the target name comes from the type map and is remembered for the
      // source folder name. Other types reuse that remembered name, so children follow their
      // renamed default parent. Example: "S\Mailbox Store\U\Old\X" with type "IPF.Inbox", where
      // the root's IPF.Inbox folder is "Inbox", gives "S\Mailbox Store\U\Inbox\X".
      if (!isUserFolderClass(type))
      {
        mappedName = (String)MAPIExMessageBackupManager.folderNamesByType.get(type);
        if (mappedName != null) {
          MAPIExMessageBackupManager.restoredFolderNames.put(value, mappedName);
        }
      }
      else
      {
        mappedName = (String)MAPIExMessageBackupManager.restoredFolderNames.get(value);
      }
      if (mappedName != null) {
        folderName = mappedName;
      }
      // The path is rebuilt segment by segment with only index 3 replaced, and only when the name
      // actually changed.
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
   * Clears both restore maps so the next getRestorePath lists the mailbox root again, e.g. before
   * restoring into another mailbox.
   */
  public void clearRestoreMap()
  {
    MAPIExMessageBackupManager.folderNamesByType.clear();
    MAPIExMessageBackupManager.restoredFolderNames.clear();
  }
  
  /**
   * Replaces the sink used by the fire*Event methods.
   */
  public void setEvent(final EventHandler eventSink)
  {
    this.eventSink = eventSink;
  }
  
  /**
   * Called with the session, mailbox store, server name and decoded user DN; returns the mailbox
   * handle, or -1 when the mailbox is not available.
   */
  public native long openUserMailbox(final long p0, final long p1, final String p2, final String p3);
  
  /**
   * Returns null when logon fails, which loadSession turns into MSExMessageExpt.
   */
  private native MAPIPtr logonSession(final String p0, final String p1);
  
  private static native boolean releaseResources(final long p0);
  
  public native void createProfileWithIProfAdmin(final String p0, final String p1, final String p2);
  
  private native MAPIPtr getExchangePrivateStore(final long p0);
  
  private native MAPIPtr getExchangePublicStore(final long p0);
  
  /**
   * Adds the folders and messages under the given store-relative path to the supplied MAPINodes.
   */
  private native void listPublicFolder(final MAPINodes p0, final long p1, final long p2, final String p3, final String p4, final boolean p5);
  
  private native void listFolder(final MAPINodes p0, final long p1, final long p2, final String p3, final String p4, final long p5, final String p6, final boolean p7);
  
  private native void listUser(final long p0, final long p1, final String p2);
  
  public native String getServerName(final long p0);
  
  public static native boolean initialize(final boolean p0);
  
  /**
   * Arguments as passed by the callers: session, store, user DN ("" for the public store), mailbox
   * handle (0 for the public store), store-relative path, entry ID length and bytes, and output
   * file path.
   */
  public native void saveToMessage(final long p0, final long p1, final String p2, final long p3, final String p4, final int p5, final byte[] p6, final String p7);
  
  public native boolean isFolderExist(final long p0, final long p1, final String p2, final long p3, final String p4);
  
  public native void createFolder(final long p0, final long p1, final String p2, final long p3, final String p4, final String p5);
  
  public native void restoreMessage(final long p0, final long p1, final String p2, final long p3, final String p4, final String p5);
  
  public native boolean compareEntryIDs(final long p0, final int p1, final byte[] p2, final int p3, final byte[] p4);
  
  /**
   * Parses both entry ID strings into PT_BINARY and lets the native layer compare them within the
   * current session.
   */
  public boolean compareTwoEntryIDs(final String sEntryID1, final String sEntryID2)
  {
    final PT_BINARY pTBinEntryID1 = new PT_BINARY(sEntryID1);
    final PT_BINARY pTBinEntryID2 = new PT_BINARY(sEntryID2);
    return compareEntryIDs(MAPIExMessageBackupManager.sessionPtr.getRef(), pTBinEntryID1.getCB(), pTBinEntryID1.getLPB(), pTBinEntryID2.getCB(), pTBinEntryID2.getLPB());
  }
  
  /**
   * Closes one handle returned by openUserMailbox; closeUserMailboxPtr is the only caller here.
   */
  private static native boolean closeUserMailBox(final long p0);
  
  public static native void release(final long p0);
  
  public static native boolean isExchangeInstalled();
  
  /**
   * The final flag is true for public store lookups and false for mailbox lookups, as
   * isMessageExist passes it.
   */
  public static native boolean isMAPIMessageObjectExist(final long p0, final long p1, final String p2, final long p3, final String p4, final int p5, final byte[] p6, final boolean p7);
  
  public native boolean isUserExist(final long p0, final long p1, final String p2, final String p3);
  
  public static native boolean releaseMAPI();
  
  public static native void releaseStore(final long p0);
  
  public native void createFolderWithType(final long p0, final long p1, final String p2, final long p3, final String p4, final String p5, final String p6);
  
  /**
   * Restores the message file into the store-relative folder. The subject argument comes from
   * restoreMessage and may be empty.
   */
  public native void restoreMessageWithSubject(final long p0, final long p1, final String p2, final long p3, final String p4, final String p5, final String p6);
}
