/*
 * Keeps a restore selection for one backup set as two lists of file entries, included and
 * excluded, plus path filters in excludedPaths. isSelected decides an entry's state from the
 * filters, the nearest included self-or-ancestor, and the nearest exclusion on its bfParent chain.
 * registerEntry flips that state by adding or removing list items. normalizeEntry and pruneEntry
 * call it repeatedly, because each call re-reads the state. getDirectories and isIncludedPath
 * answer queries over the lists, and resolveDirectory builds per-job folders under the backup
 * set's local path or the home directory.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.util.FileOps;
import com.ixdaria.obc.core.BackupContext;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RestoreFileSet
{
	/**
	 * Read once when the class loads; a non-empty value, trimmed, becomes tempDirOverride, which
	 * replaces the root folder in resolveDirectory, while null or empty leaves the override null.
	 */
	public final static String tempDirProperty = System.getProperty("com.ixdaria.obc.core.profile.RestoreSet.DEBUG_ENFORCE_TEMPDIR");
	public final static String tempDirOverride =
		(tempDirProperty == null || "".equals(tempDirProperty)) ? null : tempDirProperty.trim();
	/**
	 * Sorts both entry lists in place each time getIncludedFiles or getExcludedFiles is called.
	 */
	private Comparator comparator = new PathComparator(this);
	/**
	 * Millisecond timestamp taken at construction; equals compares it, so two sets built
	 * separately differ even with the same lists, while clone copies it.
	 */
	protected String creationTime;
	/**
	 * Lists of FileEntry; isSelected and isIncludedPath let the deepest matching entry decide, so
	 * an excluded entry under an included one carves out a subtree.
	 */
	protected ArrayList includedFiles, excludedFiles;
	/**
	 * FileFilter objects whose combined status is checked before the entry lists: 0 selects, 1
	 * rejects, any other value falls through to the lists.
	 */
	protected ArrayList excludedPaths;
	protected boolean includeSubdirs = true;
	protected BackupSetEntry2 jobInfo;
	protected String backupJob;
	/**
	 * Cached by getProfile after the first lookup; clone does not copy it.
	 */
	protected BackupSetting profile = null;
	protected BackupContext context;

	public RestoreFileSet(BackupContext context)
	{
		this(context, new BackupSetEntry2("", "", "", "FILE", ""));
	}

	public RestoreFileSet(BackupContext context, BackupSetEntry2 jobInfo)
	{
		this.context = context;
		creationTime =  Long.toString(System.currentTimeMillis());
		includedFiles = new ArrayList();
		excludedFiles = new ArrayList();
		excludedPaths = new ArrayList();
		this.jobInfo = jobInfo;
	}

	public String getCreationTime()
	{
		return this.creationTime;
	}

	public void setIncludedFiles(ArrayList includedFiles)
	{
		this.includedFiles = includedFiles;
	}

	/**
	 * Returns the live list after sorting it, so callers that change it change this set.
	 */
	public ArrayList getIncludedFiles()
	{
		Collections.sort(this.includedFiles, this.comparator);
		return includedFiles;
	}


	public void setExcludedFiles(ArrayList excludedFiles)
	{
		this.excludedFiles = excludedFiles;
	}

	public ArrayList getExcludedFiles()
	{
		Collections.sort(this.excludedFiles, this.comparator);
		return excludedFiles;
	}

	public void setExcludedPaths(ArrayList excludedPaths)
	{
		this.excludedPaths = excludedPaths;
	}

	public ArrayList getExcludedPaths()
	{
		return excludedPaths;
	}

	/**
	 * Collects the parent folder of every included entry and every exclusion filter path, then
	 * drops duplicates and paths lying under another via removeNestedPaths.
	 */
	public ArrayList getDirectories()
	{
		ArrayList parentDirs = new ArrayList(128);
		for (int i = 0; i < includedFiles.size(); i++)
		{
			FileEntry entry = (FileEntry) includedFiles.get(i);
			String fullPath = entry.getFullPath();
			String parent = new File(fullPath).getParent();
			// A root-level entry with no parent makes the whole answer a single empty string
			// unless the backup type is FILE; for FILE the entry is skipped.
			if (parent == null)
			{
				if (!"FILE".equals(getBackupType()))
				{
					parentDirs.clear();
					parentDirs.add("");
					return parentDirs;
				}
			}
			else
			{
				// Exchange and VMware sets and non-Windows hosts keep the parent string as is;
				// other Windows sets are canonicalized, falling back to the raw parent on
				// IOException.
				if ("Microsoft Exchange Server".equals(jobInfo.getBackupType()) ||
					"VMware Virtualization".equals(jobInfo.getBackupType()) ||
					!AppConfig.IS_WINDOWS)
				{
					parentDirs.add(parent);
				}
				else
				{
					try
					{
						// getCanonicalPath() is used to format the path string
						parentDirs.add(new File(parent).getCanonicalPath());
					}
					catch (IOException e)
					{
						System.out.println(e.getMessage());
						parentDirs.add(parent);
					}
				}
			}
		}

		for (int i = 0; i < excludedPaths.size(); i++)
		{
			FileFilter path = (FileFilter) excludedPaths.get(i);
			String sPath = path.getPath();
			// Strip one trailing separator, except from a root path, whose File has no parent.
			if (new File(sPath).getParentFile() != null)
			{
				if (sPath.endsWith(File.separator))
				{
					sPath = sPath.substring(0, sPath.length()-1);
				}
			}

			// don't allow root paths or paths directly under root as exclusion list
			if ((sPath.startsWith("\\\\") ||
				sPath.startsWith("/")) &&
				("\\\\".equals(sPath) || "/".equals(sPath) ||
				new File(sPath).getParent().equals("\\\\") ||
				new File(sPath).getParent().equals("/")))
				continue;

			// Past the check above, "/" and "/home" have been skipped because the path or its
			// parent is a root, while "/home/u" reaches here; on Windows it is canonicalized, or
			// made absolute if that fails.
			File excludeFile = new File(sPath);
			if (AppConfig.IS_WINDOWS)
			{
				try
				{
					// getCanonicalPath() is used to format the path string
					sPath = excludeFile.getCanonicalPath();
				}
				catch (Exception e)
				{
					// if getCanonicalPath() fails, use absolute path
					sPath = excludeFile.getAbsolutePath();
				}
			}
			parentDirs.add(sPath);
		}
		removeNestedPaths((List) parentDirs);
		return parentDirs;
	}

	/**
	 * Removes duplicates and any path lying under another, keeping the ancestor, and restarts the
	 * whole scan by recursion after each removal so indexes stay valid. Example: with ["/a/b",
	 * "/a"], isChildPath("/a/b", "/a") holds and the parents "/a" and "/" differ, so index 0 goes,
	 * leaving ["/a"].
	 */
	public void removeNestedPaths(List parentDirs) {
		for (int i = 0; i < parentDirs.size(); i++)
		{
			for (int j = i+1; j < parentDirs.size(); j++)
			{
				String fi = (String) parentDirs.get(i);
				String fj = (String) parentDirs.get(j);
				File fi1 = new File(fi);
				File fj1 = new File(fj);
				// Equality is File.equals, which ignores case on Windows; the earlier copy is
				// dropped.
				if (fi1.equals(fj1))
				{
					parentDirs.remove(i);
					removeNestedPaths(parentDirs);
					return;
				}
				else if (isChildPath(fi, fj))
				{
					if (fj1.getParentFile() != null && fi1.getParentFile() != null && fi1.getParentFile().equals(fj1.getParentFile()))
					{
						// C:\temp exlude paths:
						// C:\temp\test
						// C:\temp2\tourist
						// don't treat temp2 and temp as nested path
					}
					else
					{
						parentDirs.remove(i);
						removeNestedPaths(parentDirs);
						return;
					}
				}
				else if (isChildPath(fj, fi))
				{
					if (fj1.getParentFile() != null && fi1.getParentFile() != null && fi1.getParentFile().equals(fj1.getParentFile()))
					{
						// C:\temp exlude paths:
						// C:\temp\test
						// C:\temp2\tourist
						// don't treat temp2 and temp as nested path
					}
					else
					{
						parentDirs.remove(j);
						removeNestedPaths(parentDirs);
						return;
					}
				}
			}
		}
	}

	/**
	 * True when some included or excluded entry lies strictly below this entry's path and has this
	 * entry on its bfParent chain, meaning the selection was refined inside it; the length test
	 * keeps the entry itself from counting.
	 */
	public boolean isNestedInEntry(FileEntry entry)
	{
		String fullPath = entry.getFullPath();
		for (int i = 0; i < includedFiles.size(); i++)
		{
			FileEntry e = (FileEntry) includedFiles.get(i);
			String fullPath2 = e.getFullPath();
			if (isChildPath(fullPath2, fullPath))
			{
				if (fullPath2.length() > fullPath.length())
				{
					while (e != null)
					{
						if (isSameEntry(e, entry))
							return true;
						e = e.getBfParent();
					}
				}
			}
		}

		for (int i = 0; i < excludedFiles.size(); i++)
		{
			FileEntry e = (FileEntry) excludedFiles.get(i);
			String fullPath2 = e.getFullPath();
			if (isChildPath(fullPath2, fullPath))
			{
				if (fullPath2.length() > fullPath.length())
				{
					while (e != null)
					{
						if (isSameEntry(e, entry))
							return true;
						e = e.getBfParent();
					}
				}
			}
		}
		return false;
	}

	/**
	 * Identity used throughout: path, backup job, in-job, full job and type must all match with
	 * case-sensitive String.equals.
	 */
	public static boolean isSameEntry(FileEntry a, FileEntry b) {
		if (a.getFullPath().equals(b.getFullPath()))
			if (a.getBackupJob().equals(b.getBackupJob()) &&
				a.getInBackupJob().equals(b.getInBackupJob()) &&
				a.getFullBackupJob().equals(b.getFullBackupJob()) &&
				a.getType().equals(b.getType()))
				return true;
		return false;
	}

	/**
	 * Filter status 0 selects and 1 rejects outright. Otherwise the entry needs an included
	 * self-or-ancestor from findParentEntry; the nearest exclusion on the bfParent chain then wins
	 * unless the included path is longer. Example: included "/d" (length 2), and an entry whose
	 * chain reaches excluded "/d/t" (length 4), is not selected since 2 > 4 fails.
	 */
	public boolean isSelected(FileEntry entry) {
		String fullPath = entry.getFullPath();
		File f = new File(fullPath);
		int status = FileFilter.getCombinedStatus(excludedPaths, f);
		if (status == 0)
			return true;
		else if (status == 1)
			return false;
		else {
			FileEntry parent = findParentEntry(entry);
			if (parent == null)
				return false;
			FileEntry matchedExclude = findMatchingExclusion(entry);
			if (matchedExclude == null)
				return true;
			else
				return parent.getFullPath().length() > matchedExclude.getFullPath().length();
		}
	}

	/**
	 * The number of registerEntry calls, zero to three, depends on the starting state; each call
	 * re-reads isSelected and isNestedInEntry, so repeated calls pass through different branches
	 * in turn rather than redoing one.
	 */
	public void normalizeEntry(FileEntry entry) throws BackupException, RestoreListException, IOException, InterruptedException
	{
		boolean isSelectedBeforeUpdate = isSelected(entry);
		boolean isNestedBeforeUpdate = isNestedInEntry(entry);
		if (! isNestedBeforeUpdate && isSelectedBeforeUpdate)
		{
		}
		else if (! isNestedBeforeUpdate && ! isSelectedBeforeUpdate)
		{
			registerEntry(entry);
		}
		else if (isNestedBeforeUpdate && ! isSelectedBeforeUpdate)
		{
			registerEntry(entry);
			registerEntry(entry);
		}
		else if (isNestedBeforeUpdate && isSelectedBeforeUpdate)
		{
			registerEntry(entry);
			registerEntry(entry);
			registerEntry(entry);
		}
	}

	/**
	 * Leaves an unselected, non-nested entry alone and otherwise toggles it once. A nested,
	 * selected entry is toggled again if the first call left it nested but unselected.
	 */
	public void pruneEntry(FileEntry entry) throws BackupException, RestoreListException, IOException, InterruptedException
	{
		boolean isSelectedBeforeUpdate = isSelected(entry);
		boolean isNestedBeforeUpdate = isNestedInEntry(entry);
		if (! isNestedBeforeUpdate && ! isSelectedBeforeUpdate)
		{
			// ignore item
		}
		else if (! isNestedBeforeUpdate && isSelectedBeforeUpdate)
		{
			registerEntry(entry);
		}
		else if (isNestedBeforeUpdate && ! isSelectedBeforeUpdate)
		{
			registerEntry(entry);
		}
		else if (isNestedBeforeUpdate && isSelectedBeforeUpdate)
		{
			registerEntry(entry);
			boolean isSelectedAfterUpdate = isSelected(entry);
			if (isNestedInEntry(entry) && ! isSelectedAfterUpdate)
				registerEntry(entry);
		}
	}

	/**
	 * Toggles an entry's selection by editing the two lists, choosing the branch from the state
	 * before the change; null is ignored.
	 */
	public void registerEntry(FileEntry entry) throws BackupException, RestoreListException, IOException, InterruptedException
	{
		if (entry == null)
			return;
		String fullPath = entry.getFullPath();
		boolean isSelectedBeforeUpdate = isSelected(entry);
		boolean isNestedBeforeUpdate = isNestedInEntry(entry);
		if (!isNestedBeforeUpdate && !isSelectedBeforeUpdate)
		{
			// Removing a matching exclusion is enough to re-select the entry; only when none
			// exists is it added to includedFiles.
			for (int i = 0; i < excludedFiles.size(); i++)
			{
				if (isSameEntry(entry, (FileEntry) excludedFiles.get(i)))
				{
					excludedFiles.remove(i);
					return;
				}
			}
			includedFiles.add(entry);
		}
		else if (!isNestedBeforeUpdate && isSelectedBeforeUpdate)
		{
			// Dropping its own inclusion deselects it; only when it has none is an exclusion
			// added.
			for (int i = 0; i < includedFiles.size(); i++)
			{
				if (isSameEntry(entry, (FileEntry) includedFiles.get(i)))
				{
					includedFiles.remove(i);
					return;
				}
			}
			excludedFiles.add(entry);
		}
		else if (isNestedBeforeUpdate && !isSelectedBeforeUpdate)
		{
			// 1. remove the nested entries that lead to this entry from includedFiles
			// 2. remove them from excludedFiles as well
			// 3. add to excludedFiles if the entry is still selected
			for (int i = 0; i < includedFiles.size(); i++)
			{
				FileEntry e = (FileEntry) includedFiles.get(i);
				String fullPath2 = e.getFullPath();
				if (isChildPath(fullPath2, fullPath))
				{
					while (e != null)
					{
						if (isSameEntry(entry, e))
						{
							includedFiles.remove(i);
							// Step back so the element shifted into slot i is not skipped; break
							// ends the bfParent walk for the removed item.
							i--;
							break;
						}
						e = e.getBfParent();
					}
				}
			}
			for (int i = 0; i < excludedFiles.size(); i++)
			{
				FileEntry e = (FileEntry) excludedFiles.get(i);
				String fullPath2 = e.getFullPath();
				if (isChildPath(fullPath2, fullPath))
				{
					while (e != null)
					{
						if (isSameEntry(entry, e))
						{
							excludedFiles.remove(i);
							i--;
							break;
						}
						e = e.getBfParent();
					}
				}
			}
			// Re-checked after the removals, since they can change the answer.
			if (isSelected(entry))
			{
				excludedFiles.add(entry);
			}
		}
		else if (isNestedBeforeUpdate && isSelectedBeforeUpdate)
		{
			// 1. reload all children from the backup set
			// 2. add the selected children to includedFiles
			// 3. remove the nested entries that lead to this entry from excludedFiles
			// 4. remove the entry from includedFiles if it is listed there itself,
			//    otherwise add it to excludedFiles
			List entries = loadChildFiles(entry);
			// Children come from loadChildFiles with bfParent set to this entry, which is the link
			// later isNestedInEntry checks follow.
			for (int i = 0; i < entries.size(); i++)
			{
				FileEntry e = (FileEntry) entries.get(i);
				if (isSelected(e))
					includedFiles.add(e);
			}
			for (int i = 0; i < excludedFiles.size(); i++)
			{
				FileEntry e = (FileEntry) excludedFiles.get(i);
				String fullPath2 = e.getFullPath();
				if (isChildPath(fullPath2, fullPath))
				{
					while (e != null)
					{
						if (isSameEntry(entry, e))
						{
							excludedFiles.remove(i);
							i--;
							break;
						}
						e = e.getBfParent();
					}
				}
			}
			// If the nearest included self-or-ancestor is this very entry it is removed, otherwise
			// the inherited selection is cut with an exclusion.
			FileEntry parent = findParentEntry(entry);
			if (parent != null && isSameEntry(parent, entry))
				includedFiles.remove(parent);
			else
				excludedFiles.add(entry);
		}
	}

	/**
	 * Picks the longest included path that is a case-sensitive string prefix of the entry's path.
	 * A match on the same file counts only when isSameBackupJob agrees. A prefix match on another
	 * path is skipped when both share a parent, so with "/d/temp" included, "/d/temp2" is not
	 * taken as its child.
	 */
	public FileEntry findParentEntry(FileEntry entry) {
		String fullPath = entry.getFullPath();
		File f = new File(fullPath);
		String selfOrAnsFullPath = "";
		FileEntry selfOrAns = null;
		for (int i = 0; i < includedFiles.size(); i++) {
			FileEntry e = (FileEntry) includedFiles.get(i);
			String selfOrAnsFullPath2 = e.getFullPath();
			if (fullPath.startsWith(selfOrAnsFullPath2)) {
				if (fullPath.length() >= selfOrAnsFullPath2.length()) {
					if (selfOrAnsFullPath.length() < selfOrAnsFullPath2.length()) {
						File selfOrAnsFile = new File(selfOrAnsFullPath2);
						if (f.equals(selfOrAnsFile))
						{
							// matched entry is itself, check backup job
							if (isSameBackupJob(entry.getBackupJob(), e.getBackupJob()))
							{
								selfOrAnsFullPath = selfOrAnsFullPath2;
								selfOrAns = e;
							}
						}
						else
						{
							// matched entry is an ancestor, skip it when both share the same parent directory
							if (f.getParentFile() == null || selfOrAnsFile.getParentFile() == null || !f.getParentFile().equals(selfOrAnsFile.getParentFile()))
							{
								selfOrAnsFullPath = selfOrAnsFullPath2;
								selfOrAns = e;
							}
						}
					}
				}
			}
		}
		return selfOrAns;
	}

	/**
	 * Walks from the entry up its bfParent chain and returns the first excludedFiles item that
	 * isSameEntry matches, or null when the chain ends.
	 */
	private FileEntry findMatchingExclusion(FileEntry entry)
	{
		FileEntry e;
		do
		{
			if (entry == null)
				return null;
			for (int i = 0; i < excludedFiles.size(); i++)
			{
				e = (FileEntry) excludedFiles.get(i);
				if (isSameEntry(entry, e))
					return e;
			}

			e = entry.getBfParent();
			entry = e;
		} while (true);
	}

	public String toString() {
		return jobInfo.getName();
	}

	/**
	 * Needs pathB to be a character prefix of pathA, folding ASCII case on Windows ('A' 0x41 +
	 * 0x20 = 'a' 0x61), then defers to isAncestorPath(pathB, pathA). Null or a longer pathB gives
	 * false.
	 */
	private final boolean isChildPath(String pathA, String pathB) {
		if (pathA == null || pathB == null)
			return false;
		if (pathB.length() > pathA.length())
			return false;
		char[] a = pathA.toCharArray();
		char[] b = pathB.toCharArray();
		int l = pathA.length();
		int m = pathB.length();
		for (int i = 0; i < l && i < m; i++) {
			char ai = a[i];
			char bi = b[i];
			if (ai != bi) {
				if (AppConfig.IS_WINDOWS) {
					if (ai + 0x20 == bi && ('A' <= ai && ai <= 'Z' && 'a' <= bi && bi <= 'z'))
						continue;
					if (bi + 0x20 == ai && ('A' <= bi && bi <= 'Z' && 'a' <= ai && ai <= 'z'))
						continue;
				}
				return false;
			}
		}
		// The prefix test is a cheap filter; isAncestorPath then rules out look-alikes such as
		// "/d/temp2" against "/d/temp".
		return isAncestorPath(pathB, pathA);
	}

	protected void queryFiles(List fileEntries, FileEntry dir, String fileLevel)
		throws BackupException, RestoreListException, IOException, InterruptedException
	{
		// backupJob must be set before this runs, as equals is called on it; an empty backupJob
		// passes "ALL" as the last argument, otherwise an empty string.
		RestoreListCmd.listBackupFilesPage(context, fileEntries, dir.getFullPath(),
				jobInfo.getJobName(), backupJob, 0, -1, fileLevel, null,
				(this.backupJob.equals("") ? "ALL" : ""));
	}

	private List loadChildFiles(FileEntry entry)
		throws BackupException, RestoreListException, IOException, InterruptedException
	{
		List entries = new ArrayList();
		queryFiles(entries, entry, "ALL");
		for (int i = 0; i < entries.size(); i++) {
			FileEntry e = (FileEntry) entries.get(i);
			// Links each child back to the entry so later bfParent walks reach it.
			e.setBfParent(entry);
		}
		return entries;
	}

	/**
	 * Refuses null, and refuses when an included entry has the same path but a different identity
	 * and either one is a directory; an identical entry or two same-path files are accepted.
	 */
	public boolean canAddEntry(FileEntry fileEntry) {
		if (fileEntry == null)
			return false;
		String entryFullPath = fileEntry.getFullPath();
		for (int j = 0; j < includedFiles.size(); j++) {
			FileEntry includedEntry = (FileEntry) includedFiles.get(j);
			if (isSameEntry(includedEntry, fileEntry)) {
				return true;
			} else {
				if (includedEntry.getFullPath().equals(entryFullPath)) {
					if (fileEntry.isDir() || includedEntry.isDir()) {
						return false;
					}
				}
			}
		}
		return true;
	} // canAddEntry

	protected File getRestoreSetFile()
	{
		return resolveDirectory("RestoreSet");
	}

	public String getName()
	{
		return jobInfo.getName();
	}

	public final String getJobName()
	{
		return jobInfo.getJobName();
	}

	public final void setBackupJob(String backupJob)
	{
		this.backupJob = backupJob;
	}

	public final String getBackupJob()
	{
		return this.backupJob;
	}

	// the backup set type, e.g. FILE
	public String getBackupType()
	{
		return jobInfo.getBackupType();
	}

	public String getType()
	{
		return getBackupType();
	}

	public boolean isIncludeSubdirs()
	{
		return includeSubdirs;
	}

	public void setIncludeSubdirs(boolean includeSubdirs)
	{
		this.includeSubdirs = includeSubdirs;
	}

	public BackupSetEntry2 getJobInfo()
	{
		return this.jobInfo;
	}

	/**
	 * First argument pathAnc is ancestor path of second argument pathChild
	 */
	public boolean isAncestorPath(String pathAnc, String pathChild)
	{
		if (pathAnc.equals(pathChild))
			return true;

		// Walks up from the parent with File.equals, so a shared string prefix alone, such as
		// "/d/temp" for "/d/temp2", does not count.
		File dir = new File(pathChild).getParentFile();
		File anc = new File(pathAnc);
		while (dir != null)
		{
			if (dir.equals(anc))
				return true;
			dir = dir.getParentFile();
		}
		return false;
	}

	public boolean equals(Object o) {
		if (o == null || (! (o instanceof RestoreFileSet)))
			return false;

		RestoreFileSet rfs = (RestoreFileSet) o;

		// getIncludedFiles and getExcludedFiles sort both sets' lists in place as a side
		// effect.
		return this.creationTime.equals(rfs.getCreationTime()) &&
			this.getIncludedFiles().equals(rfs.getIncludedFiles()) &&
			this.getExcludedFiles().equals(rfs.getExcludedFiles()) &&
			this.excludedPaths.equals(rfs.getExcludedPaths()) &&
			this.includeSubdirs == rfs.isIncludeSubdirs() &&
			this.jobInfo.equals(rfs.getJobInfo()) &&
			(this.backupJob == null ? rfs.getBackupJob() == null : this.backupJob.equals(rfs.getBackupJob()));
	}

	/**
	 * Copies entries and filters through their clone methods, plus the job info; creationTime,
	 * which equals compares, is copied, while profile is not and is looked up again on demand.
	 */
	public Object clone() {
		RestoreFileSet rfs = new RestoreFileSet(this.context);

		rfs.creationTime = creationTime;
		rfs.includedFiles = cloneIncludedFiles();
		rfs.excludedFiles = cloneExcludedFiles();
		rfs.excludedPaths = cloneExcludedPaths();
		rfs.includeSubdirs = includeSubdirs;
		rfs.jobInfo = (BackupSetEntry2) jobInfo.clone();
		rfs.backupJob = backupJob;

		return rfs;
	}

	protected ArrayList cloneIncludedFiles() {
		ArrayList clonedIncludedFiles = new ArrayList();

		for (int i = 0; i < includedFiles.size(); i++) {
			FileEntry fileEntry = ((FileEntry)(includedFiles.get(i)));
			clonedIncludedFiles.add(fileEntry.clone());
		}

		return clonedIncludedFiles;
	}

	protected ArrayList cloneExcludedFiles() {
		ArrayList clonedExcludedFiles = new ArrayList();

		for (int i = 0; i < excludedFiles.size(); i++) {
			FileEntry fileEntry = ((FileEntry)(excludedFiles.get(i)));
			clonedExcludedFiles.add(fileEntry.clone());
		}

		return clonedExcludedFiles;
	}

	protected ArrayList cloneExcludedPaths() {
		ArrayList clonedExcludedPaths = new ArrayList();

		for (int i = 0; i < excludedPaths.size(); i++) {
			FileFilter fileFilter = ((FileFilter)(excludedPaths.get(i)));
			clonedExcludedPaths.add(fileFilter.clone());
		}

		return clonedExcludedPaths;
	}

	protected String getKey()
	{
		return null;
	}

	public String getLocalizedName() {
		return FileOps.localize(this.getKey());
	}

	public boolean isIncluded(String path)
	{
		return isIncludedPath(path, false);
	}

	/**
	 * With parentMatch and no included entries everything counts as included. After the filters,
	 * the deepest included or excluded ancestor-or-self decides; an exclusion must be strictly
	 * longer to override, so equal paths favour inclusion, and no match gives false. Example: with
	 * "/d" included and "/d/tmp" excluded, "/d/tmp/x" gives false and "/d/x" true.
	 */
	public boolean isIncludedPath(String path, boolean parentMatch)
	{
		if (parentMatch)
			if (includedFiles.size() == 0) return true;

		File pathFile = new File(path);

		int status = FileFilter.getCombinedStatus(excludedPaths, pathFile);
		if (status == 0) {
			return true;
		} else if (status == 1) {
			return false;
		}

		String matchedEntry = "";
		boolean matchedType = false;
		for (int i = 0; i < includedFiles.size(); i++)
		{
			FileEntry entry = (FileEntry) includedFiles.get(i);
			String incpath = entry.getFullPath();
			if (isChildPath(path, incpath))
			{
				if (path.length() >= incpath.length())
				{
					if (matchedEntry.length() < incpath.length()) {
						File incFile = new File(incpath);
						File f = pathFile;
						// The File walk confirms a real ancestor, since the string prefix alone
						// would also match siblings.
						while (f != null)
						{
							if (f.equals(incFile)) {
								matchedEntry = incpath;
								matchedType = true;
								break;
							}
							f = f.getParentFile();
						}
					}
				}
			}
		}

		for (int i = 0; i < excludedFiles.size(); i++)
		{
			FileEntry entry = (FileEntry) excludedFiles.get(i);
			String exceptpath = entry.getFullPath();
			if (isChildPath(path, exceptpath))
			{
				if (path.length() >= exceptpath.length())
				{
					if (matchedEntry.length() < exceptpath.length()) {
						File exceptFile = new File(exceptpath);
						File f = pathFile;
						while (f != null)
						{
							if (f.equals(exceptFile)) {
								matchedEntry = exceptpath;
								matchedType = false;
								break;
							}
							f = f.getParentFile();
						}
					}
				}
			}
		}

		return matchedType;
	}

	/**
	 * True when any included or excluded entry lies strictly below path, confirmed by walking that
	 * entry's parent Files.
	 */
	public boolean containsEntryUnder(String path) {
		File pathFile = new File(path);
		for (int i = 0; i < includedFiles.size(); i++)
		{
			FileEntry entry = (FileEntry) includedFiles.get(i);
			String incpath = entry.getFullPath();
			if (isChildPath(incpath, path))
			{
				if (incpath.length() > path.length())
				{
					File incFile = new File(incpath);
					File f = incFile;
					while (f != null)
					{
						if (f.equals(pathFile))
							return true;
						f = f.getParentFile();
					}
				}
			}
		}

		for (int i = 0; i < excludedFiles.size(); i++)
		{
			FileEntry entry = (FileEntry) excludedFiles.get(i);
			String exceptpath = entry.getFullPath();
			if (isChildPath(exceptpath, path))
			{
				if (exceptpath.length() > path.length())
				{
					File exceptFile = new File(exceptpath);
					File f = exceptFile;
					while (f != null)
					{
						if (f.equals(pathFile))
							return true;
						f = f.getParentFile();

					}
				}
			}
		}
		return false;
	}

	public File getRestoreSetPath()
	{
		return getRestoreSetFile();
	}

	public String getDisplayKey()
	{
		return getKey();
	}

	public String getJobPath()
	{
		return jobInfo.getJobPath();
	}

	public File getRestoreSetRoot()
	{
		return resolveDirectory("RestoreSet");
	}

	/**
	 * Root is the backup set's local path when context.getCdpUtil() returns a set for the job,
	 * otherwise the home directory; the system-property override replaces both. Example: home
	 * "/home/u", subDir "RestoreSet", job "J" gives "/home/u/RestoreSet/J".
	 */
	public File resolveDirectory(String subDir)
	{
		File root = null;
		BackupSet backupSet = null;
		if (context.getCdpUtil() != null)
		{
			backupSet = context.getCdpUtil().getBackupSet(jobInfo.getJobName());
			if (backupSet != null)
			{
				root = new File(backupSet.getLocalPath());
			}
			else
			{
				root = context.getHomeDir();
			}
		}
		else
			root = context.getHomeDir();

		if (tempDirOverride != null)
			root = new File(tempDirOverride);
		root = new File(root, subDir);
		return new File(root, jobInfo.getJobName());
	}

	/**
	 * Lookup order after the cache: default when there is no context, then the backup set's
	 * setting, then the user config, then the default; whatever is found, even the default, is
	 * cached.
	 */
	public BackupSetting getProfile()
	{
		if (profile != null)
		{
			return profile;
		}

		if (context == null)
		{
			profile = BackupSetting.getDefault();
			return profile;
		}

		CdpUtil cdp = context.getCdpUtil();
		BackupSet bset = null;
		if (cdp != null)
			bset = cdp.getBackupSet(this.getJobName());

		if (bset != null)
		{
			profile = bset.getSetting();
			return profile;
		}

		profile = context.getUserConfig().getBackupSetting(this.getJobName());
		if (profile == null)
			profile = BackupSetting.getDefault();

		return profile;
	}

	/**
	 * Either side being "ALL" or "1970-01-01-00-00-00" matches anything; otherwise the strings
	 * must be equal.
	 */
	private boolean isSameBackupJob(String backupJob, String otherBackupJob)
	{
		if ("ALL".equals(backupJob) ||
			"ALL".equals(otherBackupJob))
		{
			return true;
		}
		if ("1970-01-01-00-00-00".equals(backupJob) ||
			"1970-01-01-00-00-00".equals(otherBackupJob))
		{
			return true;
		}
		return backupJob.equals(otherBackupJob);
	}
}
