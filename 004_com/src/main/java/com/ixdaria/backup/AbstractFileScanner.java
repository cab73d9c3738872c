/*
 * Walks the file trees under a set of include roots and reports to a ScanRecorder what it finds,
 * compared with ScanEntry snapshots: directories, new or changed files, and known paths no longer
 * on disk. scan() brackets one run with recorder.begin and end around the beforeScan and afterScan
 * hooks. normalizeRoots reduces each include path to its drive, share or '/' root, walks each
 * distinct root through scanDirectory and, on platforms flagged for it, then reports top-level
 * entries outside those roots. Every child is filtered by the include, secondary and exclude
 * collections that subclasses set, and subclasses decide through isUnchanged whether a known file
 * changed.
 */
package com.ixdaria.backup;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

abstract class AbstractFileScanner implements DataSourceInterface {
    /**
     * Supplies the profile whose block file registry becomes settings, and is also handed to the
     * ScanRecorder.
     */
    protected DataReader context;

    protected EventDispatcher2 options;
    
    protected BlockFileRegistry settings;

    /**
     * Receives every finding of the walk: roots, directories, files to back up and paths missing
     * from disk. It is created once per scanner, so repeated scans reuse it between begin and end
     * calls.
     */
    private ScanRecorder recorder;
    
    private Thread workerThread;

    private boolean done = false;

    private boolean succeeded = false;

    /**
     * Volatile because cancel() sets it from another thread while the walk polls it at each
     * directory and child; scan clears it at the start of each run.
     */
    private volatile boolean cancelled = false;

    /**
     * Collections of String paths set by subclasses. All three must be non-null before
     * normalizeRoots runs, since they are iterated without null checks; beforeScan runs first and
     * can set them.
     */
    private Collection includePaths;
    
    /**
     * Extra roots: a walk descends toward them, and a longer secondary root overrides a primary
     * one, but a path whose nearest root is secondary is skipped.
     */
    private Collection secondaryPaths;

    private Collection excludePaths;

    public AbstractFileScanner(DataReader context, EventDispatcher2 options) {
        this.context = context;
        this.options = options;
        this.recorder = new ScanRecorder(context, options);
        this.settings = context.getProfile().getBlockFileRegistry();
    }

    /**
     * The recorder is always ended, even if a hook or the walk throws. succeeded is set only after
     * normalizeRoots completes, and done only when scan returns normally. The current thread is
     * kept while the scan runs so cancel() can interrupt it.
     */
    public final void scan() throws IOException {
        cancelled = false;
        succeeded = false;
        workerThread = Thread.currentThread();
        
        recorder.begin();
        try {
            try {
                beforeScan();
                normalizeRoots();
                succeeded = true;
            } finally {
                afterScan();
            }
        } finally {
            recorder.end();
            workerThread = null;
        }
        
        done = true;
    }
    
    /**
     * Scans each distinct volume root once. For example, C:\Users\a gives C:\, \\srv\share\dir
     * gives \\srv\share and /home/a gives /; a later c:\tmp maps to the same C:\ key and is
     * skipped.
     */
    protected void normalizeRoots() throws IOException {
        HashSet visited = new HashSet();
        Iterator roots = includePaths.iterator();
        
        while (roots.hasNext()) {
            String sPath = (String) roots.next();
            int iShareIdx1 = 0;
            int iShareIdx2 = 0;
            int iDriveIdx1 = 0;
            
            // UNC path: iShareIdx1 is the backslash after the server name and iShareIdx2 the one
            // after the share. For \\srv\share\dir they are 5 and 11, leaving \\srv\share;
            // \\srv\share has no second backslash and is kept whole.
            if ( sPath.startsWith( "\\\\" ) ) 
            {
                iShareIdx1 = sPath.indexOf( "\\", 2 );
                
                if( iShareIdx1 != -1 && sPath.length() != iShareIdx1 + 1)
                {
                    iShareIdx2 = sPath.indexOf( "\\", iShareIdx1 + 1 );
                    
                    if ( iShareIdx2 > 0) 
                    {
                        if ( debug ) {
                            System.out.println( "sPath: " + sPath);
                            System.out.println( "sPath: " + sPath.length() + " iShareIdx1 " + iShareIdx2 );
                        }
                        try {
                            sPath = sPath.substring(0, iShareIdx2);
                        } catch (Exception e) 
                        {
                            if ( debug ) {
                                String msg = "iShareIdx=" + iShareIdx2 + " length=" + sPath.length() + "error:" + e.getMessage();
                                System.out.println(msg);
                                throw new IOException(msg);
                            }
                        }
                    }   
                    
                    if ( debug ) {
                        System.out.println( "sPath: " + sPath );
                        System.out.println( "sPath: " + sPath.length() + " iShareIdx2 " + iShareIdx2 );
                    }
                }
                else
                {
                    // server name only, no share to scan
                    continue;
                }
                
            } 
            else 
            {
                // Drive path: cut just after the colon and backslash, so D:\x\y becomes D:\ (index
                // 1, substring up to 3). A path with neither form keeps its text unless it starts
                // with '/', which maps to '/'; an empty path makes charAt(0) throw.
                iDriveIdx1 = sPath.indexOf(":\\");

                if ( iDriveIdx1 != -1 ) 
                {
                    if ( debug ) {
                        System.out.println( "sPath: " + sPath );
                        System.out.println( "sPath: " + sPath.length() + " iDriveIdx1 " + iDriveIdx1 + 2  );
                    }
                    
                    try {
                        sPath = sPath.substring(0, iDriveIdx1 + 2);
                    } catch (Exception e) 
                    {
                        String msg = "iDividIdx-2=" + iDriveIdx1 + "length=" + sPath.length() + "error:" + e.getMessage();
                        if ( debug )
                            System.out.println( msg );
                        throw new IOException(msg);
                    }
                        
                    if ( debug ) {
                        System.out.println( "sPath: " + sPath );
                        System.out.println( "sPath length: " + sPath.length() + " iDriveIdx2 " + iDriveIdx1 + 2 );
                    }
                }else {
                    // if absolute path
                    if (sPath.charAt(0) == '/') {
                        sPath = "/";
                    }               
                }
            }

            // The upper-cased key is both the deduplication key and the path scanRoot walks, so
            // two spellings of one drive are scanned once.
            String key = sPath.toUpperCase();
            if (visited.contains(key)) {
                continue;
            }
            visited.add(key);

            scanRoot(key);
        }
        
        // record top-level entries that are not covered by the scanned roots
        if (PlatformFlags.caseInsensitive
                || PlatformFlags.rootListing) {
            // The root entry starts empty and goes to recorder.addDirectory under the empty path;
            // its items are then read back as the top-level entries to compare against the scanned
            // roots.
            ScanEntry rootEntry = new ScanEntry(new Vector(4, 4), "", false, 0, 0, 0, false);

            recorder.addDirectory("", rootEntry);

            Iterator rootIter = (rootEntry != null ? rootEntry.items : new Vector(1)).iterator();

            label: while (rootIter.hasNext()) {
                ScanEntry child = (ScanEntry) rootIter.next();
                // The appended backslash lets drive entries compare with visited keys such as C:\.
                String key = PathNormalizer.normalize(child.path) + "\\";

                // A key equal to two backslashes marks the network branch; each share two levels
                // below it is checked on its own against the visited roots and the exclude list.
                if ("\\\\".equals(key)) {
                    Iterator schemeIter = child.items.iterator();

                    while (schemeIter.hasNext()) {
                        Iterator shareIter = ((ScanEntry) schemeIter.next()).items.iterator();

                        while (shareIter.hasNext()) {
                            ScanEntry share = (ScanEntry) shareIter.next();
                            String sharePath = PathNormalizer.normalize(share.path);

                            if (visited.contains(sharePath.toUpperCase())) {
                                continue;
                            }

                            if (startsWithExcluded(sharePath) || isExcludedPath(sharePath)) {
                                continue;
                            }

                            recorder.addPath(sharePath);
                        }
                    }
                } else {
                    if (visited.contains(key.toUpperCase())) {
                        continue;
                    }
                    
                    if (startsWithExcluded(key) || isExcludedPath(key)) {
                        continue;
                    }
                    
                    // Top-level entries not walked this run go to addPath, the same call
                    // scanDirectory uses for known entries missing from disk.
                    recorder.addPath(key);
                }
            }
        }        
    }

    public final ScanRecorder getRecorder() {
        return recorder;
    }

    /**
     * May be called from another thread: the flag makes the walk throw ResourceBase at its next
     * check, and the interrupt reaches the thread scan stored, if a scan is still running.
     */
    public final void cancel() {
        cancelled = true;

        recorder.cancel();

        if ( workerThread != null ) {
            workerThread.interrupt();
        }
    }

    /**
     * Hook run after recorder.begin and before any path is walked.
     */
    protected void beforeScan() throws ResourceBase {
    }

    /**
     * Runs whether or not the walk succeeded, before recorder.end.
     */
    protected void afterScan() {
    }

    /**
     * Starts a walk with a fresh, empty entry, so the root goes to addDirectory rather than
     * addRoot, which only a null entry triggers.
     */
    protected final void scanRoot(String path) throws IOException {
        scanDirectory(path, new ScanEntry(new Vector(64, 64), path, false, 0,
                0, 0, false));
    }

    /**
     * Walks one directory depth-first against entry, the earlier snapshot of it: entry.items holds
     * the known children, matched children are removed from it, and whatever stays afterwards goes
     * to addPath. A null entry means no snapshot, so the directory goes to addRoot and every file
     * in it is new.
     */
    protected final void scanDirectory(String path, ScanEntry entry)
            throws IOException {
        if (cancelled) throw new ResourceBase("Interrupted!");

        File file = new File(path);
        
        // A path that does not exist returns without recording anything.
        if (file == null || !file.exists()) return;

        // listFiles returns null for a non-directory or on an I/O error; the loop guard then skips
        // the children, though the directory itself is still recorded.
        File[] children = file.listFiles();

        if (entry == null) {
            recorder.addRoot(path, file.lastModified());
        } else if (!entry.skipRecord) {
            recorder.addDirectory(file.getPath(), entry);
        }

        // With no snapshot a throwaway empty list stands in, so no file matches and nothing is
        // reported as missing.
        Collection deleted = (entry != null ? entry.items : new Vector(1));

        label: for (int i = 0; children != null && i < children.length; i++) {
            if (cancelled) throw new ResourceBase("Interrupted!");

            File child = children[i];
            // A child is skipped when isIncluded reports it outside the primary roots with no
            // include path beneath it, or when it lies under an exclude path.
            boolean included = isIncluded(child.getPath());
            boolean excluded = isExcludedPath(child.getPath());

            if (included || excluded) {
                continue;
            }

            if (child.isDirectory()) {
                String childPath = child.getPath();
                // Subdirectories recurse with their own snapshot entry, looked up by full path;
                // without one the recursion reports them through addRoot.
                ScanEntry childEntry = (entry == null ? null : entry
                        .findChild(childPath));

                scanDirectory(child.getPath(), childEntry);

                // Directory entries are matched by full path, and only non-relative ones are
                // removed here.
                Iterator childIter = deleted.iterator();

                while (childIter.hasNext()) {
                    if (cancelled) break;

                    ScanEntry deletedChild = (ScanEntry) childIter.next();

                    if (!childPath.equals(deletedChild.path)) {
                        continue;
                    }

                    if (!deletedChild.relative) {
                        childIter.remove();
                    }
                    break;
                }
            } else {
                // Files are matched by bare name. A matching relative entry is skipped when
                // isUnchanged says so, or when modification times are within 1000 and the length
                // equals existing.checksum; otherwise addFile records it. Example: stored 40,000
                // and 3,072 against disk 40,900 and 3,072 gives a range of 900, so the file is
                // skipped.
                Iterator childIter = deleted.iterator();

                while (childIter.hasNext()) {
                    if (cancelled) throw new ResourceBase("Interrupted!");

                    ScanEntry existing = (ScanEntry) childIter.next();

                    if (!child.getName().equals(existing.path)) {
                        continue;
                    }

                    try {
                        if (existing.relative) {
                            long modRange = Math.abs(child.lastModified()
                                    - existing.modified);

                            if (isUnchanged(child.getAbsolutePath(),
                                    child.lastModified(), child.length(),
                                    existing.checksum)) continue label;

                            if (modRange <= 1000
                                    && child.length() == existing.checksum) {
                                continue label;
                            }

                            recorder.addFile(child.getPath());
                        }
                    } finally {
                        // Runs even on continue label, so every matched entry leaves the list and
                        // is not reported as missing; a matching non-relative entry is dropped
                        // without recording the file.
                        childIter.remove();
                    }
                    continue label;
                }

                // No snapshot entry has this name, so the file is new.
                recorder.addFile(child.getPath());
            }
        }

        // Entries still listed had no match on disk. Relative ones are joined to this directory's
        // path, adding the separator only when path lacks a trailing one: with a backslash
        // separator, C:\Data plus a.txt gives C:\Data\a.txt and C:\ plus a.txt gives C:\a.txt.
        Iterator iter = deleted.iterator();

        while (iter.hasNext()) {
            if (cancelled) throw new ResourceBase("Interrupted!");

            ScanEntry deletedChild = (ScanEntry) iter.next();
            String childPath;

            if (!deletedChild.relative) {
                childPath = deletedChild.path;
            } else {
                StringBuffer pathBuff = new StringBuffer(256);
                int pathLen = path.length();
                char separator = FileUtil.getSeparator(path);

                pathBuff.append(path);

                if (pathLen > 0 && path.charAt(pathLen - 1) != separator) {
                    pathBuff.append(separator);
                }
                pathBuff.append(deletedChild.path);

                childPath = pathBuff.toString();
            }

            // Excluded paths, and paths that some exclude path starts with, are not reported.
            if (startsWithExcluded(childPath) || isExcludedPath(childPath)) {
                continue;
            }

            recorder.addPath(childPath);
        }
    }

    /**
     * The collection reference itself is stored, so later changes to it show up in a scan in
     * progress.
     */
    protected final void setIncludePaths(Collection paths) {
        includePaths = paths;
    }
    
    protected final void setSecondaryPaths(Collection paths) {
        secondaryPaths = paths;
    }

    protected final void setExcludePaths(Collection paths) {
        excludePaths = paths;
    }

    public final String getStatus() {
        return recorder.summary();
    }

    /**
     * True when some exclude path starts with path, because the exclude path is passed first.
     * Example: C:\Data matches the exclude C:\Data\Tmp, and so does C:\Da, since only text is
     * compared.
     */
    private final boolean startsWithExcluded(String path) {
        Iterator iter = excludePaths.iterator();

        while (iter.hasNext()) {
            String excludePath = (String) iter.next();

            if (pathPrefixMatch(excludePath, path)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when path equals an exclude path or lies below it. The text test is a quick filter;
     * walking path's parents with File.equals then needs a whole-component match, so exclude
     * C:\Data does not cover C:\Data2\x.
     */
    private final boolean isExcludedPath(String path) {
        File file = new File(path);
        Iterator iter = excludePaths.iterator();

        while (iter.hasNext()) {
            String excludePath = (String) iter.next();

            // Here we check if the path (parent and child) is excluded.
            if (pathPrefixMatch(path, excludePath)) {
                if (path.length() >= excludePath.length()) {
                    File excludeFile = new File(excludePath);
                    File current = file;

                    while (current != null) {
                        if (current.equals(excludeFile)) {
                            return true;
                        }
                        current = current.getParentFile();
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns true for a child to skip: no include or secondary path lies below it, and its
     * nearest covering root is not primary or nothing covers it. A directory that contains an
     * include root is therefore always walked.
     */
    private final boolean isIncluded(String path) {
        if (hasIncludedChild(path)) {
            return false;
        }
        
        return !isIncludedByRoot(path);
    }

    /**
     * True when some include or secondary path lies strictly below path, found by walking that
     * include path's parents up to path. Example: path C:\Users with include C:\Users\a\Docs
     * returns true.
     */
    private final boolean hasIncludedChild(String path) {
        File file = new File(path);
        Iterator iter = includePaths.iterator();

        while (iter.hasNext()) {
            String includePath = (String) iter.next();

            if (!pathPrefixMatch(includePath, path)) continue;

            if (includePath.length() > path.length()) {
                File includeFile = new File(includePath);
                File current = includeFile;

                while (current != null) {
                    if (current.equals(file)) {
                        return true;
                    }
                    current = current.getParentFile();
                }
            }
        }

        iter = secondaryPaths.iterator();
        
        while (iter.hasNext()) {
            String includePath = (String) iter.next();
            
            if (!pathPrefixMatch(includePath, path)) continue;
            
            if (includePath.length() > path.length()) {
                File includeFile = new File(includePath);
                File current = includeFile;
                
                while (current != null) {
                    if (current.equals(file)) {
                        return true;
                    }
                    current = current.getParentFile();
                }
            }
        }
        
        return false;
    }

    /**
     * Finds the longest include or secondary path that is path itself or an ancestor of it, and
     * returns true only if that root came from includePaths; a secondary root replaces a primary
     * one only when strictly longer. Example: include C:\Data and secondary C:\Data\Tmp give false
     * for C:\Data\Tmp\a and true for C:\Data\b.
     */
    private final boolean isIncludedByRoot(String path) {
        File file = new File(path);
        Iterator iter = includePaths.iterator();
        String includePath = "";
        boolean primary = false;
        
        while (iter.hasNext()) {
            String current = (String) iter.next();

            // Here we find the path (child) is included by root (parent) path.
            if (pathPrefixMatch(path, current)) {
                if (path.length() >= current.length() && includePath.length() < current.length()) {
                    File includeFile = new File(current);
                    File root = file;

                    while (root != null) {
                        if (root.equals(includeFile)) {
                            includePath = current;
                            primary = true;
                            break;
                        }
                        root = root.getParentFile();
                    }
                }
            }
        }
        
        iter = secondaryPaths.iterator();
        
        while (iter.hasNext()) {
            String current = (String) iter.next();
            
            // Here we find the path (child) is included by root (parent) path.
            if (pathPrefixMatch(path, current)) {
                if (path.length() >= current.length() && includePath.length() < current.length()) {
                    File includeFile = new File(current);
                    File root = file;
                    
                    while (root != null) {
                        if (root.equals(includeFile)) {
                            includePath = current;
                            primary = false;
                            break;
                        }
                        root = root.getParentFile();
                    }
                }
            }
        }

        return primary;
    }

    /**
     * True when prefix equals the first prefix.length() characters of path. On case-insensitive
     * platforms ASCII letters differing only by case match, as 'A' (65) and 'a' (97) differ by 32;
     * other characters must be equal. A null argument or a longer prefix gives false, and an empty
     * prefix gives true.
     */
    private static final boolean pathPrefixMatch(String path, String prefix) {
        if (path == null || prefix == null) return false;
        if (prefix.length() > path.length()) return false;

        char[] chs1 = path.toCharArray();
        char[] chs2 = prefix.toCharArray();
        int count1 = path.length();
        int count2 = prefix.length();

        for (int i = 0; i < count1 && i < count2; i++) {
            char ch1 = chs1[i];
            char ch2 = chs2[i];

            if (ch1 != ch2) {
                // We ignore the case for case-insensitive systems.
                if (PlatformFlags.caseInsensitive) {
                    if ((ch1 + 32 == ch2 && 'A' <= ch1 && ch1 <= 'Z' && 'a' <= ch2 && ch2 <= 'z')
                            || (ch2 + 32 == ch1 && 'A' <= ch2 && ch2 <= 'Z' && 'a' <= ch1 && ch1 <= 'z')) {
                        continue;
                    }
                }
                return false;
            }
        }

        return true;
    }

    /**
     * Asked only for relative snapshot entries matched by name; cacheLength receives the entry's
     * checksum field, and true skips the file.
     */
    protected abstract boolean isUnchanged(String path, long modified,
            long length, long cacheLength);
}
