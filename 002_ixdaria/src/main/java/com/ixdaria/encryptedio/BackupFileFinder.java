/*
 * Runs a file search for one backup set on its own thread. The results go into two on-disk stores,
 * one for files and one for directories, kept in a per-set Search folder. The constructor resolves
 * that folder and calls prepare, which opens both stores and builds a BackupFileSearcher bound to
 * them, with the job's path as its only filter. run drives the searcher and records the outcome in
 * finished. flush writes the stores only after that point, and release closes them.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.util.FileOps;
import com.ixdaria.backup.LocaleUtil;
import com.ixdaria.obc.core.BackupContext;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;

public class BackupFileFinder extends Thread
{   
  // Log prefix
  private final String logPrefix = "[Thread][Job][BackupFileFinder]";
	
	/**
	 * Set from the search result, or to true on failure. It is volatile so that isFinished and
	 * flush, called on other threads, see the value written by run.
	 */
	private volatile boolean finished;

  private JobInfo jobInfo;

  private BackupFileSearcher backupSet;

  private BackupFileBdb searchFiles;

  private BackupFileBdb searchDirs;

  private String backupJob;
  
  private EventDispatcher jobLogger;
  
  private BackupContext context;

  public BackupFileFinder(BackupContext context, JobInfo info, String backupJob, EventDispatcher jobLogger)
  {
  	finished = false;
  	
    searchFiles = null;

    searchDirs = null;
    
    this.context = context;

    this.jobInfo = info;

    this.backupJob = backupJob;
    
    this.jobLogger = jobLogger;

    // prepare must come after every field above is set, because it reads jobInfo, backupJob and
    // context.
    prepare(getSearchRoot());
  }

  public boolean isFinished()
  {
    return finished;
  }
  
  public BackupFileSearcher getBackupSet()
  {
    return backupSet;
  }

  /**
   * Any store that release has closed is opened again, with false as the open flag, before it is
   * returned.
   */
  public BackupFileBdb getSearchDirs()
  {
  	openSearch(false);

    return searchDirs;
  }

  public BackupFileBdb getSearchFiles()
  {
  	openSearch(false);

    return searchFiles;
  }

  public void run()
  {
  	doRun();
  }
  
  private void doRun()
  {
  	// The message is built up front so that both failure paths can report the set, job, pattern,
  	// type, target and view. On failure the stores are closed and finished is forced to true.
  	String msg = MessageFormat.format("{0} Backupset ID = ''{1}'', Backup job = ''{2}'', Pattern = ''{3}'', " +
        "Type = ''{4}'', Target = ''{5}'', View = ''{6}''", 
    	logPrefix, 
    	jobInfo.getBackupSetId(), jobInfo.getBackupJob(), jobInfo.getPattern(), jobInfo.getType(), 
      jobInfo.getTarget(), Integer.toString(jobInfo.getView()));
  
  	try
  	{
  		finished = backupSet.search(LocaleUtil.getLocale(context.getSettings().getLanguage()));
  	}
  	catch(Exception e)
  	{
  		e.printStackTrace();
  		jobLogger.onError(msg + " error = " + e.getMessage());
      finished = true;
      release();
  	}
  	catch(Throwable e)
  	{
  		e.printStackTrace();
  		jobLogger.onError(msg + " error = " + e.getMessage());
      finished = true;
      release();
  	}
  }

  /**
   * Closes any stores still open and creates the root folder if it is absent. It then opens both
   * stores with true as the open flag before building the searcher, because the searcher is given
   * both store references.
   */
  public void prepare(File root)
  {
    if (searchFiles != null)
    {
      searchFiles.close();
      searchFiles = null;
    }

    if (searchDirs != null)
    {
      searchDirs.close();
      searchDirs = null;
    }
    
    if (!FileOps.exists(root))
    {
      FileOps.mkdirs(root);
    }
    
    openSearch(true);
      
    ArrayList selectedFilters = new ArrayList();
    selectedFilters.add(new SearchFilter(jobInfo.getPath(), FileOps
      .normalize(jobInfo.getPath())));

    String driveSource = jobInfo.getDriveSource();

    backupSet = new BackupFileSearcher(BackupContext.APP_HOME, backupJob, jobInfo
      .getBackupSetId(), "dummy-backup-set-name", "rw", BackupContext.APP_TYPE, jobInfo.getBackupJob(),
      context.getUserProfile().getLoginName(), jobInfo.getPattern(), jobInfo.getType(), jobInfo.getTarget(),
      jobInfo.getView(), jobInfo.getBackupJob(), selectedFilters, searchFiles, searchDirs, driveSource, "");
  }
  
  /**
   * Each store is closed in its own try block, so a SearchException from the files store still
   * lets the dirs store close. A closed store is set to null so that openSearch can reopen it.
   */
  public void release()
  {
    try
    {
      if (searchFiles != null)
      {
        searchFiles.close();
        searchFiles = null;
      }
    }
    catch(SearchException ex)
    {
      ex.printStackTrace();
    }
  	
    try
    {
      if (searchDirs != null)
      {
        searchDirs.close();
        searchDirs = null;
      }
    }
    catch(SearchException ex)
    {
      ex.printStackTrace();
    }    	
  }


  /**
   * These classes are handed to BackupFileBdb.open. Each is loaded on first use and reused by
   * every later open.
   */
  static Class searchFileClass;

  static Class searchFilterClass;

  static Class searchDirClass;
  
  private synchronized void openSearch(boolean state)
  {
    File searchDir = getSearchRoot();

    if (searchFiles == null)
    {
      searchFiles = BackupFileBdb.open(searchDir, "Search-f"
        + jobInfo.getBackupSetId(), 
        searchFileClass == null ? (searchFileClass = 
        loadClass("com.ixdaria.obc.ak")) : searchFileClass,
        searchFilterClass == null ? (searchFilterClass = 
        loadClass("com.ixdaria.obc.aj")) : 
        searchFilterClass, state, false);
    }

    if (searchDirs == null)
    {
      searchDirs = BackupFileBdb.open(searchDir, "Search-d"
        + jobInfo.getBackupSetId(), 
        searchFileClass == null ? (searchFileClass = 
        loadClass("com.ixdaria.obc.ak")) : searchFileClass,
        searchDirClass == null ? (searchDirClass = 
        loadClass("com.ixdaria.obc.ai")) : searchDirClass, state, true);
    }
  }
  
  /**
   * Writes the stores only once the search has finished. Before that, the call does nothing.
   */
  public synchronized void flush()
  {
  	if (searchFiles != null && finished)
    {
      searchFiles.flush();
    }
    
    if (searchDirs != null && finished)
    {
      searchDirs.flush();
    }
  }

  /**
   * Uses the backup set's temp path when a user profile exists and knows the set, and the context
   * home dir otherwise. For temp path T and set 42, the result is T/Search/42.
   */
  private File getSearchRoot()
  {
    BackupSet backupSet = null;

    File up = null;

    if (context.getUserProfile() != null)
    {
      backupSet = context.getUserProfile().getBackupSet(jobInfo.getBackupSetId());
      up = backupSet == null ? context.getHomeDir() : new File(backupSet.getTempPath());
    }
    else
    {
      up = context.getHomeDir();
    }

    File downPlace = new File(up, "Search");

    downPlace = new File(downPlace, jobInfo.getBackupSetId());

    return downPlace;
  }

  /**
   * A missing class is rethrown as NoClassDefFoundError, with the ClassNotFoundException as its
   * cause.
   */
  static Class loadClass(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch(ClassNotFoundException e)
    {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
