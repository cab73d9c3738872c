/*
 * Keeps a backup set's selection as two lists of BackupFile entries, one included and one
 * excluded, plus a list of path filters, and answers whether a given entry or path is selected.
 * Filters decide first through FileFilter.getCombinedStatus; when they don't decide, the deepest
 * matching included or excluded entry does. updateIncluded and updateExcluded change an entry by
 * calling updateEntry, which reads the current state through isIncluded and hasMatchingDescendant
 * and edits the lists, listing children through FileListing when it needs them. Descendant checks
 * follow the bfParent links that listChildren sets, as well as the path tests in isPrefix.
 * collectPaths turns the selection into a list of top folders with duplicates and nested paths
 * removed, and resolveDir and getCryptoSetting find each set's working folders and settings.
 */
package com.ixdaria.vmhost;

import com.ixdaria.encryptedio.BackupFile;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.ixdaria.afc.util.FileOps;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.BackupSetting;
import com.ixdaria.encryptedio.CdpUtil;
import com.ixdaria.encryptedio.FileFilter;

public class BackupPathCollector {
    /**
     * Read once when the class loads. enforcedTempDir is null when the property is unset or empty
     * and otherwise holds the trimmed value, which then replaces the base folder in resolveDir.
     */
    public static final String enforcedTempDirProperty = System.getProperty("com.ixdaria.obc.core.profile.RestoreSet.DEBUG_ENFORCE_TEMPDIR");
    public static final String enforcedTempDir = (enforcedTempDirProperty == null || "".equals(enforcedTempDirProperty)) ? null : enforcedTempDirProperty.trim();
    /**
     * Orders entries by path and then by backup job in reverse; getIncludedFiles, getExcludedFiles
     * and therefore equals sort with it.
     */
    private Comparator comparator;

    protected String id;

    /**
     * includedFiles and excludedFiles hold BackupFile entries and pathFilters holds FileFilter
     * objects. The setters store the given list itself, not a copy.
     */
    protected ArrayList includedFiles;
    protected ArrayList excludedFiles;
    protected ArrayList pathFilters;

    protected BackupContext context;
    protected boolean enabled;
    protected BackupSetInfo backupSetInfo;
    protected String jobName;
    /**
     * Filled lazily by getCryptoSetting and not carried over by clone.
     */
    protected BackupSetting cryptoSetting = null;

    public BackupPathCollector(BackupContext context) {
        // Defaults to a FILE-type set whose other fields are empty.
        this(context, new BackupSetInfo("", "", "", "FILE", ""));
    }

    public BackupPathCollector(BackupContext context, BackupSetInfo backupSetInfo) {
        this.comparator = new PathJobComparator(this);
        this.enabled = true;
        this.context = context;
        // The id is the creation time in milliseconds, so two collectors built in the same
        // millisecond get the same id, and equals compares ids.
        this.id = Long.toString(System.currentTimeMillis());
        this.includedFiles = new ArrayList();
        this.excludedFiles = new ArrayList();
        this.pathFilters = new ArrayList();
        this.backupSetInfo = backupSetInfo;
    }

    public String getId() {
        return this.id;
    }

    public void setIncludedFiles(ArrayList list) {
        this.includedFiles = list;
    }

    public ArrayList getIncludedFiles() {
        // Sorts the stored list in place on every call, so anyone holding the list sees its order
        // change.
        Collections.sort(this.includedFiles, this.comparator);
        return this.includedFiles;
    }

    public void setExcludedFiles(ArrayList list) {
        this.excludedFiles = list;
    }

    public ArrayList getExcludedFiles() {
        Collections.sort(this.excludedFiles, this.comparator);
        return this.excludedFiles;
    }

    public void setPathFilters(ArrayList list) {
        this.pathFilters = list;
    }

    public ArrayList getPathFilters() {
        return this.pathFilters;
    }

    /**
     * Gathers the top-level folders to scan: the parent folder of each included entry, then each
     * filter path, then removeNestedPaths drops duplicates and nested paths. For example, included
     * /home/u/a.txt and /home/u/docs/b.txt give /home/u and /home/u/docs, and removeNestedPaths
     * keeps only /home/u.
     */
    public ArrayList collectPaths() {
        ArrayList paths = new ArrayList(128);

        for(int i = 0; i < this.includedFiles.size(); ++i) {
            BackupFile bf = (BackupFile)this.includedFiles.get(i);
            String path = bf.getFullPath();
            String parent = (new File(path)).getParent();
            // An entry with no parent is a root. For any type other than FILE the whole result
            // collapses to a single empty string; for FILE the root adds nothing.
            if (parent == null) {
                if (!"FILE".equals(this.getType())) {
                    paths.clear();
                    paths.add("");
                    return paths;
                }
            } else {
                // On Windows the parent is made canonical, except for the Exchange and VMware set
                // types. If that throws, the raw parent is kept and the error is printed.
                if (!"Microsoft Exchange Server".equals(this.backupSetInfo.getType()) && !"VMware Virtualization".equals(this.backupSetInfo.getType()) && AppFlags.IS_WINDOWS) {
                    try {
                        parent = (new File(parent)).getCanonicalPath();
                    } catch (IOException e) {
                        System.out.println(e.getMessage());
                    }
                }

                paths.add(parent);
            }
        }

        for(int i = 0; i < this.pathFilters.size(); ++i) {
            FileFilter filter = (FileFilter)this.pathFilters.get(i);
            String path = filter.getPath();
            // A trailing separator is stripped unless the path is a root, so /data/ becomes /data
            // while / stays as it is.
            if (new File(path).getParentFile() != null && path.endsWith(File.separator)) {
                path = path.substring(0, path.length() - 1);
            }

            // Roots ("\\\\" or "/") and their direct children are skipped
            if (!path.startsWith("\\\\") && !path.startsWith("/") || !"\\\\".equals(path) && !"/".equals(path) && !new File(path).getParent().equals("\\\\") && !new File(path).getParent().equals("/")) {
                File file = new File(path);
                String canonicalPath = path;
                // The filter path is made canonical only on Windows, falling back to the absolute
                // path if that throws.
                if (AppFlags.IS_WINDOWS) {
                    try {
                        canonicalPath = file.getCanonicalPath();
                    } catch (Exception e) {
                        canonicalPath = file.getAbsolutePath();
                    }
                }

                paths.add(canonicalPath);
            }
        }

        this.removeNestedPaths(paths);
        return paths;
    }

    /**
     * Removes, in place, any path that equals or lies under another one, testing each pair through
     * isPrefix. After each removal it restarts from the beginning by recursion, so no index points
     * past a shifted element. A nested path is dropped only when the two paths have different
     * parent folders.
     */
    public void removeNestedPaths(List paths) {
        for(int i = 0; i < paths.size(); ++i) {
            for(int j = i + 1; j < paths.size(); ++j) {
                String path_i = (String)paths.get(i);
                String path_j = (String)paths.get(j);
                File file_i = new File(path_i);
                File file_j = new File(path_j);
                // Equal files are duplicates, so the earlier copy is removed and the scan
                // restarts.
                if (file_i.equals(file_j)) {
                    paths.remove(i);
                    this.removeNestedPaths(paths);
                    return;
                }

                // path_i lies under path_j, so path_i is the one removed.
                if (this.isPrefix(path_i, path_j)) {
                    if (file_j.getParentFile() == null || file_i.getParentFile() == null || !file_i.getParentFile().equals(file_j.getParentFile())) {
                        paths.remove(i);
                        this.removeNestedPaths(paths);
                        return;
                    }
                } else if (this.isPrefix(path_j, path_i) && (file_j.getParentFile() == null || file_i.getParentFile() == null || !file_i.getParentFile().equals(file_j.getParentFile()))) {
                    paths.remove(j);
                    this.removeNestedPaths(paths);
                    return;
                }
            }
        }

    }

    /**
     * True when an included or excluded entry lies strictly below parentFile by path and also
     * reaches parentFile through its chain of getBfParent links, as judged by isSameEntry. A path
     * match alone is not enough: the entry must have been linked to this parent, as listChildren
     * does.
     */
    public boolean hasMatchingDescendant(BackupFile parentFile) {
        String path_p = parentFile.getFullPath();

        BackupFile bf;
        for(int i = 0; i < this.includedFiles.size(); ++i) {
            bf = (BackupFile)this.includedFiles.get(i);
            String path_i = bf.getFullPath();
            if (this.isPrefix(path_i, path_p) && path_i.length() > path_p.length()) {
                // Walks the entry and its ancestors. The entry itself can't match, because its
                // path is longer.
                while(bf != null) {
                    if (isSameEntry(bf, parentFile)) {
                        return true;
                    }

                    bf = (BackupFile)bf.getBfParent();
                }
            }
        }

        for(int i = 0; i < this.excludedFiles.size(); ++i) {
            bf = (BackupFile)this.excludedFiles.get(i);
            String path_e = bf.getFullPath();
            if (this.isPrefix(path_e, path_p) && path_e.length() > path_p.length()) {
                while(bf != null) {
                    if (isSameEntry(bf, parentFile)) {
                        return true;
                    }

                    bf = (BackupFile)bf.getBfParent();
                }
            }
        }

        return false;
    }

    /**
     * Two entries match only when full path, backup job, in-backup job, full backup job and type
     * are all equal. Each getter of the first argument must return non-null, or the equals call
     * throws.
     */
    public static boolean isSameEntry(BackupFile packagefile1, BackupFile packagefile2) {
        return packagefile1.getFullPath().equals(packagefile2.getFullPath()) && packagefile1.getBackupJob().equals(packagefile2.getBackupJob()) && packagefile1.getInBackupJob().equals(packagefile2.getInBackupJob()) && packagefile1.getFullBackupJob().equals(packagefile2.getFullBackupJob()) && packagefile1.getType().equals(packagefile2.getType());
    }

    /**
     * Decides inclusion in two stages. A filter status of 0 means included and 1 means excluded.
     * Any other status falls back to the lists: the nearest included ancestor-or-self is compared
     * with the nearest excluded entry on the bfParent chain, and the longer path wins. For
     * example, with /data included and /data/tmp excluded, /data/tmp/x compares lengths 5 and 9
     * and is not included.
     */
    public boolean isIncluded(BackupFile bf) {
        String path_bf = bf.getFullPath();
        File FILE_bf = new File(path_bf);
        int filterType = FileFilter.getCombinedStatus(this.pathFilters, FILE_bf);
        if (filterType == 0) {
            return true;
        } else if (filterType == 1) {
            return false;
        } else {
            BackupFile bf_include = this.findNearestIncluded(bf);
            if (bf_include == null) {
                return false;
            } else {
                BackupFile bf_exclude = this.findExcludedAncestor(bf);
                if (bf_exclude == null) {
                    return true;
                } else {
                    String path_include = bf_include.getFullPath();
                    String path_exclude = bf_exclude.getFullPath();
                    return path_include.length() > path_exclude.length();
                }
            }
        }
    }

    /**
     * Makes bf_curr selected. Nothing happens if it is already included and has no listed
     * descendants. Otherwise updateEntry runs one, two or three times according to the two flags,
     * and each run recomputes the state, so successive runs can take different branches of
     * updateEntry.
     */
    public void updateIncluded(BackupFile bf_curr) throws OperationException, FileException, IOException, InterruptedException {
        boolean bf_include = this.isIncluded(bf_curr);
        boolean is_bf_descendant = this.hasMatchingDescendant(bf_curr);
        if (!is_bf_descendant && bf_include) {
            return;
        }

        if (!is_bf_descendant && !bf_include) {
            this.updateEntry(bf_curr);
        } else if (is_bf_descendant && !bf_include) {
            this.updateEntry(bf_curr);
            this.updateEntry(bf_curr);
        } else if (is_bf_descendant && bf_include) {
            this.updateEntry(bf_curr);
            this.updateEntry(bf_curr);
            this.updateEntry(bf_curr);
        }
    }

    /**
     * Makes bf_curr deselected, the counterpart of updateIncluded. An entry that is already
     * excluded and has no listed descendants is left alone. When it is both included and has
     * descendants, the state is read again after the first updateEntry, and a second run happens
     * only if descendants remain and the entry is now excluded.
     */
    public void updateExcluded(BackupFile bf_curr) throws OperationException, FileException, IOException, InterruptedException {
        boolean bf_include = this.isIncluded(bf_curr);
        boolean is_bf_descendant = this.hasMatchingDescendant(bf_curr);
        if (!is_bf_descendant && !bf_include) {
            return;
        }

        if (!is_bf_descendant && bf_include) {
            this.updateEntry(bf_curr);
        } else if (is_bf_descendant && !bf_include) {
            this.updateEntry(bf_curr);
        } else if (is_bf_descendant && bf_include) {
            this.updateEntry(bf_curr);
            bf_include = this.isIncluded(bf_curr);
            if (this.hasMatchingDescendant(bf_curr) && !bf_include) {
                this.updateEntry(bf_curr);
            }
        }
    }

    /**
     * Applies one step of change to bf_curr, chosen by whether it is included and whether the
     * lists hold entries below it. A null entry is ignored. Each branch either undoes an opposite
     * entry already in a list or adds a new one, so repeated calls move the selection step by
     * step.
     */
    public void updateEntry(BackupFile bf_curr) throws OperationException, FileException, IOException, InterruptedException {
        if (bf_curr == null) {
            return;
        }

        String path_curr = bf_curr.getFullPath();
        boolean bf_include = this.isIncluded(bf_curr);
        boolean isAnyDescendantIncluded = this.hasMatchingDescendant(bf_curr);
        BackupFile bf_test;
        String path_i;
        int i;
        // Neither selected nor holding listed descendants: removing a matching exclusion is
        // enough; otherwise the entry becomes a new inclusion.
        if (!isAnyDescendantIncluded && !bf_include) {
            for(i = 0; i < this.excludedFiles.size(); ++i) {
                bf_test = (BackupFile)this.excludedFiles.get(i);
                if (isSameEntry(bf_curr, bf_test)) {
                    this.excludedFiles.remove(i);
                    return;
                }
            }

            this.includedFiles.add(bf_curr);
        } else if (!isAnyDescendantIncluded && bf_include) {
            for(i = 0; i < this.includedFiles.size(); ++i) {
                bf_test = (BackupFile)this.includedFiles.get(i);
                if (isSameEntry(bf_curr, bf_test)) {
                    this.includedFiles.remove(i);
                    return;
                }
            }

            this.excludedFiles.add(bf_curr);
        } else if (isAnyDescendantIncluded && !bf_include) {
            for(i = 0; i < this.includedFiles.size(); ++i) {
                bf_test = (BackupFile)this.includedFiles.get(i);
                path_i = bf_test.getFullPath();
                if (this.isPrefix(path_i, path_curr)) {
                    while(bf_test != null) {
                        if (isSameEntry(bf_curr, bf_test)) {
                            this.includedFiles.remove(i);
                            // Stepping back keeps the next element, which has shifted into slot i,
                            // from being skipped.
                            --i;
                            break;
                        }

                        bf_test = (BackupFile)bf_test.getBfParent();
                    }
                }
            }

            for(i = 0; i < this.excludedFiles.size(); ++i) {
                bf_test = (BackupFile)this.excludedFiles.get(i);
                path_i = bf_test.getFullPath();
                if (this.isPrefix(path_i, path_curr)) {
                    while(bf_test != null) {
                        if (isSameEntry(bf_curr, bf_test)) {
                            this.excludedFiles.remove(i);
                            --i;
                            break;
                        }

                        bf_test = (BackupFile)bf_test.getBfParent();
                    }
                }
            }

            if (this.isIncluded(bf_curr)) {
                this.excludedFiles.add(bf_curr);
            }
        } else if (isAnyDescendantIncluded && bf_include) {
            // Selected with listed descendants: each listed child that is currently included is
            // added as its own inclusion, before the excluded entries below bf_curr are cleared.
            List subEntries = this.listChildren(bf_curr);

            for(i = 0; i < subEntries.size(); ++i) {
                bf_test = (BackupFile)subEntries.get(i);
                if (this.isIncluded(bf_test)) {
                    this.includedFiles.add(bf_test);
                }
            }

            for(i = 0; i < this.excludedFiles.size(); ++i) {
                bf_test = (BackupFile)this.excludedFiles.get(i);
                path_i = bf_test.getFullPath();
                if (this.isPrefix(path_i, path_curr)) {
                    while(bf_test != null) {
                        if (isSameEntry(bf_curr, bf_test)) {
                            this.excludedFiles.remove(i);
                            --i;
                            break;
                        }

                        bf_test = (BackupFile)bf_test.getBfParent();
                    }
                }
            }

            // If bf_curr itself is the nearest inclusion it is removed; otherwise an exclusion is
            // recorded for it.
            bf_test = this.findNearestIncluded(bf_curr);
            if (bf_test != null && isSameEntry(bf_test, bf_curr)) {
                this.includedFiles.remove(bf_test);
            } else {
                this.excludedFiles.add(bf_curr);
            }
        }
    }

    /**
     * Returns the included entry with the longest path that is bf's own path or one of its
     * ancestors, or null if there is none. The test is a case-sensitive startsWith, so a sibling
     * that only shares a string prefix is rejected by comparing parent folders. For /a/bc, the
     * entry /a/b has the same parent /a and is skipped, while /a qualifies. An entry with the very
     * same file counts only when isSameBackupJob accepts both jobs.
     */
    public BackupFile findNearestIncluded(BackupFile bf) {
        String path_bf = bf.getFullPath();
        File FILE_bf = new File(path_bf);
        String path_nearest = "";
        BackupFile bf_nearest = null;

        for(int i = 0; i < this.includedFiles.size(); ++i) {
            BackupFile tempBF = (BackupFile)this.includedFiles.get(i);
            String path_i = tempBF.getFullPath();
            if (path_bf.startsWith(path_i) && path_bf.length() >= path_i.length() && path_nearest.length() < path_i.length()) {
                File FILE_i = new File(path_i);
                if (FILE_i.equals(FILE_bf)) {
                    if (this.isSameBackupJob(bf.getBackupJob(), tempBF.getBackupJob())) {
                        path_nearest = path_i;
                        bf_nearest = tempBF;
                    }
                } else if (FILE_i.getParentFile() == null || FILE_bf.getParentFile() == null || !FILE_bf.getParentFile().equals(FILE_i.getParentFile())) {
                    path_nearest = path_i;
                    bf_nearest = tempBF;
                }
            }
        }

        return bf_nearest;
    }

    /**
     * Walks bf and its getBfParent chain and returns the first list entry that isSameEntry
     * matches, so the closest excluded ancestor-or-self is found first. Returns null when none is
     * listed.
     */
    private BackupFile findExcludedAncestor(BackupFile bf) {
        BackupFile excludedAncestor = bf;

        while(excludedAncestor != null) {
            for(int i = 0; i < this.excludedFiles.size(); ++i) {
                BackupFile temp = (BackupFile)this.excludedFiles.get(i);
                if (isSameEntry(excludedAncestor, temp)) {
                    return temp;
                }
            }

            excludedAncestor = (BackupFile)excludedAncestor.getBfParent();
        }

        return null;
    }

    public String toString() {
        return this.backupSetInfo.getName();
    }

    // Letter case is ignored on Windows
    private final boolean isPrefix(String str, String prefix) {
        // Tests whether str lies at or under the path prefix: first character by character over
        // the prefix's length, then by file ancestry through isUnderPath. For example, /a/bc
        // against /a/b passes the character test but fails isUnderPath, since neither /a nor /
        // equals /a/b. A null argument, or a prefix longer than str, gives false.
        if (str != null && prefix != null && prefix.length() <= str.length()) {
            char[] tmp_str = str.toCharArray();
            char[] tmp_prefix = prefix.toCharArray();
            int tmp_str_len = str.length();
            int tmp_prefix_len = prefix.length();

            for(int i = 0; i < tmp_str_len && i < tmp_prefix_len; ++i) {
                char ch = tmp_str[i];
                char ph = tmp_prefix[i];
                // On Windows two ASCII letters also match when they differ by 32, the gap between
                // upper and lower case, as 'A' (65) and 'a' (97) do; all other characters must be
                // identical.
                if (ch != ph && (!AppFlags.IS_WINDOWS || (ch + 32 != ph || 'A' > ch || ch > 'Z' || 'a' > ph || ph > 'z')
                        && (ph + 32 != ch || 'A' > ph || ph > 'Z' || 'a' > ch || ch > 'z'))) {
                    return false;
                }
            }

            return this.isUnderPath(str, prefix);
        } else {
            return false;
        }
    }

    /**
     * Fills list with the files below bf from FileListing, for this set and job name. When jobName
     * is empty the last argument asks for ALL; otherwise it is empty. setJobName must have been
     * called first, because jobName.equals throws on null.
     */
    protected void listFilesInto(List list, BackupFile bf, String tableName) throws OperationException, FileException, IOException, InterruptedException {
        FileListing.listFiles(this.context, list, bf.getFullPath(), this.backupSetInfo.getBackupSetId(), this.jobName, 0, -1, tableName, null, this.jobName.equals("") ? "ALL" : "");
    }

    /**
     * Lists bf_parent's children and sets each child's bfParent to it. These links let
     * hasMatchingDescendant, findExcludedAncestor and updateEntry trace the children back to
     * bf_parent.
     */
    private List listChildren(BackupFile bf_parent) throws OperationException, FileException, IOException, InterruptedException {
        List children = new ArrayList();
        this.listFilesInto(children, bf_parent, "ALL");

        for(int i = 0; i < children.size(); ++i) {
            BackupFile bf = (BackupFile)children.get(i);
            bf.setBfParent(bf_parent);
        }

        return children;
    }

    /**
     * Scans the included entries in order. A matching entry returns true at once, while another
     * entry at the same path where either side is a directory returns false. A null argument gives
     * false, and no clash gives true. Because the scan stops at the first decision, list order can
     * change the answer when both cases occur.
     */
    public boolean isUnique(BackupFile packagefile) {
        if (packagefile == null) {
            return false;
        } else {
            String packagefile_path = packagefile.getFullPath();

            for(int i = 0; i < this.includedFiles.size(); ++i) {
                BackupFile packagefile2 = (BackupFile)this.includedFiles.get(i);
                if (isSameEntry(packagefile2, packagefile)) {
                    return true;
                }

                String another_path = packagefile2.getFullPath();
                if (another_path.equals(packagefile_path) && (packagefile.isDir() || packagefile2.isDir())) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Returns the same folder as getRestoreSetFile and getRestoreDir, the RestoreSet subfolder
     * that resolveDir builds for this set.
     */
    protected File getRestoreSetDir() {
        return this.resolveDir("RestoreSet");
    }

    public String getDisplayName() {
        return this.backupSetInfo.getName();
    }

    public final String getBackupSetName() {
        return this.backupSetInfo.getBackupSetId();
    }

    public final void setJobName(String job) {
        this.jobName = job;
    }

    public final String getJobName() {
        return this.jobName;
    }

    public String getType() {
        return this.backupSetInfo.getType();
    }

    public String getBackupSetId() {
        return this.backupSetInfo.getBackupSetId();
    }

    /**
     * The folder that holds the set folders of the decrypt source.
     */
    public String getFilesPath() {
        return this.backupSetInfo.getHomeDir();
    }

    /**
     * Parent folder of the set's home folder; null if the home folder has no parent.
     */
    public String getJobHome() {
        return new File(this.getFilesPath()).getParent();
    }

    public File getWorkDir() {
        return this.context.getTempDir();
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean b) {
        this.enabled = b;
    }

    public BackupSetInfo getBackupSetInfo() {
        return this.backupSetInfo;
    }

    /**
     * True when the two strings are equal, or when some ancestor folder of path_body equals
     * path_prefix as a File; path_body itself is compared only as a string. For example, /a/b/c is
     * under /a, but /a/bc is not under /a/b.
     */
    public boolean isUnderPath(String path_body, String path_prefix) {
        if (path_body.equals(path_prefix)) {
            return true;
        } else {
            File father = (new File(path_body)).getParentFile();
            File child = new File(path_prefix);

            while(father != null) {
                if (father.equals(child)) {
                    return true;
                }

                father = father.getParentFile();
            }

            return false;
        }
    }

    /**
     * The getters of both collectors sort their lists in place before comparing.
     */
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof BackupPathCollector) {
            BackupPathCollector other = (BackupPathCollector)obj;
            // The id is compared first, so collectors with different ids are never equal, even
            // when their selections match.
            return this.id.equals(other.getId()) && this.getIncludedFiles().equals(other.getIncludedFiles()) && this.getExcludedFiles().equals(other.getExcludedFiles()) && this.pathFilters.equals(other.getPathFilters()) && this.enabled == other.isEnabled() && this.backupSetInfo.equals(other.getBackupSetInfo()) && (this.jobName == null ? other.getJobName() == null : this.jobName.equals(other.getJobName()));
        } else {
            return false;
        }
    }

    /**
     * Builds a copy with element-by-element copies of all three lists and a clone of
     * backupSetInfo. The constructor's fresh id is replaced by this id. cryptoSetting is not
     * copied, so the copy looks it up again on first use.
     */
    public Object clone() {
        BackupPathCollector collector = new BackupPathCollector(this.context);
        collector.id = this.id;
        collector.includedFiles = this.copyIncludedFiles();
        collector.excludedFiles = this.copyExcludedFiles();
        collector.pathFilters = this.copyPathFilters();
        collector.enabled = this.enabled;
        collector.backupSetInfo = (BackupSetInfo)this.backupSetInfo.clone();
        collector.jobName = this.jobName;
        return collector;
    }

    protected ArrayList copyIncludedFiles() {
        ArrayList new_includedFiles = new ArrayList();

        for(int i = 0; i < this.includedFiles.size(); ++i) {
            BackupFile bf_i = (BackupFile)this.includedFiles.get(i);
            new_includedFiles.add(bf_i.clone());
        }

        return new_includedFiles;
    }

    protected ArrayList copyExcludedFiles() {
        ArrayList new_excludedFiles = new ArrayList();

        for(int i = 0; i < this.excludedFiles.size(); ++i) {
            BackupFile bf_i = (BackupFile)this.excludedFiles.get(i);
            new_excludedFiles.add(bf_i.clone());
        }

        return new_excludedFiles;
    }

    protected ArrayList copyPathFilters() {
        ArrayList new_pathFilters = new ArrayList();

        for(int i = 0; i < this.pathFilters.size(); ++i) {
            FileFilter pf_i = (FileFilter)this.pathFilters.get(i);
            new_pathFilters.add(pf_i.clone());
        }

        return new_pathFilters;
    }

    protected String getSourceTitle() {
        return null;
    }

    /**
     * Passes getSourceTitle, which returns null here unless a subclass overrides it.
     */
    public String getSafeTitle() {
        return FileOps.toSafeFileName(this.getSourceTitle());
    }

    public boolean isSelected(String path) {
        return this.checkSelected(path, false);
    }

    /**
     * Path-based version of isIncluded. With empty_case set, an empty included list selects
     * everything. Filter status 0 or 1 decides as it does in isIncluded. Otherwise the included
     * entries and then the excluded ones that are the path or one of its ancestors are scanned,
     * each taking over only with a strictly longer path. With /data included and /data/tmp
     * excluded, /data/tmp/x ends false and /data/y stays true. When the same path is in both
     * lists, the path stays selected, because the equal-length exclusion cannot take over.
     */
    public boolean checkSelected(String path, boolean empty_case) {
        if (empty_case && this.includedFiles.size() == 0) {
            return true;
        } else {
            String path_bf = path;
            File FILE_bf = new File(path);
            int filterType = FileFilter.getCombinedStatus(this.pathFilters, FILE_bf);
            if (filterType == 0) {
                return true;
            } else if (filterType == 1) {
                return false;
            } else {
                String path_nearest = "";
                boolean checkpoint = false;

                for(int i = 0; i < this.includedFiles.size(); ++i) {
                    BackupFile bf = (BackupFile)this.includedFiles.get(i);
                    String path_i = bf.getFullPath();
                    if (this.isPrefix(path_bf, path_i) && path_bf.length() >= path_i.length() && path_nearest.length() < path_i.length()) {
                        File bf_path = new File(path_i);

                        // Walks the path's File parents to confirm that the entry is the path
                        // itself or one of its ancestors.
                        for(File target = FILE_bf; target != null; target = target.getParentFile()) {
                            if (target.equals(bf_path)) {
                                checkpoint = true;
                                path_nearest = path_i;
                                break;
                            }
                        }
                    }
                }

                for(int i = 0; i < this.excludedFiles.size(); ++i) {
                    BackupFile bf = (BackupFile)this.excludedFiles.get(i);
                    String path_i = bf.getFullPath();
                    if (this.isPrefix(path_bf, path_i) && path_bf.length() >= path_i.length() && path_nearest.length() < path_i.length()) {
                        File bf_path = new File(path_i);

                        for(File target = FILE_bf; target != null; target = target.getParentFile()) {
                            if (target.equals(bf_path)) {
                                checkpoint = false;
                                path_nearest = path_i;
                                break;
                            }
                        }
                    }
                }

                return checkpoint;
            }
        }
    }

    /**
     * Path-based version of hasMatchingDescendant: true when an included or excluded entry lies
     * strictly below path. Ancestry is confirmed by walking File parents rather than getBfParent
     * links, so job and type fields play no part.
     */
    public boolean hasDescendantEntry(String path) {
        String path_dir = path;
        File FILE_dir = new File(path_dir);

        int i;
        BackupFile bf;
        String path_i;
        File bf_path;
        for(i = 0; i < this.includedFiles.size(); ++i) {
            bf = (BackupFile)this.includedFiles.get(i);
            path_i = bf.getFullPath();
            if (this.isPrefix(path_i, path_dir) && path_i.length() > path_dir.length()) {
                for(bf_path = new File(path_i); bf_path != null; bf_path = bf_path.getParentFile()) {
                    if (bf_path.equals(FILE_dir)) {
                        return true;
                    }
                }
            }
        }

        for(i = 0; i < this.excludedFiles.size(); ++i) {
            bf = (BackupFile)this.excludedFiles.get(i);
            path_i = bf.getFullPath();
            if (this.isPrefix(path_i, path_dir) && path_i.length() > path_dir.length()) {
                for(bf_path = new File(path_i); bf_path != null; bf_path = bf_path.getParentFile()) {
                    if (bf_path.equals(FILE_dir)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public File getRestoreDir() {
        return this.getRestoreSetDir();
    }

    public String getTitle() {
        return this.getSourceTitle();
    }

    public String getSourceName() {
        return this.backupSetInfo.getSourceName();
    }

    public File getRestoreSetFile() {
        return this.resolveDir("RestoreSet");
    }

    /**
     * Builds base/subDir/backup-set-id. The base is the backup set's temp folder when CdpUtil
     * knows the set, and otherwise the context's temp folder; the enforced temp folder property
     * overrides both. For example, base /tmp, subDir RestoreSet and id 123 give
     * /tmp/RestoreSet/123.
     */
    public File resolveDir(String subDir) {
        File parentDir = null;
        Object obj = null;
        File dir;
        if (this.context.getCdpUtil() != null) {
            BackupSet testBset = this.context.getCdpUtil().getBackupSet(this.backupSetInfo.getBackupSetId());
            if (testBset != null) {
                dir = testBset.getTempDir();
            } else {
                dir = this.context.getTempDir();
            }
        } else {
            dir = this.context.getTempDir();
        }

        if (enforcedTempDir != null) {
            dir = new File(enforcedTempDir);
        }

        dir = new File(dir, subDir);
        return new File(dir, this.backupSetInfo.getBackupSetId());
    }

    /**
     * Returns the cached setting, or resolves one in this order: the default when there is no
     * context, the setting of the backup set returned by CdpUtil, the user profile's setting for
     * this set, and finally the default. A non-null result is kept in cryptoSetting, so later
     * changes to those sources are not seen.
     */
    public BackupSetting getCryptoSetting() {
        if (this.cryptoSetting != null) {
            return this.cryptoSetting;
        } else {
            BackupSet bset = null;
            if (this.context == null) {
                this.cryptoSetting = BackupSetting.getDefault();
                return this.cryptoSetting;
            } else {
                CdpUtil bsm = this.context.getCdpUtil();
                if (bsm != null) {
                    bset = bsm.getBackupSet(this.getBackupSetName());
                }

                if (bset != null) {
                    this.cryptoSetting = bset.getSetting();
                    return this.cryptoSetting;
                } else {
                    this.cryptoSetting = this.context.getUserProfile().getBackupSetting(this.getBackupSetName());
                    if (this.cryptoSetting == null) {
                        this.cryptoSetting = BackupSetting.getDefault();
                    }

                    return this.cryptoSetting;
                }
            }
        }
    }

    /**
     * Jobs match when either side is ALL or the fixed epoch timestamp string, and otherwise only
     * when they are exactly equal; jobA must be non-null for that last test.
     */
    private boolean isSameBackupJob(String jobA, String jobB) {
        if ("ALL".equals(jobA) || "ALL".equals(jobB)) {
            return true;
        } else if ("1970-01-01-00-00-00".equals(jobA) || "1970-01-01-00-00-00".equals(jobB)) {
            return true;
        } else {
            return jobA.equals(jobB);
        }
    }
}
