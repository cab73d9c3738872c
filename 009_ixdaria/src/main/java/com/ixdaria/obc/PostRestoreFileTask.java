/*
 * Runs after files are restored to reapply recorded permission or resource data and, when a file
 * map is given, to delete entries under the target after user confirmation. matches ties the task
 * to restore tasks whose paths lie under rootPath. run applies permissions only in apply mode or
 * online, then walks the file map, deleting files directly and folders children-first. Every
 * deletion goes through confirmDeleteForSync, whose remembered answers are stored in the shared
 * RestoreContext and so carry over to later calls. Permission data is a tagged string; its
 * three-letter OS tag selects the WIN, LIN or MAC branch of applyPermissions.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.util.DependentTask;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.ReservedPaths;
import com.ixdaria.afc.util.MacUtil;
import com.ixdaria.afc.util.Task;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.afc.util.UtilException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

public class PostRestoreFileTask implements DependentTask, PostRestoreTask
{
	protected final RestoreContext context;
	protected RestoreJob restoreJob;
	/**
	 * Path that matches compares source tasks against and getPath reports.
	 */
	protected String rootPath;
	/**
	 * Restored file or folder whose permissions are set and under which file-map key names are
	 * resolved.
	 */
	protected File targetFile;

	/**
	 * Throwable caught by run, kept here instead of being rethrown.
	 */
	private Throwable error;
    /**
     * Entries whose names are resolved under targetFile for sync deletion; null skips that step
     * entirely.
     */
    private FileMap fileMap;

	public PostRestoreFileTask(RestoreContext context, RestoreJob restoreJob, String rootPath, File targetFile, FileMap fileMap)
	{
		this.context = context;
		this.restoreJob = restoreJob;
		this.rootPath = rootPath;
		this.targetFile = targetFile;
		this.fileMap = fileMap;
	}

	/**
	 * Returns true only when the target type is not the mail type, the job is a complete file set,
	 * the storage and mode checks pass, and the first entry is restorable by the OS environment.
	 * Only entry 0 is checked, and an empty entry list yields false.
	 */
	public static boolean isPostRestoreEligible(RestoreContext context, RestoreJob restoreJob)
	{
	    if ("Microsoft Exchange Mail (MAPI)".equals(context.target.getTypeName()) || !restoreJob.isFileSet())
	    {
	       return false;
	  	}
	  	else if(restoreJob.isIncomplete())
	  	{
	  		return false;
	  	}
		else if ("FILE".equals(context.os.getStorage().getTypeName()) && !AppFlags.applyMode && !context.online && !context.localOnly)	   {
	        return false;
		}
		else	    {
	        ArrayList entries = restoreJob.getEntries();
	        if (!entries.isEmpty())		        {
		        BackupFileEntry entry =(BackupFileEntry)entries.get(0);

		        if(!context.os.isRestorable(entry))		        	
		        {
		        	return false;
		        }	        
		        return true;
	        }
	        
	        return false;
	    }
	}

	public boolean matches(Task source)
	{
	    if (!(source instanceof FileRestoreTask ||
	          source instanceof PostRestoreFileTask ||
	          source instanceof FolderRestoreTask))
	        return false;
	    String targetPath = ((DependentTask)source).getPath();
	    // A single-file job matches only the task for exactly rootPath.
	    if (restoreJob.isSingleFile())
	        return rootPath.equals(targetPath);
	    else
	    {
	        // Walks up from the source's parent. With rootPath "/data", "/data/a/b.txt" climbs to
	        // "/data/a" and then "/data" and matches, while "/other/x" fails at "/other". The
	        // source's own path is never compared here, so a task for "/data" itself does not
	        // match in this branch.
	        String cwd = FileOps.getParent(targetPath);
	        while (cwd != null)
	        {
	            if (cwd.equals(rootPath))
	                return true;
	            else if (cwd.startsWith(rootPath) && cwd.length() >= rootPath.length())
	                cwd = FileOps.getParent(cwd);
	            else
	                return false;
	        }
	        return false;
	    }
	}

	/**
	 * Returns at once if cancelled; errors from either step are logged and stored in error, not
	 * thrown.
	 */
	public void run()
	{
		if (context.cancelled)
		    return;
		try
		{
		    if (AppFlags.applyMode || context.online)
		    {
		        String info = restoreJob.getInfo();
		        // Empty or missing info ends run here and also skips the file-map sync step below;
		        // a missing target file does the same.
		        if (info == null || "".equals(info))
		            return;

		        if (!FileOps.exists(targetFile))
				{
					String errMsg = "[PostRestoreFileTask.run] "+ context.messages.getMessage("BS_FILE_DOES_NOT_EXIST", targetFile);
					context.log.logError(errMsg);
					context.log.logEvent(errMsg, targetFile.getPath(), -1);
					return;
				}
				// run passes global=false and b=true, so the ordinary same-permission message is
				// used and isResourceEqual receives true.
				PermissionRecord record = new PermissionRecord(restoreJob.getSourcePath(), targetFile.getAbsolutePath(), info);
				applyPermissions(context, record, false, true);
		    }
            if(fileMap != null)
            {
                // key = relative path (relative to root/current path)
                File targetFilePath = new File(restoreJob.getTargetPath());
                String sourcePath = restoreJob.getSourcePath();
                if(!sourcePath.endsWith(File.separator))
                {
                    sourcePath = sourcePath + File.separator;
                }
                // Sync path handed to confirmation: the source path plus the name of the job's
                // target path, so "/src" and "/restore/docs" give "/src/docs".
                String targetPath = sourcePath + targetFilePath.getName();

                Iterator iter = fileMap.entries();
                while(iter.hasNext())
                {
                    FileKey key = (FileKey) ((FileMapEntry) iter.next()).getKey();
                    // Each key name is resolved under targetFile; names that exist as neither file
                    // nor folder are passed over.
                    File fentry = new File(targetFile, key.getName());
                    if(FileOps.isFile(fentry))
                    {
                        // entry is a file
                        deleteForSync(fentry, targetPath);
                    }
                    else if(FileOps.isDirectory(fentry))
                    {
                        // entry is a folder
                        deleteTreeForSync(fentry, targetPath);
                    }
                }
            }

		}
		catch (Throwable e)
		{
			// A RestoreException from a rejected confirmation also lands here, ending the loop for
			// the remaining map entries.
			String errMsg = "[PostRestoreFileTask.run] Path="+targetFile+" Throwable= "+ e.getMessage();
			context.log.logError(errMsg);
		    error = e;
		}
	}

    /**
     * @param targetFile : file object to be deleted
     * @param targetPath : target folder of this restore job
     * @throws RestoreException
     */
    private void deleteForSync(File targetFile, String targetPath) throws RestoreException
    {
        try
        {
            // Only IOException is handled here; a RestoreException from the prompt propagates and
            // stops the whole sync.
            if(confirmDeleteForSync(targetFile.getAbsolutePath(), targetPath))
            {
                FileOps.delete(targetFile);
            }
        }
        catch (IOException e)
        {
            context.log.logError("fail to delete (for sync) " + e.getMessage());
            context.log.logEvent("fail to delete (for sync)", e.getMessage(), -1);
        }
    }

    private void deleteTreeForSync(File targetFile, String targetPath) throws RestoreException
    {
        // Links are not descended into; the link entry itself still goes to deleteForSync below.
        if (!FileOps.isLink(targetFile))
        {
            // Children are listed through the source's filter, so entries the filter rejects are
            // not offered individually.
            FolderIterator it =
                FolderIterator.open(targetFile.getAbsolutePath(),
                                 context.source.getFilter());
            try
            {
                while (it.hasNext())
                {
                    String name = (String) it.next();
                    File child = new File(targetFile, name);
                    if(FileOps.isFile(child))
                    {
                        // entry is a file
                        deleteForSync(child, targetPath);
                    }
                    else if(FileOps.isDirectory(child))
                    {
                        // entry is a folder
                        deleteTreeForSync(child, targetPath);
                    }
                }
            }
            finally
            {
                // Closed in finally so an exception from a nested deletion does not leave the
                // listing open.
                it.close();
            }
        }

        // The folder is offered last, after its children, so its contents are confirmed before the
        // folder itself.
        deleteForSync(targetFile, targetPath);
    }

    /**
     * @param verifyFile : actual file i.e., absolute file/folder path
     * @param syncPath : target folder of this restore job
     * @return true : confirm delete
     * false : do not confirm to delete
     * @throws RestoreException
     */
    private boolean confirmDeleteForSync(String verifyFile, String syncPath)
        throws RestoreException
    {
        // Paths that match the manifest and paths that do not keep separate remembered answers.
        // Once the user picks "all from now on" (3) or "never ask again" (5), later calls on the
        // same context skip the prompt for that kind of path.
        boolean pruneTargetFiles = false;

        boolean match = true;
        // The manifest is consulted only when context.syncPath is empty; otherwise every path
        // counts as matched. Because only -1 is tested, the lower codes for a missing source,
        // manifest, relative path or entry also count as a match.
        if ("".equals(context.syncPath))
        { match = getSyncStateCode(syncPath) != -1; }

        if (match)
        {

            if (context.deleteStateMatched != 5)
            {
                if (context.deleteStateMatched == 3)
                    pruneTargetFiles = true;
                else
                {
                    // Any answer other than 2 to 5 aborts with a RestoreException.
                    int choice = askDeleteConfirm(verifyFile, true);
                    switch (choice)
                    {
                        case 4:
                            // skip current file/dir
                            break;
                        case 5:
                            // do not delete and never ask again
                            context.deleteStateMatched = 5;
                            break;
                        case 2:
                            // delete current file/dir
                            pruneTargetFiles = true;
                            break;
                        case 3:
                            // delete current file/dir and all from now on
                            pruneTargetFiles = true;
                            context.deleteStateMatched = 3;
                            break;
                        default:
                            throw new RestoreException(context.messages.getMessage("USER_INTERRUPTED"));
                    }
                }
            }
        }
        else
        {
            // Same handling as the matched case, but with its own remembered state, so an answer
            // for unmatched paths never applies to matched ones.
            if (context.deleteStateUnmatched != 5)
            {
                if (context.deleteStateUnmatched == 3)
                    pruneTargetFiles = true;
                else
                {
                    int choice = askDeleteConfirm(verifyFile, false);
                    switch (choice)
                    {
                        case 4:
                            // skip current file/dir
                            break;
                        case 5:
                            // do not delete and never ask again
                            context.deleteStateUnmatched = 5;
                            break;
                        case 2:
                            // delete current file/dir
                            pruneTargetFiles = true;
                            break;
                        case 3:
                            // delete current file/dir and all from now on
                            pruneTargetFiles = true;
                            context.deleteStateUnmatched = 3;
                            break;
                        default:
                            throw new RestoreException(context.messages.getMessage("USER_INTERRUPTED"));
                    }
                }
            }
        }

        // The decision is logged and recorded as an event on every call, including skips and
        // remembered answers.
        String msg = "";
        if (pruneTargetFiles)
            msg = context.messages.getMessage("DELETE_FOR_SYNC");
        else
            msg = context.messages.getMessage("DELETE_FOR_SYNC_SKIP");
        msg = context.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", msg, "\"" + verifyFile + "\"");
        context.log.logInfo(msg);
        context.log.logEvent(msg, "", -1);

        return pruneTargetFiles;

    }

    /**
     * Asks the user whether the given file should be deleted.
     * @param verifyFile
     * @param isCompleteMatch whether the sync path was matched
     * @return the user's choice
     */
    private int askDeleteConfirm(String verifyFile, boolean isCompleteMatch)
    {
        // Matched paths use type -1 with empty text; unmatched ones use type 2 and add a note that
        // the path was not selected.
        int type = -1;
        String relativePath = "";
        if (!isCompleteMatch)
        {
            type = 2;
            relativePath = context.messages.getMessage("DELETE_FOR_SYNC_NOT_SELECTED");
        }

        return context.askUser(type, context.messages.getMessage("CONFIRM_DELETE_DIALOG_TITLE"), relativePath,
                               verifyFile, context.messages.getMessage("CONFIRM_ASK_DELETE"));
    }

	/**
	 *
	 * @param syncPath : target folder of this restore job
	 * @return 0 if the manifest entry contains the sync path, -1 if not, lower values if it could not be checked
	 */
    private int getSyncStateCode(String syncPath)
    {
        // Each missing link in the chain returns its own code, from -9 for no source down to -6
        // for no manifest entry at the target's relative path.
        if (context.source == null)
            return -9;

        ManifestIndex manifestIndex = context.source.getManifest();
        if (manifestIndex == null)
            return -8;

        String path = context.target.getRelativePath();
        if (path == null)
            return -7;

        ManifestEntry item = manifestIndex.findEntry(path);
        if (item == null)
            return -6;

        if (item.containsFile(syncPath))
            return 0;
        return -1;
    }

	public String getPath()
	{
		return rootPath;
	}

	/**
	 * Overload that passes state 2; only the MAC branch reads state.
	 */
	private void applyPermissions(RestoreContext c, PermissionRecord record, boolean global, boolean b)
	{
		applyPermissions(c, record, global, b, (byte) 2);
	}

	/*
	 * Applies the permission or resource info recorded at backup time to the restored file.
	 */
	private void applyPermissions(RestoreContext c, PermissionRecord record, boolean global, boolean b, byte state)
	{
		// Does nothing unless RestoreRuntime is in apply mode or the restore is online.
		if (!RestoreRuntime.applyMode && !c.online)
		{
			return;
		}
		String sourcePath = record.getSourcePath();
		String targetPath = record.getTargetPath();
		String info = record.getInfo();
		boolean equal = false;
		// Info must hold at least an "OS=" tag plus three letters, which is six characters.
		if (info == null || info.length() < ("OS=".length() + 3))
	    {
		    return;
	    }
		// Permissions are applied only when isSameFile accepts the pair; otherwise the method
		// returns without logging.
		equal = isSameFile(c.os, sourcePath, targetPath);
		if (equal)
		{
			 int osIdx = info.indexOf("OS=");
			 int idxInc = osIdx + "OS=".length();
			 String tmp = "";
			 if (info.length() < idxInc + 3)
		     {
				 return;
	         }
			 // The three characters after "OS=" select the branch, and any other tag applies
			 // nothing.
			 tmp = info.substring(idxInc, idxInc + 3);
			 if ("WIN".equals(tmp))
			 {
				if (c.winPermissions != null)
				{
					try
					{
						// The EFS payload sits between "EFS=" and "OS=", so it must come before
						// the OS tag. It is written before the attribute check, and a write error
						// is reported as a failure.
						int efsIdx = info.indexOf("EFS=");
						if (efsIdx != -1)
						{
							String efs = info.substring(efsIdx + "EFS=".length(), osIdx);
							if (!"".equals(efs))
							{
								/*
								 * Core restore codes to apply the EFS to a file
								 */
								byte[] efsInfo = HexUtil.decode(efs);
								java.io.OutputStream outStream = null;
								try
								{
									outStream = FileOutputFactory.create(targetPath, true);
									outStream.write(efsInfo);
								}
								catch (Exception e)
								{
									throw e;
								}
								finally
								{
									if (outStream != null)
									{
										outStream.close();
									}
								 }
							}
						}
						// ATTR runs from after "ATTR=" up to "SD=", and SD is the rest of the
						// string, so "...ATTR=32SD=xyz" gives attr "32" and sd "xyz". A
						// non-numeric attr throws into the catch below.
						int idx = info.indexOf("ATTR=");
						int attrIdxInc = idx + "ATTR=".length();
						int sdIdx = info.indexOf("SD=");
						if (attrIdxInc >= 0 && sdIdx >= 0)
						{
							String attr = info.substring(attrIdxInc, sdIdx);
							String sd = info.substring(sdIdx + "SD=".length());
							tmp = "";
							int attrInt = 0;
							if (attr != null && !"".equals(attr))
							{
								attrInt = Integer.parseInt(attr);
							}
							String currentSD = "";
							if (c.winPermissions != null)
							{
								currentSD = c.winPermissions.getWinSecurityDescriptor(targetPath, c.securityFlags);
							}
							int currentFileAttr = 0;
							if (c.winPermissions != null)
							{
								currentFileAttr = c.winPermissions.getFileAttr(targetPath);
							}
							String encodedSD = sd;
							// Nothing is set when the stored descriptor is empty or the attribute
							// is 0, yet the method still returns normally.
							if (c.winPermissions != null && !"".equals(encodedSD) && 0 != attrInt)
							{
								boolean encodeLenMatch = isEncodedLengthMatch(currentSD, encodedSD);
								boolean fileAttrMatch = currentFileAttr == attrInt;
								// Treated as unchanged only when the attribute values are equal
								// and the descriptors pass isEncodedLengthMatch.
								if (encodeLenMatch && fileAttrMatch)
								{
									tmp = c.messages.getMessage("BS_SAME_PERMISSION_FOUND", targetPath);
									if (global)
									{
										tmp = c.messages.getMessage("ONLINE_RESTORE_CMD_SAME_FILE_MSG", targetPath);
									}
									c.log.logInfo(tmp);
									c.log.logEvent(tmp, "", -1);
									return;
								}
								tmp = c.messages.getMessage("BS_FPERMIT_SET_PERMISSION");
								tmp = c.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", tmp);
								tmp = c.messages.getMessage(tmp);
								c.log.logInfo(c.messages.getMessage("BS_GENERAL_MSG", tmp, targetPath));
								c.log.logEvent(tmp, targetPath, -1);
								// Reserved paths get only the security descriptor; all other paths
								// get attributes and descriptor together.
								if (isReservedPath(targetPath))
								{
									c.winPermissions.setWinSecurityDescriptor(targetPath, encodedSD);
								}
								else
								{
									c.winPermissions.setFileAttrWithSecurityDescriptor(targetPath, encodedSD, attrInt);
								}
							}
							return;
						}
						return;
					}
					catch (Exception e)
					{
						String errMsg = c.messages.getMessage("BS_FPERMIT_SET_PERMISSION_FAIL", targetPath);
						c.log.logWarning(errMsg);
						c.log.logEvent(errMsg, "", -1);
						if (debug)
						{
							e.printStackTrace();
						}
						return;
					}
				}
				// Reached only when winPermissions is null; in apply mode this is reported as a
				// resource failure instead.
				String tmpErrMsg = c.messages.getMessage("BS_FPERMIT_SET_PERMISSION_FAIL", targetPath);
				if (RestoreRuntime.applyMode)
				{
					tmpErrMsg = c.messages.getMessage("BS_FPERMIT_SET_RESOURCE_FAIL", targetPath);
				}
				c.log.logError(tmpErrMsg);
			}
			else if ("LIN".equals(tmp))
			{
				if (c.linuxPermissions != null)
				{
					try
					{
						int sc = 0;

						// Fields must appear in the order GID, UID, SD and optional SC, so
						// "GID=100UID=200SD=420SC=ctx" gives GID 100, UID 200, mode 420 and
						// context "ctx". Empty numeric fields default to 0, and a non-numeric one
						// throws into the catch below.
						int gidIdx = info.indexOf("GID=");
						int gidIdxInc = gidIdx + "GID=".length();
						int uidIdx = info.indexOf("UID=");
						int uidIdxInc = uidIdx + "UID=".length();
						int sdIdx = info.indexOf("SD=");
						int sdIdxInc = sdIdx + "SD=".length();
						if (gidIdxInc >= 0 && uidIdxInc >= 0 && sdIdxInc >= 0)
						{
							String gid = info.substring(gidIdxInc, info.indexOf("UID="));
							tmp = "";
							int GID = 0;
							if (gid != null && !"".equals(gid))
							{
								GID = Integer.parseInt(gid);
							}
							String uid = info.substring(uidIdxInc, info.indexOf("SD="));
							int UID = 0;
							if (uid != null && !"".equals(uid))
							{
								UID = Integer.parseInt(uid);
							}
							int scIdx = info.indexOf("SC=");
							int scIdxInc = scIdx + "SC=".length();
							String sd = "";
							String sc1 = "";
							// SC counts only when "SC=" is found after position 0; without it, SD
							// runs to the end of the string.
							if (scIdx > 0)
							{
								sd = info.substring(sdIdxInc, info.indexOf("SC="));
								sc1 = info.substring(scIdxInc);
							}
							else
							{
								sd = info.substring(sdIdxInc);
							}
							int SECURITY_DESCRIPTOR = 0;
							if (sd != null && !"".equals(sd))
							{
								SECURITY_DESCRIPTOR = Integer.parseInt(sd);
							}
							String SECURITY_CONTEXT = c.linuxPermissions.getSecurityContext(targetPath);
							int GUID = 0;
							if (c.linuxPermissions != null)
							{
								GUID = c.linuxPermissions.getGUID(targetPath);
							}
							int UUID = 0;
							if (c.linuxPermissions != null)
							{
								UUID = c.linuxPermissions.getUID(targetPath);
							}
							int mode = 0;
							if (c.linuxPermissions != null)
							{
								mode = c.linuxPermissions.getMode(targetPath);
							}

							// The security context forces a change only when one was stored and it
							// differs from the current one.
							if (! ("".equals(sc1)) && !SECURITY_CONTEXT.equals(sc1))
								sc = 1;

							if (GID != c.linuxPermissions.getGUID(targetPath) || UID != c.linuxPermissions.getUID(targetPath) || SECURITY_DESCRIPTOR != c.linuxPermissions.getMode(targetPath) || sc == 1)
							{
								tmp = c.messages.getMessage("BS_FPERMIT_SET_PERMISSION");
								tmp = c.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", tmp);
								tmp = c.messages.getMessage(tmp);
								c.log.logInfo(c.messages.getMessage("BS_GENERAL_MSG", tmp, targetPath));
								c.log.logEvent(tmp, targetPath, -1);
								// Owner, group and mode are written together when any of the three
								// differs. The context is set separately, so a context-only
								// difference leaves the mode untouched.
								if (GID != GUID || UID != UUID || SECURITY_DESCRIPTOR != mode)
								{
									c.linuxPermissions.setFileModePermission(targetPath, UID, GID, SECURITY_DESCRIPTOR);
								}
								if (!"".equals(sc1) && !SECURITY_CONTEXT.equals(sc1))
								{
									c.linuxPermissions.setSecurityContext(targetPath, sc1);
								}
							}
							else
							{
								// All three values and the context already match, so only the
								// same-permission message is logged.
								tmp = c.messages.getMessage("BS_SAME_PERMISSION_FOUND", targetPath);
								if (global)
								{
									tmp = c.messages.getMessage("ONLINE_RESTORE_CMD_SAME_FILE_MSG", targetPath);
								}
								c.log.logInfo(tmp);
								c.log.logEvent(tmp, "", -1);
							}
						}
					}
					catch (Exception e)
					{
						String errMsg = c.messages.getMessage("BS_FPERMIT_SET_PERMISSION_FAIL", targetPath);
						c.log.logWarning(errMsg);
						c.log.logEvent(errMsg, "", -1);
						if (debug)
						{
							e.printStackTrace();
						}
					}
				}
				else
				{
					String tmpErrMsg = c.messages.getMessage("BS_FPERMIT_SET_PERMISSION_FAIL", targetPath);
					if (RestoreRuntime.applyMode)
					{
						tmpErrMsg = c.messages.getMessage("BS_FPERMIT_SET_RESOURCE_FAIL", targetPath);
					}
					c.log.logError(tmpErrMsg);
				}
			}
			else if ("MAC".equals(tmp))
			{
				if (c.macResources != null)
				{
					try
					{
						// The resource payload runs from after "INFO=" up to "FORK=".
						int idx = info.indexOf("INFO=");
						int infoIdxInc = idx + "INFO=".length();
						int forkIdx = info.indexOf("FORK=");
						if (infoIdxInc >= 0 && forkIdx >= 0)
						{
							String resource = info.substring(infoIdxInc, forkIdx);
							tmp = "";
							/*
							 * Core restore codes to get resource info...
							 */
							String backupedInfo = resource;
							String currentInfo = c.macResources.getResourceInfo(targetPath);
							// b is passed on as isResourceEqual's reserved-path flag; run always
							// passes true.
							if (isResourceEqual(c, currentInfo, backupedInfo, b))
							{
								tmp = c.messages.getMessage("BS_SAME_RESOURCE_FOUND", targetPath);
								if (global)
								{
									tmp = c.messages.getMessage("ONLINE_RESTORE_CMD_SAME_FILE_MSG", targetPath);
								}
								c.log.logInfo(tmp);
								c.log.logEvent(tmp, "", -1);
								return;
							}
							tmp = c.messages.getMessage("BS_FRESOURCE_SET_RESOURCE");
							c.log.logInfo(c.messages.getMessage("BS_GENERAL_MSG", tmp, targetPath));
							c.log.logEvent(tmp, targetPath, -1);
							// A changed but empty backed-up resource is logged as being set and
							// then left alone.
							if ("".equals(resource) && resource != null)
							{
							  return;
							}
							// State 49 selects overwriteResourceInfo; any other value selects
							// setResourceInfo.
							if (state != 49)
							{
								/*
								 * Core restore codes to set resource info for a file...
								 */
								c.macResources.setResourceInfo(targetPath, resource, c.online);
							}
							else
							{
								/*
								 * Core restore codes to overwrite resource info...
								 */
								c.macResources.overwriteResourceInfo(targetPath, resource, c.online);
							}
						}
					}
					catch (UtilException e)
					{
						// In apply mode a UtilException is logged with its own message followed by
						// the path, and no event is recorded.
						if (RestoreRuntime.applyMode)
						{
							String errMsg = e.getMessage() + targetPath;
							c.log.logWarning(errMsg);
						}
						else
						{
							String errMsg = c.messages.getMessage("BS_FPERMIT_SET_RESOURCE_FAIL", targetPath);
							c.log.logWarning(errMsg);
							c.log.logEvent(errMsg, "", -1);
						}
					}
					catch (Exception e)
					{
						String errMsg = c.messages.getMessage("BS_FPERMIT_SET_RESOURCE_FAIL", targetPath);
						c.log.logWarning(errMsg);
						c.log.logEvent(errMsg, "", -1);
						if (debug)
						{
							e.printStackTrace();
						}
					}
				}
				else
				{
					// Without macResources, only apply mode switches to the resource-failure
					// message.
					String tmpErrMsg = c.messages.getMessage("BS_FPERMIT_SET_PERMISSION_FAIL", targetPath);
					if (RestoreRuntime.applyMode)
					{
						tmpErrMsg = c.messages.getMessage("BS_FPERMIT_SET_RESOURCE_FAIL", targetPath);
						c.log.logError(tmpErrMsg);
					}
					else
					{
						c.log.logError(tmpErrMsg);
						}
					}
				}
			}
	}

	private boolean isSameFile(OsEnvironment os, String sourcePath, String targetPath)
	{
		// For one specific OS name every pair counts as the same. Otherwise only the final name
		// parts are compared, so "/backup/a.txt" and "/restore/a.txt" match while "/restore/b.txt"
		// does not.
		if("Microsoft Windows Virtualization".equals(os.getOsName()))
		{
			return true;
		}
		File source = new File(sourcePath);
		File target =  new File(targetPath);
		String targetName = source.getName();
		String nextName = target.getName();
		if (targetName.equals(nextName))
		{
			return true;
		}
		return false;
	}

	/*
	 * The descriptors match if they are equal or differ only by the length of the "AI" header.
	 */
	private boolean isEncodedLengthMatch(String currentSD, String encodedSD)
	{
		if (currentSD.equals(encodedSD))
		{
			return true;
		}
		try
		{
			// Byte lengths are compared, not content: descriptors of 120 and 122 bytes match
			// because they differ by exactly two, the UTF-8 length of "AI".
			int aLen = currentSD.getBytes("UTF8").length;
			int bLen = encodedSD.getBytes("UTF8").length;
			int abLen = "AI".getBytes("UTF8").length;
			return (Math.abs(aLen - bLen) == abLen);
		}
		catch (UnsupportedEncodingException ex)
		{
			return false;
		}
	}

	private boolean isResourceEqual(RestoreContext c, String currentInfo, String backupedInfo, boolean isReservedPath)
	{
		if (c.macResources == null)
		{
			return false;
		}
		// Both strings are hex-decoded, and a decode or comparison failure counts as different, so
		// the resource is set again.
		try
		{
			 byte[] currentByteInfo = HexUtil.decode(currentInfo);
			 byte[] backupedByteInfo = HexUtil.decode(backupedInfo);
			 return MacUtil.isInfoEqual(currentByteInfo, backupedByteInfo, isReservedPath, c.online);
		}
		catch (Exception e)
		{
		}
		return false;
	}

	private boolean isReservedPath(String targetPath)
	{
		String[] reservedPathList = ReservedPaths.getPaths();
		// Only an exact string match counts; a path that differs by case or a trailing separator
		// is not treated as reserved.
		for (int i = 0; i < reservedPathList.length; i++)
		{
			if (targetPath.equals(reservedPathList[i]))
			{
				return true;
			}
		}
		return false;
	}

	public void onFinish()
	{
	}

}
