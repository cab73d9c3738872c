/*
 * Searches one backup set for files and folders whose names match a pattern and stores the hits in
 * two caller-owned result maps. search opens the set through the context and picks which backup
 * jobs to scan from the search mode. collectFiles then walks each job's tree recursively, keeping
 * entries inside the directory given by the last job-list element, and matches names with
 * matchesName after stripWildcards has removed edge '*' characters. Matches are buffered while
 * consecutive entries share a name and are then written as SearchDirBean or SearchFileBean values
 * keyed by BackupFileKey2. The set is closed in a finally block.
 */
package com.ixdaria.vmhost;

import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class BackupFileSearcher implements BackupSetInterface
{
	/**
	 * When this system property is "true", duplicate folder keys print diagnostics to standard
	 * output.
	 */
	private static final String infoProperty = System.getProperty("com.ixdaria.afc.bfs.BackupFileSearcher.info");
	private static final boolean debugEnabled = "true".equalsIgnoreCase(infoProperty) ? true : false;

    /**
     * The control character U+001F; toDisplayPath turns it into a backslash.
     */
    private static final String sSeparator = new Character('\u001f').toString();

	/**
	 * These defaults never survive, because the constructor assigns every field.
	 */
	private int iSearchMode = 1;
    private String sMatchMode = "contains";
	private String sSearchTarget = "toFileDir";
	private String sJobName, sRootDir, sOwner, sSinglePath, sFileLocaleName, sSearchPattern, sBackupJobFilter,
                   sExtraFilter;
    private String sBackupAppType = "";
	private String sUserName;

	private EventHandler eventSink;
	/**
	 * Elements are cast to PathElement; only the last one is used, and its path limits the search
	 * to that directory.
	 */
	private ArrayList arlJobs;
	/**
	 * Both maps are owned by the caller and filled in place; a null map means results of that kind
	 * are dropped.
	 */
	private BackupFileMap dirResults, fileResults;
	private BackupContext ctx;

	public BackupFileSearcher(BackupContext ctx, String sJobName, String sRootDir, String sOwner, String sUserName,
        EventHandler eventSink, String sSinglePath, String sFileLocaleName, String sSearchPattern,
        String sMatchMode, String sSearchTarget, int iSearchMode, String sBackupJobFilter, ArrayList arlJobs,
        BackupFileMap fileResults, BackupFileMap dirResults, String sBackupAppType, String sExtraFilter)
	{
		this.ctx = ctx;
		this.sJobName = sJobName;
		this.sRootDir = sRootDir;
		this.sOwner = sOwner;
		this.sUserName = sUserName;
		this.eventSink = eventSink;
        this.sSinglePath = sSinglePath;
        this.sFileLocaleName = sFileLocaleName;
        this.sSearchPattern = sSearchPattern;
        this.sMatchMode = sMatchMode;
        this.sSearchTarget = sSearchTarget;
        this.iSearchMode = iSearchMode;
        this.sBackupJobFilter = sBackupJobFilter;
        this.arlJobs = arlJobs;
        this.fileResults = fileResults;
        this.dirResults = dirResults;
        this.sExtraFilter = sExtraFilter;
        this.sBackupAppType = sBackupAppType;
	}

	public String getRootDir() {
	    return sRootDir;
	}

    /**
	 * Get the last element of the job list passed in
	 */
	private String getLastJobName() {
		// An empty list gives "", which turns off the directory scope filter in collectFiles.
		if(arlJobs.size() == 0)
			return "";
		ArrayList jobs = new ArrayList(arlJobs);
		return ((PathElement)jobs.get(jobs.size() - 1)).getPath();
	}

	/**
	 * Strips leading/ending wildcards from the search pattern
	 */
    private String stripWildcards(String sPattern, String sMatchMode) {
		// An empty pattern stays empty. In the contains and startWith/endWith modes it then
		// matches every name, since indexOf("") is 0 and both startsWith and endsWith return true.
		if(sPattern.length() <= 0)
			return new String("");
		// At most one leading and one trailing '*' is removed: "*log*" becomes "log", while "**a"
		// becomes "*a". Any '*' left over is compared literally, because matchesName has no
		// wildcard support.
		if("contains".equals(sMatchMode)|| "containsMatchCase".equals(sMatchMode))
		{
			if (sPattern.charAt(0) == '*')
				sPattern = sPattern.substring(1);
			if (sPattern.length() > 0 && sPattern.charAt(sPattern.length() - 1) == '*')
				sPattern = sPattern.substring(0, sPattern.length() - 1);
		}
		else if ("endWith".equals(sMatchMode) || "endWithMatchCase".equals(sMatchMode))
		{
			// "*.txt" becomes ".txt" for the suffix check.
			if(sPattern.charAt(0) == '*')
				sPattern = sPattern.substring(1);
		}
		else if("startWith".equals(sMatchMode) || "startWithMatchCase".equals(sMatchMode))
		{
			// "rep*" becomes "rep" for the prefix check. The exact modes keep every '*'.
			if(sPattern.charAt(sPattern.length() - 1) == '*')
				sPattern = sPattern.substring(0, sPattern.length() - 1);
		}
		return sPattern;
	}

	/**
	 * Compare a file name with the search pattern to see if they match to
	 * determine whether the backup file is a qualified search result
	 */
	private boolean matchesName(String sFileName, String sPattern, String sMatchMode, Locale locale)
	{
		// Modes without MatchCase lower-case both sides with the given locale. An unknown mode
		// matches nothing.
		if("exact".equals(sMatchMode))
		{
			if (sFileName.toLowerCase(locale).equals(sPattern.toLowerCase(locale)))
				return true;
		}
		else if("exactMatchCase".equals(sMatchMode))
		{
			if (sFileName.equals(sPattern))
				return true;
		}
		else if("contains".equals(sMatchMode))
		{
			if (sFileName.toLowerCase(locale).indexOf(sPattern.toLowerCase(locale)) > -1)
				return true;
		}
		else if("containsMatchCase".equals(sMatchMode))
		{
			if (sFileName.indexOf(sPattern) > -1)
				return true;
		}
		else if("startWith".equals(sMatchMode))
		{
			if (sFileName.toLowerCase(locale).startsWith(sPattern.toLowerCase(locale)))
				return true;
		}
		else if("startWithMatchCase".equals(sMatchMode))
		{
			if (sFileName.startsWith(sPattern))
				return true;
		}
        else if ("endWith".equals(sMatchMode))
        {
            if (sFileName.toLowerCase(locale).endsWith(sPattern.toLowerCase(locale)))
                return true;
        }
        else if ("endWithMatchCase".equals(sMatchMode))
        {
            if (sFileName.endsWith(sPattern))
                return true;
        }
		return false;
	}

	/**
	* Search backup files in a particular backup set
	* All search results are saved into the file and directory result maps
	*/
	public boolean search(Locale locale)
	    throws BfsException, IndexOpenException, InterruptedException
	{
		// The set is closed in the finally block, even on an early return or an exception.
		BackupSetBasic backupSet = ctx.openBackupSet(sJobName, sRootDir, sOwner, sUserName, eventSink);

		try {
		    // The directory scope comes from the job list; it is not a backup job name.
		    String sLastJobName = getLastJobName();
		    String sPattern = stripWildcards(sSearchPattern, sMatchMode);
		    // search the sorted backup jobs until a non-current job at or before the job filter is reached
		    if (iSearchMode == 1) {
		        // In mode 1 an empty filter becomes "Current", so the filter passed to
		        // collectFiles is never empty here.
		        String sBackupJob = sBackupJobFilter;
		        if ("".equals(sBackupJob))
		        	sBackupJob = "Current";
		        Collection lst = backupSet.getBackupJobList();
		        // The loop stops at the first job, other than Current, whose name compares at or
		        // before the filter as a string. Jobs after it in comparator order are never
		        // visited.
		        Collections.sort((List)lst, BACKUP_JOB_COMPARATOR);
		        for (Iterator itr = lst.iterator(); itr.hasNext();)
		        {
		            String sBackupJobName = itr.next().toString();
		            if (!"Current".equals(sBackupJobName) && sBackupJobName.compareTo(sBackupJob) <= 0)
		            	return true;
		            // Passing a non-empty filter makes collectFiles keep at most one qualified
		            // version per name group.
		            collectFiles(backupSet.listBackupJobFiles(sBackupJobName), sPattern, sBackupJob, sBackupJobName, locale, sLastJobName, backupSet);
		        }
		    }
		    else if (iSearchMode == 3) {
		        // Mode 3 scans only the job named by sSinglePath and keeps every version. A null
		        // or empty path searches nothing and still returns true.
		        if (sSinglePath != null && sSinglePath.length() != 0) {
		            String sBackupJob = "";
		            collectFiles(backupSet.listBackupJobFiles(sSinglePath), sPattern, sBackupJob, sSinglePath, locale, sLastJobName, backupSet);
		        }
		    }
			else if (iSearchMode == 2) {
				// Mode 2 scans every job with no filter, so all versions of a matching name are
				// stored.
				Collection c = backupSet.getBackupJobList();
				Collections.sort((List)c, BACKUP_JOB_COMPARATOR);
				for (Iterator itr = c.iterator(); itr.hasNext();) {
	                String sBackupJobName = itr.next().toString();
	                collectFiles(backupSet.listBackupJobFiles(sBackupJobName), sPattern, "", sBackupJobName, locale, sLastJobName, backupSet);
	            }
			}
		} finally {
           ctx.closeBackupSet(backupSet);
		}
		// Any other mode searches nothing and also returns true.
		return true;
	}

	/**
	 * 1. Search in the backup file list for the files that match the search pattern
	 * 2. Store the search results in the result maps
	 */
	private void collectFiles(BackupFileIterator files, String sSearchPattern, String sBackupJobFilter, String sBackupJobName,
        Locale locale, String sLastJobName, BackupSetBasic backupSet)
	{
	    // A null iterator is treated as an empty directory.
	    if (files == null) return;

		// Buffers consecutive matches with the same name. It is flushed when the name changes and
		// once more after the loop, so only adjacent entries are grouped. Each recursive call has
		// its own buffer, so groups never span directory levels.
		BackupFileList filesToUse = new BackupFileList(FILE_LIST_TYPE);
		// Starting at "" means the first match always flushes, and the buffer is empty at that
		// point.
		String sLastFoundName = "";
		while (files.hasNext()) {
			BackupFile file = (BackupFile)files.next();
			if (file == null)
				continue;

            // set to 1 to skip the name matching for this entry
            int toShow = 0;

            // folders are not matched when searching files only
            if ("toFile".equals(sSearchTarget) && file.isDir())
            		toShow = 1;
        	// skip files when searching folders, checksum pair files, incomplete and unlisted entries
            if (("toDir".equals(sSearchTarget) && file.isFile()) || file.isChecksumPairFile()
                || !file.isCompleted() || !file.shouldBeListed()) {
            	// This continue also skips the recursion at the bottom of the loop, so the subtree
            	// of a skipped incomplete or unlisted folder is never searched.
            	continue;
            }

			// to filter out files other than the sub files of current directory
			if (!"".equals(sLastJobName)) {
		        char in = FileOps.getSeparatorChar(sLastJobName);
                String sDirName = sLastJobName;
                // A trailing separator keeps a sibling from matching: scope "/docs" becomes
                // "/docs/", and "/docs2/x/" does not contain it. The test is indexOf, so the scope
                // may appear anywhere in the path, not just at its start.
                if ((sDirName.length() == 0) || (sDirName.charAt(sDirName.length() - 1) != in)) {
                    sDirName = sDirName + in;
                }
                char current = FileOps.getSeparatorChar(file.getFullPath());
                // A path with none of its own separator borrows the scope's separator.
                if (file.getFullPath().indexOf(current) < 0) {
                	current = in;
                }
                String sFilePath = file.getFullPath();
                // The file path also gets a trailing separator, so the scope folder itself equals
                // sDirName.
                if (sFilePath.length() == 0 || sFilePath.charAt(sFilePath.length() - 1) != current) {
                    sFilePath = sFilePath + current;
                }
                // Backslash paths compare without case, using the default locale.
                if (current == '\\') {
                    sFilePath = sFilePath.toLowerCase();
                    sDirName = sDirName.toLowerCase();
                }

                // if it is a folder, then check if it is in the target folder
	            if (file.isDir()) {
	            	// A folder deeper than the scope must contain the scope path. A folder no
	            	// longer than the scope must be the scope or one of its ancestors. Example:
	            	// scope "C:\a\b" and folder "C:\a" give "c:\a\" inside "c:\a\b\", so the
	            	// folder is kept and descended into but never shown.
	            	if (file.getFullPath().length() > sLastJobName.length()) {
		            	// current file path not in the target path
		            	if(sFilePath.indexOf(sDirName) == -1)
		            		continue;
		            }
	            	else {
	            		toShow = 1;
		            	// current file path not in the target path
		            	if(sDirName.indexOf(sFilePath) == -1)
		            		continue;
	            	}
	            }
	            // if it is a file then check if it is one of the file in the target folder
		        else {
		        	// current file path not in the target path
	            	if(sFilePath.indexOf(sDirName) == -1)
	            		continue;
		        }
			}
			// end of filter

            if (toShow == 0) {
        		boolean match = false;
		        if ("toFile".equals(sSearchTarget)) {
		            if(file.isFile() && matchesName(file.getName(), sSearchPattern, sMatchMode, locale))
		                match = true;
		        }
		        else if ("toDir".equals(sSearchTarget)) {
		        	if (file.isDir()) {
		        		// This continue drops the scope folder itself and also skips its recursion
		        		// below.
		        		if(sLastJobName.equals(file.getFullPath()))
		        			continue;
		        		if(matchesName(file.getName(), sSearchPattern, sMatchMode, locale))
		        			match = true;
		        	}
		        }
		        else if("toFileDir".equals(sSearchTarget))
		        {
		            if (file.isFile() && matchesName(file.getName(), sSearchPattern, sMatchMode, locale))
		            	match = true;
		        	if (file.isDir()) {
		        		if(sLastJobName.equals(file.getFullPath()))
		        			continue;
		        		if(matchesName(file.getName(), sSearchPattern, sMatchMode, locale))
		        			match = true;
		        	}
		        }

		        if (match) {
		        	// MAPI folders are grouped by display path, and empty names fall back to the
		        	// full path.
		        	String sCurrentFileName = file.getName();
		        	// for equal file name, but should use full path - exchange mail
		        	if(file.isDir() && "Microsoft Exchange Mail (MAPI)".equals(sBackupAppType))
		        		sCurrentFileName = toDisplayPath(file);
		        	if(sCurrentFileName == null || sCurrentFileName.length() == 0)
		        		sCurrentFileName = file.getFullPath();

		        	if(!sCurrentFileName.equals(sLastFoundName)) {
		        		// store the versions collected for the previous name
		        		boolean firstFile = true;
		        		for(Iterator fitr = filesToUse.iterator(); fitr.hasNext();) {
		              	 	BackupFile f = (BackupFile)fitr.next();

		        			boolean existing = false;
		        			if(firstFile) {
		        				existing = false;
		        				firstFile = false;
		        			} else {
		        				existing = true;
		        			}
		        			// With a filter, versions whose job sorts after it (except Current)
		        			// are skipped, and the first remaining one is stored before the break.
		        			// Example: filter "J5" and group jobs "J7", "J4": J7 is skipped, and
		        			// J4 is stored with existing true, because J7 already cleared
		        			// firstFile.
		        			boolean filter = sBackupJobFilter.length() > 0;
		        			if(filter)
		        			{
		        				String sFileBackupJob = f.getBackupJob();

		        				// filters out the files whose backup job is later than the filter
		        				if (sFileBackupJob.compareTo(sBackupJobFilter) > 0 && !sFileBackupJob.equals("Current")) {
		        					continue;
		        				}
		        			}
                            if (f.isDir()) {
                                if (dirResults != null) {
                                    SearchDirBean dirBean = new SearchDirBean((BackupFile) f);
                                    dirBean.setListed(existing);
                                    // A folder that is not a file-system-object-to-folder gets job
                                    // order Long.MAX_VALUE in its key. Versions of that folder
                                    // from different jobs therefore share a key, and only the
                                    // first one is stored.
                                    BackupFileKey2 bfk = new BackupFileKey2((BackupFile) f, sBackupAppType);
                                    if (!dirResults.containsKey(bfk)) {
                                    	dirResults.put(bfk, dirBean);
                                    }
                                    else {
										if (debugEnabled) {
											System.out.println("To add backup file: key = "+bfk.getKey() + ", in job = " + f.getInBackupJob() + ", backup by job = " + f.getBackupJob() + ", full path = "+ f.getFullPath());

											Iterator itr = dirResults.valueIterator();
											while (itr.hasNext()) {
												BackupFile bFile = ((SearchDirBean) itr.next()).getFile();
												BackupFileKey2 f2 = new BackupFileKey2(bFile, sBackupAppType);

										        System.out.println("Search File Key :" + f2.getKey());
											}
										}
                                    }
                                }
                            }
                            else {
                                if (fileResults != null) {
                                    SearchFileBean fileBean = new SearchFileBean(locale, sFileLocaleName, (BackupFile) f);
                                    fileBean.setSelected(existing);
                                    BackupFileKey2 bfk = new BackupFileKey2((BackupFile) f, sBackupAppType);
                                    // Files are put without the containsKey check that folders
                                    // get.
                                    fileResults.put(bfk, fileBean);
                                }
                            }

		        			// with a job filter only the first qualified version is kept
		        			if(filter)
		        				break;
		        		}
		        		// Once the previous group is flushed, the current match starts a new one.
		        		filesToUse.clear();
		        		filesToUse.add(file);
		        	}
		        	else {
		        		filesToUse.add(file);
		        	}

	        		sLastFoundName = sCurrentFileName;
		        }
		    }

	        // search sub directories
	        if (file.isDir()) {
	            // Every folder that reaches this point, whether matched, shown or not, is searched
	            // in the same job. Afterwards the parent's pending group continues.
	            BackupFileIterator subItr = backupSet.listFiles(sBackupJobName, file.getFullPath());
	            collectFiles(subItr, sSearchPattern, sBackupJobFilter, sBackupJobName, locale, sLastJobName, backupSet);
	        }
		}

		// Final flush of the last group, under the same filter and listed/selected rules as the
		// flush inside the loop.
		boolean firstFile = true;
		for(Iterator fitr = filesToUse.iterator(); fitr.hasNext();) {
  	 	BackupFile file = (BackupFile)fitr.next();

			boolean existing = false;
			if(firstFile) {
				existing = false;
				firstFile = false;
			} else {
				existing = true;
			}
			boolean filter = sBackupJobFilter.length() > 0;
			if(filter)
			{
				String sFileBackupJob = file.getBackupJob();

				// filters out the files whose backup job is later than the filter
				if (sFileBackupJob.compareTo(sBackupJobFilter) > 0 && !sFileBackupJob.equals("Current")) {
					continue;
				}
			}
	        if (file.isDir()) {
	            if (dirResults != null) {
	                SearchDirBean dirBean = new SearchDirBean((BackupFile) file);
	                dirBean.setListed(existing);
	                BackupFileKey2 bfk = new BackupFileKey2((BackupFile) file, sBackupAppType);
                    if (!dirResults.containsKey(bfk)) {
                    	dirResults.put(bfk, dirBean);
                    }
                    else {
						if (debugEnabled) {
							System.out.println("To add backup file: key = "+bfk.getKey() + ", in job = " + file.getInBackupJob() + ", backup by job = " + file.getBackupJob() + ", full path = "+ file.getFullPath());

							Iterator itr = dirResults.valueIterator();
							while (itr.hasNext()) {
								BackupFile bFile = ((SearchDirBean) itr.next()).getFile();
								BackupFileKey2 f2 = new BackupFileKey2(bFile, sBackupAppType);

						        System.out.println("Search File Key :" + f2.getKey());
							}
						}
                    }
	            }
	        }
	        else {
	            if (fileResults != null) {
	                SearchFileBean fileBean = new SearchFileBean(locale, sFileLocaleName, (BackupFile) file);
	                fileBean.setSelected(existing);
	                BackupFileKey2 bfk = new BackupFileKey2((BackupFile) file, sBackupAppType);
	                fileResults.put(bfk, fileBean);
	            }
			}

			// with a job filter only the first qualified version is kept
			if(filter)
				break;
		}
		filesToUse.clear();
	}

    // gets directory and file path/name for microsoft exchange mail (user type)
	static String toDisplayPath(BackupFile f)
    {
		String path = f.getFullPath();
        if ("USER_TYPE".equals(f.getExtType()))
        {
            path = f.getDisplayName();
            if(path == null || path.length() == 0)
				path = MAPINodes.getDisplayPath(f.getFullPath());
        }

        String name = FileOps.getBaseName(path);
        if (name == null || "".equals(name))
            name = path;
        return StringUtil.replace(name, sSeparator, "\\");
    }

}
