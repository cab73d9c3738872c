/*
 * Runs one file search for a backup job on its own thread, backed by two block databases, one for
 * files and one for directories, stored in a job-named folder under the temp directory's Search
 * folder. The constructor prepares everything through resetSearch, and run then calls
 * FileSearch.search once and stores its result in finished. The handle fields are volatile, and
 * the methods that open, close or destroy handles are synchronized, because other threads read
 * them while the search runs. Once finished is true, the getters may reopen handles and
 * releaseSearchHandles destroys them.
 */
package com.ixdaria.backup;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;

public class BackupFileFinderThread extends Thread
{
    private final String logPrefix = "[Thread][Job][BackupFileFinder]";

    private FileSearch searchJob;
    private String     backupSetId;
    /**
     * Set from the search result, or forced to true on failure, and read from other threads.
     */
    private volatile boolean    finished = false;
    private volatile BlockDatabase  fileSearch = null;
    private volatile BlockDatabase  dirSearch  = null;

    private DecryptEventDispatcher logger;
    private ObcConfig backupSource;
    private FileEntryInfo   jobInfo;

    public BackupFileFinderThread(ObcConfig backupSource, FileEntryInfo jobInfo, String backupSetId, DecryptEventDispatcher logger)
    {
        this.backupSource = backupSource;
        this.jobInfo    = jobInfo;

        this.backupSetId = backupSetId;

        this.logger = logger;

        this.resetSearch(this.getSearchDir());
    }

    public final boolean isFinished()
    {
        return this.finished;
    }

    public final FileSearch getSearchJob()
    {
        return this.searchJob;
    }

    public final BlockDatabase getDirSearch()
    {
        // Reopens without clearing when the search is done or the handle is missing;
        // initSearchHandles opens only null handles, so an existing one is returned unchanged.
        if (this.finished || this.dirSearch == null)
        {
            this.initSearchHandles(false);
        }

        return this.dirSearch;
    }

    public final BlockDatabase getFileSearch()
    {
        // Unlike getDirSearch, a null file handle alone does not trigger reopening; only a
        // finished search does.
        if (this.finished)
        {
            this.initSearchHandles(false);
        }

        return this.fileSearch;
    }

    public final void run()
    {
        // start search
        this.runSearch();
    }

    private final void runSearch()
    {
        // In a MessageFormat pattern each doubled single quote prints one literal quote around the
        // value.
        final String format = "[Thread][Job][BackupFileFinder] Backupset ID = ''{0}'', Backup job = ''{1}'', Pattern = ''{2}'', Type = ''{3}'', Target = ''{4}'', View = ''{5}''";
        final String message = MessageFormat.format(format,
                                                    this.jobInfo.getName(),
                                                    this.jobInfo.getPath(),
                                                    jobInfo.getOwner(),
                                                    jobInfo.getModified(),
                                                    jobInfo.getCreated(),
                                                    Integer.toString(jobInfo.getType()));

        try
        {
            this.finished = this.searchJob.search(LocaleUtil.getLocale(this.backupSource.getConfigStore().getLanguage()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            this.logger.fireError(new StringBuffer().append(message).append(" error = ").append(e.getMessage()).toString());

            // After a failure the search counts as finished and both handles are nulled, so a
            // later getter call reopens them.
            this.finished = true;
            this.clearSearchHandles();
        }
        catch (Throwable e)
        {
            // Reached for Errors as well, which the first handler does not catch; the handling is
            // the same.
            e.printStackTrace();
            this.logger.fireError(new StringBuffer().append(message).append(" error = ").append(e.getMessage()).toString());

            this.finished = true;
            this.clearSearchHandles();
        }
    }

    public final void resetSearch(File search_source)
    {
        // close search handles
        if (this.fileSearch != null)
        {
            // Closing and nulling the old handles matters because initSearchHandles skips any
            // handle that is still non-null, so the clear flag passed below would otherwise have
            // no effect.
            this.fileSearch.close();
            this.fileSearch = null;
        }
        if (this.dirSearch != null)
        {
            this.dirSearch.close();
            this.dirSearch = null;
        }

        // create search directory
        if (!FileUtil.exists(search_source))
        {
            FileUtil.makeDirectories(search_source);
        }

        this.initSearchHandles(true);

        // set filters
        ArrayList file_filters = new ArrayList();
        // Builds a single filter from the job's checksum and its base name as computed by
        // FileUtil.
        file_filters.add(new SearchFilter(this.jobInfo.getChecksum(),
                                                  FileUtil.getBaseName(this.jobInfo.getChecksum())));

        // init search
        this.searchJob = new FileSearch(this.backupSetId, 
                                        this.jobInfo.getName(),
                                        this.jobInfo.getPath(),
                                        jobInfo.getOwner(),
                                        jobInfo.getModified(),
                                        jobInfo.getCreated(),
                                        jobInfo.getType(),
                                        this.jobInfo.getPath(),
                                        file_filters,
                                        this.fileSearch,
                                        this.dirSearch, "");
    }

    /**
     * Closes and nulls each handle in its own try block, so a ConfigException while closing the
     * file handle still lets the directory handle close.
     */
    public final synchronized void clearSearchHandles()
    {
        try
        {
            // lets the handler below compile
            if (false)
            {
                throw (ConfigException) null;
            }
            if (this.fileSearch != null)
            {
                this.fileSearch.close();
                this.fileSearch = null;
            }
        }
        catch (ConfigException e)
        {
            e.printStackTrace();
        }

        try
        {
            // lets the handler below compile
            if (false)
            {
                throw (ConfigException) null;
            }
            if (this.dirSearch != null)
            {
                this.dirSearch.close();
                this.dirSearch = null;
            }
        }
        catch (ConfigException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Opens only null handles, naming them Search-f or Search-d followed by the job name; the two
     * opens differ in their fourth class argument and their final flag.
     */
    private final synchronized void initSearchHandles(boolean clear)
    {
        File search_source = this.getSearchDir();

        if (this.fileSearch == null)
        {
            // Each class reference is loaded on first use and cached in a static field.
            this.fileSearch = BlockDatabase.open(search_source, new StringBuffer().append("Search-f").append(this.jobInfo.getName()).toString(), s_ydClass == null ? (s_ydClass = loadClass("com.ixdaria.obc.yd")) : s_ydClass, s_hdClass == null ? (s_hdClass = loadClass("com.ixdaria.obc.hd")) : s_hdClass, clear, false);
        }

        if (this.dirSearch == null)
        {
            this.dirSearch = BlockDatabase.open(search_source, new StringBuffer().append("Search-d").append(this.jobInfo.getName()).toString(), s_ydClass == null ? (s_ydClass = loadClass("com.ixdaria.obc.yd")) : s_ydClass, s_xClass == null ? (s_xClass = loadClass("com.ixdaria.obc.x")) : s_xClass, clear, true);
        }
    }

    /**
     * Destroys handles only once the search has finished; a call made mid-search leaves both
     * handles open.
     */
    public final synchronized void releaseSearchHandles()
    {
        // close handles if exist
        if (this.fileSearch != null && this.finished)
        {
            this.fileSearch.destroy();
            this.fileSearch = null;
        }

        if (this.dirSearch != null && this.finished)
        {
            this.dirSearch.destroy();
            this.dirSearch = null;
        }
    }

    private final File getSearchDir()
    {
        // Example: temp dir /tmp and job name J give /tmp/Search/J.
        File archive_dir = new File(this.backupSource.getTempDir(), "Search");

        return new File(archive_dir, this.jobInfo.getName());
    }

    static Class s_ydClass;
    static Class s_hdClass;
    static Class s_xClass;

    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked Error, so the cached class
     * lookups need no throws clause.
     */
    static final Class loadClass(String class_name)
    {
        try
        {
            return Class.forName(class_name);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
