/*
 * Runs a restore job from start to end. The constructor builds a RestoreJob from the options and
 * opens a status reporter. run() wraps prepare() and executeJob() so that the final status is
 * reported and cleanup is done whichever way they end. executeJob starts the job on its own thread
 * and puts a FileSetDownloader on the job's work queue. restoreFiles then drains the downloader:
 * it expands each item into its ancestor chain, maps it to a local target, and passes it to a
 * restorer chosen by backup set type. Shared maps record which file keys were restored at which
 * version, which directories were renamed to avoid clashes, and which per-directory cache files
 * are open between a directory's start and end items.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.msvm.MSVMExpt;
import com.ixdaria.afc.util.FileItem;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.obc.core.Profile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

public class RestoreFilesCmd extends BaseTask implements JobCommand
{
    /**
     * Joins the two names with the platform separator, giving ipc/BackupSet on Unix and
     * ipc\BackupSet on Windows.
     */
    private final static String backupSetPath =
        "ipc" + File.separator + "BackupSet";

    protected String interruptedMessage = resources.getMessage("USER_INTERRUPTED");

    protected RestoreJob job;
    protected StatusReporter reporter;
    protected String status = "info";
    protected RestoreOptions restoreOptions;

    /**
     * Maps a directory's target path to the CacheFile opened at its start item, and keeps it there
     * until its end item removes it; the initial capacity is 4096.
     */
    private HashMap fileStreams = new HashMap(8 * 512);

    private FileSetItem currentSet = null;
    /**
     * Maps an item key to the version string first restored for it; resolveTarget reads and writes
     * it, and restoreFiles clears it when its loop ends.
     */
    private HashMap processedKeys = new HashMap();
    /**
     * Maps an original absolute directory path to its renamed path; renamedPrefix is the key of
     * the rename currently being applied, or null.
     */
    private HashMap renamedFiles = new HashMap();
    private String renamedPrefix;

    /**
     * Registered at the start of run() and removed as the last step of its finally block.
     */
    private EventListener listener = new RestoreEventListener(this);

    /**
     * Create a task to restore files.
     */
    public RestoreFilesCmd(Profile p,
                           RestoreSet set,
                           String accName,
                           String rootPath,
                           RestoreOptions options,
                           RestoreContext context)
    {
        // Delegates with a null filter.
        this(p, set, accName, rootPath, null, options, context);
    } // eof constructor

    /**
     * Creates a task to restore files.
     *
     * @param p Profile.
     * @param set Restore set.
     * @param accName Account name.
     * @param rootPath File destination path.
     * @param filter File filter.
     * @param opt Restore Options
     */
    public RestoreFilesCmd(Profile p,
                           RestoreSet set,
                           String accName,
                           String rootPath,
                           RestoreFilter filter,
                           RestoreOptions opt,
                           RestoreContext ctx)
    {
        // Delegates with overwrite off and -1 for each of the three DC values.
        this(p, set, accName, rootPath, filter, false, -1, -1, -1, opt, ctx);
    }

    /**
     * Creates a task to restore files.
     *
     * @param p Profile
     * @param set Restore set
     * @param accName Account name
     * @param rootPath local folder/disk which the backup files to be restored to
     * @param filter restore file filter
     * @param opt restore options
     * @param ctx restore context
     */
    public RestoreFilesCmd(Profile p,
                           RestoreSet set,
                           String accName,
                           String rootPath,
                           RestoreFilter filter,
                           boolean overwrite,
                           int filenameDC,
                           int attrDC,
                           int dataDC,
                           RestoreOptions opt,
                           RestoreContext ctx)
    {
        super(p);
        this.restoreOptions = opt;

        // An empty rootPath gives a File whose path is "", which restoreFiles reads as "restore to
        // the original locations" rather than to a folder.
        job = new RestoreJob(p, set, accName, new File(rootPath), set.getId(),
                             opt.isResolveLink(), opt.isVerifyDelta(), opt.isSkipExisting(),
                             opt.getTempDir(), ctx, opt.getCharset());

        job.deleteExtraFile = opt.isDeleteExtraFile();
        job.followLink = opt.isFollowLink();
        job.restorePermission = opt.isRestorePermission();
        job.overwrite = overwrite;
        job.filenameDC = filenameDC;
        job.attrDC = attrDC;
        job.dataDC = dataDC;
        job.filter = filter;

        // Must follow the job's creation, because the reporter is built from job.settings and
        // job.jobId.
        initReporter();

        RestoreEnvironment.init();

        // run() passes job.stopStatus to updateStatus in its finally block, so this is the status
        // reported unless it is changed before then.
        setStopSuccess();
    }

    /**
     * Sets the stop status to success
     */
    protected void setStopSuccess()
    {
        job.stopStatus = "RESTORE_STOP_SUCCESS";
    } // eof setStopSuccess

    /**
     * Returns if this restore files command can be used.
     */
    public static boolean isSupported()
    {
        return false;
    }

    /**
     * Runs the restore files command.
     */
    public void run()
    {
        // Added before prepare() so that events from prepare, executeJob and the cleanup end event
        // all reach the listener.
        job.events.addListener(listener);

        try
        {
            prepare();

            executeJob();
        }
        catch(JobCancelledException jex)
        {
            // A cancellation is reported as a warning, not an error; the return still runs the
            // finally block.
            job.events.fireWarn(jex.getMessage());
            job.events.report(jex.getMessage(), "", -1);

            return;
        }
        catch(Exception e)
        {
            // Any other failure is printed and reported as an error; the finally block still
            // reports the stop status.
            e.printStackTrace();

            job.events.fireError(e.getMessage());
            job.events.report(e.getMessage(), "", -1);

            return;
        }
        finally
        {
            // updateStatus must run before cleanup, because it sets the status field that cleanup
            // passes to fireEnd.
            updateStatus(job.stopStatus);
            cleanup();

            job.events.removeListener(listener);
        }
    }

    public void setRestoreDir(File z)
    {
        job.restoreDir = z;
    } // eof setRestoreDir

    /**
     * Executes file(s)/ directory(ies) restore job.
     */
    public void executeJob()
        throws MSVMExpt, JobCancelledException, IOException, InterruptedException
    {
        // The thread is started before the try block, so the finally block closes the job even
        // when checkRunning or a later step throws.
        Thread t = new Thread(job, "RestoreOption");

        t.start();

        try
        {
            StatusReporter.checkRunning(job.backupSet.getId(), profile);

            job.cancelled = false;

            startTask();

            job.events.fireStart("");

            // Builds the OS name followed by its version in parentheses, for the start message.
            String version = new StringBuffer()
                .append(OperatingSystemFlags.osName).append(" (")
                .append(OperatingSystemFlags.getOsVersion())
                .append(")")
                .toString();

            String m3 = null;
            // Embedded profiles use a fixed message key; other profiles take the key from the
            // branding.
            if(profile.isEmbedded())
            {
                m3 = "BS_GEN_START";
            }
            else
            {
                m3 = Profile.getBranding().getStartMessageKey();
            }

            String msg =  resources.getMessage(m3, version, "6.7.2.0");
            job.events.fireInfo(msg);
            job.events.report(msg, "", -1);

            ArrayList setList = job.backupSet.getSources();

            // basePath is set here only when the set has exactly one source; with several sources
            // it keeps the job's value.
            if(setList.size() == 1)
            {
                job.basePath = (String)setList.get(0);
            }

            FileSetDownloader fileSetDownloader = newFileSetDownloader();
            try
            {
                // The downloader runs on the work queue at the same time as restoreFiles, which
                // consumes what it queues.
                job.workQueue.execute(fileSetDownloader, "[RestoreFilesCmd.executeJob.DownloadFileSetTree]");

                // restore key for processing item leftover
                ArrayList keys = new ArrayList(job.backupSet.getKeys());

                // restore the items
                restoreFiles(fileSetDownloader, "", null);

                // restore for additional keys
                job.backupSet.setKeys(keys);

                job.events.fireComplete("");
            }
            finally
            {
                // Closed even when restoreFiles throws, before the outer finally closes the job.
                fileSetDownloader.close();
            }
        }
        finally
        {
            job.close();
        }
    } // eof executeJob

    /**
     * new FileSetDownloader
     * @return FileSetDownloader
     */
    protected FileSetDownloader newFileSetDownloader()
    {
        // Takes the tree name from getSetTreeName, so a subclass can change either one.
        return new FileSetDownloader(job, getSetTreeName());
    } // eof newFileSetDownloader

    /**
     * Restores the items delivered by the downloader.
     */
    protected void restoreFiles(FileSetDownloader fsd, String lkey, Collection dkeys)
        throws MSVMExpt, JobCancelledException, IOException, InterruptedException
    {
        //=============================================
        // Microsoft Exchange Mail, Microsoft MAPI Mail
        // Use a "RestoreMail" restore folder
        //=============================================
        boolean isCreateExchangeRestoreFolder = false;
        // Both mail types ignore rootPath and restore into RestoreMail under the set's working
        // directory, creating it if missing.
        if("Microsoft Exchange Mail".equals(job.backupSet.getType()))
        {
            File cRestoreDir = new File(job.backupSet.getWorkingDir(), "RestoreMail");

            if(!cRestoreDir.exists())
            {
                FileOps.mkdirs(cRestoreDir, true);
            }

            setRestoreDir(cRestoreDir);
        }
        else if("Microsoft Exchange Mail (MAPI)".equals(job.backupSet.getType()))
        {
            File cRestoreDir = new File(job.backupSet.getWorkingDir(), "RestoreMail");

            if(!cRestoreDir.exists())
            {
                FileOps.mkdirs(cRestoreDir, true);
            }

            setRestoreDir(cRestoreDir);
        }
        else if("Microsoft Exchange Server".equals(job.backupSet.getType()))
        {
            // The temporary RestoreDatabase folder is used only when recovery is enabled for the
            // server version and no rootPath was given; the same flag later triggers recovery and
            // deletion of that folder.
            if (MicrosoftExchangeUtil.isRecoveryEnabled(job.backupSet.getServerVersion()))
            {
                isCreateExchangeRestoreFolder = "".equals(job.restoreDir.getPath());
            }

            if( isCreateExchangeRestoreFolder )
            {
                // If the rootPath is empty, then use a restore folder
                // for Microsoft Exchange Database Restore
                File cRestoreDir = new File(job.backupSet.getTempDir(), "RestoreDatabase");

                setRestoreDir(cRestoreDir);

                // Cleared so that item paths are kept whole under the temporary folder.
                job.basePath = "";
            }
        }

        // When a target folder is set and the downloader delivers full paths, basePath is cleared
        // so that the whole item path is recreated under restoreDir.
        boolean folderRestore = !"".equals(job.restoreDir.getPath());

        if(folderRestore && fsd.isFullPath())
        {
            job.basePath = "";
        }

        //==================================================================
        // Register top node
        //==================================================================
        SetNode topnode = job.backupSet.getTopNode();

        if(topnode != null)
        {
            String topname = topnode.getName();

            // The top node's name is registered before any item is processed.
            job.nodeRegistry.register(topname);
        }

        // Loops while the downloader is still producing, its queue holds items, or the work queue
        // has pending tasks; when the queue is empty it polls every 500 ms.
        while(!fsd.isFinished() || !fsd.isQueueEmpty() ||
              job.workQueue.getPendingCount() > 0)
        {
            if(fsd.isQueueEmpty())
            {
                // wait for more items
                new Sleeper().sleep(500L);

                continue;
            }

            // restore key for processing item leftover
            ArrayList keys = new ArrayList(job.backupSet.getKeys());
            // Each round merges the downloader's pendingKeys into the set's keys without
            // duplicates; for example, keys [A, B] and pending [B, C] give [A, B, C].
            ArrayList keys1 = fsd.pendingKeys;

            for(int i = 0; i < keys1.size(); i++) {
                FileKey key = (FileKey) (keys1.get(i));

                if (!keys.contains(key)) {
                    keys.add(key);
                }
            } // eof for

            // restore for additional keys
            job.backupSet.setKeys(keys);

            FileSetItem item = fsd.next();

            if(debug)
            {
                System.out.println("[RestoreFilesCmd.restoreFiles]" + item.getPath());
            }

            List childset = new ArrayList(32);
            // collectItems lists the item after all its ancestors, for example [a, b, c] for c
            // under b under a. Ancestors seen before are skipped by resolveTarget.
            collectItems(item, childset);

            String prevkey = null;

            while (childset.size() > 0)
            {
                item = (FileSetItem) childset.remove(0);

                // Set up restore object
                FileRestorer restorer = null;

                File cRestoreDir = null;
                // With no target folder, an item whose path differs from its key goes to its own
                // path. Otherwise toLocalFile maps the path, relative to basePath, under
                // restoreDir.
                if ("".equals(job.restoreDir.getPath()) && !"".equals(item.getPath()) && !item.getKey().equals( item.getPath() ))
                {
                    cRestoreDir = new File(item.getPath());
                }
                else
                {
                    cRestoreDir = FileRestorer.toLocalFile(item.getPath(), job.basePath, job.restoreDir);
                }

                String targetval = null;

                try
                {
                    cRestoreDir = resolveTarget(item, cRestoreDir);

                    // resolveTarget returns null for a start item of a key already processed at
                    // the same version.
                    if(cRestoreDir == null) {
                        // item is already processed
                        continue;
                    }

                    targetval = cRestoreDir.getAbsolutePath();

                    // An image backup target is moved to its file name directly under restoreDir,
                    // and the reported target becomes restoreDir/WindowsImageBackup.
                    if(ImageBackupUtil.isImageBackup(job.settings.getType(), cRestoreDir)) {
                        cRestoreDir = new File(job.restoreDir, cRestoreDir.getName());
                        targetval = new File(job.restoreDir, "WindowsImageBackup").getAbsolutePath();
                    }

                    // Each restored absolute path is removed from the caller's collection, so only
                    // paths not met in this restore remain; executeJob passes null.
                    if(dkeys != null)
                    {
                        dkeys.remove(cRestoreDir.getAbsolutePath());
                    }

                    // create or close a cache file for restoring file data
                    CacheFile ntable = null;
                    CacheFile atable = null;

                    // Only selected directories get a cache file, and only when permissions are
                    // being restored.
                    boolean ckey = job.restorePermission && item.isDirectory() &&
                                   job.backupSet.isSelected(item.getPath());

                    String ppath = null;

                    if(ckey)
                    {
                        // A start item opens the cache file and a later end item for the same path
                        // removes it and passes it on as ntable. An end item with no earlier start
                        // gets null.
                        if(item.isStart())
                        {
                            // create a new cached file
                            ntable = createCacheFile(item, cRestoreDir);

                            fileStreams.put(cRestoreDir.getPath(), ntable);
                        }
                        else
                        {
                            // close the current cached file
                            ntable = (CacheFile) fileStreams.remove(cRestoreDir.getPath());
                        }
                    }

                    // atable is the parent directory's cache file if that directory is still open,
                    // otherwise null.
                    if(job.restorePermission)
                    {
                        ppath = cRestoreDir.getParent();

                        // get cache file of the parent folder
                        atable = (CacheFile) fileStreams.get(ppath);
                    }

                    restorer = createRestorer(item, cRestoreDir, targetval, atable, ntable);
                    // prevkey is the last successfully restored target in this ancestor chain; it
                    // starts at null for each downloaded item.
                    restorer.setPreviousPath(prevkey);
                    targetval = restorer.getTargetPath();

                    restorer.restore();

                    // Updated only after restore() returns normally.
                    prevkey = cRestoreDir.getAbsolutePath();
                }
                catch(JobCancelledException je) {
                    // Cancellation is rethrown to end the whole restore; any other exception is
                    // reported for that item and the loop goes on with the next one.
                    throw je;
                }
                catch(Exception e)
                {
                    FileRestorer.handleError(e);

                    // targetval is still null if the failure happened in resolveTarget.
                    String msg = resources.getMessage(job.restoreErrorKey, targetval, e.getMessage());

                    job.events.fireError(msg);
                    job.events.report(msg, "", -1);
                }
            }
        } // eof while

        // Cleared so that version tracking does not carry over into a later call.
        processedKeys.clear();

        if(isCreateExchangeRestoreFolder)
        {
            if("Microsoft Exchange Server".equals(job.backupSet.getType()))
            {
                try
                {
                    // Recover the Exchange database
                    MicrosoftExchangeUtil microsoftExchangeUtil = new MicrosoftExchangeUtil( job.restoreDir.getAbsolutePath(), job.backupSet, job.events );
                    // Recovery errors are reported, not thrown, and the temporary restore folder
                    // is deleted in either case.
                    microsoftExchangeUtil.recover( job.workspace.getDirectory().getAbsolutePath() );
                }
                catch(MSExchangeExpt msee)
                {
                    job.events.fireError(msee.getMessage());
                    job.events.report(msee.getMessage(), "", -1);
                }
                finally
                {
                    FileOps.delete(job.restoreDir.getAbsolutePath());
                }
            }
        } // eof if isCreateExchangeRestoreFolder

        // If the downloader reports an image path, the local file that path maps to is deleted
        // once all items are done.
        String lenkey = ImageBackupUtil.getImagePath(fsd, job.settings.getType());

        if(lenkey != null)
        {
            FileRestorer.toLocalFile(lenkey, job.basePath, job.restoreDir).delete();
        }
    } // eof restoreFiles

    /**
     * Collect items into childset tree line
     * @param rootItem FileSetItem
     * @param childset List
     */
    private void collectItems(FileSetItem rootItem, List childset)
    {
        // Recurses up to the root before adding, so the list runs root first; the recursion depth
        // equals the item's number of ancestors.
        FileSetItem parent = rootItem.getParent();

        if(parent != null)
        {
            collectItems(parent, childset);
        }

        childset.add(rootItem);
    } // eof collectItems

    // cleanup all left over
    private void cleanup()
    {
        // Closes the job, calls deleteTempFiles through a restorer that has no item and ignores
        // its IOException, then closes the reporter and fires the end event with the status set by
        // updateStatus.
        job.close();
        FileRestorer localRestorer = new FileRestorer(job, null, null, null);
        try
        {
            localRestorer.deleteTempFiles();
        }
        catch(IOException e)
        {
            // Do nothing
        } // eof catch exception
        reporter.close();
        job.events.fireEnd(status);
    } // eof cleanup

    /**
     * initialize the status reporter
     */
    protected void initReporter()
    {
        // initialise status reporter
        reporter = new StatusReporter(job.settings.getStatusDir(), job.jobId, profile);
        reporter.init();
    } // eof initReporter

    /**
     * Update the status
     */
    protected void updateStatus(String lm)
    {
        String prefix = null;

        // Error status gives level "erro", warning or interrupted status gives "warn", and any
        // other key keeps the current level and is looked up as a message; the message is always
        // reported at progress 100.
        if(job.errorStatus.equals(lm))
        {
            prefix = resources.getMessage(job.errorStatus);
            status = "erro";

            job.events.fireError(prefix);
        }
        else if(job.warningStatus.equals(lm) )
        {
            prefix = resources.getMessage(job.warningStatus);
            status = "warn";

            job.events.fireWarn(prefix);
        }
        else if(job.interruptedStatus.equals(lm))
        {
            prefix = resources.getMessage(job.interruptedStatus);
            status = "warn";

            job.events.fireWarn(prefix);
        }
        else
        {
            prefix = resources.getMessage(lm);

            job.events.fireInfo(prefix);
        }
        job.events.report(prefix, "", 100);
    } // eof updateStatus

    /**
     * prepare job before running
     */
    protected void prepare() {}

    /**
     * get set tree name which is used to retrieve updates
     * @return String
     */
    protected String getSetTreeName()
    {
        return "DownloadSetTree";
    } // eof getSetTreeName

    /**
     * rename duplicated file paths (on local platform)
     * @param item FileSetItem
     * @param tmp File
     * @return File
     */
    private File makeUniqueFile(FileSetItem item, File tmp)
    {
        // Inserts "_" and the version before the last dot of the last name. For example, /r/a.txt
        // at version 3 becomes /r/a_3.txt, and /r/dir becomes /r/dir_3.
        String key = tmp.getAbsolutePath();
        int i = key.lastIndexOf(".");
        // A dot before the last separator belongs to a folder name, so it is ignored; for example,
        // /r.d/file at version 3 becomes /r.d/file_3.
        if(i < key.lastIndexOf(File.separatorChar)) i = -1;
        String b = i < 0 ? key : key.substring(0, i);
        String ext = i < 0? "" : key.substring(i);
        String key1 = new StringBuffer().append(b).append("_").toString();
        key1 = new StringBuffer().append(key1).append(item.getVersion()).toString();
        key1 = new StringBuffer().append(key1).append(ext).toString();

        // Only directories are recorded, so that mapRenamedPath sends their descendants into the
        // renamed folder; the new rename becomes the current one.
        if(item.isDirectory())
        {
            renamedFiles.put(key, key1);
            renamedPrefix = key;
        }

        return new File(key1);
    } // eof makeUniqueFile

    static Class keyClass;

    static Class valueClass;

    /**
     * create a cache file
     * @param item FileSetItem
     * @param tmp File
     * @return CacheFile
     */
    private CacheFile createCacheFile(FileSetItem item, File tmp)
    {
        // subfix filename
        CRC32 crc = new CRC32();
        // The CRC32 of the path's bytes in the default charset, written in hex, names the cache
        // file in the set's temp directory, so the same path always gets the same name.
        crc.update(tmp.getAbsolutePath().getBytes());

        String subfix = Long.toHexString(crc.getValue());

        // The key and value classes are loaded on first use and cached in the static fields.
        return new CacheFile(null, job.backupSet.getTempDir(),
                             subfix,
                             keyClass == null ? (keyClass = loadClass("com.ixdaria.obc.dN")) : keyClass,
                             valueClass == null ? (valueClass = loadClass("com.ixdaria.obc.dO")) : valueClass,
                             true, true, "rw", 268435584, 512, (short) 128, 80, (byte) 9, 12, 12, 50000, 25000);
    } // eof createCacheFile

    /**
     * get target file by handling file renaming
     * @param item FileSetItem
     * @param tmp File
     * @return File
     */
    private synchronized File resolveTarget(FileSetItem item, File tmp)
    {
        // Renames made earlier are applied first, so the clash checks below see the mapped path.
        tmp = mapRenamedPath(tmp);

        String itemtag = tmp.getAbsolutePath();
        String processed = (String) processedKeys.get(item.getKey());

        // Suppose key K was recorded at version "2". K at version "3" is renamed, for example
        // a.txt to a_3.txt. K at version "2" is returned unchanged if it is not a start item, and
        // skipped with null if it is.
        if(processed != null) {
            if(!processed.equals(item.getVersion())) {
                return makeUniqueFile(item, tmp);
            }
            else if(!item.isStart()) {
                return tmp;
            } // eof else
            return null;
        } // eof if

        // compare with pending items here
        List buffer = job.workQueue.getPendingItems();

        // If a pending FileItem on the work queue already targets the same path, this item is
        // renamed instead.
        for(int i = 0; i < buffer.size(); i++) {
            Object entry = buffer.get(i);

            if(entry instanceof FileItem
               && itemtag.equals(((FileItem) entry).getPath()))
            {
                return makeUniqueFile(item, tmp);
            }
        } // eof for

        // A key is recorded only when neither check caused a rename, and it keeps the first
        // version seen.
        processedKeys.put(item.getKey(), item.getVersion());

        return tmp;
    } // eof resolveTarget

    private synchronized File mapRenamedPath(File tmp)
    {
        File mapped = tmp;

        // Fast path: if the path's parent is the current renamed folder or lies under it, the
        // prefix is swapped, so /r/dir/x.txt becomes /r/dir_3/x.txt. Otherwise that rename is
        // dropped and the current rename cleared.
        if(renamedPrefix != null)
        {
            if(isSameOrUnder(tmp.getParent(), renamedPrefix))
            {
                String folder = (String) renamedFiles.get(renamedPrefix);
                String newtag = folder + tmp.getAbsolutePath().substring(renamedPrefix.length());
                mapped = new File(newtag);
            }
            else
            {
                renamedFiles.remove(renamedPrefix);
                renamedPrefix = null;
            } // eof else
        } // eof if

        // With no mapping yet, every remaining rename is checked against the full path, and the
        // first one that contains it becomes the current one.
        if(mapped == tmp)
        {
            // check if renamed
            Set renamed = renamedFiles.entrySet();
            Iterator i = renamed.iterator();

            while(i.hasNext())
            {
                Map.Entry f = (Map.Entry) i.next();
                String f1 = (String) f.getKey();

                if(isSameOrUnder(tmp.getAbsolutePath(), f1))
                {
                    String folder = (String) renamedFiles.get(f1);
                    String newtag = folder + tmp.getAbsolutePath().substring(f1.length());

                    renamedPrefix = f1;

                    mapped = new File(newtag);

                    break;
                }
            } // eof while
        } // eof if

        return mapped;
    } // eof mapRenamedPath

    private static boolean isSameOrUnder(String path, String prefix)
    {
        // With the prefix /r/dir, the paths /r/dir and /r/dir/x match but /r/dirx does not; if the
        // prefix ends in a separator, any continuation matches.
        if(!path.startsWith(prefix)) return false;
        if(path.length() == prefix.length()) return true;
        char c = path.charAt(prefix.length());
        return c == '/' || c == '\\' || prefix.endsWith("/") || prefix.endsWith("\\");
    }

    protected FileRestorer createRestorer(FileSetItem item, File tmp,
                                          String targetval, CacheFile atable, CacheFile ntable)
    {
        // The restorer is chosen by set type; the image check also looks at the target file, and
        // subclasses may override the whole choice.
        String type = job.backupSet.getType();
        FileRestorer restorer;

        if("Microsoft Exchange Mail".equals(type))
        {
            restorer = new MailRestorer(job, item, tmp, targetval);
        }
        else if("Microsoft Exchange Mail (MAPI)".equals(type))
        {
            restorer = new MapiRestorer(job, item, tmp, targetval);
        }
        else if(ImageBackupUtil.isImageBackup(type, tmp))
        {
            // Windows Image Backup
            restorer = new ImageRestorer(job, item, tmp, targetval);
        }
        else
        {
            // For general file restoring
            restorer = new FileRestorer(job, item, tmp, targetval, atable, ntable);
        } // eof else

        return restorer;
    } // eof createRestorer

    /**
     * Helper method to load a class dynamically.
     *
     * @param className name of class to load.
     * @return Class relating to className.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException ncdfe)
        {
            // A missing class becomes an unchecked NoClassDefFoundError that carries the original
            // exception as its cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ncdfe);
        } // eof catch ClassNotFoundException
    }

} // eof class
