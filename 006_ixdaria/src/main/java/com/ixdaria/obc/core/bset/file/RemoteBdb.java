/*
 * Keeps a local Berkeley index of a backup set's current files and hands out iterators over it.
 * getBdb opens the index on first use; if the file is missing or empty, rebuildBdb fills it,
 * either by downloading a prepared index or, when a rebuild is required, by parsing the server's
 * Current file tree XML into the same directory and prefix. A corrupt index is deleted and rebuilt
 * from the tree once. openBackupIterator wraps a folder query in a reader chosen by backup type,
 * and events raised while reading pass through eventQueue to LogEventForwarder and then to
 * backupSetEvent.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.LogBackupEvent;
import com.ixdaria.afc.event.TemplateEvent;
import com.ixdaria.afc.event.UtilEventListener;
import com.ixdaria.afc.event.UtilEventQueue;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.InputStreamWrapper;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.backup.BackupSetException;
import com.ixdaria.backup.IndexInterruptedException;
import com.ixdaria.backup.BackupFileSetValidator;
import com.ixdaria.backup.QueryOptions;
import com.ixdaria.backup.FinishableIterator;
import com.ixdaria.backup.DeltaFileIterator;
import com.ixdaria.backup.FullFileIterator;
import com.ixdaria.backup.CurrentFileIterator;
import com.ixdaria.backup.ExchangeServerIterator;
import com.ixdaria.backup.SqlServerIterator;
import com.ixdaria.backup.WindowsVirtualizationIterator;
import com.ixdaria.backup.MySqlIterator;
import com.ixdaria.backup.OracleIterator;
import com.ixdaria.backup.BackupFolderLocator;
import com.ixdaria.backup.SystemStateIterator;
import com.ixdaria.backup.VMwareIterator;
import com.ixdaria.backup.WindowsSystemBackupIterator;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.AppLog;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.backup.BackupFileIterator2;
import com.ixdaria.backup.BackupOptions2;
import com.ixdaria.backup.BerkeleyIndexDatabase;
import com.ixdaria.backup.ExchangeDatabaseRestore;
import com.ixdaria.backup.SqlServerBackupHelper;
import com.ixdaria.backup.MSVMBackupHelper;
import com.ixdaria.backup.BdbDownloadRequest;
import com.ixdaria.backup.FileTreeRequest;
import com.ixdaria.backup.BackupSet;
import com.ixdaria.backup.BackupSetConnection;
import com.ixdaria.backup.RemoteBackupFileSetValidator;
import com.ixdaria.backup.ProcessHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Comparator;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RemoteBdb
{
  /**
   * Read once when the class loads; when true, every getBdb call also syncs the open index.
   */
  public static boolean printEnabled = "true"
    .equalsIgnoreCase(System.getProperty("com.ixdaria.obc.RemoteBDB.print"));
  
  /**
   * When true, every instance starts with rebuildRequired set, so the index is always rebuilt from
   * the file tree instead of downloaded.
   */
  public static boolean forceRebuild = "true"
    .equalsIgnoreCase(System.getProperty("com.ixdaria.obc.RemoteBDB.forceRebuild"));
  
  /**
   * Built in the field initializer with this; it only reads backupSetEvent when an event arrives,
   * which happens after the constructor has set that field.
   */
  private UtilEventListener logListener = new LogEventForwarder(this);

  private static Comparator reverseNameComparator = new ReverseNameComparator();
 
  private static Comparator treeNodeComparator = new TreeNodeComparator();

  public AppContext core;
  public BackupSet backupSource;
  protected String remoteName = null;
  protected boolean closed = false;
  /**
   * Volatile so that a cancel made from another thread is seen by a running download, parse or
   * retry loop.
   */
  protected volatile boolean cancelled = false;
  protected File bdbDir, bdbFile;
  /**
   * Opened lazily by getBdb. openBackupIterator, syncBdb and isBdbOpen all use this field, so
   * getBdb or initBdb must run before them.
   */
  protected BerkeleyIndexDatabase bdb = null;
  /**
   * Incremented by each completed rebuildBdb; once it is above zero, a failure to open the index
   * is thrown instead of starting another rebuild.
   */
  protected int rebuildCount = 0;
  protected BackupSetEvent backupSetEvent;
  protected ObcRes obcRes;
  protected UtilEventQueue eventQueue = new UtilEventQueue();
  private String serverHost, serverName;
  private static final boolean printOutEnabled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.file.RemoteBDB.printout"));
  
  /**
   * Holds the last file name recorded through setLastXmlFile during parsing; it is appended, with
   * lastXmlDir, to parse error messages.
   */
  private String lastXmlFile = "";
  private String lastXmlDir = "";
  /**
   * Makes rebuildBdb parse the file tree instead of downloading; it also makes downloadBdb delete
   * the file and return without copying.
   */
  private boolean rebuildRequired = false;
  protected BackupFolderLocator nodeFilter = null;
  
  // loaded lazily by name
  static Class backupFileKeyClass, backupFileClass; 

  private Sleeper sleeper = new Sleeper();

  public RemoteBdb(AppContext ctx, BackupSet source, String dir,
      BackupSetEvent be)
  {
    this.core = ctx;
    BackupSetConnection bscon = core.getConnection();
    this.serverHost = bscon.getServerHost();
    this.serverName = bscon.getServerName();
    this.backupSource = source;

    this.bdbDir = new File(dir);
    // Example: with the default prefix the index file is Remote.bdb inside dir; subclasses change
    // the name by overriding getFilePrefix.
    this.bdbFile = new File(bdbDir, getFilePrefix() + ".bdb");
    this.backupSetEvent = be;
    this.obcRes = AppContext.getObcRes();
    
    eventQueue.addListener(logListener);
    
    if (forceRebuild)
    {
      rebuildRequired = true;
    }
  }
  
  protected String getFilePrefix()
  {
    return "Remote";
  }
  
  /**
   * Deletes any existing index file, then, unless a rebuild is required, copies the server's index
   * stream into it in 4 KB chunks. A null stream leaves no file behind. A cancel stops the copy
   * and keeps whatever was written so far, and both streams are closed on every exit from the
   * copy.
   */
  public void downloadBdb() throws IOException
  {
    // Always start from a fresh file
    if (FileOps.exists(bdbFile))
    {
      FileOps.delete(bdbFile);
    }
    
    if (rebuildRequired)
    {
      return;
    }
    
    byte[] buf = new byte[4096];

    OutputStream output = null;

    InputStream is = openRemoteStream();
    if (is == null) return;

    try
    {
      if (printOutEnabled) System.out.println(toString() + " loadRemoteBDB mkdirs " + bdbDir.getAbsolutePath());
      FileOps.mkdirs(bdbDir, true);
      output = new FileOutputStream(bdbFile);
      int len;
      while (! cancelled && (len = is.read(buf)) != -1)
        output.write(buf, 0, len);
    }
    finally
    {
      if (is != null) is.close();
      if (output != null) output.close();
    }
  }

  public synchronized BerkeleyIndexDatabase getBdb()
      throws IOException, ParserConfigurationException, SAXException
  {
    if (printOutEnabled) System.out.println(toString() + " getBDB");
    // Only the first call opens the index; later calls return the cached handle.
    if (bdb == null)
    {
      if (!bdbFile.exists() || bdbFile.length() == 0)
      {
        rebuildBdb();
      }
      try
      {
        // The key and value classes are loaded by name on first use and kept in the static fields
        // for later opens.
        bdb = new BerkeleyIndexDatabase(
          null, bdbDir, getFilePrefix(),
          backupFileKeyClass == null ? (backupFileKeyClass = loadClass("com.ixdaria.obc.ac"))
              : backupFileKeyClass,
          backupFileClass == null ? (backupFileClass = loadClass("com.ixdaria.obc.U"))
              : backupFileClass,
          false, true , "rw",
          0x10000080,
          512, (short)128, 320, (byte)9, 12, 12, 2147483647, -2147483648
        );
        //Verify if BDB is corrupted.
        bdb.iterator().hasNext();
      }
      catch (Exception e)
      {
        // On failure with no completed rebuild yet, the handle is closed, the file is deleted and
        // rebuildRequired is set, and the recursive call then rebuilds from the file tree and
        // opens the index again. A second failure is rethrown, and so is a failure right after a
        // download, because the download already counted as a rebuild.
        if (rebuildCount > 0)
        {
          throw e;
        }
        
        if (bdb != null)
        {
          bdb.close();
        }
        
        FileOps.delete(bdbFile);
        
        bdb = null;
        rebuildRequired = true;
        getBdb();
      }
    }
    
    // sync when the print property is set
    if (printEnabled)
    {
      syncBdb();
    }
  
    return bdb;
  }

  /**
   * Queries the Current view of bdb for the folder and wraps the result in a reader that reports
   * through eventQueue.
   */
  public FinishableIterator openBackupIterator(String folder)
      throws BackupSetException
  {
    BackupFileIterator2 bfi = createBackupIterator(folder);
    FinishableIterator fit = createBackupReader(eventQueue, bfi,
                                                folder);

    return fit;
  }

  protected BackupFileIterator2 createBackupIterator(String folder)
    throws BackupSetException
  {
    return BackupFolderLocator.locate(bdb, "Current",
        folder, new QueryOptions(), "");
  }

  /**
   * Removes the forwarder first, so later queue events are no longer turned into backup set logs,
   * then flushes and closes any open index.
   */
  public void close()
  {
    eventQueue.removeListener(logListener);
    
    if (bdb != null)
    {
      bdb.flush();
      bdb.close();
    }
  }
  
  public String toString()
  {
    return "[RemoteBDB] BDB Filename: " + bdbFile.getName();
  }

  /**
   * Sets the flag that the download, parse and retry loops check, and wakes the retry sleep so a
   * pending 15-minute wait ends early.
   */
  public void cancel()
  {
    cancelled = true;
    sleeper.wakeUp();
  }
  
    public void initBdb() throws IOException, ParserConfigurationException,
  SAXException
  {
  if (printOutEnabled) System.out.println(toString() + " initAllBDB");
  getBdb();
  }
  
  /*
   * Rebuild the BDB from the server's file tree, or download it.
   */

  protected void rebuildBdb() 
    throws IOException, ParserConfigurationException, SAXException
  {  
    if (printOutEnabled) System.out.println(toString() + " ReBuild BDB");
    
    // On the rebuild path, the rebuild is announced and then the Current file tree is fetched and
    // parsed, with retries on failure.
    if (rebuildRequired)
    {
      String msgBase = obcRes.getMessage("BS_REBUILD_INDEX");
      String msgBs = obcRes.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", msgBase);
      backupSetEvent.fireLogInfoEvent(msgBs);
      LogBackupEvent logEntry = new LogBackupEvent();
                 logEntry.message = msgBs;
                 logEntry.detail = "";
                 logEntry.code = -1;
               backupSetEvent.fireLogBackupEvent(logEntry);
      backupSetEvent.fireLogInfoEvent(msgBs);
      backupSetEvent.fireLogLocalInfoEvent(msgBs);      
      
      int maxAttempts = 5;
      // With maxAttempts at 5, i runs from 0 to 5: six attempts, with a sleep before each of the
      // five retries, and the exception from the sixth attempt is thrown. A cancel returns before
      // rebuildCount is incremented.
      for (int i = 0;; i++)
      {
        if (cancelled) return;
        if (i > 0)
        {
          // 5 times 3 times 60 times 1000 is 900000 ms, the same 900 seconds named in the retry
          // message below.
          sleeper.sleep(maxAttempts * 3 * 60 * 1000); // 15 minutes
        }
        if (cancelled) return;
        try
        {
          InputStream stream = openCurrentStream();
          try
          {
            parseTree(stream);
          }
          finally
          {
            stream.close();
          }
          // Only a parse that returns normally leaves the loop, and the stream is closed either
          // way.
          break;
        }
        catch (Exception e)
        {
          if (i == maxAttempts) throw e;
          msgBs = obcRes.getMessage(
                  "BS_RETRY_BLOCK", new Long(900L));
          backupSetEvent.fireLogInfoEvent(msgBs);
          backupSetEvent.fireLogServerInfoEvent(msgBs);
          backupSetEvent.fireLogInfoEvent(e.getMessage());
          backupSetEvent.fireLogServerInfoEvent(e.getMessage());
        }
      }
      // msgBs still holds the rebuild message if no retry happened, or the last retry message
      // otherwise.
      msgBs = obcRes.getMessage("BS_GENERAL_MSG", msgBs,
          obcRes.getMessage("BS_COMPLETE"));
      logEntry.message = msgBs;
      logEntry.detail = "";
      logEntry.code = -1;
      backupSetEvent.fireLogBackupEvent(logEntry);
      backupSetEvent.fireLogInfoEvent(msgBs);
      backupSetEvent.fireLogLocalInfoEvent(msgBs);
    }
    else
    {
      downloadBdb();
    }
    // Counted on both the download path and the rebuild path, which limits getBdb to one recovery
    // rebuild.
    rebuildCount++;
  }

  /**
   * Starts the server request for the prepared index through ProcessHelper and buffers its stream;
   * downloadBdb copies from this stream.
   */
  protected InputStream openRemoteStream()
      throws BackupSetException, IndexInterruptedException
  {
    BackupSetConnection bscon = core.getConnection();

    String serverHost = bscon.getServerHost();
    String serverName = bscon.getServerName();

    BackupOptions2 backupOptions = new BackupOptions2();
    
    BdbDownloadRequest request = new BdbDownloadRequest(
        serverHost, serverName, backupSource.getSessionId(),
        backupOptions.getOptions(), core);
    
    ProcessHelper helper = new ProcessHelper(request, backupSetEvent);
    InputStream is = helper.getInputStream();

    return new BufferedInputStream(is);
  }

  
  /**
   * Chooses the reader wrapper by exact backup type string, and unknown types get the validator
   * itself. filterFolder stays empty except for Exchange Server, SQL Server and Windows
   * Virtualization, where a database or machine path narrows the validator to that folder.
   */
  private FinishableIterator createBackupReader(UtilEventQueue eventQueue,
      Iterator iterator, String folder)
  {
    String filterFolder = "";
    if ("Lotus Domino".equals(backupSource.getBackupType()))
    {
      BackupFileSetValidator bfsv = createBackupNodes(eventQueue, iterator,
                                                      filterFolder);
      return new DeltaFileIterator(bfsv);
    }
    else if ("Lotus Notes".equals(backupSource.getBackupType()))
    {
      BackupFileSetValidator bfsv = createBackupNodes(eventQueue, iterator,
                                                      filterFolder);
      return new FullFileIterator(bfsv);
    }
    else if ("Microsoft Exchange Mail (MAPI)".equals(backupSource.getBackupType()))
    {
      BackupFileSetValidator bfsv = createBackupNodes(eventQueue, iterator,
                                                      filterFolder);
      return new CurrentFileIterator(bfsv);
      
    }
    else if ("Microsoft Exchange Server".equals(backupSource.getBackupType()))
    {
      boolean isDagServer = ExchangeDatabaseRestore.isDagServer(backupSource.getExchangeSetting());
      if (ExchangeDatabaseRestore.isDatabasePath(folder, isDagServer))
      {
        filterFolder = folder;
      }
      else
      {
        // Example: on a DAG server an empty folder filters on "root"; a database path keeps the
        // folder itself, and anything else leaves the filter empty.
        if (isDagServer && "".equals(folder))
          filterFolder = "root";
      }
      
      BackupFileSetValidator bfsv = createBackupNodes(eventQueue, iterator,
                                                      filterFolder);
      return new ExchangeServerIterator(bfsv, isDagServer);
    }
    else if ("Microsoft SQL Server".equals(backupSource.getBackupType()))
    {
      if (SqlServerBackupHelper.isDatabasePath(folder))
      {
        filterFolder = folder;
      }
      BackupFileSetValidator bfsv = createBackupNodes(eventQueue, iterator,
                                                      filterFolder);
      
      return new SqlServerIterator(bfsv);
    }
    else if ("Microsoft Windows Virtualization".equals(backupSource.getBackupType()))
    {
      if (MSVMBackupHelper.isVirtualMachinePath(folder))
      {
        filterFolder = folder;
      }
      BackupFileSetValidator bfsv = createBackupNodes(eventQueue, iterator,
                                                      filterFolder);
      return new WindowsVirtualizationIterator(bfsv);
    }
    else if ("MySQL".equals(backupSource.getBackupType()))
    {
      BackupFileSetValidator bfsv = createBackupNodes(eventQueue, iterator,
                                                      filterFolder);
      return new MySqlIterator(bfsv);
    }
    else if ("Oracle Database Server".equals(backupSource.getBackupType()))
    {
      BackupFileSetValidator bfsv = createBackupNodes(eventQueue, iterator,
                                                      filterFolder);
      return new OracleIterator(bfsv);
    }
    else if ("System State".equals(backupSource.getBackupType()))
    {
      BackupFileSetValidator bfsv = createBackupNodes(eventQueue, iterator,
                                                      filterFolder);
      return new SystemStateIterator(bfsv);
    }
    else if ("VMware Virtualization".equals(backupSource.getBackupType()))
    {
      BackupFileSetValidator bfsv = createBackupNodes(eventQueue, iterator,
                                                      filterFolder);
      return new VMwareIterator(bfsv);
    }
    else if ("Microsoft Windows System Backup".equals(backupSource.getBackupType()))
    {
      BackupFileSetValidator bfsv = createBackupNodes(eventQueue, iterator,
                                                      filterFolder);
      return new WindowsSystemBackupIterator(bfsv);
    }
    // Any other backup type
    BackupFileSetValidator bfsv = createBackupNodes(eventQueue, iterator,
                                                    filterFolder);
    return bfsv;
  }
  
  /**
   * For DELETING_FILE_TPLATE, the first argument is itself a message key, and args[0] is replaced
   * by its text before the outer key is rendered. BROKEN_LINK_DELTA_TPLATE is rendered as
   * CORRUPTED_DELTA_FILE using only the file and linked arguments.
   */
  protected String formatEvent(TemplateEvent tpleEvent)
  {
    String key = tpleEvent.getKey();
    Object[] args = tpleEvent.getArgs();
    
    
    if ("DELETING_FILE_TPLATE".equals(key))
    {
      if ("BROKEN_LINK_DELTA_TPLATE".equals(args[0].toString()))
      {
        args[0] = obcRes.getMessage("BROKEN_LINK_DELTA_TPLATE");
      }
      else if ("DELETE_ORPHAN_CHECKSUM_REASON_TPLATE".equals(args[0].toString()))
      {
        args[0] = obcRes.getMessage("DELETE_ORPHAN_CHECKSUM_REASON_TPLATE");
      }
      else
      {
        args[0] = obcRes.getMessage(args[0].toString());
      }
    }
    else if ("BROKEN_LINK_DELTA_TPLATE".equals(key))
    {
      String file = (String)args[0];
      String storageId = (String)args[1];
      String linked = (String)args[2];
      String errMsg = (String)args[3];
      return obcRes.getMessage("CORRUPTED_DELTA_FILE", file, linked);
    }
    
    return obcRes.getMessage(key, args);
  }

  /**
   * Works like openRemoteStream but requests the Current file tree, which parseTree reads as XML.
   */
  private InputStream openCurrentStream()
      throws BackupSetException, IndexInterruptedException
  {
    BackupSetConnection bscon = core.getConnection();
    String serverHost = bscon.getServerHost();
    String serverName = bscon.getServerName();
    BackupOptions2 bopts = new BackupOptions2();

    FileTreeRequest request = new FileTreeRequest(serverHost,
        serverName, backupSource.getSessionId(), "Current", bopts.getOptions(),
        core);
    
    ProcessHelper helper = new ProcessHelper(request, backupSetEvent);
    InputStream is = helper.getInputStream();
    InputStreamWrapper pm = new InputStreamWrapper(is);
    return new BufferedInputStream(pm);
  }
  
  /**
   * Parsed entries go into a local handle on the same directory and prefix. That handle is flushed
   * and closed here, and the cached field bdb is left untouched.
   */
  public void parseTree(InputStream is)
    throws IOException, ParserConfigurationException, SAXException
  {
    if (AppLog.debug)
      AppLog.log("FileTreeRemote", "parse tree ", "begin");    
    BerkeleyIndexDatabase bdb;
    try
    {
      if (cancelled) return; // do not parse on cancel
      bdb = new BerkeleyIndexDatabase(
        null, bdbDir, getFilePrefix(),
        backupFileKeyClass == null ? (backupFileKeyClass = loadClass("com.ixdaria.obc.ac"))
            : backupFileKeyClass,
        backupFileClass == null ? (backupFileClass = loadClass("com.ixdaria.obc.U"))
            : backupFileClass,
        true, true , "rw",
        0x10000080,
        512, (short)128, 320,
        (byte)9, 12, 12, 2147483647, -2147483648
      );
  
      // The tree is decoded as UTF-8 regardless of the platform default.
      BufferedReader stream = 
        new BufferedReader(new InputStreamReader(is, "UTF8"));
   
      InputSource in = new InputSource(stream);
      // FileTreeHandler writes the parsed entries into this local handle and records its progress
      // back on this RemoteBdb.
      FileTreeHandler handler = new FileTreeHandler(this, bdb);
      
      if (AppLog.debug)
        AppLog.log("bdbRebuild", "parse", "setValidating");    

      SAXParserFactory spf = SAXParserFactory.newInstance();
      spf.setValidating(false);
  
      // Looks up XMLConstants.FEATURE_SECURE_PROCESSING by reflection and turns that feature off;
      // if the class, field or feature is not available, the failure is ignored and the factory
      // defaults apply.
      try {
        String s = "javax.xml.XMLConstants";
        Class cls = Class.forName(s);
        if (null != cls) {
        java.lang.reflect.Field f = cls.getField("FEATURE_SECURE_PROCESSING");
        String featureJDK = (String) f.get(new String());
        spf.setFeature(featureJDK, false);
        }
      } catch (Exception _ex){}

      // Do not resolve external entities or DTDs
      try {
        // A parser that rejects one of these names throws, and the remaining settings in the block
        // are then skipped silently.
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      } catch (Exception _ex){}

      SAXParser sp = spf.newSAXParser();
      if (cancelled) { bdb.close(); return; } // don't parse a cancel
      try
      {
        if (AppLog.debug)
          AppLog.log("bdbRebuild", "parse", "parse");    

        sp.parse(in, handler);
      }
      finally
      {
        // Flush and close run even when the parse throws, so this handle is never left open.
        bdb.flush();
        bdb.close();
      }
    } catch (SAXException e) {
      // The new exception wraps the original, with the message extended by the last directory and
      // file the handler recorded.
      String msgext = " LastXMLDir='" + StringUtil.escape(lastXmlDir) + "'"
                     + " LastXMLFile='"+StringUtil.escape(lastXmlFile)+"'";
      String msg = e.getMessage()+ msgext;
      throw new SAXException(msg, e);
    }
  }
  
  /**
   * Both this method and isBdbOpen need the handle opened by getBdb.
   */
  public void syncBdb()
  {
    bdb.sync();
  }
  
  public boolean isBdbOpen()
  {
    return bdb.isOpen();
  }
  
  /**
   * Every reader built by createBackupReader sits on this validator. It is bound to the set and
   * session ids, the Current view, nodeFilter, the folder filter and the server names captured in
   * the constructor.
   */
  protected BackupFileSetValidator createBackupNodes(UtilEventQueue queue, Iterator iterator, String folder)
  {
    return new RemoteBackupFileSetValidator(backupSource.getBackupSetId(), backupSource.getSessionId(),
        "Current", false, queue, nodeFilter, iterator, folder, core,
        serverHost, serverName, backupSetEvent);
  }
  
  /**
   * Turns a missing class into NoClassDefFoundError with the original exception as its cause, so
   * callers need not declare a checked exception.
   */
  static Class loadClass(String s)
  {
    try { return Class.forName(s); } 
    catch (ClassNotFoundException e) { throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e); }
  }

  /**
   * Static so the parse handler can record the file it is on; it returns its argument so the call
   * can sit inside an expression.
   */
  static String setLastXmlFile(RemoteBdb bdb, String nextXmlFile) {
	bdb.lastXmlFile = nextXmlFile;
	return nextXmlFile;
}
}
