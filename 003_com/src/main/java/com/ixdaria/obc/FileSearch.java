/*
 * Searches one backup set for entries whose decoded paths match a text pattern, and stores result
 * beans in a file table and a directory table, each keyed by SortableEntry. search opens the set
 * through the factory, picks which jobs to scan from searchMode, calls collectMatches once per
 * job, and closes the set in a finally block. collectMatches walks a job's entries, recursing into
 * each directory, and drops entries by scope, by incremental or incomplete state and by the last
 * path filter. Matches that follow one another with the same display path form a group, which is
 * flushed into the tables when the path changes and again at the end of each level.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.microsoft.MAPINodes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Searches a backup set index for entries that match the given criteria.<br>
 */
public class FileSearch implements BackupSetConstants {
    /**
     * Returns the unit separator character.
     * @return          The U+001F separator character.
     */
    static final String getSeparator() { return separator; }

    /**
     * One-character string holding U+001F; for MAPI directories it is replaced by a backslash in
     * the display name.
     */
    private static final String separator = new Character('\u001F').toString();

    /**
     * 1 scans jobs in JOB_NAME_COMPARATOR order until the upper bound stops the scan, 2 scans
     * every job, 3 scans only the job named by startPath; any other value searches nothing and
     * search still returns true.
     */
    private int searchMode = 1;

    /**
     * Must be one of the names handled in matches; any other value makes every entry fail to
     * match.
     */
    private String matchMode = "contains";
    /**
     * "toFile", "toDir" or "toFileDir"; with any other value nothing is found, but directories are
     * still recursed into.
     */
    private String scope = "toFileDir";

    private String host;
    private String location;
    private String account;
    private String startPath;
    private String formatPattern;
    private String searchText;
    private String upperBound;
    private String extraInfo;
    private String sourceType = "";
    private String filter;
    private EventHandler options;
    private ArrayList filters;
    private BdbIndex dirCallback;
    private BdbIndex fileCallback;
    private FileSystemFactory repository;

    /**
     * Stores the arguments as given, without checks; search dereferences searchText and filters,
     * so neither may be null.
     */
    public FileSearch(FileSystemFactory repository, String host, String location, String account, String filter, EventHandler options, String startPath, String formatPattern, String searchText, String matchMode, String scope, int searchMode, String upperBound, ArrayList filters, BdbIndex fileCallback, BdbIndex dirCallback, String sourceType, String extraInfo) {
        this.repository = repository;
        this.host = host;
        this.location = location;
        this.account = account;
        this.filter = filter;
        this.options = options;
        this.startPath = startPath;
        this.formatPattern = formatPattern;
        this.searchText = searchText;
        this.matchMode = matchMode;
        this.scope = scope;
        this.searchMode = searchMode;
        this.upperBound = upperBound;
        this.filters = filters;
        this.fileCallback = fileCallback;
        this.dirCallback = dirCallback;
        this.extraInfo = extraInfo;
        this.sourceType = sourceType;
    }

    /**
     * Returns the location of the backup set.
     * @return          The location.
     */
    public final String getLocation() {
        return location;
    }

    /**
     * Uses the name of the last NameValuePair in filters as the filter path; an empty list gives
     * "", which turns path filtering off in collectMatches.
     */
    private final String getLastFilterText() {
        if(filters.size() == 0) {
            return "";
        }
        List temp = new ArrayList(filters);

        return ((NameValuePair)temp.get(temp.size() - 1)).getName();
    }

    /**
     * Strips at most one '*' from each end that the mode allows: contains strips both ends,
     * endWith strips the front, startWith strips the back, and the exact modes keep the text
     * unchanged. Example: "*log*" under contains becomes "log", "**a" under endWith becomes "*a",
     * and "*" under contains becomes "" because the second check is guarded by the length test.
     */
    private final String trimWildcards(String searchText, String matchMode) {
        if(searchText.length() <= 0) {
            return new String("");
        }
        if("contains".equals(matchMode) || "containsMatchCase".equals(matchMode)) {
            if(searchText.charAt(0) == '*') {
                searchText = searchText.substring(1);
            }
            if(searchText.length() > 0 && searchText.charAt(searchText.length() - 1) == '*') {
                searchText = searchText.substring(0, searchText.length() - 1);
            }
        }
        else if("endWith".equals(matchMode) || "endWithMatchCase".equals(matchMode)) {
            if(searchText.charAt(0) == '*') {
                searchText = searchText.substring(1);
            }
        }
        else if("startWith".equals(matchMode) || "startWithMatchCase".equals(matchMode)) {
            if(searchText.charAt(searchText.length() - 1) == '*') {
                searchText = searchText.substring(0, searchText.length() - 1);
            }
        }
        return searchText;
    }

    /**
     * Plain modes lower-case both strings with the given locale and MatchCase modes compare them
     * as they are. Example: contains with "Log" against "/var/log/x" is true, but
     * containsMatchCase is false. An empty pattern makes contains, startWith and endWith true for
     * every path.
     */
    private final boolean matches(String clientPath, String searchText, String matchMode, Locale locale) {
        if("exact".equals(matchMode)) {
            if(clientPath.toLowerCase(locale).equals(searchText.toLowerCase(locale))) {
                return true;
            }
            else {
                return false;
            }
        }
        else if("exactMatchCase".equals(matchMode)) {
            if(clientPath.equals(searchText)) {
                return true;
            }
            else {
                return false;
            }
        }
        else if("contains".equals(matchMode)) {
            if(clientPath.toLowerCase(locale).indexOf(searchText.toLowerCase(locale)) > -1) {
                return true;
            }
            else {
                return false;
            }
        }
        else if("containsMatchCase".equals(matchMode)) {
            if(clientPath.indexOf(searchText) > -1) {
                return true;
            }
            else {
                return false;
            }
        }
        else if("startWith".equals(matchMode)) {
            if(clientPath.toLowerCase(locale).startsWith(searchText.toLowerCase(locale))) {
                return true;
            }
            else {
                return false;
            }
        }
        else if("startWithMatchCase".equals(matchMode)) {
            if(clientPath.startsWith(searchText)) {
                return true;
            }
            else {
                return false;
            }
        }
        else if("endWith".equals(matchMode)) {
            if(clientPath.toLowerCase(locale).endsWith(searchText.toLowerCase(locale))) {
                return true;
            }
            else {
                return false;
            }
        }
        else if("endWithMatchCase".equals(matchMode)) {
            if(clientPath.endsWith(searchText)) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            // should not happen
            return false;
        }
    }

    /**
     * Searches the backup set index and passes matching entries
     * to the file and directory callbacks.
     * @param locale    The locale used for case-insensitive matching.
     */
    public final boolean search(Locale locale) throws IndexException, BackupException, OpenIndexException, InterruptedException {
        BackupSetIndex index;
        // The set is opened before the try block, so a failed open propagates without a close
        // call.
        index = repository.openBackupSet(host, location, account, filter, options, null);
        try {
            String filterText = getLastFilterText(); // path of the last filter
            // The pattern is trimmed once here and reused for every job and every recursion level.
            String pattern = trimWildcards(searchText, matchMode);
            if(searchMode == 1) {
                String upperBound = this.upperBound; // Gets name of job
                // An empty upper bound is replaced by "Current", so mode 1 always hands
                // collectMatches a non-empty bound and version filtering is on.
                if("".equals(upperBound)) { // If no upperbound is specified, assign "Current"
                    upperBound = "Current";
                }
                Collection allJobs = index.getFileNames();
                // The cast requires the collection from getFileNames to be a List, or it throws
                // ClassCastException.
                Collections.sort((List)allJobs, JOB_NAME_COMPARATOR);
                for(Iterator itr = allJobs.iterator(); itr.hasNext();) {
                    String fileName = itr.next().toString();
                    // The first job other than "Current" that compares at or below the upper bound
                    // ends the whole search with true, so only the jobs sorted before it are
                    // scanned; the finally block still closes the set.
                    if(!"Current".equals(fileName) && fileName.compareTo(upperBound) <= 0) {
                        return true;
                    }
                    collectMatches(index.listAll(fileName), pattern, upperBound, fileName, locale, filterText, index);
                }
            }
            else if(searchMode == 3) {
                // Mode 3 treats startPath as a job name; a null or empty startPath searches
                // nothing.
                if(startPath != null && startPath.length() != 0) { // search only the given job
                    collectMatches(index.listAll(startPath), pattern, "", startPath, locale, filterText, index);
                }
            }
            else if(searchMode == 2) {
                Iterator itr = index.getFileNames().iterator();
                String fileName;
                while(itr.hasNext()) {
                    fileName = itr.next().toString();
                    // Mode 2 passes an empty upper bound, so every version in a group is emitted,
                    // in the order of getFileNames.
                    collectMatches(index.listAll(fileName), pattern, "", fileName, locale, filterText, index); // search the files of each job
                }
            }
            // Every mode returns true; failures surface only as the declared exceptions, after the
            // set has been closed.
            return true;
        }
        finally {
            repository.closeBackupSet(index);
        }
    }

    /**
     * Collect matching search result candidates and put them in the
     * callback hash tables.
     */
    private final void collectMatches(IndexIterator index, String searchText, String upperBound, String fileName, Locale locale, String filterText, BackupSetIndex ibs) throws InterruptedIndexException, CorruptedIndexException {
        // A null iterator means there is nothing at this level, and the recursion stops here.
        if(index == null) {
            return;
        }
        // Holds the current group of consecutive matches that share a display path; it is local to
        // each call, so each directory level groups on its own.
        FileList v = new FileList(FILE_LIST_ORDER);
        String lastPath = "";
        String job;
        while(index.hasNext()) {
            BackupFile bf = (BackupFile)index.next();
            if(bf == null) {
                continue;
            }
            // directories set here are only descended into, not matched themselves
            boolean descendOnly = false;
            // For toFile, directories are only descended into; for toDir, file entries are skipped
            // at once, before any matching or recursion.
            if("toFile".equals(scope)) {
                if(bf.isTypeZero()) {
                    descendOnly = true;
                }
            }
            else if("toDir".equals(scope)) {
                if(bf.isTypeNonZero()) {
                    continue;   // skip files
                }
            }
            // Incremental or incomplete entries are skipped entirely, including any recursion into
            // them.
            if(bf.isIncremental() || !bf.isComplete()) {
                continue;
            }
            // Both paths get a trailing separator so that whole components are compared. Example:
            // filter "C:\Data" becomes "c:\data\", and entry "C:\Data2\x" becomes "c:\data2\x\",
            // which does not contain it and is skipped.
            if(!"".equals(filterText)) {
                char sChar = FileUtil.pathSeparator(filterText);
                String filterPath = filterText;
                if(filterPath.length() != 0 && filterPath.charAt(filterPath.length() - 1) != sChar) {
                    filterPath += sChar;
                }
                char pathChar = FileUtil.pathSeparator(bf.getClientPath());
                // If the entry path has no separator of its own detected kind, the filter's
                // separator is used for it.
                if(bf.getClientPath().indexOf(pathChar) < 0) {
                    pathChar = sChar;
                }
                String path = bf.getClientPath();
                if(path.length() == 0 || path.charAt(path.length() - 1) != pathChar) {
                    path += pathChar;
                }
                // Backslash paths are compared case-insensitively, using the default locale's
                // lower-casing.
                if(pathChar == '\\') {
                    path = path.toLowerCase();
                    filterPath = filterPath.toLowerCase();
                }
                if(bf.isTypeZero()) {
                    // A directory whose path is no longer than the filter is treated as a possible
                    // ancestor: it is only descended into, and only when the filter path contains
                    // it. Example: with filter "C:\Data\Sub", "c:\data\" lies inside
                    // "c:\data\sub\", so it is walked but not matched.
                    if(bf.getClientPath().length() <= filterText.length()) {
                        descendOnly = true;
                        if(filterPath.indexOf(path) == -1) {
                            continue;
                        }
                    }
                    else {
                        if(path.indexOf(filterPath) == -1) {
                            continue;
                        }
                    }
                }
                else {
                    if(path.indexOf(filterPath) == -1) {
                        continue;
                    }
                }
            }
            if(!descendOnly) {
                boolean found = false;
                if("toFile".equals(scope)) {
                    if(bf.isTypeNonZero() && matches(bf.getDecodedPath(), searchText, matchMode, locale)) {
                        found = true;
                    }
                }
                else if("toDir".equals(scope)) {
                    if(bf.isTypeZero()) {
                        // The directory equal to the filter text is not reported, and this
                        // continue also skips the recursion below for that entry.
                        if(filterText.equals(bf.getClientPath())) {
                            continue;   // skip root dir
                        }
                        if(matches(bf.getDecodedPath(), searchText, matchMode, locale)) {
                            found = true;
                        }
                    }
                }
                else if("toFileDir".equals(scope)) {
                    if(bf.isTypeNonZero() && matches(bf.getDecodedPath(), searchText, matchMode, locale)) { //Check match on file
                        found = true;
                    }
                    if(bf.isTypeZero()) {
                        if(filterText.equals(bf.getClientPath())) {
                            continue;   // skip root dir
                        }
                        if(matches(bf.getDecodedPath(), searchText, matchMode, locale)) {
                            found = true;
                        }
                    }
                }
                if(found) {
                    String displayPath = bf.getDecodedPath();
                    // Directories from a MAPI source show the user display name, with the
                    // separator character turned into backslashes.
                    if(bf.isTypeZero() && "Microsoft Exchange Mail (MAPI)".equals(sourceType)) {
                        displayPath = FileNames.replaceChars(MAPINodes.getUserDisplayName(bf.getClientPath()), getSeparator(), "\\");
                    }
                    // A null or empty decoded path falls back to the client path, so grouping
                    // never works on an empty name.
                    if(displayPath == null || displayPath.length() == 0) {
                        displayPath = bf.getClientPath();
                    }
                    // A new display path first flushes the previous group, then starts a new one
                    // with this entry; a repeated path only adds to the group. Example: three
                    // versions of "a.txt" in a row form one group, which is flushed when "b.txt"
                    // matches.
                    if(!displayPath.equals(lastPath)) {
                        boolean first = true;
                        boolean recursive = false;
                        boolean optimistic = false;
                        Iterator btr = v.iterator();
                        for(; btr.hasNext();) {
                            BackupFile copy = (BackupFile)btr.next();
                            boolean full = false;
                            // The first entry is marked non-recursive and every later one
                            // recursive; the first flag flips before the job check, so if the
                            // first entry is skipped, the next one emitted is still marked
                            // recursive.
                            if(first) {
                                recursive = false;
                                first = false;
                            }
                            else {
                                recursive = true;
                            }
                            // A non-empty upper bound drops versions from jobs that sort after it,
                            // except "Current", and stops after the first version emitted.
                            // Example: with bound "J2" and versions from J3 then J1, J3 is skipped
                            // and only J1 is stored.
                            if(upperBound.length() > 0) {
                                optimistic = true;
                            }
                            else {
                                optimistic = false;
                            }
                            if(optimistic) {
                                job = copy.getBackupJob();
                                if(job.compareTo(upperBound) > 0 && !job.equals("Current")) {
                                    continue;
                                }
                            }
                            if(copy.isTypeZero()) {
                                if(dirCallback != null) {
                                    SearchDirBean d = new SearchDirBean(copy);
                                    dirCallback.put(new SortableEntry(copy, sourceType), d);
                                }
                            }
                            else {
                                if(fileCallback != null) {
                                    SearchFileBean d = new SearchFileBean(locale, formatPattern, copy);
                                    d.setRecursive(recursive);
                                    fileCallback.put(new SortableEntry(copy, sourceType), d);
                                }
                            }
                            // A directory entry ends the flush after it is stored, so at most one
                            // directory bean is written per group.
                            if(copy.isTypeZero()) {
                                break;
                            }
                            if(optimistic) {
                                break;
                            }
                        }
                        v.clear();
                        v.add(bf);
                    }
                    else {
                        v.add(bf);
                    }
                    lastPath = displayPath;
                }
            }
            // Every directory that got this far is walked through iterateFiles on the same job, so
            // the depth of recursion follows the depth of the directory tree.
            if(bf.isTypeZero()) {   // recurse for directories
                collectMatches(ibs.iterateFiles(fileName, bf.getClientPath()), searchText, upperBound, fileName, locale, filterText, ibs);
            }
        }

        // Flushes the last group of this level with the same rules as the flush above, since no
        // later path change will trigger it.
        boolean first = true;
        for(Iterator itr = v.iterator(); itr.hasNext();) {
            BackupFile bf = (BackupFile)itr.next();
            boolean full = false;
            boolean recursive = false;
            boolean optimistic = false;
            if(first) {
                recursive = false;
                first = false;
            }
            else {
                recursive = true;
            }
            if(upperBound.length() > 0) {
                optimistic = true;
            }
            else {
                optimistic = false;
            }
            if(optimistic) {
                job = bf.getBackupJob();
                if(job.compareTo(upperBound) > 0 && !job.equals("Current")) {
                    continue;
                }
            }
            if(bf.isTypeZero()) {
                if(dirCallback != null) {
                    SearchDirBean d = new SearchDirBean(bf);
                    dirCallback.put(new SortableEntry(bf, sourceType), d);
                }
            }
            else {
                if(fileCallback != null) {
                    SearchFileBean d = new SearchFileBean(locale, formatPattern, bf);
                    d.setRecursive(recursive);
                    fileCallback.put(new SortableEntry(bf, sourceType), d);
                }
            }
            if(bf.isTypeZero()) {
                break;
            }
            if(optimistic) {
                break;
            }
        }
        v.clear();
    }
}
