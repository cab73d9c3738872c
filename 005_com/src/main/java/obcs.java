/*
 * Runs a background scheduler that starts one Scheduler thread per user home listed under a shared
 * home directory, and keeps that set up to date. Construction sets up debug mode, the log folder
 * and the log writer; make_Scheduler then takes an instance lock, starts the stop detector and
 * loops once a minute. In the loop, reload() runs when home.txt changes and also every ten
 * minutes. Each reload keeps schedulers whose home is still listed, starts new ones and stops the
 * rest. stop() ends the loop by setting the stopped flag and waking the ticker.
 */
import com.ixdaria.backup.FolderCleaner;
import com.ixdaria.backup.ConfigurationFile;
import com.ixdaria.backup.DebugFlags;
import com.ixdaria.backup.Scheduler;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.backup.AddressUtil;
import com.ixdaria.backup.SystemConstants;
import com.ixdaria.backup.Sleeper;
import com.ixdaria.backup.BackupContextLoader;
import com.ixdaria.backup.BackupSchedulerBase;
import com.ixdaria.backup.LogWriter;
import com.ixdaria.backup.StopDetectorThread;

import java.io.File;
import java.io.IOException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class obcs
{
  private Thread stopDetector = new StopDetectorThread( this, "[Thread][OBMStopDetector]" );
  private static final String schedulerLogPath = "log"+ File.separator + "Scheduler" + File.separator + "info.log";
  /**
   * Sleeps between loop passes; stop() calls wakeUp on it so a pending one-minute sleep ends
   * early.
   */
  private Sleeper ticker = new Sleeper();
  /**
   * Set by stop() and read by the main loop's exit condition.
   */
  private boolean stopped = false;
  /**
   * Last seen modification time of home.txt; the loop compares it with the current time to detect
   * edits.
   */
  private long lastHomeModified = -1L;
  /**
   * Running Scheduler objects, at most one per home path; reload() replaces this list with a new
   * one.
   */
  private ArrayList schedulers = new ArrayList();
  private File homeDir, homeConfigFile;
  private FolderCleaner instanceLock;
  private LogWriter logger;
  private File debugFlagFile;
  
  // Cache DNS lookups for one hour
  static
  {
    Security.setProperty("sun.net.inetaddr.ttl", "3600");
    Security.setProperty("networkaddress.cache.ttl", "3600");
  }
  
  public obcs(String homeDirPath)
  {
    homeDir = new File(homeDirPath);
    homeConfigFile = new File( homeDir, "home.txt");

    // The mere presence of a file named debug in the home directory turns on debug mode; its
    // content is not read.
    debugFlagFile = new File(homeDir, "debug");

    if (debugFlagFile.exists())
      DebugFlags.debugMode = true;

    instanceLock = new FolderCleaner( homeDir);
    File logDir = new File( homeDir, "log");

    // The log folder is made writable only when it is first created here; any failure of the
    // permission change is ignored.
    if (!logDir.exists()) {
      logDir.mkdirs();
      try {
        setAllWritePrivileges( logDir.getAbsolutePath()); } catch (Exception e) {
      }
    }
    // The writer is a Runnable; make_Scheduler starts it on its own thread, so it does not process
    // entries until then.
    this.logger = new LogWriter(new File( homeDir, schedulerLogPath), 262144L, 10, 5000L);
  }
  public static final void main(String args[]) {
    try {
      // args[0] is the home directory; with no argument the index error is caught below and the
      // process exits with -1. A normal return, including when another instance already holds the
      // lock, exits with 0.
      new obcs( args[0]).make_Scheduler();
      System.exit(0);
    } catch (Throwable t) {
      System.err.println("JAVA [OBC_HOME] Scheduler cannot run ");
      t.printStackTrace();
      System.exit(-1);
    }
  }
  
  public final void make_Scheduler() throws IOException, InterruptedException, ParserConfigurationException, SAXException {
    Thread loggerThread = new Thread(logger, "[Thread][Logger]");
    loggerThread.start();
    boolean locked = false;
    try {
      int retry = 0;
      // Wait while another instance holds a lock touched within the last two minutes
      while ((instanceLock.isLocked()) && (instanceLock.getLockFile().lastModified() > System.currentTimeMillis() - 120000L))
      {
        if (retry == 3) {
          System.err.println("This Scheduler will not start. Reason: Another Scheduler is running.");
          
          this.logger.log(logTimestamp() + "This Scheduler will not start. Reason: Another Scheduler is running.");
          return;
        }
        System.err.println("Another Scheduler is running! Will Retry in 60 Seconds");
        
        this.logger.log(logTimestamp() + "Another Scheduler is running! Will Retry in 60 Seconds");
        
        Thread.sleep(60000L);
        retry++;
      }
      
      // The stop detector is started only after this instance owns the lock.
      instanceLock.lock();
      locked = true;
      stopDetector.start();
      this.logger.log(logTimestamp() + "OS Name=" + System.getProperty("os.name"));
      this.logger.log(logTimestamp() + "OS Version=" + System.getProperty("os.version"));
      this.logger.log(logTimestamp() + "Scheduler Version=" + "5.5" + "." + "5.0");
      this.logger.log(logTimestamp() + "Java Vendor=" + BackupSchedulerBase.javaVendor + " Version=" + BackupSchedulerBase.javaVersion);
      
      long schedulerRefreshSleepTime = 60000L;
      // 10 × 60000 ms makes the forced reload interval 600000 ms, or ten minutes.
      long checkHomeChangeTimeInterval = 10L * schedulerRefreshSleepTime;
      reload();
      this.lastHomeModified = this.homeConfigFile.lastModified();
      long lastHomeCheckTime = System.currentTimeMillis();
      do
      {
        long currentHomeModified = this.homeConfigFile.lastModified();
        try {
          // Forced reload after ten minutes even when home.txt is unchanged. It updates
          // lastHomeModified, so the change check below does not reload a second time in the same
          // pass.
          if (System.currentTimeMillis() - lastHomeCheckTime > checkHomeChangeTimeInterval) {
            reload();
            this.lastHomeModified = currentHomeModified;
            lastHomeCheckTime = System.currentTimeMillis();
          }
          
          if (this.lastHomeModified != currentHomeModified) {
            reload();
            this.lastHomeModified = currentHomeModified;
            lastHomeCheckTime = System.currentTimeMillis();
          }
        } catch (Throwable t) {
          this.logger.log("JAVA[OBC_HOME]Scheduler cannot reload ");
          
          this.logger.log(t.getMessage());
        }
        
        this.ticker.sleep(schedulerRefreshSleepTime);
      }
      while (!this.stopped);
    } finally {
      // Unlocks only if this instance took the lock, so an early return leaves another instance's
      // lock in place. The logger is closed on every path.
      if (locked)
        instanceLock.unlock();
      this.logger.close();
    }
  }
  
  public final synchronized void reload() throws IOException, ParserConfigurationException, SAXException
  {
    // A scheduler for a home that is still listed is taken out of this.schedulers and moved to
    // newSchedulers. Whatever stays behind belongs to homes no longer listed, and
    // stopAllSchedulers stops only those before the list is swapped.
    synchronized (this.schedulers) {
      ArrayList newSchedulers = new ArrayList();
      HashMap homes = findUserHomes();
      // When no homes are found, the method returns before stopAllSchedulers, so the schedulers
      // already running keep going.
      if (homes.isEmpty()) {
        this.logger.log(logTimestamp() + "No user defined!");
        return;
      }
      Iterator it = homes.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry entry = (Map.Entry)it.next();
        String home = (String)entry.getValue();
        String username = (String)entry.getKey();
        Scheduler s = removeSchedulerByHome( home);
        if (s == null) {
          try {
            BackupContext ctx = new BackupContext( this.homeDir.getAbsolutePath(), home);
            s = new Scheduler( ctx);
            String threadID = threadNameTimestamp();
            new Thread(s, threadID).start();
            
            writeToLog(new String[] { ctx.getConfiguration().getId(), home });
            
            newSchedulers.add( s);
          }
          catch (Exception e2) {
            this.logger.log( e2.getMessage());
          }
          
        }
        else
        {
          newSchedulers.add( s);
        }
      }
      stopAllSchedulers();
      this.schedulers = newSchedulers;
    }
  }
  
  /**
   * Builds a thread name such as [Scheduler][YYYY-MM-DD-hh-mm-ss], padding single digits with a
   * zero (month 3 becomes 03). Threads started within the same second get the same name.
   */
  private final String threadNameTimestamp() {
    Calendar cal = Calendar.getInstance(); 
    int year=cal.get(Calendar.YEAR); 
    int month=cal.get(Calendar.MONTH) + 1;
    int day=cal.get(Calendar.DATE);
    int hour=cal.get(Calendar.HOUR_OF_DAY);
    int minu=cal.get(Calendar.MINUTE);
    int sec=cal.get(Calendar.SECOND);
    StringBuffer buf = new StringBuffer();
    buf.append("[Scheduler][")
    .append(Integer.toString(year)).append("-")
    .append((month < 10) ? "0" : "").append(Integer.toString(month)).append("-")
    .append((day < 10) ? "0" : "").append(Integer.toString(day)).append("-")
    .append((hour < 10) ? "0" : "").append(Integer.toString(hour)).append("-")
    .append((minu < 10) ? "0" : "").append(Integer.toString(minu)).append("-")
    .append((sec < 10) ? "0" : "").append(Integer.toString(sec))
    .append("]");
    
    return buf.toString();
  }
  
  /**
   * Returns the entries found in only one of the two lists and changes both inputs in place. Each
   * match removes one copy from each list, and i-- offsets the removal. Example: old [a,b] and
   * current [b,c] leave old [a] and current [c], giving [a,c].
   */
  public final ArrayList minus(ArrayList oldUserList, ArrayList currentUserList) {
    for (int i = 0; i < oldUserList.size(); i++) {
      String oldUser = (String)oldUserList.get(i);
      for (int j = 0; j < currentUserList.size(); j++) {
        if (oldUser.equals((String)currentUserList.get(j))) {
          oldUserList.remove(i);
          currentUserList.remove(j);
          i--;
          break;
        }
      }
    }
    if (currentUserList.size() != 0) {
      for (int h = 0; h < currentUserList.size(); h++) {
        oldUserList.add((String)currentUserList.get(h));
      }
    }
    return oldUserList;
  }
  
  private final void stop() {
    stopAllSchedulers();
    this.stopped = true;
    this.ticker.wakeUp();
  }
  
  /**
   * Clears the list after stopping each entry, so a second call does nothing.
   */
  private final void stopAllSchedulers() {
    synchronized (this.schedulers) {
      for (int i = 0; (this.schedulers != null) && (i < this.schedulers.size()); i++) {
        Scheduler s = (Scheduler)this.schedulers.get( i);
        s.stop();
		logger.log(logTimestamp() + "[info] Stop Scheduler, Home:'" + s.getBaseDirPath() + "'");
      }
      this.schedulers.clear();
    }
  }
  
  private final Scheduler removeSchedulerByHome(String hm) {
    synchronized (this.schedulers) {
      for (int i = 0; (this.schedulers != null) && (i < this.schedulers.size()); i++) {
        Scheduler s = (Scheduler)this.schedulers.get( i);
        if (s.getBaseDirPath().equals( hm)) {
          this.schedulers.remove( i);
          return s;
        }
      }
      return null;
    }
  }
  
  /**
   * Keys are the normalized host, a separator and the lowercased user id; values are home paths.
   * Contexts are scanned from last to first, so for duplicate keys the later context wins and each
   * earlier one is logged. The empty and non-empty put branches have the same effect. With no
   * home.txt, the result is an empty map.
   */
  private final HashMap findUserHomes() throws IOException, ParserConfigurationException, SAXException {
    HashMap homes = new HashMap();
    if (!this.homeConfigFile.exists()) {
      return homes;
    }
    
    ArrayList ctx = BackupContextLoader.loadAll( this.homeDir);
    
    for (int i = ctx.size() - 1; i >= 0; i--) {
      BackupContext c = (BackupContext)ctx.get( i);
      String aHome = c.getHomeDir().getAbsolutePath();
      ConfigurationFile conf = c.getConfiguration();
      String username = conf.getId();
      try {
        String key = AddressUtil.normalize( conf.getHost()) + File.separator + username.toLowerCase();
        if (homes.isEmpty()) {
          homes.put(key, aHome);
        }
        else if (homes.containsKey(key)) {
          this.logger.log(logTimestamp() + "[Error] Cannot Starting Scheduler: User:'" + username + "', Home:'" + aHome + "'" + "Reason: Another schedule contain the same user");
        }
        else
        {
          homes.put(key, aHome);
        }
      }
      catch (Exception e) {
        this.logger.log(logTimestamp() + "[Error] Cannot Starting Scheduler: User:'" + username + "', Home:'" + aHome + "'" + "Reason:" + e.getMessage());
      }
    }
    return homes;
  }
  
  public final void writeToLog(String[] sp)
  {
    this.logger.log(logTimestamp() + "[info] Starting Scheduler, User:'" + sp[0] + "', Home:'" + sp[1] + "'");
  }
  
  /**
   * Gives a prefix such as [YYYY/MM/DD hh:mm:ss] followed by a trailing space. One is added to the
   * zero-based Calendar month.
   */
  private final String logTimestamp()
  {
    Calendar cal = Calendar.getInstance(); 
    int year=cal.get(Calendar.YEAR); 
    int month=cal.get(Calendar.MONTH) + 1;
    int day=cal.get(Calendar.DATE);
    int hour=cal.get(Calendar.HOUR_OF_DAY);
    int minu=cal.get(Calendar.MINUTE);
    int sec=cal.get(Calendar.SECOND);
    StringBuffer log = new StringBuffer("[");
    log.append(Integer.toString(year)).append("/")
    .append((month < 10) ? "0" : "").append(Integer.toString(month)).append("/")
    .append((day < 10) ? "0" : "").append(Integer.toString(day)).append(" ")
    .append((hour < 10) ? "0" : "").append(Integer.toString(hour)).append(":")
    .append((minu < 10) ? "0" : "").append(Integer.toString(minu)).append(":")
    .append((sec < 10) ? "0" : "").append(Integer.toString(sec))
    .append("] ");
    return log.toString();
  }
  
  public final void setAllWritePrivileges(String path) throws IOException, InterruptedException {
    // Only Unix and Mac run a recursive chmod; other systems do nothing. The call blocks until the
    // command ends, and its exit code is not checked.
    if (SystemConstants.isUnix || SystemConstants.isMac) {
      String[] cmd = { "/bin/chmod", "-R", "777", path };
      
      Process p = Runtime.getRuntime().exec( cmd);
      
      p.waitFor();
    }
  }
  


	/**
	 * These static accessors let code holding an obcs reference read its ticker, stop flag and
	 * lock, and stop it.
	 */
	public static final Sleeper getTicker(obcs scheduler) {
	return scheduler.ticker;
  }
 
  public static final boolean isStopped(obcs scheduler) {
    return scheduler.stopped;
  }
   
  public static final FolderCleaner getInstanceLock(obcs scheduler) {
    return scheduler.instanceLock;
  }
   
  public static final void stopScheduler(obcs scheduler) {
    scheduler.stop();
  }
}
