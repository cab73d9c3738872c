/*
 * Walks a backup store and writes the entries chosen for restore as <F> elements inside one <ROOT>
 * element on a Writer. execute runs one of two recursive listings: restoreTreeByJob when a start
 * path is given, restoreTreeFrom otherwise. Each listing filters entries with the include and
 * exclude strings, writes directories and missing ancestors, and enters links to directories at
 * their targets. Delta files that cannot be written directly go to restoreFile, which writes the
 * chain back to a full backup. A temporary tree store, one MatchResult, the job-name cache and the
 * cancel flag are shared across the recursion.
 */
package com.ixdaria.encryptedio;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.TimeZone;

import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.StringUtil;

/**
 * <p>
 * Base class that writes the <tt>&lt;ROOT&gt;</tt> element and the <tt>&lt;F&gt;</tt> entries, which represent the
 * files chosen for restore.
 * </p>
 * <ul>
 * <code>T</code>: <tt>LastModifyTime</tt> in long.
 * </ul>
 * <ul>
 * <code>S</code>: data size of the file as stored in the backup destination.
 * </ul>
 * <ul>
 * <code>O</code>: original file size.
 * </ul>
 * <p>
 * Debug output is enabled if the debug system property is "true" (case insensitive).
 */
public abstract class RestoreXmlWriter {

    /**
     * Read once when the class loads; an unset property leaves this null.
     */
    private static final String debugProperty = System.getProperty("com.ixdaria.afc.bfs.RestoreXML.debug");
    /**
     * Only "true" in any letter case turns debug output on; equalsIgnoreCase returns false for a
     * null argument, so an unset property keeps it off.
     */
    private static final boolean debugEnabled = "true".equalsIgnoreCase(RestoreXmlWriter.debugProperty);
    /**
     * Seven, the width of the "Current" tail that matchPath and isPathCovered strip from include
     * and exclude strings.
     */
    private static final int currentLength = "Current".length();
    /**
     * Nineteen, the width matchPath and isPathCovered use for a job-name tail; matchFile and
     * isFileCovered use BackupEventSource.JOB_NAME_LENGTH instead.
     */
    private static final int dateFormatLength = "yyyy-MM-dd-HH-mm-ss".length();

    /**
     * isAllEncrypted compares an entry's full path with this value and, when they are equal,
     * returns allEncrypted without listing the store again.
     */
    private String cachedPath = "";
    /**
     * Holds the most recent answer of isAllEncrypted; every call that lists the store overwrites
     * it.
     */
    private boolean allEncrypted = false;

    /** lock prefix */
    private static String lockPrefix = "l\uffff";
    private static String treePrefix = "t\uffff";

    /**
     * The store that both listings read and that is queried for ancestors, link targets and delta
     * chains.
     */
    protected BackupFileSystem2 fileStore;
    protected String jobName;
    /**
     * Passed as the event argument of every entry written by an instance, so it becomes the E
     * attribute of each <F> element.
     */
    protected String basePath;
    /**
     * When non-empty, execute uses restoreTreeByJob and passes this value in that method's job
     * slot; empty or null selects restoreAll.
     */
    private String startPath;
    /**
     * Default separator handed to FileEntry.getFileSeparator when names are joined onto a mapped
     * path.
     */
    private String pathSeparator;

    /**
     * Receives all output; this class writes to it but never flushes or closes it.
     */
    private Writer writer;
    /**
     * Each string is a path followed by encoded tails (entry type, job names, "Current" or "ALL"),
     * which the match and cover methods strip before comparing paths.
     */
    private List includeList;
    private List excludeList;
    /**
     * Filter given to every store listing; when it is enabled, directories are not written as they
     * are entered, and the ancestors of the first matched file in each listing are written
     * instead.
     */
    private FileSelectionFilter listOptions;
    /**
     * Forwarded in the slot that turns on encoding of the entry path and the mail subject.
     */
    private boolean encrypted;
    /**
     * Forwarded in the slot that turns on encoding of the mail sender and recipients.
     */
    private boolean recursive;
    /**
     * Becomes the starting isCrypted value of both listings.
     */
    private boolean followLinks;
    /**
     * In restoreTreeByJob it enables nesting of link targets; in both listings it decides whether
     * links to directories are entered.
     */
    private boolean restoreLinkTargets;
    private boolean deltaMode;
    /**
     * When set, components.xml and writers.xml count as matched regardless of the lists.
     */
    private boolean skipMetadataFiles;
    /**
     * Volatile so that cancel, called from another thread, is seen by the listing, which checks it
     * on entry and before each listed entry and then returns.
     */
    private volatile boolean cancelled = false;
    /**
     * Directory in which each run opens its temporary tree store.
     */
    private File backupDir;

    // cached list of job names
    private Collection cachedJobs;
    /**
     * Forwarded in the slot of writeFileEntryFull that decides whether link target paths are
     * encoded.
     */
    private boolean decryptFlag;

    /**
     * Empty path prefix used when ancestors of a link target are written.
     */
    private String emptyPrefix = "";
    /**
     * Null store passed when ancestors are written; writeFileEntryFull nests a link target only
     * when its store argument is non-null, so those entries never nest one.
     */
    private BackupFileSystem2 fallbackFileStore = null;
    /**
     * Full paths of links and targets already written, shared by most writes so that each link
     * target is nested at most once per run.
     */
    private ArrayList matchedItems = new ArrayList();
    /**
     * Passed as the job-name collection when ancestors are written, where the null store means it
     * is not consulted.
     */
    private Collection candidateFiles = new ArrayList();
    /**
     * Empty job reference passed with ancestor writes.
     */
    private String rootPrefix = "";
    /**
     * Passed in the nesting slot for ancestor writes and for matched files in restoreTreeFrom.
     */
    private boolean flagG = true;
    /**
     * Passed by writeChain in the slot that adds file system object target fields, so chain
     * entries leave them out.
     */
    private boolean flagH = false;
    /**
     * One instance reused by every match call through setMatchResult; callers must read its flags
     * before the next match call overwrites them. When an include reduces to an empty path, the
     * match methods return it unchanged, still carrying the previous call's flags, or all true
     * before any call.
     */
    private MatchResult matchResult;

    /**
     * Supplies a job name; when it is non-empty, ancestor lookups for a job that sorts at or after
     * it are made in "Current" instead.
     */
    protected abstract String getBackupRootPath();

    /**
     * Only stores its arguments; nothing touches the store until execute runs.
     */
    public RestoreXmlWriter(BackupFileSystem2 fileStore, String jobName, String basePath, String startPath,
                            String pathSeparator, Writer writer, List includeList, List excludeList,
                            FileSelectionFilter listOptions, boolean encrypted, boolean recursive, boolean followLinks,
                            boolean restoreLinkTargets, boolean skipMetadataFiles, File backupDir, boolean decryptFlag,
                            boolean deltaMode) {
        this.fileStore = fileStore;
        this.jobName = jobName;
        this.basePath = basePath;
        this.startPath = startPath;
        this.pathSeparator = pathSeparator;
        this.writer = writer;
        this.includeList = includeList;
        this.excludeList = excludeList;
        this.listOptions = listOptions;
        this.encrypted = encrypted;
        this.recursive = recursive;
        this.followLinks = followLinks;
        this.restoreLinkTargets = restoreLinkTargets;
        this.skipMetadataFiles = skipMetadataFiles;
        this.backupDir = backupDir;
        // The job list is fetched on first use by getJobList.
        this.cachedJobs = null;
        this.decryptFlag = decryptFlag;
        // All flags start true, which is what an early return from a match method reports before
        // any other match.
        matchResult = new MatchResult(true, true, true);
        this.deltaMode = deltaMode;
    }

    /**
     * The running listing stops before its next entry; execute still closes the root element.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * main driver - lists all selected files and writes them as XML entries
     * 
     * @throws IOException
     *             if writing fails.
     */
    public void execute() throws IOException {
        // The root start tag comes first so that the error element and all entries sit inside it.
        writeRootStart(writer);
        try {
            // An empty start path counts as absent, like null.
            if (startPath != null && !"".equals(startPath)) {
                restoreFromPath(startPath);
            } else {
                restoreAll();
            }
        } catch (Exception e) {
            // On any failure an <Err> element with the escaped message, or the exception class
            // name when the message is null, is written inside the root before the exception is
            // rethrown.
            writer.write("<Err>");
            String msg = e.getMessage();
            if (msg == null)
                writer.write(StringUtil.escapeXml(e.getClass().getName()));
            else
                writer.write(StringUtil.escapeXml(msg));
            writer.write("</Err>");
            throw e;
        } finally {
            // Runs after success, failure and cancel, so the output ends with </ROOT> even after
            // an error element.
            writeRootEnd(writer);
        }
    }

    /**
     * Runs the by-job listing from the top with empty mapped and store paths, using a temporary
     * tree store that is closed in finally however the listing ends.
     */
    private void restoreFromPath(String startPath) throws IOException {
        String jobName = "";

        // The current time in milliseconds makes a fresh store name for each run.
        BackupFileBdb tree = BackupFileBdb.open(backupDir, "Parents" + new Long(System.currentTimeMillis()).toString(),
                                                true);

        try {
            // The start path travels in the job slot, so every listing, ancestor lookup and
            // link-target search below uses it as the job argument; followLinks becomes the
            // starting isCrypted value.
            restoreTreeByJob(jobName, tree, "", startPath, followLinks);
        } finally {
            tree.close();
        }
    }

    /**
     * Recursive listing for a start path. At the top, path and jobName are empty; ordinary
     * subdirectories recurse with jobName set to their full path and path still empty. Only after
     * a link to a directory is followed does path hold the real location being listed, while
     * jobName holds the same place as seen through the link; both then grow by one name per level,
     * for example "D:\real\sub" and "C:\lnk\sub".
     */
    private void restoreTreeByJob(String jobName, BackupFileBdb tree, String path, String job, boolean isCrypted)
                    throws IOException {
        // A cancel seen here returns before any listing is opened.
        if (cancelled)
            return;

        // With a non-empty path the listing reads inside a followed link target; otherwise it
        // reads the directory named by jobName, which is "" at the top.
        Iterator iter;
        if (path.length() > 0) {
            iter = fileStore.iterateFilesBefore(job, path, listOptions, "");
        } else {
            iter = fileStore.iterateFilesBefore(job, jobName, listOptions, "");
        }
        try {
            // Ancestors are written only for the first matched file of a listing; later files in
            // the same directory share them.
            boolean parentsListed = false;
            while (iter.hasNext()) {
                if (cancelled)
                    return;
                FileEntry f = (FileEntry) iter.next();
                // Checksum pair files are never written as restore entries.
                if (f.isChecksumPairFile())
                    continue;
                if (BackupEventSource.DEBUG_RESTORE)
                    System.out.println("[StartRestore] listed file path = " + f.getFullPath() + ", backup job = "
                                       + f.getBackupJob() + ", in job = " + f.getInBackupJob());

                // Below a followed link, altPath names the entry as seen through the link: jobName
                // "C:\lnk", separator "\" and name "x.txt" give "C:\lnk\x.txt", and a jobName
                // already ending in the separator gets none added. At the top altPath stays empty,
                // which the match methods treat as absent.
                String sep = f.getFileSeparator(pathSeparator);
                String altPath = "";
                if (path.length() > 0) {
                    String realPath = jobName;
                    if (!jobName.endsWith(sep))
                        realPath += sep;
                    altPath = realPath + f.getName();
                }

                // filter out currently excluded paths
                MatchResult mr = matchFileByPath(f, altPath, includeList, excludeList);
                // Matching here uses paths alone; types and jobs in the include and exclude
                // strings are stripped and ignored.
                boolean matched = mr.isIncluded();
                // Covered means some include or exclude path lies strictly below this entry, so a
                // directory that is not itself selected is still entered to reach it.
                boolean covered = isCovered(f, altPath, includeList, excludeList);

                if (skipMetadataFiles) {
                    // always include components.xml and writers.xml
                    String fileName = f.getName();
                    // Forcing matched lets these two files through even when the lists exclude or
                    // omit them.
                    if ("components.xml".equals(fileName) || "writers.xml".equals(fileName)) {
                        matched = true;
                    }
                }

                if (matched || covered) {
                    // At the top every matched or covered entry proceeds; below a followed link,
                    // an entry is skipped when isPartial is set, and isPartial carries the
                    // mapped-path flag that setMatchResult stores.
                    if (path.length() <= 0 || !mr.isPartial()) {
                        // The entry's own path is the default name for the recursion below.
                        String dirName = f.getFullPath();

                        // Directories are written here only when listing options are off; either
                        // way they are descended into below.
                        if (f.isDir()) {
                            boolean filtered = false;
                            if (listOptions.isEnabled() == false) {
                                boolean addedTarget;
                                // Argument slots shift here: encrypted and recursive fill the path
                                // and mail encoding flags, isCrypted fills the merge-delta flag,
                                // job becomes the reference for finding link targets,
                                // restoreLinkTargets enables nesting, and decryptFlag and
                                // deltaMode fill the target-path and CN encoding flags. With flagD
                                // false and flagG true, a directory gets its own jobs in J and
                                // DJOB. The result is true only when a link target was nested.
                                if (path.length() > 0)
                                    addedTarget = writeFileEntryFull(writer, basePath, f, encrypted, recursive, false,
                                                                     true, isCrypted, jobName, fileStore, matchedItems,
                                                                     getJobList(fileStore), job, restoreLinkTargets,
                                                                     decryptFlag, deltaMode);
                                else
                                    addedTarget = writeFileEntryFull(writer, basePath, f, encrypted, recursive, false,
                                                                     true, isCrypted, "", fileStore, matchedItems,
                                                                     getJobList(fileStore), job, restoreLinkTargets,
                                                                     decryptFlag, deltaMode);

                                // A link to a directory whose target was nested is handled once
                                // per run: if the target already has a lock key, recursion into it
                                // is suppressed; otherwise the key is stored and the target's
                                // unwritten ancestors are written.
                                if (f.isFileSystemObjectToDir() && restoreLinkTargets && addedTarget) {
                                    if (tree.containsKey(new FileKey(lockPrefix
                                                                     + f.getFileSystemObjectTargetCanonicalPath()))) {
                                        filtered = true;
                                    } else {
                                        tree.put(new FileKey(lockPrefix + f.getFileSystemObjectTargetCanonicalPath()),
                                                 new FileRecord(""));
                                        // Walks from the target's parent up to the root,
                                        // collecting each ancestor that has no key yet and is
                                        // neither matched nor covered by the lists; storing its
                                        // key at once keeps later walks from collecting it again.
                                        Stack parentList = new Stack();
                                        String targetParent = FileOps.getParentPath(f.getFileSystemObjectTargetCanonicalPath());
                                        do {
                                            if (!tree.containsKey(new FileKey(targetParent))
                                                && !matchPath(targetParent, "", includeList, excludeList).isIncluded()
                                                && !isPathCovered(targetParent, "", includeList, excludeList)) {
                                                parentList.push(targetParent);
                                                tree.put(new FileKey(targetParent), new FileRecord(""));
                                            }
                                            targetParent = FileOps.getParentPath(targetParent);
                                        } while (targetParent != null);

                                        String thePath = "";
                                        String sepTarget = "" + FileOps.getSeparator(f.getFileSystemObjectTargetCanonicalPath());

                                        // Ancestors were pushed deepest first, so they are popped
                                        // root first and each ancestor entry precedes those
                                        // beneath it.
                                        while (false == parentList.isEmpty()) {
                                            String iPath = (String) parentList.pop();
                                            if (thePath.length() > 0)
                                                thePath = thePath + sepTarget;
                                            thePath = thePath + iPath;
                                            try {
                                                // Each ancestor is looked up in the link's in-backup
                                                // job and, when that returns null, in "Current"; a
                                                // lock exception skips only this ancestor.
                                                FileEntry lookupFile = fileStore.findVersion(f.getInBackupJob(), iPath,
                                                                                             "T", f.getBackupJob(),
                                                                                             false, true);
                                                if (null == lookupFile && !"Current".equals(f.getInBackupJob())) {
                                                    // fallback to current
                                                    lookupFile = fileStore.findVersion("Current", iPath, "T",
                                                                                       f.getBackupJob(), false, true);
                                                }

                                                if (null != lookupFile) {
                                                    // Written with a null store, so no target is nested,
                                                    // and with flagD and flagG false, so the directory
                                                    // gets "ALL" as J and DJOB; the lock key stored
                                                    // afterwards marks the ancestor as written.
                                                    writeFileEntryFull(writer, basePath, lookupFile, encrypted,
                                                                       recursive, false, false, isCrypted, emptyPrefix,
                                                                       fallbackFileStore, matchedItems, candidateFiles,
                                                                       rootPrefix, flagG, decryptFlag, deltaMode);
                                                    tree.put(new FileKey(lockPrefix + iPath), new FileRecord(""));
                                                }
                                            } catch (BfsLockException ex) {
                                            }
                                        }
                                    }
                                }
                                // Below a followed link, each directory handled here also gets a
                                // lock key under its own full path, so a later link whose target
                                // is this directory finds the key and is not entered again.
                                if (path.length() > 0 && !tree.containsKey(new FileKey(lockPrefix + f.getFullPath())))
                                    tree.put(new FileKey(lockPrefix + f.getFullPath()), new FileRecord(""));
                            }

                            // A link to a directory is entered at its target's canonical path;
                            // other subdirectories extend path only when it is already non-empty,
                            // so outside followed links path stays "".
                            String subPath = path;

                            if (f.isFileSystemObjectToDir()) {
                                subPath = f.getFileSystemObjectTargetCanonicalPath();
                            } else {
                                if (path.length() > 0)
                                    subPath = path + sep + f.getName();
                            }

                            // The mapped name moves in step: at the top it is the entry's full
                            // path, below a followed link it is jobName plus the separator and
                            // name.
                            if (path.length() > 0)
                                dirName = jobName + sep + f.getName();

                            // Recursion is skipped when the target was already handled, and links
                            // to directories are entered only when restoreLinkTargets is set.
                            if (filtered == false && (!f.isFileSystemObjectToDir() || restoreLinkTargets))
                                restoreTreeByJob(dirName, tree, subPath, job, isCrypted);
                        } else if (matched) {
                            // Ancestors are found by walking up from the file's parent, or from
                            // path below a followed link; each one without a key is pushed and
                            // keyed, so an ancestor written by an earlier listing is not written
                            // twice.
                            if (listOptions.isEnabled() && !parentsListed) {
                                String parentPath = f.getParent();
                                if (path.length() > 0)
                                    parentPath = path;
                                if (parentPath != null) {
                                    Stack parentList = new Stack();
                                    // Read once per ancestor walk and compared with each job
                                    // below.
                                    String bkupRootFullPath = getBackupRootPath();
                                    do {
                                        if (!tree.containsKey(new FileKey(parentPath))) {
                                            parentList.push(parentPath);
                                            tree.put(new FileKey(parentPath), new FileRecord(""));
                                        }
                                        parentPath = FileOps.getParentPath(parentPath);
                                    } while (parentPath != null);

                                    while (false == parentList.isEmpty()) {
                                        parentPath = (String) parentList.pop();
                                        String parentJob = job;
                                        // When a backup root path is known, a job sorting at or
                                        // after it is looked up in "Current"; otherwise the
                                        // listing's job is used.
                                        if (bkupRootFullPath.length() > 0) {
                                            if (job.compareTo(bkupRootFullPath) >= 0)
                                                parentJob = "Current";
                                        }
                                        FileEntry parentFe = null;
                                        // Lookup order for an ancestor: the chosen job; on a lock
                                        // exception "Current"; on a second lock exception each
                                        // listed job that sorts after the listing's job, except
                                        // "Current", until one succeeds. A null result without an
                                        // exception tries nothing further.
                                        try {
                                            parentFe = fileStore.findVersion(parentJob, parentPath, "T", job, false,
                                                                             true);
                                        } catch (BfsLockException ex) {
                                            if (!"Current".equals(parentJob)) {
                                                try {
                                                    // fallback to current
                                                    parentFe = fileStore.findVersion("Current", parentPath, "T", job,
                                                                                     false, true);
                                                } catch (BfsLockException ex2) {
                                                    // try the jobs after this one, except Current
                                                    Collection jobList = getJobList(fileStore);
                                                    Iterator parentIt = jobList.iterator();
                                                    while (parentIt.hasNext() && parentFe == null) {
                                                        String parentJobName = (String) parentIt.next();
                                                        if (parentJobName.compareTo(job) > 0
                                                            && !parentJobName.equals("Current")) {
                                                            try {
                                                                parentFe = fileStore.findVersion(parentJobName,
                                                                                                 parentPath, "T", job,
                                                                                                 false, true);
                                                            } catch (BfsLockException ex3) {
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Ancestors are written with the null store, so nothing is
                                        // nested, and with flagG set so J and DJOB carry the
                                        // entry's own jobs; below a followed link they take
                                        // jobName as path prefix.
                                        if (parentFe != null) {
                                            if (path.length() > 0)
                                                writeFileEntryFull(writer, basePath, parentFe, encrypted, recursive,
                                                                   false, true, isCrypted, jobName, fallbackFileStore,
                                                                   matchedItems, candidateFiles, rootPrefix,
                                                                   restoreLinkTargets, decryptFlag, deltaMode);
                                            else
                                                writeFileEntryFull(writer, basePath, parentFe, encrypted, recursive,
                                                                   false, true, isCrypted, "", fallbackFileStore,
                                                                   matchedItems, candidateFiles, rootPrefix,
                                                                   restoreLinkTargets, decryptFlag, deltaMode);
                                        }
                                    }
                                    // Set only when the file had a parent path, so a parentless
                                    // file leaves ancestor writing to the next matched file.
                                    parentsListed = true;
                                }
                            }

                            // For delta files the flag is narrowed by isAllEncrypted; since it is
                            // the method parameter, the narrowed value also holds for later
                            // entries of this listing and for directories it recurses into.
                            if (f.isDeltaFile() || f.isLink2Delta())
                                isCrypted &= isAllEncrypted(f);
                            // A delta file is written directly only while isCrypted holds, and
                            // then isCrypted fills the merge-delta slot; non-delta files are
                            // always written directly. Other delta files go to restoreFile, which
                            // writes their chain.
                            if (isCrypted || (!f.isDeltaFile() && !f.isLink2Delta()))
                                // resolve the link before writing, it updates the hashed path reference
                                {
                                    // resolveLink rewrites the hashed path and name in place to
                                    // those of the link's target so HP and HM point to stored
                                    // data; the originals are put back after the write so the
                                    // listed entry is left as it was.
                                    String oldPath = f.getHashedPath();
                                    String oldName = f.getHashedName();
                                    resolveLink(f);
                                    if (path.length() > 0)
                                        writeFileEntryFull(writer, basePath, f, encrypted, recursive, false, true,
                                                           isCrypted, jobName, fileStore, matchedItems,
                                                           getJobList(fileStore), job, restoreLinkTargets, decryptFlag,
                                                           deltaMode);
                                    else
                                        writeFileEntryFull(writer, basePath, f, encrypted, recursive, false, true,
                                                           isCrypted, "", fileStore, matchedItems,
                                                           getJobList(fileStore), job, restoreLinkTargets, decryptFlag,
                                                           deltaMode);

                                    f.setHashedPath(oldPath);
                                    f.setHashedName(oldName);
                                } else {
                                // Below a followed link the chain is written with jobName as path
                                // prefix so the names show the path seen through the link.
                                if (path.length() > 0)
                                    restoreFile(f, encrypted, recursive, jobName, decryptFlag);
                                else
                                    restoreFile(f, encrypted, recursive, "", decryptFlag);
                            }
                        }
                    }
                }
            } // while
        } finally {
        }
    }

    /**
     * Only link files change: the target string is parsed as a BackupLink, the store returns the
     * entry it points to, and that entry's hashed path and name are copied onto fe. Parse and
     * lookup failures reach the caller.
     */
    private void resolveLink(FileEntry fe) throws BfsException {
        if (fe.isLinkFile()) {

            BackupLink link = BackupLink.parseLink(fe.getTarget());

            FileEntry fileEntry = fileStore.getTargetBackupFile(link);

            fe.setHashedPath(fileEntry.getHashedPath());
            fe.setHashedName(fileEntry.getHashedName());

        }
    }

    /**
     * Same setup as restoreFromPath, but the tree store is opened with explicit key and record
     * classes and the listing is restoreTreeFrom, which takes no job argument.
     */
    private void restoreAll() throws IOException {
        String jobName = "";
        BackupFileBdb tree;
        tree = BackupFileBdb.open(backupDir, "Parents" + new Long(System.currentTimeMillis()).toString(), FileKey.class,
                                  FileRecord.class, true);
        try {
            // Starts at the top with empty jobName and path and with followLinks as the starting
            // isCrypted value.
            restoreTreeFrom(jobName, tree, "", followLinks);
        } finally {
            tree.close();
        }
    }

    /**
     * Recursive listing used without a start path. It steps jobName and path exactly as
     * restoreTreeByJob does, but lists with iterateFiles, matches with the type- and job-aware
     * matchFile and isFileCovered, and writes plain directories with J and DJOB set to "ALL".
     */
    private void restoreTreeFrom(String jobName, BackupFileBdb tree, String path, boolean isCrypted)
                    throws IOException {
        if (cancelled)
            return;

        String dirName = null;
        if (FileOps.getParentPath(jobName) == null)
            dirName = "";

        Iterator iterFileEntry;
        if (path.length() > 0) {
            // Lists inside a followed link target when path is set, otherwise the directory named
            // by jobName.
            iterFileEntry = fileStore.iterateFiles(path, listOptions, "", "");
        } else {
            iterFileEntry = fileStore.iterateFiles(jobName, listOptions, "", "");
        }
        try {
            boolean parentsListed = false;
            while (iterFileEntry.hasNext()) {
                if (cancelled)
                    return;
                // Unlike the by-job listing, checksum pair files are not skipped here.
                FileEntry f = (FileEntry) iterFileEntry.next();
                String sep = f.getFileSeparator(pathSeparator);
                String altPath = "";
                if (path.length() > 0) {
                    String realPath = jobName;
                    if (!jobName.endsWith(sep))
                        realPath += sep;
                    altPath = realPath + f.getName();
                }

                // filter out currently excluded paths
                MatchResult mr = matchFile(f, altPath, includeList, excludeList);
                // matchFile also checks entry types and job tails, and may query the store once
                // per include and exclude string.
                boolean matched = mr.isIncluded();
                boolean covered = isFileCovered(f, altPath, includeList, excludeList);

                if (skipMetadataFiles) {
                    // always include components.xml and writers.xml
                    String fileName = f.getName();
                    // Forcing matched lets these two files through even when the lists exclude or
                    // omit them.
                    if ("components.xml".equals(fileName) || "writers.xml".equals(fileName)) {
                        matched = true;
                    }
                }

                if (matched || covered) {
                    // Same rule as the by-job listing: below a followed link, entries flagged
                    // partial are skipped.
                    if (path.length() <= 0 || !mr.isPartial()) {
                        dirName = f.getFullPath();
                        // The in-backup job drives ancestor lookups, and the backup job becomes
                        // the reference for finding nested link targets.
                        String jobInBackup = f.getInBackupJob();
                        String bJobName = f.getBackupJob();

                        if (f.isDir()) {
                            boolean filtered = false;
                            if (listOptions.isEnabled() == false) {
                                boolean addedTarget;

                                // Same slot shift as in restoreTreeByJob, but with flagD and flagG
                                // both false, so a plain directory gets J and DJOB "ALL" plus B
                                // with its in-backup job.
                                if (path.length() > 0)
                                    addedTarget = writeFileEntryFull(writer, basePath, f, encrypted, recursive, false,
                                                                     false, isCrypted, jobName, fileStore, matchedItems,
                                                                     getJobList(fileStore), bJobName,
                                                                     restoreLinkTargets, decryptFlag, deltaMode);
                                else
                                    addedTarget = writeFileEntryFull(writer, basePath, f, encrypted, recursive, false,
                                                                     false, isCrypted, "", fileStore, matchedItems,
                                                                     getJobList(fileStore), bJobName,
                                                                     restoreLinkTargets, decryptFlag, deltaMode);

                                // Link target handling mirrors restoreTreeByJob: one visit per
                                // target through its lock key, then its unwritten ancestors, root
                                // first.
                                if (f.isFileSystemObjectToDir() && restoreLinkTargets && addedTarget) {
                                    if (tree.containsKey(new FileKey(lockPrefix
                                                                     + f.getFileSystemObjectTargetCanonicalPath()))) {
                                        filtered = true;
                                    } else {
                                        tree.put(new FileKey(lockPrefix + f.getFileSystemObjectTargetCanonicalPath()),
                                                 new FileRecord(""));
                                        Stack parentList = new Stack();
                                        String targetParent = FileOps.getParentPath(f.getFileSystemObjectTargetCanonicalPath());
                                        do {
                                            // Here an ancestor is skipped only when it already has
                                            // a key or is covered; unlike the by-job listing,
                                            // being matched does not skip it.
                                            if (!tree.containsKey(new FileKey(targetParent))
                                                && !isPathCovered(targetParent, "", includeList, excludeList)) {
                                                parentList.push(targetParent);
                                                tree.put(new FileKey(targetParent), new FileRecord(""));
                                            }
                                            targetParent = FileOps.getParentPath(targetParent);
                                        } while (targetParent != null);

                                        String thePath = "";
                                        String sepTarget = "" + FileOps.getSeparator(f.getFileSystemObjectTargetCanonicalPath());

                                        while (false == parentList.isEmpty()) {
                                            String iPath = (String) parentList.pop();
                                            if (thePath.length() > 0)
                                                thePath = thePath + sepTarget;
                                            thePath = thePath + iPath;
                                            try {
                                                // Looked up in the link's in-backup job and, on a
                                                // null result, in "Current"; a lock exception skips
                                                // only this ancestor.
                                                FileEntry lookupFile = fileStore.findVersion(f.getInBackupJob(), iPath,
                                                                                             "T", f.getBackupJob(),
                                                                                             false, true);
                                                if (null == lookupFile && !"Current".equals(f.getInBackupJob())) {
                                                    // fallback to current
                                                    lookupFile = fileStore.findVersion("Current", iPath, "T",
                                                                                       f.getBackupJob(), false, true);
                                                }

                                                if (null != lookupFile) {
                                                    // Null store and flagD and flagG false, so the
                                                    // ancestor gets "ALL" as J and DJOB and nests
                                                    // nothing.
                                                    writeFileEntryFull(writer, basePath, lookupFile, encrypted,
                                                                       recursive, false, false, isCrypted, emptyPrefix,
                                                                       fallbackFileStore, matchedItems, candidateFiles,
                                                                       rootPrefix, flagG, decryptFlag, deltaMode);
                                                    tree.put(new FileKey(lockPrefix + iPath), new FileRecord(""));
                                                }
                                            } catch (BfsLockException ex) {
                                            }
                                        }
                                    }
                                }
                                // Marks this directory so a later link to it in the same run is
                                // not entered again.
                                if (path.length() > 0 && !tree.containsKey(new FileKey(lockPrefix + f.getFullPath())))
                                    tree.put(new FileKey(lockPrefix + f.getFullPath()), new FileRecord(""));
                            }

                            String subPath = path;

                            // Same store-path and mapped-path stepping as in restoreTreeByJob.
                            if (f.isFileSystemObjectToDir()) {
                                subPath = f.getFileSystemObjectTargetCanonicalPath();
                            } else {
                                if (path.length() > 0)
                                    subPath = path + sep + f.getName();
                            }

                            if (path.length() > 0)
                                dirName = jobName + sep + f.getName();

                            if (filtered == false && (f.isFileSystemObjectToDir() == false || restoreLinkTargets))
                                restoreTreeFrom(dirName, tree, subPath, isCrypted);

                        } else if (matched) {
                            // Ancestors are written once per listing, walking up from the file's
                            // parent only; path is not used as the start here.
                            if (listOptions.isEnabled() && !parentsListed) {
                                String parentPath = f.getParent();
                                if (parentPath != null) {
                                    Stack parentList = new Stack();
                                    String bkupRootFullPath = getBackupRootPath();
                                    do {
                                        if (!tree.containsKey(new FileKey(parentPath))) {
                                            parentList.push(parentPath);
                                            tree.put(new FileKey(parentPath), new FileRecord(""));
                                        }

                                        parentPath = FileOps.getParentPath(parentPath);
                                    } while (parentPath != null);

                                    while (false == parentList.isEmpty()) {
                                        parentPath = (String) parentList.pop();
                                        // The file's in-backup job is used, or "Current" when it
                                        // sorts at or after a non-empty backup root path.
                                        String parentJob = jobInBackup;
                                        if (bkupRootFullPath.length() > 0) {
                                            if (jobInBackup.compareTo(bkupRootFullPath) >= 0)
                                                parentJob = "Current";
                                        }
                                        FileEntry parentFe = null;

                                        // Lookup order: the chosen job with an empty reference
                                        // job; "Current" on a lock exception; then every listed
                                        // job except "Current", in sorted order, on a second lock
                                        // exception. A null result tries nothing further.
                                        try {
                                            parentFe = fileStore.findVersion(parentJob, parentPath, "T", "", false,
                                                                             true);
                                        } catch (BfsLockException ex) {
                                            if (!"Current".equals(parentJob)) {
                                                try {
                                                    // fallback to Current.
                                                    parentFe = fileStore.findVersion("Current", parentPath, "T", "",
                                                                                     false, true);
                                                } catch (BfsLockException ex2) {
                                                    // try every other job except Current
                                                    Collection jobList = getJobList(fileStore);

                                                    Iterator parentIt = jobList.iterator();
                                                    while (parentIt.hasNext() && parentFe == null) {
                                                        String parentJobName = (String) parentIt.next();
                                                        if (!parentJobName.equals("Current")) {
                                                            try {
                                                                parentFe = fileStore.findVersion(parentJobName,
                                                                                                 parentPath, "T", "",
                                                                                                 false, true);
                                                            } catch (BfsLockException ex3) {
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Written with a null store and flagD and flagG false, so
                                        // ancestors get J and DJOB "ALL"; nesting is requested but
                                        // cannot happen without a store.
                                        if (parentFe != null) {
                                            if (path.length() > 0)
                                                writeFileEntryFull(writer, basePath, parentFe, encrypted, recursive,
                                                                   false, false, isCrypted, jobName, fallbackFileStore,
                                                                   matchedItems, candidateFiles, rootPrefix, flagG,
                                                                   decryptFlag, deltaMode);
                                            else
                                                writeFileEntryFull(writer, basePath, parentFe, encrypted, recursive,
                                                                   false, false, isCrypted, emptyPrefix,
                                                                   fallbackFileStore, matchedItems, candidateFiles,
                                                                   rootPrefix, flagG, decryptFlag, deltaMode);
                                        }
                                    }
                                    // Set only when the file had a parent, as in the by-job
                                    // listing.
                                    parentsListed = true;
                                }
                            }

                            // Narrowing isCrypted here also affects later siblings and deeper
                            // directories of this listing.
                            if (f.isDeltaFile() || f.isLink2Delta())
                                isCrypted &= isAllEncrypted(f);
                            // Same choice as in restoreTreeByJob: a direct write while isCrypted
                            // holds or for non-delta files, a chain otherwise.
                            if (isCrypted || (!f.isDeltaFile() && !f.isLink2Delta()))
                                // resolve the link before writing, it updates the hashed path reference
                                {
                                    String oldPath = f.getHashedPath();
                                    String oldName = f.getHashedName();
                                    resolveLink(f);
                                    // Below a followed link a fresh list is passed, so this
                                    // entry's target can be nested even if it was nested
                                    // elsewhere; at the top the shared matchedItems keeps each
                                    // target to one nesting. Nesting is requested here through
                                    // flagG whatever restoreLinkTargets says.
                                    if (path.length() > 0)
                                        writeFileEntryFull(writer, basePath, f, encrypted, recursive, false, false,
                                                           isCrypted, jobName, fileStore, new ArrayList(),
                                                           getJobList(fileStore), bJobName, flagG, decryptFlag,
                                                           deltaMode);
                                    else
                                        writeFileEntryFull(writer, basePath, f, encrypted, recursive, false, false,
                                                           isCrypted, "", fileStore, matchedItems,
                                                           getJobList(fileStore), bJobName, flagG, decryptFlag,
                                                           deltaMode);

                                    f.setHashedPath(oldPath);
                                    f.setHashedName(oldName);

                                } else {
                                if (path.length() > 0)
                                    restoreFile(f, encrypted, recursive, jobName, decryptFlag);
                                else
                                    restoreFile(f, encrypted, recursive, "", decryptFlag);
                            }

                        }
                    }
                }
            } // while
        } finally {
        }
    }

    /**
     * restore a single file
     */
    protected void restoreFile(FileEntry found, boolean encrypted, boolean recursive, String altPath, boolean decryptFlag)
                    throws IOException {
        // The found entry always heads the list; collectChain appends the older pieces it depends
        // on, and restoreChain picks the pieces to write. altPath is the mapped directory used as
        // path prefix, empty at the top.
        ArrayList backupList = new ArrayList(50);
        backupList.add(found);
        collectChain(backupList, found, found.getFullPath(), found.getBackupJob());
        restoreChain(backupList, encrypted, recursive, altPath, decryptFlag);
    }

    /**
     * Traverse the delta chain and build a list of the relevant backup files.
     * 
     * @param backupList
     *            Arraylist of FileEntry
     * @param inbkup
     *            file in backup job.
     * @param relativePath
     *            String represents relative pathname.
     * @param inBkupJob
     *            Backup job where the inbkup is located.
     */
    public void collectChain(ArrayList backupList, FileEntry inbkup, String relativePath, String inBkupJob) throws BfsException {
        // include all deleted and current versions
        Collection result = fileStore.listFiles(inbkup.getParent(), new FileSelectionFilter(), 0L, -1L, relativePath,
                                                false, "", "", true).getEntries();

        // Lists every version of the file in its parent directory and picks, in listing order,
        // versions from older jobs that the entry needs, recursing where a link points at a delta
        // stored elsewhere. The flag is true when any listed version is a full backup or a link to
        // one; when it is false, links to deltas are followed instead of being taken as plain
        // deltas.
        boolean fullDeleted = hasFullBackup(new ArrayList(result));

        for (Iterator i = result.iterator(); i.hasNext();) {
            FileEntry node = (FileEntry) i.next();
            // Only versions of the same path count, and checksum and link-checksum files are
            // ignored.
            if (!relativePath.equals(node.getFullPath()) || node.isChecksumPairFile() || node.isLinkChecksumFile())
                continue;
            // With no full backup in this listing, a link to a delta means the chain lives where
            // the link points: the scan recurses from the link target and stops.
            if (node.isLink2Delta() && !fullDeleted) {
                // link delta - follow the link and trace the target
                FileEntry targetNode = fileStore.getLinkTarget(node.getTarget());
                collectChain(backupList, targetNode, targetNode.getFullPath(), targetNode.getBackupJob());
                break;
            }

            // Versions from the same or a newer job than inBkupJob are skipped, so the chain only
            // moves to older jobs; on the first step from a link to an incremental delta, versions
            // outside that link's full backup job are skipped too.
            if (inBkupJob.compareTo(node.getBackupJob()) <= 0
                || (backupList.size() == 1 && inbkup.isLink2IncDelta()
                    && !inbkup.getFullBackupJob().equals(node.getBackupJob())))
                continue;

            // A differential ("D") version needs only its own full backup: both are added when no
            // link in the list already stands for them, and the scan carries on only while the
            // list still lacks a full backup.
            if ("D".equals(node.getType())) {
                // handle chain
                if (!containsLinkTo(node, backupList))
                    backupList.add(node);

                // add the full backup entry if one exist
                FileEntry full = findFullBackup(node.getFullBackupJob(), relativePath, result);
                if (full != null && !containsLinkTo(full, backupList))
                    backupList.add(full);
                if (!hasFullBackup(backupList))
                    continue;
            } else if (!node.isFullBackupFile() && !node.isLink2Full()) {
                // A plain incremental delta, or any link to a delta when the listing holds a full,
                // is added and the scan moves on to the next older version.
                if (!node.isLink2Delta() || fullDeleted) {
                    // delta file
                    if (!containsLinkTo(node, backupList))
                        backupList.add(node);
                    continue;
                }
                if (!containsLinkTo(node, backupList))
                    backupList.add(node);
                FileEntry targetNode = fileStore.getLinkTarget(node.getTarget());
                collectChain(backupList, targetNode, targetNode.getFullPath(), targetNode.getBackupJob());
            } else {
                // full backup
                if (inbkup.isIncDeltaFile() && node.getInBackupJob().compareTo(inbkup.getInBackupJob()) < 0)
                    continue;
                if (!containsLinkTo(node, backupList))
                    backupList.add(node);
            }
            // The scan stops after a differential whose full is in the list, after a full backup,
            // or after following a link.
            break;
        }
    }

    /**
     * True as soon as one entry is a full backup or a link to one; an empty list gives false.
     */
    public static boolean hasFullBackup(ArrayList backupList) {
        boolean fullBackup = false;
        FileEntry node2;
        for (Iterator j = backupList.iterator(); j.hasNext();) {
            node2 = (FileEntry) j.next();
            if (node2.isFullBackupFile() || node2.isLink2Full()) {
                fullBackup = true;
                break;
            }
        }
        return fullBackup;
    }

    /**
     * True when a link file in the list already points at node, meaning its parsed source id,
     * target id, decoded path and suffix equal node's in-backup job, backup job, full path and
     * type.
     */
    private static boolean containsLinkTo(FileEntry node, ArrayList backupList) {
        for (Iterator iter = backupList.iterator(); iter.hasNext();) {
            FileEntry node2 = (FileEntry) iter.next();
            // Links are compared only when node's reverse link is not the empty string.
            if (node2.isLinkFile() && !"".equals(node.getReverseLink())) {
                String linkName = node2.getTarget();
                try {
                    BackupLink backupLink = BackupLink.parseLink(linkName);
                    String fromJob = backupLink.getSourceId();
                    String toJob = backupLink.getTargetId();
                    String relativePath = backupLink.getDecodedPath();
                    String suffix = backupLink.getSuffix();

                    if (fromJob.equals(node.getInBackupJob()) && toJob.equals(node.getBackupJob())
                        && relativePath.equals(node.getFullPath()) && suffix.equals(node.getType())) {
                        return true;
                    }

                } catch (BfsException e) {
                    // The first link that fails to parse ends the whole check with false, leaving
                    // later links unexamined.
                    return false;
                }

            }
        }

        return false;
    }

    /**
     * find the corresponding full backup file
     */
    private static FileEntry findFullBackup(String backupJob, String relativePath, Collection result) {
        // Linear scan of the listing for a full backup, or link to one, of the same path whose
        // full backup job equals backupJob; null when none matches.
        FileEntry node = null;
        // locate the actual node, so this is a linear search
        for (Iterator i = result.iterator(); i.hasNext();) {
            node = (FileEntry) i.next();
            if (relativePath.equals(node.getFullPath())
                && (node.isFullBackupFile() || node.isLink2Full())
                && backupJob.equals(node.getFullBackupJob()))
                return (node);
        }
        return (null);
    }

    /**
     * Reduces the collected list to what is written. A full first entry is written alone; a
     * differential, or link to one, is paired with the first full in the list; an incremental is
     * followed through each entry whose backup job equals the previous entry's full backup job. A
     * missing full, or a lone incremental, writes an <ERROR> element and no entry.
     */
    private void restoreChain(ArrayList backupList, boolean encrypted, boolean recursive, String altPath,
                              boolean decryptFlag) throws IOException {
        FileEntry inbkup;
        FileEntry full;
        ArrayList list = new ArrayList(5);
        Iterator j = backupList.iterator();
        if (j.hasNext()) {
            inbkup = (FileEntry) j.next();
            if (inbkup.isFullBackupFile() || inbkup.isLink2Full()) {
                list.add(inbkup);
            } else {
                if ("D".equals(inbkup.getType()) || inbkup.isLink2DiffDelta()) {
                    // add first full if one exist
                    full = findFirstFull(backupList);
                    if (null == full) {
                        writeNoFullBackupError(writer, inbkup);
                        return;
                    } else {
                        list.add(inbkup);
                        list.add(full);
                    }
                } else {
                    // Example with jobs J1 < J2 < J3: a list [I3 in J3 with full job J2, I2 in J2
                    // with full job J1, F1 in J1] becomes [I3, I2, F1], because one pass in list
                    // order finds I2 by J2 and then F1 by J1; the pass relies on the newest-first
                    // order collectChain produces.
                    if (j.hasNext()) {
                        list.add(inbkup);
                        FileEntry nextBkup;
                        for (Iterator k = backupList.iterator(); k.hasNext();) {
                            nextBkup = (FileEntry) k.next();
                            if (nextBkup.getBackupJob().equals(inbkup.getFullBackupJob())) {
                                list.add(nextBkup);
                                inbkup = nextBkup;
                            }
                        }
                    } else {
                        writeNoFullBackupError(writer, inbkup);
                        return;
                    }
                }
            }
        }

        // The chain is written with basePath as the event text, like every other entry of the
        // instance.
        writeChain(basePath, writer, list, encrypted, recursive, altPath, decryptFlag);

    }

    /**
     * this is called with a list of corresponding delta/full files arranged with the latest first, full the last
     */
    private void writeChain(String jobName, Writer writer, ArrayList list, boolean encrypted, boolean recursive,
                            String altPath, boolean decryptFlag) throws IOException {
        // Each element is written with the element after it as its partner; the last one is paired
        // with a copy of the first relabelled as job "Dummy", type "F", crypto "Dummy" and size 0.
        // For [I3, I2, F1] this writes I3 with I2, I2 with F1 and F1 with the dummy.
        FileEntry deltaFile;
        FileEntry nextEntry;
        // The list must be non-empty because its first element is copied; restoreFile always
        // starts restoreChain with at least the found entry.
        FileEntry dummyFull = new FileEntry((FileEntry) list.get(0));
        dummyFull.setBackupJob("Dummy");
        dummyFull.setType("F");
        dummyFull.setCrypto("Dummy");
        dummyFull.setFileSize(0L);
        int listSize = list.size();
        for (int i = 0; i < listSize; i++) {
            deltaFile = (FileEntry) list.get(i);
            nextEntry = getNextEntry(list, i);
            if (null == nextEntry) {
                String oldPath = deltaFile.getHashedPath();
                String oldName = deltaFile.getHashedName();

                // Hashed path and name are swapped to the link target's for the write and put back
                // afterwards, as for direct writes.
                resolveLink(deltaFile);
                // flagH is false, so chain entries carry no file system object target fields and
                // decryptFlag has no effect.
                writeDeltaEntryDetailed(writer, jobName, deltaFile, dummyFull, encrypted, recursive, altPath, flagH,
                                        decryptFlag);

                deltaFile.setHashedPath(oldPath);
                deltaFile.setHashedName(oldName);

                return;
            }

            String oldPath = deltaFile.getHashedPath();
            String oldName = deltaFile.getHashedName();

            resolveLink(deltaFile);

            writeDeltaEntryDetailed(writer, jobName, deltaFile, nextEntry, encrypted, recursive, altPath, flagH,
                                    decryptFlag);

            deltaFile.setHashedPath(oldPath);
            deltaFile.setHashedName(oldName);

        }
    }

    /**
     * get the next entry in the list (for delta chain)
     */
    private FileEntry getNextEntry(ArrayList backupList, int index) {
        // Returns null for the last index, which writeChain takes as the end of the chain.
        int nextIndex = index + 1;
        FileEntry nextEntry;
        if (backupList.size() > nextIndex) {
            nextEntry = (FileEntry) backupList.get(nextIndex);
            return (nextEntry);
        }
        return (null);
    }

    /**
     * find the first full file in the list
     */
    public static FileEntry findFirstFull(ArrayList result) {
        // First full backup or link to one in list order; null when none.
        FileEntry node;
        for (Iterator i = result.iterator(); i.hasNext();) {
            node = (FileEntry) i.next();
            if (node.isFullBackupFile() || node.isLink2Full()) {
                return (node);
            }
        }
        return (null);
    }

    /**
     * Matches one entry against all include strings, then all exclude strings, and returns the
     * shared result with matched, the mapped-path flag and the own-path flag. jobName here is the
     * mapped path, empty at the top. Within each loop a longer, more specific path overrides a
     * shorter one, and an exclude overrides only an include shorter than itself.
     */
    private MatchResult matchFile(FileEntry f, String jobName, List includeList, List excludeList) throws BfsException {
        boolean matched = false;
        boolean item_mapped = false;
        boolean mapped_item_mapped = false;

        String path = f.getFullPath();
        String type = f.getType();
        String job = f.getBackupJob();
        String inBackupJob = f.getInBackupJob();
        String includePath = "";
        String mappedIncludePath = "";

        // Each include is decoded from its end: an optional "-1", "Current" or job-name tail; then
        // a type of two characters (LC or LD) or one; then an in-backup tail ("Current", "ALL" or
        // a job name); then a job tail ("ALL" or a job name). What remains is the path.
        for (int i = 0; i < includeList.size(); ++i) {
            String includeStr = (String) includeList.get(i);
            String entryType = "";
            String inBackup = "";
            String ijob = "";
            String matchCurrent = "";

            boolean ibuildAll = false;
            if (includeStr.length() > 0) {
                String prefix;
                // "-1" carries no job; a "Current" or job-name tail is kept in matchCurrent for
                // the build-all directory check below.
                if (includeStr.endsWith("-1")) {
                    prefix = includeStr.substring(0, includeStr.length() - 2);
                } else if (includeStr.endsWith("Current")) {
                    matchCurrent = "Current";
                    prefix = includeStr.substring(0, includeStr.length() - "Current".length());
                } else {
                    matchCurrent = includeStr.substring(includeStr.length() - BackupEventSource.JOB_NAME_LENGTH);
                    prefix = includeStr.substring(0, includeStr.length() - BackupEventSource.JOB_NAME_LENGTH);
                }
                entryType = prefix.substring(prefix.length() - 2);
                if ("LC".equals(entryType) || "LD".equals(entryType)) {
                    includeStr = prefix.substring(0, prefix.length() - 2);
                } else {
                    entryType = prefix.substring(prefix.length() - 1);
                    includeStr = prefix.substring(0, prefix.length() - 1);
                }
            }

            // Either of these two steps may mark the include build-all instead of reading a job,
            // which later skips the store lookup.
            if (includeStr.endsWith("Current")) {
                inBackup = includeStr.substring(includeStr.length() - BackupEventSource.CURRENT_JOB_NAME_LENGTH);
                includeStr = includeStr.substring(0, includeStr.length() - BackupEventSource.CURRENT_JOB_NAME_LENGTH);
            } else if (includeStr.endsWith("ALL")) {
                includeStr = includeStr.substring(0, includeStr.length() - BackupEventSource.ALL_JOB_NAME_LENGTH);
                ibuildAll = true;
            } else if (includeStr.length() >= BackupEventSource.JOB_NAME_LENGTH) {
                inBackup = includeStr.substring(includeStr.length() - BackupEventSource.JOB_NAME_LENGTH);
                includeStr = includeStr.substring(0, includeStr.length() - BackupEventSource.JOB_NAME_LENGTH);
            }

            if (includeStr.endsWith("ALL")) {
                includeStr = includeStr.substring(0, includeStr.length() - BackupEventSource.ALL_JOB_NAME_LENGTH);
                ibuildAll = true;
            } else if (includeStr.length() >= BackupEventSource.JOB_NAME_LENGTH) {
                ijob = includeStr.substring(includeStr.length() - BackupEventSource.JOB_NAME_LENGTH);
                includeStr = includeStr.substring(0, includeStr.length() - BackupEventSource.JOB_NAME_LENGTH);
            }

            // An include that reduces to an empty path ends the whole match and returns the shared
            // result as the previous call left it.
            if ("".equals(includeStr)) {
                return matchResult;
            }

            // Unless build-all, the include is checked against the store: at the top its real type
            // replaces the decoded one, while below a followed link the entry's own path is looked
            // up and the result ignored. A lock exception turns the type into "LC" for C or CD and
            // "LD" otherwise, and matching continues.
            if (ibuildAll == false) {
                try {
                    if (jobName.length() > 0) {
                        // no substitution here
                        fileStore.lookupFile(inBackup, path, entryType, ijob);
                    } else {
                        entryType = fileStore.lookupFile(inBackup, includeStr, entryType, ijob).getType();
                    }
                } catch (BfsLockException ex) {
                    if ("C".equals(entryType) || "CD".equals(entryType))
                        entryType = "LC";
                    else
                        entryType = "LD";
                    // but continue
                }
            }
            // A build-all include with a job tail matches a directory of the same path only when
            // the directory's in-backup job equals that tail; otherwise the include is skipped.
            if (ibuildAll && f.isDir() && matchCurrent.length() > 0) {
                if (f.getFullPath().equals(includeStr) && !f.getInBackupJob().equals(matchCurrent)) {
                    continue; // only if does match
                }
            }

            if (typeMatches(entryType, type)) {
                if ((ijob.equals("") || job.equals(ijob)) && includeStr.equals(path)
                    && (inBackup.equals("") || inBackupJob.equals(inBackup))) {
                    includePath = includeStr;
                    matched = true;
                    item_mapped = true;
                }
                if (jobName.length() > 0 && (ijob.equals("") || job.equals(ijob)) && includeStr.equals(jobName)
                    && (inBackup.equals("") || inBackupJob.equals(inBackup))) {
                    mappedIncludePath = includeStr;
                    matched = true;
                    mapped_item_mapped = true;
                }
            } else if ("T".equals(entryType) && (f.isDir() || path.length() > includeStr.length())) {
                if (path.startsWith(includeStr) && path.length() >= includeStr.length()
                    && includePath.length() < includeStr.length()) {
                    // Walking up with FileOps.getParentPath rejects false prefixes: "C:\docs2"
                    // starts with "C:\docs", but none of its ancestors equals it.
                    String tempOldPath = path;
                    while (tempOldPath != null) {
                        if (tempOldPath.equals(includeStr)) {
                            includePath = includeStr;
                            matched = true;
                            item_mapped = true;
                            break;
                        }

                        tempOldPath = FileOps.getParentPath(tempOldPath);
                    }
                    // Once the own path passed the prefix test for this include, the mapped path
                    // is not tested against it.
                    continue;
                }
                // also if the mapped path matches
                if (jobName.length() > 0 && (f.isDir() || jobName.length() > includeStr.length())
                    && jobName.startsWith(includeStr) && jobName.length() >= includeStr.length()
                    && mappedIncludePath.length() < includeStr.length()) {
                    for (String tempPath = jobName; tempPath != null; tempPath = FileOps.getParentPath(tempPath)) {
                        if (tempPath.equals(includeStr)) {
                            mappedIncludePath = includeStr;
                            matched = true;
                            mapped_item_mapped = true;
                            break;
                        }
                    }
                }
            }

        }

        // Excludes are decoded the same way, except that the job tails are taken only when more
        // than JOB_NAME_LENGTH characters remain rather than at least that many.
        for (int i = 0; i < excludeList.size(); ++i) {
            String excludeStr = (String) excludeList.get(i);
            String excludeJob = "";
            String excludeInJob = "";
            String entryType = "";
            String matchCurrent = "";

            boolean ibuildAll = false;
            if (excludeStr.length() > 0) {
                String prefix;
                if (excludeStr.endsWith("-1")) {
                    prefix = excludeStr.substring(0, excludeStr.length() - 2);
                } else if (excludeStr.endsWith("Current")) {
                    matchCurrent = "Current";
                    prefix = excludeStr.substring(0, excludeStr.length() - "Current".length());
                } else {
                    matchCurrent = excludeStr.substring(excludeStr.length() - BackupEventSource.JOB_NAME_LENGTH);
                    prefix = excludeStr.substring(0, excludeStr.length() - BackupEventSource.JOB_NAME_LENGTH);
                }
                entryType = prefix.substring(prefix.length() - 2);
                if ("LC".equals(entryType) || "LD".equals(entryType)) {
                    excludeStr = prefix.substring(0, prefix.length() - 2);
                } else {
                    entryType = prefix.substring(prefix.length() - 1);
                    excludeStr = prefix.substring(0, prefix.length() - 1);
                }
            }

            if (excludeStr.endsWith("Current")) {
                excludeInJob = excludeStr.substring(excludeStr.length() - BackupEventSource.CURRENT_JOB_NAME_LENGTH);
                excludeStr = excludeStr.substring(0, excludeStr.length() - BackupEventSource.CURRENT_JOB_NAME_LENGTH);
            } else if (excludeStr.endsWith("ALL")) {
                excludeStr = excludeStr.substring(0, excludeStr.length() - BackupEventSource.ALL_JOB_NAME_LENGTH);
                ibuildAll = true;
            } else if (excludeStr.length() > BackupEventSource.JOB_NAME_LENGTH) {
                excludeInJob = excludeStr.substring(excludeStr.length() - BackupEventSource.JOB_NAME_LENGTH);
                excludeStr = excludeStr.substring(0, excludeStr.length() - BackupEventSource.JOB_NAME_LENGTH);
            }

            if (excludeStr.endsWith("ALL")) {
                excludeStr = excludeStr.substring(0, excludeStr.length() - BackupEventSource.ALL_JOB_NAME_LENGTH);
                ibuildAll = true;
            } else if (excludeStr.length() > BackupEventSource.JOB_NAME_LENGTH) {
                excludeJob = excludeStr.substring(excludeStr.length() - BackupEventSource.JOB_NAME_LENGTH);
                excludeStr = excludeStr.substring(0, excludeStr.length() - BackupEventSource.JOB_NAME_LENGTH);
            }

            // Unlike includes, the exclude lookup always uses the decoded path, and only a lock
            // exception changes its type.
            if (ibuildAll == false) {
                try {
                    fileStore.lookupFile(excludeInJob, excludeStr, entryType, excludeJob);
                } catch (BfsLockException ex) {
                    if ("C".equals(entryType) || "CD".equals(entryType))
                        entryType = "LC";
                    else
                        entryType = "LD";
                    // but continue
                }
            }
            if (ibuildAll && f.isDir() && matchCurrent.length() > 0) {
                if (f.getFullPath().equals(excludeStr) && !f.getInBackupJob().equals(matchCurrent)) {
                    continue; // only if does match
                }
            }
            // An exclude applies when it is build-all, or when its in-backup job equals the
            // entry's and, on an exact path, a non-tree exclude has the entry's type and a delta,
            // incremental or link-delta exclude has the entry's job. Excludes on other paths pass
            // these checks and are decided by the path tests below.
            boolean notDir = !"T".equals(type) && !"T".equals(entryType);
            boolean pathEquals = excludeStr.equals(path);
            if (jobName.length() > 0)
                pathEquals |= excludeStr.equals(jobName);
            boolean typeEquals = entryType.equals(type);
            boolean jobEquals = excludeJob.equals(job);
            boolean inJobEquals = excludeInJob.equals(inBackupJob);
            boolean bothDelta = "D".equals(entryType) && "D".equals(type);
            boolean bothInc = "I".equals(entryType) && "I".equals(type);
            boolean bothLinkDelta = "LD".equals(entryType) && "LD".equals(type);
            if (ibuildAll
                || inJobEquals && (!notDir || !pathEquals || typeEquals) && (!bothDelta || jobEquals || !pathEquals)
                   && (!bothInc || jobEquals || !pathEquals) && (!bothLinkDelta || jobEquals || !pathEquals)) {
                // With include tree "C:\a" and exclude tree "C:\a\b", the entry "C:\a\b\c" ends
                // unmatched; with include "C:\a\b" and exclude "C:\a" it stays matched, because
                // the exclude is not longer than the include.
                if (path.startsWith(excludeStr) && path.length() >= excludeStr.length()
                    && includePath.length() < excludeStr.length()) {
                    String tempOldPath = path;
                    while (tempOldPath != null) {
                        if (tempOldPath.equals(excludeStr)) {
                            includePath = excludeStr;
                            matched = false;
                            item_mapped = false;
                            break;
                        }

                        tempOldPath = FileOps.getParentPath(tempOldPath);
                    }
                    continue;
                }
                if (jobName.length() > 0 && jobName.startsWith(excludeStr) && jobName.length() >= excludeStr.length()
                    && mappedIncludePath.length() < excludeStr.length()) {
                    for (String tempPath = jobName; tempPath != null; tempPath = FileOps.getParentPath(tempPath)) {
                        if (tempPath.equals(excludeStr)) {
                            mappedIncludePath = excludeStr;
                            matched = false;
                            mapped_item_mapped = false;
                            break;
                        }
                    }
                }
            }

        } // for exclude

        // Argument order decides the slots: matched becomes included, the mapped flag becomes
        // partial, and the own-path flag becomes excluded.
        return setMatchResult(matched, mapped_item_mapped, item_mapped);
    }

    private boolean typeMatches(String type, String type2) {
        boolean file_cond = "F".equals(type) && "F".equals(type2);
        boolean dir_cond = "D".equals(type) && "D".equals(type2);
        boolean inc_cond = "I".equals(type) && "I".equals(type2);
        boolean link_cond = "LD".equals(type) && "LD".equals(type2);

        return (file_cond || dir_cond || inc_cond || link_cond);
    }

    /**
     * Returns true when some include path, or failing that some exclude path, lies strictly below
     * the entry's path or below the mapped path jobName; walking up makes "C:\a\b" cover "C:\a"
     * but not "C:\ab". An include that reduces to an empty path returns false at once, before
     * later strings are tried.
     */
    private boolean isFileCovered(FileEntry f, String jobName, List includeList, List excludeList) throws BfsException {
        String path = f.getFullPath();
        for (int i = 0; i < includeList.size(); ++i) {
            String includeStr = (String) includeList.get(i);
            String ijob = "";
            String inBackup = "";
            String entryType = "";

            boolean ibuildAll = false;
            // Includes are decoded as in matchFile; the store lookup only probes the string, and
            // neither its result nor a changed type feeds the path tests.
            if (includeStr.length() > 0) {
                String tempStr;
                if (includeStr.endsWith("-1")) {
                    tempStr = includeStr.substring(0, includeStr.length() - 2);
                } else if (includeStr.endsWith("Current")) {
                    tempStr = includeStr.substring(0, includeStr.length() - "Current".length());
                } else {
                    tempStr = includeStr.substring(0, includeStr.length() - BackupEventSource.JOB_NAME_LENGTH);
                }

                entryType = tempStr.substring(tempStr.length() - 2);
                if ("LC".equals(entryType) || "LD".equals(entryType)) {
                    includeStr = tempStr.substring(0, tempStr.length() - 2);
                } else {
                    entryType = tempStr.substring(tempStr.length() - 1);
                    includeStr = tempStr.substring(0, tempStr.length() - 1);
                }
            }

            if (includeStr.endsWith("Current")) {
                inBackup = includeStr.substring(includeStr.length() - BackupEventSource.CURRENT_JOB_NAME_LENGTH);
                includeStr = includeStr.substring(0, includeStr.length() - BackupEventSource.CURRENT_JOB_NAME_LENGTH);
            } else if (includeStr.endsWith("ALL")) {
                includeStr = includeStr.substring(0, includeStr.length() - BackupEventSource.ALL_JOB_NAME_LENGTH);
                ibuildAll = true;
            } else if (includeStr.length() >= BackupEventSource.JOB_NAME_LENGTH) {
                inBackup = includeStr.substring(includeStr.length() - BackupEventSource.JOB_NAME_LENGTH);
                includeStr = includeStr.substring(0, includeStr.length() - BackupEventSource.JOB_NAME_LENGTH);
            }

            if (includeStr.endsWith("ALL")) {
                includeStr = includeStr.substring(0, includeStr.length() - BackupEventSource.ALL_JOB_NAME_LENGTH);
                ibuildAll = true;
            } else if (includeStr.length() >= BackupEventSource.JOB_NAME_LENGTH) {
                ijob = includeStr.substring(includeStr.length() - BackupEventSource.JOB_NAME_LENGTH);
                includeStr = includeStr.substring(0, includeStr.length() - BackupEventSource.JOB_NAME_LENGTH);
            }

            if ("".equals(includeStr)) {
                return false;
            }

            if (ibuildAll == false) {
                try {
                    fileStore.lookupFile(inBackup, includeStr, entryType, ijob);
                } catch (BfsLockException ex) {
                    if ("C".equals(entryType) || "CD".equals(entryType)) {
                        entryType = "LC";
                    } else {
                        entryType = "LD";
                    }
                    // but continue
                }
            }

            if (includeStr.startsWith(path) && includeStr.length() > path.length()) {
                for (String tempPath = includeStr; tempPath != null; tempPath = FileOps.getParentPath(tempPath)) {
                    if (tempPath.equals(path)) {
                        return true;
                    }
                }
            } else if (jobName.length() > 0 && includeStr.startsWith(jobName)
                       && includeStr.length() > jobName.length()) {
                for (String tempPath = includeStr; tempPath != null; tempPath = FileOps.getParentPath(tempPath)) {
                    if (tempPath.equals(jobName)) {
                        return true;
                    }
                }
            }
        }

        // filter out excluded files and folders by a comparing exclude filter with file path
        for (int i = 0; i < excludeList.size(); ++i) {
            // Excludes here are decoded from the type character, then two job or "ALL" tails,
            // without the first tail step used for includes.
            String excludeStr = (String) excludeList.get(i);
            if (excludeStr.length() > 0) {
                String entryType = excludeStr.substring(excludeStr.length() - 2);
                if ("LC".equals(entryType) || "LD".equals(entryType)) {
                    excludeStr = excludeStr.substring(0, excludeStr.length() - 2);
                } else {
                    entryType = excludeStr.substring(excludeStr.length() - 1);
                    excludeStr = excludeStr.substring(0, excludeStr.length() - 1);
                }
            }

            if (excludeStr.endsWith("Current")) {
                excludeStr = excludeStr.substring(0, excludeStr.length() - BackupEventSource.CURRENT_JOB_NAME_LENGTH);
            } else if (excludeStr.endsWith("ALL")) {
                excludeStr = excludeStr.substring(0, excludeStr.length() - BackupEventSource.ALL_JOB_NAME_LENGTH);
            } else if (excludeStr.length() > BackupEventSource.JOB_NAME_LENGTH) {
                excludeStr = excludeStr.substring(0, excludeStr.length() - BackupEventSource.JOB_NAME_LENGTH);
            }

            if (excludeStr.endsWith("ALL")) {
                excludeStr = excludeStr.substring(0, excludeStr.length() - BackupEventSource.ALL_JOB_NAME_LENGTH);
            } else if (excludeStr.length() > BackupEventSource.JOB_NAME_LENGTH) {
                excludeStr = excludeStr.substring(0, excludeStr.length() - BackupEventSource.JOB_NAME_LENGTH);
            }

            // An exclude below a directory also counts as cover, so the directory is entered and
            // the excluded part is filtered when its own entries are matched.
            if (excludeStr.startsWith(path) && excludeStr.length() > path.length()) {
                for (String tempPath = excludeStr; tempPath != null; tempPath = FileOps.getParentPath(tempPath)) {
                    if (tempPath.equals(path)) {
                        return true;
                    }
                }
            } else if (jobName.length() > 0 && excludeStr.startsWith(jobName)
                       && excludeStr.length() > jobName.length()) {
                for (String tempPath = excludeStr; tempPath != null; tempPath = FileOps.getParentPath(tempPath)) {
                    if (tempPath.equals(jobName)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private MatchResult matchFileByPath(FileEntry f, String altPath, List includeList, List excludeList) {
        // Delegates with the entry's full path as the store path.
        return matchPath(f.getFullPath(), altPath, includeList, excludeList);
    }

    /**
     * Path-only matching used by restoreTreeByJob and for link-target ancestors: types and jobs
     * are stripped but never compared, and the store is not queried. The real path and the mapped
     * altPath are matched separately, each keeping the longest include or exclude that is the path
     * or one of its ancestors.
     */
    private MatchResult matchPath(String path, String altPath, List includeList, List excludeList) {
        boolean matched = false;
        boolean item_mapped = false;
        boolean mapped_item_mapped = false;

        String includePath = "";
        String mappedIncludePath = "";

        // look for the path in both include list and exclude list by comparing
        // its parent's path if the file path is not in the list
        for (int i = 0; i < includeList.size(); ++i) {
            String includeStr = (String) includeList.get(i);
            // Decoding order: a type of two characters (LC or LD) or one, then "Current", "ALL" or
            // a 19-character job, then "ALL" or a 19-character job. For example "C:\docs" followed
            // by two 19-character jobs and "T" reduces to "C:\docs".
            if (includeStr.length() > 0) {
                String tempStr = includeStr.substring(includeStr.length() - 2);
                if ("LC".equals(tempStr) || "LD".equals(tempStr)) {
                    tempStr = includeStr.substring(0, includeStr.length() - 2);
                    includeStr = tempStr;
                } else {
                    tempStr = includeStr.substring(includeStr.length() - 1);
                    includeStr = includeStr.substring(0, includeStr.length() - 1);
                }
            }

            if (includeStr.endsWith("Current")) {
                includeStr = includeStr.substring(0, includeStr.length() - currentLength);
            } else if (includeStr.endsWith("ALL")) {
                includeStr = includeStr.substring(0, includeStr.length() - BackupEventSource.ALL_JOB_NAME_LENGTH);
            } else if (includeStr.length() >= dateFormatLength) {
                includeStr = includeStr.substring(0, includeStr.length()
                                                     - dateFormatLength);
            }

            if (includeStr.endsWith("ALL")) {
                includeStr = includeStr.substring(0, includeStr.length() - BackupEventSource.ALL_JOB_NAME_LENGTH);
            } else if (includeStr.length() >= dateFormatLength) {
                includeStr = includeStr.substring(0, includeStr.length()
                                                     - dateFormatLength);
            }

            // An include that reduces to an empty path returns the shared result as the previous
            // call left it.
            if ("".equals(includeStr))
                return matchResult;

            // Example: include "C:\a" matches "C:\a" and "C:\a\b.txt"; a second include "C:\a\b"
            // also matches "C:\a\b\c" and, being longer, replaces "C:\a" as includePath.
            if (path.startsWith(includeStr) && path.length() >= includeStr.length()) {
                if (includePath.length() < includeStr.length()) {
                    String tempOldPath = path;
                    while (tempOldPath != null) {
                        if (tempOldPath.equals(includeStr)) {
                            includePath = includeStr;
                            matched = true;
                            item_mapped = true;
                            break;
                        }

                        tempOldPath = FileOps.getParentPath(tempOldPath);
                    }
                }
            }

            // The mapped path keeps its own longest match in mappedIncludePath, so a match through
            // the link name does not compete with one on the real path.
            if (altPath.length() > 0) {
                if (altPath.startsWith(includeStr) && altPath.length() >= includeStr.length()) {
                    if (mappedIncludePath.length() < includeStr.length()) {
                        String tempOldPath = altPath;
                        while (tempOldPath != null) {
                            if (tempOldPath.equals(includeStr)) {
                                mappedIncludePath = includeStr;
                                matched = true;
                                mapped_item_mapped = true;
                                break;
                            }

                            tempOldPath = FileOps.getParentPath(tempOldPath);
                        }
                    }
                }
            }

        } // for include

        // Excludes decode the same way, except job tails are taken only when more than 19
        // characters remain; an exclude applies only when longer than the path already matched, so
        // include "C:\a\b" survives exclude "C:\a".
        for (int i = 0; i < excludeList.size(); ++i) {
            String excludeStr = (String) excludeList.get(i);
            if (excludeStr.length() > 0) {
                String tempStr = excludeStr.substring(excludeStr.length() - 2);
                if ("LC".equals(tempStr) || "LD".equals(tempStr)) {
                    tempStr = excludeStr.substring(0, excludeStr.length() - 2);
                    excludeStr = tempStr;
                } else {
                    tempStr = excludeStr.substring(excludeStr.length() - 1);
                    excludeStr = excludeStr.substring(0, excludeStr.length() - 1);
                }
            }

            if (excludeStr.endsWith("Current")) {
                excludeStr = excludeStr.substring(0, excludeStr.length() - currentLength);
            } else if (excludeStr.endsWith("ALL")) {
                excludeStr = excludeStr.substring(0, excludeStr.length()
                                                     - BackupEventSource.ALL_JOB_NAME_LENGTH);
            } else if (excludeStr.length() > dateFormatLength) {
                excludeStr = excludeStr.substring(0, excludeStr.length()
                                                     - dateFormatLength);
            }

            if (excludeStr.endsWith("ALL")) {
                excludeStr = excludeStr.substring(0, excludeStr.length() - BackupEventSource.ALL_JOB_NAME_LENGTH);
            } else if (excludeStr.length() > dateFormatLength) {
                excludeStr = excludeStr.substring(0, excludeStr.length()
                                                     - dateFormatLength);
            }

            if (path.startsWith(excludeStr) && path.length() >= excludeStr.length()) {
                if (includePath.length() < excludeStr.length()) {
                    String tempOldPath = path;
                    while (tempOldPath != null) {
                        if (tempOldPath.equals(excludeStr)) {
                            includePath = excludeStr;
                            matched = false;
                            item_mapped = false;
                            break;
                        }

                        tempOldPath = FileOps.getParentPath(tempOldPath);
                    }
                }
            }

            if (altPath.length() > 0) {
                if (altPath.startsWith(excludeStr) && altPath.length() >= excludeStr.length()) {
                    if (mappedIncludePath.length() < excludeStr.length()) {
                        String tempOldPath = altPath;
                        while (tempOldPath != null) {
                            if (tempOldPath.equals(excludeStr)) {
                                mappedIncludePath = excludeStr;
                                matched = false;
                                mapped_item_mapped = false;
                                break;
                            }

                            tempOldPath = FileOps.getParentPath(tempOldPath);
                        }
                    }
                }
            }

        } // for exclude

        // The mapped flag lands in the partial slot, which both listings use to skip entries below
        // a followed link.
        return setMatchResult(matched, mapped_item_mapped, item_mapped);
    }

    private boolean isCovered(FileEntry f, String altPath, List includeList, List excludeList) {
        // Delegates with the entry's full path.
        return isPathCovered(f.getFullPath(), altPath, includeList, excludeList);
    }

    /**
     * True when some include path, or else some exclude path, lies strictly below path or below
     * altPath, checked by walking up from that include or exclude; decoding matches matchPath, and
     * an include that reduces to empty returns false at once.
     */
    private boolean isPathCovered(String path, String altPath, List includeList, List excludeList) {
        for (int i = 0; i < includeList.size(); ++i) {
            String includeStr = (String) includeList.get(i);
            if (includeStr.length() > 0) {
                String tempStr = includeStr.substring(includeStr.length() - 2);
                if ("LC".equals(tempStr) || "LD".equals(tempStr)) {
                    tempStr = includeStr.substring(0, includeStr.length() - 2);
                    includeStr = tempStr;
                } else {
                    tempStr = includeStr.substring(includeStr.length() - 1);
                    includeStr = includeStr.substring(0, includeStr.length() - 1);
                }
            }

            if (includeStr.endsWith("Current")) {
                includeStr = includeStr.substring(0, includeStr.length() - currentLength);
            } else if (includeStr.endsWith("ALL")) {
                includeStr = includeStr.substring(0, includeStr.length()
                                                     - BackupEventSource.ALL_JOB_NAME_LENGTH);
            } else if (includeStr.length() >= dateFormatLength) {
                includeStr = includeStr.substring(0, includeStr.length()
                                                     - dateFormatLength);
            }

            if (includeStr.endsWith("ALL")) {
                includeStr = includeStr.substring(0, includeStr.length() - BackupEventSource.ALL_JOB_NAME_LENGTH);
            } else if (includeStr.length() >= dateFormatLength) {
                includeStr = includeStr.substring(0, includeStr.length()
                                                     - dateFormatLength);
            }

            if ("".equals(includeStr))
                return false;

            // Strictly below: an include equal to path does not count, since that case is a match,
            // not cover.
            if (includeStr.startsWith(path) && includeStr.length() > path.length()) {
                String tempOldPath = includeStr;
                while (tempOldPath != null) {
                    if (tempOldPath.equals(path)) {
                        return true;
                    }
                    tempOldPath = FileOps.getParentPath(tempOldPath);
                }
            }

            if (altPath.length() > 0) {
                if (includeStr.startsWith(altPath) && includeStr.length() > altPath.length()) {
                    String tempOldPath = includeStr;
                    while (tempOldPath != null) {
                        if (tempOldPath.equals(altPath)) {
                            return true;
                        }
                        tempOldPath = FileOps.getParentPath(tempOldPath);
                    }
                }
            }

        } // for include

        for (int i = 0; i < excludeList.size(); ++i) {
            String excludeStr = (String) excludeList.get(i);
            if (excludeStr.length() > 0) {
                String tempStr = excludeStr.substring(excludeStr.length() - 2);

                if ("LC".equals(tempStr) || "LD".equals(tempStr)) {
                    tempStr = excludeStr.substring(0, excludeStr.length() - 2);
                    excludeStr = tempStr;
                } else {
                    tempStr = excludeStr.substring(excludeStr.length() - 1);
                    excludeStr = excludeStr.substring(0, excludeStr.length() - 1);
                }
            }

            if (excludeStr.endsWith("Current")) {
                excludeStr = excludeStr.substring(0, excludeStr.length() - currentLength);
            } else if (excludeStr.endsWith("ALL")) {
                excludeStr = excludeStr.substring(0, excludeStr.length()
                                                     - BackupEventSource.ALL_JOB_NAME_LENGTH);
            } else if (excludeStr.length() > dateFormatLength) {
                excludeStr = excludeStr.substring(0, excludeStr.length()
                                                     - dateFormatLength);
            }

            if (excludeStr.endsWith("ALL")) {
                excludeStr = excludeStr.substring(0, excludeStr.length() - BackupEventSource.ALL_JOB_NAME_LENGTH);
            } else if (excludeStr.length() > dateFormatLength) {
                excludeStr = excludeStr.substring(0, excludeStr.length()
                                                     - dateFormatLength);
            }

            if (excludeStr.startsWith(path) && excludeStr.length() > path.length()) {
                String tempOldPath = excludeStr;
                while (tempOldPath != null) {
                    if (tempOldPath.equals(path)) {
                        return true;
                    }
                    tempOldPath = FileOps.getParentPath(tempOldPath);
                }
            }

            if (altPath.length() > 0) {
                if (excludeStr.startsWith(altPath) && excludeStr.length() > altPath.length()) {
                    String tempOldPath = excludeStr;
                    while (tempOldPath != null) {
                        if (tempOldPath.equals(altPath)) {
                            return true;
                        }
                        tempOldPath = FileOps.getParentPath(tempOldPath);
                    }
                }
            }

        } // for exclude

        return false;
    }

    /**
     * Decides whether a delta file's versions in its own in-backup job are all encrypted and form
     * an unbroken chain back to a full backup, and stores the answer in allEncrypted. Versions
     * from other in-backup jobs are ignored.
     */
    private boolean isAllEncrypted(FileEntry f) {
        // reuse the result for the cached full path
        if (cachedPath.equals(f.getFullPath())) {
            return allEncrypted;
        }
        BackupFileResult result = fileStore.listFiles(f.getParent(),
                                                      new FileSelectionFilter(), 0L, -1L, f.getFullPath(), false, "",
                                                      "", true);

        // Starts true and is cleared by the first unencrypted version, a break in the chain, or no
        // full backup at all; an empty listing therefore ends false.
        allEncrypted = true;

        boolean hasFull = false;
        long prevFullJob = -1;
        for (Iterator i = result.getEntries().iterator(); i.hasNext();) {
            FileEntry next = (FileEntry) i.next();
            if (!next.getInBackupJob().equals(f.getInBackupJob()))
                continue;

            if (next.isFullBackupFile() || next.isLink2Full()) {
                hasFull = true;
            }

            // Only versions in the encrypted RAF form count; the first one that is not ends the
            // check.
            if (!next.isEncryptedRaf()) {
                allEncrypted = false;
                break;
            }

            // The first version only seeds the chain. Each later version's backup job must equal
            // the previous version's full backup job: versions in jobs 3, 2 and 1 with full jobs
            // 2, 1 and 1 link up, while a version in job 1 right after one whose full job is 2
            // breaks the chain.
            if (prevFullJob == -1) {
                next.getLongFullBackupJob();
            } else if (next.getLongBackupJob() != prevFullJob) {
                allEncrypted = false;
                if (debugEnabled) {
                    System.out.println("[RestoreXML.getIsAllEncryptedRaf] Delta chain of file " + next.getFile().getPath()
                                       + " is broken.");
                }
                break;
            }
            prevFullJob = next.getLongFullBackupJob();
        }

        // Even an unbroken, fully encrypted chain gives false without a full backup or link to one
        // among the versions checked.
        if (!hasFull) {
            allEncrypted = false;
        }
        return allEncrypted;
    }

    /**
     * writes the start tag
     * <p>
     * <code>
     * <![CDATA[<]]>ROOT<![CDATA[>]]>
     * </code>
     * 
     * @throws IOException
     *             if <tt>writer.write()</tt> throws it.
     */
    public static final void writeRootStart(Writer writer) throws IOException {
        // Debug output goes to standard output and depends only on the property read at class
        // load.
        if (debugEnabled) {
            System.out.println("[RestoreXML.writeStartTag] called");
        }

        writer.write("<ROOT>");
    }

    /**
     * writes the end tag
     * <p>
     * <code>
     * <![CDATA[<]]>/ROOT<![CDATA[>]]>
     * </code>
     * 
     * @throws IOException
     *             if <tt>writer.write()</tt> throws it.
     */
    public static final void writeRootEnd(Writer writer) throws IOException {
        if (debugEnabled) {
            System.out.println("[RestoreXML.writeStartTag] called");
        }

        // execute calls this from finally, so the element is closed after errors too.
        writer.write("</ROOT>");
    }

    /**
     * writes a delta entry together with its full backup file
     */
    public static void writeDeltaEntry(Writer writer, String event, FileEntry f, FileEntry full, boolean flag)
                    throws IOException {
        // Writes with no path or mail encoding, no path prefix and unencoded target paths.
        writeDeltaEntryFull(writer, event, f, full, false, false, "", flag);
    }

    /**
     * writes a delta entry together with its full backup file
     * 
     * @param flagE
     *            for encrypting full path and mail subject
     */
    public static void writeDeltaEntryFull(Writer writer, String event, FileEntry f, FileEntry full, boolean flagE,
                                           boolean flagF, String pathPrefix, boolean flagH) throws IOException {
        // Fixes the target-path encoding flag to false.
        writeDeltaEntryDetailed(writer, event, f, full, flagE, flagF, pathPrefix, flagH, false);
    }

    /**
     * writes a delta entry together with its full backup file
     * 
     * @param flagE
     *            for encrypting full path and mail subject
     * @param flagH
     *            writes the file system object target fields
     * @param flagG
     *            for encrypting the file system object target paths
     */
    public static void writeDeltaEntryDetailed(Writer writer, String event, FileEntry f, FileEntry full, boolean flagE,
                                               boolean flagF, String pathPrefix, boolean flagH, boolean flagG)
                    throws IOException {
        // Writes one self-closing <F> element for a chain piece f and its partner full, whose
        // in-backup job, type, crypto, data size and encrypt key fill B, FT, R, Z and ENCRYPT_KEY.
        String lastModified = f.getLastModified();

        boolean f_isDeleted = f.isDeleted();
        // A value above 19700000000000000 is taken as a packed 17-digit yyyyMMddHHmmssSSS time and
        // converted to epoch milliseconds in the default time zone, or "0" when it does not parse;
        // smaller values, such as 13-digit epoch milliseconds, are written unchanged. A
        // non-numeric value makes parseLong throw NumberFormatException.
        if (Long.parseLong(lastModified) > 19700000000000000L) {
            TimeZone tz = TimeZone.getDefault();
            Date dl = DateFormatter.parse(lastModified, "yyyyMMddHHmmssSSS", Locale.US, tz);
            if (dl != null) {
                lastModified = Long.toString(dl.getTime());
            } else {
                lastModified = "0";
            }
        }

        String curDate = f.getInBackupJob();

        // For files, a logical deletion also marks the entry deleted.
        if (f.isFile()) {
            f_isDeleted = f.isLogicallyDeleted() || f_isDeleted;
        }

        if (debugEnabled) {

            String DN_full = f.getFullPath();

            String msg = "[RestoreXML.writeDeltaFile] FullPath=" + DN_full;
            System.out.println(msg);

        }

        String lastModType = f.getType();
        String appliedType = full.getType();
        // For link files the type letter is the last character of the link target string, so the
        // element shows the linked version's type rather than the link's.
        if (f.isLinkFile()) {
            String target = f.getTarget();
            lastModType = target.substring(target.length() - 1);
        }
        if (full.isLinkFile()) {
            String target = full.getTarget();
            appliedType = target.substring(target.length() - 1);
        }

        writer.write("<F");

        writer.write(buildAttr("E", event)); // event

        String job = curDate;
        writer.write(buildAttr("J", job));

        writer.write(buildBoolAttr("D", f_isDeleted));

        // With a prefix, the name goes under the prefix using the separator of the entry's own
        // path; prefix "C:\lnk" with path "D:\real\x" and name "x" gives "C:\lnk\x" when that path
        // uses "\".
        String s = f.getFullPath();
        if (pathPrefix.length() > 0) {
            s = pathPrefix + FileOps.getSeparator(s) + f.getName();
        }
        // flagE requests encoding, which happens when encoding is forced globally or the path
        // needs it; ENCRYPT then reads Y and N holds the UTF-8 bytes passed through encodeUtf8.
        if (flagE && (BackupEventSource.ALWAYS_ENCODE || StringUtil.needsEncoding(s))) {
            writer.write(buildAttr("ENCRYPT", "Y"));
            writer.write(buildAttr("N", encodeUtf8(s)));
        } else {
            writer.write(buildAttr("ENCRYPT", "N"));
            writer.write(buildAttr("N", s)); // full path to the file
        }

        writer.write(buildAttr("T", lastModified));

        writer.write(buildLongAttr("S", f.getDataSize()));

        writer.write(buildLongAttr("O", f.getOriginalFileSize()));

        String crypto = f.getCrypto();

        writer.write(buildAttr("C", crypto));

        writer.write(buildAttr("Y", lastModType));

        String djob = f.getBackupJob();

        writer.write(buildAttr("DJOB", djob));

        String bjob = full.getInBackupJob();
        writer.write(buildAttr("B", bjob));

        // A differential entry always names its partner's type as "F".
        writer.write(buildAttr("FT", ("D".equals(lastModType)) ? "F" : appliedType));

        String backupCrypto = full.getCrypto();

        writer.write(buildAttr("R", backupCrypto));

        writer.write(buildLongAttr("Z", full.getDataSize()));

        String temp = f.getExMailId();
        writer.write(buildAttr("MID", temp == null ? "" : temp));

        temp = f.getExMailFrom();
        // Sender and recipients are encoded under flagF, while the subject follows flagE like the
        // path.
        if (flagF && (BackupEventSource.ALWAYS_ENCODE || StringUtil.needsEncoding(temp))) {
            writer.write(buildAttr("EMFROM", "Y"));
            writer.write(buildAttr("MFROM", (temp == null) ? "" : encodeUtf8(temp)));
        } else {
            writer.write(buildAttr("EMFROM", "N"));
            writer.write(buildAttr("MFROM", (temp == null) ? "" : temp));
        }

        temp = f.getExMailTo();

        if (flagF && (BackupEventSource.ALWAYS_ENCODE || StringUtil.needsEncoding(temp))) {
            writer.write(buildAttr("EMTO", "Y"));
            writer.write(buildAttr("MTO", (temp == null) ? "" : encodeUtf8(temp)));
        } else {
            writer.write(buildAttr("EMTO", "N"));
            writer.write(buildAttr("MTO", (temp == null) ? "" : temp));
        }

        temp = f.getExMailSubject();
        if (temp == null) {
            temp = "";
        }
        if (flagE && (BackupEventSource.ALWAYS_ENCODE || StringUtil.needsEncoding(temp))) {
            writer.write(buildAttr("EMSUB", "Y"));
            writer.write(buildAttr("MSUB", encodeUtf8(temp)));
        } else {
            writer.write(buildAttr("EMSUB", "N"));
            writer.write(buildAttr("MSUB", temp));
        }

        temp = f.getExMailRecievedDate();
        writer.write(buildAttr("MRDATE", (temp == null) ? "" : temp));

        temp = f.getExMailSentDate();
        writer.write(buildAttr("MSDATE", (temp == null) ? "" : temp));

        // A permission string that would need encoding is dropped rather than encoded.
        temp = f.getFilePermission();
        if (StringUtil.needsEncoding(temp))
            temp = "";
        writer.write(buildAttr("FPMIT", (temp == null) ? "" : temp));

        temp = f.getExtType();
        writer.write(buildAttr("ETYPE", (temp == null) ? "" : temp));

        // A display name that needs encoding is blanked, and whatever remains still passes through
        // encodeUtf8.
        temp = f.getDisplayName();
        if (StringUtil.needsEncoding(temp))
            temp = "";
        writer.write(buildAttr("EDN", (temp == null) ? "" : encodeUtf8(temp)));

        temp = f.getActualOrgFileSize();
        writer.write(buildAttr("AOSIZE", (temp == null) ? "" : temp));

        // The encrypt key comes from the partner, not from f.
        temp = full.getEncryptKey();
        writer.write(buildAttr("ENCRYPT_KEY", (temp == null) ? "" : temp));

        String DN_full = f.getFullPath();

        writer.write(buildAttr("CN", DN_full));

        // Target fields are written only on request; writeChain never requests them.
        if (flagH) {
            writeFileSystemObjectTarget(f, writer, flagG);
        }

        writer.write(buildAttr("HP", f.getHashedPath()));
        writer.write(buildAttr("HM", f.getHashedName()));

        // The checksum comes last and the element closes itself, so it never has children.
        writeChecksum(f, writer);

        writer.write("/>");

    }

    /**
     * writes an entry without its parents
     */
    public static final void writeEntry(Writer writer, String event, FileEntry f) throws IOException {
        // Path encoding ends off and the directory flag on: writeEntryWithMail passes true into
        // writeEntryBare's sixth argument, which writeFileEntry receives as flagD, so a directory
        // gets its own jobs in J and DJOB.
        writeEntryWithMail(writer, event, f, true, false);
    }

    public static final void writeEntryWithMail(Writer writer, String event, FileEntry f, boolean flagE, boolean flagF)
                    throws IOException {
        // The two mail flags end up in the flagD and flagG slots of writeFileEntry, and path and
        // mail encoding stay off.
        writeEntryBare(writer, event, f, false, false, flagE, flagF, false, "", true);
    }

    /**
     * writes an entry without its parents
     */
    public static final void writeEntryBare(Writer writer, String event, FileEntry f, boolean flagD, boolean flagG,
                                            boolean flagE, boolean flagF, boolean flagH, String pathPrefix,
                                            boolean flagI) throws IOException {
        // Arguments go in a different order from writeFileEntry's parameters: flagD and flagG fill
        // its encoding slots, and flagE and flagF its flagD and flagG slots. The null store means
        // no link target is nested, so the result is always false.
        writeFileEntry(writer, event, f, flagD, flagG, flagE, flagF, flagH, pathPrefix, null, new ArrayList(),
                       new ArrayList(), "", flagI);
    }

    /**
     * writes an entry without its parents
     * 
     * @param flagH
     *            merge delta file
     */
    public static final boolean writeFileEntry(Writer writer, String event, FileEntry f, boolean flagE, boolean flagF,
                                               boolean flagD, boolean flagG, boolean flagH, String pathPrefix,
                                               BackupFileSystem2 fileStore, ArrayList list, Collection jobNames,
                                               String jobName, boolean flagJ) throws IOException {
        // Adds false for target-path and CN encoding.
        return writeFileEntryFull(writer, event, f, flagE, flagF, flagD, flagG, flagH, pathPrefix, fileStore, list,
                                  jobNames, jobName, flagJ, false, false);
    }

    /**
     * writes an entry without its parents
     * 
     * @param flagH
     *            merge delta file
     * @param keyG
     *            encrypt the file system object target paths
     * @param keyK
     *            encrypt the CN field
     * @return true when an entry for the target of a file system object was written
     */
    public static final boolean writeFileEntryFull(Writer writer, String event, FileEntry f, boolean flagE,
                                                   boolean flagF, boolean flagD, boolean flagG, boolean flagH,
                                                   String pathPrefix, BackupFileSystem2 fileStore, ArrayList list,
                                                   Collection jobNames, String jobName, boolean flagJ, boolean keyG,
                                                   boolean keyK) throws IOException {
        // Writes one <F> element for f. For a link or junction with a store, a tracking list and
        // flagJ set, the element stays open and the entry of its target is nested inside,
        // recursively; otherwise it closes itself.
        String curDate = f.getInBackupJob();

        boolean f_isDeleted = f.isDeleted();
        String lastModified = f.getLastModified();
        // Same time conversion as writeDeltaEntryDetailed: packed 17-digit times become epoch
        // milliseconds, unparsable ones "0".
        if (Long.parseLong(lastModified) > 19700000000000000L) {
            TimeZone tz = TimeZone.getDefault();
            Date dl = DateFormatter.parse(lastModified, "yyyyMMddHHmmssSSS", Locale.US, tz);
            if (dl != null) {
                lastModified = Long.toString(dl.getTime());
            } else {
                lastModified = "0";
            }
        }

        // set f_isDeleted to true if the f has logical deletion or it is
        // collected from the delta backup incremental file
        if (f.isFile()) {
            // A file also counts as deleted when it is a full file ("F") from which deltas were
            // made, or when it is delta-deleted.
            boolean result = f.getType().equals("F") && f.getNumOfDeltaMade() > 0;
            f_isDeleted = f.isLogicallyDeleted() || f_isDeleted || result;
            if (f.isDeltaDeleted())
                f_isDeleted = true;
        }
        // For directories only the plain deleted flag counts.
        if (f.isDir()) {
            f_isDeleted = f.isDeleted();
        }

        if (debugEnabled) {

            String DN_full = f.getFullPath();

            String msg = "[RestoreXML.writeFile] FullPath=" + DN_full;
            System.out.println(msg);

        }

        String lastModType = f.getType();

        // Merging applies only to deltas: for a full backup or a link to one the flag is cleared,
        // so neither the type, the O size, the crypto nor MERGE_DELTA changes for it.
        if (f.isFullBackupFile() || f.isLink2Full())
            flagH = false;
        // A merged file is written as type "F"; without merging, a link file takes the type letter
        // at the end of its target.
        if (flagH) {
            if (f.isFile())
                lastModType = "F"; // merged delta should be type F
        } else {
            if (f.isLinkFile()) {
                String target = f.getTarget();
                lastModType = target.substring(target.length() - 1);
            }
        }

        writer.write("<F");

        writer.write(buildAttr("E", event));

        // A directory gets its in-backup job in J only when flagD or flagG is set; otherwise J is
        // "ALL" and the in-backup job goes into B.
        if (f.isDir()) {
            if (flagD) {
                writer.write(buildAttr("J", curDate));
            } else if (flagG) {
                writer.write(buildAttr("J", curDate));
            } else {
                writer.write(buildAttr("J", "ALL"));
                writer.write(buildAttr("B", f.getInBackupJob()));
            }
        } else {
            writer.write(buildAttr("J", curDate));
        }

        writer.write(buildBoolAttr("D", f_isDeleted));

        // A prefix that contains its own separator replaces the entry's directory: prefix
        // "C:\lnk\sub" and name "x" give "C:\lnk\sub\x", with the separator added when the prefix
        // lacks a trailing one. A prefix without a separator leaves the full path.
        String s = f.getFullPath();
        if (pathPrefix.length() > 0) {
            String realPrefix = pathPrefix;
            String sepStr = "" + FileOps.getSeparator(realPrefix);

            if (pathPrefix.indexOf(sepStr) >= 0) {
                if (!pathPrefix.endsWith(sepStr))
                    realPrefix += sepStr;
                s = realPrefix + f.getName();
            } else {
                // the prefix contains no separator, so simply use the full path
                s = f.getFullPath();
            }
        }
        if (flagE && (BackupEventSource.ALWAYS_ENCODE || StringUtil.needsEncoding(s))) {
            writer.write(buildAttr("ENCRYPT", "Y"));
            writer.write(buildAttr("N", encodeUtf8(s)));
        } else {
            writer.write(buildAttr("ENCRYPT", "N"));
            writer.write(buildAttr("N", s)); // full path to the file
        }

        writer.write(buildAttr("T", lastModified));

        writer.write(buildLongAttr("S", f.getDataSize()));

        // A directory's DJOB follows J, except that a link to a directory always keeps its backup
        // job.
        if (f.isDir()) {
            if (flagD) {
                writer.write(buildAttr("DJOB", f.getBackupJob()));
            } else if (flagG) {
                writer.write(buildAttr("DJOB", f.getBackupJob()));
            } else if (f.isFileSystemObjectToDir()) {
                writer.write(buildAttr("DJOB", f.getBackupJob()));
            } else {
                writer.write(buildAttr("DJOB", "ALL"));
            }
        } else {
            writer.write(buildAttr("DJOB", f.getBackupJob()));
        }

        // if merge delta is enabled, write actual original file size
        if (flagH && (f.isDeltaFile() || f.isLink2Delta()))
            writer.write(buildAttr("O", f.getActualOrgFileSize()));
        else
            writer.write(buildLongAttr("O", f.getOriginalFileSize()));

        String crypto = f.getCrypto();
        // write the crypto of a merged delta file without its encrypt key
        if (flagH) {
            // The crypto string is rebuilt through BackupSetting with an empty encrypt key and,
            // for delta entries, with delta turned off, so the written crypto carries neither.
            BackupSetting setting = new BackupSetting();
            setting.setCrypto(crypto);
            setting.setEncryptKey("");
            if (f.isDeltaFile() || f.isLink2Delta())
                setting.setDeltaEnabled(false);
            crypto = setting.toCryptoString();
        }
        writer.write(buildAttr("C", crypto));

        writer.write(buildAttr("Y", lastModType));

        String temp = f.getExMailId();
        writer.write(buildAttr("MID", temp == null ? "" : temp));
        temp = f.getExMailFrom();
        if (flagF && (BackupEventSource.ALWAYS_ENCODE || StringUtil.needsEncoding(temp))) {
            writer.write(buildAttr("EMFROM", "Y"));
            writer.write(buildAttr("MFROM", (temp == null) ? "" : encodeUtf8(temp)));
        } else {
            writer.write(buildAttr("EMFROM", "N"));
            writer.write(buildAttr("MFROM", (temp == null) ? "" : temp));
        }

        temp = f.getExMailTo();

        if (flagF && (BackupEventSource.ALWAYS_ENCODE || StringUtil.needsEncoding(temp))) {
            writer.write(buildAttr("EMTO", "Y"));
            writer.write(buildAttr("MTO", (temp == null) ? "" : encodeUtf8(temp)));
        } else {
            writer.write(buildAttr("EMTO", "N"));
            writer.write(buildAttr("MTO", (temp == null) ? "" : temp));
        }

        temp = f.getExMailSubject();
        if (temp == null) {
            temp = "";
        }
        if (flagE && (BackupEventSource.ALWAYS_ENCODE || StringUtil.needsEncoding(temp))) {
            writer.write(buildAttr("EMSUB", "Y"));
            writer.write(buildAttr("MSUB", encodeUtf8(temp)));
        } else {
            writer.write(buildAttr("EMSUB", "N"));
            writer.write(buildAttr("MSUB", temp));
        }

        temp = f.getExMailRecievedDate();
        writer.write(buildAttr("MRDATE", (temp == null) ? "" : temp));

        temp = f.getExMailSentDate();
        writer.write(buildAttr("MSDATE", (temp == null) ? "" : temp));

        temp = f.getFilePermission();
        if (StringUtil.needsEncoding(temp))
            temp = "";
        writer.write(buildAttr("FPMIT", (temp == null) ? "" : temp));

        temp = f.getExtType();
        writer.write(buildAttr("ETYPE", (temp == null) ? "" : temp));

        temp = f.getDisplayName();
        if (StringUtil.needsEncoding(temp))
            temp = "";
        writer.write(buildAttr("EDN", (temp == null) ? "" : encodeUtf8(temp)));

        String actualSize = f.getActualOrgFileSize();
        writer.write(buildAttr("AOSIZE", (actualSize == null) ? "" : actualSize));

        String tmpK = f.getEncryptKey();
        writer.write(buildAttr("ENCRYPT_KEY", (tmpK == null) ? "" : tmpK));

        // Target fields are always written here, with keyG choosing whether target paths are
        // encoded.
        writeFileSystemObjectTarget(f, writer, keyG);

        writer.write(buildBoolAttr("MERGE_DELTA", (flagH && (f.isDeltaFile() || f.isLink2Delta()))));

        String DN_full = f.getFullPath();
        // Unlike the path, CN is encoded only when it needs encoding; the global always-encode
        // setting does not apply.
        if (keyK && StringUtil.needsEncoding(DN_full)) {
            writer.write(buildAttr("ENCRYPT_CN", "Y"));
            writer.write(buildAttr("CN", encodeUtf8(DN_full)));
        } else {
            writer.write(buildAttr("ENCRYPT_CN", "N"));
            writer.write(buildAttr("CN", DN_full));
        }

        writer.write(buildAttr("HP", f.getHashedPath()));
        writer.write(buildAttr("HM", f.getHashedName()));

        writeChecksum(f, writer);

        // nest the entry of the item which the file system object links to
        boolean rt = false;
        // The list holds full paths of links and targets already written; a target already in it
        // is not nested again, which also stops cycles: with links A to B and B to A, A nests B,
        // and B finds A listed and nests nothing.
        if (f.isFileSystemObject() && (fileStore != null) && (list != null) && flagJ) {
            writer.write(">");

            try {
                if (!list.contains(f.getFullPath())) {
                    list.add(f.getFullPath());
                }
                if (!list.contains(f.getFileSystemObjectTargetCanonicalPath())) {
                    list.add(f.getFileSystemObjectTargetCanonicalPath());
                    FileEntry f1;
                    // The target is looked up as a tree entry for links to directories and as a
                    // file otherwise, with jobName as reference and the link's backup job.
                    if (f.isFileSystemObjectToDir()) {
                        f1 = findBackupFile(fileStore, f.getFileSystemObjectTargetCanonicalPath(), "T", jobName,
                                            f.getBackupJob(), jobNames);
                    } else {
                        f1 = findBackupFile(fileStore, f.getFileSystemObjectTargetCanonicalPath(), "F", jobName,
                                            f.getBackupJob(), jobNames);
                    }

                    if (f1 != null) {
                        rt = true;
                        // Nested entries use the same flags and no path prefix, and allow further
                        // nesting.
                        writeFileEntryFull(writer, event, f1, flagE, flagF, flagD, flagG, flagH, "", fileStore,
                                           list, jobNames, jobName, true, keyG, keyK);
                    }
                }
            } catch (Exception e5) {
                // Any failure while nesting is printed and dropped, so the open element is still
                // closed.
                e5.printStackTrace();
            }
            writer.write("</F>");
        } else {
            writer.write("/>");
        }

        // True only when a target entry was found and nested.
        return rt;
    }

    /**
     * Booleans are written as Y or N.
     */
    public static final String buildBoolAttr(String name, boolean val) {
        return buildAttr(name, val ? "Y" : "N");
    }

    public static final String buildLongAttr(String name, long val) {
        return buildAttr(name, Long.toString(val));
    }

    public static final String buildAttr(String name, String val) {
        StringBuffer buff = new StringBuffer(100);
        // Produces an attribute with a space on both sides and an XML-escaped value; name "J" and
        // value "ALL" give ' J="ALL" ', so consecutive attributes are separated by two spaces.
        buff.append(" ").append(name).append("=\"").append(StringUtil.escapeXml(val)).append("\" ");

        return buff.toString();
    }

    /**
     * Null becomes an empty string; otherwise the UTF-8 bytes are turned into text by ByteEncoder,
     * whose format is decided there.
     */
    public static String encodeUtf8(String s) throws UnsupportedEncodingException {
        if (s == null) {
            return "";
        }
        return ByteEncoder.encode(s.getBytes("UTF8"));
    }

    /**
     * Reports a delta whose full backup was not found, naming its path, its in-backup job and the
     * full backup job it expects.
     */
    protected void writeNoFullBackupError(Writer writer, FileEntry bkup) throws IOException {
        String msg = "[StartRestore.writeBkpFileInfo]  Cannot find full backup for delta file. " + "[Delta File] "
                     + "Path ='" + bkup.getFullPath() + "' " + "Job='" + bkup.getInBackupJob() + "'"
                     + " [Previous Backup File] " + "Job ='" + bkup.getFullBackupJob() + "'";

        writeError(writer, bkup.getFullPath(), msg);
    }

    public static void writeError(Writer writer, String path, String errorMsg) throws IOException {
        // The path is encoded only when it needs encoding, and the message goes in R; the element
        // sits among the <F> elements inside the root.
        writer.write("<ERROR");
        if (StringUtil.needsEncoding(path)) {
            writer.write(buildAttr("ENCRYPT", "Y"));
            writer.write(buildAttr("N", encodeUtf8(path)));
        } else {
            writer.write(buildAttr("ENCRYPT", "N"));
            writer.write(buildAttr("N", path));
        }
        writer.write(buildAttr("R", errorMsg));
        writer.write("/>");
    }

    // cache the sorted job list
    private Collection getJobList(BackupFileSystem2 fileStore) {
        // Fetched and sorted in place with the job comparator only once; the cast requires the
        // store to return a List. A null store leaves the cache as it is.
        if (cachedJobs == null && fileStore != null) {
            cachedJobs = fileStore.getJobNames();
            Collections.sort((List) cachedJobs, BackupEventSource.JOB_NAME_COMPARATOR);
        }

        return cachedJobs;
    }

    /**
     * Finds the stored entry a link points to. Jobs are first narrowed to "Current" plus every job
     * not sorting before oldestFlag; with oldestFlag "all", a job sorting before it is still kept
     * when it sorts after jobName. A null job collection gives null.
     */
    private static FileEntry findBackupFile(BackupFileSystem2 fileStore, String tempPath, String fileType,
                                            String oldestFlag, String jobName, Collection jobNames) {
        if (null == jobNames)
            return null;

        Iterator jobIt;

        FileEntry found = null;

        Collection availableJobNames = new ArrayList();
        jobIt = jobNames.iterator();
        while (jobIt.hasNext()) {
            String jb = (String) jobIt.next();
            if (jb.compareTo("Current") != 0 && jb.compareTo(oldestFlag) < 0
                && (!"all".equals(oldestFlag) || jb.compareTo(jobName) <= 0))
                continue;
            availableJobNames.add(jb);
        }

        // Directories: the first narrowed job, in collection order, holding a tree entry wins; any
        // exception ends the search with null.
        if ("T".equals(fileType)) {
            try {
                Iterator j = availableJobNames.iterator();
                while (j.hasNext()) {
                    found = fileStore.getDirEntry((String) j.next(), tempPath, fileType, "");
                    if (found != null)
                        return found;
                }
            } catch (Exception e2) {
                return (found);
            }
            return (found);
        }

        // list all non-dir files and find one that matches target path and latest job
        BackupFileList result = fileStore.listEntries("Current", tempPath, "F", false);
        // File candidates are the "Current" entries plus those of each narrowed job sorting after
        // the reference job, which is jobName when oldestFlag is "all" and oldestFlag otherwise.
        Iterator i = availableJobNames.iterator();
        while (i.hasNext()) {
            String jb = (String) i.next();
            String job;
            if ("all".equals(oldestFlag))
                job = jobName;
            else
                job = oldestFlag;

            if (jb.compareTo(job) > 0) {
                if (!"Current".equals(jb)) {
                    BackupFileList result2 = fileStore.listEntries(jb, tempPath, "F", false);
                    result.addAll(result2);
                }
            }
        }

        for (Iterator j = result.iterator(); j.hasNext();) {
            FileEntry node = (FileEntry) j.next();

            // filter out incomplete and checksum files
            if (!node.isCompleted() || node.isChecksumPairFile()
                || node.isDeltaChecksumFile()
                || node.isLinkChecksumFile()) {
                // do nothing
            } else {
                // Incomplete and checksum entries are never chosen. With "all", the first
                // candidate is taken and replaced by one from an earlier job only while the
                // current choice does not sort before jobName; otherwise the last candidate whose
                // job sorts at or before oldestFlag wins.
                if ("all".equals(oldestFlag)) {
                    if (found == null)
                        found = node;
                    else {
                        if (found.getBackupJob().compareTo(jobName) >= 0
                            && node.getBackupJob().compareTo(found.getBackupJob()) < 0)
                            found = node;
                    }
                } else {
                    if (node.getBackupJob().compareTo(oldestFlag) <= 0) {
                        found = node;
                    }
                }
            }
        } // for

        return (found);
    }

    /**
     * Add target of file system objects (link & junction) into the written XML.
     * 
     * @param f FileEntry
     * @param writer to write to
     * @param flagE encode the target paths
     * @throws IOException if any error writing occurs.
     */
    private static void writeFileSystemObjectTarget(FileEntry f, Writer writer, boolean flagE) throws IOException {
        // Writes four attributes describing a link or junction; null target paths become empty
        // strings, and each path carries its own Y or N encoding marker.
        writer.write(buildAttr("FILE_SYSTEM_OBJECT_TYPE", String.valueOf(f.getFileSystemObjectType())));

        String t1 = f.getFileSystemObjectTargetPath();
        if (flagE && (BackupEventSource.ALWAYS_ENCODE || StringUtil.needsEncoding(t1))) {
            writer.write(buildAttr("ESLTAR", "Y"));
            writer.write(buildAttr("FILE_SYSTEM_OBJECT_TARGET_PATH", (t1 == null) ? "" : encodeUtf8(t1)));
        } else {
            writer.write(buildAttr("ESLTAR", "N"));
            writer.write(buildAttr("FILE_SYSTEM_OBJECT_TARGET_PATH", (t1 == null) ? "" : t1));
        }

        writer.write(buildAttr("FILE_SYSTEM_OBJECT_TARGET_TYPE", String.valueOf(f.getFileSystemObjectTargetType())));

        t1 = f.getFileSystemObjectTargetCanonicalPath();
        if (flagE && (BackupEventSource.ALWAYS_ENCODE || StringUtil.needsEncoding(t1))) {
            writer.write(buildAttr("ESLTARC", "Y"));
            writer.write(buildAttr("FILE_SYSTEM_OBJECT_TARGET_CANONICAL_PATH", (t1 == null) ? "" : encodeUtf8(t1)));
        } else {
            writer.write(buildAttr("ESLTARC", "N"));
            writer.write(buildAttr("FILE_SYSTEM_OBJECT_TARGET_CANONICAL_PATH", (t1 == null) ? "" : t1));
        }
    }

    private static void writeChecksum(FileEntry f, Writer writer) throws IOException {
        long rcvr = f.getCheckSum();

        // -1 is written as "0".
        if (rcvr == -1L) {
            writer.write(buildAttr("CHKSUM", "0"));
        } else {
            writer.write(buildAttr("CHKSUM", Long.toString(rcvr)));
        }
    }

    /**
     * Overwrites the one shared result; values are stored in the order given, so the caller's
     * argument order decides which flag lands in which slot.
     */
    private MatchResult setMatchResult(boolean included, boolean partial, boolean excluded) {
        matchResult.setIncluded(included);
        matchResult.setPartial(partial);
        matchResult.setExcluded(excluded);
        return matchResult;
    }
}
