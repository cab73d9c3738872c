/*
 * Builds an XML restore listing from a backup catalog. restore() writes a ROOT element, then walks
 * the catalog either across all jobs (walkFiles) or inside one named job (walkDeltaFiles) and
 * writes an F element for each entry that passes the include and exclude rules. Ancestor
 * directories are written once, before the first included file of a listing or for a link target.
 * They are tracked in a temporary Berkeley index database keyed by path, shared by the whole
 * recursive walk. A delta or linked file is written either as one entry, when its version chain is
 * fully encrypted, or as a chain from the delta back to its marked base, built by
 * collectParentChain and ordered by writeChain. Fields hold walk state such as the cancel flag,
 * the sorted job list and the last encryption check, and subclasses supply getLatestVersion.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.encryptedio.FileRecord;
import com.ixdaria.encryptedio.MatchResult;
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

public abstract class RestoreXmlWriter
{

    /**
     * Read once when the class loads, so setting the system property later does not turn debug
     * output on or off.
     */
    private static final String debugProperty = System.getProperty("com.ixdaria.afc.bfs.RestoreXML.debug");

    /**
     * Only the text "true", in any case, enables debug printing; an unset property gives null, and
     * equalsIgnoreCase(null) is false.
     */
    private static final boolean debugEnabled = "true".equalsIgnoreCase(debugProperty);

    /**
     * Seven characters; matchPathRules and hasAncestorPath strip this many when a rule path ends
     * with "Current", while matchRules and hasAncestorRule use
     * BackupFileConstants.CURRENT_SUFFIX_LENGTH instead.
     */
    private static final int currentLabelLength = "Current".length();

    /**
     * Nineteen characters, the length of a job date suffix; the path-only matchers strip this many
     * from the end of a rule once it is at least that long.
     */
    private static final int dateFormatLength = "yyyy-MM-dd-HH-mm-ss".length();

    /**
     * isAllEncrypted returns cachedAllEncrypted without a catalog query when this equals the
     * entry's full path.
     */
    private String cachedPath = "";

    private boolean cachedAllEncrypted = false;

    /**
     * Keys built as this prefix plus a path mark a directory or link target as already written or
     * walked, kept apart from keys holding a bare path, which record ancestors already emitted.
     */
    private static String markerPrefix = "l\uffff";

    private static String tMarkerPrefix = "t\uffff";

    /**
     * Backup set index that every listing, lookup and link resolution in the walks goes through;
     * protected so subclasses can reach it.
     */
    protected BackupSetBasic catalog;

    /**
     * destinationJob is written as the E attribute of every F element this instance emits.
     */
    protected String sourceJob, destinationJob;

    /**
     * An empty or null value makes restore() walk all jobs; any other value is passed to
     * restoreFrom and used as the job to list.
     */
    private String startPath;

    /**
     * Passed to BackupFile.relativePath for each listed entry when building the display path
     * inside a link target.
     */
    private String rootDir;

    private Writer output;
    
    /**
     * Each rule is a path with type and job suffixes appended; the matching methods strip those
     * suffixes before comparing paths.
     */
    private List includeRules;

    private List excludeRules;
    
    /**
     * Filter handed to every catalog iteration; getInclude() true makes directories be written
     * only as ancestors of included files instead of as soon as they are listed.
     */
    private BackupFileFilter queryOptions;
    
    /**
     * Passed on as the encrypt argument of the writers, so names that need encoding are written in
     * base64 with ENCRYPT="Y".
     */
    private boolean includeMetadata;
    
    /**
     * Passed on as the encryptMail argument of the writers, which applies to the sender and
     * recipient fields.
     */
    private boolean overwrite;

    private boolean recursive;
    
    /**
     * When false, directories that are file-system links are written but their targets are not
     * walked.
     */
    private boolean restoreAll;

    /**
     * When true, entries named components.xml or writers.xml are treated as included whatever the
     * rules say.
     */
    private boolean includeSystemFiles;

    /**
     * Checked at the start of each walk call and before each entry; once set, every active walk
     * level returns and restore() still closes ROOT.
     */
    private boolean cancelled = false;
    
    /**
     * Directory in which the temporary Parents database is created.
     */
    private File tempDir;
    
    /**
     * Stays null until getCachedFiles first loads and sorts the job list; afterwards reused for
     * the life of the instance.
     */
    private Collection cachedFiles;

    /**
     * Walks compare a job name with this result lexically; a job at or after it is looked up in
     * "Current", and an empty result turns that redirect off.
     */
    protected abstract String getLatestVersion();
    
    /**
     * Stores the arguments as given; the rule lists and queryOptions are used without null checks,
     * so they must be non-null before restore() runs.
     */
    public RestoreXmlWriter(BackupSetBasic catalog,
            String sourceJob, 
            String destinationJob,
            String startPath, 
            String rootDir,
            Writer output,
            List includeRules,
            List excludeRules,
            BackupFileFilter queryOptions,
            boolean includeMetadata,
            boolean overwrite,
            boolean recursive,
            boolean restoreAll,
            boolean includeSystemFiles,
            File tempDir)
    {
        this.catalog = catalog;
        this.sourceJob = sourceJob;
        this.destinationJob = destinationJob;
        this.startPath = startPath;
        this.rootDir = rootDir;
        this.output = output;
        this.includeRules = includeRules;
        this.excludeRules = excludeRules;
        this.queryOptions = queryOptions;
        this.includeMetadata = includeMetadata;
        this.overwrite = overwrite;
        this.recursive = recursive;
        this.restoreAll = restoreAll;
        this.includeSystemFiles = includeSystemFiles;
        this.tempDir = tempDir;
        this.cachedFiles = null;
    }
    
    /**
     * Only raises the flag; walks stop at their next check, and the XML already written stays
     * valid because restore() closes ROOT in finally.
     */
    public void cancel()
    {
        cancelled = true;
    }

    /**
     * ROOT is opened before the try so the closing tag written in finally always pairs with it,
     * whether the walk finishes, is cancelled or fails.
     */
    public void restore() throws IOException
    {
        writeRootStart(output);
        try
        {
            // Chooses the mode: no start path walks every job, any other value lists that single
            // job.
            if((startPath==null) || ("".equals(startPath)))
                restoreDefault();
            else
                restoreFrom(startPath);
        }
        catch(Exception ex)
        {
            // The error is reported inside ROOT as an Err element; a null message falls back to
            // the exception class name so the element never stays empty.
            output.write("<Err>");
            String s = ex.getMessage();
            if(s == null)
                s = ex.getClass().getName();
            output.write(StringUtil.escapeXml(s));
            output.write("</Err>");
            // Rethrown after being written so the caller sees the failure as well as the XML
            // reader.
            throw ex;
        }
        finally
        {
            writeRootEnd(output);
        }
    }
    
    /**
     * The argument is the start path from restore(), used as the job to list; the walk begins at
     * the empty directory with no nested path, and the recursive field fills the isAllEncrypted
     * parameter.
     */
    private void restoreFrom(String destJob) throws IOException {
        String startDir = "";
        // The database name ends with the current time in milliseconds, so each restore call gets
        // its own Parents store.
        BerkeleyIndexDatabase parents = BerkeleyIndexDatabase.open(tempDir, "Parents" + new Long(System.currentTimeMillis()).toString(), true);
        try {
            walkDeltaFiles(startDir, parents, "", destJob, recursive);
        }
        finally {
            // Closed in finally so the temporary store is released even when the walk throws.
            parents.close();
        }
    }

    /**
     * Same setup as restoreFrom, but the database is opened with FileKey and FileRecord as key and
     * value types and the walk covers every job through walkFiles.
     */
    private void restoreDefault() throws IOException
    {
        String startDir = "";
        BerkeleyIndexDatabase parents = BerkeleyIndexDatabase.open(tempDir, "Parents" + new Long(System.currentTimeMillis()).toString(), FileKey.class, FileRecord.class, true);
        try
        {
            walkFiles(startDir, parents, "", recursive);
        }
        finally
        {
            parents.close();
        }
    }
    
    /**
     * Lists the job's entries under dir, or under nestedPath while inside a link target, keeps
     * those that pass the rules, writes directories and recurses into them, and writes included
     * files with their ancestors first.
     */
    private void walkDeltaFiles(String dir, BerkeleyIndexDatabase parents, String nestedPath, String destJob, boolean isAllEncrypted)
            throws IOException
    {
        // Walk through the start directory to find all backup files...
        if (cancelled) return;
        Iterator iter = null;
        // A non-empty nestedPath means the walk is inside a link target: the catalog is listed at
        // the target path while dir keeps the path shown in the output.
        if (nestedPath.length() > 0) iter = catalog.iterateFiles(destJob, nestedPath, queryOptions, "");
        else iter = catalog.iterateFiles(destJob, dir, queryOptions, "");
        boolean foundAll = false;
        // foundAll limits the ancestor write to the first included file of this listing, since its
        // siblings share the same ancestors.
        while (iter.hasNext()) {
            if (cancelled) return;
            BackupFile f = (BackupFile) iter.next();
            
            // Hidden entries are dropped before any rule check or output.
            if (f.isHidden()) continue;
            if (BackupFileConstants.DEBUG_LISTING) {
                System.out.println("[StartRestore] listed file path = " + f.getFullPath() + ", backup job = " + f.getBackupJob() + ", in job = " + f.getJob());
            }
            
            // fullPath stays empty at the top level; inside a link target it is dir plus the
            // relative path, unless dir already ends with it, plus the file name, e.g. "/out/" +
            // "sub/" + "a.txt" gives "/out/sub/a.txt".
            String fRelPath = f.relativePath(rootDir);
            String fullPath = "";
            if (nestedPath.length() > 0) {
                StringBuffer sb = new StringBuffer(dir);
                if (!dir.endsWith(fRelPath)) sb.append(fRelPath);
                sb.append(f.getFileName());
                fullPath = sb.toString();
            }
            // The match uses only paths; hasParent is true when some rule names something below
            // this entry, which keeps directories on the way to a rule's target.
            MatchResult match = matchRulesOf(f, fullPath, includeRules, excludeRules);
            boolean inc = match.isIncluded();
            boolean hasParent = hasAncestorRuleOf(f, fullPath, includeRules, excludeRules);
            if (includeSystemFiles && ("components.xml".equals(f.getFileName()) || "writers.xml".equals(f.getFileName()))) {
                inc = true;
            }
            // Entries neither included nor leading to a rule are skipped; inside a link target an
            // entry matched through its display path is skipped too.
            if ((!inc) && (!hasParent)) continue;
            else if ((nestedPath.length() > 0) && match.isNestedMatch()) continue;
            
            String subTreePath = f.getFullPath();
            if (f.isDirectory()) {
                boolean skipReferredFolder = false;
                // With getInclude() false each listed directory is written at once; otherwise
                // directories appear only as ancestors of included files.
                if (!queryOptions.getInclude()) {
                    if (nestedPath.length() > 0) writeFileCatalog(output, destinationJob, f, includeMetadata, overwrite, false, true, false, dir, catalog, getCachedFiles(catalog), destJob);
                    else writeFileCatalog(output, destinationJob, f, includeMetadata, overwrite, false, true, false, "", catalog, getCachedFiles(catalog), destJob);
                    // The first time a link target is met its marker is stored and its unrecorded
                    // ancestors are written; a later link to the same target sets
                    // skipReferredFolder, so a cycle of links is walked only once.
                    if (f.isFileSystemLink()) {
                        if (parents.containsKey(new FileKey(markerPrefix + f.getTargetCanonicalPath())))
                        {
                            skipReferredFolder = true;
                        }
                        else 
                        {
                            parents.put(new FileKey(markerPrefix + f.getTargetCanonicalPath()), new FileRecord(""));
                            // Ancestors are pushed bottom-up and popped top-down, so for a target
                            // "/a/b/c" whose parents are "/a/b" and "/a", "/a" is written before
                            // "/a/b"; ancestors already included by a rule or leading to one are
                            // left out.
                            Stack tree = new Stack();
                            String iitem = FileOps.getParent(f.getTargetCanonicalPath());
                            do {
                                if (!parents.containsKey(new FileKey(iitem)) && !matchPathRules(iitem, "", includeRules, excludeRules).isIncluded() && !hasAncestorPath(iitem, "", includeRules, excludeRules)) {
                                    tree.push(iitem);
                                    parents.put(new FileKey(iitem), new FileRecord(""));
                                }
                                iitem = FileOps.getParent(iitem);
                            }
                            while (iitem != null);
                            String temptargetpath = "";
                            String targetSeparator = "" + FileOps.getSeparator(f.getTargetCanonicalPath());
                            while (!tree.isEmpty()) {
                                String parentpath = (String) tree.pop();
                                if (temptargetpath.length() > 0) temptargetpath += targetSeparator;
                                temptargetpath += parentpath;
                                // The ancestor directory is looked up as a tree entry in the
                                // link's own job first and, when that job is not "Current", in
                                // "Current".
                                BackupFile parentFile = catalog.getEntry(f.getJob(), parentpath, "T", f.getBackupJob(), false, true);
                                if ((parentFile == null) && !"Current".equals(f.getJob())) {
                                    parentFile = catalog.getEntry("Current", parentpath, "T", f.getBackupJob(), false, true);
                                }
                                if (parentFile != null) {
                                    writeFile(output, destinationJob, parentFile, includeMetadata, overwrite, false, false);
                                    // Marking each written ancestor stops a later link into the
                                    // same tree from walking it again.
                                    parents.put(new FileKey(markerPrefix + parentpath), new FileRecord(""));
                                }
                            }
                        }
                    }
                    // Inside a link target the directory's listing path is marked as well, the way
                    // the target itself was marked above.
                    if ((nestedPath.length() > 0) && !parents.containsKey(new FileKey(markerPrefix + f.getFullPath()))) parents.put(new FileKey(markerPrefix + f.getFullPath()), new FileRecord(""));
                }
                // relPath is where the child walk will list: a link's canonical target, the
                // extended nested path inside a target, or the empty string at the top level.
                String relPath = nestedPath;
                if (f.isFileSystemLink()) relPath = f.getTargetCanonicalPath();
                else if (nestedPath.length() > 0) {
                    StringBuffer sb = new StringBuffer(nestedPath);
                    sb.append(fRelPath);
                    sb.append(f.getFileName());
                    relPath = sb.toString();
                }
                // Inside a link target the child walk's display path is built from dir, while its
                // listing path is relPath.
                if (nestedPath.length() > 0) {
                    StringBuffer sb = new StringBuffer(dir);
                    sb.append(fRelPath);
                    sb.append(f.getFileName());
                    subTreePath = sb.toString();
                }
                // Recursion is skipped for an already walked link target, and for any link
                // directory unless restoreAll is set.
                if ((!skipReferredFolder) && (!f.isFileSystemLink() || restoreAll)) walkDeltaFiles(subTreePath, parents, relPath, destJob, isAllEncrypted);
            }
            else {
                // Only entries that matched a rule, or the forced system files, are written;
                // hasParent alone keeps directories but never writes a file.
                if (inc) {
                    if (queryOptions.getInclude()) {
                        if (!foundAll) {
                            // Inside a link target the ancestors are taken from the nested path
                            // rather than the file's own directory.
                            String parentPath = f.getDirPath();
                            if (nestedPath.length() > 0) parentPath = nestedPath;
                            if (parentPath != null) {
                                Stack tree = new Stack();
                                String latestVersion = getLatestVersion();
                                do {
                                    if (!parents.containsKey(new FileKey(parentPath))) {
                                        tree.push(parentPath);
                                        parents.put(new FileKey(parentPath), new FileRecord(""));
                                    }
                                    parentPath = FileOps.getParent(parentPath);
                                }
                                while (parentPath != null);
                                while (!tree.isEmpty()) {
                                    String parentpath = (String) tree.pop();
                                    String jo = destJob;
                                    // The lookup job becomes "Current" when destJob sorts at or
                                    // after the latest version, e.g. latest "J5" and destJob "J5";
                                    // an empty latest version always keeps destJob.
                                    if ((latestVersion.length() > 0) && (destJob.compareTo(latestVersion) >= 0)) {
                                        jo = "Current";
                                    }
                                    BackupFile parentFile = null;
                                    // Lookups fall back in order: the chosen job, then "Current",
                                    // then each cached job sorting after destJob other than
                                    // "Current" until one finds the entry; when all fail,
                                    // parentFile stays null and the ancestor is not written.
                                    try {
                                        parentFile = catalog.getEntry(jo, parentpath, "T", destJob, false, true);
                                    }
                                    catch(EntryNotFoundException ex1) {
                                        if (!"Current".equals(jo)) {
                                            try {
                                                parentFile = catalog.getEntry("Current", parentpath, "T", destJob, false, true);
                                            }
                                            catch(EntryNotFoundException ex2) {
                                                for (Iterator i = getCachedFiles(catalog).iterator(); i.hasNext() && (parentFile == null);) {
                                                    String jj = (String) i.next();
                                                    if ((jj.compareTo(destJob) <= 0) || jj.equals("Current")) continue;
                                                    else {
                                                        try {
                                                            parentFile = catalog.getEntry(jj, parentpath, "T", destJob, false, true);
                                                        }
                                                        catch(EntryNotFoundException ex) {}
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (parentFile != null) {
                                        if (nestedPath.length() > 0) writeFileNamed(output, destinationJob, parentFile, includeMetadata, overwrite, false, true, false, dir);
                                        else writeFile(output, destinationJob, parentFile, includeMetadata, overwrite, false, true);
                                    }
                                }
                                // Set only when the file has a parent path, so a file at the root
                                // leaves the next included file to retry the ancestor write.
                                foundAll = true;
                            }
                        }
                    }
                    
                    // The AND changes the local parameter, so once one delta or linked file fails
                    // the check, every later sibling and every directory recursed from this call
                    // gets false.
                    if (f.isDelta() || f.isLinkedToOther()) {
                        isAllEncrypted &= isAllEncrypted(f);
                    }
                    // A single entry is written when the whole chain is encrypted or the file is a
                    // plain full backup; otherwise the delta chain is written through
                    // writeFileTree.
                    if (isAllEncrypted || (!f.isDelta() && !f.isLinkedToOther())) {
                        // Hp and Hm are saved and restored around the write, because
                        // applyReferencedNames overwrites them on the catalog object with the link
                        // target's values.
                        String _hp = f.getHp();
                        String _hm = f.getHm();
                        applyReferencedNames(f);

                        if (nestedPath.length() > 0) writeFileCatalog(output, destinationJob, f, includeMetadata, overwrite, false, true, isAllEncrypted, dir, catalog, getCachedFiles(catalog), destJob);
                        else writeFileCatalog(output, destinationJob, f, includeMetadata, overwrite, false, true, isAllEncrypted, "", catalog, getCachedFiles(catalog), destJob);
                        
                        f.setHp(_hp);
                        f.setHm(_hm);
                    }
                    else {
                        if (nestedPath.length() > 0) writeFileTree(f, includeMetadata, overwrite, dir);
                        else writeFileTree(f, includeMetadata, overwrite, "");
                    }
                }
            }
        }
    }
    
    /**
     * Only link entries change: the link string is parsed, resolved through the catalog, and the
     * target's Hp and Hm are copied onto f; callers restore the old values afterwards.
     */
    private void applyReferencedNames(BackupFile f) {
        if (f.isLinkEntry()) {
            String strLink = f.getLinkString();
            BackupFileLink bfl = BackupFileLink.parseLink(strLink);
            BackupFile targetFile = catalog.resolveLink(bfl);
            f.setHp(targetFile.getHp());
            f.setHm(targetFile.getHm());
        }
    }

    /**
     * Counterpart of walkDeltaFiles that iterates entries of every job, uses the job-aware
     * matchRules and hasAncestorRule, and passes "all" as the job remap to the writers.
     */
    private void walkFiles(String dir, BerkeleyIndexDatabase parents, String link, boolean isAllEncrypted)
            throws IOException
    {
        // Walk through the start directory to find all backup files...
        if (cancelled) return;
        String jobDir = "";
        if (FileOps.getParent(dir) == null) jobDir = "";
        Iterator iter = null;
        // A non-empty link means the walk is inside a link target and lists that path instead of
        // dir.
        if (link.length() > 0) iter = catalog.iterateEntries(link, queryOptions, "", "");
        else iter = catalog.iterateEntries(dir, queryOptions, "", "");
        boolean foundAll = false;
        while (iter.hasNext()) {
            if (cancelled) return;
            BackupFile f = (BackupFile) iter.next();
            String fRelPath = f.relativePath(rootDir);
            String fullPath = "";
            if (link.length() > 0) {
                StringBuffer sb = new StringBuffer(dir);
                if (!dir.endsWith(fRelPath)) sb.append(fRelPath);
                sb.append(f.getFileName());
                fullPath = sb.toString();
            }
            // Unlike matchRulesOf, this match consults the catalog for each rule, so it can throw
            // BackupSetIndexException.
            MatchResult match = matchRules(f, fullPath, includeRules, excludeRules);
            boolean inc = match.isIncluded();
            boolean hasParent = hasAncestorRule(f, fullPath, includeRules, excludeRules);
            if (includeSystemFiles && ("components.xml".equals(f.getFileName()) || "writers.xml".equals(f.getFileName()))) {
                inc = true;
            }
            if ((!inc) && (!hasParent)) continue;
            else if ((link.length() > 0) && match.isNestedMatch()) continue;
            String subTreePath = f.getFullPath();
            // The entry's job decides where the ancestors of an included file are looked up.
            String currentPath = f.getJob();
            if (f.isDirectory()) {
                boolean skipReferredFolder = false;
                if (!queryOptions.getInclude()) {
                    // Directories are written with includeJob and hasJob false, so writeFileFull
                    // emits J="ALL", B set to the entry's job and DJOB="ALL".
                    if (link.length() > 0) writeFileCatalog(output, destinationJob, f, includeMetadata, overwrite, false, false, false, dir, catalog, getCachedFiles(catalog), "all");
                    else writeFileWithCatalog(output, destinationJob, f, includeMetadata, overwrite, false, false, catalog, getCachedFiles(catalog), "all");
                    if (f.isFileSystemLink()) {
                        if (parents.containsKey(new FileKey(markerPrefix + f.getTargetCanonicalPath()))) skipReferredFolder = true;
                        else {
                            parents.put(new FileKey(markerPrefix + f.getTargetCanonicalPath()), new FileRecord(""));
                            Stack tree = new Stack();
                            String iitem = FileOps.getParent(f.getTargetCanonicalPath());
                            do {
                                if (!parents.containsKey(new FileKey(iitem)) && !hasAncestorPath(iitem, "", includeRules, excludeRules)) {
                                    tree.push(iitem);
                                    parents.put(new FileKey(iitem), new FileRecord(""));
                                }
                                iitem = FileOps.getParent(iitem);
                            }
                            while (iitem != null);
                            String temptargetpath = "";
                            String targetSeparator = "" + FileOps.getSeparator(f.getTargetCanonicalPath());
                            while (!tree.isEmpty()) {
                                String parentpath = (String) tree.pop();
                                if (temptargetpath.length() > 0) temptargetpath += targetSeparator;
                                temptargetpath += parentpath;
                                BackupFile parentFile = catalog.getEntry(f.getJob(), parentpath, "T", f.getBackupJob(), false, true);
                                if ((parentFile == null) && !"Current".equals(f.getJob())) parentFile = catalog.getEntry("Current", parentpath, "T", f.getBackupJob(), false, true);
                                if (parentFile != null) {
                                    writeFile(output, destinationJob, parentFile, includeMetadata, overwrite, false, false);
                                    parents.put(new FileKey(markerPrefix + parentpath), new FileRecord(""));
                                }
                            }
                        }
                    }
                    else {
                        // A plain directory already marked, for instance walked earlier through a
                        // link target, is not walked a second time.
                        if (parents.containsKey(new FileKey(markerPrefix + f.getFullPath()))) skipReferredFolder = true;
                    }
                    if ((link.length() > 0) && !parents.containsKey(new FileKey(markerPrefix + f.getFullPath()))) parents.put(new FileKey(markerPrefix + f.getFullPath()), new FileRecord(""));
                }
                String relPath = link;
                if (f.isFileSystemLink()) relPath = f.getTargetCanonicalPath();
                else if (link.length() > 0) {
                    StringBuffer sb = new StringBuffer(link);
                    sb.append(fRelPath);
                    sb.append(f.getFileName());
                    relPath = sb.toString();
                }
                if (link.length() > 0) {
                    StringBuffer sb = new StringBuffer(dir);
                    sb.append(fRelPath);
                    sb.append(f.getFileName());
                    subTreePath = sb.toString();
                }
                if ((!skipReferredFolder) && (!f.isFileSystemLink() || restoreAll)) walkFiles(subTreePath, parents, relPath, isAllEncrypted);
            }
            else {
                if (inc) {
                    if (queryOptions.getInclude()) {
                        if (!foundAll) {
                            String parentPath = f.getDirPath();
                            if (parentPath != null) {
                                Stack tree = new Stack();
                                String latestVersion = getLatestVersion();
                                do {
                                    if (!parents.containsKey(new FileKey(parentPath))) {
                                        tree.push(parentPath);
                                        parents.put(new FileKey(parentPath), new FileRecord(""));
                                    }
                                    parentPath = FileOps.getParent(parentPath);
                                }
                                while (parentPath != null);
                                while (!tree.isEmpty()) {
                                    String parentpath = (String) tree.pop();
                                    String jo = currentPath;
                                    // The same "Current" redirect as in walkDeltaFiles, keyed on
                                    // the entry's job instead of a destination job.
                                    if ((latestVersion.length() > 0) && (jo.compareTo(latestVersion) >= 0)) jo = "Current";
                                    BackupFile parentFile = null;
                                    try {
                                        parentFile = catalog.getEntry(jo, parentpath, "T", "", false, true);
                                    }
                                    catch(EntryNotFoundException ex1) {
                                        if (!"Current".equals(jo)) {
                                            try {
                                                parentFile = catalog.getEntry("Current", parentpath, "T", "", false, true);
                                            }
                                            catch(EntryNotFoundException ex2) {
                                                // This fallback tries every cached job except
                                                // "Current", without the ordering limit used in
                                                // walkDeltaFiles.
                                                for (Iterator i = getCachedFiles(catalog).iterator(); i.hasNext() && (parentFile == null);) {
                                                    String jj = (String) i.next();
                                                    if (jj.equals("Current")) continue;
                                                    else {
                                                        try {
                                                            parentFile = catalog.getEntry(jj, parentpath, "T", "", false, true);
                                                        }
                                                        catch(EntryNotFoundException ex) {}
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (parentFile != null) {
                                        if (link.length() > 0) writeFileNamed(output, destinationJob, parentFile, includeMetadata, overwrite, false, false, false, dir);
                                        else writeFile(output, destinationJob, parentFile, includeMetadata, overwrite, false, false);
                                    }
                                }
                                foundAll = true;
                            }
                        }
                    }
                    
                    if (f.isDelta() || f.isLinkedToOther()) {
                        isAllEncrypted &= isAllEncrypted(f);
                    }
                    if (isAllEncrypted || (!f.isDelta() && !f.isLinkedToOther())) {
                        String _hp = f.getHp();
                        String _hm = f.getHm();
                        applyReferencedNames(f);
                        
                        // Inside a link target the entry goes straight to writeFileFull with a
                        // fresh reference list so the display directory is applied.
                        if (link.length() > 0) writeFileFull(output, destinationJob, f, includeMetadata, overwrite, false, false, isAllEncrypted, dir, catalog, new ArrayList(), getCachedFiles(catalog), "all");
                        else writeFileCatalog(output, destinationJob, f, includeMetadata, overwrite, false, false, isAllEncrypted, "", catalog, getCachedFiles(catalog), "all");

                        f.setHp(_hp);
                        f.setHm(_hm);                            
                    }
                    else {
                        if (link.length() > 0) writeFileTree(f, includeMetadata, overwrite, dir);
                        else writeFileTree(f, includeMetadata, overwrite, "");
                    }
                }
            }
        }
    }

    /**
     * Seeds the chain with the file itself, extends it with older versions of the same path, and
     * hands it to writeChain to order and write.
     */
    protected void writeFileTree(BackupFile f, boolean encrypt, boolean encryptMail, String nestedPath) throws
            IOException
    {
        ArrayList chain = new ArrayList(50);
        chain.add(f);
        collectParentChain(chain, f, f.getFullPath(), f.getBackupJob());
        writeChain(chain, encrypt, encryptMail, nestedPath);
    }
    /**
     * Scans the versions of path in currentFile's directory in query order, adding entries older
     * than prevJob until a marked base version ends the chain; link entries redirect the scan to
     * their target, recursively.
     */
    public void collectParentChain(ArrayList chain, BackupFile currentFile, String path, String prevJob) {
        // Offset 0 with count -1 asks for all matching entries in one page set, with the path
        // passed as the search term.
        Collection entries = catalog.queryEntries(currentFile.getDirPath(), new BackupFileFilter(), 0, -1, path, false, "", "", true).getPages();
        // Computed once over every returned entry; when any is marked, links are added as plain
        // versions instead of being followed.
        boolean hasMarked = hasMarkedEntry(new ArrayList(entries));
        for (Iterator i = entries.iterator();i.hasNext();) {
            BackupFile f = (BackupFile) i.next();
            // Other paths, hidden entries and skipped entries never join the chain.
            if (!path.equals(f.getFullPath()) 
                    || f.isHidden() || f.isSkipped()) {
                continue;
            }
            else if (f.isLinkedToOther() && !hasMarked) {
                BackupFile lbf = catalog.fetchLinkTarget(f.getLinkString());
                collectParentChain(chain, lbf, lbf.getFullPath(), lbf.getBackupJob());
                return;
            }
            else if ((prevJob.compareTo(f.getBackupJob()) <=0) ||
                    ((chain.size() == 1) &&
                    currentFile.isChained() &&
                    !currentFile.getBaseJob().equals(f.getBackupJob()))) {
                continue;
            }
            else if ("D".equals(f.getType())) {
                if (!isListed(f, chain)) {
                    chain.add(f);
                }
                BackupFile fullFile = findBaseEntry(f.getBaseJob(), path, entries);
                if ((fullFile != null) && !isListed(fullFile, chain)) {
                    chain.add(fullFile);
                }
                if (hasMarkedEntry(chain)) break;
                else continue;
            }
            else if ((!f.isMarked()) && (!f.isMarkedForDeletion())) {
                if (f.isLinkedToOther() && !hasMarked) {
                    if (!isListed(f, chain)) {
                        chain.add(f);
                    }
                    BackupFile lbf = catalog.fetchLinkTarget(f.getLinkString());
                    collectParentChain(chain, lbf, lbf.getFullPath(), lbf.getBackupJob());
                    break;
                }
                else if (!isListed(f, chain))
                    chain.add(f);
                continue;
            }
            else if (!isListed(f, chain)) {
                chain.add(f);
            }
            break;
        }
    }
    /**
     * True when any entry is marked or marked for deletion; an empty list gives false.
     */
    public static boolean hasMarkedEntry(ArrayList chain) {
        boolean result = false;
        for (Iterator i = chain.iterator(); i.hasNext();) {
            BackupFile f = (BackupFile) i.next();
            if (f.isMarked() || f.isMarkedForDeletion()) {
                result = true;
                break;
            }
        }
        return result;
    }
    /**
     * Only link entries in the chain are compared, and only when file's previous link is
     * non-empty: the parsed link's name, directory, encoded path and tail must equal file's job,
     * backup job, full path and type; a link that fails to parse yields false.
     */
    private static boolean isListed(BackupFile file, ArrayList chain) {
        try {
        for (Iterator i = chain.iterator(); i.hasNext();) {
            BackupFile bf = (BackupFile) i.next();
            if (bf.isLinkEntry() && !"".equals(file.getPrevLink())) {
                String strLink = bf.getLinkString();
                BackupFileLink bfl = BackupFileLink.parseLink(strLink);
                String job = bfl.getName();
                String prevJob = bfl.getDirPath();
                String path = bfl.getEncodedPath();
                String type = bfl.getTail();
                if (job.equals(file.getJob()) &&
                        prevJob.equals(file.getBackupJob()) &&
                        path.equals(file.getFullPath()) &&
                        type.equals(file.getType())) {
                    return true;
                }
            }
        }
        }
        catch(BackupSetIndexException ex) {
            return false;
        }
        return false;
    }
    /**
     * Returns the first marked entry for path whose base job equals baseJob, in collection order,
     * or null.
     */
    private static BackupFile findBaseEntry(String baseJob, String path, Collection coll) {
        for (Iterator i = coll.iterator(); i.hasNext();) {
            BackupFile file = (BackupFile) i.next();
            if (path.equals(file.getFullPath()) && (file.isMarked() || file.isMarkedForDeletion())
                    && baseJob.equals(file.getBaseJob())) {
                return file;
            }
        }
        return null;
    }
    /**
     * Orders the chain from the first entry: a marked entry stands alone; a "D" or root entry is
     * followed by the first marked entry; any other entry is followed by each later-scanned entry
     * whose backup job is the current base job; with no base, an ERROR element is written instead.
     */
    private void writeChain(ArrayList chain, boolean encryptFile, boolean encryptMail, String nestedPath)
            throws IOException
    {
        ArrayList arranged = new ArrayList(5);
        Iterator it = chain.iterator();
        if (it.hasNext()) {
            BackupFile bf = (BackupFile) it.next();
            if (bf.isMarked() || bf.isMarkedForDeletion()) {
                arranged.add(bf);
            }
            else if ("D".equals(bf.getType()) || bf.isRoot()) {
                BackupFile fullFile = findFirstMarked(chain);
                if (fullFile != null) {
                    arranged.add(bf);
                    arranged.add(fullFile);
                }
                else {
                    writeMissingBaseError(output, bf);
                    return;
                }
            }
            else if (it.hasNext()) {
                arranged.add(bf);
                // One pass in chain order: with X based on J2, Y in J2 based on J1 and Z in J1,
                // the result is X, Y, Z, but a base met before the delta pointing to it is not
                // picked up.
                for (Iterator i = chain.iterator(); i.hasNext();) {
                    BackupFile prevFile = (BackupFile) i.next();
                    if (prevFile.getBackupJob().equals(bf.getBaseJob())) {
                        arranged.add(prevFile);
                        bf = prevFile;
                    }
                }
            }
            else {
                writeMissingBaseError(output, bf);
                return;
            }
        }
        writeChainEntries(destinationJob, output, arranged, encryptFile, encryptMail, nestedPath);
    }
    /**
     * Writes each entry paired with the next one as its previous version; the last entry is paired
     * with a dummy copy of the first, so every element gets previous-version attributes.
     */
    private void writeChainEntries(String destJob,
            Writer output,
            ArrayList chain,
            boolean encryptFile,
            boolean encryptMail,
            String nestedPath)
            throws IOException
    {
        // The dummy takes the first entry's other fields and gets path and job "Dummy", type "F"
        // and version 0.
        BackupFile dummyFile = new BackupFile((BackupFile) chain.get(0));
        dummyFile.setFullPath("Dummy");
        dummyFile.setType("F");
        dummyFile.setJob("Dummy");
        dummyFile.setVersion(0);
        for (int i = 0, n = chain.size(); i < n; i++) {
            BackupFile f = (BackupFile) chain.get(i);
            BackupFile prevFile = nextEntry(chain, i);
            if (prevFile != null) {
                String _hp = f.getHp();
                String _hm = f.getHm();
                applyReferencedNames(f);
                writeFileInfo(output, destJob, f, prevFile, encryptFile, encryptMail, nestedPath);
                f.setHp(_hp);
                f.setHm(_hm);
            }
            else {
                String _hp = f.getHp();
                String _hm = f.getHm();
                applyReferencedNames(f);
                writeFileInfo(output, destJob, f, dummyFile, encryptFile, encryptMail, nestedPath);
                f.setHp(_hp);
                f.setHm(_hm);
                break;
            }
        }
    }
    /**
     * Returns the element after index i, or null when i is the last index.
     */
    private BackupFile nextEntry(ArrayList chain, int i) {
        BackupFile result = null;
        if (chain.size() > i + 1) {
            result = (BackupFile) chain.get(i + 1);
        }
        return result;
    }
    /**
     * Returns the first entry that is marked or marked for deletion, or null when none is.
     */
    public static BackupFile findFirstMarked(ArrayList chain) {
        BackupFile result = null;
        for (Iterator i = chain.iterator(); i.hasNext();) {
            BackupFile dbf = (BackupFile) i.next();
            if (dbf.isMarked() || dbf.isMarkedForDeletion()) {
                result = dbf;
                break;
            }
        }
        return result;
    }
    /**
     * Checks include rules, then exclude rules, against the entry's path and, inside a link
     * target, its display path; the longest matching rule wins, and an exclude overrides only when
     * longer than the include match.
     */
    private MatchResult matchRules(BackupFile f, String fullPath, List includeRules, List excludeRules) throws BackupSetIndexException {
        boolean inDir = false;
        boolean nestedMatch = false;
        boolean firstMatch = false;
        String path = f.getFullPath();
        String targetType = f.getType();
        String targetBackupJob = f.getBackupJob();

        String typePath = "";
        String nestedTypePath = "";
        outerloop:for (int i = 0; i < includeRules.size(); i++) {
            String rulePath = (String) includeRules.get(i);
            String linkType = "";
            String baseJob = "";
            String baseBackupJob = "";
            String backupJob = "";
            boolean allBackupJob = false;
            // Suffixes are stripped from the end in order: "-1", "Current" or a date as the rule's
            // own job, then the type code, LC or LD as two characters and anything else as one,
            // then "Current", "ALL" or a date as base job, then "ALL" or a date as backup job.
            if (rulePath.length() > 0) {
                if (rulePath.endsWith("-1")) {
                    rulePath = rulePath.substring(0, rulePath.length() - 2);
                }
                else if (rulePath.endsWith("Current")) {
                    baseBackupJob = "Current";
                    rulePath = rulePath.substring(0, rulePath.length() - "Current".length());
                }
                else {
                    baseBackupJob = rulePath.substring(rulePath.length() - BackupFileConstants.DATE_SUFFIX_LENGTH);
                    rulePath = rulePath.substring(0, rulePath.length() - BackupFileConstants.DATE_SUFFIX_LENGTH);
                }
                linkType = rulePath.substring(rulePath.length() - 2);
                if (("LC".equals(linkType)) || ("LD".equals(linkType))) rulePath = rulePath.substring(0, rulePath.length() - 2);
                else {
                    linkType = rulePath.substring(rulePath.length() - 1);
                    rulePath = rulePath.substring(0, rulePath.length() - 1);
                }
            }
            if (rulePath.endsWith("Current")) {
                baseJob = rulePath.substring(rulePath.length() - BackupFileConstants.CURRENT_SUFFIX_LENGTH);
                rulePath = rulePath.substring(0, rulePath.length() - BackupFileConstants.CURRENT_SUFFIX_LENGTH);
            }
            else if (rulePath.endsWith("ALL")) {
                rulePath = rulePath.substring(0, rulePath.length() - BackupFileConstants.ALL_SUFFIX_LENGTH);
                allBackupJob = true;
            }
            else if (rulePath.length() >= BackupFileConstants.DATE_SUFFIX_LENGTH) {
                baseJob = rulePath.substring(rulePath.length() - BackupFileConstants.DATE_SUFFIX_LENGTH);
                rulePath = rulePath.substring(0, rulePath.length() - BackupFileConstants.DATE_SUFFIX_LENGTH);
            }
            if (rulePath.endsWith("ALL")) {
                rulePath = rulePath.substring(0, rulePath.length() - BackupFileConstants.ALL_SUFFIX_LENGTH);
                allBackupJob = true;
            }
            else if (rulePath.length() >= BackupFileConstants.DATE_SUFFIX_LENGTH) {
                backupJob = rulePath.substring(rulePath.length() - BackupFileConstants.DATE_SUFFIX_LENGTH);
                rulePath = rulePath.substring(0, rulePath.length() - BackupFileConstants.DATE_SUFFIX_LENGTH);
            }
            // A rule reduced to an empty path includes everything at once, ending the method
            // before any later rule or exclude rule is checked.
            if (("".equals(rulePath))) return new MatchResult(true, true, true);
            if (!allBackupJob) {
                try {
                    // With a display path the rule's lookup only has to succeed; otherwise the
                    // rule's type is replaced by the stored entry's type, and a failed lookup
                    // turns C or CD into LC and any other type into LD.
                    if (fullPath.length() > 0) catalog.lookupEntry(baseJob, path, linkType, backupJob);
                    else linkType = catalog.lookupEntry(baseJob, rulePath, linkType, backupJob).getType();
                }
                catch(EntryNotFoundException ex) {
                    if ("C".equals(linkType) || "CD".equals(linkType)) linkType = "LC";
                    else linkType = "LD";
                }
            }
            if (allBackupJob && f.isDirectory() && ((baseBackupJob.length() > 0) && f.getFullPath().equals(rulePath) && !f.getJob().equals(baseBackupJob))) {
                // the folder itself belongs to another job than the rule names, so the rule is ignored
            }
            else if (isTypeMatch(linkType, targetType)) {
                if ((backupJob.equals("") || targetBackupJob.equals(backupJob)) && (rulePath.equals(path)) && (baseJob.equals("") || f.getJob().equals(baseJob))) {
                    typePath = rulePath;
                    inDir = true;
                    firstMatch = true;
                }
                if ((fullPath.length() > 0) && (backupJob.equals("") || targetBackupJob.equals(backupJob)) && rulePath.equals(fullPath) && (baseJob.equals("") || f.getJob().equals(baseJob))) {
                    nestedTypePath = rulePath;
                    inDir = true;
                    nestedMatch = true;
                }
            }
            else if ("T".equals(linkType) && ((f.isDirectory()) || (path.length() > rulePath.length()))) {
                if ((path.startsWith(rulePath)) && (path.length() >= rulePath.length()) && (typePath.length() < rulePath.length())) {
                    String iitem = path;
                    do {
                        if (iitem.equals(rulePath)) {
                            typePath = rulePath;
                            inDir = true;
                            firstMatch = true;
                            continue outerloop;
                        }
                        iitem = FileOps.getParent(iitem);
                    }
                    while (iitem != null);
                }
                else if ((fullPath.length() > 0) && ((f.isDirectory()) || (fullPath.length() > rulePath.length())) && (fullPath.startsWith(rulePath)) && (fullPath.length() >= rulePath.length()) && (nestedTypePath.length() < rulePath.length())) {
                    String iitem = fullPath;
                    do {
                        if (iitem.equals(rulePath)) {
                            nestedTypePath = rulePath;
                            inDir = true;
                            nestedMatch = true;
                            break;
                        }
                        iitem = FileOps.getParent(iitem);
                    }
                    while (iitem != null);
                }
            }
        }
        // Parsed like the include rules, except that the job-suffix steps strip a date only when
        // the remaining path is longer than the date length, not equal to it.
        outerloop2:for (int i = 0; i < excludeRules.size(); i++) {
            String rulePath = (String) excludeRules.get(i);
            String linkType = "";
            String baseJob = "";
            String baseBackupJob = "";
            String backupJob = "";
            boolean allBackupJob = false;
            if (rulePath.length() > 0) {
                if (rulePath.endsWith("-1")) {
                    rulePath = rulePath.substring(0, rulePath.length() - 2);
                }
                else if (rulePath.endsWith("Current")) {
                    baseBackupJob = "Current";
                    rulePath = rulePath.substring(0, rulePath.length() - "Current".length());
                }
                else {
                    baseBackupJob = rulePath.substring(rulePath.length() - BackupFileConstants.DATE_SUFFIX_LENGTH);
                    rulePath = rulePath.substring(0, rulePath.length() - BackupFileConstants.DATE_SUFFIX_LENGTH);
                }
                linkType = rulePath.substring(rulePath.length() - 2);
                if (("LC".equals(linkType)) || ("LD".equals(linkType))) rulePath = rulePath.substring(0, rulePath.length() - 2);
                else {
                    linkType = rulePath.substring(rulePath.length() - 1);
                    rulePath = rulePath.substring(0, rulePath.length() - 1);
                }
            }
            if (rulePath.endsWith("Current")) {
                baseJob = rulePath.substring(rulePath.length() - BackupFileConstants.CURRENT_SUFFIX_LENGTH);
                rulePath = rulePath.substring(0, rulePath.length() - BackupFileConstants.CURRENT_SUFFIX_LENGTH);
            }
            else if (rulePath.endsWith("ALL")) {
                rulePath = rulePath.substring(0, rulePath.length() - BackupFileConstants.ALL_SUFFIX_LENGTH);
                allBackupJob = true;
            }
            else if (rulePath.length() > BackupFileConstants.DATE_SUFFIX_LENGTH) {
                baseJob = rulePath.substring(rulePath.length() - BackupFileConstants.DATE_SUFFIX_LENGTH);
                rulePath = rulePath.substring(0, rulePath.length() - BackupFileConstants.DATE_SUFFIX_LENGTH);
            }
            if (rulePath.endsWith("ALL")) {
                rulePath = rulePath.substring(0, rulePath.length() - BackupFileConstants.ALL_SUFFIX_LENGTH);
                allBackupJob = true;
            }
            else if (rulePath.length() > BackupFileConstants.DATE_SUFFIX_LENGTH) {
                backupJob = rulePath.substring(rulePath.length() - BackupFileConstants.DATE_SUFFIX_LENGTH);
                rulePath = rulePath.substring(0, rulePath.length() - BackupFileConstants.DATE_SUFFIX_LENGTH);
            }
            if (!allBackupJob) {
                try {
                    catalog.lookupEntry(baseJob, rulePath, linkType, backupJob);
                }
                catch(EntryNotFoundException ex) {
                    if ("C".equals(linkType) || "CD".equals(linkType)) linkType = "LC";
                    else linkType = "LD";
                }
            }
            if (allBackupJob && f.isDirectory() && ((baseBackupJob.length() > 0) && f.getFullPath().equals(rulePath) && !f.getJob().equals(baseBackupJob))) {
                // the folder itself belongs to another job than the rule names, so the rule is ignored
            }
            else {
                // The type check is skipped when either the entry or the rule is a tree type "T".
                boolean chktype = !(("T".equals(targetType)) || ("T".equals(linkType)));
                boolean isFullPathEqual = rulePath.equals(path);
                if (fullPath.length() > 0) isFullPathEqual |= rulePath.equals(fullPath);
                boolean isLinkTypeEqual = linkType.equals(targetType);
                boolean isJobEqual = backupJob.equals(targetBackupJob);
                boolean isBaseEqual = baseJob.equals(f.getJob());
                boolean isBothDeleted = ("D".equals(linkType)) && ("D".equals(targetType));
                boolean isBothIncremental = ("I".equals(linkType)) && ("I".equals(targetType));
                boolean isBothLinkDeleted = ("LD".equals(linkType)) && ("LD".equals(targetType));
                if (allBackupJob || (isBaseEqual
                        && (!chktype || !isFullPathEqual || isLinkTypeEqual)
                        && (!isBothDeleted || isJobEqual || !isFullPathEqual)
                        && (!isBothIncremental || isJobEqual || !isFullPathEqual)
                        && (!isBothLinkDeleted || isJobEqual || !isFullPathEqual)))
                {
                    // Include "/a" and exclude "/a/b" on "/a/b/c" clears the match because the
                    // exclude is longer; an exclude of the same length as the include match
                    // changes nothing.
                    if (path.startsWith(rulePath) && (path.length() >= rulePath.length()) && (typePath.length() < rulePath.length())) {
                        String iitem = path;
                        do {
                            if (iitem.equals(rulePath)) {
                                typePath = rulePath;
                                inDir = false;
                                firstMatch = false;
                                continue outerloop2;
                            }
                            iitem = FileOps.getParent(iitem);
                        }
                        while (iitem != null);
                    }
                    else if ((fullPath.length() > 0) && (fullPath.startsWith(rulePath)) && (fullPath.length() >= rulePath.length()) && (nestedTypePath.length() < rulePath.length())) {
                        String iitem = fullPath;
                        do {
                            if (iitem.equals(rulePath)) {
                                nestedTypePath = rulePath;
                                inDir = false;
                                nestedMatch = false;
                                break;
                            }
                            iitem = FileOps.getParent(iitem);
                        }
                        while (iitem != null);
                    }
                }
            }
        }
        return new MatchResult(inDir, nestedMatch, firstMatch);
    }
    /**
     * True only when both types are "F", both "D", both "I" or both "LD"; "T", "C" and "LC" never
     * match here.
     */
    private boolean isTypeMatch(String linkType, String targetType) {
        boolean matches = false;
        boolean singleTypeMatch = (("F".equals(linkType)) && ("F".equals(targetType)));
        boolean directoryTypeMatch = (("D".equals(linkType)) && ("D".equals(targetType)));
        boolean incrementalTypeMatch = (("I".equals(linkType)) && ("I".equals(targetType)));
        boolean linkDeletedTypeMatch = (("LD".equals(linkType)) && ("LD".equals(targetType)));
        matches = singleTypeMatch || directoryTypeMatch || incrementalTypeMatch || linkDeletedTypeMatch;
        return matches;
    }
    /**
     * True when some include or exclude rule names a strict descendant of the entry path or
     * display path, so the walk keeps the directory to reach it; an empty include rule returns
     * false at once.
     */
    private boolean hasAncestorRule(BackupFile f, String fullPath, List includeRules, List excludeRules) throws BackupSetIndexException {
        String path = f.getFullPath();
        for (int i = 0; i < includeRules.size(); i++) {
            String rulePath = (String) includeRules.get(i);
            String backupJob = "";
            String baseJob = "";
            String linkType = "";
            boolean allBackupJob = false;
            if (rulePath.length() > 0) {
                if (rulePath.endsWith("-1")) {
                    rulePath = rulePath.substring(0, rulePath.length() - 2);
                }
                else if (rulePath.endsWith("Current")) {
                    rulePath = rulePath.substring(0, rulePath.length() - "Current".length());
                }
                else {
                    rulePath = rulePath.substring(0, rulePath.length() - BackupFileConstants.DATE_SUFFIX_LENGTH);
                }
                linkType = rulePath.substring(rulePath.length() - 2);
                if (("LC".equals(linkType)) || ("LD".equals(linkType))) rulePath = rulePath.substring(0, rulePath.length() - 2);
                else {
                    linkType = rulePath.substring(rulePath.length() - 1);
                    rulePath = rulePath.substring(0, rulePath.length() - 1);
                }
            }
            if (rulePath.endsWith("Current")) {
                baseJob = rulePath.substring(rulePath.length() - BackupFileConstants.CURRENT_SUFFIX_LENGTH);
                rulePath = rulePath.substring(0, rulePath.length() - BackupFileConstants.CURRENT_SUFFIX_LENGTH);
            }
            else if (rulePath.endsWith("ALL")) {
                rulePath = rulePath.substring(0, rulePath.length() - BackupFileConstants.ALL_SUFFIX_LENGTH);
                allBackupJob = true;
            }
            else if (rulePath.length() >= BackupFileConstants.DATE_SUFFIX_LENGTH) {
                baseJob = rulePath.substring(rulePath.length() - BackupFileConstants.DATE_SUFFIX_LENGTH);
                rulePath = rulePath.substring(0, rulePath.length() - BackupFileConstants.DATE_SUFFIX_LENGTH);
            }
            if (rulePath.endsWith("ALL")) {
                rulePath = rulePath.substring(0, rulePath.length() - BackupFileConstants.ALL_SUFFIX_LENGTH);
                allBackupJob = true;
            }
            else if (rulePath.length() >= BackupFileConstants.DATE_SUFFIX_LENGTH) {
                backupJob = rulePath.substring(rulePath.length() - BackupFileConstants.DATE_SUFFIX_LENGTH);
                rulePath = rulePath.substring(0, rulePath.length() - BackupFileConstants.DATE_SUFFIX_LENGTH);
            }
            if (("".equals(rulePath))) return false;
            if (!allBackupJob) {
                try {
                    catalog.lookupEntry(baseJob, rulePath, linkType, backupJob);
                }
                catch(EntryNotFoundException ex) {
                    if ("C".equals(linkType) || "CD".equals(linkType)) linkType = "LC";
                    else linkType = "LD";
                }
            }
            if ((rulePath.startsWith(path)) && (rulePath.length() > path.length())) {
                String iitem = rulePath;
                do {
                    if (iitem.equals(path)) return true;
                    iitem = FileOps.getParent(iitem);
                }
                while (iitem != null);
            }
            else if ((fullPath.length() > 0) && (rulePath.startsWith(fullPath)) && (rulePath.length() > fullPath.length())) {
                String iitem = rulePath;
                do {
                    if (iitem.equals(fullPath)) return true;
                    iitem = FileOps.getParent(iitem);
                }
                while (iitem != null);
            }
        }
        // Exclude rules here are not first stripped of the "-1", "Current" or date suffix; parsing
        // starts with the type code.
        for (int i = 0; i < excludeRules.size(); i++) {
            String rulePath = (String) excludeRules.get(i);
            String linkType = "";
            if (rulePath.length() > 0) {
                linkType = rulePath.substring(rulePath.length() - 2);
                if (("LC".equals(linkType)) || ("LD".equals(linkType))) rulePath = rulePath.substring(0, rulePath.length() - 2);
                else {
                    linkType = rulePath.substring(rulePath.length() - 1);
                    rulePath = rulePath.substring(0, rulePath.length() - 1);
                }
            }
            if (rulePath.endsWith("Current")) {
                rulePath = rulePath.substring(0, rulePath.length() - BackupFileConstants.CURRENT_SUFFIX_LENGTH);
            }
            else if (rulePath.endsWith("ALL")) {
                rulePath = rulePath.substring(0, rulePath.length() - BackupFileConstants.ALL_SUFFIX_LENGTH);
            }
            else if (rulePath.length() > BackupFileConstants.DATE_SUFFIX_LENGTH) {
                rulePath = rulePath.substring(0, rulePath.length() - BackupFileConstants.DATE_SUFFIX_LENGTH);
            }
            if (rulePath.endsWith("ALL")) {
                rulePath = rulePath.substring(0, rulePath.length() - BackupFileConstants.ALL_SUFFIX_LENGTH);
            }
            else if (rulePath.length() > BackupFileConstants.DATE_SUFFIX_LENGTH) {
                rulePath = rulePath.substring(0, rulePath.length() - BackupFileConstants.DATE_SUFFIX_LENGTH);
            }
            if ((rulePath.startsWith(path)) && (rulePath.length() > path.length())) {
                String iitem = rulePath;
                do {
                    if (iitem.equals(path)) return true;
                    iitem = FileOps.getParent(iitem);
                }
                while (iitem != null);
            }
            else if ((fullPath.length() > 0) && (rulePath.startsWith(fullPath)) && (rulePath.length() > fullPath.length())) {
                String iitem = rulePath;
                do {
                    if (iitem.equals(fullPath)) return true;
                    iitem = FileOps.getParent(iitem);
                }
                while (iitem != null);
            }
        }
        return false;
    }
    /**
     * Path-only form of matchRules: it takes the entry's full path and never touches the catalog.
     */
    private MatchResult matchRulesOf(BackupFile f, String fullPath, List includeRules, List excludeRules) {
        String path = f.getFullPath();
        return matchPathRules(path, fullPath, includeRules, excludeRules);
    }
    /**
     * Ignores types and jobs; each rule is stripped of its type code and up to two job suffixes,
     * then compared by path. For "/dataT" only "T" is removed, leaving "/data", which matches
     * "/data" and everything below it.
     */
    private MatchResult matchPathRules(String path, String fullPath, List includeRules, List excludeRules) {
        boolean inDir = false;
        boolean nestedMatch = false;
        boolean firstMatch = false;
        String typePath = "";
        String nestedTypePath = "";
        for (int i = 0; i < includeRules.size(); i++) {
            String rulePath = (String) includeRules.get(i);
            String linkType = "";
            if (rulePath.length() > 0) {
                linkType = rulePath.substring(rulePath.length() - 2);
                if (("LC".equals(linkType)) || ("LD".equals(linkType))) rulePath = rulePath.substring(0, rulePath.length() - 2);
                else {
                    linkType = rulePath.substring(rulePath.length() - 1);
                    rulePath = rulePath.substring(0, rulePath.length() - 1);
                }
            }
            if (rulePath.endsWith("Current")) {
                rulePath = rulePath.substring(0, rulePath.length() - currentLabelLength);
            }
            else if (rulePath.endsWith("ALL")) {
                rulePath = rulePath.substring(0, rulePath.length() - BackupFileConstants.ALL_SUFFIX_LENGTH);
            }
            else if (rulePath.length() >= dateFormatLength) {
                rulePath = rulePath.substring(0, rulePath.length() - dateFormatLength);
            }
            if (rulePath.endsWith("ALL")) {
                rulePath = rulePath.substring(0, rulePath.length() - BackupFileConstants.ALL_SUFFIX_LENGTH);
            }
            else if (rulePath.length() >= dateFormatLength) {
                rulePath = rulePath.substring(0, rulePath.length() - dateFormatLength);
            }
            // As in matchRules, an empty rule path returns an all-true result before any exclude
            // rule is read.
            if (("".equals(rulePath))) return new MatchResult(true, true, true);
            if (path.startsWith(rulePath) && (path.length() >= rulePath.length()) && (typePath.length() < rulePath.length())) {
                String iitem = path;
                do {
                    if (iitem.equals(rulePath)) {
                        typePath = rulePath;
                        inDir = true;
                        firstMatch = true;
                        break;
                    }
                    iitem = FileOps.getParent(iitem);
                }
                while (iitem != null);
            }
            // Unlike matchRules, the display-path test runs even when the entry path already
            // matched, so both flags can be set by one rule.
            if ((fullPath.length() > 0) && (fullPath.startsWith(rulePath)) && (fullPath.length() >= rulePath.length()) && (nestedTypePath.length() < rulePath.length())) {
                String iitem = fullPath;
                do {
                    if (iitem.equals(rulePath)) {
                        nestedTypePath = rulePath;
                        inDir = true;
                        nestedMatch = true;
                        break;
                    }
                    iitem = FileOps.getParent(iitem);
                }
                while (iitem != null);
            }
        }
        for (int i = 0; i < excludeRules.size(); i++) {
            String rulePath = (String) excludeRules.get(i);
            String linkType = "";
            if (rulePath.length() > 0) {
                linkType = rulePath.substring(rulePath.length() - 2);
                if (("LC".equals(linkType)) || ("LD".equals(linkType))) rulePath = rulePath.substring(0, rulePath.length() - 2);
                else {
                    linkType = rulePath.substring(rulePath.length() - 1);
                    rulePath = rulePath.substring(0, rulePath.length() - 1);
                }
            }
            if (rulePath.endsWith("Current")) {
                rulePath = rulePath.substring(0, rulePath.length() - currentLabelLength);
            }
            else if (rulePath.endsWith("ALL")) {
                rulePath = rulePath.substring(0, rulePath.length() - BackupFileConstants.ALL_SUFFIX_LENGTH);
            }
            else if (rulePath.length() > dateFormatLength) {
                rulePath = rulePath.substring(0, rulePath.length() - dateFormatLength);
            }
            if (rulePath.endsWith("ALL")) {
                rulePath = rulePath.substring(0, rulePath.length() - BackupFileConstants.ALL_SUFFIX_LENGTH);
            }
            else if (rulePath.length() > dateFormatLength) {
                rulePath = rulePath.substring(0, rulePath.length() - dateFormatLength);
            }
            if (path.startsWith(rulePath) && (path.length() >= rulePath.length()) && (typePath.length() < rulePath.length())) {
                String iitem = path;
                do {
                    if (iitem.equals(rulePath)) {
                        typePath = rulePath;
                        inDir = false;
                        firstMatch = false;
                        break;
                    }
                    iitem = FileOps.getParent(iitem);
                }
                while (iitem != null);
            }
            if ((fullPath.length() > 0) && (fullPath.startsWith(rulePath)) && (fullPath.length() >= rulePath.length()) && (nestedTypePath.length() < rulePath.length())) {
                String iitem = fullPath;
                do {
                    if (iitem.equals(rulePath)) {
                        nestedTypePath = rulePath;
                        inDir = false;
                        nestedMatch = false;
                        break;
                    }
                    iitem = FileOps.getParent(iitem);
                }
                while (iitem != null);
            }
        }
        return new MatchResult(inDir, nestedMatch, firstMatch);
    }
    /**
     * Path-only form of hasAncestorRule, taking the entry's full path.
     */
    private boolean hasAncestorRuleOf(BackupFile f, String fullPath, List includeRules, List excludeRules) {
        String path = f.getFullPath();
        return hasAncestorPath(path, fullPath, includeRules, excludeRules);
    }
    /**
     * Used for link ancestors and directories: true when a rule path lies strictly below path or
     * fullPath, found by walking up from the rule path.
     */
    private boolean hasAncestorPath(String path, String fullPath, List includeRules, List excludeRules) {
        for (int i = 0; i < includeRules.size(); i++) {
            String rulePath = (String) includeRules.get(i);
            String linkType = "";
            if (rulePath.length() > 0) {
                linkType = rulePath.substring(rulePath.length() - 2);
                if (("LC".equals(linkType)) || ("LD".equals(linkType))) rulePath = rulePath.substring(0, rulePath.length() - 2);
                else {
                    linkType = rulePath.substring(rulePath.length() - 1);
                    rulePath = rulePath.substring(0, rulePath.length() - 1);
                }
            }
            if (rulePath.endsWith("Current")) {
                rulePath = rulePath.substring(0, rulePath.length() - currentLabelLength);
            }
            else if (rulePath.endsWith("ALL")) {
                rulePath = rulePath.substring(0, rulePath.length() - BackupFileConstants.ALL_SUFFIX_LENGTH);
            }
            else if (rulePath.length() >= dateFormatLength) {
                rulePath = rulePath.substring(0, rulePath.length() - dateFormatLength);
            }
            if (rulePath.endsWith("ALL")) {
                rulePath = rulePath.substring(0, rulePath.length() - BackupFileConstants.ALL_SUFFIX_LENGTH);
            }
            else if (rulePath.length() >= dateFormatLength) {
                rulePath = rulePath.substring(0, rulePath.length() - dateFormatLength);
            }
            // An empty include rule ends the search with false, skipping the remaining include
            // rules and every exclude rule.
            if (("".equals(rulePath))) return false;
            if ((rulePath.startsWith(path)) && (rulePath.length() > path.length())) {
                String iitem = rulePath;
                do {
                    if (iitem.equals(path)) return true;
                    iitem = FileOps.getParent(iitem);
                }
                while (iitem != null);
            }
            if ((fullPath.length() > 0) && (rulePath.startsWith(fullPath)) && (rulePath.length() > fullPath.length())) {
                String iitem = rulePath;
                do {
                    if (iitem.equals(fullPath)) return true;
                    iitem = FileOps.getParent(iitem);
                }
                while (iitem != null);
            }
        }
        for (int i = 0; i < excludeRules.size(); i++) {
            String rulePath = (String) excludeRules.get(i);
            String linkType = "";
            if (rulePath.length() > 0) {
                linkType = rulePath.substring(rulePath.length() - 2);
                if (("LC".equals(linkType)) || ("LD".equals(linkType))) rulePath = rulePath.substring(0, rulePath.length() - 2);
                else {
                    linkType = rulePath.substring(rulePath.length() - 1);
                    rulePath = rulePath.substring(0, rulePath.length() - 1);
                }
            }
            if (rulePath.endsWith("Current")) {
                rulePath = rulePath.substring(0, rulePath.length() - currentLabelLength);
            }
            else if (rulePath.endsWith("ALL")) {
                rulePath = rulePath.substring(0, rulePath.length() - BackupFileConstants.ALL_SUFFIX_LENGTH);
            }
            else if (rulePath.length() > dateFormatLength) {
                rulePath = rulePath.substring(0, rulePath.length() - dateFormatLength);
            }
            if (rulePath.endsWith("ALL")) {
                rulePath = rulePath.substring(0, rulePath.length() - BackupFileConstants.ALL_SUFFIX_LENGTH);
            }
            else if (rulePath.length() > dateFormatLength) {
                rulePath = rulePath.substring(0, rulePath.length() - dateFormatLength);
            }
            if ((rulePath.startsWith(path)) && (rulePath.length() > path.length())) {
                String iitem = rulePath;
                do {
                    if (iitem.equals(path)) return true;
                    iitem = FileOps.getParent(iitem);
                }
                while (iitem != null);
            }
            if ((fullPath.length() > 0) && (rulePath.startsWith(fullPath)) && (rulePath.length() > fullPath.length())) {
                String iitem = rulePath;
                do {
                    if (iitem.equals(fullPath)) return true;
                    iitem = FileOps.getParent(iitem);
                }
                while (iitem != null);
            }
        }
        return false;
    }
    /**
     * True only when the versions of this path in the same job are all encrypted, form an unbroken
     * chain, and include a marked entry; for versions 1, 2 (previous 1), 3 (previous 2) the chain
     * holds, but 1 followed by 3 (previous 2) breaks it.
     */
    private boolean isAllEncrypted(BackupFile f)
    {
        if (cachedPath.equals(f.getFullPath())) return cachedAllEncrypted;
        else {
            String path = f.getFullPath();
            EntryResultSet srv = catalog.queryEntries(
                    f.getDirPath(), new BackupFileFilter(), 0, -1, path, false, "", "", true);
            // The result starts true and is lowered by the first unencrypted or out-of-sequence
            // version; the loop stops there.
            cachedAllEncrypted = true;
            boolean hasMarked = false;
            long prevVer = -1;
            for (Iterator i = srv.getPages().iterator(); i.hasNext();) {
                BackupFile item = (BackupFile) i.next();
                if (!item.getJob().equals(f.getJob())) {
                    continue;
                }
                else if (item.isMarked() || item.isMarkedForDeletion()) {
                    hasMarked = true;
                }
                if (!item.isEncrypted()) {
                    cachedAllEncrypted = false;
                    break;
                }
                if (prevVer == -1) {
                    prevVer = item.getVersion();
                }
                else if (item.getPrevVersion() != prevVer) {
                    cachedAllEncrypted = false;
                    if (debugEnabled) {
                        String msg = "[RestoreXML.getIsAllEncryptedRaf] Delta chain of file " + item.getFile().getPath() + " is broken.";
                        System.out.println(msg);
                    }
                    break;
                }
                prevVer = item.getVersion();
            }
            // A chain with no marked base is never reported as fully encrypted.
            if (!hasMarked) cachedAllEncrypted = false;
            return cachedAllEncrypted;
        }
    }
    /**
     * The opening and closing ROOT tags are written separately so restore() can close ROOT from
     * finally.
     */
    public static final void writeRootStart(Writer output) throws IOException
    {
        if(debugEnabled)
            System.out.println("[RestoreXML.writeStartTag] called");
        output.write("<ROOT>");
    }
    public static final void writeRootEnd(Writer output) throws IOException
    {
        if(debugEnabled)
            System.out.println("[RestoreXML.writeStartTag] called");
        output.write("</ROOT>");
    }
    /**
     * Writes one entry without the file-system object attributes.
     */
    public static void writeFileInfo(Writer output, 
            String destJob, 
            BackupFile file,
            BackupFile prevFile,
            boolean encrypt,
            boolean encryptMail,
            String nestedPath)
            throws IOException
    {
        writeFileInfoFull(output, destJob, file, prevFile, encrypt, encryptMail, nestedPath, false);
    }
    /**
     * Writes one self-closing F element for a chain entry; B, FT, R, Z and ENCRYPT_KEY come from
     * prevFile, the next older entry, while the other attributes describe file.
     */
    public static void writeFileInfoFull(Writer output,
            String destJob,
            BackupFile file,
            BackupFile prevFile,
            boolean encrypt,
            boolean encryptMail,
            String nestedPath,
            boolean writeFileSystemInfo)
            throws IOException
    {
        String time = file.getTimestamp();
        boolean delta = file.getRestoreFlag();
        // The timestamp must be numeric, or parseLong throws NumberFormatException.
        long longtime = Long.parseLong(time);
        // A timestamp in yyyyMMddHHmmssSSS form is converted to milliseconds
        if (longtime > 19700000000000000L)
        {
            TimeZone t = TimeZone.getDefault();
            Date d = DateFormatter.parse(time,
                    "yyyyMMddHHmmssSSS", Locale.US,t);
            // A timestamp that cannot be parsed is written as "0"; values at or below the
            // threshold are written unchanged.
            if (d != null) time = Long.toString(d.getTime());
            else time = "0";
        }
        String job = file.getJob();
        // For incremental entries the D flag is also raised when the entry carries a delta.
        if (file.isIncremental()) delta = file.hasDelta() || delta;
        if (debugEnabled)
        {
            String fullPath = file.getFullPath();
            String msg = "[RestoreXML.writeDeltaFile] FullPath=" + fullPath;
            System.out.println(msg);
        }

        String type = file.getType();
        String prevType = prevFile.getType();
        // For link entries the written type is the last character of the link string, not the
        // stored type.
        if (file.isLinkEntry())
        {
            String linkString = file.getLinkString();
            type = linkString.substring(linkString.length() - 1);
        }
        if (prevFile.isLinkEntry())
        {
            String linkString = prevFile.getLinkString();
            prevType = linkString.substring(linkString.length() - 1);
        }

        // Beginning of the backup information tag
        output.write("<F");
        output.write(toAttribute("E", destJob));
        output.write(toAttribute("J", job));
        output.write(toBooleanAttribute("D", delta));
        String fName = file.getFullPath();
        if (nestedPath.length() > 0)
        {
            // Inside a link target the name becomes nestedPath, separator and file name, e.g.
            // "/out" + "/" + "a.txt" gives "/out/a.txt".
            fName = nestedPath + FileOps.getSeparator(fName) + file.getFileName();
        }
        // The ENCRYPT attribute tells the reader whether N is base64 of UTF-8 or plain text;
        // encoding happens only when the flag is on and the name needs it.
        if (encrypt && StringUtil.needsEncoding(fName))
        {
            output.write(toAttribute("ENCRYPT", "Y"));
            output.write(toAttribute("N", encodeUtf8(fName)));
        }
        else
        {
            output.write(toAttribute("ENCRYPT", "N"));
            output.write(toAttribute("N", fName));
        }
        output.write(toAttribute("T", time));
        output.write(toAttribute("S", file.getState()));
        output.write(toAttribute("O", file.getOwner()));
        output.write(toAttribute("C", file.getCryptoSetting()));
        output.write(toAttribute("Y", type));
        output.write(toAttribute("DJOB", file.getBackupJob()));

        output.write(toAttribute("B", prevFile.getJob()));
        // A "D" entry always writes FT="F", whatever the previous entry's type.
        output.write(toAttribute("FT", ("D".equals(type))? "F":prevType));
        output.write(toAttribute("R", prevFile.getCryptoSetting()));
        output.write(toAttribute("Z", prevFile.getState()));
        String messageId = file.getMessageId();
        output.write(toAttribute("MID", (messageId == null) ? "" : messageId));
        String mailFrom = file.getMailFrom();
        if (encryptMail && StringUtil.needsEncoding(mailFrom))
        {
            output.write(toAttribute("EMFROM", "Y"));
            output.write(toAttribute("MFROM", (mailFrom == null) ? "" : encodeUtf8(mailFrom)));
        }
        else
        {
            output.write(toAttribute("EMFROM", "N"));
            output.write(toAttribute("MFROM", (mailFrom == null) ? "" : mailFrom));
        }
        String mailTo = file.getMailTo();
        if (encryptMail && StringUtil.needsEncoding(mailTo))
        {
            output.write(toAttribute("EMTO", "Y"));
            output.write(toAttribute("MTO", (mailTo == null) ? "" : encodeUtf8(mailTo)));
        }
        else
        {
            output.write(toAttribute("EMTO", "N"));
            output.write(toAttribute("MTO", (mailTo == null) ? "" : mailTo));
        }
        String mailSub = file.getMailSubject();
        if (mailSub == null) mailSub = "";
        if (encrypt && StringUtil.needsEncoding(mailSub))
        {
            output.write(toAttribute("EMSUB", "Y"));
            output.write(toAttribute("MSUB", encodeUtf8(mailSub)));
        }
        else
        {
            output.write(toAttribute("EMSUB", "N"));
            output.write(toAttribute("MSUB", mailSub));
        }
        String mailRDate = file.getMailReceiveDate();
        output.write(toAttribute("MRDATE", (mailRDate == null) ? "" : mailRDate));
        String mailSDate = file.getMailSendDate();
        output.write(toAttribute("MSDATE", (mailSDate == null) ? "" : mailSDate));
        String fpmit = file.getFpmit();
        // A value that would need encoding is blanked rather than encoded.
        if (StringUtil.needsEncoding(fpmit)) fpmit = "";
        output.write(toAttribute("FPMIT", (fpmit == null) ? "" : fpmit));
        String encType = file.getEncryptionType();
        output.write(toAttribute("ETYPE", (encType == null) ? "" : encType));
        String origSize = file.getOriginalSize();
        output.write(toAttribute("AOSIZE", (origSize == null) ? "" : origSize));
        String encKey = prevFile.getEncryptKey();
        output.write(toAttribute("ENCRYPT_KEY", (encKey == null) ? "" : encKey));
        // CN keeps the catalog path even when N was rewritten under a nested path.
        output.write(toAttribute("CN", file.getFullPath()));

        if (writeFileSystemInfo)
        {
            // Symbolic link information
            output.write(toAttribute("FILE_SYSTEM_OBJECT_TYPE", file.getObjectType()));
            String temp = file.getTargetPath();
            output.write(toAttribute("FILE_SYSTEM_OBJECT_TARGET_PATH", temp == null ? "" : temp));
            output.write(toAttribute("FILE_SYSTEM_OBJECT_TARGET_TYPE", file.getTargetType()));
            temp = file.getTargetCanonicalPath();
            output.write(toAttribute("FILE_SYSTEM_OBJECT_TARGET_CANONICAL_PATH", temp == null ? "" : temp));
        }

        output.write(toAttribute("HP", file.getHp()));
        output.write(toAttribute("HM", file.getHm()));

        output.write("/>");
    }
    /**
     * Delegates through writeFileMerge and writeFileNamed to writeFileFull with no catalog, so
     * referenced targets are never written by this path.
     */
    public static final void writeFile(Writer output, 
            String destJob,
            BackupFile file,
            boolean encrypt,
            boolean encryptMail,
            boolean includeJob,
            boolean hasJob)
            throws IOException
    {
        writeFileMerge(output, destJob, file, encrypt, encryptMail, includeJob, hasJob, false);
    }
    public static final void writeFileMerge(Writer output,
            String destJob,
            BackupFile file,
            boolean encrypt,
            boolean encryptMail,
            boolean includeJob,
            boolean hasJob,
            boolean mergeDelta)
            throws IOException
    {
        writeFileNamed(output, destJob, file, encrypt, encryptMail, includeJob, hasJob, mergeDelta, "");
    }
    /**
     * Writes with a catalog and job list but no destination directory, so referenced targets can
     * be resolved and nested.
     */
    public static final void writeFileWithCatalog(Writer output, 
            String destJob,
            BackupFile file,
            boolean encrypt,
            boolean encryptMail,
            boolean includeJob,
            boolean hasJob,
            BackupSetBasic catalog,
            Collection idxFiles,
            String destJobRemap)
            throws IOException
    {
        writeFileFull(output, destJob, file, encrypt, encryptMail, includeJob, hasJob, false, "", catalog, new ArrayList(), idxFiles, destJobRemap);
    }
    /**
     * Writes without a catalog and with empty lists, so an entry with references still gets a
     * self-closing element.
     */
    public static final void writeFileNamed(Writer output,
            String destJob, 
            BackupFile file,
            boolean encrypt,
            boolean encryptMail,
            boolean includeJob,
            boolean hasJob,
            boolean mergeDelta,
            String destDir)
            throws IOException
    {
        writeFileFull(output, destJob, file, encrypt, encryptMail, includeJob, hasJob, mergeDelta, destDir, null, new ArrayList(), new ArrayList(), "");
    }
    public static final void writeFileCatalog(Writer output, 
            String destJob,
            BackupFile file,
            boolean encrypt,
            boolean encryptMail,
            boolean includeJob,
            boolean hasJob,
            boolean mergeDelta,
            String destDir,
            BackupSetBasic catalog,
            Collection idxFiles,
            String destJobRemap)
            throws IOException
    {
        writeFileFull(output, destJob, file, encrypt, encryptMail, includeJob, hasJob, mergeDelta, destDir, catalog, new ArrayList(), idxFiles, destJobRemap);
    }
    /**
     * Writes one F element and, when the entry has references and a catalog is given, nests the
     * resolved target inside it recursively; referencePaths collects paths already written in this
     * recursion.
     */
    public static final void writeFileFull(Writer output, 
            String destJob,
            BackupFile file,
            boolean encrypt,
            boolean encryptMail,
            boolean includeJob,
            boolean hasJob,
            boolean mergeDelta,
            String destDir,
            BackupSetBasic catalog,
            ArrayList referencePaths,
            Collection idxFiles,
            String destJobRemap)
            throws IOException
    {
        String job = file.getJob();
        boolean delta = file.getRestoreFlag();
        String time = file.getTimestamp();
        long longtime = Long.parseLong(time);
        // A timestamp in yyyyMMddHHmmssSSS form is converted to milliseconds
        if (longtime > 19700000000000000L) 
        {
            TimeZone t = TimeZone.getDefault();
            Date d = DateFormatter.parse(time,
                    "yyyyMMddHHmmssSSS", Locale.US,t);
            if (d != null) time = Long.toString(d.getTime());
            else time = "0";
        }
        
        // An incremental "F" entry with a size above zero also raises D, and a forced entry always
        // does.
        if (file.isIncremental()) 
        {
            boolean isSparse = file.getType().equals("F") && (file.getSize() > 0L);
            delta = file.hasDelta() || delta || isSparse;
            if (file.isForced()) delta = true;
        }

        // For directories only the restore flag counts, overriding the incremental rules above.
        if (file.isDirectory()) delta = file.getRestoreFlag();

        if (debugEnabled)
        {
            String fullPath = file.getFullPath();
            String msg = "[RestoreXML.writeFile] FullPath=" + fullPath;
            System.out.println(msg);
        }

        String type = file.getType();
        // Marked entries are never merged, whatever the caller asked.
        if (file.isMarked() || file.isMarkedForDeletion()) mergeDelta = false;
        if (mergeDelta) {
            if (file.isIncremental()) type = "F";
        }
        else if (file.isLinkEntry()) {
            String linkString = file.getLinkString();
            type = linkString.substring(linkString.length() - 1);
        }
        // Beginning of the backup information tag
        output.write("<F");
        output.write(toAttribute("E", destJob));
        // Directories carry the real job when includeJob or hasJob is set; otherwise J="ALL" and
        // the job moves to B.
        if (file.isDirectory())
        {
            if (includeJob)
            {
                output.write(toAttribute("J", job));
            }
            else if (hasJob)
            {
                output.write(toAttribute("J", job));
            } 
            else 
            {
                output.write(toAttribute("J", "ALL"));
                output.write(toAttribute("B", file.getJob()));
            }
        }
        else
        {
            output.write(toAttribute("J", job));
        }
        output.write(toBooleanAttribute("D", delta));
        String fullPath = file.getFullPath();
        // A destDir holding its own separator gives destDir, a separator if needed, then the file
        // name, e.g. "/out" gives "/out/a.txt"; a destDir without one keeps the catalog path.
        if (destDir.length() > 0) {
            StringBuffer sb = new StringBuffer(destDir);
            String separator = "" + FileOps.getSeparator(destDir);
            if (destDir.indexOf(separator) >= 0) {
                if (!destDir.endsWith(separator)) sb.append(separator);
                sb.append(file.getFileName());
                fullPath = sb.toString();
            }
            else fullPath = file.getFullPath();
        }
        if (encrypt && StringUtil.needsEncoding(fullPath))
        {
            output.write(toAttribute("ENCRYPT", "Y"));
            output.write(toAttribute("N", encodeUtf8(fullPath)));
        }
        else
        {
            output.write(toAttribute("ENCRYPT", "N"));
            output.write(toAttribute("N", fullPath));
        }
        output.write(toAttribute("T", time));
        output.write(toAttribute("S", file.getState()));
        if (file.isDirectory())
        {
            if (includeJob) 
            {
                output.write(toAttribute("DJOB", file.getBackupJob()));
            }
            else if (hasJob)
            {
                output.write(toAttribute("DJOB", file.getBackupJob()));
            }
            else 
            {
                output.write(toAttribute("DJOB", "ALL"));
            }
        }
        else 
        {
            output.write(toAttribute("DJOB", file.getBackupJob()));
        }
        // When merging a delta or linked entry, O carries the original size instead of the owner.
        if (mergeDelta && (file.isDelta() || file.isLinkedToOther())) {
            output.write(toAttribute("O", file.getOriginalSize()));
        }
        else {
            output.write(toAttribute("O", file.getOwner()));
        }
        String cryptSettingStr = file.getCryptoSetting();
        // For a merge the crypto settings are rewritten with the algorithm cleared and, for delta
        // or linked entries, compression off.
        if (mergeDelta)
        {
            Crypto crypto = new Crypto();
            crypto.loadSettings(cryptSettingStr);
            crypto.setAlgorithm("");
            if (file.isDelta() || file.isLinkedToOther()) crypto.setCompress(false);
            cryptSettingStr = crypto.packSettings();
        }
        output.write(toAttribute("C", cryptSettingStr));
        output.write(toAttribute("Y", type));
        String messageId = file.getMessageId();
        output.write(toAttribute("MID", (messageId == null) ? "" : messageId));
        String mailFrom = file.getMailFrom();
        if (encryptMail && StringUtil.needsEncoding(mailFrom))
        {
            output.write(toAttribute("EMFROM", "Y"));
            output.write(toAttribute("MFROM", (mailFrom == null) ? "" : encodeUtf8(mailFrom)));
        }
        else
        {
            output.write(toAttribute("EMFROM", "N"));
            output.write(toAttribute("MFROM", (mailFrom == null) ? "" : mailFrom));
        }
        String mailTo = file.getMailTo();
        if (encryptMail && StringUtil.needsEncoding(mailTo))
        {
            output.write(toAttribute("EMTO", "Y"));
            output.write(toAttribute("MTO", (mailTo == null) ? "" : encodeUtf8(mailTo)));
        }
        else
        {
            output.write(toAttribute("EMTO", "N"));
            output.write(toAttribute("MTO", (mailTo == null) ? "" : mailTo));
        }
        String mailSub = file.getMailSubject();
        if (mailSub == null) mailSub = "";
        if (encrypt && StringUtil.needsEncoding(mailSub))
        {
            output.write(toAttribute("EMSUB", "Y"));
            output.write(toAttribute("MSUB", encodeUtf8(mailSub)));
        }
        else
        {
            output.write(toAttribute("EMSUB", "N"));
            output.write(toAttribute("MSUB", mailSub));
        }
        String mailRDate = file.getMailReceiveDate();
        output.write(toAttribute("MRDATE", (mailRDate == null) ? "" : mailRDate));
        String mailSDate = file.getMailSendDate();
        output.write(toAttribute("MSDATE", (mailSDate == null) ? "" : mailSDate));
        String fpmit = file.getFpmit();
        if (StringUtil.needsEncoding(fpmit)) fpmit = "";
        output.write(toAttribute("FPMIT", (fpmit == null) ? "" : fpmit));
        String encType = file.getEncryptionType();
        output.write(toAttribute("ETYPE", (encType == null) ? "" : encType));
        String origSize = file.getOriginalSize();
        output.write(toAttribute("AOSIZE", (origSize == null) ? "" : origSize));
        String encKey = file.getEncryptKey();
        output.write(toAttribute("ENCRYPT_KEY", (encKey == null) ? "" : encKey));
        output.write(toAttribute("FILE_SYSTEM_OBJECT_TYPE", file.getObjectType()));
        String temp = file.getTargetPath();
        output.write(toAttribute("FILE_SYSTEM_OBJECT_TARGET_PATH", temp == null ? "" : temp));
        output.write(toAttribute("FILE_SYSTEM_OBJECT_TARGET_TYPE", file.getTargetType()));
        temp = file.getTargetCanonicalPath();
        output.write(toAttribute("FILE_SYSTEM_OBJECT_TARGET_CANONICAL_PATH", temp == null ? "" : temp));
        output.write(toBooleanAttribute("MERGE_DELTA", mergeDelta && (file.isDelta() || file.isLinkedToOther())));
        output.write(toAttribute("CN", file.getFullPath()));
        output.write(toAttribute("HP", file.getHp()));
        output.write(toAttribute("HM", file.getHm()));
        
        // The element stays open so the referenced entry can be written inside it; the first visit
        // of a target records its path, so a cycle of references stops.
        if (file.hasReferences() && (catalog != null) && (referencePaths != null)) {
            output.write(">");
            try {
                if (!referencePaths.contains(file.getFullPath())) referencePaths.add(file.getFullPath());
                if (!referencePaths.contains(file.getTargetCanonicalPath())) {
                    referencePaths.add(file.getTargetCanonicalPath());

                    BackupFile bf = null;
                    // A link directory looks for a tree entry "T", any other entry for a file "F".
                    if (file.isFileSystemLink()) bf = findEntry(catalog, file.getTargetCanonicalPath(), "T", destJobRemap, file.getBackupJob(), idxFiles);
                    else bf = findEntry(catalog, file.getTargetCanonicalPath(), "F", destJobRemap, file.getBackupJob(), idxFiles);
                    if (bf != null) writeFileFull(output, destJob, bf, encrypt, encryptMail, includeJob, hasJob, mergeDelta, "", catalog, referencePaths, idxFiles, destJobRemap);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                throw ex;
            }
            finally {
                // The closing tag is written in finally, so the element is closed even when the
                // nested write throws.
                output.write("</F>");
            }
        }
        else {
            output.write("/>");
        }
    }
    /**
     * Booleans are written as "Y" or "N".
     */
    public static final String toBooleanAttribute(String key, boolean value)
    {
        String result = value ? "Y" : "N";
        return toAttribute(key, result);
    }
    public static final String toLongAttribute(String key, long value)
    {
        return toAttribute(key, Long.toString(value));
    }
    /**
     * Produces a leading space, key, equals sign and escaped quoted value with a trailing space,
     * e.g. key "E" and value "x" give ` E="x" `, so attributes can be concatenated directly.
     */
    public static final String toAttribute(String key, String value)
    {
        StringBuffer sb = new StringBuffer(100);
        sb.append(" ");
        sb.append(key);
        sb.append("=\"");
        sb.append(StringUtil.escapeXml(value));
        sb.append("\" ");
        return sb.toString();
    }
    /**
     * A null value gives the empty string; otherwise the UTF-8 bytes are base64-encoded by
     * Base64Codec.
     */
    public static String encodeUtf8(String value) throws UnsupportedEncodingException
    {
        String encodedString = "";
        if (value != null)
        {
            byte arySource[] = value.getBytes("UTF8");
            encodedString = Base64Codec.encode(arySource);
        }
        return encodedString;
    }
    /**
     * Reports a chain whose full base could not be found as an ERROR element naming the path, its
     * job and the base job it points to.
     */
    protected void writeMissingBaseError(Writer output, BackupFile file)
            throws IOException
    {
        StringBuffer sb =
                new StringBuffer(
                "[StartRestore.writeBkpFileInfo]  Cannot find full backup for delta file. "
                + "[Delta File] Path ='")
                .append(file.getFullPath())
                .append("' Job='")
                .append(file.getJob())
                .append("'")
                .append(" [Previous Backup File] Job ='")
                .append(file.getBaseJob())
                .append("'");

        writeError(output, file.getFullPath(), sb.toString());
        
    }
    /**
     * The path is base64-encoded whenever it needs encoding, independent of any encrypt flag.
     */
    public static void writeError(
            Writer output,
            String errPath,
            String reason)
            throws IOException
    {
        output.write("<ERROR");
        if (StringUtil.needsEncoding(errPath))
        {
            output.write(toAttribute("ENCRYPT", "Y"));
            output.write(toAttribute("N", encodeUtf8(errPath)));
        }
        else
        {
            output.write(toAttribute("ENCRYPT", "N"));
            output.write(toAttribute("N", errPath));
        }
        output.write(toAttribute("R", reason));
        output.write("/>");
    }
    /**
     * Loads and sorts the job list on first call and reuses it; a null catalog returns whatever is
     * cached, possibly null, and the cast requires getFileList to return a List.
     */
    private Collection getCachedFiles(BackupSetBasic ff) {
        if ((cachedFiles == null) && (ff != null)) {
            cachedFiles = ff.getFileList();
            Collections.sort((List) cachedFiles, BackupFileConstants.ENTRY_ORDER);
        }
        return cachedFiles;
    }
    /**
     * Candidate jobs are "Current", jobs sorting at or after destJob, and with "all" jobs after
     * searchJob; a "T" search returns the first hit in job-list order, while an "F" search gathers
     * file versions and picks one by backup job.
     */
    private static BackupFile findEntry(BackupSetBasic ff, String path, String searchType, String destJob, String searchJob, Collection idxFiles) {
        if (idxFiles == null) {
            return null;
        }
        BackupFile result = null;
        Collection fileIndexes = new ArrayList();
        for (Iterator i = idxFiles.iterator(); i.hasNext();) {
            String currentJob = (String) i.next();
            if (currentJob.compareTo("Current") == 0 
                    || currentJob.compareTo(destJob) >= 0 
                    || ("all".equals(destJob) && currentJob.compareTo(searchJob) > 0)) {
                fileIndexes.add(currentJob);
            }
        }
        if ("T".equals(searchType)) {
            try {
                for (Iterator i = fileIndexes.iterator(); i.hasNext();) {
                    String ix = (String) i.next();
                    result = ff.findByType(ix, path, searchType, "");
                    if (result != null) break;
                }
            }
            catch (Exception ex) {
                // Any failure during the tree search yields null rather than propagating.
                result = null;
            }
        }
        else {
            // Entries from "Current" come first, then those of each candidate job sorting after
            // the target job, which is searchJob under "all" and destJob otherwise.
            PathTableEntries list = ff.collectEntries("Current", path, "F", false);
            for (Iterator i = fileIndexes.iterator(); i.hasNext();) {
                String ix = (String) i.next();
                String targetJob = "";
                if ("all".equals(destJob)) {
                    targetJob = searchJob;
                }
                else targetJob = destJob;
                if ((ix.compareTo(targetJob)) > 0 && !"Current".equals(ix)) list.addAll(ff.collectEntries(ix, path, "F", false));
            }
            for (Iterator i = list.iterator(); i.hasNext();) {
                BackupFile f = (BackupFile) i.next();
                // Only complete, visible, valid and non-skipped versions are considered.
                if (f.isComplete() && !f.isHidden() && !f.isInvalid() && !f.isSkipped())
                {
                    if ("all".equals(destJob))
                    {
                        // Under "all" the first version is kept and replaced by an earlier backup
                        // job only while the kept one's job sorts at or after searchJob.
                        if (result == null) result = f;
                        else if ((result.getBackupJob().compareTo(searchJob) >= 0) &&
                                (f.getBackupJob().compareTo(result.getBackupJob()) < 0)) result = f;
                    }
                    else
                    {
                        // Otherwise the last version in list order whose backup job does not sort
                        // after destJob is returned.
                        if (f.getBackupJob().compareTo(destJob) > 0) continue;
                        else result = f;
                    }
                }
            }
        }
        return result;
    }
}
