/*
 * Finishes a restored file or folder after its data has been written: run reapplies saved Windows,
 * Linux or Mac metadata to the target and, when a sync file map is given, deletes the target
 * entries listed in it after confirming each deletion. isPostRestoreNeeded decides up front
 * whether such a task is worthwhile for a backup set, and accept matches restore items by path,
 * exactly for file backup sets and by ancestry for folder backup sets. Deletion choices that apply
 * to all further files are kept in the shared session's fileDeleteState and dirDeleteState, so
 * later deletions in the same session reuse them. Failures in run are logged and kept in error
 * rather than thrown.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.util.DependentTask;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.MacUtil;
import com.ixdaria.afc.util.SystemFolders;
import com.ixdaria.afc.util.TaskItem;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.afc.util.UtilException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

public class PostRestoreFileTask implements DependentTask, PostRestoreTask
{
    protected final RestoreSession session;
    protected BackupSet backupSet;
    /**
     * path is what accept compares item paths against; file is the restored target on disk that
     * run checks, updates and resolves sync entries under.
     */
    protected String path;
    protected File file;

    /**
     * Set by run to the throwable that ended it; stays null when run completes or returns early.
     */
    private Throwable error;

    /**
     * Entries whose relative paths under file are candidates for sync deletion; null turns the
     * deletion pass off.
     */
    private SyncFileMap syncFileMap;

    public PostRestoreFileTask( RestoreSession session, BackupSet backupSet, String path, File file, SyncFileMap syncFileMap )
    {
        this.session = session;
        this.backupSet = backupSet;
        this.path = path;
        this.file = file;
        this.syncFileMap = syncFileMap;

        return;
    }

    /**
     * Returns false for MAPI mail nodes, for sets that are not post-restore candidates or are
     * excluded, for sets with no versions, and when the client does not support post-restore for
     * the first version; all other sets need the task.
     */
    public static boolean isPostRestoreNeeded( RestoreSession session, BackupSet backupSet )
    {
        if ( "Microsoft Exchange Mail (MAPI)".equals( session.node.getType() ) || !backupSet.isPostRestoreCandidate() )
        {
            return false;
        }

        if ( backupSet.isExcludedFromPostRestore() )
        {
            return false;
        }

        // A FILE-type client restoring neither online nor with overwrite has nothing to reapply
        // unless the session is file-only; the isFileOnly test sits outside the parenthesised
        // group, so it alone can keep this check from returning.
        if ( (    "FILE".equals( session.clientInfo.getBackupSetType().getName() )
               && !RestoreConfig.isOnlineRestore
               && !session.overwrite )
           && !session.isFileOnly )
        {
            return false;
        }

        ArrayList versions = backupSet.getVersions();
        if ( versions.isEmpty() )
        {
            return false;
        }
        // Only the first version is checked, and the cast expects the list to hold FileVersion
        // objects.
        FileVersion fileVer = ( FileVersion )( versions.get( 0 ) );
        if ( !session.clientInfo.supportsPostRestore( fileVer ) )
        {
            return false;
        }
        return true;
    }

    /**
     * Only RestoreFileTask, PostRestoreFileTask and PostRestoreDirTask items are considered; any
     * other type is rejected before its path is read, which also keeps the DependentTask cast
     * below from failing.
     */
    public boolean accept( TaskItem item )
    {
        if ( !( item instanceof RestoreFileTask || item instanceof PostRestoreFileTask ||  item instanceof PostRestoreDirTask) )
        {
            return false;
        }

        String dir = "";
        String itemPath = ( ( DependentTask )item ).getPath();
        if ( !backupSet.isFileBackupSet() )
        { // folder backup set
            dir = itemPath;

            // Walks up the item's ancestors; e.g. with path /a/b and item /a/b/c/d, the ancestors
            // /a/b/c and then /a/b are checked and the second matches. The item's own path is
            // never compared, so an item at exactly this path is not accepted for a folder set.
            while ( ( dir = FileOps.getParent( dir ) ) != null )
            {
                if ( dir.equals( path ) )
                {
                    return true;
                }
                // Once an ancestor no longer begins with path, no higher ancestor can equal it, so
                // the walk stops; e.g. item /x/y gives ancestor /x and the method returns false.
                if ( !dir.startsWith( path ) || dir.length() < path.length() )
                { // avoid scanning too far
                    break;
                }
            }

            return false;
        }
        else
        { // file backup set
            // A file backup set covers a single path, so only an exact match is accepted.
            return path.equals( itemPath );
        }
    }

    public void done()
    {
        return;
    }

    /**
     * Permissions are reapplied only in online or overwrite mode and only when the set has stored
     * properties; in that mode an empty property string ends the run before the sync pass. Any
     * throwable, including a RestoreException raised when the user cancels a deletion prompt, ends
     * in the catch below.
     */
    public void run()
    {
        if ( session.cancelled )
        {
            return;
        }

        try
        {
            if ( RestoreConfig.isOnlineRestore || session.overwrite )
            {
                if (backupSet.getProperties() != null && !"".equals(backupSet.getProperties()))
                {
	                // check if destination exists before setting properties
	                if ( !FileOps.exists( file ) )
	                {
	                    // A missing target is logged and ends the run, skipping both permission
	                    // reapplication and sync deletion.
	                    String errMsg = "[PostRestoreFileTask.run] " + session.messages.getMessage( "BS_FILE_DOES_NOT_EXIST", file );
	                    session.logger.logError( errMsg );
	                    session.logger.addLogEntry( errMsg, file.getPath(), -1 );
	                    return;
	                }

                    RestorePermissionInfo winPermInfo = new RestorePermissionInfo( backupSet.getFullPath(), file.getAbsolutePath(), backupSet.getProperties() );
                    // isOnline is passed as false and checkFork as true, and applyPermissions
                    // fixes the restore mode to 2, so Mac resources go through setResource rather
                    // than setResourceForce.
                    applyPermissions( session, winPermInfo, false, true );
                } else
                {
                    return;
                }//if
            }//if
            if(syncFileMap != null)
            {
                // destRoot is the set's full path joined with the name of its root folder, e.g.
                // full path /restore and root path /src/data give /restore/data;
                // getDeleteCheckResult looks this up among the client node's paths.
                File backupSetRoot = new File( backupSet.getRootPath() );
                String destRoot = backupSet.getFullPath();
                if(!destRoot.endsWith(File.separator))
                    destRoot += File.separator;
                destRoot += backupSetRoot.getName();

                Iterator i = syncFileMap.entryIterator();
                while(i.hasNext())
                {
                    FileEntry e = ((FileEntry)i.next());
                    FileKey k = (FileKey)e.getKey();
                    // Each key's relative path is resolved under the restored target; entries that
                    // exist as neither file nor directory are passed over.
                    File   delTgt = new File(file,k.getRelativePath());
                    if(FileOps.isFile(delTgt))
                    {
                        deleteFileForSync(delTgt,destRoot);
                    } /* if */
                    else if(FileOps.isDirectory(delTgt) )
                    {
                        deleteDirForSync(delTgt,destRoot);

                    } /* else if */
                } /* while i */
            } /* if sync on */
        } //try
        catch ( Throwable t)
        {
            // The error is recorded but not rethrown, so run returns normally to its caller.
            String errMsg = "[PostRestoreFileTask.run] Path=" + file + " Throwable= " + t.getMessage();
            session.logger.logError( errMsg );
            error = t;
        } //catch
        return;
    }

    /**
     * Deletes one file, or a directory already emptied by deleteDirForSync, if confirmDeletion
     * agrees. An IOException from the delete is logged and the sync pass goes on, while a
     * RestoreException from the prompt propagates to run and stops the remaining deletions.
     */
    private void deleteFileForSync(File file,String destRoot)
            throws RestoreException
    {
        try
        {

            if(confirmDeletion(file.getAbsolutePath(),destRoot))
            {
                FileOps.delete(file);
            }
        } /* try */
        catch(IOException e)
        {
            session.logger.logError("fail to delete (for sync) " + e.getMessage());
            session.logger.addLogEntry("fail to delete (for sync)", e.getMessage(), -1);
        } /* catch IOException */
    }

    /**
     * Deletes depth first: children, filtered by the backup context's filter, are handled before
     * the directory itself, and the directory is then passed to deleteFileForSync so it gets its
     * own confirmation. A child that was skipped leaves the directory non-empty when that final
     * delete is tried.
     */
    private void deleteDirForSync(File file,String destRoot)
            throws RestoreException
    {
        if(!FileOps.isEmptyDirectory(file))
        {
            FolderIterator fi = FolderIterator.open(file.getAbsolutePath(),session.backupContext.getFilter());
            try
            {
                while(fi.hasNext())
                {
                    String    fn = (String)fi.next();
                    File   delTgt = new File(file,fn);
                    if(FileOps.isFile(delTgt))
                    {
                       deleteFileForSync(delTgt,destRoot);
                    } /* if */
                    else if(FileOps.isDirectory(delTgt) )
                    {
                       deleteDirForSync(delTgt,destRoot);
                    } /* else if */
                } /* while i */
            } /* try */
            finally
            {
                // Closing in finally releases the iterator even when a prompt inside the loop
                // throws.
                fi.close();
            } /* finally */
        } /* if not empty */
        deleteFileForSync(file,destRoot);
    }

    /**
     * Decides whether one path may be deleted and logs the decision either way. With a sync filter
     * set, or when getDeleteCheckResult returns anything but -1, the file prompt and
     * fileDeleteState are used; only when the client node exists and does not contain destRoot are
     * the directory prompt and dirDeleteState used.
     */
    private boolean confirmDeletion(String absPath,String destRoot)
            throws RestoreException
    {
        boolean bChoice = false;   // false = no. true = yes.
        boolean promptUser = false;

        if("".equals(session.syncFilter))
        {
            int dcr = getDeleteCheckResult(destRoot);
            if(dcr==0)
            {
                promptUser = true;
            }
            else if(dcr==-1)
            {
                promptUser = false;
            }
            else
            {
                promptUser = true;
            }
        }
        else
        {
            promptUser = true;
        }
        
        if(promptUser)
        {
            //ask the user whether to delete or not
            if( session.fileDeleteState != 5)
            {
                // State 5 skips every further deletion and state 3 deletes every further one
                // without asking; both live on the session, so they carry across paths and across
                // tasks of the same session.
                if(session.fileDeleteState == 3)
                {
                    bChoice = true;
                }
                else
                {
                    // Answers 2 to 5 are handled below; any other answer, such as a cancel, throws
                    // RestoreException and aborts the rest of the sync pass.
                    int iChoice = askUserDelete(absPath,true);
                    if(iChoice == 5)
                    {
                        /* skip this and all further files */
                        session.fileDeleteState = 5;
                    }
                    else if(iChoice == 4)
                    {
                        /* skip this file only */
                    }
                    else if(iChoice == 2)
                    {
                        /* delete this file only */
                        bChoice = true;
                    }
                    else if(iChoice == 3)
                    {
                        /* delete this and all further files */
                        bChoice = true;
                        session.fileDeleteState = 3;
                    }
                    else
                    {
                        /* cancel or uncheck */
                        throw new RestoreException(session.messages.getMessage("USER_INTERRUPTED"));
                    }
                }   
            }
        }
        else
        {
            // Same handling as the file prompt, but with the directory state and the prompt
            // variant that offers the extra not-selected button.
            if( session.dirDeleteState != 5)
            {
                if(session.dirDeleteState == 3)
                {
                    bChoice = true;
                }
                else
                {
                    int iChoice = askUserDelete(absPath,false);
                    if(iChoice == 5)
                    {
                        /* skip this and all further files */
                        session.dirDeleteState = 5;
                    }
                    else if(iChoice == 4)
                    {
                        /* skip this file only */
                    }
                    else if(iChoice == 2)
                    {
                        /* delete this file only */
                        bChoice = true;
                    }
                    else if(iChoice == 3)
                    {
                        /* delete this and all further files */
                        bChoice = true;
                        session.dirDeleteState = 3;
                    }
                    else
                    {
                        /* cancel or uncheck */
                        throw new RestoreException(session.messages.getMessage("USER_INTERRUPTED"));
                    }
                }   
            }
        }
        
        // Every decision, yes or no, is written both to the log and to the log entries.
        String deleteWarning = "";
        if (bChoice)
            deleteWarning = session.messages.getMessage("DELETE_FOR_SYNC");
        else
            deleteWarning = session.messages.getMessage("DELETE_FOR_SYNC_SKIP");
        String deleteMsg = session.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER",deleteWarning, "\""+absPath+"\"");

        session.logger.logInfo(deleteMsg);
        session.logger.addLogEntry(deleteMsg,"",-1);

        return(bChoice);
    }

    /**
     * With bAll true the dialog gets message type -1 and no extra button text; with bAll false it
     * gets type 2 and the DELETE_FOR_SYNC_NOT_SELECTED button text. The answer code is passed
     * straight through from session.askUser.
     */
    private int askUserDelete(String fn,boolean bAll)
    {
        int messageType = -1;
        String buttonText = "";
        
        if(!bAll)
        {
            messageType = 2;
            buttonText = session.messages.getMessage("DELETE_FOR_SYNC_NOT_SELECTED");
        }
        
        return(session.askUser(messageType,session.messages.getMessage("CONFIRM_DELETE_DIALOG_TITLE"),
                buttonText,fn,session.messages.getMessage("CONFIRM_ASK_DELETE")));
    }

    /**
     * Returns 0 when the session's client node lists destRoot and -1 when the node exists but does
     * not; -9 to -6 mark a missing backup context, client context, node name or node, in that
     * order, and confirmDeletion treats those like 0.
     */
    private int getDeleteCheckResult(String destRoot)
    {
        if(session.backupContext==null)
            return(-9);
        ClientContext cc = session.backupContext.getClientContext();
        if(cc==null)
            return(-8);
        String nodeName = session.node.getName();
        if(nodeName==null)
            return(-7);
        ClientNode cn = cc.getNode(nodeName);
        if(cn==null)
            return(-6);
        if(cn.containsPath(destRoot))
            return(0);
        return(-1);
    }

    public String getPath()
    {
        return path;
    }

     /**
     * Apply user/group and security permission to a restored file.
     *
     * @param winPermInfo the windows permission information to be applied to the file
     * @param isOnline true if the operation is in online restore mode otherwise false
     * @param checkFork true to check fork, otherwise false
     */
    private void applyPermissions( RestoreSession session, RestorePermissionInfo winPermInfo, boolean isOnline, boolean checkFork )
    {
        applyPermissionsWithMode(session, winPermInfo, isOnline, checkFork, (byte) 2);
    }
    
    /**
     * Reads an info string of tagged fields and applies only what differs from the target's
     * current state. Nothing is done when resource support is off and the session is not
     * overwriting, or when the file names differ; the three characters after OS= then pick the
     * Windows, Linux or Mac branch, and any other code does nothing.
     */
    private void applyPermissionsWithMode( RestoreSession session, RestorePermissionInfo winPermInfo, boolean isOnline, boolean checkFork, byte restoreMode )
    {
        if ( !FeatureFlags.resourceSupport && !session.overwrite )
        {
            return;
        }
        String filePath = winPermInfo.getFilePath();
        String fileName = winPermInfo.getFileName();

        String info = winPermInfo.getInfo();
        // OS= plus a three-letter code needs at least six characters, so shorter or null info is
        // ignored.
        if ( info == null || info.length() < "OS=".length() + 3 )
        {
            return;
        }

        // isSameFileName compares only the last name components, so a target in another directory
        // with the same file name still passes.
        if (isSameFileName(session.clientInfo, filePath, fileName))
        {
            String osName;

            int osIndex = info.indexOf( "OS=" );
            int osValueIndex = osIndex + "OS=".length();
            if ( info.length() < osValueIndex + 3 )
            {
                return;
            }
            else
            {
                osName = info.substring( osValueIndex, osValueIndex + 3 );
            }

            if ( "WIN".equals( osName ) )
            {
                int efsIndex = -1;

                if ( session.winPermissions != null )
                {
                    String fileAttr;
                    String fileSD;
                    String efsInfo;
                    String message;

                    try
                    {
                       if ( ( efsIndex = info.indexOf( "EFS=" ) ) == -1 )
                       {
                           // no EFS
                       }
                       else
                       {
                           // The EFS value is the hex text between "EFS=" and "OS=", so EFS must
                           // precede OS in the string. Its decoded bytes are written to the
                           // target, and a write failure is reported as a failure.
                           efsInfo = info.substring( efsIndex + "EFS=".length(), osIndex );
                           if ( !"".equals( efsInfo ))
                           {
                                byte[] buffer = HexCodec.decode( efsInfo );
                                OutputStream out = null;
                                try
                                {
                                    out = FileOutput.open( fileName, true );
                                    out.write( buffer );

                                }catch ( Exception e2)
                                {
                                    throw e2;
                                } finally
                                {
                                    if ( out != null )
                                    {
                                        out.close();
                                    }
                                }
                            }
                        }

                        // ATTR is the decimal text between ATTR= and SD=, and the security
                        // descriptor is everything after SD=, so SD must be the last field; an
                        // empty ATTR parses as 0.
                        int attrIndex = info.indexOf( "ATTR=") + "ATTR=".length();
                        int sdIndex = info.indexOf( "SD=" );
                        if ( attrIndex >= 0 && sdIndex >= 0 )
                        {
                            fileAttr = info.substring( attrIndex, sdIndex );
                            int i = fileAttr != null && !"".equals( fileAttr ) ? Integer.parseInt( fileAttr ) : 0;

                            fileSD = info.substring( sdIndex + "SD=".length());

                            // The target's current descriptor and attributes are read before
                            // anything is changed, so an already matching target is left alone.
                            String originalSD = session.winPermissions != null ? session.winPermissions.getWinSecurityDescriptor( fileName, session.securityFlags ) : "";
                            int attrFile = session.winPermissions != null ? session.winPermissions.getFileAttr( fileName ) : 0;
                            // Nothing is applied when the stored descriptor is empty or the stored
                            // attributes are 0.
                            if ( session.winPermissions != null && !"".equals( fileSD ) && 0 != i )
                            {
                                // Counts as unchanged when the attributes are equal and the
                                // descriptors match as isEquivalentPermission defines it; the
                                // online flag only changes which message is logged.
                                if (isEquivalentPermission(originalSD, fileSD) && attrFile == i)
                                {
                                    message = session.messages.getMessage( "BS_SAME_PERMISSION_FOUND", fileName );
                                    if ( isOnline )
                                    {
                                        message = session.messages.getMessage( "ONLINE_RESTORE_CMD_SAME_FILE_MSG", fileName );
                                    }
                                    session.logger.logInfo( message );
                                    session.logger.addLogEntry( message, "", -1 );
                                    return;
                                }
                                message = session.messages.getMessage(session.messages.getMessage( "BS_GENERAL_MSG_WITH_SYMBOL", session.messages.getMessage( "BS_FPERMIT_SET_PERMISSION" ) ));
                                session.logger.logInfo( session.messages.getMessage( "BS_GENERAL_MSG", message, fileName ));
                                session.logger.addLogEntry( message, fileName, -1 );

                                // For a path exactly equal to one of the protected system folders
                                // only the descriptor is written; other paths get attributes and
                                // descriptor together.
                                if ( isProtectedPath( fileName ))
                                {
                                    session.winPermissions.applySecurityDescriptor( fileName, fileSD );
                                }
                                else
                                {
                                    session.winPermissions.setFileAttrWithSecurityDescriptor( fileName, fileSD, i );
                                }
                            }
                        }
                    }
                    catch( Exception e2 )
                    {
                       // Any failure in this branch, including a bad number in ATTR or an EFS
                       // write error, is logged as a warning and does not reach the caller.
                       message = session.messages.getMessage( "BS_FPERMIT_SET_PERMISSION_FAIL", fileName );
                       session.logger.logWarning( message );
                       session.logger.addLogEntry( message, "", -1 );
                       if ( debug )
                       {
                           e2.printStackTrace();
                       }
                   }
                    
                }
                else
                {
                    // no winPermission
                    if ( FeatureFlags.resourceSupport )
                    {
                        // Without a Windows permission helper only an error naming the file is
                        // logged; its wording depends on resource support.
                        fileName = session.messages.getMessage( "BS_FPERMIT_SET_RESOURCE_FAIL", fileName );
                    }
                    else
                    {
                        fileName = session.messages.getMessage( "BS_FPERMIT_SET_PERMISSION_FAIL", fileName );
                    }
                    session.logger.logError( fileName );
                }
            }
            else if ( "LIN".equals( osName ) )
            {
                if ( session.linuxPermissions != null )
                {
                    int uid, gid, mode;
                    String linuxInfo;
                    try
                    {
                        // Linux info is laid out as GID=, UID=, SD= and an optional SC=, in that
                        // order: each number is the text up to the next tag, and SD holds the
                        // mode. E.g. GID=100UID=1000SD=420 gives gid 100, uid 1000 and mode 420;
                        // empty numbers become 0.
                        int gIndex = info.indexOf("GID=") + "GID=".length();
                        int uIndex = info.indexOf("UID=") + "UID=".length();
                        int mIndex = info.indexOf("SD=") + "SD=".length();

                        if ( gIndex >= 0 && uIndex >= 0 && mIndex >= 0 )
                        {
                            linuxInfo = info.substring( gIndex, info.indexOf( "UID=" ));

                            gid = linuxInfo != null && !"".equals( linuxInfo ) ? Integer.parseInt( linuxInfo ) : 0;

                            linuxInfo = info.substring( uIndex, info.indexOf( "SD=" ));
                            uid = linuxInfo != null && !"".equals( linuxInfo ) ? Integer.parseInt( linuxInfo ) : 0;
                            String securityContext = "";
                            String secContextInfo = "";

                            // if "SC=" doesn't exists then selinux is not turn on
                            if ( info.indexOf( "SC=" ) > 0 )
                            {
                                // With a security context present, the mode ends where SC= begins
                                // and the context is the rest of the string.
                                linuxInfo = info.substring( mIndex, info.indexOf( "SC=" ));
                                secContextInfo = info.substring( info.indexOf( "SC=" ) + "SC=".length() );
                            }
                            else
                            {
                                linuxInfo = info.substring( mIndex );
                            }
                            mode = linuxInfo != null && !"".equals( linuxInfo ) ? Integer.parseInt( linuxInfo ) : 0;


                            String compareSec = session.linuxPermissions.getSecurityContext( fileName );
                            int compareGuid = session.linuxPermissions != null ? session.linuxPermissions.getGUID( fileName ) : 0;
                            int compareUid = session.linuxPermissions != null ? session.linuxPermissions.getUID( fileName ) : 0;
                            int compareMode = session.linuxPermissions != null ? session.linuxPermissions.getMode( fileName ) : 0;
                            // An empty stored context never counts as a difference, so a backup
                            // without SC= leaves the target's context as it is.
                            boolean scDiffers = (!"".equals(secContextInfo) && !compareSec.equals( secContextInfo ));

                            // Identical owner, group, mode and context mean nothing to change, so
                            // only the same-permission message is logged.
                            if ( gid == session.linuxPermissions.getGUID( fileName ) && uid == session.linuxPermissions.getUID( fileName ) && mode == session.linuxPermissions.getMode( fileName ) && !scDiffers)
                            {
                                String msgFound = "";
                                msgFound = session.messages.getMessage( "BS_SAME_PERMISSION_FOUND", fileName );
                                if ( isOnline )
                                {
                                   msgFound = session.messages.getMessage( "ONLINE_RESTORE_CMD_SAME_FILE_MSG", fileName );
                                }
                                session.logger.logInfo( msgFound );
                                session.logger.addLogEntry( msgFound, "", -1 );
                                return;
                            }
                            String messageTitle = session.messages.getMessage(session.messages.getMessage( "BS_GENERAL_MSG_WITH_SYMBOL", session.messages.getMessage( "BS_FPERMIT_SET_PERMISSION" ) ));
                            session.logger.logInfo( session.messages.getMessage( "BS_GENERAL_MSG", messageTitle, fileName ));
                            session.logger.addLogEntry( messageTitle, fileName, -1 );
                            // Owner, group and mode are written together when any one of them
                            // differs; the security context is set separately below, so a
                            // context-only change does not rewrite the mode.
                            if ( gid != compareGuid || uid != compareUid || mode !=compareMode)
                            {
                                session.linuxPermissions.setFileModePermission( fileName, uid, gid, mode );
                            }
                            // check linuxPermissions for security context
                            if ( !"".equals(secContextInfo) && !compareSec.equals( secContextInfo ))
                            {
                                session.linuxPermissions.setSecurityContext( fileName, secContextInfo );
                            }
                        }
                    }catch ( Exception e2)
                    {
                        // A malformed number or a failing permission call is logged as a warning
                        // naming the file.
                        fileName = session.messages.getMessage("BS_FPERMIT_SET_PERMISSION_FAIL", fileName);
                        session.logger.logWarning(fileName);
                        session.logger.addLogEntry(fileName, "", -1);
                        if (debug)
                        {
                            e2.printStackTrace();
                        }
                    }
                }
                else
                {
                    if ( FeatureFlags.resourceSupport )
                    {
                        fileName = session.messages.getMessage( "BS_FPERMIT_SET_RESOURCE_FAIL", fileName );
                    }
                    else
                    {
                        fileName = session.messages.getMessage( "BS_FPERMIT_SET_PERMISSION_FAIL", fileName );
                    }
                    session.logger.logError( fileName );
                }
            }
            else if ( "MAC".equals( osName ) )
            {
                if ( session.macResource != null )
                {
                    try
                    {
                        // Mac info is the hex text between INFO= and FORK=; it is compared with
                        // the target's current resource info before anything is written.
                        int fileInfoIndex = info.indexOf("INFO=") + "INFO=".length();
                        int forkIndex = info.indexOf("FORK=");

                        if ( fileInfoIndex >= 0 && forkIndex >= 0 )
                        {
                            String newFileInfo = info.substring( fileInfoIndex, forkIndex );
                            String fileName2 = "";
                            
                            String fileInfo = session.macResource.getResourceInfo(fileName);
      
                            // A decode or comparison failure inside isSameInfo counts as
                            // different, so the resource is then written.
                            if (isSameInfo(session, fileInfo, newFileInfo, checkFork))
                            {
                                fileName2 = session.messages.getMessage( "BS_SAME_RESOURCE_FOUND", fileName );
                                if ( isOnline )
                                {
                                   fileName2 = session.messages.getMessage( "ONLINE_RESTORE_CMD_SAME_FILE_MSG", fileName );
                                }
                                session.logger.logInfo( fileName2 );
                                session.logger.addLogEntry( fileName2, "", -1 );
                                return;
                            }
                            else
                            {
                                String messageTitle = session.messages.getMessage( "BS_FRESOURCE_SET_RESOURCE" );
                                session.logger.logInfo( session.messages.getMessage( "BS_GENERAL_MSG", messageTitle, fileName ));
                                session.logger.addLogEntry( messageTitle, fileName, -1 );
                                // An empty stored info is logged as a resource set, but nothing is
                                // written.
                                if ( "".equals( newFileInfo ) && newFileInfo != null)
                                {
                                    return;
                                }
                                else
                                {
                                	// Restore mode 49 selects setResourceForce; every other mode
                                	// uses setResource.
                                	if (restoreMode != 49)
                                	{
                                        session.macResource.setResource( fileName, newFileInfo, session.overwrite );
                                    }
                                    else
                                    {
                                        session.macResource.setResourceForce(fileName, newFileInfo, session.overwrite);
                                    }
                                }
                            }
                        }
                    }
                    catch ( UtilException e3 )
                    {
                        // With resource support on, the utility's own message is prefixed to the
                        // file name and logged only as a warning, without a log entry.
                        if ( FeatureFlags.resourceSupport )
                        {
                            fileName = e3.getMessage() + fileName;
                            session.logger.logWarning( fileName );
                        }
                        else
                        {
                            fileName = session.messages.getMessage( "BS_FPERMIT_SET_RESOURCE_FAIL", fileName );
                            session.logger.logWarning( fileName );
                            session.logger.addLogEntry( fileName, "", -1 );
                        }
                    }
                    catch ( Exception e )
                    {
                        fileName = session.messages.getMessage( "BS_FPERMIT_SET_RESOURCE_FAIL", fileName );
                        session.logger.logWarning(fileName);
                        session.logger.addLogEntry(fileName, "", -1);
                        if (debug)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                else
                {
                    // Without a Mac resource helper only an error is logged; the resource wording
                    // replaces the permission wording when resource support is on.
                    String message = session.messages.getMessage( "BS_FPERMIT_SET_PERMISSION_FAIL", fileName );
                    if (FeatureFlags.resourceSupport)
                    {
                        String resourceMessage = session.messages.getMessage( "BS_FPERMIT_SET_RESOURCE_FAIL", fileName );
                        session.logger.logError(resourceMessage);
                    }
                    else
                    {
                        session.logger.logError( message );
                    }
                }
            }
        }
    }

     /**
     * To compare the file name that is read from file info and the current file name
     * before applying permission to the file.<br>
     *
     * Apply permission for virtualization does not need to check this.
     *
     * @param clientInfo the client information
     * @param fileName the file name that is read from file info
     * @param curFileName the current file name
     * @return true the two file names are same or virtualization, otherwise false
     */
    private boolean isSameFileName(ClientInfo clientInfo, String fileName, String curFileName)
    {
        if("Microsoft Windows Virtualization".equals(clientInfo.getSubClientName()))
        {
            return true;
        }
        File file1 = new File(fileName);
        File file2 = new File(curFileName);
        // Only the final path component is compared, e.g. /a/x.doc and /b/x.doc count as the same
        // name.
        return file1.getName().equals(file2.getName());
    }

    /**
     * Treats two descriptors as the same when the strings are equal or their UTF-8 byte lengths
     * differ by exactly two, the byte length of AI; e.g. lengths 40 and 42 match, while 40 and 43
     * do not. Contents are not compared in the second case.
     */
    private boolean isEquivalentPermission( String originalSD, String fileSD )
    {
        if ( originalSD.equals( fileSD ))
        {
            return true;
        }
        else
        {
            try
            {
                int dif = originalSD.getBytes( "UTF8" ).length - fileSD.getBytes( "UTF8" ).length;
                int aiLength = "AI".getBytes( "UTF8" ).length;
                if ( Math.abs( dif ) == aiLength )
                {
                    return true;
                }
            } catch ( UnsupportedEncodingException ex )
            {
                return false;
            }
        }
        return false;
    }

    /**
     * Compare the source file info with the target file info to check if they are same or not.
     *
     * @param sourceFileInfo the source file info
     * @param targetFileInfo the target file info
     * @param checkFork does check the fork data or not
     * @return true to indicate the source and target file info are same, otherwise false
     */
    private boolean isSameInfo( RestoreSession session,String sourceFileInfo, String targetFileInfo, boolean checkFork )
    {
        
        if (session.macResource == null)
        {
            // ignore checking resource restore

            return false;
        }
        else
        {
            byte[] sourceBytes;
            byte[] targetBytes;

            try
            {
                // Both infos are hex text; any exception from decoding or comparing makes the
                // method return false.
                sourceBytes = HexCodec.decode( sourceFileInfo );
                targetBytes =HexCodec.decode( targetFileInfo );
                return MacUtil.isInfoEqual( sourceBytes, targetBytes, checkFork, session.overwrite);
            }
            catch ( Exception e )
            {
            }

            return false;
        }
    }
     /**
      * Check if the file path of the specified target is included in protected path or not.
      * @param filePath the file path of the target
      * @return true if the path is one of the protected folders, otherwise false
      */
     private boolean isProtectedPath(String filePath)
     {
        // Matching is by exact string equality, so a path inside a protected folder is not itself
        // treated as protected.
        String[] protectedDir = SystemFolders.getProtectedFolders();

        for (int i=0; i<protectedDir.length; i++)
        {
            if (filePath.equals(protectedDir[i]))
            {
                return true;
            }
        }

        return false;
    }
}
