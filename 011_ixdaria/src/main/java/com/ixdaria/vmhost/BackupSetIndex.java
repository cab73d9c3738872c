package com.ixdaria.vmhost;

import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.encryptedio.ChangeTreeFilter;
import com.ixdaria.encryptedio.ProductVersion;
import com.ixdaria.encryptedio.TokenReader;

import lombok.SneakyThrows;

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
 * Provides access to the bfs "index" and "r-index" files.
 */
public abstract class BackupSetIndex implements BackupSetInterface, ByteSerializable
{
    private static final String debugProperty = System.getProperty("com.ixdaria.afc.bfs.BackupSetIndex.debug");
    private static final boolean debugEnabled = DEBUG || "true".equalsIgnoreCase(debugProperty);

    private static final String infoProperty = System.getProperty("com.ixdaria.afc.bfs.BackupSetIndex.info");
    private static final boolean infoEnabled = debugEnabled || "true".equalsIgnoreCase(infoProperty);

    private boolean corrupted = false;
    private volatile boolean interrupted = false;

    protected ClientContext localFs;
    protected com.ixdaria.afc.event.EventSource eventSource;
    protected com.ixdaria.afc.event.EventListener eventListener;

    private BackupFileMap currentIndex;
    private BackupFileMap reverseIndex;

    private File homeDir;
    private File filesDir;
    private String interruptMessage = null;

    private ChangeTreeFilter cache = new ChangeTreeFilter(16);

    protected BackupSetIndex(String sHomeDirPath, String sBSetName, ClientContext localFs, String sAccessMode, com.ixdaria.afc.event.EventSource es, com.ixdaria.afc.event.EventListener em) throws BfsChecksumException, IndexOpenException
    {
        filesDir = resolveFilesDir(sHomeDirPath, sBSetName);
        if(!filesDir.exists())
        {
            if(localFs != null)
            {
                try
                {
                    localFs.mkDir(filesDir.getPath());
                }catch(IOException ex)
                {
                    filesDir.mkdirs();
                }
            }else
            {
                filesDir.mkdirs();
            }
        }
        homeDir = new File(sHomeDirPath);
        this.localFs = localFs;
        this.eventSource = es;
        this.eventListener = em;
        initIndex(sAccessMode);
    }

    public static File resolveFile(String sHomeDirPath, String sBSetName, String sFilePath)
    {
        File fDir = resolveFilesDir(sHomeDirPath, sBSetName);
        return new File(fDir, sFilePath);
    }

    public static File resolveFilesDir(String sHomeDir, String sBSetName)
    {
        File parentDir = resolveFilesFolder(sHomeDir);
        return new File(parentDir, sBSetName);
    }

    public static File resolveFilesFolder(String sHomeDir)
    {
        return new File(sHomeDir, "files");
    }

    public static String getBackupJobName(String sBFSHomeDir) throws BfsException
    {
        File fHomeDir = new File(sBFSHomeDir);
        String sBJob = "";
        String sErrMsg = "[BackupSetIndex.getBackupJob] Unable to get backup job for path='" + sBFSHomeDir + "'";
        if(fHomeDir.getName().equals("root") || (fHomeDir.getName().startsWith("0x") && fHomeDir.getName().length() == 4))
        {
            int iLastSep = sBFSHomeDir.lastIndexOf(File.separator);
            if(iLastSep == -1)
            {
                sErrMsg += " because iLastSep == -1";
                throw new BfsException(sErrMsg);
            }

            String sBJobName = sBFSHomeDir.substring(iLastSep + 1);
            int i2LastSep = sBFSHomeDir.lastIndexOf(File.separator, iLastSep - 1);
            if(i2LastSep == -1)
            {
                sErrMsg += " because i2LastSep== -1";
                throw new BfsException(sErrMsg);
            }

            if("root".equals(sBJobName))
            {
                sBJob = sBFSHomeDir.substring(i2LastSep + 1, iLastSep);
            }else
            {
                int i3LastSep = sBFSHomeDir.lastIndexOf(File.separator, i2LastSep - 1);
                if(i3LastSep == -1)
                {
                    sErrMsg += " because i3LastSep == -1";
                    throw new BfsException(sErrMsg);
                }else
                {
                    int i4LastSep = sBFSHomeDir.lastIndexOf(File.separator, i3LastSep - 1);
                    if(i4LastSep == -1)
                    {
                        sErrMsg += " because i4LastSep == -1";
                        throw new BfsException(sErrMsg);
                    }else
                    {
                        int i5LastSep = sBFSHomeDir.lastIndexOf(File.separator, i4LastSep - 1);
                        if(i5LastSep == -1)
                        {
                            sErrMsg += " because i5LastSep == -1";
                            throw new BfsException(sErrMsg);
                        }else
                        {
                            sBJob = sBFSHomeDir.substring(i5LastSep + 1, i4LastSep);
                        }
                    }
                }
            }
        }else
        {
            sBJob = "";
        }

        return sBJob;
    }

    /**
     * Returns the CRC value as type long for the given string.
     * 
     * @param s
     *            The input string
     * @return long The CRC value for the string, or -1 for a null or empty string
     */
    protected static final long crc32(String s)
    {
        if(s == null || "".equals(s))
        {
            return -1;
        }

        try
        {
            CRC32 crc = new CRC32();
            crc.update(s.getBytes("UTF8"));
            return crc.getValue();
        }catch(UnsupportedEncodingException ex)
        {
            throw new RuntimeException("[BackupSetIndex.getCRC] Unexpected UnsupportedEncodingException", ex);
        }
    }

    /**
     * Check whether the bfs table and the directory table are empty.
     */
    public boolean isFilesEmpty() throws BfsChecksumException, BfsLinkException
    {
        if(interrupted)
            throw new BfsLinkException(interruptMessage);
        if(corrupted)
        {
            String sErrMsg = markCorrupted("[BackupSetIndex.isFilesEmpty]");
            throw new BfsChecksumException(sErrMsg);
        }

        if(currentIndex.isEmpty())
        {
            BackupFileIterator iter = listFiles("Current", null, new NameFilter());
            if(iter.hasNext())
            {
                return false;
            }
            return currentIndex.isEmpty() && reverseIndex.isEmpty();
        }

        return false;
    }

    public void updateBdbLockFiles() throws BfsChecksumException, BfsLinkException
    {
        if(debugEnabled)
        {
            String sDbgMsg = "[BackupSetIndex.updateBdbLockFiles][" + filesDir.getPath() + "]";
            eventSource.fireDebugEvent(sDbgMsg);
        }

        if(interrupted)
            throw new BfsLinkException(interruptMessage);
        if(corrupted)
        {
            String sErrMsg = markCorrupted("[BackupSetIndex.updateBdbLockFiles]");
            throw new BfsChecksumException(sErrMsg);
        }

        currentIndex.updateLockFiles();
        reverseIndex.updateLockFiles();
    }

    public void commit() throws BfsChecksumException, BfsLinkException
    {
        if(debugEnabled)
        {
            String sDbgMsg = "[BackupSetIndex.commit][" + filesDir.getPath() + "]";
            eventSource.fireDebugEvent(sDbgMsg);
        }

        if(interrupted)
            throw new BfsLinkException(interruptMessage);
        if(corrupted)
        {
            String sErrMsg = markCorrupted("[BackupSetIndex.commit]");
            throw new BfsChecksumException(sErrMsg);
        }

        try
        {
            // the index methods may throw this without declaring it
            if(false)
                throw (BackupException) null;
            currentIndex.commit();
        }catch(BackupException e)
        {
            String sErrMsg = markCorrupted("[BackupSetIndex.commit] Unable to commit " + currentIndex.getName());
            throw new BfsChecksumException(sErrMsg, e);
        }finally
        {
            try
            {
                if(false)
                    throw (BackupException) null;
                reverseIndex.commit();
            }catch(BackupException e)
            {
                String sErrMsg = markCorrupted("[BackupSetIndex.commit] Unable to commit " + reverseIndex.getName());
                throw new BfsChecksumException(sErrMsg, e);
            }
        }
    }

    public void freezeCurrentIndex() throws IOException
    {
        if(debugEnabled)
        {
            String sDbgMsg = "[BackupSetIndex.freezeCurrentIndex][" + filesDir.getPath() + "]";
            eventSource.fireDebugEvent(sDbgMsg);
        }

        if(interrupted)
            throw new BfsLinkException(interruptMessage);
        if(corrupted)
        {
            String sErrMsg = markCorrupted("[BackupSetIndex.freezeCurrentIndex]");
            throw new BfsChecksumException(sErrMsg);
        }
        try
        {
            if(false)
                throw (BackupException) null;
            currentIndex.checkpoint();
        }catch(BackupException e)
        {
            String sErrMsg = markCorrupted("[BackupSetIndex.commit] Unable to commit " + currentIndex.getName());
            throw new BfsChecksumException(sErrMsg, e);
        }
        currentIndex.freeze();
    }

    public void unfreezeCurrentIndex() throws BfsChecksumException, BfsLinkException
    {
        if(debugEnabled)
        {
            String sDbgMsg = "[BackupSetIndex.unfreezeCurrentIndex][" + filesDir.getPath() + "]";
            eventSource.fireDebugEvent(sDbgMsg);
        }

        if(interrupted)
            throw new BfsLinkException(interruptMessage);
        if(corrupted)
        {
            String sErrMsg = markCorrupted("[BackupSetIndex.unfreezeCurrentIndex]");
            throw new BfsChecksumException(sErrMsg);
        }

        currentIndex.unfreeze();
    }

    public InputStream newInputStream(String sBdbName, boolean bWithCompression)
    {
        return new IndexInputStream(this, sBdbName, bWithCompression);
    }

    public InputStream getFreezedInputStream(String sBdbName, boolean bWithCompression) throws BfsChecksumException, BfsLinkException
    {
        if(debugEnabled)
        {
            String sDbgMsg = "[BackupSetIndex.getFreezedInputStream][" + filesDir.getPath() + "]";
            eventSource.fireDebugEvent(sDbgMsg);
        }

        if(interrupted)
            throw new BfsLinkException(interruptMessage);
        if(corrupted)
        {
            String sErrMsg = markCorrupted("[BackupSetIndex.getFreezedInputStream]");
            throw new BfsChecksumException(sErrMsg);
        }

        if("index".equals(sBdbName))
        {
            return currentIndex.getFreezedInputStream(bWithCompression);
        }else if("r-index".equals(sBdbName))
        {
            return reverseIndex.getFreezedInputStream(bWithCompression);
        }else
        {
            throw new RuntimeException("[BackupFileSystem.getFreezedInputStream] sBdbName must be either index or r-index");
        }
    }

    public void deleteIndex() throws BfsChecksumException, BfsLinkException
    {
        if(infoEnabled)
        {
            String sDbgMsg = "[BackupSetIndex.deleteIndex][" + filesDir.getPath() + "]";
            eventSource.fireDebugEvent(sDbgMsg);
        }

        if(interrupted)
            throw new BfsLinkException(interruptMessage);
        try
        {
            if(currentIndex != null)
            {
                currentIndex.delete();
            }else
            {
                File fBFSBdb = new File(filesDir, "index.bdb");
                fBFSBdb.delete();
            }
            if(reverseIndex != null)
            {
                reverseIndex.delete();
            }else
            {
                File fDirBdb = new File(filesDir, "r-index.bdb");
                fDirBdb.delete();
            }
        }catch(Throwable e)
        {
            String sErrMsg = markCorrupted("[BackupSetIndex.delete]");
            throw new BfsChecksumException(sErrMsg, e);
        }
    }

    public void closeIndex() throws BfsLinkException
    {
        if(infoEnabled)
        {
            String sDbgMsg = "[BackupSetIndex.closeIndex][" + filesDir.getPath() + "]";
            eventSource.fireDebugEvent(sDbgMsg);
        }

        if(interrupted)
            throw new BfsLinkException(interruptMessage);
        try
        {
            currentIndex.close();
        }catch(Throwable e)
        {
            BfsException dbe = new BfsException("[BackupSetIndex.closeIndex] Unable to close " + currentIndex.getName(), e);
            eventSource.fireSystemErrorEvent(dbe);
        }
        try
        {
            reverseIndex.close();
        }catch(Throwable e)
        {
            BfsException dbe = new BfsException("[BackupSetIndex.closeIndex] Unable to close " + reverseIndex.getName(), e);
            eventSource.fireSystemErrorEvent(dbe);
        }

        cache.clear();
    }

    public ClientContext getLocalFs()
    {
        return localFs;
    }

    public String getBackupSetName()
    {
        return filesDir.getParentFile().getParentFile().getName();
    }

    public File getFilesDir()
    {
        return filesDir;
    }

    public File getHomeDir()
    {
        return homeDir;
    }

    public com.ixdaria.afc.event.EventSource getEventSource()
    {
        return eventSource;
    }

    public boolean isCorrupted()
    {
        return corrupted;
    }

    public boolean isInterrupted()
    {
        return interrupted;
    }

    public String markCorrupted(String sMethod)
    {
        if(debugEnabled)
        {
            String sDbgMsg = "[BackupSetIndex.setIndexCorrupted][" + filesDir.getPath() + "]";
            eventSource.fireDebugEvent(sDbgMsg);
        }

        corrupted = true;
        return sMethod + "@" + Integer.toHexString(hashCode()) + " Index corrupted '" + filesDir.getPath() + "'";
    }

    public void interrupt(Thread t, String sMethod) throws BfsLinkException
    {
        if(debugEnabled)
        {
            String sDbgMsg = "[BackupSetIndex.setIndexCorrupted][" + filesDir.getPath() + "]";
            eventSource.fireDebugEvent(sDbgMsg);
        }

        if(interrupted)
        {
            throw new BfsLinkException(interruptMessage);
        }else
        {
            interruptMessage = "BackupSetIndex has been interrupted by Thread=" + t.getName() + " Method=" + sMethod;
            interrupted = true;
        }
    }

    public boolean isActive()
    {
        if(debugEnabled)
        {
            String sDbgMsg = "[BackupSetIndex.isActive][" + filesDir.getPath() + "]";
            eventSource.fireDebugEvent(sDbgMsg);
        }

        return currentIndex.isActive() || reverseIndex.isActive();
    }

    public void setLastActivity()
    {
        if(debugEnabled)
        {
            String sDbgMsg = "[BackupSetIndex.setLastActivity][" + filesDir.getPath() + "]";
            eventSource.fireDebugEvent(sDbgMsg);
        }

        currentIndex.updateLastActivity();
        reverseIndex.updateLastActivity();
    }

    public BackupFileIterator listFiles(String sBackupJob, String sFullPath, NameFilter ff)
    {
        return listFilesWithOptions(sBackupJob, sFullPath, true, ff, true, true);
    }

    @SneakyThrows
    public BackupFileIterator listFilesWithOptions(String sBackupJob, String sFullPath, boolean bDirPath, NameFilter ff, boolean bListDirs, boolean bListFiles)
    {
        if(corrupted)
        {
            String sErrMsg = markCorrupted("[BackupSetIndex.listFiles]");
            throw new BfsChecksumException(sErrMsg);
        }
        return listFilesRefreshing(sBackupJob, sFullPath, bDirPath, ff, bListDirs, bListFiles, true);
    }

    @SneakyThrows
    protected BackupFile getFirstBackupFile(String sBackupJob, BackupFile bf)
    {
        if(debugEnabled)
        {
            String sDbgMsg = MessageFormat.format("[BackupSetIndex.getFirstBackupFile][{0}] sBackupJob={1} bf=''{2}''",
                new Object[] { filesDir.getPath(), sBackupJob, bf.getFullPath() });
            eventSource.fireDebugEvent(sDbgMsg);
        }

        if(corrupted)
        {
            String sErrMsg = markCorrupted("[BackupSetIndex.getFirstBackupFile]");
            throw new BfsChecksumException(sErrMsg);
        }

        try
        {
            return findFirstBackupFile(sBackupJob, bf, true);
        }catch(BfsLinkException e)
        {
            throw e;
        }catch(Throwable e)
        {
            String sErrMsg = markCorrupted("[BackupSetIndex.getFirstBackupFile]");
            throw new BfsChecksumException(sErrMsg, e);
        }
    }

    @SneakyThrows
    protected void deleteBackupFile(String sBackupJob, BackupFile bf) throws BfsChecksumException
    {
        if(infoEnabled)
        {
            String sDbgMsg = MessageFormat.format("[BackupSetIndex.deleteBackupFile][{0}] sBackupJob={1} bf=''{2}'' ",
                new Object[] { filesDir.getPath(), sBackupJob, bf.getFullPath() });
            eventSource.fireDebugEvent(sDbgMsg);
        }

        if(corrupted)
        {
            String sErrMsg = markCorrupted("[BackupSetIndex.deleteBackupFile]") + " sBackupJob=" + sBackupJob + " bf=" + (bf == null ? "null" : bf.toString());
            throw new BfsChecksumException(sErrMsg);
        }

        try
        {
            deleteBackupFileRetry(sBackupJob, bf, true);
        }catch(BfsLinkException e)
        {
            throw e;
        }catch(Throwable e)
        {
            String sErrMsg = markCorrupted("[BackupSetIndex.deleteBackupFile]") + " sBackupJob=" + sBackupJob + " bf=" + (bf == null ? "null" : bf.toString());
            throw new BfsChecksumException(sErrMsg, e);
        }
    }

    protected void updateBackupFile(String sBackupJob, BackupFile bf) throws BfsChecksumException, BfsLinkException
    {
        if(infoEnabled)
        {
            String sDbgMsg = MessageFormat.format("[BackupSetIndex.updateBackupFile][{0}] sBackupJob={1} bf=''{2}'' ",
                new Object[] { filesDir.getPath(), sBackupJob, bf.getFullPath() });
            eventSource.fireDebugEvent(sDbgMsg);
        }

        if(interrupted)
            throw new BfsLinkException(interruptMessage);

        if(corrupted)
        {
            String sErrMsg = markCorrupted("[BackupSetIndex.updateBackupFile]") + " sBackupJob=" + sBackupJob + " bf=" + (bf == null ? "null" : bf.toString());
            throw new BfsChecksumException(sErrMsg);
        }

        try
        {
            if("Current".equals(sBackupJob))
                currentIndex.put(bf, bf);
            else
                reverseIndex.put(bf, bf);
        }catch(Throwable e)
        {
            String sErrMsg = markCorrupted("[BackupSetIndex.updateBackupFile]") + " sBackupJob=" + sBackupJob + " bf=" + (bf == null ? "null" : bf.toString());
            throw new BfsChecksumException(sErrMsg, e);
        }
    }

    protected void insertBackupFile(String sBackupJob, BackupFile bf) throws BfsChecksumException, BfsLinkException
    {
        if(infoEnabled)
        {
            String sDbgMsg = MessageFormat.format("[BackupSetIndex.insertBackupFile][{0}] sBackupJob={1} bf=''{2}''",
                new Object[] { filesDir.getPath(), sBackupJob, bf.getFullPath() });
            eventSource.fireDebugEvent(sDbgMsg);
        }

        if(interrupted)
            throw new BfsLinkException(interruptMessage);
        if(corrupted)
        {
            String sErrMsg = markCorrupted("[BackupSetIndex.insertBackupFile]") + " sBackupJob=" + sBackupJob + " bf=" + (bf == null ? "null" : bf.toString());
            throw new BfsChecksumException(sErrMsg);
        }
        try
        {
            if("Current".equals(sBackupJob))
                currentIndex.put(new BackupFileKey(sBackupJob, bf), bf);
            else
                reverseIndex.put(new BackupFileKey(sBackupJob, bf), bf);
        }catch(Throwable e)
        {
            String sErrMsg = markCorrupted("[BackupSetIndex.insertBackupFile]") + " sBackupJob=" + sBackupJob + " bf=" + (bf == null ? "null" : bf.toString());
            throw new BfsChecksumException(sErrMsg, e);
        }
    }

    protected void onOpened()
    {
    }

    private BackupFile findFirstBackupFile(String sBackupJob, BackupFile bf, boolean bRefreshIndex) throws BfsChecksumException, BfsLinkException
    {
        if(debugEnabled)
        {
            String sDbgMsg = MessageFormat.format("[BackupSetIndex.getFirstBackupFile][{0}] sBackupJob={1} bf=''{2}'' bRefreshIndex={3}",
                new Object[] { filesDir.getPath(), sBackupJob, bf.getFullPath(), new Boolean(bRefreshIndex) });
            eventSource.fireDebugEvent(sDbgMsg);
        }

        if(interrupted)
            throw new BfsLinkException(interruptMessage);
        try
        {
            BackupFile bf2 = null;
            if("Current".equals(sBackupJob))
                bf2 = (BackupFile) currentIndex.get(new BackupFileKey(sBackupJob, bf));
            else
                bf2 = (BackupFile) reverseIndex.get(new BackupFileKey(sBackupJob, bf));

            if(bRefreshIndex && bf2 == null)
            {
                String sClientDir = com.ixdaria.afc.util.FileOps.getParentPath(bf.getFullPath());

                try
                {
                    if(refreshIndex(sBackupJob, sClientDir, true))
                        return findFirstBackupFile(sBackupJob, bf, false);
                }catch(IOException ex)
                {
                    String sErrMsg = "[BackupSetIndex.getFirstBackupFile] Failed to refresh index, sBackupJob=" + sBackupJob + " bf=" + bf.toString();
                    eventSource.fireSystemErrorEvent(new BfsException(sErrMsg, ex));
                    return null;
                }
            }

            if(bf2 != null)
                bf2.setLFS(this.localFs);
            return bf2;
        }catch(Throwable e)
        {
            String sErrMsg = markCorrupted("[BackupSetIndex.getFirstBackupFile]") + " sBackupJob=" + sBackupJob + " bf=" + (bf == null ? "null" : bf.toString()) + " bRefreshIndex="
                + bRefreshIndex;
            throw new BfsChecksumException(sErrMsg, e);
        }
    }

    private void deleteBackupFileRetry(String sBackupJob, BackupFile bf, boolean bRefreshIndex) throws BfsChecksumException, BfsLinkException, IndexDeleteException
    {
        if(interrupted)
            throw new BfsLinkException(interruptMessage);

        if(corrupted)
        {
            String sErrMsg = markCorrupted("[BackupSetIndex.deleteBackupFile]");
            throw new BfsChecksumException(sErrMsg);
        }

        try
        {
            if(false)
                throw (IndexDeleteException) null;
            if("Current".equals(sBackupJob))
                currentIndex.remove(bf);
            else
                reverseIndex.remove(bf);
        }catch(IndexDeleteException de)
        {
            if(bRefreshIndex)
            {
                String sClientDir = com.ixdaria.afc.util.FileOps.getParentPath(bf.getFullPath());
                try
                {
                    if(refreshIndex(sBackupJob, sClientDir, true))
                    {
                        deleteBackupFileRetry(sBackupJob, bf, false);
                        return;
                    }
                }catch(IOException ex)
                {
                    String sErrMsg = "[BackupSetIndex.deleteBackupFile] Failed to delete backup file, sBackupJob=" + sBackupJob + " bf=" + (bf == null ? "null" : bf.toString())
                        + " bRefreshIndex=" + bRefreshIndex;
                    BfsException dbe = new BfsException(sErrMsg, ex);
                    eventSource.fireSystemErrorEvent(dbe);
                }
            }

            throw de;
        }
    }

    public BackupFileIterator listFilesRefreshing(String sBackupJob, String sFullPath, boolean bDirPath, NameFilter ff, boolean bListDirs, boolean bListFiles,
        boolean bRefreshIndex)
    {
        return listFilesInternal(sBackupJob, sFullPath, bDirPath, ff, bListDirs, bListFiles, bRefreshIndex, true);
    }

    public BackupFileIterator listFilesInternal(String sBackupJob, String sFullPath, boolean bDirPath, NameFilter ff, boolean bListDirs, boolean bListFiles, boolean bRefreshIndex,
        boolean bExcludeMax)
    {
        if(infoEnabled)
        {
            String sDbgMsg = MessageFormat.format(
                "[BackupSetIndex.listFiles][{0}] sBackupJob={1} sFullPath=''{2}'' bDirPath={3} ff=''{4}'' bListDirs={5} bListFiles={6} bRefreshIndex={7} bExcludeMax={8}",
                new Object[] { filesDir.getPath(), sBackupJob, sFullPath, new Boolean(bDirPath), (ff == null ? "null" : ff.toString()), new Boolean(bListDirs),
                    new Boolean(bListFiles), new Boolean(bRefreshIndex), new Boolean(bExcludeMax) });
            eventSource.fireDebugEvent(sDbgMsg);
        }

        if(sFullPath == null)
        {
            sFullPath = "";
        }

        String sSearchPath = sFullPath;

        // '\' is the separator unless the path uses another one
        char sep = '\\';
        if(sFullPath.length() > 0)
        {
            sep = com.ixdaria.afc.util.FileOps.getSeparator(sSearchPath);
            // Append the separator in the end for a directory path
            if(!(sSearchPath.length() == 0 || sSearchPath.charAt(sSearchPath.length() - 1) == sep))
            {
                if(bDirPath)
                {
                    sSearchPath = sSearchPath + sep;
                }
            }
        }
        if(debugEnabled)
        {
            String sDbgMsg = MessageFormat.format("[BackupSetIndex.listFiles][{0}] sSearchPath=''{1}''", new Object[] { filesDir.getPath(), sSearchPath });
            eventSource.fireDebugEvent(sDbgMsg);
        }

        ArrayList lIters = new ArrayList(4);
        if(bListDirs)
        {
            BackupFile bfMin = BackupFile.getPathMin(sSearchPath + (bDirPath ? "\u0000" : ""), "T");
            BackupFile bfMax = BackupFile.getPathMax(sSearchPath + (bDirPath ? "\uffff" : ""), "T");
            lIters.add(listBackupFiles(sBackupJob, new BackupFileKey(sBackupJob, bfMin), new BackupFileKey(sBackupJob, bfMax), bExcludeMax, ff));
        }

        if(bListFiles)
        {
            BackupFile bfMin = BackupFile.getPathMin(sSearchPath + (bDirPath ? "\u0000" : ""), "F");
            BackupFile bfMax = BackupFile.getPathMax(sSearchPath + (bDirPath ? "\uffff" : ""), "F");
            lIters.add(listBackupFiles(sBackupJob, new BackupFileKey(sBackupJob, bfMin), new BackupFileKey(sBackupJob, bfMax), bExcludeMax, ff));
        }

        // for client with separator '/'
        if(bDirPath && sFullPath.length() > 0 && (sFullPath.indexOf(sep) < 0))
        {
            String secondPath = sFullPath;
            if(secondPath.indexOf(sep) < 0)
            {
                sep = '/';
            }
            if(!(secondPath.length() > 0 && secondPath.charAt(secondPath.length() - 1) == sep))
            {
                secondPath = secondPath + sep;
            }
            if(debugEnabled)
            {
                String sDbgMsg = MessageFormat.format("[BackupSetIndex.listFiles][{0}] sSecondSearchPath=''{1}''", new Object[] { filesDir.getPath(), secondPath });
                eventSource.fireDebugEvent(sDbgMsg);
            }

            if(bListDirs)
            {
                BackupFile bfMin = BackupFile.getPathMin(secondPath + (bDirPath ? "\u0000" : ""), "T");
                BackupFile bfMax = BackupFile.getPathMax(secondPath + (bDirPath ? "\uffff" : ""), "T");
                lIters.add(listBackupFiles(sBackupJob, new BackupFileKey(sBackupJob, bfMin), new BackupFileKey(sBackupJob, bfMax), bExcludeMax, ff));
            }

            if(bListFiles)
            {
                BackupFile bfMin = BackupFile.getPathMin(secondPath + (bDirPath ? "\u0000" : ""), "F");
                BackupFile bfMax = BackupFile.getPathMax(secondPath + (bDirPath ? "\uffff" : ""), "F");
                lIters.add(listBackupFiles(sBackupJob, new BackupFileKey(sBackupJob, bfMin), new BackupFileKey(sBackupJob, bfMax), bExcludeMax, ff));
            }
        }

        BackupFileIterator bfIters = new BackupFileIterators(lIters);
        if(bRefreshIndex && !bfIters.hasNext())
        {
            try
            {
                // the listing below may throw index exceptions without declaring them
                if(false)
                    throw (IOException) null;
                if(refreshIndex(sBackupJob, sFullPath, false))
                {
                    bfIters = listFilesInternal(sBackupJob, sFullPath, bDirPath, ff, bListDirs, bListFiles, false, bExcludeMax);
                }
            }catch(IOException e)
            {
                String sErrMsg = "[BackupSetIndex.listFiles] Failed to refresh index, sBackupJob=" + sBackupJob + " sFullPath=" + sFullPath;
                eventSource.fireSystemErrorEvent(new BfsException(sErrMsg, e));
            }
        }
        return bfIters;
    }

    @SneakyThrows
    private BackupFileIterator listBackupFiles(String sBackupJob, BackupFileKey bfkMin, BackupFileKey bfkMax, boolean bExcludeMax, NameFilter ff)
    {
        if(interrupted)
            throw new BfsLinkException(interruptMessage);
        if(corrupted)
        {
            String sErrMsg = markCorrupted("[BackupSetIndex.listBackupFiles]");
            throw new BfsChecksumException(sErrMsg);
        }
        try
        {
            Iterator i = null;
            if("Current".equals(sBackupJob))
            {
                i = currentIndex.iterator(bfkMin, bfkMax, bExcludeMax);
            }else
                i = reverseIndex.iterator(bfkMin, bfkMax, bExcludeMax);

            return new BackupFileIterator(i, this, ff);
        }catch(Throwable e)
        {
            String sErrMsg = markCorrupted("[BackupSetIndex.listBackupFiles]") + " sBackupJob=" + sBackupJob + " bfkMin=" + (bfkMin == null ? "null" : bfkMin.toString()) + " bfkMax="
                + (bfkMax == null ? "null" : bfkMax.toString()) + " bExcludeMax=" + bExcludeMax + " ff=" + (ff == null ? "null" : ff.toString());
            throw new BfsChecksumException(sErrMsg, e);
        }
    }

    public boolean isCurrentIndexEmpty() throws BfsChecksumException, BfsLinkException
    {
        if(interrupted)
            throw new BfsLinkException(interruptMessage);
        if(corrupted)
        {
            String sErrMsg = markCorrupted("[BackupSetIndex.isFilesEmpty]");
            throw new BfsChecksumException(sErrMsg);
        }
        return currentIndex.isEmpty();
    }

    protected static BackupFileIterator listIndexFiles(BackupFileMap bdb, String sBackupJob, String sFullPath, NameFilter ff) throws BfsChecksumException
    {
        if(sFullPath == null)
        {
            sFullPath = "";
        }

        String sSearchPath = sFullPath;
        // '\' is the separator unless the path uses another one
        char sep = '\\';
        if(sFullPath.length() > 0)
        {
            sep = com.ixdaria.afc.util.FileOps.getSeparator(sSearchPath);
            // Always append the separator in the end
            if(!(sSearchPath.length() == 0 || sSearchPath.charAt(sSearchPath.length() - 1) == sep))
            {
                sSearchPath = sSearchPath + sep;
            }
        }

        BackupFile bfMin = BackupFile.getPathMin(sSearchPath + "\u0000", "T");
        BackupFile bfMax = BackupFile.getPathMax(sSearchPath + "\uffff", "T");
        BackupFileIterator bfIter = openIndexFileList(bdb, new BackupFileKey(sBackupJob, bfMin), new BackupFileKey(sBackupJob, bfMax), true, ff);

        bfMin = BackupFile.getPathMin(sSearchPath + "\u0000", "F");
        bfMax = BackupFile.getPathMax(sSearchPath + "\uffff", "F");
        BackupFileIterator bfFilesIter = openIndexFileList(bdb, new BackupFileKey(sBackupJob, bfMin), new BackupFileKey(sBackupJob, bfMax), true, ff);

        ArrayList lIters = new ArrayList(2);
        lIters.add(bfIter);
        lIters.add(bfFilesIter);

        BackupFileIterator bfIters = new BackupFileIterators(lIters);

        // for client with separator '/'
        if(sFullPath.length() > 0 && (sFullPath.indexOf(sep) < 0))
        {
            String secondPath = sFullPath;
            if(secondPath.indexOf(sep) < 0)
            {
                sep = '/';
            }
            if(!(secondPath.length() > 0 && secondPath.charAt(secondPath.length() - 1) == sep))
            {
                secondPath = secondPath + sep;
            }

            bfMin = BackupFile.getPathMin(secondPath + "\u0000", "T");
            bfMax = BackupFile.getPathMax(secondPath + "\uffff", "T");
            bfIter = openIndexFileList(bdb, new BackupFileKey(sBackupJob, bfMin), new BackupFileKey(sBackupJob, bfMax), true, ff);

            bfMin = BackupFile.getPathMin(secondPath + "\u0000", "F");
            bfMax = BackupFile.getPathMax(secondPath + "\uffff", "F");
            bfFilesIter = openIndexFileList(bdb, new BackupFileKey(sBackupJob, bfMin), new BackupFileKey(sBackupJob, bfMax), true, ff);

            lIters.add(bfIter);
            lIters.add(bfFilesIter);

        }

        return bfIters;
    }

    protected static BackupFileIterator openIndexFileList(BackupFileMap bdb, BackupFileKey bfkMin, BackupFileKey bfkMax, boolean bExcludeMax, NameFilter ff) throws BfsChecksumException
    {
        try
        {
            Iterator i = bdb.iterator(bfkMin, bfkMax, bExcludeMax);
            return new BackupFileIterator(i, null, ff);
        }catch(Throwable e)
        {
            String sErrMsg = "[BackupSetIndex.listBackupFiles] Index corrupted.  bdb=" + (bdb == null ? "null" : bdb.getName()) + " bfkMin="
                + (bfkMin == null ? "null" : bfkMin.toString()) + " bfkMax=" + (bfkMax == null ? "null" : bfkMax.toString()) + " bExcludeMax=" + bExcludeMax + " ff="
                + (ff == null ? "null" : ff.toString());
            throw new BfsChecksumException(sErrMsg, e);
        }
    }

    private void initIndex(String sAccessMode) throws BfsChecksumException, IndexOpenException
    {
        if(infoEnabled)
        {
            String sMsg = MessageFormat.format("[BackupSetIndex.init][{0}] sAccessMode={1}", new Object[] { filesDir.getPath(), sAccessMode });
            eventSource.fireSystemInfoEvent(sMsg);
        }

        File fMapBdb = new File(filesDir, "map.bdb");
        fMapBdb.delete();
        fMapBdb = new File(filesDir, "map.bdb.tmp");
        fMapBdb.delete();

        if(ProductVersion.version.compareTo("6") < 0)
        {
            fMapBdb = new File(filesDir, "index.bdb.tmp");
            fMapBdb.delete();
            fMapBdb = new File(filesDir, "r-index.bdb.tmp");
            fMapBdb.delete();
        }

        try
        {
            // openBdb may throw this without declaring it
            if(false)
                throw (IndexOpenException) null;
            currentIndex = openBdb("index", false, sAccessMode);
            reverseIndex = openBdb("r-index", false, sAccessMode);
        }catch(IndexOpenException e)
        {
            try
            {
                if(false)
                    throw (IOException) null;
                if(currentIndex != null)
                    currentIndex.close();
            }catch(IOException ex)
            {
            }

            try
            {
                if(false)
                    throw (IOException) null;
                if(reverseIndex != null)
                    reverseIndex.close();
            }catch(IOException ex)
            {
            }

            throw e;
        }catch(Throwable e)
        {
            String sErrMsg = markCorrupted("[BackupSetIndex.init]");
            try
            {
                deleteIndex();
            }catch(Throwable ex)
            {
                throw new BfsChecksumException(sErrMsg, ex);
            }

            throw new BfsChecksumException(sErrMsg, e);
        }
    }

    @SneakyThrows
    private BackupFileMap openBdb(String sBdbName, boolean bIsNew, String sAccessMode)
    {
        boolean bEnableTransactions = true;

        try
        {
            if(false)
                throw (IndexOpenException) null;
            if("index".equals(sBdbName))
            {
                return new BackupFileMap(localFs, filesDir, "index", BackupFileKey.class, BackupFile.class, bIsNew, bEnableTransactions, sAccessMode, 128, 64, (short) 64, 19, (byte) 9, 16, 1);
            }else if("r-index".equals(sBdbName))
            {
                return new BackupFileMap(localFs, filesDir, "r-index", BackupFileKey.class, BackupFile.class, bIsNew, bEnableTransactions, sAccessMode, 128, 64, (short) 64, 19, (byte) 9, 8, 1);
            }else
            {
                throw new BfsException("[BackupSetIndex.getBfsBbd] Unknown sBdbName=" + sBdbName);
            }

        }catch(IndexOpenException e)
        {
            throw new IndexOpenException("[BackupSetIndex.getBfsBbd] Unable to open index file", e);
        }catch(Throwable e)
        {
            System.out.println("********************************* Failed to open bdb. fBSetHome exists = " + filesDir.exists());
            try
            {
                System.out.println("******************************** fBSetHome.getAbsolutePath() " + filesDir.getAbsolutePath() + " fBSetHome.getCanonicalPath "
                    + filesDir.getCanonicalPath());
            }catch(Exception err)
            {
            }
            String sErrMsg = markCorrupted("[BackupSetIndex.getBfsBbd] Unable to open index file");
            throw new BfsChecksumException(sErrMsg, e);
        }
    }

    private boolean refreshIndex(String sBJob, String sClientDir, boolean bListAgain)
    {
        if(infoEnabled)
        {
            String sMsg = MessageFormat.format("[BackupSetIndex.refreshIndex][{0}] sBJob={1} sClientDir={2} bListAgain={3}", new Object[] { filesDir.getPath(), sBJob,
                sClientDir, new Boolean(bListAgain) });
            eventSource.fireDebugEvent(sMsg);
        }

        // Replace null with an empty string for the cache key
        String sKeyDir = (sClientDir == null ? "" : sClientDir);

        String key = sKeyDir + sBJob;
        String val = (String) cache.get(key);
        if(val != null)
        {
            return false;
        }

        cache.put(key, "");

        File dir = BackupSetSystem.getHashedFile(filesDir, sBJob, sClientDir);

        File index = new File(dir, "index.dat");
        if(index.exists())
        {
            try
            {
                return loadPre5530Index(index, sClientDir);
            }catch(Throwable t)
            {
                return loadBackupFileHeaders(dir, sClientDir);
            }
        }else
        {
            if(!dir.exists())
            {
                return false;
            }
        }

        if(bListAgain)
        {
            if(infoEnabled)
            {
                String sInfo = "[BackupSetIndex.refreshIndex] Listing sBJob='" + sBJob + "' sClientDir='" + sClientDir + "' again";
                eventSource.fireDebugEvent(sInfo);
            }

            if(listFilesRefreshing(sBJob, sClientDir, true, null, true, true, false).hasNext())
                return false;
        }

        return loadBackupFileHeaders(dir, sClientDir);
    }

    private synchronized boolean loadBackupFileHeaders(File fDir, String sClientDir)
    {
        int iRowCount = 0;
        boolean bFound = false;
        String sDirPath = fDir.getPath();
        FolderIterator fi = FolderIterator.getInstance(sDirPath);
        try
        {
            while(fi.hasNext())
            {
                String sName = (String) fi.next();
                if("index.dat".equals(sName))
                    continue;
                if(sName.endsWith(".att"))
                    continue;
                if(sName.endsWith(".tmp"))
                    continue;

                if(iRowCount == 0)
                {
                    String sInfo = "[BackupSetIndex.loadBackupFileHeader]" + Integer.toHexString(this.hashCode()) + " Iterating all backup file headers in '" + fDir.getPath()
                        + "' (ClientPath=" + sClientDir + ")";
                    eventSource.fireSystemInfoEvent(sInfo);
                }
                File f = new File(fDir, sName);
                try
                {
                    BackupFile bf = new BackupFile(f, localFs);

                    bf.setFile(f);
                    BackupFileKey bfKey = new BackupFileKey(bf.getInBackupJob(), bf);
                    if("Current".equals(bf.getInBackupJob()))
                        currentIndex.put(bfKey, bf);
                    else
                        reverseIndex.put(bfKey, bf);
                    bFound = true;
                    iRowCount++;
                    if(debugEnabled || ((iRowCount & 0x3fff) == 0))
                    {
                        String sDbgMsg = "[BackupSetIndex.loadBackupFileHeader] Backup file header of '" + f.getPath() + "' has been added to BackupSetIndex (ClientPath="
                            + bf.getFullPath() + ")";
                        eventSource.fireSystemInfoEvent(sDbgMsg);
                    }
                }catch(Throwable e1)
                {
                    String sMsg = "[BackupSetIndex.loadBackupFileHeader] Unable to load header information. '" + f.getPath() + "' has been deleted";
                    BfsException dbe = new BfsException(sMsg, e1);
                    eventSource.fireSystemErrorEvent(dbe);
                    File f2 = new File(fDir, sName + ".att");

                    if(localFs != null)
                    {
                        localFs.delete(f.getPath());
                        if(localFs.exists(f2.getPath()))
                            localFs.delete(f2.getPath());
                    }else
                    {
                        f.delete();
                        if(f2.exists())
                            f2.delete();
                    }
                }finally
                {
                    if((iRowCount & 0xfff) == 0)
                    {
                        currentIndex.commit();
                        reverseIndex.commit();
                    }

                    if((iRowCount & 0x3fff) == 0)
                    {
                        String sInfo = "[BackupSetIndex.loadBackupFileHeader](@" + Integer.toHexString(this.hashCode()) + ")" + " There are more than " + iRowCount + " rows in '"
                            + sDirPath + "'" + " to '" + filesDir.getPath() + "'";
                        eventSource.fireSystemInfoEvent(sInfo);
                    }
                }
            }
        }finally
        {
            fi.close();
        }

        if(iRowCount > 0)
        {
            currentIndex.commit();
            reverseIndex.commit();
        }

        return bFound;
    }

    @SneakyThrows
    private synchronized boolean loadPre5530Index(File index, String sClientDir)
    {
        String sPath = "";
        String sBackupType = "";
        String sBkpByJob = "";
        int iRowCount = 0;

        boolean bFound = false;
        File indexParentDir = index.getParentFile();
        if(infoEnabled)
        {
            String sInfo = "[BackupSetIndex.loadPre5530Index]" + Integer.toHexString(this.hashCode()) + " Loading from index.dat ... " + index.getPath()
                + " (sClientDir=" + sClientDir + ")";
            eventSource.fireSystemInfoEvent(sInfo);
        }

        String sBkpToJob = BackupSetIndex.getBackupJobName(indexParentDir.getPath());

        InputStream in = this.localFs == null ? new FileInputStream(index) : this.localFs.getInputStream(index.getPath());
        BufferedReader ir = new BufferedReader(new InputStreamReader(in, "UTF8"), 0x10000);
        TokenReader r = new TokenReader(ir, "nrtf", "\n\r\t\f", "#;!");
        try
        {

            String fields[];
            while((fields = r.readTokens()) != null)
            {
                if(fields.length < 10)
                {
                    throw new Exception(" index fields less than 10");
                }else if(fields.length > 15 && fields.length < 23)
                {
                    throw new Exception("[BackupSetIndex.loadPre5530Index] Index fields more than 15 but less" + " than 23.");
                }

                sBackupType = fields[0];
                sBkpByJob = fields[1];
                sPath = fields[2];

                String sPathCRC = fields[3];
                long lMods = Long.parseLong(fields[4]);
                String sExists = fields[5];
                boolean bIsFile = "T".equals(fields[6]);
                String sFullPermissions = fields[7];

                String sName = fields[8];
                long bfSize = Long.parseLong(fields[9]);

                long compressedSize = (fields.length > 10) ? Long.parseLong(fields[10]) : -1;
                int uncompressThreshold = (fields.length > 11) ? Integer.parseInt(fields[11]) : -1;
                int partitionSize = (fields.length > 12) ? Integer.parseInt(fields[12]) : -1;
                String s4digits = (fields.length > 13) ? fields[13] : "-1";

                String sid = (fields.length > 14) ? fields[14] : "";

                String encryptionMethod = (fields.length > 15) ? fields[15] : "";
                String signKey = (fields.length > 16) ? fields[16] : "";
                String linkingMethod = (fields.length > 17) ? fields[17] : "";
                String nonEmpty = (fields.length > 18) ? fields[18] : "";
                String osId = (fields.length > 19) ? fields[19] : "";
                String bfsFlags = (fields.length > 20) ? fields[20] : "";
                String groupName = (fields.length > 21) ? fields[21] : "";
                String permissions = (fields.length > 22) ? fields[22] : "0";
                String blockSize = (fields.length > 23) ? fields[23] : "";
                long compressedBlockOffsets = 0;
                try
                {
                    compressedBlockOffsets = (fields.length > 24) ? Long.parseLong(fields[24]) : 0;
                }catch(NumberFormatException ne)
                {
                }
                long numberOfCompressedBlockOffsets = 0;
                try
                {
                    numberOfCompressedBlockOffsets = (fields.length > 25) ? Long.parseLong(fields[25]) : 0;
                }catch(NumberFormatException ne)
                {
                }
                long lastModBfs = (fields.length > 26) ? Long.parseLong(fields[26]) : -1;
                if(lastModBfs >= 10000000000000L || lastModBfs < 0)
                {
                    lastModBfs = 0;
                }

                boolean bIsTemp = false;
                if(fields.length > 27)
                {
                    bIsTemp = "T".equals(fields[27]);
                }

                long version = -1;
                try
                {
                    version = (fields.length > 28) ? Long.parseLong(fields[28]) : -1;
                }catch(NumberFormatException ne)
                {
                }

                BackupFile bf = new BackupFile(this.localFs, sBackupType, sBkpByJob, sPath, sPathCRC, lMods, sExists, bIsFile, sFullPermissions, bfSize, compressedSize,
                    sBkpToJob, uncompressThreshold, partitionSize, s4digits, sid, encryptionMethod, signKey, linkingMethod, nonEmpty, osId, bfsFlags, groupName, permissions,
                    blockSize, compressedBlockOffsets, numberOfCompressedBlockOffsets, lastModBfs, bIsTemp, version, "");

                bf.setTarget("");
                bf.setReverseLink("");
                bf.setExistAfter("");

                // set the back pointer to the physical file in the bfs
                if(bf.isFile())
                {
                    File f = new File(indexParentDir, sName);
                    bf.setFile(f);
                }else
                {
                    String sRowCRC = Long.toString(crc32(sPath));
                    if(sName.indexOf(".") == -1)
                    {
                        File f2 = new File(index.getParentFile(), sRowCRC);
                        bf.setFile(f2);
                    }else
                    {
                        String sExt = sName.substring(sName.indexOf("."), sName.length());
                        File f2 = new File(index.getParentFile(), sRowCRC + sExt);
                        bf.setFile(f2);
                    }
                }
                if("Current".equals(sBkpToJob))
                {
                    BackupFileKey bfKey = new BackupFileKey(sBkpToJob, bf);
                    currentIndex.put(bfKey, bf);
                }else
                {
                    BackupFileKey bfKey = new BackupFileKey(sBkpToJob, bf);
                    reverseIndex.put(bfKey, bf);
                }
                bFound = true;
                iRowCount++;
                if((iRowCount & 0xfff) == 0)
                {
                    currentIndex.commit();
                    reverseIndex.commit();
                }

                if(debugEnabled || ((iRowCount & 0x3fff) == 0))
                {
                    String sInfo = "[BackupSetIndex.loadPre5530Index][" + filesDir.getPath() + "] ClientPath='" + sPath + "' has been added";
                    eventSource.fireSystemInfoEvent(sInfo);
                }

                if((iRowCount & 0x3fff) == 0)
                {
                    String sInfo = "[BackupSetIndex.loadPre5530Index](@" + Integer.toHexString(this.hashCode()) + ")" + " There are more than " + iRowCount + " rows in '"
                        + index.getPath() + "'";
                    eventSource.fireSystemInfoEvent(sInfo);
                }
            }
        }catch(Throwable ex)
        {

            String sMsg;
            if(sPath.length() > 0 && sBkpByJob.length() > 0 && sBackupType.length() > 0)
            {
                sMsg = MessageFormat.format("[BackupSetIndex.loadPre5530Index] Corrupted index, Path=''{0}'' ClientPath=''{1}'' type=''{2}'' BackupByJob=''{3}''.", new Object[] {
                    index.getAbsolutePath(), sPath, sBackupType, sBkpByJob });
            }else
            {
                sMsg = MessageFormat.format("[BackupSetIndex.loadPre5530Index] Corrupted index, Path=''{0}''", new Object[] { index.getPath() });
            }

            BfsException dbe = new BfsException(sMsg, ex);
            eventSource.fireSystemErrorEvent(dbe);
            throw dbe;
        }finally
        {
            r.close();

            // delete index.dat from file system
            index.delete();
        }
        if(iRowCount > 0)
        {
            currentIndex.commit();
            reverseIndex.commit();
        }

        return bFound;
    }
}
