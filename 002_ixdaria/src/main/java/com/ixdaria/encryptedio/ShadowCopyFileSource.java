/*
 * Reads the backup set's paths from the live file system, or through a shadow copy when one is
 * given, and records each listed entry in a BackupFileBdb. listRoot runs loadRoot over the root
 * map built by initRootPaths: drive roots plus, on Windows, the UNC root. listFolder runs
 * loadLocalFiles for one folder. Both add entries under "Current" keys and return a
 * DirectoryCursor over the table. Each candidate must pass the selector's upload flag before
 * openFile and createBackupFile turn it into a BackupFile. The cancelled flag, entryCounter and
 * rootPaths are shared across these calls.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.ProgressHandler;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.ani.util.NativeFile;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.bset.file.ShadowCopy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class ShadowCopyFileSource extends BackupFileSource
{
    /**
     * Read once when the class loads. Only the text "true", in any letter case, turns on the
     * console tracing.
     */
    public static final String debugProperty = System.getProperty("com.ixdaria.obc.core.bset.hotUpload.MiniUtil_Backup.debug");
    public static final boolean debug = "true".equalsIgnoreCase(debugProperty);

    /**
     * Null means no shadow copy: paths are read as given, and toShadowPath only warns about
     * missing files.
     */
    private ShadowCopy shadowCopy;
    protected ObcRes obcRes;
    protected BackupSet backupSet;
    protected BackupSetEvent event;
    private boolean followLinks;

    /**
     * Counts listed entries across all calls so the table is checkpointed at a fixed interval.
     */
    protected int entryCounter = 0;
    /**
     * Maps each root path to a level number. getRootLevel reads it back to fill the label field of
     * each entry.
     */
    private HashMap rootPaths = new HashMap();
    protected boolean cancelled = false;
    protected ArrayList selectedPaths; // selected paths and paths of the matching filters

    public ShadowCopyFileSource(
            ShadowCopy shadowCopy,
            ObcRes obcRes,
            BackupSet bs,
            BackupSetEvent event,
            boolean followLinks)
    {
        this.shadowCopy = shadowCopy;
        this.obcRes = obcRes;
        this.backupSet = bs;
        this.event = event;
        this.followLinks = followLinks;

        // A copy of the set's list, so filter paths added below do not go into the set itself.
        this.selectedPaths = new ArrayList(bs.getSelectedPaths());

        // Runs inside this constructor, before any subclass field initializers, so an override
        // must not rely on its own fields.
        initRootPaths();

        ArrayList filters = bs.getFilters();
        for (int i=0;i<filters.size();i++)
        {
            FileFilter fs = (FileFilter)filters.get(i);

            // Only exclude filters and subtree-matching filters contribute paths. A filter that is
            // neither is skipped.
            if (!fs.getExclude() && !fs.getMatchSubtree())
                continue;

            String fpath = fs.getPath();

            // A trailing separator is dropped only when the path has a parent, so a root such as
            // "/" keeps its separator.
            if (new File(fpath).getParentFile() != null)
            {
                if (fpath.endsWith(File.separator))
                    fpath = fpath.substring(0, fpath.length()-1);
            }

            // Slash-rooted and UNC paths skip the bare root and its direct children. For example,
            // "/a" has parent "/" and is skipped, while "/a/b" is kept.
            if (fpath.startsWith("\\\\") || fpath.startsWith("/"))
            {
                // skip root paths

                if (!("\\\\".equals(fpath) || "/".equals(fpath)))
                {
                    if (!(new File(fpath).getParent().equals("\\\\")
                        || new File(fpath).getParent().equals("/")))
                    {
                        File parent = new File(fpath);
                        String cpath = fpath;
                        // On Windows the path is canonicalized, falling back to the absolute path
                        // if that throws. Elsewhere it is used as written.
                        if (AppConfig.IS_WINDOWS)
                            try {
                                cpath = parent.getCanonicalPath();
                            } catch (Exception e1) {
                                cpath = parent.getAbsolutePath();
                            }

                        // Only paths that exist are added, so a filter for a missing folder
                        // contributes nothing.
                        if (FileOps.exists(new File(cpath)))
                            selectedPaths.add(cpath);
                    }
                }
            }
            else
            {
                // Relative and drive-letter paths take the same canonicalize-and-exists steps,
                // without the root check.
                File parent = new File(fpath);
                String cpath = fpath;
                if (AppConfig.IS_WINDOWS)
                    try {
                        cpath = parent.getCanonicalPath();
                    } catch (Exception e1) {
                        cpath = parent.getAbsolutePath();
                    }
                if (FileOps.exists(new File(cpath)))
                    selectedPaths.add(cpath);
            }
        }
    }

    /**
     * Goes through toShadowPath, so a missing path throws IOException only when a shadow copy is
     * in use and the path is not a network path.
     */
    public FileHandle openFile(String path, boolean ignoreLockedFile) throws IOException
    {
        NativeFile file = null;

        try
        {
            file = FileOps.getNativeFile(toShadowPath(path), followLinks);
            // folders with a special permission keep their encoded content
            if (!ignoreLockedFile && file.isDir() &&
                (FileOps.isSpecialPermission(file.getFilePermission())) && backupSet.isSpecialPermissionEnabled())
            {
                // This content read happens only when ignoreLockedFile is false and the set
                // enables special permissions. The stream is read in chunks of up to 8192 bytes,
                // and each chunk is encoded by ByteEncoder and appended.
                String encodeString = "";
                InputStream is = DeltaCache.openInputStream(file.getAbsolutePath());
                try
                {
                    while(true)
                    {
                        byte[] buff = new byte[8192];
                        // Only the bytes actually read are encoded. For example, a 3000-byte read
                        // copies buff down to 3000 bytes before encoding.
                        int length = is.read(buff, 0, buff.length);
                        if (length != -1)
                            encodeString += ByteEncoder.encode(Arrays.copyOf(buff, length));
                        else
                            break;
                    }
                }
                catch(Exception ex)
                {
                    // A read or encoding failure leaves the stored content empty instead of
                    // failing the open, and the finally block still closes the stream.
                    encodeString = "";
                }
                finally
                {
                    is.close();
                }
                file.setEncryptedContent(encodeString);
            }
            if ( file == null )
                throw new RuntimeException("Cannot create NativeFile instance for the path: " + path);

        }
        catch (Exception e)
        {
            throw e;
        }

        return new NativeFileHandle(file);
    }

    /**
     * Entries marked as file system objects are never folders, even when isDir is true.
     */
    public boolean isFolder(BackupFile source)
    {
        if (source.isFileSystemObject())
            return false;
        return source.isDir();
    }

    /**
     * Returns null once the cursor is used up. hasNextEntry gives the same answer ahead of the
     * call.
     */
    public Object nextEntry(EntryCursor cursor)
    {
        DirectoryCursor dc = (DirectoryCursor)cursor;
        if (dc.iterator.hasNext())
            return dc.iterator.next();
        return null;
    }

    public boolean hasNextEntry(EntryCursor cursor)
    {
        DirectoryCursor dc = (DirectoryCursor)cursor;
        return dc.iterator.hasNext();
    }

    /**
     * The cursor iterates whatever currentEntries.entries() returns after loading. A null iterator
     * is reported as "not a folder".
     */
    public EntryCursor listFolder(SourceFileSelector restoreSelector,
            BackupFile source,
            BackupFileBdb currentEntries) throws IOException
    {
        DirectoryCursor cursor = new DirectoryCursor();
        // The folder's source path is what gets scanned, while its full path is the parent each
        // child name is joined to, so the two may differ.
        cursor.path = source.getFullPath();

        // load local files into the current entries
        loadLocalFiles(restoreSelector, source.getSourcePath(), source.getFullPath(), currentEntries);

        cursor.iterator = currentEntries.entries();
        if (cursor.iterator == null)
            throw new IOException("Runtime error, this path is not a folder! -->"+source.getFullPath());
        return cursor;
    }

    /**
     * Expects a handle from openFile. Any other FileHandle type fails the cast.
     */
    public boolean isLink(String path, FileHandle fh)
    {
        NativeFileHandle nfh = (NativeFileHandle)fh;
        NativeFile f = nfh.file;
        return f.isLink();
    }

    /**
     * Takes the handle's canonical path and resolves a relative result against the folder of
     * parentPath.
     */
    public String resolveCanonicalPath(String parentPath, FileHandle fh)
    {
        NativeFileHandle nfh = (NativeFileHandle)fh;
        NativeFile f = nfh.file;
        String path = f.getCanonicalPath();
        if (isAbsolutePath(path))
            return BackupFileSource.normalizePath(path);
        return BackupFileSource.joinPath(parentPath, path);
    }

    /**
     * A false flag replaces that filter list with an empty one, so that side gets no filters.
     */
    public boolean addFilesFiltered(ArrayList out, String path, boolean filterIn, boolean filterEx)
    {
        ArrayList include = filterIn ? backupSet.getIncludeFilters() : new ArrayList();
        ArrayList exclude = filterEx ? backupSet.getFilters() : new ArrayList();
        return backupSet.addFilteredFiles(path,
                out,
                include,
                exclude);
    }

    /**
     * Children are added with no include filters, the set's filters as excludes, and the Windows
     * flag.
     */
    public boolean addFiles(ArrayList out, String path)
    {
        return backupSet.addFilteredChildren(path,
                out,
                new ArrayList(),
                backupSet.getFilters(),
                AppConfig.IS_WINDOWS);
    }

    public boolean isSelected(String path)
    {
        return backupSet.isSelected(path, false);
    }

    public boolean isSelectedFile(String path)
    {
        File f = new File(path);
        return backupSet.isSelectedFile(f);
    }

    /**
     * Passes the set a new one-slot array for the exclusion level. Its contents are not read after
     * the call.
     */
    public boolean addFilePaths(String path, ArrayList out)
    {
        return backupSet.addSelectedPaths(path,
                out,
                new String[1], // exclusionLevel
                AppConfig.IS_WINDOWS);
    }

    /**
     * With a shadow copy, the path is mapped to its shadow volume path. A drive root such as "c:\"
     * is checked as the shadow path plus a backslash.
     */
    protected String toShadowPath(String path) throws IOException
    {
        // convert the canonical path to shadow copy path

        if (shadowCopy != null)
        {
            File origFile = new File(path);

            String shadowPath = shadowCopy.VolumeToShadowPath(path);
            File f;
            if (path.endsWith(":\\"))
                f = new File(shadowPath, "\\");
            else
                f = new File(shadowPath);

            // A path is accepted when it is the bare UNC root "\\", a network path, or exists.
            boolean flag = shadowPath.equals("\\\\");
            flag = flag || FileOps.isNetworkPath(shadowPath);
            flag = flag || FileOps.exists(f);

            if (!flag)
            {
                // When the original path exists but the shadow path differs from it, the message
                // names both as "path -> shadow path".
                String msg = "";
                if (FileOps.exists(origFile) && !path.equals(f.getPath()))
                    msg = path + " -> " + f.getPath();
                else
                    msg = path;
                msg = obcRes.getMessage("BS_FILE_DOES_NOT_EXIST", msg);

                // A missing network path is only logged as a warning. A missing local path throws
                // IOException.
                if(FileOps.isNetworkPath(shadowPath))
                    event.fireLogWarnEvent(msg);
                else
                    throw new IOException(msg);
            }

            return shadowPath;
        }
        else
        {
            // Without a shadow copy, the path comes back unchanged and a missing path only logs a
            // warning, so callers can receive a path that does not exist.
            String shadowPath = path;
            File f = new File(shadowPath);

            boolean flag = shadowPath.equals("\\\\");
            flag = flag || FileOps.isNetworkPath(shadowPath);
            flag = flag || FileOps.exists(f);

            if (!flag)
            {
                String msg = obcRes.getMessage("BS_FILE_DOES_NOT_EXIST", f.getPath());
                event.fireLogWarnEvent(msg);
            }
            return shadowPath;
        }
    }


    /**
     * createFileList passes this folder to every table it builds.
     */
    public File getRootFolder()
    {
        return backupSet.getWorkingDirectory();
    }

    /**
     * Builds a folder entry ("T") with modified time "0", sizes 0 and object type 0. path is
     * passed as both the stored path and the last constructor argument.
     */
    private void addRootEntry(BackupFileBdb currentEntries, String path)
    {
        BackupFile bf=null;
        bf = new BackupFile("T",
                "",
                path,
                "0",
                -1,
                "",
                false,
                "",
                0,
                0,
                "",
                -1,
                -1,
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "0",
                "",
                "",
                path
            );
        bf.setFileSystemObjectType((byte)0);

        BackupFileKey bfkey = new BackupFileKey("Current", bf);
        currentEntries.put(bfkey, bf);
    }

    // Load the children of a folder; for UNC and network roots, load the roots
    // of the selected paths and filters instead
    protected void loadLocalFiles(SourceFileSelector restoreSelector, String root, String curPath, BackupFileBdb currentEntries)
            throws IOException
    {
        // Tracks the roots already added in this call, so several paths that share a root produce
        // a single entry. A null root is skipped.
        HashSet addedRoots = new HashSet();
        // Only paths starting with "\\" are used here. Filters count only when they are exclude or
        // subtree-matching, the same test the constructor uses.
        if (root.equals("\\\\"))
        {
            // add the real root paths

            Iterator itr = backupSet.getSelectedPaths().iterator();
            loop:while (itr.hasNext()) {
                String entry = (String)itr.next();

                // \\abc\d\ef\gh
                if (!entry.startsWith("\\\\"))
                    continue loop;

                String rt = FileOps.getUncRoot(entry);
                if (rt != null && !addedRoots.contains(rt))
                {
                    addRootEntry(currentEntries, rt);
                    addedRoots.add(rt);
                }
            }

            itr = backupSet.getFilters().iterator();
            loop:while (itr.hasNext()) {
                // add excluded root also

                FileFilter fs = (FileFilter)itr.next();
                if (!(fs.getExclude() || fs.getMatchSubtree()))
                    continue loop;

                String entry = fs.getPath();

                // \\abc\d\ef\gh
                if (!entry.startsWith("\\\\"))
                    continue loop;

                String rt = FileOps.getUncRoot(entry);
                if (rt != null && !addedRoots.contains(rt))
                {
                    addRootEntry(currentEntries, rt);
                    addedRoots.add(rt);
                }
            }
            return;
        }
        // Under any other network root, only selected paths and filters that start with root are
        // used. A root entry is added only if it exists on disk.
        if (FileOps.isNetworkPath(root))
        {
            // add the real root paths

            Iterator itr = backupSet.getSelectedPaths().iterator();
            loop:while (itr.hasNext()) {
                String entry = (String)itr.next();
                if (!entry.startsWith(root))
                    continue loop;

                String rt = FileOps.getNetworkRoot(entry);
                if (rt != null && !addedRoots.contains(rt))
                {
                    if (new File(rt).exists()) // in case the root does not exists
                    {
                        addRootEntry(currentEntries, rt);
                        addedRoots.add(rt);
                    }
                }
            }
            itr = backupSet.getFilters().iterator();
            loop:while (itr.hasNext()) {
                // add excluded root also

                FileFilter fs = (FileFilter)itr.next();
                if (!(fs.getExclude() || fs.getMatchSubtree()))
                    continue loop;

                String entry = fs.getPath();

                if (!entry.startsWith(root))
                    continue loop;

                String rt = FileOps.getNetworkRoot(entry);
                if (rt != null && !addedRoots.contains(rt))
                {
                    if (new File(rt).exists()) // in case the root does not exists
                    {
                        addRootEntry(currentEntries, rt);
                        addedRoots.add(rt);
                    }
                }
            }
            return;
        }
        // Ordinary folders are listed by name through FolderIterator. The names are then joined to
        // curPath, not to root.
        Iterator itr = FolderIterator.getInstance(root);

        if (debug)
            System.out.println("[MiniUtilBackup] [loadLocalFiles] List path = '"+root+"'");

        // loop on all children in the dir
        while (itr.hasNext())
        {
            // Stops between children after cancel(), leaving the entries already added in the
            // table.
            if (cancelled)
                return;
            // The mask 0x1FFF checkpoints once every 8192 entries, twice the interval
            // DirectoryFileSource uses.
            if ((++entryCounter & 0x1FFF) == 0)
                currentEntries.checkpoint();

            // get child node
            String childName = (String)itr.next();
            File child = new File(curPath, childName);

            String childPath = child.getAbsolutePath();
            if (debug)
                System.out.println("[MiniUtilBackup] [loadLocalFiles] Child path = '"+childPath+"'");

            // A child is opened and added only when its upload flag combined with '~' gives 'T'.
            // Before the entry is built, the selector receives the handle for link processing.
            char pflag = restoreSelector.getUploadFlag(childPath);
            if (restoreSelector.combineFlags(pflag, '~') == 'T')
            {
                // openFile is called with false, so special-permission folder content is read
                // here, and a missing shadow entry throws IOException out of the scan.
                FileHandle fh = openFile(childPath, false);
                restoreSelector.processLinkTarget(childPath, fh);

                NativeFileHandle nfh = (NativeFileHandle)fh;
                BackupFile bf = createBackupFile(nfh.file, childPath);

                BackupFileKey bfkey = new BackupFileKey("Current", bf);
                currentEntries.put(bfkey, bf);
            }
        }
    }

    /**
     * Walks rootPaths in no fixed order and applies the same upload-flag test as loadLocalFiles to
     * each root. It does not check cancelled.
     */
    protected void loadRoot(SourceFileSelector restoreSelector, BackupFileBdb currentEntries) throws IOException
    {
        // loop through all root dir
        Iterator itr = rootPaths.entrySet().iterator();
        while (itr.hasNext())
        {
            Map.Entry me = (Map.Entry)itr.next();
            String rt = (String)me.getKey();

            if ((++entryCounter & 0x1FFF) == 0)
                currentEntries.checkpoint();
            char pflag = restoreSelector.getUploadFlag(rt);
            if (restoreSelector.combineFlags(pflag, '~') == 'T')
            {
                FileHandle fh = openFile(rt, false);
                restoreSelector.processLinkTarget(rt, fh);
                NativeFileHandle nfh = (NativeFileHandle)fh;

                BackupFile bf = createBackupFile(nfh.file, rt);

                if (debug)
                    System.out.println("[MiniUtilBackup] [loadRoot] add root path= '"+rt+"'");

                BackupFileKey bfkey = new BackupFileKey("Current", bf);
                currentEntries.put(bfkey, bf);
            }
        }
    }

    /**
     * Roots are added on top of whatever currentEntries already holds. The cursor's path is empty.
     */
    public EntryCursor listRoot(SourceFileSelector restoreSelector,
            BackupFileBdb currentEntries) throws IOException
    {
        DirectoryCursor cursor = new DirectoryCursor();
        cursor.path = "";
        loadRoot(restoreSelector, currentEntries);
        cursor.iterator = currentEntries.entries();
        if (cursor.iterator == null)
            throw new IOException("Runtime error, fail to list root");
        return cursor;
    }

    /**
     * A link is typed as a folder when FileOps reports target type 0, otherwise as a file. A
     * non-link follows isDir.
     */
    public BackupFile createBackupFile(NativeFile f, String path)
    {
        String sType = null;

        // determine type
        if (f.isLink())
        {
            if (FileOps.getLinkTargetType(f) == 0)
                sType = "T";
            else
                sType = "F";
        }
        else
        {
            if (f.isDir())
                sType = "T";
            else
                sType = "F";
        }

        // A trailing backslash is trimmed, except on drive roots such as "c:\" and the bare UNC
        // root. For example, "c:\a\" becomes "c:\a".
        if (path.endsWith("\\") && !(path.endsWith(":\\") || path.endsWith("\\\\")))
            path = path.substring(0,path.length()-1);
        long lastModified = f.getLastModified();
        long fileLen = f.getSize();
        String permission = f.getFilePermission();
        long actualFileLen = f.getActualFileSize();
        String acl = "";

        String labelSource;
        // On Mac, labelSource is a fixed marker. Elsewhere it holds the root level, or empty for
        // level 0. For example, a file under drive root "C:\" gives "3", and one under "\\" gives
        // "4".
        if (BackupContext.IS_MAC)
            labelSource = "MAC_FORK_FILE";
        else
        {
            // Shadow paths are mapped back to volume paths first, so they match the real roots
            // stored in rootPaths.
            int level = getRootLevel(shadowCopy == null ? f.getPath() : shadowCopy.ShadowPathToVolume(f.getPath()));
            if( 0 == level )
                labelSource = "";
            else
                labelSource = level+"";
        }
        String deltableListingOutput = "";
        String skipExcludeCache = "";

        BackupFile newBF = new BackupFile(sType,
                "",
                path,
                Long.toString(lastModified),
                -1,
                "",
                false,
                "",
                fileLen,
                fileLen,
                "",
                -1,
                -1,
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                permission,
                labelSource,
                Long.toString(actualFileLen),
                deltableListingOutput,
                skipExcludeCache,
                f.getPath()
                );
        // Drive roots store an empty permission.
        if (path.endsWith(":\\"))
            newBF.setFilePermission("");
        // The bare UNC root gets object type 0. Every other entry takes the NativeFile's link
        // type.
        newBF.setFileSystemObjectType(path.equals("\\\\") ? (byte)0 : f.getLinkType());
        // For a link, the original size is recorded as "0" and the target is resolved against the
        // link's folder on the real volume, then canonicalized. A FileNotFoundException keeps the
        // resolved but uncanonicalized path.
        if (f.isLink())
        {
            byte linkType = FileOps.getLinkTargetType(f);
            newBF.setActualOrgFileSize("0");
            newBF.setFileSystemObjectTargetType(linkType);
            String linkPath = f.FileSystemObjectTargetPath();
            newBF.setFileSystemObjectTargetPath(linkPath);
            String canonicalPath = resolvePath(shadowCopy == null ? f.getAbsolutePath() : shadowCopy.ShadowPathToVolume(f.getAbsolutePath()), linkPath);
            try
            {
                canonicalPath = FileOps.toCanonicalPath(canonicalPath);
            }
            catch (FileNotFoundException fe)
            {

            }
            newBF.setFileSystemObjectTargetCanonicalPath(canonicalPath);
        }
        else if (backupSet.isSpecialPermissionEnabled() && isLinkPermission(permission))
            newBF.setFileSystemObjectType((byte)19);
        return newBF;
    }

    /**
     * Returns the level of the first root, in map order, that is a prefix of f or has f as its
     * prefix, and 0 when none matches. An empty f matches any root. Example: "C:\data" starts with
     * "C:\" and gets 3.
     */
    private int getRootLevel(String f)
    {
        Iterator itr = rootPaths.entrySet().iterator();
        while (itr.hasNext())
        {
            Map.Entry me = (Map.Entry)itr.next();
            String rt = (String)me.getKey();
            int level = ((Integer)(me.getValue())).intValue();
            if( f.startsWith(rt) || rt.startsWith(f) )
            {
                return level;
            }
        }
        return 0;
    }

    /**
     * On Windows, the UNC root "\\" gets level 4 when any selected path starts with it, or failing
     * that any filter path does. Filters are checked whatever their exclude flag is. Then every
     * File.listRoots() entry is added with level 3, keyed by its absolute path.
     */
    protected void initRootPaths()
    {
        // add the UNC root if any selected path or filter is a UNC path
        if (AppConfig.IS_WINDOWS)
        {
            boolean findUNCInBSet = false;
            String rSprt = "\\\\";

            Iterator itr = backupSet.getSelectedPaths().iterator();
            while (itr.hasNext())
            {
                String i = (String)itr.next();
                if (i.startsWith(rSprt))
                {
                    rootPaths.put(rSprt, new Integer(4));
                    findUNCInBSet = true;
                    break;
                }
            }

            if (!findUNCInBSet)
            {
                itr = backupSet.getFilters().iterator();
                while (itr.hasNext())
                {
                    String i = ((FileFilter)itr.next()).getPath();
                    if (i.startsWith(rSprt))
                        rootPaths.put(rSprt, new Integer(4));
                }
            }
        }

        File akarFS[] = File.listRoots();
        for( int i=0; i<akarFS.length; ++i )
        {
            File f = akarFS[i];
            rootPaths.put(f.getAbsolutePath(), new Integer(3));
        }
    }

    /**
     * Keys by full path, whereas MapiFileSource keys by source path.
     */
    public String getKey(BackupFile source)
    {
        return source.getFullPath();
    }

    public String getFullPath(BackupFile source)
    {
        return source.getFullPath();
    }

    /**
     * Only sets the flag. loadLocalFiles checks it before each child, and loadRoot does not check
     * it.
     */
    public void cancel()
    {
        cancelled = true;
    }

    public int getExclusionLevel(String path)
    {
        return backupSet.getExclusionLevel(path, backupSet.getFilters());
    }

    /**
     * True only when LINK_PERMISSION_SUPPORTED is set and FileOps marks the permission as special.
     */
    private boolean isLinkPermission(String perm)
    {
        boolean b = false;
        if (ProgressHandler.LINK_PERMISSION_SUPPORTED)
        {
            if (FileOps.isSpecialPermission(perm))
                b = true;
        }
        return b;
    }

    /**
     * Each call builds a new table under the working directory, with the given name, BackupFileKey
     * keys and BackupFile values.
     */
    public BackupFileBdb createFileList(String table)
    {
        BackupFileBdb entryList = new BackupFileBdb(
            null,
            getRootFolder(),
            table,
            BackupFileKey.class,
            BackupFile.class,
            true,
            true,
            "rw",
            268435584,
            512,
            (short)128,
            320,
            (byte)9,
            12,
            12,
            50000,
            25000
        );
        return entryList;
    }

    /**
     * For every filter whose path is a prefix of oldPath, compared case-insensitively on Windows,
     * adds a clone whose path is newPath as a whole, unless an equal filter is already listed. The
     * original filter stays. Example on Windows: filter "C:\Data" with oldPath "c:\data\x" adds a
     * clone with path newPath.
     */
    public void renamePrefix(String oldPath, String newPath)
    {
        ArrayList filters = backupSet.getFilters();
        for (int i=0;i<filters.size();i++)
        {
            FileFilter fs = (FileFilter)filters.get(i);
            String path;
            if (AppConfig.IS_WINDOWS)
            {
                if (oldPath.toLowerCase().startsWith(fs.getPath().toLowerCase()))
                    path = newPath;
                else
                    continue;
            }
            else
            {
                if (oldPath.startsWith(fs.getPath()))
                    path = newPath;
                else
                    continue;
            }

            FileFilter nfs = (FileFilter)fs.clone();
            nfs.setPath(path);
            if (!filters.contains(nfs))
                filters.add(nfs);
        }
    }
}
