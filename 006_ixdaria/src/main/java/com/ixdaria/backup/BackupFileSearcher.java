/*
 * Searches the files and directories of one backup set by name and writes each match into Berkeley
 * index databases: directories go to dirIndex and files to fileIndex. search opens the set through
 * the provider, picks which backup jobs to walk from searchMode and the end name, and always
 * releases the set afterwards. searchDir walks each job's tree recursively and filters entries by
 * type, state and the path scope taken from the last path node. Consecutive matches with the same
 * display name are collected as one group, and each group is flushed into the indexes once the
 * name changes.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.EventListener;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.util.FileOps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class BackupFileSearcher implements BackupFileConstants
{
	private static final String infoProperty = System.getProperty("com.ixdaria.afc.bfs.BackupFileSearcher.info");
	private static final boolean infoEnabled = "true".equalsIgnoreCase(infoProperty);

	/**
	 * A one-character string of code 0x1f. In MAPI display names it is replaced by a backslash,
	 * here and in BackupFileKey2.
	 */
	static final String KEY_SEPARATOR = new Character((char) 0x1f).toString();

	/**
	 * Mode 1 walks jobs down to the end name, mode 2 walks every job, and mode 3 walks only
	 * targetName. Any other value searches nothing.
	 */
	private int searchMode = 1;

	private String matchMode = "contains";

	/**
	 * One of "toFile", "toDir" or "toFileDir"; any other value makes searchDir include nothing.
	 */
	private String targetType = "toFileDir";

	private String backupSetId, path, versionPath, targetName, dirName, searchString, appType = "", jobId;

	private BackupSetProvider provider;

	private EventListener listener;

	private ArrayList pathNodes;

	/**
	 * Either index may be null, and then results of that kind are dropped.
	 */
	private BerkeleyIndexDatabase dirIndex, fileIndex;

	private String endName;

	private String extraInfo;

	public BackupFileSearcher(BackupSetProvider provider, String backupSetId, String path, String versionPath, String jobId, EventListener listener,
							  String targetName, String dirName, String searchString, String matchMode, String targetType, int searchMode,
							  String endName, ArrayList pathNodes, BerkeleyIndexDatabase fileIndex, BerkeleyIndexDatabase dirIndex, String appType,
							  String extraInfo)
	{
		this.provider = provider;
		this.backupSetId = backupSetId;
		this.path = path;
		this.versionPath = versionPath;
		this.jobId = jobId;
		this.listener = listener;
		this.targetName = targetName;
		this.dirName = dirName;
		this.searchString = searchString;
		this.matchMode = matchMode;
		this.targetType = targetType;
		this.searchMode = searchMode;
		this.endName = endName;
		this.pathNodes = pathNodes;
		this.fileIndex = fileIndex;
		this.dirIndex = dirIndex;
		this.extraInfo = extraInfo;
		this.appType = appType;
	}

	public String getPath()
	{
		return path;
	}

	/**
	 * Returns the path of the last node. An empty list gives "", which turns off the path scope in
	 * searchDir.
	 */
	private String getLastEntryName()
	{
		if (pathNodes.size() == 0)
			return "";
		ArrayList aList = new ArrayList(pathNodes);
		PathNode pNode = (PathNode) aList.get(aList.size() - 1);
		return pNode.getPath();
	}

	/**
	 * Strips only the '*' at the ends that the mode implies. For example, "*.doc*" under
	 * "contains" becomes ".doc", while the exact modes keep the string as given.
	 */
	private String trimWildcard(String str, String matchMode)
	{
		if (str.length() <= 0)
			return new String("");
		if ("contains".equals(matchMode) || "containsMatchCase".equals(matchMode))
		{
			if (str.charAt(0) == '*')
				str = str.substring(1);
			if (str.length() > 0 && str.charAt(str.length() - 1) == '*')
				str = str.substring(0, str.length() - 1);
		}
		else if ("endWith".equals(matchMode) || "endWithMatchCase".equals(matchMode))
		{
			if (str.charAt(0) == '*')
				str = str.substring(1);
		}
		else if ("startWith".equals(matchMode) || "startWithMatchCase".equals(matchMode))
		{
			if (str.charAt(str.length() - 1) == '*')
				str = str.substring(0, str.length() - 1);
		}
		
		return str;
	}

	/**
	 * Modes without "MatchCase" lower-case both sides with the given locale before comparing. An
	 * unknown mode never matches, and an empty pattern matches every name under contains,
	 * startWith and endWith.
	 */
	private boolean matches(String target, String strPattern, String mode, Locale locale)
	{
		if ("exact".equals(mode))
		{
			if (target.toLowerCase(locale).equals(strPattern.toLowerCase(locale)))
				return true;
			return false;
		}
		if ("exactMatchCase".equals(mode))
		{
			if (target.equals(strPattern))
				return true;
			return false;
		}
		if ("contains".equals(mode))
		{
			if (target.toLowerCase(locale).indexOf(strPattern.toLowerCase(locale)) > -1)
				return true;
			return false;
		}
		if ("containsMatchCase".equals(mode))
		{
			if (target.indexOf(strPattern) > -1)
				return true;
			return false;
		}
		if ("startWith".equals(mode))
		{
			if (target.toLowerCase(locale).startsWith(strPattern.toLowerCase(locale)))
				return true;
			return false;
		}
		if ("startWithMatchCase".equals(mode))
		{
			if (target.startsWith(strPattern))
				return true;
			return false;
		}
		if ("endWith".equals(mode))
		{
			if (target.toLowerCase(locale).endsWith(strPattern.toLowerCase(locale)))
				return true;
			return false;
		}
		if ("endWithMatchCase".equals(mode))
		{
			if (target.endsWith(strPattern))
				return true;
			return false;
		}
		return false;
	}

	public boolean search(Locale locale) throws BackupSetIndexException, OpenIndexException, InterruptedException
	{
		BackupSetBasic backupSet = provider.openBackupSet(backupSetId, path, versionPath, jobId, listener);
		try
		{
			String pathLastEntry = getLastEntryName();
			String str = trimWildcard(searchString, matchMode);
			if (searchMode == 1)
			{
				String strEndDateRange = endName;
				// An empty end name falls back to "Current", which is also the date range that
				// limits each group flush.
				if ("".equals(strEndDateRange))
					strEndDateRange = "Current";
				Collection collection = backupSet.getJobNames();
				Collections.sort((List)collection, JOB_NAME_COMPARATOR);
				Iterator it = collection.iterator();
				while (it.hasNext())
				{
					String backupSetName = it.next().toString();
					// stop at the first backup job that is not after the end of the range
					if ("Current".equals(backupSetName) || backupSetName.compareTo(strEndDateRange) > 0)
					{
						BackupFileIterator2 brchIterator = backupSet.getFileIterator(backupSetName);
						searchDir(brchIterator, str, strEndDateRange, backupSetName, locale, pathLastEntry, backupSet);
					}
					else
						break;
				}
				return true;
			}
			if (searchMode == 2)
			{
				// With an empty range, every job is searched and each group flush writes all of
				// its entries.
				String strEndDateRange = "";
				Collection collection = backupSet.getJobNames();
				Collections.sort((List)collection, JOB_NAME_COMPARATOR);
				Iterator it = collection.iterator();
				while (it.hasNext())
				{
					String backupSetName = it.next().toString();
					BackupFileIterator2 brchIterator = backupSet.getFileIterator(backupSetName);
					searchDir(brchIterator, str, strEndDateRange, backupSetName, locale, pathLastEntry, backupSet);
				}
				return true;
			}
			// Mode 3 needs a non-empty targetName; without one nothing is searched, yet true is
			// still returned.
			if (searchMode == 3 && !(targetName == null || targetName.length() == 0))
			{
				BackupFileIterator2 brchIterator = backupSet.getFileIterator(targetName);
				searchDir(brchIterator, str, "", targetName, locale, pathLastEntry, backupSet);
			}
			return true;
		}
		finally
		{
			// The release runs even when a search step throws, so every openBackupSet is paired
			// with one releaseBackupSet.
			provider.releaseBackupSet(backupSet);
		}
	}

	/**
	 * sList and previousFullPath are local to each call, so groups never span directory levels.
	 * Each child directory is searched by a recursive call of its own.
	 */
	private void searchDir(BackupFileIterator2 brchIterator, String str, String strEndDateRange, String backupSetName, Locale locale, String pathLastEntry, BackupSetBasic backupSet)
	{
		if (brchIterator == null)
			return;
		SortedList sList = new SortedList(BACKUP_FILE_COMPARATOR);
		String previousFullPath = "";
		while (brchIterator.hasNext())
		{
			BackupFile backupFile = (BackupFile)brchIterator.next();
			if (backupFile == null)
				continue;
			boolean isIncluded = false;
			// For "toFile", a directory is marked as included up front. It therefore skips name
			// matching and is never indexed, but it is still descended into below.
			if ("toFile".equals(targetType) && backupFile.isDirectory())
				isIncluded = true;
			if ("toDir".equals(targetType) && backupFile.isFile())
				continue;

			if (backupFile.isDeleted())
				continue;

			if (!backupFile.isValid())
				continue;

			if (!backupFile.isSearchable())
				continue;

			if (!"".equals(pathLastEntry))
			{
				// Both paths get a trailing separator before comparing, so scope "C:\a" does not
				// match a sibling such as "C:\ab".
				char sysSeparator = FileOps.getSeparator(pathLastEntry);

				String pathTmp = pathLastEntry;
				if (pathTmp.length() == 0 || pathTmp.charAt(pathTmp.length() - 1) != sysSeparator)
					pathTmp += sysSeparator;

				sysSeparator = FileOps.getSeparator(backupFile.getFullPath());
				if (backupFile.getFullPath().indexOf(sysSeparator) < 0)
				{
					sysSeparator = FileOps.getSeparator(pathLastEntry);
				}
				String entry = backupFile.getFullPath();
				if (entry.length() == 0 || entry.charAt(entry.length() - 1) != sysSeparator)
					entry += sysSeparator;
				// Backslash-separated paths compare case-insensitively.
				if (sysSeparator == '\\')
				{
					entry = entry.toLowerCase();
					pathTmp = pathTmp.toLowerCase();
				}
				if (backupFile.isDirectory())
				{
					// A directory deeper than the scope must lie under it. A shorter one is kept
					// only if it is an ancestor of the scope or the scope itself; for example,
					// "c:\a\" lies inside "c:\a\b\". Such a directory is marked as included, so it
					// is walked but never matched.
					if (backupFile.getFullPath().length() > pathLastEntry.length())
					{
						if (entry.indexOf(pathTmp) == -1)
							continue;
					}
					else
					{
						isIncluded = true;
						if (pathTmp.indexOf(entry) == -1)
							continue;
					}
				}
				else if (entry.indexOf(pathTmp) == -1)
					continue;
			}
			if (!isIncluded)
			{
				isIncluded = false;
				if ("toFile".equals(targetType))
				{
					if (backupFile.isFile() && matches(backupFile.getName(), str, matchMode, locale))
						isIncluded = true;
				}
				else if ("toDir".equals(targetType))
				{
					if (backupFile.isDirectory())
					{
						// The scope directory itself is never reported as a result.
						if (pathLastEntry.equals(backupFile.getFullPath()))
							continue;
						if (matches(backupFile.getName(), str, matchMode, locale))
							isIncluded = true;
					}
				}
				else if ("toFileDir".equals(targetType))
				{
					if (backupFile.isFile() && matches(backupFile.getName(), str, matchMode, locale))
						isIncluded = true;
					if (backupFile.isDirectory())
					{
						if (pathLastEntry.equals(backupFile.getFullPath()))
							continue;
						if (matches(backupFile.getName(), str, matchMode, locale))
							isIncluded = true;
					}
				}
				if (isIncluded)
				{
					// The grouping name is the file name, the MAPI display name for a MAPI
					// directory, or the full path when the name is empty.
					String workingFullPath = backupFile.getName();
					if (backupFile.isDirectory() && "Microsoft Exchange Mail (MAPI)".equals(appType))
					{
						String userDisplayName =
								com.ixdaria.afc.util.StringUtil.replace(MAPINodes.getUserDisplayName(backupFile.getFullPath()), KEY_SEPARATOR, "\\");
						workingFullPath = userDisplayName;
					}

					if (workingFullPath == null || workingFullPath.length() == 0)
						workingFullPath = backupFile.getFullPath();

					// A new name closes the previous group: its entries are written to the indexes
					// and the group restarts with this file.
					if (!workingFullPath.equals(previousFullPath))
					{
						Iterator i = sList.iterator();
						boolean setFlag = true;
						BackupFile bf = null;
						while (i.hasNext())
						{
							bf = (BackupFile)i.next();
							boolean flag = false;
							// The first entry of a group gets flag false and every later entry
							// gets true. This counts skipped entries too, because the flag is set
							// before the range check.
							if (setFlag)
							{
								setFlag = false;
								flag = false;
							}
							else
								flag = true;
							boolean isWithDateRange = false;
							// With a range set, entries backed up by a job after the end name are
							// skipped unless that job is "Current". Only the first remaining entry
							// is written, and then the loop stops.
							if (strEndDateRange.length() > 0)
							{
								isWithDateRange = true;
								String strBackupDate = bf.getBackupJob();
								if (strBackupDate.compareTo(strEndDateRange) > 0
									&& !strBackupDate.equals("Current"))
									continue;
							}
							if (bf.isDirectory())
							{
								if (dirIndex != null)
								{
									SearchDirBean searchDirBean = new SearchDirBean(bf);
									searchDirBean.setFolder(flag);
									BackupFileKey2 brKey = new BackupFileKey2(bf, appType);
									// A directory key that is already present is not overwritten.
									// With info enabled, the attempt and every existing key are
									// printed.
									if (!dirIndex.containsKey(brKey))
										dirIndex.put(brKey, searchDirBean);
									else
									{
										if (infoEnabled)
										{
											System.out.println("To add backup file: key = " + brKey.getKey() +
															   ", in job = " + bf.getJob() +
															   ", backup by job = " + bf.getBackupJob() +
															   ", full path = " + bf.getFullPath());

											// Below is for debug only to dump all keys
											Iterator it = dirIndex.valueIterator();
											while (it.hasNext())
											{
												SearchDirBean sdb = (SearchDirBean) it.next();
												BackupFile bf2 = sdb.getBackupFile();
												BackupFileKey2 brKey2 = new BackupFileKey2(bf2, appType);
												System.out.println("Search File Key :" + brKey2.getKey());
											}
										}
									}
								}
							}
							else
							{
								if (fileIndex != null)
								{
									SearchFileBean searchFileBean = new SearchFileBean(locale, dirName, bf);
									searchFileBean.setFlag(flag);
									fileIndex.put(new BackupFileKey2(bf, appType), searchFileBean);
								}
							}
							previousFullPath = workingFullPath;
							if (isWithDateRange)
								break;
						}
						sList.clear();
						sList.add(backupFile);
					}
					else
					{
						sList.add(backupFile);
					}
					previousFullPath = workingFullPath;
				}
			}
			// Every directory that gets past the filters is searched below, whether it matched or
			// not.
			if (backupFile.isDirectory())
			{
				BackupFileIterator2 it2 = backupSet.getChildIterator(backupSetName, backupFile.getFullPath());
				searchDir(it2, str, strEndDateRange, backupSetName, locale, pathLastEntry, backupSet);
			}
		}
		// Flushes the last group left after the loop, using the same flag and range rules as the
		// flush above.
		Iterator i = sList.iterator();
		boolean setFlag = true;
		BackupFile bf = null;
		while (i.hasNext())
		{
			bf = (BackupFile)i.next();
			boolean flag = false;
			if (setFlag)
			{
				setFlag = false;
				flag = false;
			}
			else
				flag = true;
			boolean isWithDateRange = false;
			if (strEndDateRange.length() > 0)
			{
				isWithDateRange = true;
				String strBackupDate = bf.getBackupJob();
				if (strBackupDate.compareTo(strEndDateRange) > 0 && !strBackupDate.equals("Current"))
					continue;
			}
			if (bf.isDirectory())
			{
				if (dirIndex != null)
				{
					SearchDirBean searchDirBean = new SearchDirBean(bf);
					searchDirBean.setFolder(flag);
					BackupFileKey2 brKey = new BackupFileKey2(bf, appType);

					if (!dirIndex.containsKey(brKey))
						dirIndex.put(brKey, searchDirBean);
					else
					{
						if (infoEnabled)
						{
							System.out.println("To add backup file: key = " + brKey.getKey() +
											   ", in job = " + bf.getJob() +
											   ", backup by job = " + bf.getBackupJob() +
											   ", full path = " + bf.getFullPath());

							// Below is for debug only to dump all keys
							Iterator it = dirIndex.valueIterator();
							while (it.hasNext())
							{
								SearchDirBean sdb = (SearchDirBean) it.next();
								BackupFile bf2 = sdb.getBackupFile();
								BackupFileKey2 brKey2 = new BackupFileKey2(bf2, appType);
								System.out.println("Search File Key :" + brKey2.getKey());
							}
						}
					}
				}
			}
			else
			{
				if (fileIndex != null)
				{
					SearchFileBean searchFileBean = new SearchFileBean(locale, dirName, bf);
					searchFileBean.setFlag(flag);
					fileIndex.put(new BackupFileKey2(bf, appType), searchFileBean);
				}
			}
			if (isWithDateRange)
				break;
		}
		sList.clear();
	}

}
