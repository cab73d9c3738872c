package com.ixdaria.encryptedio;

import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.afc.util.FileOps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.CRC32;

/**
 * Index of the backup files of a backup set. Backup files of the "Current"
 * backup job are kept in the "index" BDB, all others in the "r-index" BDB.
 * Old index.dat files and backup file headers found in backup folders are
 * loaded into the BDBs on demand.
 */
public abstract class BackupSetIndex implements BackupEventSource, DeltaConstants
{
    private final static String s_debugProperty2 = System.getProperty("com.ixdaria.afc.bfs.BackupSetIndex.debug");

    private final static boolean debugEnabled2 = DEBUG || "true".equalsIgnoreCase(s_debugProperty2);

    private final static String s_infoProperty = System.getProperty("com.ixdaria.afc.bfs.BackupSetIndex.info");

    protected final static boolean infoEnabled = debugEnabled2 || "true".equalsIgnoreCase(s_infoProperty);

    private BdbIndex indexBdb;
    private BdbIndex reverseIndexBdb;
    private boolean corrupted = false;
    private boolean interrupted = false;

    // file system implementation used for this backup set. If null (default), BFS will use local file system
    protected FileSystemProxy fileSystem;

    protected EventHandler eventSender;
    protected EventHandler eventHandler;
    private File baseDir;
    private File home;

    private String interruptMessage = null;

    private ChangeTreeFilter cache = new ChangeTreeFilter(16); // remembers folders whose index was already refreshed

    protected BackupSetIndex(String sBaseDir, String sBackupSetName, FileSystemProxy aFS, String sAccessMode,
        EventHandler aEventSender, EventHandler aEventHandler) throws BfsCopyException, ConfigException
    {
        home = getHomeDir(sBaseDir, sBackupSetName);
        if (!home.exists())
        {
            if (aFS != null)
            {
                try
                {
                    aFS.mkDir(home.getPath());
                }
                catch (IOException e)
                {
                    // tries to create folder in local file system
                    home.mkdirs();
                }
            }
            else
            {
                home.mkdirs();
            }
        }

        this.baseDir = new File(sBaseDir);

        fileSystem = aFS;
        eventSender = aEventSender;
        eventHandler = aEventHandler;
        init(sAccessMode);
    }

    public static File getFileInDir(String sBaseDir, String sBackupSetName, String sFileName)
    {
        File fBSetHome = getHomeDir(sBaseDir, sBackupSetName);
        return new File(fBSetHome, sFileName);
    }

    public static File getHomeDir(String sBaseDir, String sBackupSetName)
    {
        File fFilesDir = getFilesDir(sBaseDir);
        return new File(fFilesDir, sBackupSetName);
    }

    public static File getFilesDir(String sBaseDir)
    {
        return new File(sBaseDir, "files");
    }

    // Return the BackupJob from the specified path
    public static String getBackupJobFromPath(String path) throws BfsException
    {
        File file = new File(path);
        String backupJob = "";
        String message = "[BackupSetIndex.getBackupJob] Unable to get backup job for path='" + path + "'";
        if (file.getName().equals("root") || ((file.getName().startsWith("0x")) && (file.getName().length() == 4)))
        {
            // Find the path to 1st level directory
            int iLastSep = path.lastIndexOf(File.separator);

            if (iLastSep == -1)
            {
                // INVALID path
                String s = message + " because iLastSep == -1";
                throw new BfsException(s);
            }
            String lastFolderName = path.substring(iLastSep + 1);

            // find the next path separator
            int i2LastSep = path.lastIndexOf(File.separator, iLastSep - 1);
            if (i2LastSep == -1)
            {
                // Invalid path
                String s = message + " because i2LastSep== -1";
                throw new BfsException(s);
            }

            if ("root".equals(lastFolderName))
            {
                // the backup job is the parent folder of "root"
                backupJob = path.substring(i2LastSep + 1, iLastSep);
            }
            else
            {
                int i3LastSep = path.lastIndexOf(File.separator, i2LastSep - 1);
                if (i3LastSep == -1)
                {
                    // Invalid path
                    String s = message + " because i3LastSep == -1";
                    throw new BfsException(s);
                }
                int i4LastSep = path.lastIndexOf(File.separator, i3LastSep - 1);
                if (i4LastSep == -1)
                {
                    // Invalid path
                    String s = message + " because i4LastSep == -1";
                    throw new BfsException(s);
                }
                int i5LastSep = path.lastIndexOf(File.separator, i4LastSep - 1);
                if (i5LastSep == -1)
                {
                    // Invalid path
                    String s = message + " because i5LastSep == -1";
                    throw new BfsException(s);
                }
                backupJob = path.substring(i5LastSep + 1, i4LastSep);
            }
        }
        return backupJob;
    }

    protected static final long getCrc32(String s)
    {
        if (s == null || "".equals(s))
        {
            return -1; // nothing to checksum, just return -1;
        }

        try
        {
            CRC32 oCrc32 = new CRC32();
            oCrc32.update(s.getBytes("UTF8"));
            return oCrc32.getValue();
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException("[BackupSetIndex.getCRC] Unexpected UnsupportedEncodingException", e);
        }
    }

    /**
     * Checks whether all files are empty.
     * 
     * @throws BfsCopyException
     * @throws BfsDeleteException
     */
    public boolean isIndexEmpty() throws BfsCopyException, BfsDeleteException
    {
        if (interrupted)
        {
            throw new BfsDeleteException(interruptMessage);
        }

        if (corrupted)
        {
            String sMsg = setIndexCorrupted("[BackupSetIndex.isFilesEmpty]");
            throw new BfsCopyException(sMsg);
        }

        if (indexBdb.isEmpty() == true)
        {
            // The BDB may be empty while backup files not yet indexed exist;
            // listing loads them into the index.
            if (listFiles("Current", null, new FileSelectionFilter()).hasNext())
            {
                return false;
            }

            return indexBdb.isEmpty() == true && reverseIndexBdb.isEmpty() == true;
        }

        return false;
    }

    public void updateBdbLockFiles() throws BfsCopyException, BfsDeleteException
    {
        if (debugEnabled2)
        {
            String sMsg = "[BackupSetIndex.updateBdbLockFiles][" + home.getPath() + "]";
            eventSender.fireDebugEvent(sMsg);
        }

        if (interrupted)
        {
            throw new BfsDeleteException(interruptMessage);
        }

        if (corrupted)
        {
            String sMsg = setIndexCorrupted("[BackupSetIndex.updateBdbLockFiles]");
            throw new BfsCopyException(sMsg);
        }
        indexBdb.updateLockFiles();
        reverseIndexBdb.updateLockFiles();
    }

    /**
     * Commits buffered changes of both index BDBs.
     * 
     * @throws BfsCopyException
     * @throws BfsDeleteException
     */
    public void commit() throws BfsCopyException, BfsDeleteException
    {
        if (debugEnabled2)
        {
            String sMsg = "[BackupSetIndex.commit][" + home.getPath() + "]";
            eventSender.fireDebugEvent(sMsg);
        }

        if (interrupted)
        {
            throw new BfsDeleteException(interruptMessage);
        }

        if (corrupted)
        {
            String sMsg = setIndexCorrupted("[BackupSetIndex.commit]");
            throw new BfsCopyException(sMsg);
        }

        try
        {
            indexBdb.commit();
        }
        catch (BytesException e)
        {
            String sMsg = setIndexCorrupted("[BackupSetIndex.commit] Unable to commit " + indexBdb.getName());
            throw new BfsCopyException(sMsg, e);
        }
        finally
        {
            try
            {
                reverseIndexBdb.commit();
            }
            catch (BytesException e)
            {
                String sMsg = setIndexCorrupted("[BackupSetIndex.commit] Unable to commit " + reverseIndexBdb.getName());
                throw new BfsCopyException(sMsg, e);
            }
        }
    }

    /**
     * Freezes the BDB files.
     * 
     * @throws IOException
     */
    public void freezeCurrentIndex() throws IOException
    {
        if (debugEnabled2)
        {
            String sMsg = "[BackupSetIndex.freezeCurrentIndex][" + home.getPath() + "]";
            eventSender.fireDebugEvent(sMsg);
        }

        if (interrupted)
        {
            throw new BfsDeleteException(interruptMessage);
        }

        if (corrupted)
        {
            String sMsg = setIndexCorrupted("[BackupSetIndex.freezeCurrentIndex]");
            throw new BfsCopyException(sMsg);
        }

        try
        {
            indexBdb.flush();
        }
        catch (BytesException e)
        {
            String sMsg = setIndexCorrupted("[BackupSetIndex.commit] Unable to commit " + indexBdb.getName());
            throw new BfsCopyException(sMsg, e);
        }
        indexBdb.freeze();
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    protected void onFreezeHook()
    {
    }

    /**
     * Unfreezes the index BDB.
     * 
     * @throws BfsCopyException
     * @throws BfsDeleteException
     */
    public void unfreezeCurrentIndex() throws BfsCopyException, BfsDeleteException
    {
        if (debugEnabled2)
        {
            String sMsg = "[BackupSetIndex.unfreezeCurrentIndex][" + home.getPath() + "]";
            eventSender.fireDebugEvent(sMsg);
        }

        if (interrupted)
        {
            throw new BfsDeleteException(interruptMessage);
        }

        if (corrupted)
        {
            String sMsg = setIndexCorrupted("[BackupSetIndex.unfreezeCurrentIndex]");
            throw new BfsCopyException(sMsg);
        }

        indexBdb.unfreeze();
    }

    /**
     * Retrieves an input stream for the specified name.
     * 
     * @param sName
     * @param bCompressed
     * @return an InputStream.
     */
    public InputStream getInputStream(String sName, boolean bCompressed)
    {
        return new ArchiveEntryStream(this, sName, bCompressed);
    }

    /**
     * Retrieves an input stream of a freezed BDB file.
     * 
     * @param sBdbName
     *            name of the BDB file without extension. To retrieve index.bdb,
     *            use "index"
     * @param bCompressed
     * @return an InputStream of the freezed BDB file.
     * @throws BfsDeleteException
     * @throws BfsCopyException
     */
    public InputStream getFreezedInputStream(String sBdbName, boolean bCompressed) throws BfsCopyException, BfsDeleteException
    {
        if (debugEnabled2)
        {
            String sMsg = "[BackupSetIndex.getFreezedInputStream][" + home.getPath() + "]";
            eventSender.fireDebugEvent(sMsg);
        }

        if (interrupted)
        {
            throw new BfsDeleteException(interruptMessage);
        }

        if (corrupted)
        {
            String sMsg = setIndexCorrupted("[BackupSetIndex.getFreezedInputStream]");
            throw new BfsCopyException(sMsg);
        }

        if ("index".equals(sBdbName))
        {
            return indexBdb.getFreezedInputStream(bCompressed);
        }
        else if ("r-index".equals(sBdbName))
        {
            return reverseIndexBdb.getFreezedInputStream(bCompressed);
        }
        else
        {
            throw new RuntimeException("[BackupFileSystem.getFreezedInputStream] sBdbName must be either index or r-index");
        }
    }

    /**
     * Deletes the index in BDB files.
     * 
     * @throws BfsCopyException
     * @throws BfsDeleteException
     */
    public void deleteIndex() throws BfsCopyException, BfsDeleteException
    {
        if (infoEnabled)
        {
            String sMsg = "[BackupSetIndex.deleteIndex][" + home.getPath() + "]";
            eventSender.fireDebugEvent(sMsg);
        }

        if (interrupted)
        {
            throw new BfsDeleteException(interruptMessage);
        }

        try
        {
            if (indexBdb != null)
            {
                indexBdb.delete();
            }
            else
            {
                File fBdb = new File(home, "index.bdb");
                fBdb.delete();
            }
            if (reverseIndexBdb != null)
            {
                reverseIndexBdb.delete();
            }
            else
            {
                File fBdb = new File(home, "r-index.bdb");
                fBdb.delete();
            }
        }
        catch (Throwable e)
        {
            String sMsg = setIndexCorrupted("[BackupSetIndex.delete]");
            throw new BfsCopyException(sMsg, e);
        }
    }

    /**
     * Closes all index BDBs without deleting them.
     * 
     * @throws BfsDeleteException
     */
    public void closeIndex() throws BfsDeleteException
    {
        if (infoEnabled)
        {
            String sMsg = "[BackupSetIndex.closeIndex][" + home.getPath() + "]";
            eventSender.fireDebugEvent(sMsg);
        }

        if (interrupted)
        {
            throw new BfsDeleteException(interruptMessage);
        }

        try
        {
            indexBdb.close();
        }
        catch (Throwable t)
        {
            BfsException e = new BfsException("[BackupSetIndex.closeIndex] Unable to close " + indexBdb.getName(), t);
            eventSender.fireSystemErrorEvent(e);
        }
        try
        {
            reverseIndexBdb.close();
        }
        catch (Throwable t)
        {
            BfsException e = new BfsException("[BackupSetIndex.closeIndex] Unable to close " + reverseIndexBdb.getName(), t);
            eventSender.fireSystemErrorEvent(e);
        }

        cache.clear();
    }

    public FileSystemProxy getLFS()
    {
        return fileSystem;
    }

    public String getBackupSetName()
    {
        return home.getParentFile().getParentFile().getName();
    }

    public File getHome()
    {
        return home;
    }

    public File getBaseDir()
    {
        return baseDir;
    }

    public EventHandler getEventSender()
    {
        return eventSender;
    }

    /**
     * Checks whether the bds index is corrupted.
     * 
     * @return true if it is corrupted. false otherwise.
     */
    public boolean isCorrupted()
    {
        return corrupted;
    }

    /**
     * Tests whether BackupSetIndex has been marked as interrupted.
     * 
     * @return true if BackupSetIndex is marked as interrupted
     * @see #interrupt(java.lang.Thread, java.lang.String)
     */
    public boolean isInterrupted()
    {
        return interrupted;
    }

    /**
     * Marks the backup set as corrupted.
     * 
     * @param sMsg
     *            error message beginning to be described.
     * @return a complete message
     */
    public String setIndexCorrupted(String sMsg)
    {
        if (debugEnabled2)
        {
            String msg = "[BackupSetIndex.setIndexCorrupted][" + home.getPath() + "]";
            eventSender.fireDebugEvent(msg);
        }

        corrupted = true;
        StringBuffer sb = new StringBuffer(sMsg);
        sb.append("@").append(Integer.toHexString(this.hashCode())).append(" Index corrupted '").append(home.getPath()).append("'");
        return sb.toString();
    }

    /**
     * Marks this BackupSetIndex as interrupted.
     * 
     * @param aThread
     *            Thread that is interrupting this BackupSetIndex.
     * @param sMethodName
     *            name of the running method in BackupSetIndex, like Thread.
     * @throws BfsDeleteException
     *             if it is already interrupted.
     */
    public void interrupt(Thread aThread, String sMethodName) throws BfsDeleteException
    {
        if (debugEnabled2)
        {
            String msg = "[BackupSetIndex.setIndexCorrupted][" + home.getPath() + "]";
            eventSender.fireDebugEvent(msg);
        }

        if (interrupted)
        {
            throw new BfsDeleteException(interruptMessage);
        }
        interrupted = true;

        interruptMessage = "BackupSetIndex has been interrupted by Thread=" + aThread.getName() + " Method=" + sMethodName;
    }

    /**
     * Checks whether either index BDB is active.
     * 
     * @return true if one of the index BDBs is active
     */
    public boolean isActive()
    {
        if (debugEnabled2)
        {
            String msg = "[BackupSetIndex.isActive][" + home.getPath() + "]";
            eventSender.fireDebugEvent(msg);
        }

        return indexBdb.isActive() || reverseIndexBdb.isActive();
    }

    /**
     * Update last activity of backup set index objects
     */
    public void updateLastActivity()
    {
        if (debugEnabled2)
        {
            String msg = "[BackupSetIndex.setLastActivity][" + home.getPath() + "]";
            eventSender.fireDebugEvent(msg);
        }

        indexBdb.updateLastActivity();
        reverseIndexBdb.updateLastActivity();
    }

    // ******************************************************************
    // methods to access backup files.
    // ******************************************************************

    /**
     * Iterates through all files in the specified path, sorted by its path in
     * alphabetical order.
     * 
     * @param backupJob
     *            "Current"/"Incremental"/<backup job ID>
     * @param sPath
     *            path of the directory of which its members are to be iterated.
     * @param aFilter
     *            a filter used to select files.
     * @return a BackupFileIterator2 object.
     */
    public BackupFileIterator2 listFiles(String backupJob, String sPath, FileSelectionFilter aFilter)
    {
        return listFilesWithOptions(backupJob, sPath, true, aFilter, true, true);
    }

    /**
     * Iterates through all files in the specified path, sorted by its path in
     * alphabetical order. bPathWithExtraSlash, bListDirs, bListFiles parameters
     * allows customization of the results to be retrieved.
     * 
     * @param backupJob
     *            "Current"/"Incremental"/<backup job ID>
     * @param sPath
     *            path of the directory of which its members are to be iterated.
     * @param bPathWithExtraSlash
     *            determines whether path would be suffixed by separator.
     * @param aFilter
     *            a filter used to select files.
     * @param bListDirs
     *            determines whether directories in the specified path are included
     *            in the result set.
     * @param bListFiles
     *            determines whether files in the specified path are included in
     *            the result set.
     * @return a BackupFileIterator2 object.
     */
    public BackupFileIterator2 listFilesWithOptions(String backupJob, String sPath, boolean bPathWithExtraSlash, FileSelectionFilter aFilter,
        boolean bListDirs, boolean bListFiles)
    {
        try
        {
            if (corrupted)
            {
                String sMsg = setIndexCorrupted("[BackupSetIndex.listFiles]");
                throw new BfsCopyException(sMsg);
            }

            return listFilesWithRetry(backupJob, sPath, bPathWithExtraSlash, aFilter, bListDirs, bListFiles, true);
        }
        catch (Throwable ex)
        {
            throw rethrow(ex);
        }
    }

    /**
     * Retrieves FileEntry of the first backup file of the specified FileEntry.
     * 
     * @param backupJob
     *            "Current"/"Incremental"/<backup job ID>
     * @param bf
     *            BackupFile object
     * @return FileEntry object
     */
    protected FileEntry getFirstBackupFile(String backupJob, FileEntry bf)
    {
        try
        {
            if (debugEnabled2)
            {
                String sMsg = MessageFormat.format("[BackupSetIndex.getFirstBackupFile][{0}] sBackupJob={1} bf=''{2}''", new Object[]
                {
                    home.getPath(), backupJob, bf.getFullPath()
                });
                eventSender.fireDebugEvent(sMsg);
            }

            if (corrupted)
            {
                String sMsg = setIndexCorrupted("[BackupSetIndex.getFirstBackupFile]");
                throw new BfsCopyException(sMsg);
            }

            try
            {
                return findBackupFile(backupJob, bf, true);
            }
            catch (Throwable t)
            {
                String sMsg = setIndexCorrupted("[BackupSetIndex.getFirstBackupFile]");
                throw new BfsCopyException(sMsg, t);
            }
        }
        catch (Throwable ex)
        {
            throw rethrow(ex);
        }
    }

    // Remove a backup file
    protected void deleteBackupFile(String backupJob, FileEntry bf) throws BfsCopyException
    {
        if (infoEnabled)
        {
            String sMsg = MessageFormat.format("[BackupSetIndex.deleteBackupFile][{0}] sBackupJob={1} bf=''{2}'' ", new Object[]
            {
                home.getPath(), backupJob, bf.getFullPath()
            });
            eventSender.fireDebugEvent(sMsg);
        }

        if (corrupted)
        {
            String sMsg = setIndexCorrupted("[BackupSetIndex.deleteBackupFile]") + " sBackupJob=" + backupJob + " bf=" + (bf == null ? "null" : bf.toString());
            throw new BfsCopyException(sMsg);
        }

        try
        {
            // If there is an IndexEntryNotFoundException, this method will
            // automatically try to refresh index.
            deleteBackupFileInternal(backupJob, bf, true);
        }
        catch (Throwable t)
        {
            String sMsg = setIndexCorrupted("[BackupSetIndex.deleteBackupFile]") + " sBackupJob=" + backupJob + " bf=" + (bf == null ? "null" : bf.toString());
            throw new BfsCopyException(sMsg, t);
        }
    }

    protected void updateBackupFile(String backupJob, FileEntry bf) throws BfsCopyException, BfsDeleteException
    {
        if (infoEnabled)
        {
            String sMsg = MessageFormat.format("[BackupSetIndex.updateBackupFile][{0}] sBackupJob={1} bf=''{2}'' ", new Object[]
            {
                home.getPath(), backupJob, bf.getFullPath()
            });
            eventSender.fireDebugEvent(sMsg);
        }

        if (interrupted)
        {
            throw new BfsDeleteException(interruptMessage);
        }

        if (corrupted)
        {
            String sMsg = setIndexCorrupted("[BackupSetIndex.updateBackupFile]") + " sBackupJob=" + backupJob + " bf=" + (bf == null ? "null" : bf.toString());
            throw new BfsCopyException(sMsg);
        }

        try
        {
            if ("Current".equals(backupJob))
            {
                indexBdb.put(bf, bf);
            }
            else
            {
                reverseIndexBdb.put(bf, bf);
            }
        }
        catch (Throwable t)
        {
            String sMsg = setIndexCorrupted("[BackupSetIndex.updateBackupFile]") + " sBackupJob=" + backupJob + " bf=" + (bf == null ? "null" : bf.toString());
            throw new BfsCopyException(sMsg, t);
        }
    }

    protected void insertBackupFile(String backupJob, FileEntry bf) throws BfsCopyException, BfsDeleteException
    {
        if (infoEnabled)
        {
            String message = "[BackupSetIndex.insertBackupFile][{0}] sBackupJob={1} bf=''{2}''";
            String sMsg = MessageFormat.format(message, new Object[]
            {
                home.getPath(), backupJob, bf.getFullPath()
            });
            eventSender.fireDebugEvent(sMsg);
        }

        if (interrupted)
        {
            throw new BfsDeleteException(interruptMessage);
        }

        if (corrupted)
        {
            String sMsg = setIndexCorrupted("[BackupSetIndex.insertBackupFile]") + " sBackupJob=" + backupJob + " bf=" + (bf == null ? "null" : bf.toString());
            throw new BfsCopyException(sMsg);
        }

        try
        {
            if ("Current".equals(backupJob))
            {
                indexBdb.put(new BackupFileKey(backupJob, bf), bf);
            }
            else
            {
                reverseIndexBdb.put(new BackupFileKey(backupJob, bf), bf);
            }
        }
        catch (Throwable t)
        {
            String sMsg = setIndexCorrupted("[BackupSetIndex.insertBackupFile]") + " sBackupJob=" + backupJob + " bf=" + (bf == null ? "null" : bf.toString());
            throw new BfsCopyException(sMsg, t);
        }
    }

    /**
     * Retrieves FileEntry of the first backup file of the specified FileEntry. This
     * is a private version to ensure that there is a single conversion of a throwable to
     * a BfsCopyException.
     * 
     * @param backupJob
     *            "Current"/"Incremental"/<backup job ID>
     * @param bf
     *            BackupFile object
     * @param bRefreshIndex
     *            whether not yet indexed backup files in the parent folder shall
     *            be loaded into the index when the file is not found.
     * @return FileEntry object
     * @throws BfsCopyException
     * @throws BfsDeleteException
     */
    private FileEntry findBackupFile(String backupJob, FileEntry bf, boolean bRefreshIndex) throws BfsCopyException, BfsDeleteException
    {
        if (debugEnabled2)
        {
            String sMsg = MessageFormat.format("[BackupSetIndex.getFirstBackupFile][{0}] sBackupJob={1} bf=''{2}'' bRefreshIndex={3}", new Object[]
            {
                home.getPath(), backupJob, bf.getFullPath(), new Boolean(bRefreshIndex)
            });
            eventSender.fireDebugEvent(sMsg);
        }

        if (interrupted)
        {
            throw new BfsDeleteException(interruptMessage);
        }

        try
        {
            FileEntry aFirstBf;
            if ("Current".equals(backupJob))
            {
                aFirstBf = (FileEntry)indexBdb.get(new BackupFileKey(backupJob, bf));
            }
            else
            {
                aFirstBf = (FileEntry)reverseIndexBdb.get(new BackupFileKey(backupJob, bf));
            }

            if (bRefreshIndex && aFirstBf == null)
            {
                // If backup file is not found, the backup files of its parent folder
                // may not be indexed yet. Load them and look again.
                String sClientDir = FileOps.getParent(bf.getFullPath());
                try
                {
                    if (refreshIndex(backupJob, sClientDir, true))
                    {
                        return findBackupFile(backupJob, bf, false);
                    }
                }
                catch (IOException e)
                {
                    return null;
                }
            }

            if (aFirstBf != null)
            {
                aFirstBf.setLFS(fileSystem);
            }
            return aFirstBf;
        }
        catch (Throwable t)
        {
            StringBuffer sbMsg = new StringBuffer(setIndexCorrupted("[BackupSetIndex.getFirstBackupFile]"));
            sbMsg.append(" sBackupJob=").append(backupJob).append(" bf=").append(bf == null ? "null" : bf.toString()).append(" bRefreshIndex=").append(bRefreshIndex);
            throw new BfsCopyException(sbMsg.toString(), t);
        }
    }

    /**
     * Removes a backup file from the index. If it is not found and bRefreshIndex
     * is set, the index of its parent folder is refreshed and the removal retried.
     * 
     * @param backupJob
     *            "Current"/"Incremental"/<backup job ID>
     * @param bf
     *            backup file to remove.
     * @param bRefreshIndex
     *            whether the index shall be refreshed on a missing entry.
     */
    private void deleteBackupFileInternal(String backupJob, FileEntry bf, boolean bRefreshIndex) throws BfsCopyException, BfsDeleteException,
        IndexEntryNotFoundException
    {
        if (interrupted)
        {
            throw new BfsDeleteException(interruptMessage);
        }

        if (corrupted)
        {
            String sMsg = setIndexCorrupted("[BackupSetIndex.deleteBackupFile]");
            throw new BfsCopyException(sMsg);
        }

        try
        {
            if ("Current".equals(backupJob))
            {
                indexBdb.remove(bf);
            }
            else
            {
                reverseIndexBdb.remove(bf);
            }
        }
        catch (IndexEntryNotFoundException e)
        {
            if (bRefreshIndex)
            {
                // If deletion fails, we will refresh the index for its parent
                // folder and retry to delete.
                String sClientDir = FileOps.getParent(bf.getFullPath());
                try
                {
                    if (refreshIndex(backupJob, sClientDir, true))
                    {
                        deleteBackupFileInternal(backupJob, bf, false);
                        return;
                    }
                }
                catch (IOException ie)
                {
                    StringBuffer sbMsg = new StringBuffer();
                    sbMsg.append("[BackupSetIndex.deleteBackupFile] ").append("Failed to delete backup file").append(", sBackupJob=").append(backupJob)
                        .append(" bf=").append(bf == null ? "null" : bf.toString()).append(" bRefreshIndex=").append(bRefreshIndex);
                    BfsException ex = new BfsException(sbMsg.toString(), ie);
                    eventSender.fireSystemErrorEvent(ex);
                }
            }

            throw e;
        }
    }

    /**
     * Lists files like listFilesWithOptions, optionally refreshing the index
     * when nothing is found.
     * 
     * @param backupJob
     *            "Current"/"Incremental"/<backup job ID>
     * @param sPath
     *            path of the directory of which its members are to be iterated.
     * @param bPathWithExtraSlash
     *            determines whether path would be suffixed by separator.
     * @param aFilter
     *            a filter used to select files.
     * @param bListDirs
     *            determines whether directories in the specified path are included
     *            in the result set.
     * @param bListFiles
     *            determines whether files in the specified path are included in
     *            the result set.
     * @param bRefreshIndex
     *            whether not yet indexed backup files of the folder shall be
     *            loaded when nothing is found.
     * @return BackupFileIterator2
     */
    public BackupFileIterator2 listFilesWithRetry(String backupJob, String sPath, boolean bPathWithExtraSlash, FileSelectionFilter aFilter,
        boolean bListDirs, boolean bListFiles, boolean bRefreshIndex)
    {
        return listFilesInternal(backupJob, sPath, bPathWithExtraSlash, aFilter, bListDirs, bListFiles, bRefreshIndex, true);
    }

    /**
     * Lists files like listFilesWithRetry, with control over the upper bound.
     * 
     * @param backupJob
     *            "Current"/"Incremental"/<backup job ID>
     * @param sPath
     *            path of the directory of which its members are to be iterated.
     * @param bPathWithExtraSlash
     *            determines whether path would be suffixed by separator.
     * @param aFilter
     *            a filter used to select files.
     * @param bListDirs
     *            determines whether directories in the specified path are included
     *            in the result set.
     * @param bListFiles
     *            determines whether files in the specified path are included in
     *            the result set.
     * @param bRefreshIndex
     *            whether not yet indexed backup files of the folder shall be
     *            loaded when nothing is found.
     * @param bExcludeMax
     *            whether the maximum key is excluded from the range.
     * @return BackupFileIterator2 object.
     */
    public BackupFileIterator2 listFilesInternal(String backupJob, String sPath, boolean bPathWithExtraSlash, FileSelectionFilter aFilter, boolean bListDirs,
        boolean bListFiles, boolean bRefreshIndex, boolean bExcludeMax)
    {
        if (infoEnabled)
        {
            String sMsg = MessageFormat.format(
                "[BackupSetIndex.listFiles][{0}] sBackupJob={1} sFullPath=''{2}'' bDirPath={3} ff=''{4}'' bListDirs={5} bListFiles="
                    + "{6} bRefreshIndex={7} bExcludeMax={8}",
                new Object[]
                {
                    home.getPath(), backupJob, sPath, new Boolean(bPathWithExtraSlash), aFilter == null ? "null" : aFilter.toString(),
                    new Boolean(bListDirs), new Boolean(bListFiles), new Boolean(bRefreshIndex), new Boolean(bExcludeMax)
                });
            eventSender.fireDebugEvent(sMsg);
        }

        // BE AWARE OF ALL path-related manipulations in this method

        // appends path separator in case this is treated as a directory.
        if (sPath == null)
        {
            sPath = "";
        }
        String sSearchPath = sPath;
        char cSep = '\\';

        if (sPath.length() > 0)
        {
            cSep = FileOps.getSeparator(sSearchPath);
            if (sSearchPath.length() == 0 || sSearchPath.charAt(sSearchPath.length() - 1) != cSep)
            {
                if (bPathWithExtraSlash)
                {
                    sSearchPath += cSep;
                }
            }
        }

        if (debugEnabled2)
        {
            String sMsg = MessageFormat.format("[BackupSetIndex.listFiles][{0}] sSearchPath=''{1}''", new Object[]
            {
                home.getPath(), sSearchPath
            });
            eventSender.fireDebugEvent(sMsg);
        }

        ArrayList aIterators = new ArrayList(4);
        if (bListDirs)
        {
            FileEntry aDirMin = FileEntry.getPathMin(sSearchPath + (bPathWithExtraSlash ? "\u0000" : ""), "T");
            FileEntry aDirMax = FileEntry.getPathMax(sSearchPath + (bPathWithExtraSlash ? "\uFFFF" : ""), "T");

            BackupFileIterator2 aDirIterator = listBackupFiles(backupJob, new BackupFileKey(backupJob, aDirMin), new BackupFileKey(backupJob, aDirMax),
                bExcludeMax, aFilter);
            aIterators.add(aDirIterator);
        }
        if (bListFiles)
        {
            FileEntry aFileMin = FileEntry.getPathMin(sSearchPath + (bPathWithExtraSlash ? "\u0000" : ""), "F");
            FileEntry aFileMax = FileEntry.getPathMax(sSearchPath + (bPathWithExtraSlash ? "\uFFFF" : ""), "F");
            BackupFileIterator2 aFileIterator = listBackupFiles(backupJob, new BackupFileKey(backupJob, aFileMin), new BackupFileKey(backupJob, aFileMax),
                bExcludeMax, aFilter);
            aIterators.add(aFileIterator);
        }

        // If the path contains no separator, also search with '/' as separator.
        if (bPathWithExtraSlash && sPath.length() > 0 && sPath.indexOf((int)cSep) < 0)
        {
            String sSecondSearchPath = sPath;
            if (sSecondSearchPath.indexOf((int)cSep) < 0)
            {
                cSep = '/';
            }

            if (sSecondSearchPath.length() > 0)
            {
                if (sSecondSearchPath.charAt(sSecondSearchPath.length() - 1) != cSep)
                {
                    sSecondSearchPath += cSep;
                }
            }

            if (debugEnabled2)
            {
                String sMsg = MessageFormat.format("[BackupSetIndex.listFiles][{0}] sSecondSearchPath=''{1}''", new Object[]
                {
                    home.getPath(), sSecondSearchPath
                });
                eventSender.fireDebugEvent(sMsg);
            }

            if (bListDirs)
            {
                FileEntry aSecondDirMin = FileEntry.getPathMin(sSecondSearchPath + (bPathWithExtraSlash ? "\u0000" : ""), "T");
                FileEntry aSecondDirMax = FileEntry.getPathMax(sSecondSearchPath + (bPathWithExtraSlash ? "\uFFFF" : ""), "T");

                BackupFileIterator2 aSecondDirIterator = listBackupFiles(backupJob, new BackupFileKey(backupJob, aSecondDirMin), new BackupFileKey(backupJob,
                    aSecondDirMax), bExcludeMax, aFilter);
                aIterators.add(aSecondDirIterator);
            }

            if (bListFiles)
            {
                FileEntry aSecondFileMin = FileEntry.getPathMin(sSecondSearchPath + (bPathWithExtraSlash ? "\u0000" : ""), "F");
                FileEntry aSecondFileMax = FileEntry.getPathMax(sSecondSearchPath + (bPathWithExtraSlash ? "\uFFFF" : ""), "F");
                BackupFileIterator2 aSecondFileIterator = listBackupFiles(backupJob, new BackupFileKey(backupJob, aSecondFileMin),
                    new BackupFileKey(backupJob, aSecondFileMax), bExcludeMax, aFilter);
                aIterators.add(aSecondFileIterator);
            }
        }

        CompositeIterator aCombined = new CompositeIterator(aIterators);

        if (bRefreshIndex && !aCombined.hasNext())
        {
            try
            {
                if (refreshIndex(backupJob, sPath, false))
                {
                    return listFilesInternal(backupJob, sPath, bPathWithExtraSlash, aFilter, bListDirs, bListFiles, false, bExcludeMax);
                }
            }
            catch (IOException e)
            {
                ;
            }
        }

        return aCombined;
    }

    /**
     * Lists FileEntry between the specified range of backup files.
     * 
     * @param backupJob
     *            "Current"/"Incremental"/<backup job ID>
     * @param bfkMin
     *            the first entry.
     * @param bfkMax
     *            the last entry.
     * @param bExcludeMax
     *            whether bfkMax is excluded from the range.
     * @param aFilter
     *            selects file only.
     * @return an Iterator of FileEntry between bfMin and bfMax
     */
    private BackupFileIterator2 listBackupFiles(String backupJob, BackupFileKey bfkMin, BackupFileKey bfkMax, boolean bExcludeMax, FileSelectionFilter aFilter)
    {
        try
        {
            if (interrupted)
            {
                throw new BfsDeleteException(interruptMessage);
            }

            if (corrupted)
            {
                String sMsg = setIndexCorrupted("[BackupSetIndex.listBackupFiles]");
                throw new BfsCopyException(sMsg);
            }

            try
            {
                Iterator aBackupFileIterator = null;
                if ("Current".equals(backupJob))
                {
                    aBackupFileIterator = indexBdb.iterator(bfkMin, bfkMax, bExcludeMax);
                }
                else
                {
                    aBackupFileIterator = reverseIndexBdb.iterator(bfkMin, bfkMax, bExcludeMax);
                }
                return new BackupFileIterator2(aBackupFileIterator, this, aFilter);
            }
            catch (Throwable t)
            {
                StringBuffer sbMsg = new StringBuffer(setIndexCorrupted("[BackupSetIndex.listBackupFiles]"));
                sbMsg.append(" sBackupJob=").append(backupJob).append(" bfkMin=").append(bfkMin == null ? "null" : bfkMin.toString()).append(" bfkMax=").append(
                    bfkMax == null ? "null" : bfkMax.toString()).append(" bExcludeMax=").append(bExcludeMax).append(" ff=").append(
                    aFilter == null ? "null" : aFilter.toString());
                throw new BfsCopyException(sbMsg.toString(), t);
            }
        }
        catch (Throwable ex)
        {
            throw rethrow(ex);
        }
    }

    /**
     * Checks whether the index BDB is empty.
     * 
     * @throws BfsCopyException
     * @throws BfsDeleteException
     */
    public boolean isIndexBdbEmpty() throws BfsCopyException, BfsDeleteException
    {
        if (interrupted)
        {
            throw new BfsDeleteException(interruptMessage);
        }

        if (corrupted)
        {
            String sMsg = setIndexCorrupted("[BackupSetIndex.isFilesEmpty]");
            throw new BfsCopyException(sMsg);
        }

        return indexBdb.isEmpty();
    }

    /**
     * Retrieves all items of a single database.
     * 
     * @param aBdb
     * @param backupJob
     *            "Current"/"Incremental"/<backup job ID>
     * @param sPath
     *            path of the directory containing the backup file being retrieved.
     * @param aFilter
     *            filter specifying the type of files to iterate
     * @return Iterator BackupFileIterator2
     */
    protected static BackupFileIterator2 listAllBackupFiles(BackupFileBdb aBdb, String backupJob, String sPath, FileSelectionFilter aFilter)
        throws BfsCopyException
    {
        if (sPath == null)
        {
            sPath = "";
        }

        String sSearchPath = sPath;
        char cSep = '\\';

        if (sPath.length() > 0)
        {
            cSep = FileOps.getSeparator(sSearchPath);
            if (sSearchPath.length() == 0 || sSearchPath.charAt(sSearchPath.length() - 1) != cSep)
            {
                sSearchPath += cSep;
            }
        }

        FileEntry aDirMin = FileEntry.getPathMin(sSearchPath + "\u0000", "T");
        FileEntry aDirMax = FileEntry.getPathMax(sSearchPath + "\uFFFF", "T");

        BackupFileIterator2 aDirIterator = openIterator(aBdb, new BackupFileKey(backupJob, aDirMin), new BackupFileKey(backupJob, aDirMax), true, aFilter);

        FileEntry aFileMin = FileEntry.getPathMin(sSearchPath + "\u0000", "F");
        FileEntry aFileMax = FileEntry.getPathMax(sSearchPath + "\uFFFF", "F");
        BackupFileIterator2 aFileIterator = openIterator(aBdb, new BackupFileKey(backupJob, aFileMin), new BackupFileKey(backupJob, aFileMax), true, aFilter);

        ArrayList aIterators = new ArrayList(2);
        aIterators.add(aDirIterator);
        aIterators.add(aFileIterator);
        CompositeIterator aCombined = new CompositeIterator(aIterators);

        if (sPath.length() > 0 && sPath.indexOf((int)cSep) < 0)
        {
            String sSecondSearchPath = sPath;
            if (sSecondSearchPath.indexOf((int)cSep) < 0)
            {
                cSep = '/';
            }

            if (sSecondSearchPath.length() > 0)
            {
                if (sSecondSearchPath.charAt(sSecondSearchPath.length() - 1) != cSep)
                {
                    sSecondSearchPath += cSep;
                }
            }

            FileEntry aSecondDirMin = FileEntry.getPathMin(sSecondSearchPath + "\u0000", "T");
            FileEntry aSecondDirMax = FileEntry.getPathMax(sSecondSearchPath + "\uFFFF", "T");

            BackupFileIterator2 aSecondDirIterator = openIterator(aBdb, new BackupFileKey(backupJob, aSecondDirMin), new BackupFileKey(backupJob,
                aSecondDirMax), true, aFilter);

            FileEntry aSecondFileMin = FileEntry.getPathMin(sSecondSearchPath + "\u0000", "F");
            FileEntry aSecondFileMax = FileEntry.getPathMax(sSecondSearchPath + "\uFFFF", "F");
            BackupFileIterator2 aSecondFileIterator = openIterator(aBdb, new BackupFileKey(backupJob, aSecondFileMin), new BackupFileKey(backupJob,
                aSecondFileMax), true, aFilter);

            aIterators.add(aSecondDirIterator);
            aIterators.add(aSecondFileIterator);
        }

        return aCombined;
    }

    protected static BackupFileIterator2 openIterator(BackupFileBdb aBdbFile, BackupFileKey bfkMin, BackupFileKey bfkMax, boolean bExcludeMax,
        FileSelectionFilter aFilter) throws BfsCopyException
    {
        try
        {
            Iterator aBackupFileIterator = aBdbFile.iterator(bfkMin, bfkMax, bExcludeMax);
            return new BackupFileIterator2(aBackupFileIterator, null, aFilter);
        }
        catch (Throwable t)
        {
            StringBuffer sbMsg = new StringBuffer("[BackupSetIndex.listBackupFiles] Index corrupted. ");
            sbMsg.append(" bdb=").append(aBdbFile == null ? "null" : aBdbFile.getName()).append(" bfkMin=").append(
                bfkMin == null ? "null" : bfkMin.toString()).append(" bfkMax=").append(bfkMax == null ? "null" : bfkMax.toString()).append(
                " bExcludeMax=").append(bExcludeMax).append(" ff=").append(aFilter == null ? "null" : aFilter.toString());
            throw new BfsCopyException(sbMsg.toString(), t);
        }
    }

    // ******************************************************************
    // private methods
    // ******************************************************************
    private void init(String sAccessMode) throws BfsCopyException, ConfigException
    {
        if (infoEnabled)
        {
            String sMsg = MessageFormat.format("[BackupSetIndex.init][{0}] sAccessMode={1}", new Object[]
            {
                home.getPath(), sAccessMode
            });
            eventSender.fireSystemInfoEvent(sMsg);
        }

        File m = new File(home, "map.bdb");
        m.delete();
        m = new File(home, "map.bdb.tmp");
        m.delete();

        if (ProductVersion.version.compareTo("6") < 0)
        {
            m = new File(home, "index.bdb.tmp");
            m.delete();

            m = new File(home, "r-index.bdb.tmp");
            m.delete();
        }

        try
        {
            indexBdb = openBdb("index", false, sAccessMode);
            reverseIndexBdb = openBdb("r-index", false, sAccessMode);
        }
        catch (ConfigException ce)
        {
            //try to close bdb
            try
            {
                if (indexBdb != null)
                {
                    indexBdb.close();
                }
            }
            catch (IOException e)
            {
            }

            try
            {
                if (reverseIndexBdb != null)
                {
                    reverseIndexBdb.close();
                }
            }
            catch (IOException e)
            {
            }

            throw ce;
        }
        catch (Throwable t)
        {
            String sMsg = setIndexCorrupted("[BackupSetIndex.init]");
            try
            {
                deleteIndex();
            }
            catch (Throwable t2)
            {
                throw new BfsCopyException(sMsg, t2);
            }
            throw new BfsCopyException(sMsg, t);
        }
    }

    private BackupFileBdb openBdb(String sBdb, boolean bCompress, String sAccessMode)
    {
        try
        {
            BackupFileBdb aBdb = null;
            boolean bRdc = true;

            try
            {
                if ("index".equals(sBdb))
                {
                    aBdb = new BackupFileBdb(fileSystem, home, "index", BackupFileKey.class,
                        FileEntry.class, bCompress, bRdc, sAccessMode, 128, 64, (short) 64,
                        19, (byte) 9, 16,
                        1);
                }
                else if ("r-index".equals(sBdb))
                {
                    aBdb = new BackupFileBdb(fileSystem, home, "r-index", BackupFileKey.class, FileEntry.class,
                        bCompress, bRdc, sAccessMode, 128, 64, (short) 64,
                        19, (byte) 9, 8,
                        1);
                }
                else
                {
                    throw new BfsException("[BackupSetIndex.getBfsBbd] Unknown sBdbName=" + sBdb);
                }

            }
            catch (ConfigException ce)
            {
                throw new ConfigException("[BackupSetIndex.getBfsBbd] Unable to open index file", ce);
            }
            catch (Throwable t)
            {
                System.out.println("********************************* Failed to open bdb. fBSetHome exists = " + home.exists());
                try
                {
                    System.out.println("******************************** fBSetHome.getAbsolutePath() " + home.getAbsolutePath() + " fBSetHome.getCanonicalPath "
                        + home.getCanonicalPath());
                }
                catch (Exception e)
                {
                    ;
                }
                String sMsg = setIndexCorrupted("[BackupSetIndex.getBfsBbd] Unable to open index file");
                throw new BfsCopyException(sMsg, t);
            }
            return aBdb;
        }
        catch (Throwable ex)
        {
            throw rethrow(ex);
        }
    }

    /**
     * Loads not yet indexed backup files of the specified location into the
     * index, either from an index.dat file or from the backup file headers in
     * the folder.
     * 
     * @param sBJob
     *            backup job of the BFS folder.
     * @param sParentVirPath
     *            Path denoting the virtual (client) path.
     * @param bListAgain
     *            iterates through files if no backup file is found and this flag
     *            is true.
     * @return true if there are backup file headers found in the filesystem.
     */
    private boolean refreshIndex(String sBJob, String sParentVirPath, boolean bListAgain) throws IOException
    {
        if (infoEnabled)
        {
            String sMsg = MessageFormat.format("[BackupSetIndex.refreshIndex][{0}] sBJob={1} sClientDir={2} bListAgain={3}", new Object[]
            {
                home.getPath(), sBJob, sParentVirPath, new Boolean(bListAgain)
            });
            eventSender.fireDebugEvent(sMsg);
        }

        // Put this backup job and client dir path into the cache.
        // If method was already called by the same path, return false
        // to reduce all unnecessary iterations to the index.dat file or its parent
        // directory because there's no need to refresh the index twice.
        String sCacheDir = sParentVirPath == null ? "" : sParentVirPath;

        String s = sCacheDir + sBJob;
        if ((String)cache.get(s) != null)
        {
            return false;
        }
        else
        {
            cache.put(s, "");
        }

        //==========Find each BackupFile hdr and att ============
        File fBJobFolder = BackupFileSystem.getBackupFolder(home, sBJob, sParentVirPath);
        File fIndexFile = new File(fBJobFolder, "index.dat");

        if (fIndexFile.exists())
        {
            try
            {
                return loadPre5530Index(fIndexFile, sParentVirPath);
            }
            catch (Throwable e)
            {
                // Falls back to the backup file headers if index.dat
                // cannot be processed.
                return loadBackupFileHeaders(fBJobFolder, sParentVirPath);
            }
        }

        // if BFS folder is missing, report no active file.
        if (!fBJobFolder.exists())
        {
            return false;
        }

        if (bListAgain)
        {
            if (infoEnabled)
            {
                String sMsg = "[BackupSetIndex.refreshIndex] Listing sBJob='" + sBJob + "' " + "sClientDir='" + sParentVirPath + "' again";
                eventSender.fireDebugEvent(sMsg);
            }

            // If the folder already has indexed entries, there is nothing to load.
            BackupFileIterator2 aIter = listFilesWithRetry(sBJob, sParentVirPath, true, null, true, true, false);
            if (aIter.hasNext())
            {
                return false;
            }
        }

        return loadBackupFileHeaders(fBJobFolder, sParentVirPath);
    }

    /**
     * Reads all backup file headers in a backup folder, and adds them into
     * indices of BackupFileBdb. Headers that cannot be loaded are deleted
     * together with their .att file.
     * 
     * @param aParentDir
     *            backup folder
     * @param sParentVirPath
     *            Path denoting the virtual (client) path.
     * @return true if at least one backup file header has been added.
     */
    private synchronized boolean loadBackupFileHeaders(File aParentDir, String sParentVirPath)
    {
        int iCount = 0;
        boolean bFound = false;

        String sFullPath = aParentDir.getPath();
        FolderIterator iParent = FolderIterator.getInstance(sFullPath);

        try
        {
            while (iParent.hasNext())
            {
                String s = (String)iParent.next();

                if ("index.dat".equals(s) || s.endsWith(".att") || s.endsWith(".tmp"))
                {
                    continue;
                }

                if (iCount == 0)
                {
                    String sMsg = "[BackupSetIndex.loadBackupFileHeader]" + Integer.toHexString(hashCode()) + " Iterating all backup file headers in '"
                        + aParentDir.getPath() + "'" + " (ClientPath=" + sParentVirPath + ")";

                    eventSender.fireSystemInfoEvent(sMsg);
                }

                File fHdr = new File(aParentDir, s);
                try
                {
                    FileEntry aBf = new FileEntry(fHdr, fileSystem);
                    aBf.setFile(fHdr);
                    BackupFileKey bfk = new BackupFileKey(aBf.getInBackupJob(), aBf);

                    if ("Current".equals(aBf.getInBackupJob()))
                    {
                        indexBdb.put(bfk, aBf);
                    }
                    else
                    {
                        reverseIndexBdb.put(bfk, aBf);
                    }

                    bFound = true;
                    iCount++;

                    if (debugEnabled2 || (iCount & 0x3fff) == 0)
                    {
                        String sMsg = "[BackupSetIndex.loadBackupFileHeader]" + " Backup file header of '" + fHdr.getPath() + "' has been added to"
                            + " BackupSetIndex (ClientPath=" + aBf.getFullPath() + ")";
                        eventSender.fireSystemInfoEvent(sMsg);
                    }
                }
                catch (Throwable t)
                {
                    String sMsg = "[BackupSetIndex.loadBackupFileHeader]" + " Unable to load header information. '" + fHdr.getPath() + "' has been deleted";
                    BfsException e = new BfsException(sMsg, t);
                    eventSender.fireSystemErrorEvent(e);
                    File fAtt = new File(aParentDir, s + ".att");
                    if (fileSystem != null)
                    {
                        fileSystem.delete(fHdr.getPath());
                        if (fileSystem.exists(fAtt.getPath()))
                        {
                            fileSystem.delete(fAtt.getPath());
                        }

                        continue;
                    }
                    fHdr.delete();
                    if (fAtt.exists())
                    {
                        fAtt.delete();
                    }
                }
                finally
                {
                    // Cached data needs to be written to BdbFile every once in a while.
                    if ((iCount & 0xFFF) == 0)
                    {
                        indexBdb.commit();
                        reverseIndexBdb.commit();
                    }
                    if ((iCount & 0x3fff) == 0) // if there was no message for a long time, provide some
                    {
                        StringBuffer sb = new StringBuffer();
                        sb.append("[BackupSetIndex.loadBackupFileHeader](@").append(Integer.toHexString(this.hashCode())).append(")").append(
                            " There are more than ").append(iCount).append(" rows in '").append(sFullPath).append("'").append(" to '").append(
                            home.getPath()).append("'");
                        eventSender.fireSystemInfoEvent(sb.toString());
                    }
                }
            }
        }
        finally
        {
            iParent.close();
        }

        // Ensures to commit all data.
        if (iCount > 0)
        {
            indexBdb.commit();
            reverseIndexBdb.commit();
        }

        return bFound;
    }

    /**
     * Processes an index.dat file of a backup folder and adds its entries to the
     * indices of BackupFileBdb. The index.dat file is deleted afterwards.
     * 
     * @param aIndex
     *            Index file name.
     * @param sParentVirPath
     *            Path denoting the virtual (client) path.
     * @return true if at least one entry has been added.
     */
    private synchronized boolean loadPre5530Index(File aIndex, String sParentVirPath)
    {
        // load index.dat
        try
        {
            String sLastFields3 = "";
            String line1token = "";
            String sLastFields2 = "";

            int iCount = 0;
            boolean bFound = false;

            File fHome = aIndex.getParentFile();

            if (infoEnabled)
            {
                String sMsg = "[BackupSetIndex.loadPre5530Index]" + Integer.toHexString(this.hashCode()) + " Loading from index.dat ... " + aIndex.getPath()
                    + " (sClientDir=" + sParentVirPath + ")";
                eventSender.fireSystemInfoEvent(sMsg);
            }

            String sCurBackupJob = getBackupJobFromPath(fHome.getPath());

            InputStream ais = fileSystem == null ? new FileInputStream(aIndex) : fileSystem.getInputStream(aIndex.getPath());

            BufferedReader oIndexReader = new BufferedReader(new InputStreamReader(ais, "UTF8"), 64 * 1024);
            TokenReader atReader = new TokenReader(oIndexReader, "nrtf", "\n\r\t\f", "#;!");

            try
            {
                String[] asLines;
                while ((asLines = atReader.readTokens()) != null)
                {

                    if (asLines.length < 10)
                    {
                        // There must be at least 10 fields.
                        throw new Exception(" index fields less than 10");
                    }
                    else if (asLines.length > 15 && asLines.length < 23)
                    {
                        throw new Exception("[BackupSetIndex.loadPre5530Index] " + "Index fields more than 15 but less than 23.");
                    }

                    line1token = asLines[0]; // type

                    sLastFields2 = asLines[1]; // BackupByJob
                    sLastFields3 = asLines[2]; // ClientPath
                    String sLastFields4 = asLines[3];
                    long lastFields5 = Long.parseLong(asLines[4]);
                    String sLastFields6 = asLines[5];
                    boolean bLastFields7 = "T".equals(asLines[6]);
                    String sLastFields8 = asLines[7];
                    String sLastFields9 = asLines[8];
                    long lLastFields10 = Long.parseLong(asLines[9]);

                    long lLastFileModTimestamp = asLines.length > 10 ? Long.parseLong(asLines[10]) : -1;
                    int iVersionIndicator = asLines.length > 11 ? Integer.parseInt(asLines[11]) : -1;
                    int iVer5BaseCrc = asLines.length > 12 ? Integer.parseInt(asLines[12]) : -1;
                    String sPrevRevId = asLines.length > 13 ? asLines[13] : "-1";
                    String sReverseLink = asLines.length > 14 ? asLines[14] : "";
                    String sOriginalItemType = asLines.length > 15 ? asLines[15] : "";
                    String sReserved2 = asLines.length > 16 ? asLines[16] : "";
                    String sReserved3 = asLines.length > 17 ? asLines[17] : "";
                    String sReserved4 = asLines.length > 18 ? asLines[18] : "";
                    String sReserved5 = asLines.length > 19 ? asLines[19] : "";
                    String sReserved6 = asLines.length > 20 ? asLines[20] : "";
                    String sReserved7 = asLines.length > 21 ? asLines[21] : "";
                    String sReserved8 = asLines.length > 22 ? asLines[22] : "0";
                    String sReserved9 = asLines.length > 23 ? asLines[23] : "";

                    long n2DeltaLength = 0;
                    try
                    {
                        n2DeltaLength = asLines.length > 24 ? Long.parseLong(asLines[24]) : 0;
                    }
                    catch (NumberFormatException e)
                    {
                        //ignore
                    }

                    long n2Reserved2 = 0;
                    try
                    {
                        n2Reserved2 = asLines.length > 25 ? Long.parseLong(asLines[25]) : 0;
                    }
                    catch (NumberFormatException e)
                    {
                        //ignore
                    }

                    long n2Reserved3 = asLines.length > 26 ? Long.parseLong(asLines[26]) : -1;
                    if (n2Reserved3 >= 10000000000000L || n2Reserved3 < 0)
                    {
                        n2Reserved3 = 0;
                    }

                    boolean bReserved4 = false;
                    if (asLines.length > 27)
                    {
                        bReserved4 = "T".equals(asLines[27]);
                    }

                    long n2Reserved5 = -1;
                    try
                    {
                        n2Reserved5 = asLines.length > 28 ? Long.parseLong(asLines[28]) : -1;
                    }
                    catch (NumberFormatException e)
                    {
                        //ignore
                    }

                    FileEntry aBf = new FileEntry(fileSystem, line1token, sLastFields2, sLastFields3, sLastFields4, lastFields5,
                        sLastFields6, bLastFields7, sLastFields8, lLastFields10, lLastFileModTimestamp, sCurBackupJob, iVersionIndicator, iVer5BaseCrc,
                        sPrevRevId, sReverseLink, sOriginalItemType, sReserved2, sReserved3, sReserved4, sReserved5, sReserved6, sReserved7, sReserved8,
                        sReserved9, n2DeltaLength, n2Reserved2, n2Reserved3, bReserved4, n2Reserved5, "");

                    aBf.setTarget("");
                    aBf.setReverseLink("");
                    aBf.setExistAfter("");

                    if (aBf.isFile())
                    {
                        aBf.setFile(new File(fHome, sLastFields9));
                    }
                    else
                    {
                        // Header file is named by the CRC32 of the client path
                        String sHdrName = Long.toString(getCrc32(sLastFields3));
                        String sExtension = sLastFields9.indexOf(".") == -1 ? "" : sLastFields9.substring(sLastFields9.indexOf("."), sLastFields9.length());
                        aBf.setFile(new File(aIndex.getParentFile(), sHdrName + sExtension));
                    }

                    if ("Current".equals(sCurBackupJob))
                    {
                        BackupFileKey bfk = new BackupFileKey(sCurBackupJob, aBf);
                        indexBdb.put(bfk, aBf);
                    }
                    else
                    {
                        BackupFileKey bfk = new BackupFileKey(sCurBackupJob, aBf);
                        reverseIndexBdb.put(bfk, aBf);
                    }

                    bFound = true;
                    iCount++;

                    // Cached data needs to be written to BdbFile every once in a while.
                    if ((iCount & 0xFFF) == 0)
                    {
                        indexBdb.commit();
                        reverseIndexBdb.commit();
                    }

                    if (debugEnabled2 || (iCount & 0x3fff) == 0)
                    {
                        String sMsg = "[BackupSetIndex.loadPre5530Index]" + "[" + home.getPath() + "]" + " ClientPath='" + sLastFields3
                            + "' has been added";
                        eventSender.fireSystemInfoEvent(sMsg);
                    }

                    if ((iCount & 0x3fff) == 0) // if there was no message for a long time, provide some
                    {
                        StringBuffer sb = new StringBuffer();
                        sb.append("[BackupSetIndex.loadPre5530Index](@").append(Integer.toHexString(this.hashCode())).append(")").append(
                            " There are more than ").append(iCount).append(" rows in '").append(aIndex.getPath()).append("'");
                        eventSender.fireSystemInfoEvent(sb.toString());
                    }
                }
            }
            catch (Throwable t)
            {
                String sMsg;
                if (sLastFields3.length() > 0 && sLastFields2.length() > 0 && line1token.length() > 0)
                {
                    sMsg = MessageFormat.format(
                        "[BackupSetIndex.loadPre5530Index] Corrupted index, " + "Path=''{0}'' ClientPath=''{1}'' type=''{2}'' BackupByJob=''{3}''.",
                        new Object[]
                        {
                            aIndex.getAbsolutePath(), sLastFields3, line1token, sLastFields2
                        });
                }
                else
                {
                    sMsg = MessageFormat.format("[BackupSetIndex.loadPre5530Index] Corrupted index, Path=''{0}''", new Object[]
                    {
                        aIndex.getPath()
                    });
                }

                BfsException e = new BfsException(sMsg, t);
                eventSender.fireSystemErrorEvent(e);
                throw e;
            }
            finally
            {
                atReader.close();
                aIndex.delete();
            }

            // Ensures to commit all data.
            if (iCount > 0)
            {
                indexBdb.commit();
                reverseIndexBdb.commit();
            }
            return bFound;
        }
        catch (Throwable ex)
        {
            throw rethrow(ex);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T
    {
        throw (T) ex;
    }

    /**
     * Forgets that the index was found corrupted, after its files were deleted, so it is built
     * again on the next open.
     */
    public void resetIndex()
    {
        corrupted = false;
        cache.clear();
    }
}
