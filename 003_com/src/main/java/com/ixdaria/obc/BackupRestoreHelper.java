package com.ixdaria.obc;

import com.ixdaria.encryptedio.Base64Codec;

import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Helper class to return information about the files backed up since a
 * certain timestamp.
 */
public class BackupRestoreHelper {
    private static final ObcRes resources = BackupContext.getResources();
    /**
     * Length of the literal "Current" (7), used to strip that trailing marker from selected names.
     */
    private static final int currentLength = "Current".length();
    /**
     * Length of the "yyyy-MM-dd-HH-mm-ss" pattern (19); job and timestamp parts of entry names
     * have this fixed width.
     */
    private static final int timestampLength = "yyyy-MM-dd-HH-mm-ss".length();
    private static final String interruptedMessage = resources.getMessage("USER_INTERRUPTED");
    private static Comparator pathComparator = new ReverseNameComparator();
    private static Comparator deltaTimeComparator = new DeltaTimeComparator();
    private static Comparator fullTimeComparator = new EntryComparator3();
    private static Comparator dateComparator = new ReverseIgnoreCaseComparator();
    private static Comparator sizeComparator = new ReverseStringComparator();
    private static Comparator resultComparator = new ResultComparator();
    private static Comparator pitComparator = new NameComparator3();

    /**
     * Return list of files in the given directory. The list will not recurse.
     *
     * @param   context         System context with path information.
     * @param   dir             Directory path to search.
     */
    public static final EventList listBackupFiles(BackupContext context, String dir) {
        EventList fileList = new EventList(100, 100);
        ArrayList backupSetList = new ArrayList();
        ServerInfo3 rootFile;

        if (context.getBackupSetManager() != null) {
            backupSetList = context.getBackupSetManager().getBackupSets();
        }

        //First find all data sets
        ArrayList fileNameList = new ArrayList();
        File parentdir = new File(dir);
        File[] fileSet = parentdir.listFiles();

        // File.listFiles returns null when the directory is missing or unreadable, so the result
        // is then an empty list.
        for (int i = 0; fileSet != null && i < fileSet.length; i++) {
            if (fileSet[i].isDirectory()) {
                String fileName = (String) fileSet[i].getName();

                try {
                    // Only directories whose names parse as a long are kept; names such as "tmp",
                    // or digits beyond the long range, throw NumberFormatException and are
                    // skipped.
                    long fileNameNumber = Long.valueOf(fileName).longValue();
                    fileNameList.add(fileName);
                } catch (Exception ex) {
                }
            }
        }
        for (int i = 0; i < fileNameList.size(); i++) {
            rootFile = null;

            String fileName = (String) fileNameList.get(i);

            // The first backup set whose id equals the directory name supplies the entry.
            for (int j = 0; j < backupSetList.size(); j++) {
                BackupSet set = (BackupSet) backupSetList.get(j);

                if (fileName.equals(set.getId())) {
                    rootFile = new ServerInfo3(set.getName(), parentdir.getAbsolutePath(),
                            set.getId(), set.getType(), set.getExtraInfo());

                    break;
                }
            }

            // Sets not known to the manager fall back to stored set info; if that load fails for
            // any reason, a placeholder with an empty name and type "FILE" is used.
            if (rootFile == null) {
                try {
                    rootFile = BackupSetStorage.loadSetInfo(parentdir.getParent(), fileName);
                } catch (Exception ex) {
                    rootFile = new ServerInfo3("", parentdir.getAbsolutePath(), fileName, "FILE",
                            "");
                }
            }

            fileList.addEntry(rootFile);
        }

        return fileList;
    }

    /**
     * Find specific file entry in the given directory.
     *
     * @param   context         System context with path information.
     * @param   dir             Directory path to search.
     * @param   fileName        File to find.
     */
    public static final ServerInfo3 findBackupFile(BackupContext context, String dir,
                                                   String fileName) {
        // The directory is listed again on every call.
        EventList list = listBackupFiles(context, dir);
        ServerInfo3 entry;

        for (int i = 0; i < list.size(); i++) {
            entry = (ServerInfo3) list.get(i);

            if (entry.getUserName().equals(fileName))
                return entry;
        }

        // A placeholder is returned instead of null when nothing matches, so callers never get
        // null.
        return new ServerInfo3("", dir, fileName, "FILE", "");
    }

    /**
     * Return list of job names for this backup set.
     *
     * @param   arg             Arguments for restoring backups.
     *
     * @return  The list of job names.
     */
    public static final Collection listBackupNames(DecryptSetOptions arg) throws BackupException {
        // Job names are read from the description2 path plus the owner id; see getBackupFilePath.
        return BackupSetBase.listJobNames(null, new File(getBackupFilePath(arg)));
    }

    /**
     * Return list of dates for this backup set.
     *
     * @param   arg             Arguments for restoring backups.
     *
     * @return  The list of dates.
     */
    public static final ItemList listBackupDates(DecryptSetOptions arg) throws BackupException {
        ItemList list = new ItemList(10, 100);
        Collection nameList = listBackupNames(arg);
        Iterator iter = nameList.iterator();
        String name;
        String expr;

        while (iter.hasNext()) {
            name = (String) iter.next();

            //Check if this name begins with a date string
            if (DateUtil.parseDate(name,
                    "yyyy-MM-dd-HH-mm-ss") == null)
                continue;

            // The first 10 characters are the yyyy-MM-dd part, so all jobs of one day map to one
            // entry.
            expr = name.substring(0, 10);

            NameKey newName = new NameKey(expr);

            if (!list.contains(newName))
                list.add(newName);
        }

        // An empty result becomes the single "Current" item, which listBackupTimes handles without
        // reading jobs.
        if (list.size() == 0)
            list.addItem("Current");

        Collections.sort(list, dateComparator);

        return list;
    }

    /**
     * Return list of times for this backup set on a given date.
     *
     * @param   arg             Arguments for restoring backups.
     * @param   date            Date string.
     *
     * @return  The list of times.
     */
    public static final PairVector listBackupTimes(DecryptSetOptions arg, String date) throws
            BackupException {
        PairVector list = new PairVector(10, 100);
        Collection nameList;
        String time;
        String name;

        //Special code for "current"
        if ("Current".equals(date)) {
            // "Current" yields only the end-of-day pair, and no job names are read.
            list.addPair(date, "24-00-00");

            return list;
        }

        nameList = listBackupNames(arg);

        Iterator iter = nameList.iterator();

        while (iter.hasNext()) {
            name = (String) iter.next();

            //Select if name begins with date string
            if (!name.startsWith(date))
                continue;

            // Index 11 skips the 10-character date and its "-" separator, leaving the HH-mm-ss
            // part.
            time = name.substring(11);

            list.addPair(date + "-" + time, time);
        }

        // An end-of-day "24-00-00" entry is always added, so the latest state of the day can be
        // picked even when no job matched.
        time = "24-00-00";

        list.addPair(date + "-" + time, time);

        Collections.sort(list, pitComparator);

        return list;
    }

    /**
     * Create the restore tree for the given backup set.
     *
     * @param options           Decryption options.
     * @param descriptor        Backup set descriptor for this backup (if known).
     * @param dispatcher   Script manager for event dispatching.
     * @param service           Service field in backup job.
     *
     * @return  Entry view object with list of entries.
     */
    public static final DownloadFileSetTree buildRestoreTree(DecryptSetOptions options,
                                                             BackupSetDescriptorEntry descriptor,
                                                             EncryptionEventDispatcher dispatcher,
                                                             String service) throws
            IOException, InterruptedException {

        SftIndexFile searchFileSet;
        DownloadFileSetTree restoreTree;
        BackupSetSession session = null;
        String basePath = options.getBasePath();

        //Keep locked file set for search continuation requests
        searchFileSet = DownloadFileSetTree.createFileSet(options.getSetDir(),
                new BackupSetRecord());
        try {
            restoreTree = new DownloadFileSetTree(searchFileSet, "ROOT", options, service);

            //Lock the file set...
            restoreTree.lockFileSet();

            //Reset the byte counter
            DownloadFileSetTree.resetTotalBytes();

            //Check for cancel
            if (DecryptTask.isCancelled())
                throw new InterruptedException(interruptedMessage);

            //Reopen the backup set...
            session = (BackupSetSession) BackupContext.sessionManager.openSession(
                    new File(options.getDescription2()).getParent(), options.getOwnerId(),
                    options.getDescription(), "rw", dispatcher, null);

            //Now construct the tree structure
            if (basePath != null && !"".equals(basePath))
                addTreeNodes(session, options, "", options.getSelectedPaths(),
                        options.getExcludedPaths(), restoreTree, descriptor, dispatcher, service);
            else
                addAllNodes(session, options, options.getSelectedPaths(), restoreTree, descriptor,
                        dispatcher, service);
        } finally {
            // The session and the file set are closed even when building fails, so the returned
            // tree refers to a closed file set.
            if (session != null)
                BackupContext.sessionManager.closeSession(session);
            searchFileSet.close();
        }

        return restoreTree;
    }

    /**
     * Return all matching files from this backup set.
     *
     * @param   arg             Arguments for restoring backups.
     * @param   filter          Text filter for results (supports wildcards).
     * @param   date            Date time filter for results.
     * @param   dispatcher       Used to check if interrupt required.
     *
     * @return  The list of all files.
     */
    public static final Collection listAllFiles(DecryptSetOptions arg, String filter, String date,
                                                EncryptionEventDispatcher dispatcher) throws
            BfsException, BackupInitException, InterruptedException {

        // "ALL" selects entries of every type.
        return listFilesWithOptions(arg, filter, date, "ALL",
                dispatcher);
    }

    /**
     * Return list of files from this backup set.
     *
     * @param   arg             Arguments for restoring backups.
     * @param   filter          Text filter for results (supports wildcards).
     * @param   date            Date time filter for results.
     * @param   array           Array of 1-character type names (see BackupFile)
     *                              from which to pick.
     *
     * @return  The list of files.
     */
    public static final Collection listFiles(DecryptSetOptions arg, String filter, String date,
                                             String array) throws
            BfsException, BackupInitException, InterruptedException {
        // A fresh dispatcher is created for each call.
        return listFilesWithOptions(arg, filter, date, array, new EncryptionEventDispatcher());
    }

    /**
     * Return list of files from this backup set.
     *
     * @param   arg             Arguments for restoring backups.
     * @param   filter          Text filter for results (supports wildcards).
     * @param   date            Date time filter for results.
     * @param   array           Array of 1-character type names (see BackupFile)
     *                              from which to pick.
     * @param   dispatcher       Script manager to check for interrupt.
     *
     * @return  The list of files.
     */
    public static final Collection listFilesWithOptions(DecryptSetOptions arg, String filter,
                                                        String date, String array,
                                                        EncryptionEventDispatcher dispatcher) throws
            BfsException, BackupInitException, InterruptedException {
        ArrayList list = new ArrayList();

        // Page 0 with a page size of -1 requests every result from index 0.
        queryFileList(arg, list, filter, date, 0, -1, array, null, dispatcher);

        return list;
    }

    public static final int fillFileList(DecryptSetOptions arg, List destList, String filter,
                                         String date, int page, int pageSize, String array,
                                         BackupSetDescriptorEntry descriptor) throws
            BfsException, BackupInitException, InterruptedException {
        return queryFileList(arg, destList, filter, date, page, pageSize, array, descriptor,
                new EncryptionEventDispatcher());
    }

    public static final int queryFileList(DecryptSetOptions arg, List destList, String filter,
                                          String date, int page, int pageSize, String array,
                                          BackupSetDescriptorEntry descriptor,
                                          EncryptionEventDispatcher dispatcher) throws
            BfsException, BackupInitException, InterruptedException {
        BackupSetSession session;
        int size;

        //Reopen the backup set...
        session = (BackupSetSession) BackupContext.sessionManager.openSession(
                new File(arg.getDescription2()).getParent(), arg.getOwnerId(),
                arg.getDescription(), "rw", dispatcher, null);

        try {
            size = collectFileList(session, arg, destList, filter, date, page, pageSize, array,
                    descriptor);
        } finally {
            BackupContext.sessionManager.closeSession(session);
        }

        return size;
    }

    public static final int collectFileList(BackupSetSession session, DecryptSetOptions arg,
                                            List destList, String filter,
                                            String date, int page, int pageSize, String array,
                                            BackupSetDescriptorEntry descriptor) {
        ResultBatch new1 = null;
        ResultBatch new2 = null;
        int start;
        SearchFilter searchFilter;
        Collection newList;
        int size = 0;

        //Adjust start index
        start = (page > 0) ? page - 1 : page;
        // A negative page size turns paging off. For example, page 3 with page size 50 gives start
        // (3 - 1) * 50 = 100.
        start = pageSize < 0 ? 0 : start * pageSize;

        if (descriptor != null)
            searchFilter = new SearchFilter(true, descriptor.getAlias(),
                    descriptor.getVersion(), descriptor.getIcon(),
                    Locale.US,
                    arg.getType());
        else
            searchFilter = new SearchFilter();

        try {
            // An empty or null date searches the current files; otherwise the search is made at
            // that point in time.
            if (date == null || "".equals(date)) {
                new1 = session.searchFiles(filter, searchFilter, start, pageSize, "",
                        array);

                newList = new1.getItems();
                // The returned size is the total match count, not the number of items added to
                // destList, so callers can page through results.
                size = (int) new1.getTotalSize();
            } else {
                new2 = session.searchFilesAt(date, filter, searchFilter, start, pageSize, "",
                        array);

                newList = new2.getItems();
                size = (int) new2.getTotalSize();
            }

            for (Iterator iter = newList.iterator(); iter.hasNext(); ) {
                BackupFile file = (BackupFile) iter.next();

                //Encode the file path
                String clientpath = file.getClientPath();
                // Paths that need it are replaced by the Base64 of their UTF-8 bytes.
                if (StringUtil.needsEncoding(clientpath))
                    file.setClientPath(encodeFilePath(clientpath));

                String str = file.getEmailFrom();
                if (StringUtil.needsEncoding(str))
                    file.setEmailFrom(str);

                str = file.getEmailTo();
                if (StringUtil.needsEncoding(str))
                    file.setEmailTo(str);

                str = file.getEmailSubject();
                if (StringUtil.needsEncoding(str))
                    file.setEmailSubject(str);

                boolean exist = false;

                // "T" entries skip the existence check, so they are always marked pending.
                if (!"T".equals(file.getTypeName())) {
                    exist = session.fileExists(file);
                }

                file.setPending(!exist);

                destList.add(file);
            }
        } catch (RuntimeException re) {
            throw new RuntimeException(resources.getMessage("BS_BACKUPFILESYSTEM_NOT_SUPPORT"));
        } catch (Throwable t) {
            t.printStackTrace();
            if (t instanceof Error)
                throw (Error) t;
            throw new RuntimeException(t);
        }

        return size;
    }

    /**
     * Add tree nodes, referencing matching entries in file set, only applies
     * if base path is set.
     *
     * @param session         Backup set session to browse.
     * @param arg             Arguments for restoring backups.
     * @param basePath        Base path to use as parent for new nodes.
     * @param selectedPaths       List of regular names to include.
     * @param excludedPaths       List of regular names to exclude.
     * @param restoreTree     SFT index file set to store entries.
     * @param descriptor      Backup set descriptor for this backup (if known).
     * @param dispatcher Event dispatcher to check interrupt.
     * @param serviceName     Service field in backup job.
     */
    private static final void addTreeNodes(BackupSetSession session,
                                           DecryptSetOptions arg, String basePath,
                                           List selectedPaths, List excludedPaths,
                                           DownloadFileSetTree restoreTree,
                                           BackupSetDescriptorEntry descriptor,
                                           EncryptionEventDispatcher dispatcher,
                                           String serviceName) throws
            IOException, InterruptedException {
        List nodeList = new ArrayList();
        Iterator iter;
        BackupSetRecord newFile;
        BackupFile info;
        String path;
        boolean includeFile;
        boolean excludeFile;
        boolean foundFileSet;

        // The current basePath is the search filter, and the options' base path is passed as the
        // date, so a non-empty option base path makes this a point-in-time search.
        collectFileList(session, arg, nodeList, basePath, arg.getBasePath(), 0, -1, "ALL",
                descriptor);

        iter = nodeList.iterator();

        while (iter.hasNext()) {
            if (DecryptTask.isCancelled())
                throw new InterruptedException(interruptedMessage);

            DownloadFileSetTree tree = restoreTree;

            info = (BackupFile) iter.next();
            // includeFile means the path lies under a selected path and is not excluded by a
            // deeper exclusion.
            includeFile = isDeltaIncluded(info, selectedPaths, excludedPaths);
            // Despite its name, excludeFile is true when the entry is a strict ancestor of a
            // selected or excluded path, so that entry is walked but not itself added.
            excludeFile = isFullIncluded(info, selectedPaths, excludedPaths);

            // components.xml and writers.xml are forced in for Exchange 2010 sets when the service
            // name is empty, even if not selected.
            if (!includeFile &&
                    "Microsoft Exchange Server".equals(arg.getType()) &&
                    ExchangeBackupJob.isExchange2010(arg.getLabel()) && "".equals(serviceName) &&
                    (info.getClientPath().endsWith("components.xml") ||
                            info.getClientPath().endsWith("writers.xml")))
                includeFile = true;

            // Entries that are neither selected nor ancestors of a selection are dropped.
            if (!includeFile && !excludeFile)
                continue;

            path = info.getClientPath();

            newFile = new BackupSetRecord(info.getClientPath(),
                    info.getLastTime(), info.getEmailId(),
                    info.getEmailFrom(), info.getEmailTo(),
                    info.getEmailSubject(), info.getEmailMrDate(),
                    info.getEmailMsDate(), info.getFPermit(), info.getEtype(),
                    (info.getAoSizeText() == null || "".equals(info.getAoSizeText())) ? 0 :
                            Long.parseLong(info.getAoSizeText()),
                    info.getTypeName());

            //Include the file and create directory node,
            if (info.isTypeZero()) {
                // A type-zero entry is added only when it is itself selected. The recursion below
                // always runs, so selections deeper down are still reached through unselected
                // ancestors.
                if (includeFile) {
                    newFile.addFile(info);
                    restoreTree.addEntry(newFile);

                    // Children of a selected directory go into a tree rooted at its path that
                    // shares the same file set.
                    tree = new DownloadFileSetTree(restoreTree.getFileSet(), path, arg, serviceName);
                }

                addTreeNodes(session, arg, path, selectedPaths, excludedPaths, tree, descriptor,
                        dispatcher, serviceName);
                continue;
            }

            if (includeFile) {
                if (info.isTypeFourOrFive()) {
                    foundFileSet = false;

                    // The whole listing under basePath is scanned once for each delta entry to
                    // confirm that its path exists.
                    Iterator iter2 = listAllFiles(arg, basePath, "", dispatcher).iterator();

                    while (iter2.hasNext()) {
                        if (DecryptTask.isCancelled())
                            throw new InterruptedException(interruptedMessage);

                        BackupFile info2 = (BackupFile) iter2.next();

                        if (info2.getClientPath().equals(path)) {
                            newFile.addFile(info);

                            addFullChain(arg, info, basePath, newFile, dispatcher);

                            foundFileSet = true;
                            break;
                        }
                    }

                    // A delta with no matching entry aborts the whole build.
                    if (!foundFileSet)
                        throw new IOException(
                                "[StartRestore.listPIT]  Cannot find full backup for delta file. " +
                                        "[Delta File] Path ='" +
                                        info.getClientPath() + "' Job='" + info.getClientId() +
                                        "'" +
                                        " [Full Backup File] Job ='" + info.getFbJob() + "'");
                } else {
                    newFile.addFile(info);
                }

                // Only records holding at least one file are added to the tree.
                if (newFile.getFileCount() != 0) {
                    restoreTree.addEntry(newFile);
                }
            }
        }
    }

    /**
     * Recursively add all nodes under the selected paths.
     */
    private static final void addAllNodes(BackupSetSession session,
                                          DecryptSetOptions arg,
                                          List nodeList, DownloadFileSetTree restoreTree,
                                          BackupSetDescriptorEntry descriptor,
                                          EncryptionEventDispatcher dispatcher,
                                          String serviceName) throws
            IOException, InterruptedException {
        BackupSetRecord newFile;
        Iterator iter = nodeList.iterator();
        BackupFile info;
        String name;
        String path;
        String timestamp;
        String date;
        String typeName;
        boolean foundFileSet;

        while (iter.hasNext()) {
            if (DecryptTask.isCancelled())
                throw new InterruptedException(interruptedMessage);

            name = (String) iter.next();

            // Each selected name is path + 19-character job + ("Current" or 19-character
            // timestamp) + a 1-character type. For example, with path "/a" the name is 2 + 19 + 19
            // + 1 = 41 characters: type is character 40, path is characters 0-1, job is 2-20,
            // timestamp is 21-39.
            typeName = name.substring(name.length() - 1);
            name = name.substring(0, name.length() - 1);

            if (name.endsWith("Current")) {
                path = name.substring(0, name.length() - currentLength - timestampLength);
                timestamp = "Current";
                date = name.substring(path.length(), name.length() - currentLength);
            } else {
                path = name.substring(0, name.length() - timestampLength - timestampLength);
                timestamp = name.substring(name.length() - timestampLength);
                date = name.substring(path.length(), name.length() - timestampLength);
            }

            //Firstly, list out all the files
            String filter = FileUtil.getParentPath(path);
            ArrayList all = new ArrayList();

            // A separate session is opened for this query on each iteration, apart from the
            // session passed in.
            queryFileList(arg, all, filter, "", 0, -1, "ALL", descriptor, dispatcher);

            for (Iterator iter2 = all.iterator(); iter2.hasNext(); ) {
                if (DecryptTask.isCancelled())
                    throw new InterruptedException(interruptedMessage);

                info = (BackupFile) iter2.next();
                if (!info.getTypeName().equals(typeName))
                    continue;

                if (!info.getClientPath().equals(path))
                    continue;

                if (!date.equals(info.getBackupJob()))
                    continue;

                if (!timestamp.equals(info.getClientId()))
                    continue;

                newFile = new BackupSetRecord(info.getClientPath(),
                        info.getLastTime(), info.getEmailId(),
                        info.getEmailFrom(), info.getEmailTo(),
                        info.getEmailSubject(), info.getEmailMrDate(),
                        info.getEmailMsDate(), info.getFPermit(),
                        info.getEtype(),
                        (info.getAoSizeText() == null || "".equals(info.getAoSizeText())) ? 0 :
                                Long.parseLong(info.getAoSizeText()),
                        info.getTypeName());

                // Folder
                if ("T".equals(info.getTypeName())) {
                    newFile.addFile(info);
                    restoreTree.addEntry(newFile);

                    DownloadFileSetTree tree = new DownloadFileSetTree(restoreTree.getFileSet(),
                            info.getClientPath(), arg, serviceName);
                    // The folder's own entries are walked as addTreeNodes walks a selected folder.
                    addTreeNodes(session, arg, info.getClientPath(), nodeList, arg.getExcludedPaths(),
                            tree, descriptor, dispatcher, serviceName);
                    continue;
                }

                // Delta file
                if (info.isTypeFourOrFive()) {
                    // Full file
                    foundFileSet = false;
                    newFile.addFile(info);
                    // The full chain is looked up by the entry's encoded path.
                    addFullChain(arg, info, info.getEncodedPath(), newFile, dispatcher);
                    foundFileSet = true;

                    if (!foundFileSet)
                        throw new IOException(
                                "[StartRestore.listALL]  Cannot find full backup for delta file. " +
                                        "[Delta File] Path ='" +
                                        info.getClientPath() + "' Job='" + info.getClientId() +
                                        "'" +
                                        " [Full Backup File] Job ='" + info.getFbJob() + "'");
                } else {
                    newFile.addFile(info);
                }

                if (newFile.getFileCount() != 0) {
                    restoreTree.addEntry(newFile);
                }
            }
        }
    }

    /**
     * Check if this delta file should be included...
     * Include file if:
     *  - Path is in include list and not in exclude list
     *  - Or path is a subpath of included path and not in exclude list
     */
    private static final boolean isDeltaIncluded(BackupFile info, List includeList,
                                                 List excludeList) {
        boolean includeFile = false;
        String path = info.getClientPath();
        String baseName;
        String test;
        String list = "";

        // check include list first
        for (int i = 0; i < includeList.size(); i++) {
            baseName = (String) includeList.get(i);

            // The trailing 1-character type is dropped first. Then "Current" or a 19-character
            // timestamp is stripped, and then the 19-character job part.
            if (baseName.length() > 0) {
                baseName = baseName.substring(0, baseName.length() - 1);
            }

            if (baseName.endsWith("Current")) {
                baseName = baseName.substring(0, baseName.length() - currentLength);
            } else if (baseName.length() >= timestampLength) {
                baseName = baseName.substring(0, baseName.length() - timestampLength);
            }

            if (baseName.length() >= timestampLength) {
                baseName = baseName.substring(0, baseName.length() - timestampLength);
            }

            //Special code for full/selected option
            if ("".equals(baseName)) {
                return true;
            }

            //Check if path starts with base name
            if (!path.startsWith(baseName)) {
                continue;
            }

            //Check if path end does not map to another directory
            if (path.length() < baseName.length()) {
                continue;
            }

            //Check if a prefix match
            if (list.length() >= baseName.length()) {
                continue;
            }

            test = path;

            //Check if this is a parent path of the test path
            while (test != null) {
                if (test.equals(baseName)) {
                    list = baseName;
                    includeFile = true;
                    break;
                }

                test = FileUtil.getParentPath(test);
            }
        }

        //check exclude list again the included path
        for (int i = 0; i < excludeList.size(); i++) {
            baseName = (String) excludeList.get(i);

            if (baseName.length() > 0) {
                baseName = baseName.substring(0, baseName.length() - 1);
            }

            if (baseName.endsWith("Current")) {
                baseName = baseName.substring(0, baseName.length() - currentLength);
            } else if (baseName.length() >= timestampLength) {
                baseName = baseName.substring(0, baseName.length() - timestampLength);
            }

            if (baseName.length() >= timestampLength) {
                baseName = baseName.substring(0, baseName.length() - timestampLength);
            }

            //Check if path starts with base name
            if (!path.startsWith(baseName)) {
                continue;
            }

            //Check if path end does not map to another directory
            if (path.length() < baseName.length()) {
                continue;
            }

            //Check if a prefix match
            if (list.length() >= baseName.length()) {
                continue;
            }

            test = path;

            //Check if this is a parent path of the test path
            while (test != null) {
                if (test.equals(baseName)) {
                    list = baseName;
                    includeFile = false;
                    break;
                }

                test = FileUtil.getParentPath(test);
            }
        }

        return includeFile;
    }

    /**
     * Check if this full file should be included...
     * Include file if:
     *  - It is a parent of any include or exclude path
     */
    private static final boolean isFullIncluded(BackupFile info, List includeList,
                                                List excludeList) {
        boolean includeFile = false;
        String path = info.getClientPath();
        String listPath;
        String baseName;

        // check include list first
        for (int i = 0; i < includeList.size(); i++) {
            baseName = (String) includeList.get(i);

            if (baseName.length() > 0) {
                baseName = baseName.substring(0, baseName.length() - 1);
            }

            if (baseName.endsWith("Current")) {
                baseName = baseName.substring(0, baseName.length() - currentLength);
            } else if (baseName.length() >= timestampLength) {
                baseName = baseName.substring(0, baseName.length() - timestampLength);
            }

            if (baseName.length() >= timestampLength) {
                baseName = baseName.substring(0, baseName.length() - timestampLength);
            }

            //Check if path matches base name
            if (!baseName.startsWith(path)) {
                continue;
            }

            //Check if base name does not map into subdirectory
            if (baseName.length() <= path.length()) {
                continue;
            }

            listPath = baseName;

            //Check if this is a parent path of the test path
            while (listPath != null) {
                if (listPath.equals(path)) {
                    includeFile = true;
                    return includeFile;
                }

                listPath = FileUtil.getParentPath(listPath);
            }
        }

        //check exclude list again the included path
        for (int i = 0; i < excludeList.size(); i++) {
            baseName = (String) excludeList.get(i);

            if (baseName.length() > 0) {
                baseName = baseName.substring(0, baseName.length() - 1);
            }

            if (baseName.endsWith("Current")) {
                baseName = baseName.substring(0, baseName.length() - currentLength);
            } else if (baseName.length() >= timestampLength) {
                baseName = baseName.substring(0, baseName.length() - timestampLength);
            }

            if (baseName.length() >= timestampLength) {
                baseName = baseName.substring(0, baseName.length() - timestampLength);
            }

            //Check if path matches base name
            if (!baseName.startsWith(path)) {
                continue;
            }

            //Check if base name does not map into subdirectory
            if (baseName.length() <= path.length()) {
                continue;
            }

            listPath = baseName;

            //Check if this is a parent path of the test path
            while (listPath != null) {
                if (listPath.equals(path)) {
                    includeFile = true;
                    return includeFile;
                }

                listPath = FileUtil.getParentPath(listPath);
            }
        }

        return includeFile;
    }

    /**
     * Return path of root backup folder
     *
     * @param arg             Arguments for restoring backups.
     */
    private static final String getBackupRootPath(DecryptSetOptions arg) {
        return arg.getDescription2();
    }

    /**
     * Return path of files backed up for arguments.
     *
     * @param arg             Arguments for restoring backups.
     */
    private static final String getBackupFilePath(DecryptSetOptions arg) {
        // Result is the description2 path, then the platform separator, then the owner id.
        return getBackupRootPath(arg) + File.separator +
                arg.getOwnerId();
    }

    /**
     * Add hierarchy of full backup files based on initial delta file.
     */
    private static final void addFullChain(DecryptSetOptions arg,
                                           BackupFile info,
                                           String path, BackupSetRecord record,
                                           EncryptionEventDispatcher dispatcher) throws
            BfsException, BackupInitException, InterruptedException {
        Collection list;
        BackupFile subInfo;

        // The entries at this delta's full-backup job are listed, and only those with the same
        // client path are used.
        list = listFilesWithOptions(arg, path, info.getFbJob(), "ALL", dispatcher);

        Iterator iter = list.iterator();

        while (iter.hasNext()) {
            subInfo = (BackupFile) iter.next();

            if (!subInfo.getClientPath().equals(info.getClientPath())) {
                continue;
            }

            //Add this entry
            record.addFile(subInfo);

            // A type-two entry ends the chain; any other entry continues with its own full-backup
            // job.
            if (subInfo.isTypeTwo()) {
                return;
            }

            //Check above job set of this job
            addFullChain(arg, subInfo, path, record, dispatcher);
        }
    }

    /**
     * Build the list of the latest versions of the files belonging to
     * the session's backup set.
     *
     * @param   session         Backup session.
     * @param   date        Time after which all files should be excluded.
     * @param   time1       Second selection value passed to the session query.
     */
    public static final Collection getLatestFiles(
            BackupSetSession session, String date, String time1) throws
            AccessException, ObcException2 {
        BackupFile candidate;
        BackupFile file;
        Vector list = new Vector(10, 100);
        ArrayList deltaList = new ArrayList(512);
        ArrayList fullList = new ArrayList(128);
        HashMap deltaMap;
        HashMap fullMap;

        //First collect all the entries on the selected date
        FileIterator enumerate = session.iterateFiles(date, time1);

        while (enumerate != null && enumerate.hasNext()) {
            candidate = (BackupFile) enumerate.next();

            // Incremental entries are never returned.
            if (candidate.isIncremental()) {
                continue;
            }

            String date2 = candidate.getClientId();

            //Check if candidate after selected date
            if (date2.compareTo(date) > 0) {
                continue;
            }

            if (!date2.equals(date)) {
                if (date2.compareTo(date) > 0) {
                    continue;
                }
            }

            if (candidate.isTypeNonZero()) {
                if (candidate.isTypeFourOrFive()) {
                    // Type four or five entries take dbz and dno from the "F" entry at the same
                    // path, when one exists.
                    BackupFile search = session.findFile(date, candidate.getClientPath(),
                            "F", "");

                    if (search != null) {
                        candidate.setDbz(search.getDbz());
                        candidate.setDno(search.getDno());
                    }
                }

                deltaList.add(candidate);
            } else {
                fullList.add(candidate);
            }
        }

        //Sort the two lists
        Collections.sort(deltaList, deltaTimeComparator);
        Collections.sort(fullList, fullTimeComparator);

        //Put full entries into map, replace with later full entries
        deltaMap = new HashMap(deltaList.size());
        fullMap = new HashMap(fullList.size());

        for (Iterator iter = fullList.iterator(); iter.hasNext(); ) {
            file = (BackupFile) iter.next();

            // Full entries are keyed by client path.
            fullMap.put(file.getClientPath(), file);
        }

        //Add these to the list
        list.addAll(fullMap.values());

        //Clear the lists to save memory
        fullList.clear();
        fullMap.clear();

        //Now do the delta list
        for (Iterator iter = deltaList.iterator(); iter.hasNext(); ) {
            file = (BackupFile) iter.next();

            // Deltas whose job is later than the date are dropped.
            if (file.getBackupJob().compareTo(date) > 0) {
                continue;
            }

            // Delta entries are keyed by decoded path, so there is one per decoded path.
            deltaMap.put(file.getDecodedPath(), file);
        }

        //Add these to the list
        list.addAll(deltaMap.values());

        //Sort the combined list
        Collections.sort(list, resultComparator);

        //Clear the delta list to save memory
        deltaList.clear();
        deltaMap.clear();

        return list;
    }

    /**
     * Return the root directory of the backup files.
     */
    public static final String getFilesDirectory(BackupContext manager,
                                                 BackupSet backupSet) {
        String parentPath = backupSet.getLocalPath(manager);

        // Backup files live in a "files" folder under the set's local path.
        return parentPath + File.separator + "files";
    }

    /**
     * Base64-encode a file path using its UTF-8 bytes.
     *
     * @param file
     *
     * @return encoded file path string
     *
     * @throws java.io.UnsupportedEncodingException if unable to use UTF8
     */
    private static final String encodeFilePath(String file) throws
            UnsupportedEncodingException {
        // A null path encodes to "".
        return (file == null ? "" : Base64Codec.encode(file.getBytes("UTF8")));
    }
}
