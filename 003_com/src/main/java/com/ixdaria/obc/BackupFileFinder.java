/*
 * Runs a FileSearch for one backup job on its own thread, backed by a file store and a directory
 * store, both BlockDB, kept under Search/<job name> in the context's working directory. The
 * constructor's init call creates that directory, opens both stores with create set and builds the
 * FileSearch on them. run sets finished from the search result, or flushes and drops the stores
 * when the search fails. The store fields are volatile and are opened, closed and released under
 * the instance lock; once finished is set, the getters reopen dropped stores without create.
 */
package com.ixdaria.obc;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;

public class BackupFileFinder extends Thread
{
	private final String logPrefix = "[Thread][Job][BackupFileFinder]";
	private FileSearch finder;
	private String backupSetId;
	private volatile boolean finished = false;
    private volatile BlockDB fileSearch = null;
    private volatile BlockDB dirSearch = null;
	private ProgressSource log;
	private BackupContext context;
	private BackupInfo jobInfo;
	
	public BackupFileFinder(BackupContext context, BackupInfo jobInfo, String backupSetId, ProgressSource progressSource)
	{
		super();
		this.context = context;
		this.jobInfo = jobInfo;
		this.backupSetId = backupSetId;
		this.log = progressSource;
		// init reads context and jobInfo through getWorkDir and openSearches, so it must run after
		// both fields are assigned.
		init(getWorkDir());
	}
	
	public final boolean isFinished()
	{
		return finished;
	}
    
    public final FileSearch getResult()
	{
		return finder;
	}
    
    public final BlockDB getDirSearch()
    {
    	// The directory store is reopened whenever it was dropped, even before the search
    	// finishes; the file store below is reopened only after the search finishes.
    	if (finished || dirSearch == null) openSearches(false);
    	
    	return dirSearch;
    }
    
    public final BlockDB getFileSearch()
    {
    	if (finished) openSearches(false);
    	
    	return fileSearch;
    }

    public final void run()
	{
		search();
	}
    
	private final void search()
	{
		String pattern = logPrefix + " Backupset ID = ''{0}'', Backup job = ''{1}'', Pattern = ''{2}'', Type = ''{3}'', Target = ''{4}'', View = ''{5}''";
		String logMessage = MessageFormat.format(pattern, jobInfo.getName(), jobInfo.getPath(), jobInfo.getAlias(), jobInfo.getVersion(), jobInfo.getIcon(), Integer.toString(jobInfo.getId()));
		
		try
		{
			finished = finder.search(ResourceMessages.localeForCode(context.getUserSettings().getLanguageCode()));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			log.logError(logMessage + " error = " + e.getMessage());
			// Failures in either catch still mark the job finished, so after closeSearches drops
			// the stores the getters reopen them without create.
			finished = true;
			closeSearches();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			log.logError(logMessage + " error = " + t.getMessage());
			finished = true;
			closeSearches();
		}
	}
	
    public final void init(File file)
	{
        // Flushing writes out pending data of a store that is already open; openSearches then
        // keeps such a store and opens only the fields that are null.
        if (fileSearch != null) fileSearch.flush();
        if (dirSearch != null) dirSearch.flush();

        if (!FileUtil.exists(file)) FileUtil.mkdirs(file);

        openSearches(true);

        ArrayList nvps;
        nvps = new ArrayList();
        nvps.add(new NameValuePair(jobInfo.getNote(), FileUtil.resolvePath(jobInfo.getNote())));

        String type = context.getUserProfile().getBackupSet(jobInfo.getName()).getBackupType();
        finder = new FileSearch(BackupContext.clientType, backupSetId, jobInfo.getName(), "dummy-backup-set-name", "rw", BackupContext.clientVersion, jobInfo.getPath(), context.getUserProfile().getProfileId(), jobInfo.getAlias(), jobInfo.getVersion(), jobInfo.getIcon(), jobInfo.getId(), jobInfo.getPath(), nvps, fileSearch, dirSearch, type, "");
	}
    
    public final synchronized void closeSearches()
    {
    	try
    	{
	    	if (fileSearch != null)
	    	{
	    		fileSearch.flush();
	    		fileSearch = null;
	    	}
    	}
    	catch (BackupException be)
    	{
    		be.printStackTrace();
    	}
    	
    	try
    	{
	    	if (dirSearch != null)
	    	{
	    		dirSearch.flush();
	    		dirSearch = null;
	    	}
    	}
    	catch (BackupException be)
    	{
    		be.printStackTrace();
    	}
    }
    
    private final synchronized void openSearches(boolean create)
    {
        File workDir = getWorkDir();
        
        if (fileSearch == null)
        {
        	// The record classes are loaded by name on first use and cached in the static fields,
        	// which every instance shares.
        	fileSearch = BlockDB.open(workDir, "Search-f" + jobInfo.getName(), keyClass == null ? (keyClass = loadClass("com.ixdaria.obc.xd")) : keyClass, fileEntryClass == null ? (fileEntryClass = loadClass("com.ixdaria.obc.qd")) : fileEntryClass, create, false);
        }
        
		if (dirSearch == null)
		{
			dirSearch = BlockDB.open(workDir, "Search-d" + jobInfo.getName(), keyClass == null ? (keyClass = loadClass("com.ixdaria.obc.xd")) : keyClass, dirEntryClass == null ? (dirEntryClass = loadClass("com.ixdaria.obc.x")) : dirEntryClass, create, true);
		}
    }
    
    public final synchronized void releaseSearches()
    {
    	// Nothing is released before the search finishes; after it finishes, each store is synced
    	// and dropped, and the next getter call reopens it.
    	if (fileSearch != null && finished)
    	{
    		fileSearch.sync();
    		fileSearch = null;
    	}
    	
    	if (dirSearch != null && finished)
    	{
    		dirSearch.sync();
    		dirSearch = null;
    	}
    }
    
    private final File getWorkDir()
    {
        File f = new File(context.getWorkingDir(), "Search");
        return new File(f, jobInfo.getName());
    }
    
	static final Class loadClass(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException cnfe)
		{
			// Wrapping the failure in an unchecked Error lets openSearches call this inline
			// without a throws clause.
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
	
	static Class keyClass;
	static Class fileEntryClass;
	static Class dirEntryClass;
}
