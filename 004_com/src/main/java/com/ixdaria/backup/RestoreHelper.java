package com.ixdaria.backup;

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
import com.ixdaria.vmhost.BackupTimeList;

/**
 * <b>RestoreHelper</b> lists backup versions and backup records and builds
 * the restore tree used during the restore operation.
 */
public class RestoreHelper
{
    /**
     * Shared message bundle; the stop message below is read from it once, when the class loads.
     */
    private static final ObcRes resources = ObcConfig.getRes();
    /**
     * Number of characters in the "Current" tag that can replace a job ID timestamp at the end of
     * a selection name.
     */
    private static final int currentTagLength = "Current".length();
    /**
     * Every timestamp field in entry and selection names has this fixed width (19 characters). All
     * substring arithmetic below depends on it.
     */
    private static final int timestampLength = "yyyy-MM-dd-HH-mm-ss".length();
    private static final String interruptedMessage = resources.getMessage("USER_INTERRUPTED");

    private static Comparator defaultSorter = new ReverseOrderComparator();
    private static Comparator recordSorter  = new RecordComparator3();
    private static Comparator fileSorter    = new FileNameComparator2();
    private static Comparator dateSorter    = new ReverseStringComparator3();
    private static Comparator pathSorter    = new ReverseStringComparator2();
    private static Comparator listSorter    = new ListOrderComparator();
    private static Comparator timeSlotSorter= new TimeSlotComparator();
    
    /**
     * Each subdirectory of sessionPath whose name parses as a long is a job ID, and it yields one
     * BackupSetInfo. Other names are skipped. The result follows the order listFiles returns,
     * which is not sorted.
     */
    public static final ItemVector listJobVersions(ObcConfig config, String sessionPath)
    {
    	ItemVector result = new ItemVector(100, 100);
        ArrayList sessionInfoList = new ArrayList();
        
        if (config.getSessionInfo() != null)
        {
        	sessionInfoList = config.getSessionInfo().getBackupSetList();
        }
    	
        ArrayList jobIdList = new ArrayList();
        File sessionsFilePath = new File(sessionPath);
        // listFiles returns null when sessionPath is not a readable directory. The loop guard then
        // gives an empty result.
        File[] jobIdentities = sessionsFilePath.listFiles();
        
        // get all the Job Ids that exist under this Session Description folder
        for (int fileCount=0; jobIdentities!=null && fileCount<jobIdentities.length; fileCount++)
        {
        	if (jobIdentities[fileCount].isDirectory())
        	{
        		String jobId = jobIdentities[fileCount].getName();
        		try {
        			// Used only as a numeric check. A NumberFormatException moves the loop to the
        			// next entry.
        			Long.valueOf(jobId);
        		} catch (Exception e) { continue; }
        		jobIdList.add(jobId);
        	}
        }
        
        // retrieve all the sessionInfo that match the jobID
        for (int listCount=0; listCount<jobIdList.size(); listCount++)
        {
        	String jobId = (String)jobIdList.get(listCount);
        	BackupSetInfo sessionInfo = null;
        	
        	for (int count=0; count<sessionInfoList.size(); count++)
        	{
        		BackupSet bs = (BackupSet)sessionInfoList.get(count);
        		if (jobId.equals(bs.getSessionId()))
        		{
        			sessionInfo = new BackupSetInfo(bs.getName3(), sessionsFilePath.getAbsolutePath(), bs.getSessionId(), bs.getBackupType());
        			break;
        		}
        	}
        	
        	if (sessionInfo == null)
        	{
        		try {
        			sessionInfo = BackupMarker.readBackupSetInfo(sessionsFilePath.getParent(), jobId);
        		} catch (Exception e) {
            		sessionInfo = new BackupSetInfo("",sessionsFilePath.getAbsolutePath(), jobId, "FILE");
        		}
        	}
        	
        	result.addItem(sessionInfo);
        }
        
    	return result;
    }
    
    /**
     * Find the backup set info of the given job ID under a base directory.
     * 
     * @param c
     * @param baseDir
     * @param jobID
     * @return BackupSetInfo
     */
    public static final BackupSetInfo findFileEntry(ObcConfig c, String baseDir, String jobID)
    {
        ItemVector versions = listJobVersions(c, baseDir);
        for (int i = 0; i < versions.size(); i ++)
        {
            BackupSetInfo ver = (BackupSetInfo) versions.get(i);
            if (ver.getJobId().equals(jobID))
            {
                // backup set info for selected jobId
                return ver;
            }
        }
        // no matching version found
        return new BackupSetInfo("", baseDir, jobID, "FILE");
    }

   /**
    * List all the backup entries.
    * @param config the backup config
    * @return a collection of entry names
    */
    public static final Collection listBackupEntries(BackupConfig config)
    throws IndexWriteException
    {
        return BackupFileSystem.listFileNamesExcludingCurrent(new File(getBackupFilePath(config)));
    }

    /**
     * @param backupRoot
     * @param path
     * @return
     * @throws IndexWriteException
     */
    public static final Collection listEntriesAt(String backupRoot, String path)
    throws IndexWriteException
    {
        return BackupFileSystem.listEntries(backupRoot, path);
    }

   /**
    * List all the possible restore dates (yyyy-mm-dd)
    * @param config the backup config
    * @return a collection of DateEntry objects containing all the points in time
    * that we can restore.
    */
    public static final StringEntryList listBackupDates(BackupConfig config)
    throws IndexWriteException
    {
        StringEntryList result = new StringEntryList(10, 100);

        Iterator iter = listBackupEntries(config).iterator();

        while (iter.hasNext())
        {
            String entry = (String)iter.next();
            if (DateUtil.parseDate(entry, "yyyy-MM-dd-HH-mm-ss") == null) continue;
            // the entry name is a timestamp
            String text = entry.substring(0, 10);
            // create a new DateEntry object
            DateEntry date = new DateEntry(text);
            // De-duplication relies on DateEntry equality, so two entries from the same day give
            // one date.
            if (!result.contains(date))
            {
                // it doesn't exist already
                result.add(date);
            }
        }

        // no dated entries found, so insert the "Current" folder.
        if (result.size() == 0) result.addEntry("Current");

        Collections.sort(result, dateSorter);
        return result;
    }

   /**
    * List all the possible restore times (hh-mm-ss) for within a specific date (yyyy-mm-dd)
    * At the end of the list there will be an "End of day" time (24-00-00) so that you can restore
    * the LATEST data that have been backup from that day.
    * @param config the backup config
    * @param date the date (yyyy-mm-dd)
    * @return a collection of time slots containing all the points in time
    * that we can restore.
    */
    public static final BackupTimeList listTimeSlots(BackupConfig config, String date)
    throws IndexWriteException
    {
        BackupTimeList result = new BackupTimeList(10, 100);

        // The "Current" folder has no dated entries, so it offers only the end-of-day slot.
        if ("Current".equals(date))
        {
            String text = "24-00-00";
            String desc = date;
            result.addTime(desc, text);
            return result;
        }

        Iterator iter = listBackupEntries(config).iterator();

        while (iter.hasNext())
        {
            String entry = (String)iter.next();
            // Keeps entries for the given day only. Index 11 skips "yyyy-MM-dd-" and leaves
            // "HH-mm-ss".
            if (!entry.startsWith(date)) continue;
            String text = entry.substring(11);
            String desc = date + "-" + text;
            result.addTime(desc, text);
        }

        // add a "end of the day" option.
        String text = "24-00-00";
        String desc = date + "-" + text;
        result.addTime(desc, text);

        Collections.sort(result, timeSlotSorter);
        return result;
    }

   /**
    * Build a complete restore tree from the root of the backup history to the
    * point in time that we want to restore.
    * @param config the backup config
    * @param restoreOptions the restore options used to filter the records
    * @return the RestoreNode that is the root of the tree
    */
    public static final RestoreNode buildRestoreTree(BackupConfig config,RestoreOptions restoreOptions)
    throws IOException, InterruptedException
    {
        FileTable fileTable = RestoreNode.createFileTable(config.getWorkingDir(), new RestoreItem());
        String name = config.getName();
        RestoreNode results = new RestoreNode(fileTable, "ROOT", name);
        results.loadLocalFiles();

        // handle the case where the user hits "stop"
        if (RestoreCommand.isStopRequested())
        {
            throw new InterruptedException(interruptedMessage);
        }

        String startPath = config.getStartPath();

        try
        {
            // With no start path, the tree is built from the included selection names. Otherwise
            // it is walked from the root and filtered by includes and excludes.
            if (startPath == null || "".equals(startPath))
            {
                List itemsToRestore = config.getIncludedItems();

                // restore every selected item
                buildAllTree(config, itemsToRestore, results, restoreOptions);
            }
            else
            {
                // we only restore things that are part of the startPath
                buildPathTree(config, "", config.getIncludedItems(), config.getExcludedItems(), results, restoreOptions);
            }
        }
        finally
        {
            fileTable.close();
        }

        return results;
    }

   /**
    * List all the records for a specific file/path in the backup history.
    * @param config the backup config
    * @param jobID the starting job ID
    * @param name the name on the record to search for
    * @return a collection of BackupFile objects representing the versions
    */
    public static final Collection listAllRecords(BackupConfig config, String jobID, String name)
    throws ConfigException, BackupException, UnsupportedEncodingException
    {
        return listRecords(config, jobID, name, "ALL");
    }

   /**
    * List all the records of a type for a specific file/path in the backup history.
    * @param config the backup config
    * @param jobID the starting job ID
    * @param name the name on the record to search for
    * @return a collection of BackupFile objects representing the versions
    */
    public static final Collection listRecords(BackupConfig config, String jobID, String name, String type)
    throws ConfigException, BackupException, UnsupportedEncodingException
    {
        ArrayList entries = new ArrayList();

        int page = 0;
        int recPerPage = -1;
        fillRecords(config, entries, jobID, name, page, recPerPage, type);

        return entries;
    }

    public static final int fillRecords(BackupConfig config, List entries, String jobID, String name, int page, int recPerPage, String type)
    throws ConfigException, BackupException, UnsupportedEncodingException
    {
        return queryRecords(config, entries, jobID, name, page, recPerPage, type, null);
    }


    public static final int queryRecords(BackupConfig config, List entries, String jobID, String name, int page, int recPerPage, String type, RestoreOptions restoreOptions)
    throws ConfigException, BackupException, UnsupportedEncodingException
    {
        Vector collectionToClear = null;
        Collection results = null;
        int totalCount = 0;
        config.getWorkingDir();
        BackupFile bf = null;
        int baseFileCount = 0;

        // Pages count from 1, and page 0 is treated like page 1. Example: page 3 with 20 per page
        // starts at record 40. A negative page size always starts at 0.
        int offset = (page > 0 ? page-1  : page);
        int recPerPage1 = recPerPage < 0 ? 0 : offset * recPerPage;
        MatchRule mrule = null;
        // Without options, a default rule is built for the query.
        if (restoreOptions != null)
        {
    		mrule = new MatchRule(true, restoreOptions.getFilterPattern(),
    				restoreOptions.getFilterType(), restoreOptions.getFilterMode(), Locale.US, config.getName());

        }
        else
        {
        	mrule = new MatchRule();
        }
        
        if (name == null || "".equals(name))
        {
        	try
	        {
	            TimedCollection tc = BackupFileSystem.queryEntries(new File(config.getBackupDir()).getParent(), 
	            		config.getBackupSetId(), jobID, mrule, recPerPage1, recPerPage, "", type);
	            results = tc.getItems();
	            // The query reports the total record count in the collection's timestamp field.
	            totalCount = (int)tc.getTimestamp(); 
	        }
	        catch (RuntimeException rex)
	        {
	            // Any runtime failure of the query surfaces as a single "not supported" message.
	            throw new RuntimeException(resources.getMessage("BS_BACKUPFILESYSTEM_NOT_SUPPORT"));
	        }
	        catch (Throwable t)
	        {	
	        	t.printStackTrace();  
	        	rethrowQueryFailure(t);
	        }
	        finally
	        {
	            // Caches are cleared after every query, whether it succeeded or not.
	            BackupFileSystem.clearAllCaches();
	        }
        }
        else
        {
        	try
	        {
	            TimedCollection tc = BackupFileSystem.queryNamedEntries(new File(config.getBackupDir()).getParent(), 
	            		config.getBackupSetId(), name, jobID, mrule, recPerPage1, recPerPage, "", type);
	            results = tc.getItems();
	            totalCount = (int)tc.getTimestamp(); 
	        }
	        catch (RuntimeException rex)
	        {
	            throw new RuntimeException(resources.getMessage("BS_BACKUPFILESYSTEM_NOT_SUPPORT"));
	        }
	        catch (Throwable t)
	        {	
	        	t.printStackTrace();  
	        	rethrowQueryFailure(t);
	        }
	        finally
	        {
	            BackupFileSystem.clearAllCaches();
	        }
        }

        Iterator baseFileIter = results.iterator();
        while (baseFileIter.hasNext())
        {
            BackupFile bf2 = (BackupFile)baseFileIter.next();

            // encode the path if necessary
            String filePath = bf2.getPath();
            // Paths that need it are replaced by the Base64 form of their UTF-8 bytes, so later
            // equality checks compare encoded paths.
            if (StringUtil.needsEncoding(filePath))
            {
                filePath = encodeName(filePath);
                bf2.setPath(filePath);
            }

            String creationDate = bf2.getCreationDate();
            if (StringUtil.needsEncoding(creationDate))
            {
                bf2.setCreationDate(creationDate);
            }

            String modifyDate = bf2.getModifyDate();
            if (StringUtil.needsEncoding(modifyDate))
            {
                bf2.setModifyDate(modifyDate);
            }

            String accessDate = bf2.getAccessDate();
            if (StringUtil.needsEncoding(accessDate))
            {
                bf2.setAccessDate(accessDate);
            }

            boolean isDeltaExist = false;
            
            // Records of type "T" (folders) are never checked for deltas, so they are always
            // flagged as without delta.
            if ( ! "T".equals(bf2.getType()) )
	            isDeltaExist = DeltaChecker.hasDelta(new File(config.getBackupDir()).getParent(), config.getBackupSetId(), bf2);

            bf2.setWithoutDelta(!isDeltaExist);

            entries.add(bf2);
        }
        return totalCount;
    }
    
    /**
     * Use the path and backinfo to find the backup file, keep the result in the restore node.
     * Just build up the tree.
     */
    private static final void buildPathTree(BackupConfig config, String parentPath, List includes, List excludes, RestoreNode results, RestoreOptions restoreOptions)
    throws IOException, InterruptedException
    {
        ArrayList versionList = new ArrayList();            
        queryRecords(config, versionList, parentPath, config.getStartPath(), 0, -1, "ALL", restoreOptions);

        for (Iterator iter = versionList.iterator(); iter.hasNext();)
        {
            // handle the case where the user hits "stop"
            if (RestoreCommand.isStopRequested())
            {
                throw new InterruptedException(interruptedMessage);
            }

            BackupFile bFile = (BackupFile)iter.next();

            // if the current file is not in the inclusive list, and its path
            // is not in the inclusive list, then we ignore it.
            // if it is in the excluded list, we ignore it.
            boolean isInclude = isWithinSelection(bFile, includes, excludes);
            boolean isPathInclude = hasSelectedDescendant(bFile, includes, excludes);
            // A record is kept if it is selected itself, or if it is only on the way to a selected
            // or excluded item below it.
            if (!isInclude && !isPathInclude) continue;

            String path = bFile.getPath();

            // create a restore item
            RestoreItem item = new RestoreItem(
                    	bFile.getPath(),
                    	bFile.getFileName(),
                    	bFile.getFileAttributes(),
                    	bFile.getCreationDate(),
                    	bFile.getModifyDate(),
                    	bFile.getAccessDate(),
                    	bFile.getPrimaryTime(),
                    	bFile.getSecondaryTime(),
                    	bFile.getExtraAttributes(),
                    	bFile.getItemClass(),
                    	bFile.getSizeText()==null || "".equals(bFile.getSizeText()) ?0:Long.parseLong(bFile.getSizeText()),
                    	bFile.getType()
                    );

            if (bFile.isDirectory())
            {
                // A directory that is only on the way to a selection gets no item of its own, and
                // its children are added to the current node.
                RestoreNode nested = results;
                // first entry for the directory exists
                if (isInclude)
                {
                    // store the folder name but not a version
                    // so that the folder will be created just incase it is empty.
                    item.setFolder(bFile);
                    results.addChild(item);
                    nested = new RestoreNode(results.getFileTable(), path, bFile.getType());
                }
                // only sub files inside the folder
                // this will also create dirs for all the sub-dirs
                buildPathTree(config, path, includes, excludes, nested, restoreOptions);
            }
            else
            {
                if (isInclude)
                {
                    // A delta alone cannot be restored. If no record with the same path exists
                    // under parentPath, the restore fails with IOException instead of producing a
                    // partial file.
                    if (bFile.isDelta())
                    {
                        // this is a delta, we need to find the base!
                        boolean foundBase = false;
                        Iterator iter2 = listAllRecords(config, parentPath, "").iterator();
                        while (iter2.hasNext())
                        {
                            // handle the case where the user hits "stop"
                            if (RestoreCommand.isStopRequested())
                            {
                                throw new InterruptedException(interruptedMessage);
                            }

                            BackupFile bFile2 = (BackupFile)iter2.next();
                            if (!bFile2.getPath().equals(path)) continue;
                            // we have found a matching entry!
                            item.addVersion(bFile);
                            addDeltaChain(config, bFile, parentPath, item);
                            foundBase = true;
                            break;
                        }

                        if (!foundBase)
                        {
                            throw new IOException("[StartRestore.listPIT]  Cannot find full backup for delta file."
                                                + " [Delta File] Path ='" + bFile.getPath()
                                                + "' Job='"          + bFile.getJobId() + "'"
                                                + " [Full Backup File] Job ='" + bFile.getBaseJobId() + "'"
                                                );
                        }
                    }
                    else
                    {
                        // this is a full, easy
                        item.addVersion(bFile);
                    }

                    // only add to the tree if we have something that we can restore
                    if (item.getRestoreType() != 0)
                        results.addChild(item);
                }
            }
        }
    }

    /**
     * Use a list of file names to build the restore tree.
     * Just build up the tree.
     */
    private static final void buildAllTree(BackupConfig config, List list, RestoreNode results, RestoreOptions restoreOptions)
    throws IOException, InterruptedException
    {
        for (Iterator iter = list.iterator(); iter.hasNext();)
        {
            // handle the case where the user hits "stop"
            if (RestoreCommand.isStopRequested())
            {
                throw new InterruptedException(interruptedMessage);
            }
            String uniqueName = (String)iter.next();

            // the last character is the file type
            String fullType = uniqueName.substring(uniqueName.length()-1);
            String fullName = uniqueName.substring(0, uniqueName.length()-1);
            String prefix   = null;
            String suffix   = null;
            String path     = null;

            if (fullName.endsWith("Current"))
            {
                // For "Current": prefix is the path, "path" holds the backup time, and suffix is
                // the literal job tag.
                prefix = fullName.substring(0, fullName.length() - currentTagLength - timestampLength);
                suffix = "Current";
                path   = fullName.substring(prefix.length(), fullName.length() - currentTagLength);
            }
            else
            {
                // Here "path" holds the backup time and suffix holds the job ID timestamp.
                prefix = fullName.substring(0, fullName.length()-timestampLength-timestampLength);
                suffix = fullName.substring(fullName.length()-timestampLength);
                path   = fullName.substring(prefix.length(), fullName.length()-timestampLength);
            }

            String startPath = FileUtil.getParentPath(prefix);
            ArrayList ver = new ArrayList();
            // Records are looked up in the parent folder of the selected path and must match the
            // type, path, backup time and job ID all at once.
            queryRecords(config, ver, startPath, "", 0, -1, "ALL", restoreOptions);
            Iterator iter2 = ver.iterator();
            while (iter2.hasNext())
            {
                // handle the case where the user hits "stop"
                if (RestoreCommand.isStopRequested())
                {
                    throw new InterruptedException(interruptedMessage);
                }
                BackupFile bFile = (BackupFile)iter2.next();
                // make sure we have the right file
                if (!bFile.getType().equals(fullType)) continue;
                if (!bFile.getPath().equals(prefix)) continue;
                if (!path.equals(bFile.getBackupTime())) continue;
                if (!suffix.equals(bFile.getJobId())) continue;
                
                // create a restore item
                RestoreItem item = new RestoreItem(
                        	bFile.getPath(),
                        	bFile.getFileName(),
                        	bFile.getFileAttributes(),
                        	bFile.getCreationDate(),
                        	bFile.getModifyDate(),
                        	bFile.getAccessDate(),
                        	bFile.getPrimaryTime(),
                        	bFile.getSecondaryTime(),
                        	bFile.getExtraAttributes(),
                        	bFile.getItemClass(),
                        	bFile.getSizeText()==null || "".equals(bFile.getSizeText()) ?0:Long.parseLong(bFile.getSizeText()),
                        	bFile.getType()
                        );

                if ("T".equals(bFile.getType()))
                {
                    // store the folder name but not a version
                    // so that the folder will be created just incase it is empty.
                    item.setFolder(bFile);
                    results.addChild(item);
                    // this is a folder, so, have new nested desc
                    RestoreNode nested = new RestoreNode(results.getFileTable(), bFile.getPath(), bFile.getType());
                    // this will also create dirs for all the sub-dirs
                    buildAllTree(config, list, nested, restoreOptions);
                }
                else if (bFile.isDelta())
                {
                    // this is a delta, we need to find the base!
                    boolean foundBase = false;
                    item.addVersion(bFile);
                    addDeltaChain(config, bFile, bFile.getParentPath(), item);
                    foundBase = true;

                    if (!foundBase)
                    {
                        throw new IOException("[StartRestore.listALL]  Cannot find full backup for delta file."
                                + " [Delta File] Path ='" + bFile.getPath()
                                + "' Job='"          + bFile.getJobId() + "'"
                                + " [Full Backup File] Job ='" + bFile.getBaseJobId() + "'"
                                );
                    }

                    // only add to the tree if we have something that we can restore
                    if (item.getRestoreType() != 0)
                        results.addChild(item);
                }
                else
                {
                    // this is a full, easy
                    // just add the full
                    item.addVersion(bFile);

                    // only add to the tree if we have something that we can restore
                    if (item.getRestoreType() != 0)
                        results.addChild(item);
                }
            }
        }
    }

    /**
     * @return <code>true</code> if this path is in the inclusive list
     * and is not in the exclusive list
     */
    private static final boolean isWithinSelection(BackupFile bFile, List includes, List excludes)
    {
        boolean result = false;
        String path = bFile.getPath();
        String topPath = "";
        // check inclusive
        for (int i=0; i<includes.size(); i++)
        {
            String incl = (String)includes.get(i);
            if (incl.length() > 0)
                incl = incl.substring(0, incl.length() -1);
            if (incl.endsWith("Current"))
            {
                incl = incl.substring(0, incl.length() - currentTagLength);
            }
            else if (incl.length() >= timestampLength)
            {
                incl = incl.substring(0, incl.length() - timestampLength);
            }
            if (incl.length() >= timestampLength)
            {
                incl = incl.substring(0, incl.length() - timestampLength);
            }
            // An include that strips to an empty path selects everything, and excludes are then
            // not consulted.
            if ("".equals(incl))
            {
                // must implicitly include!
                return true;
            }
            // startsWith is only a quick filter. The parent walk below makes "/a/b" match "/a/b/c"
            // but not "/a/bc".
            if (!path.startsWith(incl))
            {
                // not possible to match
                continue;
            }

            if (path.length() < incl.length())
            {
                // not possible to match
                continue;
            }

            // A shallower include cannot override a deeper one that already matched.
            if (topPath.length() >= incl.length())
            {
                // this is possible to match - but something else has
                // priority over this item
                continue;
            }

            String str = path;
            while (str != null)
            {
                if (str.equals(incl))
                {
                    // possible to match - override to include
                    topPath = incl;
                    result = true;
                    break;
                }

                str = FileUtil.getParentPath(str);
            }
        }

        // check exclusive
        for (int i=0; i<excludes.size(); i++)
        {
            String excl = (String)excludes.get(i);
            if (excl.length() > 0)
                excl = excl.substring(0, excl.length() -1);
            if (excl.endsWith("Current"))
            {
                excl = excl.substring(0, excl.length() - currentTagLength);
            }
            else if (excl.length() >= timestampLength)
            {
                excl = excl.substring(0, excl.length() - timestampLength);
            }
            if (excl.length() >= timestampLength)
            {
                excl = excl.substring(0, excl.length() - timestampLength);
            }
            if (!path.startsWith(excl))
            {
                // not possible to match
                continue;
            }

            if (path.length() < excl.length())
            {
                // not possible to match
                continue;
            }

            // An exclude only wins if it is deeper than the include that matched. An exclude of
            // the same depth is ignored.
            if (topPath.length() >= excl.length())
            {
                // this is possible to match - but something else has
                // priority over this item
                continue;
            }

            String str = path;
            while (str != null)
            {
                if (str.equals(excl))
                {
                    // possible to match - override to exclude
                    topPath = excl;
                    result = false;
                    break;
                }

                str = FileUtil.getParentPath(str);
            }
        }

        return result;
    }

    /**
     * @return <code>true</code> if an included or excluded path lies
     * below the path of this file
     */
    private static final boolean hasSelectedDescendant(BackupFile bFile, List includes, List excludes)
    {
        String path = bFile.getPath();
        // check inclusive
        for (int i=0; i<includes.size(); i++)
        {
            String incl = (String)includes.get(i);
            if (incl.length() > 0)
                incl = incl.substring(0, incl.length() -1);
            if (incl.endsWith("Current"))
            {
                incl = incl.substring(0, incl.length() - currentTagLength);
            }
            else if (incl.length() >= timestampLength)
            {
                incl = incl.substring(0, incl.length() - timestampLength);
            }
            if (incl.length() >= timestampLength)
            {
                incl = incl.substring(0, incl.length() - timestampLength);
            }
            if (!incl.startsWith(path))
            {
                // not possible to match
                continue;
            }

            // Equal length means the selection is the file itself, not a descendant.
            if (incl.length() <= path.length())
            {
                // not a nested item... just the file itself
                continue;
            }

            String str = incl;
            while (str != null)
            {
                if (str.equals(path))
                {
                    // found a descendant
                    return true;
                }

                str = FileUtil.getParentPath(str);
            }
        }

        // check exclusive
        for (int i=0; i<excludes.size(); i++)
        {
            String excl = (String)excludes.get(i);
            if (excl.length() > 0)
                excl = excl.substring(0, excl.length() -1);
            if (excl.endsWith("Current"))
            {
                excl = excl.substring(0, excl.length() - currentTagLength);
            }
            else if (excl.length() >= timestampLength)
            {
                excl = excl.substring(0, excl.length() - timestampLength);
            }
            if (excl.length() >= timestampLength)
            {
                excl = excl.substring(0, excl.length() - timestampLength);
            }
            if (!excl.startsWith(path))
            {
                // not possible to match
                continue;
            }

            if (excl.length() <= path.length())
            {
                // not a nested item... just the file itself
                continue;
            }

            String str = excl;
            while (str != null)
            {
                if (str.equals(path))
                {
                    // found a descendant
                    return true;
                }

                str = FileUtil.getParentPath(str);
            }
        }

        return false;
    }

    private static final String getBackupRoot(BackupConfig config)
    {
        return config.getBackupDir();
    }

    /**
     * Result is backupDir + separator + backupSetId.
     */
    private static final String getBackupFilePath(BackupConfig config)
    {
        return getBackupRoot(config) + File.separator + config.getBackupSetId();
    }

    private static final void addDeltaChain(BackupConfig config, BackupFile bFile, String parentPath, RestoreItem item)
    throws ConfigException, BackupException, UnsupportedEncodingException
    {
        Iterator iter2 = listRecords(config, parentPath, bFile.getBaseJobId(), "ALL").iterator();
        while (iter2.hasNext())
        {
            BackupFile bFile2 = (BackupFile)iter2.next();
            if (!bFile2.getPath().equals(bFile.getPath())) continue;
            // we have found a matching entry!
            item.addVersion(bFile2);

            if (bFile2.isFull())
            {
                // what we have found here is a full backup record
                // there is no need to search for further records
                break;
            }

            addDeltaChain(config, bFile2, parentPath, item);
        }
    }

    /**
     * List the latest records in the history for a given backup job (and time).
     * @param store the backup store
     * @param time the latest time of this backup session
     * @param jobID the backup job
     * @return a collection of BackupFile
     */
    public static final Collection listLatestRecords(BackupStore store, String time, String jobID)
    throws BackupException, ConfigException
    {
        Vector files = new Vector(10, 100);

        // for a given job, we want to HIDE all the entries
        // that belong to that job that is NEWER than the given time

        ArrayList filterList = new ArrayList(512);
        ArrayList stampList  = new ArrayList(128);

        // The cursor is closed even if reading or a lookup fails.
        BackupFileCursor entries = store.openCursor(time, jobID);
        try
        {
            while (entries != null && entries.hasNext())
            {
                BackupFile entry= (BackupFile)entries.next();

                if (entry.isDeleted()) continue;

                // in the specified job, we must hide the files that
                // belong to a job that was run AFTER this point in time.
                String jid = entry.getJobId();
                // Job IDs are compared as strings, which orders them correctly only while they
                // share the same fixed-width timestamp format.
                if (jid.compareTo(time) > 0) continue;
                if (!jid.equals(time) && jid.compareTo(time) > 0) continue;

                entry.getVersionKey();

                if (entry.isVersioned())
                {
                    if (entry.isDelta())
                    {
                        // A delta takes the size and file time of the full record at the same
                        // path, so it displays like the complete file.
                        BackupFile fullEntry = store.findEntry(time, entry.getPath(), "F", "");
                        if (fullEntry != null)
                        {
                            // "fake" the size and file time!
                            entry.setFileSize(fullEntry.getFileSize());
                            entry.setFileTime(fullEntry.getFileTime());
                        }
                    }
                    filterList.add(entry);
                }
                else
                {
                    stampList.add(entry);
                }
            }
        }
        finally
        {
            if (entries != null) entries.close();
        }

        // Sort, we have to do a final sort!
        Collections.sort(filterList, recordSorter);
        Collections.sort(stampList, fileSorter);

        // keep only the last record for each key
        HashMap filterStorage = new HashMap(filterList.size());
        HashMap stampStorage  = new HashMap(stampList.size());

        for(Iterator it = stampList.iterator(); it.hasNext(); )
        {
            BackupFile bFile = (BackupFile)it.next();
            stampStorage.put(bFile.getPath(), bFile);
        }
        // add the STAMPED objects to the return list
        files.addAll(stampStorage.values());
        stampList.clear();
        stampStorage.clear();
        for (Iterator it = filterList.iterator(); it.hasNext();)
        {
            BackupFile bFile = (BackupFile)it.next();

            // skip records backed up after the selected time
            if (bFile.getBackupTime().compareTo(time) <= 0)
            {
                filterStorage.put(bFile.getVersionKey(), bFile);
            }
        }
        // add the FULL+DELTA objects to the return list
        files.addAll(filterStorage.values());
        // HashMap iteration order is arbitrary, so the combined list is sorted again.
        Collections.sort(files, listSorter);

        filterList.clear();
        filterStorage.clear();

        return files;
    }

    public static final String getVersionFilesDir(ObcConfig config, BackupSet set)
    {
        String backupSetPath = set.getBackupSetDirectory(config);
        // Version files live in a "files" folder inside the backup set directory.
        return backupSetPath + File.separator + "files";
    }

    private static void rethrowQueryFailure(Throwable t)
    throws ConfigException, BackupException, UnsupportedEncodingException
    {
        if (t instanceof ConfigException) throw (ConfigException)t;
        if (t instanceof BackupException) throw (BackupException)t;
        if (t instanceof UnsupportedEncodingException) throw (UnsupportedEncodingException)t;
        if (t instanceof Error) throw (Error)t;
        throw new RuntimeException(t);
    }

    private static final String encodeName(String path)
    throws UnsupportedEncodingException
    {
        // A null path encodes to an empty string instead of failing.
        if (path == null) return "";
        return Base64Codec.encode(path.getBytes("UTF8"));
    }
}
