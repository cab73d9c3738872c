/*
 * Builds the change lists for one backup run by comparing the local file tree with the tree
 * recorded by the previous backup. The constructor creates one SftIndexFile per change category.
 * loadFileLists opens them, generateChangeFiles fills them, and saveAndCloseFileLists closes and
 * drops them, in that order. generateChangeFiles runs genNewFileList, then genDeletedFileList,
 * then detectMovedFiles, which pairs new and deleted entries into moved entries, and then reports
 * totals through backupSetEvent. The counters, sizes, gcCounter, hasNonSystemFile,
 * deletePathPrefix and cancelled are instance state that these passes and their recursion share.
 */
package com.ixdaria.obc;

import com.ixdaria.encryptedio.Base64Codec;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.MacUtil;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 *
 * Backup Preparation
 * <ul>
 * <li>List files</li>
 * <li>Report summary</li>
 * </ul>
 *
 *
 */

public class BackupParams
{
	/**
	 * Fixed when the class loads; when true, isSamePermissionEntry parses the ATTR= and SD=
	 * sections of permission strings instead of only comparing whole strings.
	 */
	private final static boolean permissionDebug = LicenseFlags.IS_WINDOWS_2000_OR_LATER;
	/**
	 * Lower-case extensions checked by isMediaFileName; a match makes addEstimatedSize count a
	 * file's full total size instead of half of it.
	 */
	private final static Object[] mediaFileExtensions =
	{
		"aac", "aif", "aifc", "aiff", "avi", "asf", "asx", "au", "cda", "emf", "divx", "gif", "ivf", "jfif", "jpeg", "jpg", "m4v", "mid", "midi", "mov", "mp3", "mpg",
		"m1v", "mp2", "mp2v", "mpa", "mpe", "mpeg", "mpv2", "qt", "rmi", "png", "ra", "ram", "rjs", "rm", "rmm", "rsml", "rv", "smi", "smil", "snd", "ssm", "wav",
		"wax", "wm", "wma", "wmd", "wmf", "wmp", "wms", "wmv", "wmx", "wmz", "wvx"
	};
	
	/**
	 * Bound to this object; generateChangeFiles adds it to backupSetEvent for the length of one
	 * run and removes it again in its finally block.
	 */
	protected BackupListener eventListener = new ReportFlagAdapter(this);
	
	private static boolean legacyPathCompare = false;
	/**
	 * Runs once at class load: legacyPathCompare becomes true on any platform that is neither Mac
	 * nor Windows, and isVolumeRoot reads it only in its final else-if.
	 */
	static
	{
		if ( !LicenseFlags.IS_MAC && !LicenseFlags.IS_WINDOWS )
		{
			legacyPathCompare = true;
		}
	}
    
    /**
     * Static resource source taken from BackupContext at class load; every log and warning message
     * in this class is looked up through it by key.
     */
    static public ObcRes obcRes =  BackupContext.getObcRes();
    
	/**
	 * Checked at the start of each recursive pass and inside the moved-file loops; once it is true
	 * those passes return at once and generateChangeFiles skips the totals.
	 */
	protected boolean cancelled = false;
    
    /**
     * Only when true are matched, unchanged files written to unchangedFileList and counted in
     * unchangedFileCount.
     */
    protected boolean updatedListEnabled = false;

    /**
     * Each counter rises as an entry goes into its list; detectMovedFiles lowers newFileCount and
     * deletedFileCount by one for each pair it turns into a moved entry.
     */
    protected int newFileCount = 0;
    protected int updatedFileCount = 0;
    protected int deletedFileCount = 0;
    protected int movedFileCount = 0;
    protected int unchangedFileCount = 0;
    protected int permissionUpdateCount = 0;
    protected int deletedDirectoryCount = 0;
    protected int newDirectoryCount = 0;
    
    /**
     * Source of the backup set type, permission, CDP, selection and quota settings that decide
     * which branches the passes take.
     */
    protected BackupSet backupSetConfig;
    protected BackupSetEvent backupSetEvent;
	
    /**
     * One index file per change category, all under backupRoot; new and deleted file keys are
     * lower-cased on Windows so that detectMovedFiles can look them up by a lower-cased name.
     */
    protected SftIndexFile newFileList;
    protected SftIndexFile updatedFileList;
    protected SftIndexFile deletedFileList;
    protected SftIndexFile movedFileList;
    protected SftIndexFile unchangedFileList;
    protected SftIndexFile permissionFileList;
    protected SftIndexFile deltaFileList;
    
    /**
     * Shared by both recursive passes and the moved-file loops; with the & 63 test, every 64th
     * increment (64, 128, ...) calls System.gc and runFinalization, and with & 127 every 128th
     * does.
     */
    protected int gcCounter = 0;
    
    /**
     * Set by isSkippedDrive to the path of a skipped empty network volume; genDeletedFileList then
     * leaves out of the deleted list any directory whose path that prefix starts with.
     */
    private String deletePathPrefix = "";
    
    /**
     * Sum of getTotalSize over new and updated files; it drops by a file's size when
     * detectMovedFiles reclassifies that file as moved, and getTotalSize returns it.
     */
    protected long totalBackupSize = 0;
    /**
     * Filled by addEstimatedSize for new, updated and permission entries; getEstimatedQuota reads
     * it.
     */
    public long estimatedBytes = 0;
    
    /**
     * Set once any new or updated file other than SystemState.bkf is seen; genDeletedFileList
     * reads it, so genNewFileList must run first.
     */
    private boolean hasNonSystemFile = false;
    
    /**
     * Directory that holds every change-list file, chosen once in the constructor.
     */
    private File backupRoot;
    
    protected static MacUtil macUtil = null;
    
    /**
     * macUtil exists only when BackupContext.IS_MAC_FORK_OS; isSameMacInfo uses it and is reached
     * from the IS_MAC_FORK_OS branch of isSamePermission.
     */
    static
    {
    	if (BackupContext.IS_MAC_FORK_OS)
    		macUtil = new MacUtil();
    }
    
    /**
     * Picks the root for the change files: the active backup root if it already holds a change
     * file, and the default backup root otherwise. It then creates all seven lists there with the
     * same FileBase and 15 arguments. The first five list names come from non-final getters, so a
     * subclass can rename those files.
     */
    public BackupParams(BackupSet backupSet, BackupSetEvent backupSetEvent)
        throws BackupException
    {
        this.backupSetConfig = backupSet;
        this.backupSetEvent = backupSetEvent;
        
        // get the active backup root directory to write the change file
        backupRoot = backupSet.getActiveBackupRoot();
        // check if active backup root contain change file
        if ( !backupSet.containsChangeFile( backupRoot ) )
            backupRoot = backupSet.getDefaultBackupRoot();
        
        newFileList = new SftIndexFile(backupRoot, getNewFileListName(), new FileBase(), 15);
        
        updatedFileList = new SftIndexFile(backupRoot, getUpdatedFileListName(), new FileBase(), 15);
        
        deletedFileList = new SftIndexFile(backupRoot, getDeletedFileListName(), new FileBase(), 15);
        
        movedFileList = new SftIndexFile(backupRoot, getMovedFileListName(), new FileBase(), 15);
        
        unchangedFileList = new SftIndexFile(backupRoot, getUnchangedFileListName(), new FileBase(), 15);
        
        permissionFileList = new SftIndexFile(backupRoot, getPermissionFileListName(), new FileBase(), 15);
        
        deltaFileList = new SftIndexFile(backupRoot, getDeltaFileListName(), new FileBase(), 15);
    }

    /**
     * Set this to true to enable the unchanged list.
     * 
     * @param isEnabled
     */
    public final void setUpdatedListEnabled(boolean isEnabled)
    {
        // Has an effect only if called before genNewFileList runs, because the unchanged list is
        // written during that pass.
        updatedListEnabled = isEnabled;
    }

    public String getNewFileListName()
    {
        return "NewFileList";
    }

    public String getUpdatedFileListName()
    {
        return "UpdatedFileList";
    }

    public String getDeletedFileListName()
    {
        return "DeletedFileList";
    }

    public String getMovedFileListName()
    {
        return "MovedFileList";
    }

    public String getUnchangedFileListName()
    {
        return "UnchangedFileList";
    }

    public final String getPermissionFileListName()
    {
        // The returned text is the file name written under backupRoot, so changing its spelling
        // changes which file is created and opened.
        return "UPdatePermissionFileList";
    }

    public final String getDeltaFileListName()
    {
        return "DeltaFileList";
    }
    
    /**
     * Opens the new, updated, deleted, moved, unchanged and permission lists so that the
     * generation passes can write entries into them; synchronized with saveAndCloseFileLists.
     */
    public final synchronized void loadFileLists()
        throws IOException
    {
        IdMapping.debug("BackupSetChangeFile", "Start");
        
        newFileList.open();
        updatedFileList.open();
        deletedFileList.open();
        movedFileList.open();
        unchangedFileList.open();
        permissionFileList.open();
    }
    
    /**
     * Closes the same six lists and sets the fields to null; any later call to a getter that
     * iterates one of these lists then throws NullPointerException.
     */
    public final synchronized void saveAndCloseFileLists()
        throws IOException
    {
        newFileList.close();
        updatedFileList.close();
        deletedFileList.close();
        movedFileList.close();
        unchangedFileList.close();
        permissionFileList.close();
        
        newFileList = null;
        updatedFileList = null;
        deletedFileList = null;
        movedFileList = null;
        unchangedFileList = null;
        permissionFileList = null;
    }
    
    /**
     * Generates the new, updated, deleted and moved file lists.
     * Compares files on local machine with files from server.
     * 
     * @param opNew
     *        Remote file tree, at the top level.
     * @param opOld
     *        Local file tree, at the top level.
     */
    public void generateChangeFiles( FileListNode opNew, FileListNode opOld) throws IOException
    {
    	// Drives the whole comparison. opNew is the tree from the previous backup and opOld the
    	// local tree. Each stage is announced before it runs and again after it completes, through
    	// log, backup-log and sometimes dialog events.
    	IdMapping.debug("BackupSetChangeFile", "generate");
        
    	// The listener is registered before any work and removed in the finally block, so it is
    	// detached even on an exception or on the early return when cancelled.
    	backupSetEvent.addListener( eventListener );    	
        try
        {
       	 	String value =  obcRes.getMessage("BS_GETTING_NEW_FILES_LIST");
       	 	
       	 	backupSetEvent.fireLogInfoEvent(value);
       	 	
       	 	// A single BackupLogEvent object is reused for every message below; key, value ("")
       	 	// and index (-1) are set again before each fire.
       	 	BackupLogEvent logEvent = new BackupLogEvent();
       	 	logEvent.key = value;
   	   		logEvent.value = "";
   	   		logEvent.index = -1;
       	 	
            backupSetEvent.fireLogBackupEvent( logEvent );
            
            // generate is true here and is passed down unchanged through the recursion, so
            // permission changes are recorded at every depth.
            genNewFileList( opNew, opOld, true );
            
            value =  obcRes.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", obcRes.getMessage("BS_GETTING_NEW_FILES_LIST"), obcRes.getMessage("BS_COMPLETE"));
            backupSetEvent.fireLogInfoEvent( value );
            
            logEvent.key = value;
   	   		logEvent.value = "";
   	   		logEvent.index = -1;

            backupSetEvent.fireLogBackupEvent( logEvent );
            
            // No pass runs between the updated-list start and complete messages, because
            // genNewFileList has already filled updatedFileList along with the new list.
            value = obcRes.getMessage("BS_GETTING_UPDATED_FILES_LIST");
            backupSetEvent.fireLogInfoEvent( value );
            
            logEvent.key = value;
   	   		logEvent.value = "";
   	   		logEvent.index = -1;
   	   		
            backupSetEvent.fireLogBackupEvent( logEvent );
            
            value = obcRes.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", obcRes.getMessage("BS_GETTING_UPDATED_FILES_LIST"), obcRes.getMessage("BS_COMPLETE"));
            
            backupSetEvent.fireLogInfoEvent( value );
            
            logEvent.key = value;
   	   		logEvent.value = "";
   	   		logEvent.index = -1;
   	   		
            backupSetEvent.fireLogBackupEvent( logEvent );
            
            backupSetEvent.fireDialogMessageEvent( new TypeInfo( TypeInfo.defaultType, logEvent.key, 0, 0 ) );
            
            value =  obcRes.getMessage("BS_GETTING_DELETED_FILES_LIST");
            
            logEvent.key = value;
   	   		logEvent.value = "";
   	   		logEvent.index = -1;
   	   		
   	   		backupSetEvent.fireLogBackupEvent( logEvent );
   	   		
   	   		backupSetEvent.fireLogInfoEvent( value );
            
            // Its boolean result is not used here; only the entries and counters it leaves behind
            // matter to this method.
            genDeletedFileList( opNew, opOld);
            
            value =  obcRes.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", obcRes.getMessage("BS_GETTING_DELETED_FILES_LIST"), obcRes.getMessage("BS_COMPLETE"));
            
            backupSetEvent.fireLogInfoEvent( value );
            
            logEvent.key = value;
   	   		logEvent.value = "";
   	   		logEvent.index = -1;
   	   		
            backupSetEvent.fireLogBackupEvent( logEvent );
            
            backupSetEvent.fireDialogMessageEvent( new TypeInfo( TypeInfo.defaultType, logEvent.key, 0, 0 ) );
            
            value = obcRes.getMessage("BS_GETTING_MOVED_FILES_LIST");
            
            backupSetEvent.fireLogInfoEvent( value );
            
            logEvent.key = value;
   	   		logEvent.value = "";
   	   		logEvent.index = -1;
   	   		
            backupSetEvent.fireLogBackupEvent( logEvent );
            
            backupSetEvent.fireDialogMessageEvent( new TypeInfo( TypeInfo.defaultType, logEvent.key, 0, 0 ) );
            
            // Must run after both earlier passes, because it pairs entries across newFileList and
            // deletedFileList.
            detectMovedFiles();

            value = obcRes.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", obcRes.getMessage("BS_GETTING_MOVED_FILES_LIST"), obcRes.getMessage("BS_COMPLETE"));
            backupSetEvent.fireLogInfoEvent( value );
            
            logEvent.key = value;
   	   		logEvent.value = "";
   	   		logEvent.index = -1;
   	   		
   	   		backupSetEvent.fireLogBackupEvent( logEvent );
   	   		
   	   		backupSetEvent.fireDialogMessageEvent( new TypeInfo( TypeInfo.defaultType, logEvent.key, 0, 0 ) );

            // When cancelled, the totals and quota messages are skipped, while the finally block
            // still removes the listener.
            if ( cancelled )
            {
            	return;
            }
            
            // The totals are read after move detection, so a file counted as moved no longer
            // appears in the new or deleted totals.
            value = obcRes.getMessage( "BS_NEW_FILE_TOTAL", new Integer( newFileCount ) );
            
            backupSetEvent.fireLogInfoEvent( value );

            logEvent.key = value;
   	   		logEvent.value = "";
   	   		logEvent.index = -1;
   	   		
   	   		backupSetEvent.fireLogBackupEvent( logEvent );
            
   	   		backupSetEvent.fireDialogMessageEvent( new TypeInfo( TypeInfo.defaultType, logEvent.key, 0, 0 ) );
   	   	    
            value = obcRes.getMessage( "BS_NEW_DIRECTORY_TOTAL", new Integer( newDirectoryCount ) );
            
            backupSetEvent.fireLogInfoEvent( value );
            
            logEvent.key = value;
   	   		logEvent.value = "";
   	   		logEvent.index = -1;
   	   		
   	   		backupSetEvent.fireLogBackupEvent( logEvent );
   	   		
   	   		backupSetEvent.fireDialogMessageEvent( new TypeInfo( TypeInfo.defaultType, logEvent.key, 0, 0 ) );
   	   		
            value = obcRes.getMessage( "BS_UPDATED_FILE_TOTAL", new Integer( updatedFileCount ) );
            
            backupSetEvent.fireLogInfoEvent( value );
            
            logEvent.key = value;
   	   		logEvent.value = "";
   	   		logEvent.index = -1;
   	   		
   	   		backupSetEvent.fireLogBackupEvent( logEvent );
   	   		
   	   		backupSetEvent.fireDialogMessageEvent( new TypeInfo( TypeInfo.defaultType, logEvent.key, 0, 0 ) );
            
            value = obcRes.getMessage( "BS_DELETED_FILE_TOTAL", new Integer( deletedFileCount ) );
            
            backupSetEvent.fireLogInfoEvent( value );
            
            logEvent.key = value;
   	   		logEvent.value = "";
   	   		logEvent.index = -1;
   	   		
   	   		backupSetEvent.fireLogBackupEvent( logEvent );
   	   		
   	   		backupSetEvent.fireDialogMessageEvent( new TypeInfo( TypeInfo.defaultType, logEvent.key, 0, 0 ) );
   	   		
            value = obcRes.getMessage( "BS_DELETE_DIRECTORY_TOTAL", new Integer( deletedDirectoryCount ) );
            
            backupSetEvent.fireLogInfoEvent( value );
            
            logEvent.key = value;
   	   		logEvent.value = "";
   	   		logEvent.index = -1;
   	   		
   	   		backupSetEvent.fireLogBackupEvent( logEvent );
   	   		
   	   		backupSetEvent.fireDialogMessageEvent( new TypeInfo( TypeInfo.defaultType, logEvent.key, 0, 0 ) );
   	   		
            value = obcRes.getMessage( "BS_MOVED_FILE_TOTAL", new Integer( movedFileCount ) );
            
            backupSetEvent.fireLogInfoEvent( value );
            
            logEvent.key = value;
   	   		logEvent.value = "";
   	   		logEvent.index = -1;
   	   		
   	   		backupSetEvent.fireLogBackupEvent( logEvent );
   	   		
   	   		backupSetEvent.fireDialogMessageEvent( new TypeInfo( TypeInfo.defaultType, logEvent.key, 0, 0 ) );
            
            // Permission totals and the quota estimate are reported only when permission backup is
            // on or the platform is Mac; on Mac the same counter is reported under the
            // resource-total message key.
            if ((backupSetConfig.isPermissionBackupEnabled() || LicenseFlags.IS_MAC) )
            {
            	String messageKey = "BS_UPDATE_PERMISSION_TOTAL";
            	if (LicenseFlags.IS_MAC)
            		messageKey = "BS_UPDATE_RESOURCE_TOTAL";
            	
                value = obcRes.getMessage( messageKey, new Integer( permissionUpdateCount ) );
                
                backupSetEvent.fireLogInfoEvent( value );
                
                logEvent.key = value;
       	   		logEvent.value = "";
       	   		logEvent.index = -1;
       	   		
       	   		backupSetEvent.fireLogBackupEvent( logEvent );
       	   		
       	   		backupSetEvent.fireDialogMessageEvent( new TypeInfo( TypeInfo.defaultType, logEvent.key, 0, 0 ) );
       	   		
       	   		// The cast to long comes before the multiply, so the int counts cannot overflow.
       	   		// Example: estimatedBytes 10,000,000 with 3 new files and 2 new directories gives
       	   		// 10,000,000 + 5 * 1536 = 10,007,680.
       	   		long totalReqQuota = getEstimatedQuota() + 
       	   			((long) newFileCount + newDirectoryCount) * 1536L;

       	   		value = obcRes.getMessage("BS_EST_QUOTA_NEED", SizeFormatter2.formatBinarySizeAuto(totalReqQuota));
       	   		
       	   		backupSetEvent.fireLogInfoEvent(value);
       	   		
       	   		BackupLogEvent backupLogEvent = new BackupLogEvent();
       	   		backupLogEvent.key = value;
       	   		backupLogEvent.value = "";
       	   		backupLogEvent.index = -1;
       	   		
				backupSetEvent.fireLogBackupEvent(backupLogEvent);
       	   		
       	   		backupSetEvent.fireDialogMessageEvent(new TypeInfo(TypeInfo.defaultType, backupLogEvent.key, 0, 0));
            }
        }
        finally
        {
            backupSetEvent.removeListener(eventListener);
        }
    }
    
    
    /**
     * Recursively generates the new file tree. Stage 1 in generateChangeFiles.
     * 
     * @param opNew 	Remote file or folder, previously backed up.
     * @param opLocal	Local file or folder.
     * @param generate	Whether permission changes are recorded.
     */
    public final void genNewFileList( FileListNode opNew, FileListNode opLocal, boolean generate)
        throws IOException
    {  
        // Recursive calls also return here, so cancelling stops the walk at the next directory.
        if (cancelled)
        	return;
        
		if ((++gcCounter & 63) == 0)
		{
			System.gc();
			System.runFinalization();
		}    
		
		IdMapping.debugMethod("BackupSetChangeFile", "genNewFileList Entry","");
        
        // Remote children are listed only when a remote node exists and the local side has
        // children; otherwise an empty list is used, and every local child then ends up in the new
        // list.
        Iterator itrLocal = opLocal.iterateChildren();
        Collection coRemoteChildren = null;
        if (opNew == null || !itrLocal.hasNext())
        {
            coRemoteChildren = new LinkedList();    // empty
        }
        else
        {
            coRemoteChildren = opNew.listChildren();
        }
        
        // Every remote entry that matches is removed from coRemoteChildren, so a later local child
        // cannot match it again and later searches scan fewer entries.
        while (itrLocal.hasNext())
        {
        	
            BackupFile fiLocalChild = (BackupFile)itrLocal.next();
            
            IdMapping.debugMethod("BackupSetChangeFile", "genNewFileList : local Loop", fiLocalChild.getPath());

            // Entries for which isLocked() is true take this branch, which builds a DirectoryList
            // and recurses; every other entry is compared as a file below.
            if (fiLocalChild.isLocked() )
            { // directory
            	DirectoryList opLocalChild = new DirectoryList(opLocal.getDirectory(), fiLocalChild.getFileName(), fiLocalChild.getSize(), backupSetEvent);
            	
                String sLocalSubDirFullPath = fiLocalChild.getFileName();
                boolean hasRightSubTree = false;
                // Directories match on getFileName with exact, case-sensitive String.equals;
                // remote entries that take the non-locked branch are skipped in this search.
                if (coRemoteChildren != null && coRemoteChildren.size() != 0)
                {
	                Iterator itrRemote = coRemoteChildren.iterator();
	                
	                while (itrRemote.hasNext())
	                {        
	                	BackupFile fiRemoteChild = (BackupFile) itrRemote.next();
	                	
	                	if ( !fiRemoteChild.isLocked() )
	                	{
	                		continue;
	                	}
	                	
                		String sRemoteSubDirFullPath = fiRemoteChild.getFileName();
                		IdMapping.debug("BackupSetChangeFile", 
								"get path from remote tree sRemoteSubDirFullPath: " + sRemoteSubDirFullPath );
                		if ( !sRemoteSubDirFullPath.equals(sLocalSubDirFullPath)) 
						{
							continue;
						}
                		hasRightSubTree = true;
                		
						// Permissions are checked only for "FILE" backup sets with permission
						// backup enabled, or on Mac. Both isSamePermissionEntry and
						// isSamePermission (with update true) must report a difference before an
						// entry is recorded.
						if ("FILE".equals(backupSetConfig.getBackupSetType()) && (backupSetConfig.isPermissionBackupEnabled() || LicenseFlags.IS_MAC))
						{	
							if(!isSamePermissionEntry(fiLocalChild, fiRemoteChild))
							{										
    	                      	if (!isSamePermission(fiLocalChild.getFilePermission(), fiRemoteChild.getFilePermission(), true))
								{
									IdMapping.debug("BackupSetChangeFile", "Add to update permission, Update Permission: 'New=" + fiLocalChild.getFilePermission() + ", Old="+ fiRemoteChild.getFilePermission() + "'");
									if (generate)
									{
										// The recorded entry is a copy of the remote entry
										// carrying the local permission through setOwner, keyed by
										// getType.
										BackupFile aBackupFile2 = fiRemoteChild.duplicate();
										aBackupFile2.setOwner(fiLocalChild.getFilePermission());
										permissionFileList.putEntry( aBackupFile2.getType(), aBackupFile2);
										permissionUpdateCount++;
										addEstimatedSize(aBackupFile2.duplicate());
									}
								}
					        }
						}
				
						// opNew cannot be null here, because coRemoteChildren is non-empty only
						// when opNew was non-null. The matching subtree is compared recursively,
						// and the remote entry is then removed so that it is consumed.
						genNewFileList( new RemoteFileTree(opNew.getDirectory(), sRemoteSubDirFullPath, backupSetEvent), opLocalChild, generate);
                		itrRemote.remove();
			    		break;
	                }
					// No remote directory had the same name, so the directory is new. The
					// recursion with a null remote node then records all of its contents as new as
					// well.
					if (!hasRightSubTree)
					{
						// nothing found in remote tree... this mean the dir is new!
						newFileList.putEntry(sLocalSubDirFullPath, fiLocalChild.duplicate());
						newDirectoryCount++;
						IdMapping.debug("BackupSetChangeFile", "Add To New Tree :Directory: " + sLocalSubDirFullPath);
						// recursive call with empty directory list
		                genNewFileList(null, opLocalChild, generate);
					}
	            }
                else
                {	//no more childs in remote tree
                	// Reached when the remote side had no remaining children; the directory and,
                	// through the recursion, everything below it are recorded as new.
                	newFileList.putEntry( sLocalSubDirFullPath, fiLocalChild.duplicate());
                    newDirectoryCount++;
		    		IdMapping.debug("BackupSetChangeFile", "Add to New Tree: Directory: " + sLocalSubDirFullPath);
					// recursive call with empty directory list
					genNewFileList(null, opLocalChild, generate);
                }
            
            }
            else
            { // file
                // Files match on getType. The getSize value is what this method compares as the
                // last-modified time (iLastModifiedLocal).
                String sFileName = fiLocalChild.getType();
                long iLastModifiedLocal = fiLocalChild.getSize();
                boolean hasRemoteChildren = coRemoteChildren != null && coRemoteChildren.size() != 0;
                boolean matched = false;
                
                // foreach remote file as remote file entry
                if (hasRemoteChildren)
                {
	                Iterator itrRemote = coRemoteChildren.iterator();

					while (itrRemote.hasNext())
					{
						BackupFile fiRemoteChild = (BackupFile) itrRemote.next();

						// Inactive remote entries never match, so a local file whose only
						// counterparts are inactive is recorded as new.
						if (!(fiRemoteChild.isActive()))
							continue;                    
						
						String sRemoteFileName = fiRemoteChild.getType();

						// Names are compared with case-sensitive equals, even though new-file keys
						// are lower-cased on Windows further down.
						if (sRemoteFileName.equals(sFileName))
						{  
							long iLastModifiedRemote = fiRemoteChild.getSize();
							boolean isSame = false;
							// quick way to detect change
							if ( !isSkippedExchangeFile(fiLocalChild))
							{
								// Unchanged means equal getSize values and isSameSize also true.
								isSame = iLastModifiedLocal == iLastModifiedRemote && isSameSize(fiLocalChild, fiRemoteChild);
								IdMapping.debugMethod("BackupSetChangeFile", "[Checking update]",
										"local LastModifed "+iLastModifiedLocal
										+ " Remote LastModifed "+iLastModifiedRemote);
								if ( !isSame )
								{
									// tolerate a modified time shifted by one hour on UNC paths
									isSame = Math.abs(Math.abs(iLastModifiedLocal - iLastModifiedRemote) - (60L * 60L* 1000L)) < 1000L && fiLocalChild.getOwner().startsWith( "\\\\" ) && isSameSize(fiLocalChild, fiRemoteChild);
								}
							}

							boolean enteredBranch = true;
							if (BackupContext.IS_MAC_FORK_OS)
							{
							}
							// Unchanged file: only a permission difference, checked here with
							// update false, or the optional unchanged list can record it.
							if (isSame && enteredBranch)
							{
								if ( "FILE".equals( backupSetConfig.getBackupSetType() ) && ( backupSetConfig.isPermissionBackupEnabled() || LicenseFlags.IS_MAC) )
								{    	                	
									if(!isSamePermissionEntry(fiLocalChild, fiRemoteChild))
	    	                      	{
										if(!isSamePermission(fiLocalChild.getFilePermission(), fiRemoteChild.getFilePermission(), false))
		    	                      	{
		    	                      		IdMapping.debug("BackupSetChangeFile", "Add to Update Permission tree: 'New=" + fiLocalChild.getFilePermission() + ", Old="+ fiRemoteChild.getFilePermission() + "'");
		    	                      		if (generate)
											{
												BackupFile aBackupFile2 = fiRemoteChild.duplicate();
												aBackupFile2.setOwner(fiLocalChild.getFilePermission());
												permissionFileList.putEntry( aBackupFile2.getType(), aBackupFile2);
												permissionUpdateCount++;
												addEstimatedSize(aBackupFile2.duplicate());
											}
		    	                      	}
	    	                      	}
								}		                	

								if ( updatedListEnabled )
								{
									unchangedFileList.putEntry( sFileName, fiLocalChild.duplicate() );
									unchangedFileCount++;
								}
							}
							else
							{
								// copy the stored attributes from the remote entry
								fiLocalChild.setVersion(fiRemoteChild.getVersion() );
								// These setters change fiLocalChild itself, so the copy put into
								// updatedFileList carries the remote version, retention, modified
								// time and description.
								fiLocalChild.setRetention(fiRemoteChild.getRetention());
								fiLocalChild.setModifiedTime(fiRemoteChild.getModifiedTime());
								fiLocalChild.setDescription(fiRemoteChild.getDescription());
							
								updatedFileList.putEntry(sFileName, fiLocalChild.duplicate()) ;
								updatedFileCount++;
								// Updated files add to both the total backup size and the quota
								// estimate.
								totalBackupSize += fiLocalChild.getTotalSize();
								addEstimatedSize(fiLocalChild.duplicate());
								if (!sFileName.equals("SystemState.bkf"))
									hasNonSystemFile = true;
							}
							
							IdMapping.debugMethod("BackupSetChangeFile", "genNewFileList", "remove itrRemote ");
							// Removing the matched remote entry keeps it out of every later
							// comparison in this directory.
							itrRemote.remove();
							
							IdMapping.debugMethod("BackupSetChangeFile", "genNewFileList", "continue LocalLoop");
							matched = true;
							break;
						} // same type
					} // remote loop
                } // has remote children
                
                if (matched)
                {
                	continue;
                }
                
                // The key is lower-cased on Windows so that detectMovedFiles, which looks names up
                // in lower case, can find this entry; updated and unchanged keys are not
                // lower-cased.
                String sNewFileKey = sFileName;
                if ( LicenseFlags.IS_WINDOWS )
				{
					sNewFileKey = sFileName.toLowerCase();
				}
				newFileList.putEntry( sNewFileKey, fiLocalChild.duplicate() );
				newFileCount++;
				totalBackupSize += fiLocalChild.getTotalSize();
				addEstimatedSize(fiLocalChild.duplicate());
				
				// Reached both when the remote list was empty and when no remote entry matched,
				// but only the second case is logged.
				if (hasRemoteChildren)
				{
					IdMapping.debug("BackupSetChangeFile", "Add To New Tree: File:" + sFileName);
				}

				if (!sFileName.equals("SystemState.bkf"))
					hasNonSystemFile = true;
            } // file
        } // local loop
    }

    /**
     * Recursively generates the deleted file tree. Stage 2 in generateChangeFiles.
     * 
     * @param opRemote 	Remote file or folder, previously backed up.
     * @param opLocal	Local file or folder.
     * 
     * @return boolean	true if every child may be deleted
     */
    protected boolean genDeletedFileList( FileListNode opRemote, FileListNode opLocal )
        throws IOException
    {
    	// For Exchange, SQL Server, MySQL and Oracle sets where only SystemState.bkf or nothing
    	// was new or updated, nothing is recorded as deleted. A warning is logged unless no upload
    	// was expected.
    	if ( isDatabaseBackupSource() && !hasNonSystemFile )
    	{
    		if ( !backupSetConfig.isNoFileUploadExpected() )
    		{
    			backupSetEvent.fireLogWarnEvent( obcRes.getMessage( "NO_FILE_UPLOAD" ) );
    		}
    		
    		return true;
    	}
    	
    	if ( cancelled )
        {
            return true;
        }
    	
    	// Same gcCounter as genNewFileList, so the 64-call rhythm continues across both passes.
    	if ( ( ++gcCounter & 63 ) == 0 )
        {
            System.gc();
            System.runFinalization();
        }
    	
    	// status starts true and only ever changes to false. The return value tells the parent
    	// call whether every child here may be deleted, which decides whether the parent directory
    	// itself is recorded.
    	boolean status = true;    	
    	Iterator itrRemote = opRemote.iterateChildren();
    	Collection coLocalChildren = null;
    	
    	// Mirrors genNewFileList with the roles swapped: the remote children drive the loop, and
    	// local children are listed only when a local node exists and there is something to match.
    	if ( opLocal == null || !itrRemote.hasNext() )
    	{
    		coLocalChildren = new LinkedList();
    	}
    	else
    	{
    		coLocalChildren = opLocal.listChildren();
    	}
    		
    	// foreach remote child
    	while ( itrRemote.hasNext() )
    	{
    		BackupFile fiRemoteChild = ( BackupFile ) itrRemote.next();  
    		
    		IdMapping.debugMethod("BackupSetChangeFile", "genDeletedFileList remote File Path", fiRemoteChild.getPath() );
    		
    		// files and directories are handled differently	
    		if ( fiRemoteChild.isLocked() )
    		{// a directory    					

    			RemoteFileTree opRemoteChild = new RemoteFileTree(opRemote.getDirectory(), fiRemoteChild.getFileName(), backupSetEvent);
				String sRemoteSubDirFullPath = fiRemoteChild.getFileName();

				boolean childStatus;

				// No local children are left. A skipped drive marks this level as not fully
				// deletable unless its path, or its parent, is two backslashes. An excluded entry
				// is skipped without changing status.
				if ( coLocalChildren == null || coLocalChildren.size() == 0 )
				{
					File dir = new File( sRemoteSubDirFullPath );
					
					if ( isSkippedDrive( fiRemoteChild ) )
					{
						if ( !"\\\\".equals( sRemoteSubDirFullPath ) && !"\\\\".equals( dir.getParent() ) )
						{
							status = false;
							continue;
						}
					}

					if ( isExcluded( fiRemoteChild ) )
					{
						continue;
					}
				}
				else
				{// has some remaining children
					boolean foundDir = false;
					Iterator itrLocal = coLocalChildren.iterator();                	
					
					while ( itrLocal.hasNext() )
					{
						BackupFile fiLocalChild = ( BackupFile ) itrLocal.next();   
						
						if ( fiLocalChild.isLocked() )
						{
							String sLocalSubDirFullPath = fiLocalChild.getFileName();
							IdMapping.debugMethod("BackupSetChangeFile", "genDeletedFileList: Local path", sLocalSubDirFullPath );							
							
							// The match is exact and case-sensitive on getFileName. After the
							// recursion the local entry is removed so that it cannot match again.
							if ( fiRemoteChild.getFileName().equals( sLocalSubDirFullPath ) )
							{
								DirectoryList opLocalChild = new DirectoryList(opLocal.getDirectory(), sLocalSubDirFullPath, fiLocalChild.getSize(), backupSetEvent);
								
								// recursively process sub-directory
								childStatus = genDeletedFileList( opRemoteChild, opLocalChild );    	                		
								
								// status takes the child's result only while it is still true, so
								// one false child keeps this level false.
								if ( status )
								{
									status = childStatus;
								}
								
								//remove from local childList
								itrLocal.remove();
								foundDir = true;
								break;
							}
						}
					}   
					
					if ( foundDir )
					{
						continue;
					}
					
					// Not present locally: excluded or skipped-drive entries are passed over
					// without setting status to false, unlike the empty-local case above.
					File dir = new File( sRemoteSubDirFullPath );						
					if ( isExcluded( fiRemoteChild ) )
					{
						continue;
					}
					
					if ( isSkippedDrive( fiRemoteChild ) )
					{
						if ( !"\\\\".equals( sRemoteSubDirFullPath ) && !"\\\\".equals( dir.getParent() ) )
						{
							continue;
						}
					}
				}
				
				// A null local node makes coLocalChildren empty in the recursion, so every
				// descendant is handled as missing locally.
				childStatus = genDeletedFileList( opRemoteChild, null );    		
				
				if ( status )
				{
					status = childStatus;
				}

				// The directory is recorded only if deletes are tracked, its source is not
				// missing, CDP does not keep it, and every child was deletable. A missing source
				// or a kept entry sets status to false. When deletes are not tracked, nothing is
				// recorded and status keeps the child result.
				if ( shouldTrackDeletes() )
				{					
					if ( isSourceMissing( fiRemoteChild ) )
					{
						status = false;
						continue;
					}
					
					if ( !isKeptByCdp( fiRemoteChild ) && status )
					{
						// keep the directory when a skipped drive below it was recorded
						if ( !deletePathPrefix.startsWith( sRemoteSubDirFullPath ) )
						{
							// write to new delete tree
							deletedFileList.putEntry( sRemoteSubDirFullPath, fiRemoteChild.duplicate());                                      
							deletedDirectoryCount++;
							IdMapping.debug("BackupSetChangeFile", "Add to Delete Tree: Directory: " + sRemoteSubDirFullPath);
						}
						continue;
					}
					
					status = false;
				}
    		}
    		else
    		{// a file
    			String sRemoteFile = fiRemoteChild.getType();
    			
    			// With no local children and deletes not tracked, the file is kept and this level
    			// becomes not fully deletable.
    			if ( coLocalChildren == null || coLocalChildren.size() == 0 )
    			{
    				if ( !shouldTrackDeletes() )
    				{
    					// do not delete
    					status = false;
    					continue;
    				}    				
    			}
    			else
    			{    				
    				// try match files in local tree
    				boolean found = false;
    				
    				// Only active local files with the same getType match; a match is removed and
    				// needs no delete entry.
    				Iterator itrLocal = coLocalChildren.iterator();
    				
    				while ( itrLocal.hasNext() )
    				{
    					BackupFile fiLocalChild = ( BackupFile ) itrLocal.next();
    					
    					if ( !(fiLocalChild.isActive()) )
							continue;   
    					
    					String sLocalFile = fiLocalChild.getType();
    					
    					if ( sLocalFile.equals( sRemoteFile ) )
    					{
    						found = true;
    						itrLocal.remove();
    						break;
    					}
    				}
    				
    				// A file missing locally while deletes are not tracked is skipped without
    				// changing status.
    				if ( found || !shouldTrackDeletes() )
    				{
    					continue;
    				}
    			}
    			
    			// file to be deleted
    			String sDeleteKey = sRemoteFile;
				// Lower-cased on Windows, matching the new-file keys, so detectMovedFiles can pair
				// the two by key.
				if ( LicenseFlags.IS_WINDOWS )
				{
					sDeleteKey = sRemoteFile.toLowerCase();
				}

				// Each of these checks keeps the file and makes this level not fully deletable;
				// only a missing source also logs a message.
				if ( isSourceMissing( fiRemoteChild ) )
				{    						
					status = false;	
					backupSetEvent.fireLogInfoEvent( obcRes.getMessage( "DB_BACKUP_FILE_DOES_NOT_EXIST", fiRemoteChild.getPath() ) );
					continue;
				}    					
				    					
				if ( isSkippedDrive( fiRemoteChild ) )
				{    						
					status = false;
					continue;
				}
				
				// A file is recorded only while status is still true. Once an earlier child set
				// status to false, every later missing file in this directory is kept as well.
				if ( !isKeptByCdp( fiRemoteChild ) && status )    					
				{
					deletedFileList.putEntry( sDeleteKey, fiRemoteChild.duplicate() );  
					deletedFileCount++;
					IdMapping.debug("BackupSetChangeFile", "Add to Delete Tree: File: " + sRemoteFile);	
					continue;
				}
				
				status = false;
    		}
    	}
    	
        return status;
    }       

    /**
     * Might be overridden by derived class.
     * @return true
     */
    protected boolean shouldTrackDeletes()
    {
    	// Default hook for subclasses. Returning false means no delete entries are written, and
    	// locally missing files are kept.
    	return true;
    }
    
    /**
     * Iterates the shorter of the new and deleted lists and looks up candidates in the other by
     * key. Example: 3 new against 10 deleted walks the 3 new entries. A pair needs the same key,
     * equal getSize, and the deleted entry's getTotalSize equal to the new entry's getCreatedTime.
     * Each entry pairs at most once, because of the break.
     */
    protected final void detectMovedFiles() 
    		throws IOException
    {
        if ( newFileCount < deletedFileCount )
        {
        	Iterator dfeOptIterator;
        	Iterator nfeOptIterator;
        	BackupFile deletedAttr;
        	String newFileName;
            long newAttrModifiedTime;                
        	BackupFile newAttr;
            String newAttrType;
            
            // iterate over new file list and see if there is a file moved 
            nfeOptIterator = newFileList.entryIterator();
            
            while ( nfeOptIterator.hasNext() )
            {
                if ( cancelled )
                {
                    return;
                }
                
                if ( ( ++gcCounter & 127 ) == 0 )
                {
                    System.gc();
                    System.runFinalization();
                }
                
                newAttr = ( BackupFile ) nfeOptIterator.next();
                newAttr.getFileName();
                newFileName = newAttr.getType();
                newAttrModifiedTime = newAttr.getCreatedTime();
                newAttrType = newFileName;
                
                if ( LicenseFlags.IS_WINDOWS )
				{
					newAttrType = newFileName.toLowerCase();
				}
                
                // newAttrType is lower-cased on Windows the same way the deleted keys were, so a
                // file moved between folders is found whatever its stored case.
                dfeOptIterator = deletedFileList.findByKey( newAttrType ).iterator();

                while ( dfeOptIterator.hasNext() )
                { // seek in deleted file tree for ONLY the same
                    // file type
                    if ( cancelled )
                    {
                        return;
                    }
                    
                    deletedAttr = ( BackupFile ) dfeOptIterator.next();
                    
                    if ( newAttr.getSize() == deletedAttr.getSize() )
                    {
                        try
                        {
                            deletedAttr.getDescription();
                            
                            if ( deletedAttr.getTotalSize() == newAttrModifiedTime )                                    
                            {
                                // a file is moved from one directory
                                // to another
                                BackupFile moved = deletedAttr.duplicate();
                                moved.setComment( newAttr.getFileName() );
                                moved.setOwner(newAttr.getFilePermission());
                                movedFileList.putEntry( newFileName, moved );
                                movedFileCount++;
                                deletedFileList.removeEntry( deletedAttr );
                                deletedFileCount--;
                                newFileList.removeEntry( newAttr );
                                newFileCount--;
                                totalBackupSize -= newAttr.getTotalSize();
                                
                                // end of deleted entry loop
                                break;
                            }
                        }
                        catch ( Exception ignore )
                        {
                            // A failure while comparing one candidate is reported as a file-system
                            // error and the search goes on with the next candidate.
                            backupSetEvent.fireFSErrorEvent( ignore.getMessage() );
                        }
                    }
                } // end deleted file entry loop
            }
            return;
        }
        
        // deleted file entry <= new file entry
    	Iterator dfeOptIterator;
    	Iterator nfeOptIterator;
    	BackupFile newAttr;
        String deleteFile;
        String deleteFileKey;
        long newAttrModifiedTime;
    	BackupFile deletedAttr;
        
        // iterate over deleted file tree and see if there is a file
        // moved
        dfeOptIterator = deletedFileList.entryIterator();
        
        // Deleted count is not above new count, so the deleted list is walked and new entries are
        // looked up by key.
        while ( dfeOptIterator.hasNext() )
        {
            if ( cancelled )
            {
                return;
            }
            
            if ( ( ++gcCounter & 127 ) == 0 )
            {
                System.gc();
                System.runFinalization();
            }
            
            deletedAttr = ( BackupFile ) dfeOptIterator.next();
            deleteFile = deletedAttr.getType();
            deleteFileKey = deleteFile;
            
            if ( LicenseFlags.IS_WINDOWS )
			{
				deleteFileKey = deleteFile.toLowerCase();
			}
            
            nfeOptIterator = newFileList.findByKey( deleteFileKey ).iterator();
            
            while ( nfeOptIterator.hasNext() )
            { // seek in new file tree for ONLY the same file type
                if ( cancelled )
                {
                    return;
                }
                newAttr = ( BackupFile ) nfeOptIterator.next();
                
                if ( deletedAttr.getSize() == newAttr.getSize() )
                {
                    newAttr.getFileName();
                    newAttrModifiedTime = newAttr.getCreatedTime();
                    
                    try
                    {
                        deletedAttr.getDescription();
                        
                        // The same time test as the first branch, written with the operands the
                        // other way round.
                        if ( newAttrModifiedTime == deletedAttr.getTotalSize() )
                        {
                            // a file is moved from one directory to
                            // another
                            BackupFile moved = deletedAttr.duplicate();
                            moved.setComment( newAttr.getFileName() );
                            moved.setOwner(newAttr.getFilePermission());
                            movedFileList.putEntry( deleteFile, moved );
                            movedFileCount++;
                            deletedFileList.removeEntry( deletedAttr );
                            deletedFileCount--;
                            newFileList.removeEntry( newAttr );
                            newFileCount--;
                            totalBackupSize -= newAttr.getTotalSize();
                            
                            // signal end of new file entry loop
                            break;
                        }
                    }
                    catch ( Exception e )
                    {
                    }
                }
            }
        }
    }
    
    /**
     * Has the same two-way choice of which list to walk as detectMovedFiles, but pairs entries on
     * key and equal getSize only, with no time test. Each moved copy also gets status "F".
     */
    protected final void detectMovedFilesReverse() 
    		throws IOException
    {
        if ( newFileCount < deletedFileCount )
        {
        	Iterator dfeOptIterator;
        	Iterator nfeOptIterator;
        	BackupFile deletedAttr;
        	BackupFile newAttr;
            String newAttrName;
            String newAttrType;
            
            // iterate over new file list and see if there is a file moved
            nfeOptIterator = newFileList.entryIterator();
            
            while ( nfeOptIterator.hasNext() )
            {
                if ( cancelled )
                {
                    return;
                }
                
                if ( ( ++gcCounter & 127 ) == 0 )
                {
                    System.gc();
                    System.runFinalization();
                }
                
                newAttr = ( BackupFile ) nfeOptIterator.next();                    
                newAttrName = newAttr.getType();
                newAttrType = newAttrName;
                
                if ( LicenseFlags.IS_WINDOWS )
				{
					newAttrType = newAttrName.toLowerCase();
				}
                
                dfeOptIterator = deletedFileList.findByKey( newAttrType ).iterator();
                
                while ( dfeOptIterator.hasNext() )
                { // seek in deleted file tree for ONLY the same file type
                    if ( cancelled )
                    {
                        return;
                    }
                    
                    deletedAttr = ( BackupFile ) dfeOptIterator.next();
                    
                    if ( newAttr.getSize() == deletedAttr.getSize() )
                    {
                        // a file is moved from one directory to another
                        BackupFile moved = deletedAttr.duplicate();
                        moved.setOwner(newAttr.getFilePermission());
                        moved.setComment( newAttr.getFileName() );
                        moved.setStatus( "F" );
                        movedFileList.putEntry( newAttrName, moved );
                        movedFileCount++;
                        deletedFileList.removeEntry( deletedAttr );
                        deletedFileCount--;
                        newFileList.removeEntry( newAttr );
                        newFileCount--;
                        totalBackupSize -= newAttr.getTotalSize();
                        
                        // end of deleted entry loop
                        break;
                    }
                } // end deleted file entry loop
            }
            return;
        }
        
        // deleted file entry <= new file entry
    	Iterator dfeOptIterator;
    	Iterator nfeOptIterator;
    	BackupFile newAttr;
        String deleteFile;
        String deleteFileKey;
    	BackupFile deletedAttr;
        
        // iterate over deleted file tree and see if there is a file
        // moved
        dfeOptIterator = deletedFileList.entryIterator();
        
        while ( dfeOptIterator.hasNext() )
        {
            if ( cancelled )
            {
                return;
            }
            
            if ( ( ++gcCounter & 127 ) == 0 )
            {
                System.gc();
                System.runFinalization();
            }
            
            deletedAttr = ( BackupFile ) dfeOptIterator.next();
            deleteFile = deletedAttr.getType();
            deleteFileKey = deleteFile;
            
            if ( LicenseFlags.IS_WINDOWS )
			{
				deleteFileKey = deleteFile.toLowerCase();
			}
            
            nfeOptIterator = newFileList.findByKey( deleteFileKey ).iterator();
            
            while ( nfeOptIterator.hasNext() )
            { // seek in new file tree for ONLY the same file type
                if ( cancelled )
                {
                    return;
                }
                newAttr = ( BackupFile ) nfeOptIterator.next();
                
                if ( deletedAttr.getSize() == newAttr.getSize() )
                {
                    // a file is moved from one directory to another
                    BackupFile moved = deletedAttr.duplicate();
                    moved.setOwner(newAttr.getFilePermission());
                    moved.setComment( newAttr.getFileName() );
                    moved.setStatus( "F" );
                    movedFileList.putEntry( deleteFile, moved );
                    movedFileCount++;
                    deletedFileList.removeEntry( deletedAttr );
                    deletedFileCount--;
                    newFileList.removeEntry( newAttr );
                    newFileCount--;
                    totalBackupSize -= newAttr.getTotalSize();
                    
                    // signal end of new file entry loop
                    break;
                }
            }
        }
    }
    
    protected final boolean isCancelled()
    {
        return cancelled;
    }
    
    /**
     * Mac: true for "/", "/Volumes/", or a single name under /Volumes/ that is a directory on
     * disk. Example: "/Volumes/Data/" trims to "/Volumes/Data", and the search for "/" from index
     * 10 returns -1. Windows: true for a path that starts with two backslashes (but not the
     * long-path prefix) and has at most one inner backslash, such as server\share. Drive-letter
     * paths return false.
     */
    protected static final boolean isVolumeRoot( String sFileName )
    {
        /* "/" is a volume root on Mac OS X Panther */
        if ( LicenseFlags.IS_MAC )
        {
            String MAC_OS_XPANTHER_ROOT = "/Volumes/";
            if ( "/".equals( sFileName ) || MAC_OS_XPANTHER_ROOT.equals( sFileName ))
            {
                return true;
			}
            // Trimming the trailing slash first makes "/Volumes/Data" and "/Volumes/Data/" give
            // the same result.
            String vol_path = FileNames.removeTrailing(sFileName, "/");
            if ( vol_path.startsWith( MAC_OS_XPANTHER_ROOT )
                		&& vol_path.length() > MAC_OS_XPANTHER_ROOT.length() )
            {
                // NOT: "/Volumes/" or "/"
                int nextslash = vol_path.indexOf( "/", MAC_OS_XPANTHER_ROOT.length() + 1 );
                
                if ( nextslash == -1 )
                {
                    // NO slash beyond "/Volumes/drivename"
                    File f = new File( sFileName );
                    if ( f.isDirectory() )
                    {
                        return true;
                    }
                }
            }
        }
        
        if ( LicenseFlags.IS_WINDOWS )
        {
            final String VOL_PREFIX = "\\\\";
            final String LONG_UNC_PREFIX = "\\\\?\\";
            
            if ( sFileName.startsWith( VOL_PREFIX ) && !sFileName.startsWith( LONG_UNC_PREFIX ) )
            {
  				int subdircount;

				// After the leading pair and any trailing backslash are stripped,
				// "server\share\dir" has a second inner backslash and is not a root, while
				// "server\share" is.
				sFileName = FileNames.removeTrailing(FileNames.removeLeading(sFileName, VOL_PREFIX), "\\");
                subdircount = sFileName.indexOf( "\\" );
                if ( subdircount == -1 )
                {
                    // volume root as it is
                    return true;
                }
                else
                {
                    subdircount = sFileName.indexOf( "\\", subdircount + 1 );
                    
                    if ( subdircount == -1 )
                    {
                        // volume root as it is
                        return true;
                    }
                }
            }
        }
        else if ( LicenseFlags.IS_NETWARE || legacyPathCompare )
        {
        }
        
        return false;
    }
    
    /**
     * 
     * @param sTypeStr drive type code
     * @return true on Windows when the code is 2 or 6
     */
    protected static final boolean isRemovableDriveType( String sTypeStr )
    {
        // An empty or non-numeric code counts as not removable, and every platform other than
        // Windows returns false.
        if ( LicenseFlags.IS_WINDOWS )
        {
            int itype = 0;
            
            // if empty string
            if ( "".equals( sTypeStr ) )
            {
                return false;
            }
            try
            {
                itype = Integer.parseInt( sTypeStr );
            }
            // treat as not removable drive
            catch ( Exception ex )
            {
                return false;
            }
            
            return itype == 6 || itype == 2;
        }
        else
        {
        	return false;
        }
    }
    
    /**
     * @return iterator over the entries of the new file list.
     */
    public final Iterator getNewFileIterator()
    {
        // These iterator getters read the live lists and must be called before
        // saveAndCloseFileLists, which sets them to null.
        return newFileList.entryIterator();
    }
    
    /**
     * @return iterator over the entries of the updated file list.
     */
    public final Iterator getUpdatedFileIterator()
    {
        return updatedFileList.entryIterator();
    }
    
    /**
     * @return iterator over the entries of the deleted file list.
     */
    public final Iterator getDeletedFileIterator()
    {
        return deletedFileList.entryIterator();
    }
    
    /**
     * @return iterator over the entries of the moved file list.
     */
    public final Iterator getMovedFileIterator()
    {
        return movedFileList.entryIterator();
    }
    
    /**
     * @return iterator over the entries of the unchanged file list.
     */
    public final Iterator getUnchangedFileIterator()
    {
        return unchangedFileList.entryIterator();
    }
    
    public final Iterator getPermissionFileIterator()
    {
        return permissionFileList.entryIterator();
    }
    
    /**
     * @return The number of entries in the deleted file list.
     */
    public final int getDeletedFileCount()
    {
        // Counts what the list holds, not the deletedFileCount field; the same applies to the
        // moved, unchanged and permission counts below.
        return deletedFileList.countEntries();
    }
    
    public final int getMovedFileCount()
    {
        return movedFileList.countEntries();
    }
    
    public final int getUnchangedFileCount()
    {
        return unchangedFileList.countEntries();
    }
    
    public final int getPermissionFileCount()
    {
        return permissionFileList.countEntries();
    }
    
    /**
     * @param dwPerm1
     * @param dwPerm2
     * @return
     */
    public final boolean isSamePermission(String dwPerm1, String dwPerm2, boolean update)
    {
    	// The update flag is used only on the Mac fork path. Any exception, for example from a
    	// null argument, makes the result false.
    	IdMapping.debugMethod("BackupSetChangeFile", "checking SamePermission", dwPerm1 + " , " + dwPerm2);
		try
		{
			if ( LicenseFlags.IS_NT_OR_LATER )
			{
				try
				{
					// NT or later: only the UTF-8 byte lengths are compared. The result is true
					// when they differ by exactly the length of "AI", which is 2 bytes. Example:
					// 40 and 42 give true, while 40 and 40, including identical strings, give
					// false.
					int aLength = dwPerm1.getBytes("UTF8").length ;
		
					int bLength = dwPerm2.getBytes("UTF8").length ;
					int newLength = "AI".getBytes("UTF8").length;
					/*if abs(aLength - bLength) = length of attribute information*/
					if(Math.abs(aLength - bLength) == newLength)
					{
						return true;
					}
					return false;
				}
				catch (UnsupportedEncodingException e)
				{
					
				}
				return false;
			}
			else if (BackupContext.IS_MAC_FORK_OS)
			{
				IdMapping.debugMethod("BackupSetChangeFile", "isSamePermission", "IS_MAC_FORK_OS");
				// The "".equals checks come first but do not throw on null, and the null checks
				// then catch null arguments.
				if ("".equals(dwPerm1) || dwPerm1== null || "".equals(dwPerm2) || dwPerm2 == null)
				{
					return false;
				}
				String info_prefix = "INFO=";
				String finder_prefix = "FORK=";
				int info1Index = dwPerm1.indexOf(info_prefix);
				int finder1Index = dwPerm1.indexOf(finder_prefix);
				String info1 = "";
				if (info1Index < 0 || finder1Index < 0)
				{
					return false;
				}
				else
				{
					// Takes the text between "INFO=" and "FORK="; if FORK= comes first, substring
					// throws and the outer catch returns false.
					info1 = dwPerm1.substring(
							info1Index + info_prefix.length(),
							finder1Index); 
				}
				int info2Index = dwPerm2.indexOf(info_prefix);
				int finder2Index = dwPerm2.indexOf(finder_prefix);
				String info2 = "";
				if ( info2Index < 0 || finder2Index < 0 )
				{
					return false;
				}
				else
				{
					info2 = dwPerm2.substring(
							info2Index + info_prefix.length(),
							finder2Index);
				}
				if (isSameMacInfo(info1, info2, update))
				{
					return true;  
				}
				else
				{
					return false;
				}
			}
			// On other platforms the permission strings must be exactly equal.
			return dwPerm1.equals(dwPerm2);
		}		     
    	catch (Exception e)
    	{
    		IdMapping.debugMethod("BackupSetChangeFile", "Error ", e.getMessage());
    		return false;
    	}
    }
    
    /**
     * get file info & finder info
     * and compare
     * @param info1 
     * @param info2
     * @return 
     */
    public final boolean isSameMacInfo(String info1, String info2, boolean update)
    {
    	// Both values are Base64-decoded. Only blobs of equal length are handed to
    	// macUtil.isInfoEqual; a length mismatch or any decoding error gives false.
    	try
    	{
    		byte[] tmp = Base64Codec.decode(info1);
    		byte[] tmp2 = Base64Codec.decode(info2);

    		if ( tmp.length == tmp2.length )
    		{
    			if(macUtil.isInfoEqual(tmp, tmp2, update))
    			{
    				return true;
    			}

    			return false;
    		}
    	}
    	catch (Exception e)
    	{    		
    	}
    	return false;
    }
         	 	
    public final boolean isSystemPath(String path)
    {
    	// True when the path begins with any logical drive string that DriveUtil reports.
    	String[] drives = DriveUtil.getLogicalDrives();
    	for (int i = 0; i < drives.length; i++)
    	{
    		if (path.startsWith(drives[i]))
    			return true;
    	}
    	return false;
    }
    
    public final boolean isSkippedDrive( BackupFile fiLocalChild )
    {    	
    	// Only Windows "FILE" sets can skip a drive. emptyDrive is true if the path is selected,
    	// missing, or an empty drive according to backupSetConfig.
    	if(LicenseFlags.IS_WINDOWS)
    	{
    		String path = fiLocalChild.getFileName();
    		File dir = new File( path );
    		
    		boolean emptyDrive = backupSetConfig.isSelectedPath( path ) || backupSetConfig.isMissingPath( path ) || backupSetConfig.isEmptyDrive(dir);
    		
    		if ( backupSetConfig.getBackupSetType().equals("FILE") )
        	{            		
	    		// A volume root is skipped exactly when emptyDrive holds. Unless the path or its
	    		// parent is two backslashes, a warning is logged and deletePathPrefix is
	    		// overwritten, so only the most recent skipped path protects its ancestors.
	    		if (isVolumeRoot( fiLocalChild.getPath() ))
        		{	    			
	    			if ( emptyDrive )
	    			{
	    				if ( !"\\\\".equals( path ) && !"\\\\".equals( dir.getParent() ) )
	    				{		    			
			    			String message = obcRes.getMessage( "BS_SKIPPING_EMPTY_NETWORK_DRIVE", fiLocalChild.getPath() );
			    			backupSetEvent.fireLogWarnEvent( message );
			    			backupSetEvent.fireLogServerWarnEvent( message );
			    			
			    			deletePathPrefix = path;
	    				}
	    				return true;	    			
	    			}  
	    			else
	    			{
	    				return false;
	    			}
        		}
	    		
				// A removable drive that is not under a logical drive path and meets emptyDrive is
				// skipped, with a warning; every other case returns false.
				if ( isRemovableDriveType( fiLocalChild.getDatabaseType() ) && !isSystemPath( fiLocalChild.getPath() ) && emptyDrive )
				{
	    			String message = obcRes.getMessage( "BS_SKIPPING_EMPTY_REMOVABLE_DRIVE", fiLocalChild.getPath() );
	    			backupSetEvent.fireLogWarnEvent( message );
	    			backupSetEvent.fireLogServerWarnEvent( message );
	    			
	    			return true;
				}
				
				if ( backupSetConfig.getSelectedSources().contains( fiLocalChild.getPath() ) )
				{
					return false;	
				}
        	}
    	}
    	return false;    	
    }
    
    public final int getTotalChangeCount()
    {
    	// Unchanged files add to this sum only when updatedListEnabled was set during
    	// genNewFileList.
    	return newFileCount + updatedFileCount + 
    		deletedFileCount + movedFileCount + 
    		unchangedFileCount + permissionUpdateCount +
    		deletedDirectoryCount + newDirectoryCount;
    }
    
    public final long getTotalSize()
    {
    	return totalBackupSize;
    }
    
    private final boolean isDatabaseBackupSource()
    {
    	// These four exact type strings are what genDeletedFileList treats as a database source.
    	return "Microsoft Exchange Server".equals( backupSetConfig.getBackupSetType() ) ||
    		"Microsoft SQL Server".equals( backupSetConfig.getBackupSetType() ) ||
    		"MySQL".equals( backupSetConfig.getBackupSetType() ) ||
    		"Oracle Database Server".equals( backupSetConfig.getBackupSetType() );
    }
    
    public final boolean isRootPath(final String path)
    {    	
    	// On Windows a root must equal a logical drive string exactly; elsewhere only "/" is a
    	// root.
    	if (LicenseFlags.IS_WINDOWS)
    	{
    		String[] drives = DriveUtil.getLogicalDrives();
        	for (int i = 0; i < drives.length; i++)
        	{
        		if (path.equals(drives[i]))
        			return true;
        	}
        	return false;    		
    	}
    	
    	return "/".equals(path);
    }
    
    public final boolean isSamePermissionEntry(BackupFile fiLocalChild, BackupFile fiRemoteChild)
    {
		// Example: "ATTR=xSD=yz" gives the SD part "yz". An empty local SD part counts as equal, a
		// root path compares only the SD parts, and other paths compare the whole strings.
		if (permissionDebug)
		{
	    	// only on Windows 2000 or above
			String localPerm = fiLocalChild.getFilePermission();
			String remotePerm = fiRemoteChild.getFilePermission();
			IdMapping.debugMethod("BackupSetChangeFile", "isEqualPermission",
					localPerm + " and " + remotePerm);
			int localStart = localPerm.indexOf( "ATTR=" ) + "ATTR=".length();
			int localEnd = localPerm.indexOf( "SD=" );
			
			if ( localStart < 0 || localEnd < 0 )
			{
				return fiRemoteChild.getFilePermission().equals( fiLocalChild.getFilePermission() );
			}
			
			String localACL = localPerm.substring( localEnd + "SD=".length() );
			
			int remoteStart = remotePerm.indexOf( "ATTR=" ) + "ATTR=".length();
			int remoteEnd = remotePerm.indexOf( "SD=" );
			
			if ( remoteStart < 0 || remoteEnd < 0 )
			{
				return fiRemoteChild.getFilePermission().equals( fiLocalChild.getFilePermission() );
			}
			
			String remoteACL = remotePerm.substring( remoteEnd + "SD=".length() );
			
            // check for empty SD
			if ("".equals(localACL))
			{
				return true;
			}
			
			// only the SD part is compared for a root path
			if(isRootPath(fiLocalChild.getPath()))
			{
				return localACL.equals( remoteACL );
			}
			
			return fiRemoteChild.getFilePermission().equals( fiLocalChild.getFilePermission() );
		}
		else if(isRootPath(fiLocalChild.getPath()))
		{
			return true;	
		}
		else
		{   
			IdMapping.debugMethod("BackupSetChangeFile", "isEqualPermission",
					" fiRemoteChild.getFilePermission(): "+ fiRemoteChild.getFilePermission()+ 
				" fiLocalChild.getFilePermission(): "+ fiLocalChild.getFilePermission());
			return fiRemoteChild.getFilePermission().equals(fiLocalChild.getFilePermission());
		}
    }
    
    protected boolean isSameSize(BackupFile fiLocalChild, BackupFile fiRemoteChild)
    {
    	// Compares getTotalSize values. A remote size of 0 matches any local size, so remote 0
    	// against local 500 returns true.
    	long iFileSizeLocal = fiLocalChild.getTotalSize();
    	
    	long iFileSizeRemote = fiRemoteChild.getTotalSize();
    	IdMapping.debugMethod("BackupSetChangeFile", 
				"[Checking File Size]", 
	    		"local Size "+iFileSizeLocal
	    		+ " Remote size "+iFileSizeRemote);
    	
    	// a remote size of 0 is treated as matching
    	if ( iFileSizeRemote == 0L )
    	{
    		return true;
    	}
    	
    	return iFileSizeLocal == iFileSizeRemote;
    } 
    
    /**
     * Default hook; a subclass returning true keeps an entry out of the deleted list and reports
     * it as missing.
     */
    protected boolean isSourceMissing(BackupFile fiRemoteChild)
    {    	
    	return false;    	
    }
    
    public final long getEstimatedQuota()
    {
    	// The first term is estimatedBytes * 0, so the factor multiplies 0 and the method returns
    	// estimatedBytes itself; 4,000 gives 4,000.
    	long outboardSig = estimatedBytes * 0;
    	outboardSig = backupSetConfig.getQuotaSettings().getFactor() * outboardSig;

    	return estimatedBytes + outboardSig;
    }
    
    private final void addEstimatedSize(BackupFile fiRemoteChild) 
    {
    	// Media names count the full size and others count half, using integer division. Example:
    	// "song.mp3" of 1,000 adds 1,000, and "notes.txt" of 1,001 adds 500.
    	if (isMediaFileName(fiRemoteChild.getType()))
    		estimatedBytes += fiRemoteChild.getTotalSize();
    	else
    		estimatedBytes += fiRemoteChild.getTotalSize()/2;
    }
    
    private final boolean isMediaFileName( String file )
	{
		// Null, empty, dot-less names and names ending in a dot count as media, so they get the
		// full-size estimate.
		if ( file == null || "".equals( file ) )
		{
			return true;
		}

		int index = file.lastIndexOf( "." );

		if ( index == -1 )
		{
			return true;
		}

		String extension = file.substring( index + 1 );

		if ( "".equals( extension ) )
		{
			return true;
		}

		// Only the text after the last dot is compared, after lower-casing; "A.TAR.GZ" is checked
		// as "gz" and is not media.
		extension = extension.toLowerCase();

		for ( int i = 0; i < mediaFileExtensions.length; i++ )
		{
			if ( extension.equals( ( String ) mediaFileExtensions[ i ] ) )
			{
				return true;
			}
		}

		return false;
	}
	
	protected boolean isKeptByCdp( BackupFile fiLocalChild )
	{
		// Keeping a file needs CDP on, a completed entry, selection by CDP, and the path not among
		// the selected paths. Each false outcome after the completion check logs its reason.
		if ( !backupSetConfig.isCdpEnabled() )
		{
			return false;
		}

		if ( !fiLocalChild.isCompleted() )
		{
			return false;
		}

		// if path is not selected for CDP, should delete
		if ( !backupSetConfig.isSelectedByCdp( fiLocalChild.getPath(), backupSetEvent ) )
		{			
			String message = obcRes.getMessage( "BS_DELETE_NOT_SELECTED_BY_CDP_FILE", fiLocalChild.getPath() );
			backupSetEvent.fireLogInfoEvent( message );
			return false;
		}
		
		// if file is part of the selected files, should delete.
		if ( backupSetConfig.isSelectedPath( fiLocalChild.getPath() ) )
		{
			String message = obcRes.getMessage( "BS_DELETE_SELECTED_BY_SRC_FILTER_CDP_FILE", fiLocalChild.getPath() );
			backupSetEvent.fireLogInfoEvent( message );
			return false;
		}

		String message = obcRes.getMessage( "BS_KEEP_SELECTED_BY_SRC_FILTER_CDP_FILE", fiLocalChild.getPath() );
		backupSetEvent.fireLogHideInfoEvent( message );
		return true;
	}
	
	/**
	 * Default hook; a subclass returning true makes genDeletedFileList skip an entry without
	 * affecting status.
	 */
	protected boolean isExcluded( BackupFile fiRemoteChild )
	{
		return false;
	}
	
    protected final boolean isSkippedExchangeFile( BackupFile fiLocalChild )
	{
    	// For Exchange 2010 sets, every path not ending in ".log" (case-sensitive) returns true,
    	// which makes genNewFileList treat that file as updated.
    	boolean isExchange2010 = "Microsoft Exchange Server".equals( backupSetConfig.getBackupSetType() ) && ExchangeBackupJob.isExchange2010( backupSetConfig.getApplicationVersion() );
    	
    	if ( isExchange2010 )
    	{
    		return !fiLocalChild.getPath().endsWith(".log");
    	}
    	
    	return false;
	}
}
