package com.ixdaria.encryptedio;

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

/**
 * Searches the files of a backup set by name pattern.
 */
public class BackupFileSearcher implements BackupEventSource
{
	private static final String searchInfoProperty = System.getProperty("com.ixdaria.afc.bfs.BackupFileSearcher.info");
	/**
	 * Debug output is on only when this system property equals "true", ignoring case; an unset
	 * property leaves it off.
	 */
	private static final boolean debugEnabled = "true".equalsIgnoreCase(searchInfoProperty);
	/**
	 * Character 31, the unit separator that toDisplayPath turns into a backslash.
	 */
	private static final String separator = new Character((char) 31).toString();
	
	//fields
	private int searchMode = 1;
	private String matchType = "contains";
	private String dirMode = "toFileDir";
	private String backupSetId;
	private String sourcePath;
	private String rootPath;
	private String targetPath;
	private String backupSetName;
	private String searchPattern;
	private String jobFilter;
	private String currentJobName;
	private String backupType = "";
	
	private String backupJobId;
	private EventHandler progressListener;
	private ArrayList filters;
	private RecordStore dirResults;
	private RecordStore fileResults;
	private AccessManager accessManager;

	//setup
	public BackupFileSearcher(AccessManager accessManager, 
									  String backupSetId, 
									  String sourcePath,
									  String rootPath, 
									  String backupJobId,
									  EventHandler progressListener,
									  String targetPath,
									  String backupSetName,
									  String searchPattern,
									  String matchType,
									  String dirMode,
									  int searchMode,
									  String jobFilter,
									  ArrayList filters,
									  RecordStore fileResults,
									  RecordStore dirResults,
									  String backupType,
									  String currentJobName)
	{
		
		this.accessManager = accessManager;
		this.backupSetId = backupSetId;
		this.sourcePath = sourcePath;
		this.rootPath = rootPath;
		this.backupJobId = backupJobId;
		this.progressListener = progressListener;
		this.targetPath = targetPath;
		this.backupSetName = backupSetName;
		this.searchPattern = searchPattern;
		this.matchType = matchType;
		this.dirMode = dirMode;
		this.searchMode = searchMode;
		this.jobFilter = jobFilter;
		this.filters = filters;
		this.fileResults = fileResults;
		this.dirResults = dirResults;
		this.currentJobName = currentJobName;
		this.backupType = backupType;
	}

	public String getSourcePath()
	{
		return sourcePath;
	}
	
	//search methods
	private String getLastFilterValue()
	{
		//validate args
		if(filters.size() == 0) return "";

		//do it
		ArrayList filtersCopy = new ArrayList(filters);
		// Only the last filter's path is used as the prefix. With no filters the empty string
		// turns prefix filtering off in searchLevel.
		return ((SearchFilter)filtersCopy.get(filtersCopy.size() - 1)).getPath();
	}
	
	/**
	 * To normalize the search pattern by removing the leading and/or trailing "*".
	 * 
	 * @param sFilePattern the file name pattern string to be searched
	 * @param matchType the type of pattern string using for the searching, 
	 * in case sensitive, ignore case, beginning with and ending with match
	 *   
	 * @return a normalized search pattern string
	 */
	private String normalizePattern(String sFilePattern, String matchType)
	{
		//validate args
		if(sFilePattern.length() <= 0) return new String("");
		
		//do it
		if("contains".equals(matchType) || "containsMatchCase".equals(matchType))	//if this is "contains" or "containsMatchCase" search, must remove both the "*" of the beginning and the end of the pattern string 
		{
			// Only one "*" is stripped from each end, so "**a*" becomes "*a". An empty pattern has
			// already returned, which keeps charAt(0) in range.
			if(sFilePattern.charAt(0) == '*')
			{
				sFilePattern = sFilePattern.substring(1);	//remove the "*" from the very beginning of the search pattern string
			}

			// The length check covers a pattern of just "*", which is empty after the first strip.
			if(sFilePattern.length() > 0 && sFilePattern.charAt(sFilePattern.length()-1) == '*')
			{
				sFilePattern = sFilePattern.substring(0, sFilePattern.length()-1);	//remove the "*" from the very end of the search pattern string
			}
		}
		else if("endWith".equals(matchType) || "endWithMatchCase".equals(matchType))	//if this is "endWith" search, must remove the "*" from the beginning of the pattern string
		{
			if(sFilePattern.charAt(0) == '*')
			{
				sFilePattern = sFilePattern.substring(1);	//remove the "*" from the very beginning of the search pattern string
			}
		}
		else if("startWith".equals(matchType) || "startWithMatchCase".equals(matchType))	//if this is "startWith" search, must remove the "*" from the end of the pattern string
		{
			// Example: "abc*" becomes "abc", and "*" becomes an empty pattern, which then matches
			// every name.
			if(sFilePattern.charAt(sFilePattern.length()-1) == '*')
			{
				sFilePattern = sFilePattern.substring(0, sFilePattern.length()-1);	//remove the "*" from the very end of the search pattern string
			}
		}

		// Exact modes and any other match type keep the pattern unchanged.
		return sFilePattern;
	}
	
	/**
	 * To check for match file name
	 * 
	 * @param sFilePath the file name/folder name to be checked
	 * @param sPattern the pattern string of the searching
	 * @param searchType the type of pattern string using for the searching, 
	 * in case sensitive, ignore case, beginning with and ending with match
	 * 
	 * @return true if the name matches the pattern
	 */
	private boolean matches(String sFilePath, 
                          String sPattern, 
                          String searchType, 
                          Locale locale)
	{
		// The modes without MatchCase lowercase both strings with the given locale. An unknown
		// search type never matches. An empty pattern matches every name in the contains,
		// startWith and endWith modes.
		if("exact".equals(searchType))
		{
			if(sFilePath.toLowerCase(locale).equals(sPattern.toLowerCase(locale)))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else if("exactMatchCase".equals(searchType))
		{
			if(sFilePath.equals(sPattern))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else if("contains".equals(searchType))
		{
			if(sFilePath.toLowerCase(locale).indexOf(sPattern.toLowerCase(locale)) > -1)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else if("containsMatchCase".equals(searchType))
		{
			if(sFilePath.indexOf(sPattern) > -1)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else if("startWith".equals(searchType))
		{
			if(sFilePath.toLowerCase(locale).startsWith(sPattern.toLowerCase(locale)))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else if("startWithMatchCase".equals(searchType))
		{
			if(sFilePath.startsWith(sPattern))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else if("endWith".equals(searchType))
		{
			if(sFilePath.toLowerCase(locale).endsWith(sPattern.toLowerCase(locale)))
			{
				return true;
			}
			else	
			{
				return false;
			}
		}
		else if("endWithMatchCase".equals(searchType))
		{
			if(sFilePath.endsWith(sPattern))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
				
		return false;
	}
	
	public boolean search(Locale locale)
		throws BfsException, ConfigException, InterruptedException
	{
		//setup
		BackupFileSystem2 bfs = accessManager.getBFS(backupSetId, sourcePath, rootPath, backupJobId, progressListener);
		
		// The file system is released in the finally block on every exit, including the early
		// return for an empty target path and any exception from searchLevel.
		try
		{
			//vars
			String prefixPath  = getLastFilterValue();
			String searchPatt = normalizePattern(searchPattern, matchType);
		
			if(searchMode == 1) //jobs
			{
				String maxJobName = jobFilter;
				
				// An empty job filter is treated as "Current".
				if("".equals(maxJobName)) maxJobName = "Current";
				Collection jobNames = bfs.getJobNames();
				// getJobNames must return a List, since it is sorted in place; the order
				// jobNameComparator gives decides where the loop below stops.
				Collections.sort((List) jobNames, jobNameComparator);
				
				for(Iterator jIter=jobNames.iterator(); jIter.hasNext(); ) 
				{
					String jobName = (jIter.next()).toString();
				
					// Jobs are searched while they are "Current" or sort after the filter as
					// strings; the first other job ends the loop.
					if("Current".equals(jobName) || jobName.compareTo(maxJobName) > 0) 
					{
	   					BackupFileIterator2 bfi = bfs.getJobIterator(jobName);
						// Argument order: the job filter becomes searchLevel's cutoff, and the job
						// name becomes its rootPath, which is passed to getDirIterator.
						searchLevel(bfi, searchPatt, maxJobName, jobName, locale, prefixPath, bfs);
					}
					else
					{
						//stop at the first other job not after the job filter
						break;
					}
				}
			}
			else if(searchMode == 3) //single job
			{
				// A null or empty target path searches nothing and still returns true.
				if(targetPath != null && targetPath.length() != 0)
				{
					BackupFileIterator2 itr = bfs.getJobIterator(targetPath);
					// An empty cutoff turns off searchLevel's per-job skipping and its rule of
					// storing only the first entry.
					searchLevel(itr, searchPatt, "", targetPath, locale, prefixPath, bfs);
				}
				else return true;
			}
			else if(searchMode == 2) //entire backups set
			{
				Collection jobNames = bfs.getJobNames();
				Collections.sort((List) jobNames, jobNameComparator);
				for(Iterator jIter=jobNames.iterator(); jIter.hasNext(); ) 
				{
					String jobName = (String)jIter.next();
					BackupFileIterator2 bfi = bfs.getJobIterator(jobName);
					searchLevel(bfi, searchPatt, "", jobName, locale, prefixPath, bfs);
				}
			}
		}
		finally
		{
			accessManager.releaseBFS(bfs);
		}
		
		// Always true; failures surface only as exceptions. A search mode other than 1, 2 or 3
		// searches nothing.
		return true;
	}
		
	private void searchLevel(BackupFileIterator2 bfi,
									 String searchStr,
									 String jobName,
									 String rootPath,
									 Locale locale,
									 String prefixPath,
									 BackupFileSystem2 bfs) 
	{
		//validate args
		if (bfi == null) return;
		
		//do it
		BackupFileList dirList = new BackupFileList(fileListOrder);
		// Consecutive matches with the same name are collected in dirList. They are written to the
		// results together when a different name matches or the level ends. Both variables are
		// local, so groups never span directory levels.
		String lastMatchPath = "";
		
		while(bfi.hasNext()) 
		{
			//setup
			FileEntry entry = (FileEntry) bfi.next();
			if(entry == null) continue;

			// entryIsDir means the entry is not matched itself but is still descended into if it
			// is a directory.
			boolean entryIsDir = false;

			if("toFile".equals(dirMode) && entry.isDir())
			{
				entryIsDir = true; //we want file search not directory search
			}
			// In toDir mode files are dropped before any other check.
			if("toDir".equals(dirMode) && entry.isFile())
			{
				continue; //we want directory
			}
			
			// Entries skipped here, directories included, are not descended into.
			if(entry.isChecksumPairFile() || !entry.isCompleted()) continue;

			if(!entry.shouldBeListed()) continue;

			if(!"".equals(prefixPath))
			{
				//normalize
				char tgtPathSep = FileOps.getSeparator(prefixPath);

				String filterPath = prefixPath;
				// A separator is appended to both paths so that prefix C:\data does not accept
				// C:\database: "c:\database\y\" does not contain "c:\data\".
				if(filterPath.length() == 0 || filterPath.charAt(filterPath.length() - 1) != tgtPathSep)
				{
					filterPath += tgtPathSep;
				}

				char entrySep;
				entrySep = FileOps.getSeparator(entry.getFullPath());
				if (entry.getFullPath().indexOf(entrySep) < 0)
				{
					//entry.fullPath may not contains any valid dir/file separator
					//e.g. "jdk1.5.0_07_part1"
					entrySep = tgtPathSep;
				}

				String entryPathCheck = entry.getFullPath();
				if (entryPathCheck.length() == 0 || entryPathCheck.charAt(entryPathCheck.length() - 1) != entrySep)
				{
					entryPathCheck += entrySep;
				}

				// Backslash paths are compared in lower case.
				if(entrySep == '\\')
				{
					entryPathCheck = entryPathCheck.toLowerCase();
					filterPath = filterPath.toLowerCase();
				}

				if(entry.isDir())
				{
					// A directory no longer than the prefix is treated as an ancestor. It is kept
					// only if its path plus separator occurs in the filter path, and it is then
					// walked but not reported. Example: prefix C:\data\sub keeps C:\data.
					if(entry.getFullPath().length() <= prefixPath.length())
					{
						entryIsDir = true; //we want directory
						if(filterPath.indexOf(entryPathCheck) == -1)
						{
							continue;
						}
					}
					else
					{
						if(entryPathCheck.indexOf(filterPath) == -1)
						{
							continue;
						}
					}
				}
				else
				{
					if(entryPathCheck.indexOf(filterPath) == -1)
					{
						continue;
					}
				}
			}
			
			//do it
			if(!entryIsDir)
			{
				boolean match = false; 
				if("toFile".equals(dirMode))
				{
					if(entry.isFile() && matches(entry.getName(), searchStr, matchType, locale))
					{
						match = true;
					}
				}
				else if("toDir".equals(dirMode))
				{
					if(entry.isDir())
					{
						if(prefixPath.equals(entry.getFullPath())) continue;
						if(matches(entry.getName(), searchStr, matchType, locale)) 
						{
							match = true;
						}
					}
				}
				else if("toFileDir".equals(dirMode))
				{
					if(entry.isFile() && matches(entry.getName(), searchStr, matchType, locale))
					{
						match = true;
					}
					if(entry.isDir() )
					{
						if(prefixPath.equals(entry.getFullPath())) continue;
						if(matches(entry.getName(), searchStr, matchType, locale)) 
						{
							match = true;
						}
					}
				}
				
				
				if(match)
				{
					String matchName = entry.getName();	//for cases like MAPI data source
					// MAPI directories are grouped and reported by their display path.
					if(entry.isDir() && "Microsoft Exchange Mail (MAPI)".equals(backupType)) matchName = toDisplayPath(entry);

					if(matchName == null || matchName.length() == 0)
					{
						// An entry without a name falls back to its full path.
						matchName = entry.getFullPath();
					}

					if(!matchName.equals(lastMatchPath)) 
					{
						// for each unique path
						boolean first = true;
						for(Iterator it = dirList.iterator(); it.hasNext();) 
						{
							FileEntry dirEntry = (FileEntry) it.next();
							boolean notFirstMatch = false;
		
							// The first entry of a group is stored with setFirst(false) and every
							// later one with setFirst(true). The flag advances even for entries
							// the job cutoff skips.
							if(first) 
							{
								first = false;
							} else 
							{
								notFirstMatch = true;
							}									
							
							boolean hasMaxJob = jobName.length() > 0;
							if(hasMaxJob) 
							{
								String dirBackupJob = dirEntry.getBackupJob();
								// With a cutoff, versions from jobs that sort after it, other than
								// Current, are skipped, and only the first remaining entry is
								// stored.
								if(dirBackupJob.compareTo(jobName) > 0 && !dirBackupJob.equals("Current")) 
								{
									continue;
								}
							}
							
							if(dirEntry.isDir())
							{
								if(this.dirResults != null)
								{
									SearchDirBean dirBean = new SearchDirBean(dirEntry);
									dirBean.setFirst(notFirstMatch);
									SearchKey searchKey = new SearchKey(dirEntry, this.backupType);
									// The first directory stored under a key is kept. A duplicate
									// only prints the stored keys when debugging is on. Plain
									// directories share one key per path, as built in SearchKey.
									if(!this.dirResults.containsKey(searchKey))
									{
										this.dirResults.put(searchKey, dirBean);
									}
									else
									{
										if(debugEnabled) 
										{
											System.out.println("To add backup file: key = " + searchKey.getKey() + ", in job = " + dirEntry.getInBackupJob() + ", backup by job = " + dirEntry.getBackupJob() + ", full path = " + dirEntry.getFullPath());
											Iterator iterator = this.dirResults.iterator();
											while(iterator.hasNext())
											{
												dirBean = (SearchDirBean)iterator.next();
												FileEntry sameDir = dirBean.getFile();
												SearchKey key = new SearchKey(sameDir, this.backupType);
												System.out.println("Search File Key :" + key.getKey());
											}
										}
									}
								}
							}
							else
							{
								if(this.fileResults != null)
								{
									SearchFileBean fileBean = new SearchFileBean(locale, this.backupSetName, dirEntry);
									fileBean.setFirst(notFirstMatch);
									// File results are put without a containsKey check.
									this.fileResults.put(new SearchKey(dirEntry, this.backupType), fileBean);
								}
							}
							
							if(hasMaxJob) break; // only first element	
						}
						// The current entry starts the next group.
						dirList.clear();
						dirList.add(entry);
					} else 
					{
						// for the same file, we add it to dirList
						dirList.add(entry);
					}
					// Non-matching entries do not reset lastMatchPath, so they do not split a
					// group.
					lastMatchPath = matchName;
				}							
			}
			
			if(entry.isDir()) 
			{
				// Every directory that passed the filters is searched recursively, whether or not
				// it matched, under the job's root.
				BackupFileIterator2 subBfi = bfs.getDirIterator(rootPath, entry.getFullPath());
				searchLevel(subBfi, searchStr, jobName, rootPath, locale, prefixPath, bfs);
			}
		}
		// add the remaining entries of the last match
		
		boolean first = true;
		// Flushes the last group with the same rules as the loop above.
		for(Iterator it = dirList.iterator(); it.hasNext();) 
		{
			FileEntry dirEntry = (FileEntry) it.next();
			boolean notFirstMatch = false;
			
			if(first)
			{
				first = false;
			} else 
			{
				notFirstMatch = true;
			}									
			
			boolean hasMaxJob = jobName.length() > 0;
			if(hasMaxJob) 
			{
				String dirBackupJob = dirEntry.getBackupJob();
				if(dirBackupJob.compareTo(jobName) > 0 && !dirBackupJob.equals("Current")) 
				{
					continue;
				}
			}
			
			if(dirEntry.isDir())
			{
				if(this.dirResults != null)
				{
					SearchDirBean dirBean = new SearchDirBean(dirEntry);
					dirBean.setFirst(notFirstMatch);
					SearchKey searchKey = new SearchKey(dirEntry, this.backupType);
					if(!this.dirResults.containsKey(searchKey))
					{
						this.dirResults.put(searchKey, dirBean);
					}
					else
					{
						if(debugEnabled) 
						{
							System.out.println("To add backup file: key = " + searchKey.getKey() + ", in job = " + dirEntry.getInBackupJob() + ", backup by job = " + dirEntry.getBackupJob() + ", full path = " + dirEntry.getFullPath());
							Iterator iterator = this.dirResults.iterator();
							while(iterator.hasNext())
							{
								dirBean = (SearchDirBean)iterator.next();
								FileEntry sameDir = dirBean.getFile();
								SearchKey key = new SearchKey(sameDir, this.backupType);
								System.out.println("Search File Key :" + key.getKey());
							}
						}
					}
				}
			}
			else
			{
				if(this.fileResults != null)
				{
					SearchFileBean fileBean = new SearchFileBean(locale, this.backupSetName, dirEntry);
					fileBean.setFirst(notFirstMatch);
					this.fileResults.put(new SearchKey(dirEntry, this.backupType), fileBean);
				}
			}
			
			if(hasMaxJob) break; // only first element	
		}
		dirList.clear();
	}

	static String toDisplayPath(FileEntry fileEntry)
	{
		String fullPath = fileEntry.getFullPath();
	
		// USER_TYPE entries use the display name, or the MAPINodes display path when that is
		// empty. A null or empty convertPath result keeps the unconverted path.
		if("USER_TYPE".equals(fileEntry.getExtType()))
		{
			fullPath = fileEntry.getDisplayName();
			if(fullPath == null || fullPath.length() == 0) 
			{
				fullPath = MAPINodes.getDisplayPath(fileEntry.getFullPath()); 
			}
		}
				
		String outString = FileOps.convertPath(fullPath);
		if(outString == null || "".equals(outString))
		{
			outString = fullPath;
		}
		
		// replace unit seperator occurrence with \
		return StringUtil.replace(outString, separator, "\\");
	}
}
