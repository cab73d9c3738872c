/*
 * Builds the listings behind a decrypt browser for backup sets kept on local disk: which sets
 * exist under a folder, which backup dates and times a set has, and the files of a chosen point.
 * It also starts and stops the background decrypt task. Set, date and time lists come from
 * directory names, while file listings and per-file history come from the set's VmMetaFile, which
 * each method that opens one closes in a finally block. collectDecryptFiles turns a page number
 * into a start offset and sets each file's path, type code and latest flag. Only the most recently
 * started DecryptTask is kept, in shared static state.
 */
package com.ixdaria.vmhost;

import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.IniWriter;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.bset.file.VmMetaFile;
import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.afc.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import com.ixdaria.encryptedio.Base64Codec;
import com.ixdaria.encryptedio.BackupSet;

public class DecryptListCmd implements BackupSetInterface {
    private static final ObcRes res = BackupContext.getObcRes();
    private static final int currentLength = "Current".length();
    private static final int timestampLength = "yyyy-MM-dd-HH-mm-ss".length();

    /**
     * Static and shared across callers; each startDecryptTask overwrites it, so stopDecryptTask
     * reaches only the last task started.
     */
    private static DecryptTask runningTask = null;
    private static String marker = "l\uffff";

    private static final String debugProperty = System.getProperty(
	    "com.ixdaria.obc.core.action.DecryptListCmd.debug");
    /**
     * True when the debug system property equals "true" in any case; getDecryptFileInfo then
     * prints each request and dumps the collected file info.
     */
    private static final boolean debugEnabled =
	"true".equalsIgnoreCase(debugProperty);

    private static Comparator lastModifiedComparator =
	new LastModifiedComparator();

    private static Comparator fileFirstPathComparator =
	new FilePathComparator();

    private static Comparator reverseTimeComparator =
	new ReverseTimeComparator();

    /**
     * Public so callers can order BackupDate lists newest first, as getBackupDates does.
     */
    public final static Comparator reverseDateComparator =
	new ReverseDateComparator();


    /**
     * Lists the backup sets found under {@code sourcePath}.
     *
     * @return list of {@code BackupSetInfo} object.
     */
    public static BackupSetInfoList listBackupSets(
	    BackupContext context,
	    String sourcePath)
    {
	BackupSetInfoList backupSets = new BackupSetInfoList(100, 100);

	ArrayList setGroups = new ArrayList();
	// Without a profile, setGroups stays empty, so every set below is described from its stored
	// set info or a placeholder.
	if (context.getProfile() != null) {
	    setGroups = context.getProfile().getBackupSets();
	}

	ArrayList list = new ArrayList();
	File parentPath = new File(sourcePath);
	File[] child = parentPath.listFiles();

	// Only subdirectories whose name parses as a long count as sets: "123" is kept, while "files"
	// is dropped when Long.valueOf throws. listFiles returns null for a missing or unreadable
	// folder, and the loop condition then yields an empty result.
	for (int i = 0; child != null && i < child.length; i++) {
	    if (child[i].isDirectory()) {
		String dname = child[i].getName();
		try {
		    Long.valueOf(dname);
		    list.add(dname);
		} catch (Exception e) {
		    // not a backup set / need not to show
		}
	    }
	}

	for (int i = 0; i < list.size(); i++) {
	    String fileName = (String) list.get(i);
	    BackupSetInfo setInfo = null;
	    // list the related backup set from the backup config
	    for (int k = 0; k < setGroups.size(); k++) {
		BackupSet tmp = (BackupSet) setGroups.get(k);
		if (fileName.equals(tmp.getId())) {
		    setInfo = new BackupSetInfo(
			tmp.getName(),
			parentPath.getAbsolutePath(),
			tmp.getId(),
			tmp.getType(), tmp.getDescription());
		    break;
		}
	    }
	    if (setInfo == null) {
		// unknown set, build the backup info with the set info
		// if exists
		try {
		    // Sets not in the profile are read from the parent of sourcePath. Any failure gives a
		    // placeholder with an empty name, type "FILE" and no description.
		    setInfo = DecryptSetInfo.readInfo(
			parentPath.getParent(), fileName);
		} catch (Exception e) {
		    // missing set info file , create a dummy for the set
		    setInfo = new BackupSetInfo(
			"", parentPath.getAbsolutePath(),
			fileName, "FILE", "");
		}
	    }
	    backupSets.addInfo(setInfo);
	}

	return backupSets;
    }


    /**
     * Find the backup set from the backup set list provided by this utility.
     */
    public static BackupSetInfo findBackupSet(
	    BackupContext context,
	    String sourcePath,
	    String setId) {
	// Lists afresh on each call. An unknown setId still returns a "FILE" placeholder rather than
	// null.
	BackupSetInfoList list = listBackupSets(context, sourcePath);
	for (int i = 0; i < list.size(); i++) {
	    BackupSetInfo info = (BackupSetInfo) list.get(i);
	    if (info.getId().equals(setId)) {
		return info;
	    }
	}
	return new BackupSetInfo("", sourcePath,
	    setId, "FILE", "");
    }


    /**
     * Lists the backup entries of the job's backup set.
     */
    public static Collection listBackupEntries(BackupJobContext context) {
	// Names the entries inside getFilesPath()/<set id>; getBackupDates and getBackupTimes read
	// these names as backup timestamps.
	return BackupSetBasic.collectFileNames(null,
	    new File(getBackupSetPath(context)));
    }


    /**
     * Returns all backup dates.
     *
     * @param context backup job context
     * @return a list of backup dates
     */
    public static BackupDateList getBackupDates(BackupJobContext context) {
	BackupDateList list = new BackupDateList(10, 100);
	// List all the entries of the backup destination and skip the ones
	// whose name is not a valid date
	Collection backupEntries = listBackupEntries(context);
	for (String _date : (Collection<String>) backupEntries) {
	    // _date = yyyy-MM-dd-HH-mm-ss
	    Object date = DateFormatter.parse(_date, "yyyy-MM-dd-HH-mm-ss");

	    // Entries that fail to parse as yyyy-MM-dd-HH-mm-ss are skipped. A parsed name keeps only
	    // its first 10 characters, the yyyy-MM-dd part, so several backups on one day give a
	    // single date.
	    if (date != null) {
		_date = _date.substring(0, 10);
		BackupDate newElement = new BackupDate(_date);
		if (!list.contains(newElement)) {
		    list.add(newElement);
		}
	    }
	}

	// With no dated entries the list holds the single pseudo date "Current", which getBackupTimes
	// handles without reading the disk.
	if (list.size() == 0) {
	    list.addDate("Current");
	}

	// Descending string order puts the newest date first, because yyyy-MM-dd text sorts like the
	// date it holds.
	Collections.sort(list, reverseDateComparator);

	return list;
    }


    /**
     * Returns time part of the backup operation of a given date.
     *
     * @param context backup job context
     * @param date backup operation date
     * @return a list of backup times
     */
    public static BackupTimeList getBackupTimes(
	    BackupJobContext context, String date)
    {
	BackupTimeList list = new BackupTimeList(10, 100);
	// "Current" yields the single time 24-00-00.
	if ("Current".equals(date)) {
	    list.addTime(date, "24-00-00");
	    return list;
	}

	Collection backupEntries = listBackupEntries(context);
	for (String _date : (Collection<String>) backupEntries) {
	    // Each entry that starts with the date contributes its text after index 11, skipping
	    // "yyyy-MM-dd-". An entry ending in "-08-30-00" gives time "08-30-00" and key
	    // date-08-30-00.
	    if (_date.startsWith(date)) {
		String time = _date.substring(11);
		list.addTime(date + "-" + time, time);
	    } // end of if (_date.startsWith(date))
	} // end of for (String _date : backupEntries)

	// A 24-00-00 time is always added. No real hour exceeds 23, so the descending sort below
	// places it first.
	String time = "24-00-00";
	list.addTime(date + "-" + time, time);

	Collections.sort(list, reverseTimeComparator);

	return list;
    }


    /**
     * Returns backup files.
     *
     * @param date backup date
     * @param jobFilter job filter
     * @return a collection of {@link BackupFile}.
     * @throws IndexOpenException
     * @throws BfsException
     */
    public static Collection listDecryptFiles(
	    BackupJobContext context,
	    String path,
	    String date,
	    String time,
	    String jobFilter,
	    String type,
	    String keyword)
		throws BfsException, IndexOpenException,
			UnsupportedEncodingException, InterruptedException
    {
	// Delegates with a fresh StatusListener.
	return listDecryptFiles(context,
	    path, date, time, new StatusListener(),
	    jobFilter, type, keyword);
    }


    public static Collection listDecryptFiles(
	    BackupJobContext context,
	    String path,
	    String date,
	    String time,
	    StatusListener statuslistener,
            String jobFilter,
	    String type,
	    String keyword)
		throws BfsException, IndexOpenException,
			UnsupportedEncodingException, InterruptedException
    {
	ArrayList list = new ArrayList();
	// Page 0 with itemCount -1 gives start offset 0, and no file filter is applied. The returned
	// total is dropped, so callers get only the filled list.
	int total = collectDecryptFiles(context,
	    list,
	    path,
	    date,
	    0,
	    -1,
	    time,
	    null,
	    statuslistener,
            jobFilter,
	    type,
	    keyword);
	return list;
    }


    public static int collectDecryptFiles(
	BackupJobContext context, List files,
	String path, String date, int page, int itemCount,
	String time, FileFilter2 fileFilter,
        String jobFilter,
	String type,
	String keyword)
	    throws BfsException, IndexOpenException,
		UnsupportedEncodingException, InterruptedException
    {
	// Same as the full overload, with a fresh StatusListener.
	return collectDecryptFiles(context,
	    files, path, date, page, itemCount,
	    time, fileFilter, new StatusListener(),
	    jobFilter, type, keyword);
    }


    /**
     * Collects the backup files of a path, listed by path when {@code type}
     * is "ALL" and by backup time otherwise.
     *
     * @param files a list to store the result.
     * @param page starting from 1
     * @return the total reported by the listing
     * @throws BfsException
     * @throws IndexOpenException
     * @throws UnsupportedEncodingException
     * @throws InterruptedException
     */
    public static int collectDecryptFiles(
	    BackupJobContext context,
	    List files,
	    String path, String date, int page,
	    int itemCount, String time,
	    FileFilter2 fileFilter,
	    StatusListener statuslistener,
            String jobFilter,
	    String type,
	    String keyword)
		throws BfsException, IndexOpenException,
		    UnsupportedEncodingException, InterruptedException
    {
	// A negative page keeps start at -1. Otherwise a 1-based page becomes 0-based, and start is
	// itemCount times that page, or 0 when itemCount is negative. Page 3 with itemCount 50 gives
	// start 100, and pages 0 and 1 both start at 0.
	int start = -1;
	int total = 0;
	if (page < 0) {
	    start = -1;
	} else {
	    if (page > 0) page = page - 1;
	    if (itemCount < 0) {
		start = 0;
	    } else {
		start = itemCount * page;
	    }
	}

	// A given FileFilter2 becomes a NameFilter with its mode, pattern and target, the US locale
	// and the set's type; without one, the default NameFilter is used.
	NameFilter nameFilter;
	if (fileFilter != null) {
	    nameFilter = new NameFilter(true,
		fileFilter.getFilterMode(),
		fileFilter.getFilterPattern(),
		fileFilter.getFilterTarget(),
		Locale.US, context.getBackupSetType());
	} else {
	    nameFilter = new NameFilter();
	}

	EventHandler oldl = new EventHandler();
	// The meta file lives in the parent of the files path and is opened "rw". The finally block
	// below closes it even when paging throws.
	VmMetaFile metaFile = (VmMetaFile)
	    BackupContext.metaFiles.open(
		new File(context.getFilesPath()).getParent(),
		context.getBackupSetId(), context.getBackupSetName(), "rw",
		oldl);

	try {
	    TimedCollection c;
	    // Type "ALL" pages the files under path and also passes date and keyword; any other type
	    // pages by date through pageFilesAfterOfType.
	    if ("ALL".equals(type)) { // by path
		c = metaFile.pageFilesOfType(path, nameFilter,
		    start, itemCount,
		    "", time,
		    "", date, keyword);
	    }
	    else { // by time
		c = metaFile.pageFilesAfterOfType(date, path, nameFilter,
			   start, itemCount,
			   "", time);
	    }

	    Collection bfiles = c.getItems();
	    Iterator iter = bfiles.iterator();
	    while (iter.hasNext()) {
		BackupFile obj = (BackupFile) iter.next();
		String fullPath = obj.getFullPath();
		// A path that needs encoding is replaced by the Base64 of its UTF-8 bytes.
		if (StringUtil.needsEncoding(fullPath)) {
		    fullPath = encodePath(fullPath);
		}

		String seperator = obj.getFileSeparator(
		    context.getBackupSetType());
		// With a non-empty jobFilter the shown path becomes path, separator and name, so path
		// "/data" and name "a.txt" give "/data/a.txt". This takes the place of the path set above,
		// and the stored full path moves to the file system target path.
		if (!"".equals(jobFilter)) { // by filename
		    String basePath = path;
		    if (!path.endsWith(seperator)) {
			basePath = basePath + seperator;
		    }
		    fullPath = basePath + obj.getName();
		    obj.setFileSystemObjectTargetPath(
			obj.getFullPath());
		}

		obj.setFullPath(fullPath);
		String exMailFrom = obj.getExMailFrom();
		if (StringUtil.needsEncoding(exMailFrom)) {
		    obj.setExMailFrom(exMailFrom);
		}

		String exMailTo = obj.getExMailTo();
		if (StringUtil.needsEncoding(exMailTo)) {
		    obj.setExMailTo(exMailTo);
		}

		String exMailSubject = obj.getExMailSubject();
		if (StringUtil.needsEncoding(exMailSubject)) {
		    obj.setExMailSubject(exMailSubject);
		}

		// A link file gets a code from the first link kind that matches: delta checksum "CD", full
		// checksum "C", differential "D", incremental "I", full "F". A link that matches none
		// keeps its type.
		if (obj.isLinkFile()) {
		    if (obj.isLink2DeltaChecksum()) {
			obj.setType("CD");
		    } else if (obj.isLink2FullChecksum()) {
			obj.setType("C");
		    } else if (obj.isLink2DiffDelta()) {
			obj.setType("D");
		    } else if (obj.isLink2IncDelta()) {
			obj.setType("I");
		    } else if (obj.isLink2Full()) {
			obj.setType("F");
		    }
		}
		// A file is flagged latest when the meta file reports no newer version of it.
		obj.setLatest(! // hasNewerVersion -> isLatest
		    metaFile.hasNewerVersion(obj));
		files.add(obj);
	    } // end of while (iter.hasNext())
	    // The total is the collection's getTimestamp value cast to int.
	    total = (int) c.getTimestamp();
	} finally {
	    BackupContext.metaFiles.close(metaFile);
	}

	return total;
    }

    public static Collection listDecryptEntries(String dest,
					    VmMetaFile metaFile, String date, int start, int end,
					    String path, NameFilter filter) {
	Object c = null;

	// A non-empty path goes through pageFilesAfterOfType, with path as the first argument and dest
	// as the second. Otherwise dest is paged by type. Both calls pass "ALL".
	if (path != null && !"".equals(path)) {
	    c = metaFile.pageFilesAfterOfType(path, dest,
		filter, start, end,
		"", "ALL");
	} else {
	    c = metaFile.pageFilesOfType(dest, filter,
		start, end,
		"", "ALL", "", path);
	}
	return ((TimedCollection) c).getItems();
    }


    private static String getBackupRoot(BackupPathCollector collector) {
	return collector.getFilesPath();
    }

    private static String getBackupSetPath(BackupPathCollector collector) {
	// Gives <files path><separator><set id>.
	return new StringBuffer().append(getBackupRoot(collector)).append(File.separator).append(
	    collector.getBackupSetId()).toString();
    }


    public static String getSetFilesDir(
	    BackupContext context,
	    BackupSet set) {
	// The set's files directory is its local path plus the "files" folder.
	return getFilesDir(set.getLocalPath());
    }

    public static String getFilesDir(String dest) {
	return dest + File.separator + "files";
    }

    private static String encodePath(String path) throws UnsupportedEncodingException {
	if (path == null) {
	    return "";
	}
	// Null gives an empty string; anything else gives the Base64 of its UTF-8 bytes.
	return Base64Codec.encode(path.getBytes("UTF8"));
    }


    public static boolean isBackupSetEmpty(String home, String id, String name)
	    throws BfsException, IndexOpenException, InterruptedException
    {
	// An invalid meta file counts as not empty and returns false, and an exception from isValid is
	// ignored so the listing decides. Any Throwable during the listing counts as empty. The
	// finally block closes the meta file on every path, including the early return.
	VmMetaFile oc = (VmMetaFile) BackupContext.metaFiles.open(
	    home, id,
	    name, "rw",
	    new EventHandler());
	boolean result = false;
	try {
	    try {
		if (!oc.isValid()) {
		    return false;
		}
	    } catch (Exception e) {
		// a failed check falls through to the listing below
	    }
	    // Passes "Current" as the path, so listDecryptEntries takes the pageFilesAfterOfType
	    // branch with dest "".
	    Collection c =
		listDecryptEntries("",
		    oc, "ALL",
		    0, -1, "Current",
		    new NameFilter());
	    result = c.isEmpty();
	} catch (Throwable th) {
	    result = true;
	} finally {
	    BackupContext.metaFiles.close(oc);
	}
	return result;
    }


    public static Collection listOrphanBackupSets(
	BackupContext context)
    {
	ArrayList orphanSets = new ArrayList();
	ArrayList setGroups = null;
	BackupSet set;

	setGroups = (ArrayList)
	    context.getProfile().getBackupSets();

	// Requires a profile on the context. A set is checked only when <local path>/files/<set id>
	// exists on disk.
	for (int i = 0; i < setGroups.size(); i++) {
	    set = (BackupSet)setGroups.get(i);
	    String path = getFilesDir(
		set.getLocalPath());
	    File backupdir = new File(
		path, set.getId());
	    if (backupdir == null ||
		!backupdir.exists())
	    {
		continue;
	    }

	    try {
        	// The home passed is the set's local path, the parent of its files directory. A set is
        	// added when isBackupSetEmpty returns false, which includes an invalid meta file, and
        	// a set whose check throws is left out.
        	if (!isBackupSetEmpty(
            	    new File(path).getParent(), // backup job home
            	    set.getId(), set.getName()))
            {
		    orphanSets.add((BackupSet)set);
		}
	    } catch (Throwable th) {
		// a set that cannot be read is skipped
	    }
	} // end for

	return orphanSets;
    }


    public static void startDecryptTask(
	BackupContext context,
	BackupJobContext jobContext,
	FileFilter2 fileFilter2,
	String destination,
	StatusListener eventlistener)
	    throws BfsException, IndexOpenException, InterruptedException
    {
	// Each call replaces runningTask and runs the task on a new thread, returning without waiting
	// for it.
	runningTask = new DecryptTask(
	    context, jobContext, fileFilter2,
	    destination, eventlistener);

	(new Thread(
	    runningTask)).start();
    }


    public static void stopDecryptTask() {
	// Stops only the task held in runningTask, and does nothing before any start.
	if (runningTask != null) {
	    runningTask.stop();
	}
    }


    public static void startDecryptTask(
	BackupContext context,
	String destination,
	String stampedSetPath,
	String fileElementKey,
	StatusListener listener)
    {
	runningTask = new DecryptTask(
	    context, destination, stampedSetPath,
	    fileElementKey, listener);
	(new Thread(
	    runningTask)).start();
    }


    public static BackupFile2 getDecryptFileInfo(
	    BackupPathCollector c,
	    String path,
	    String job,
	    String type,
	    StatusListener listener)
		throws JobException, IOException, InterruptedException
    {
	// A stop request raised through DecryptMsExchangeJob ends the call before the meta file is
	// opened, as JobException "USER_INTERRUPTED".
	if (DecryptMsExchangeJob.isStopRequested()) {
	    throw new JobException("USER_INTERRUPTED");
	}

	BackupFile2 fileInfo = null;
	EventHandler where = new EventHandler();
	VmMetaFile metaFile =
	    (VmMetaFile)
	    BackupContext.metaFiles.open(
		c.getJobHome(),
		c.getBackupSetId(),
		c.getBackupSetName(), "rw", where);

	try {
	    fileInfo = buildDecryptFileInfo(
		metaFile, path, job, type);
	    // Debug mode prints the file name and job, then writes the info as an INI file in the work
	    // dir. A taken name gets " (1)", " (2)" and so on, so "decryptFileInfo--x__j.ini" becomes
	    // "decryptFileInfo--x__j (1).ini" and earlier dumps are kept.
	    if (debugEnabled) {
		File pathFile = new File(path);
		System.out.println("----- DecryptListCmd.getDecryptFileInfo(): " +
		    pathFile.getName() + "\t job:" + job);

		// Dump the collected file info of the selected file
		File outputFile = new File(c.getWorkDir(),
		    "decryptFileInfo--" + pathFile.getName() + "__" + job + ".ini");
		int i = 1;
		while (outputFile.exists()) {
		    outputFile = new File(c.getWorkDir(),
			"decryptFileInfo--" + pathFile.getName() + "__" + job + " (" + i + ").ini");
		    i++;
		}
		IniWriter.write(fileInfo,
		    outputFile.getAbsolutePath());
	    }
	} finally {
	    BackupContext.metaFiles.close(metaFile);
	}

	return fileInfo;
    }


    public static BackupFile2 buildDecryptFileInfo(
	    VmMetaFile meta, String path,
	    String job, String type) throws IOException
    {
	ArrayList backupFiles = new ArrayList();
	// writeFileTreeInfo fills backupFiles with the entries recorded for path, job and type, in the
	// order fillDecryptFileInfo then pairs them.
	meta.writeFileTreeInfo(path, job, type, backupFiles, null);

	BackupFile2 fileInfo = new BackupFile2();
	fillDecryptFileInfo(backupFiles, fileInfo);
	return fileInfo;
    }


    public static void fillDecryptFileInfo(
	ArrayList files, BackupFile2 fileInfo) {
	int size = files.size();
	// The entries processed while fileInfo is not ready supply its own fields through setFromFile.
	// Each entry then copies size, job, full path, type and crypto from the next entry: for A, B,
	// C, A takes B's, B takes C's and C keeps its own.
	for (int i = 0; i < size; i++) {
	    BackupFile backupFile = (BackupFile)files.get(i);
	    if (!fileInfo.getReady()) {
		fileInfo.setFromFile(backupFile);
	    }

	    BackupFile further2DecryptFile =
		getNextEntry(files, i); // 1 step further
	    if (further2DecryptFile !=null) {
		backupFile.setFullBackupFileSize(further2DecryptFile.getDataSize());
		backupFile.setFullBackupJob(further2DecryptFile.getInBackupJob());
		backupFile.setFullPath(further2DecryptFile.getFullPath());
                backupFile.setFullType(further2DecryptFile.getType());
                backupFile.setFullCrypto(further2DecryptFile.getCrypto());
	    }
	    fileInfo.addFile(backupFile);
	} //end for
    }

    public static BackupFile getNextEntry(ArrayList files, int currentIndex) {
        int nextIndex = currentIndex + 1; //1 step further
        // Null when currentIndex is the last index or beyond.
        if (files.size() > nextIndex) {
            return (BackupFile)files.get(nextIndex);
        }
        return null;
    }
}
