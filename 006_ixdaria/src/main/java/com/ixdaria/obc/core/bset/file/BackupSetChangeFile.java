/*
 * Decides, for each local file of a backup set, whether it is new, matches its stored version or
 * needs an update, and records the outcome on a FileRequestGenerator change tree. processChange
 * and processNewOrChanged look up the latest completed stored version of the path in the source
 * handler's Berkeley database through findPreviousVersion. With no match the file goes to the new
 * tree; otherwise compareWithRemote weighs timestamps, sizes and permissions. addToDelete passes
 * reported entries through Windows volume skips and the subclass hooks, and finishChangeTree asks
 * the tree to resolve moves or copies. A StopFlagListener registered in the constructor sets
 * aborted, which ends further processing until release unregisters it.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.BackupSetEventListener;
import com.ixdaria.afc.util.FastSet;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.MacUtil;
import com.ixdaria.afc.util.TextUtil;
import com.ixdaria.backup.AppConfig;
import com.ixdaria.backup.Base64Codec;
import com.ixdaria.backup.BackupFile;
import com.ixdaria.backup.BackupFileKey;
import com.ixdaria.backup.BackupFileLocal;
import com.ixdaria.backup.BackupSet;
import com.ixdaria.backup.BackupSetException;
import com.ixdaria.backup.BerkeleyIndexDatabase;
import com.ixdaria.backup.ExchangeDatabaseRestore;
import com.ixdaria.backup.FinishableIterator;
import com.ixdaria.backup.StringUtil;
import com.ixdaria.backup.UploadWatcher;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.AppLog;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Compares local files of a backup set with their previous versions and records the changes.
 */
public class BackupSetChangeFile {

	/**
	 * Shared by all instances; findPreviousVersion uses it to sort candidate versions by display
	 * name, descending.
	 */
	private static Comparator fileNameComparator = new FileNameComparator();
	/**
	 * When set, isEqualPermission examines the SD= section of the permission strings instead of
	 * only comparing them whole.
	 */
	private static final boolean traceEnabled = AppConfig.HAS_SECURITY_DESCRIPTOR;
	
	/**
	 * Media file extensions
	 */
	private static final Object[] mediaExtensions = {
			"aac", "aif", "aifc", "aiff", "avi", "asf", "asx", "au", "cda", "emf", "divx",
			"gif", "ivf", "jfif", "jpeg", "jpg", "m4v", "mid", "midi", "mov", "mp3", "mpg", "m1v", "mp2", "mp2v", "mpa",
			"mpe", "mpeg", "mpv2", "qt", "rmi", "png",
			"ra", "ram", "rjs", "rm", "rmm", "rsml", "rv",
			"smi", "smil", "snd", "ssm",
			"wav", "wax", "wm", "wma", "wmd", "wmf", "wmp", "wms", "wmv", "wmx", "wmz", "wvx"
	};

	/**
	 * Sets aborted on stop, cancel, interrupt or abort events; the constructor registers it and
	 * release removes it.
	 */
	protected BackupSetEventListener listener = new StopFlagListener(this);
	
	/** Indicate whether current client is installed on other platforms */
	private static boolean isOtherOs = !( AppConfig.IS_MAC || AppConfig.IS_WINDOWS );

	protected static ObcRes messages =  AppContext.getResources();
	/** Indicate whether traversal is asked to abort */
	protected boolean aborted = false;
	protected boolean paused = false;
	protected BackupSet backupSet;
	protected BackupSetEvent backupSetEvent;
	protected long lastUpdateTime = 0;
	public long fileCount = 0;
	/** indicate whether changes have taken place */
	protected boolean hasChanges = false;
	protected FastSet pendingFiles = new FastSet();
	/**
	 * Ends up as the work dir when it is writable, otherwise the IPC dir.
	 */
	private File backupSetFile;
	/** true=update file permissions */
	protected boolean updatePermissions = false;
	
	protected MacUtil macUtil = null;
	/** change file **/
	protected FileRequestGenerator changeTree;
	/** source handler for checking files **/ 
	protected RemoteBdb sourceHandler;
	/** comparer for checking files **/
	protected BerkeleyIndexDatabase comparer;
	/** checksum mode **/
	protected boolean syncMode = false;
	protected boolean preserveTimestamps = false;
	/**
	 * Copied from backupSet.getMaxFileSize(); compareWithRemote re-adds an unchanged file in
	 * checksum mode only when the local modification time is above this value.
	 */
	private long timestampTolerance = 0;
	
	/**
	 * Constructor for BackupSetChangeFile.
	 * 
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	public BackupSetChangeFile(AppContext appContext, BackupSet backupSet, RemoteBdb sourceHandler, BackupSetEvent backupSetEvent, boolean updatePermissions,	FileRequestGenerator changeTree ) throws IOException, ParserConfigurationException, SAXException
	{
		this.backupSet = backupSet;
		this.macUtil = appContext != null ? appContext.getMacUtil() : null;
		this.backupSetEvent = backupSetEvent;
		// check work dir writable
		backupSetFile = backupSet.getWorkDir();
		if(!backupSet.canWriteDir(backupSetFile))
			backupSetFile = backupSet.getIpcDir();
		this.updatePermissions = updatePermissions;
		
		this.changeTree = changeTree;

		this.sourceHandler = sourceHandler;
		// Without a source handler comparer stays null, and findPreviousVersion then always
		// returns null.
		if(sourceHandler != null)
		{
			this.comparer = sourceHandler.getBdb();
		}
		
		// A null appContext turns timestamp preservation off.
		this.preserveTimestamps = appContext != null && appContext.getOptions().isPreserveTimestamps();
		this.syncMode = backupSet.isChecksumEnabled();
		this.timestampTolerance = backupSet.getMaxFileSize();
		
		// Registered last; backupSetEvent must not be null, and the listener stays attached until
		// release.
		backupSetEvent.addListener(listener);
	}
	
	/**
	 * Hands the file straight to the tree's new-file list, with no lookup or skip check.
	 */
	public void addToNewTree(BackupFileLocal backupFileLocal)
	{
		if(UploadWatcher.debugEnabled3)
			System.out.println("[BackupSetChangeFile] [addToNew] file '"+backupFileLocal.getPath()+"'");
		changeTree.onNewFileDone(backupFileLocal);
	}
	
	public void addToDelete(BackupFileLocal backupFileLocal)
	{
		if(UploadWatcher.debugEnabled3)
			System.out.println("[BackupSetChangeFile] [addToDelete] file '"+backupFileLocal.getPath()+"'");
		// verify file is system or special, if so skip adding to delete tree
		if ( shouldSkipFile( backupFileLocal ) ) return;
		AppLog.log("BackupSetChangeFile", "genDeletedFileList remote File Path", backupFileLocal.getPath());
		
		// The entry reaches onMoveFileDone only when deletes are checked, it is not excluded and
		// shouldDeleteFile returns false; in this class shouldDeleteFile returns true only for a
		// local-only CDP file kept by the source filter, or for a selected Virtualization path.
		if((isCheckingDeletes() && !isFileExcluded(backupFileLocal)) && !shouldDeleteFile(backupFileLocal))
		{
			changeTree.onMoveFileDone(backupFileLocal);
		}
	}
	
	public void finishChangeTree()
	{
		// Asks the change tree to resolve moves or copies from the entries it has collected so
		// far.
		changeTree.parseMoveOrCopy();
	}

	/**
	 * check whether the deleted need to be reported
	 */
	protected boolean isCheckingDeletes()
	{		
		// Hook for subclasses; a false result would stop addToDelete from passing anything to the
		// tree.
		return true;
	}

	/**
	 * Check a source path is a special volume, such as /Volumes/Data or a Windows Network drive
	 * 
	 * @param fi
	 * @return true if special volume, false otherwise
	 */
	protected boolean isSpecialVolume(BackupFile fi)
	{
		// check path
		String path = fi.getPath();

		// On a Mac, "/" and "/Volumes/" are special, and so is a directory exactly one level under
		// /Volumes. Example: "/Volumes/Data/" trims to "/Volumes/Data", which has no slash at or
		// after index 10, so it returns true; "/Volumes/Data/x" does not.
		if(AppConfig.IS_MAC)
		{
			String volumesRoot = "/Volumes/";
			if ("/".equals(path) || volumesRoot.equals(path))
			{
				return true;
			}

			String dirPath = TextUtil.trimTrailing(path, "/");
			
			// skip for volume directory itself
			if (dirPath.startsWith(volumesRoot) && dirPath.length() > volumesRoot.length() && dirPath.indexOf("/", volumesRoot.length() + 1) == -1 && new File (path).isDirectory())
			{
				return true;
			}			
		}
		
		if (AppConfig.IS_WINDOWS)
		{
			// check driver type (if available)
			String driverTypeString = fi.getDriveType();
			if (!"".equals(driverTypeString))
			{			
				// An unparsable drive type leaves 0, which does not match the network check below.
				int driverTypeNum = 0;
				try
				{
					driverTypeNum = Integer.parseInt(driverTypeString);
				}
				catch(Exception e)
				{
				}
				// Driver Type 4 => Network Drive
				if ( driverTypeNum == 4 ) return true;				
			}
			
			// check windows network path
			String prefix1 = "\\\\";
			String prefix2 = "\\\\?\\";
			// Paths with two leading backslashes but without the \\?\ prefix are treated as UNC
			// paths, and only a bare server or server-plus-share form is special. Example:
			// \\srv\share\ trims to srv\share, d0 is 3 and no second backslash follows, so it
			// returns true; \\srv\share\docs finds d1 and falls through to false.
			if (path.startsWith(prefix1) && !path.startsWith(prefix2))
			{
				// get the remaining path past the 2 initial backslashes
				String tmpPath = TextUtil.trimLeading(path, prefix1);
				
				// e.g. path: \\fileserver\Administrator\
				// dirPath:   fileserver\Administrator
				tmpPath = TextUtil.trimTrailing(tmpPath, "\\");
				
				// check for server name and share name
				int d0 = tmpPath.indexOf("\\");
				
				// there is no backslash, assume bad path
				if (d0 == -1)
				{
					return true;
				}
				
				int d1 = tmpPath.indexOf("\\", d0 + 1);
				
				// have server share name
				if (d1 == -1 )
				{
					return true;
				}
			}
		}
		else
		if ( AppConfig.IS_LINUX || isOtherOs)
		{
		}
		else
		{
			return false;
		}
		
		return false;
	}

	/**
	 * detect whether the drive type is a selectable removable drive
	 */
	private boolean isRemovableDriveType(String driverTypeString)
	{
		// True only on Windows and only for a numeric drive type of 2 or 6; an empty or unparsable
		// string gives false.
		if  (AppConfig.IS_WINDOWS)
		{			
			if (!"".equals(driverTypeString))
			{			
				int driverTypeNum = 0;
				try
				{
					driverTypeNum = Integer.parseInt(driverTypeString);
				}
				catch(Exception e)
				{
					return false;
				}
				if ((driverTypeNum != 6) && (driverTypeNum != 2))
				{
					return false;
				}
				else
				{
					return true;
				}				
			}			
		}
		return false;
	}

    /**
     * compare old and new permission strings
     */
	public boolean isSamePermission(String oldPermission, String newPermission, boolean previousVersionFlag)
	{
		 if(AppLog.debugEnabled)
				AppLog.log("BackupSetChangeFile", "checking SamePermission", oldPermission +" , "+newPermission);
	  try
     {
	  if(!AppConfig.USES_ALTERNATIVE_INFO)
	  {
		  if(AppContext.isMacForkOs)
		  {
			  AppLog.log("BackupSetChangeFile", "isSamePermission", "IS_MAC_FORK_OS");
			  // On Mac fork systems both strings must be non-empty and hold INFO= followed later
			  // by FORK=; only the Base64 text between the two markers is compared, through
			  // isMacInfoEqual. Example: "INFO=abcFORK=xyz" yields "abc".
			  if(!"".equals(oldPermission)&& oldPermission != null && !"".equals(newPermission)&& newPermission != null )
		      {
				  int oldTagStartIndex = oldPermission.indexOf("INFO=");
				  int oldForkStartIndex = oldPermission.indexOf("FORK=");
				  if(oldTagStartIndex >= 0 && oldForkStartIndex >= 0)
				  {
					  String oldInfo = oldPermission.substring(oldTagStartIndex +"INFO=".length(), oldForkStartIndex);
					  int newTagStartIndex = newPermission.indexOf("INFO=");
					  int newForkStartIndex = newPermission.indexOf("FORK=");
					  if(newTagStartIndex >= 0 && newForkStartIndex >= 0)
					  {
						  String newInfo = newPermission.substring(newTagStartIndex +"INFO=".length(), newForkStartIndex);
						  if(isMacInfoEqual(oldInfo, newInfo, previousVersionFlag))
						  {
							  return true;
						  }
						  else
						  {
							  return false;
						  }
					  }
					  else
					  {
						  return false;
					  }
				  }
				  else
				  {
					  return false;
				  }
				  
		      }
			  else
			  {
				  return false;
			  }
		  }
		  else
		  {
			  // A null oldPermission throws here, and the outer catch returns false.
			  if(oldPermission.equals(newPermission))
			  {
				  
				return true;
			  }
			  else
			  {
				return false;
			  }
		  }
      }
	  else
	  {
		  try
		  {
			  // With alternative info, the strings count as the same only when their UTF-8 byte
			  // lengths differ by exactly the length of "AI", which is 2: lengths 40 and 42 give
			  // true, 40 and 40 give false.
			  int oldByteLength = oldPermission.getBytes("UTF8").length;
			  int newByteLength = newPermission.getBytes("UTF8").length;
			  String infoByte = "AI";
			  int infoBytelength = infoByte.getBytes("UTF8").length;
			  int actualLength = Math.abs(oldByteLength - newByteLength);
			  if(actualLength == infoBytelength)
			  {
				  return true;
			  }
			  else
			  {
				  return false;
			  }
		  }
		  catch(UnsupportedEncodingException ex)
		  {
			  return false;
		  }
	     
	  }
     }catch(Exception ex)
     {
    	 // Any runtime failure, such as a FORK= marker placed before INFO=, is logged and counted
    	 // as a mismatch.
    	 AppLog.log("BackupSetChangeFile", "Error ", ex.getMessage());
    	 return false;
     }
}
	public boolean isMacInfoEqual(String oldInfo, String newInfo, boolean previousVersionFlag)
	 {
		 try
		  {
			  // Both Base64 payloads must decode and have equal lengths before MacUtil.isInfoEqual
			  // compares them; a decode failure gives false.
			  byte[] buff = Base64Codec.decode(oldInfo);
			  byte[] newPerm = Base64Codec.decode(newInfo);
			  if(buff.length == newPerm.length )
			  {
				 if(MacUtil.isInfoEqual(buff, newPerm, previousVersionFlag))
				 {
					 return true;
				 }
				 else
				 {
					 return false;
				 }
			  }
			  else
				   return false;
		  }catch(Exception ex)
		  {
			return false;  
		  }
	 }

	public boolean isUnderSpecialRoot(String path)
	{
		// Prefix test against each root path from FileOps; the first hit returns true.
		String[] specialRoots = FileOps.getRootPaths();
		for(int i= 0; i< specialRoots.length ; i++)
		{
			if(!path.startsWith(specialRoots[i]))
				continue;
			return true;
		}
		return false;
		
	}
	public boolean shouldSkipFile(BackupFile file)
	{
		// Skipping applies only on Windows and only to FILE backup sets; everywhere else every
		// file is kept.
		if ( !AppConfig.IS_WINDOWS )
			return false;
		String path = file.getPath();
		File backupFile = new File(path);
		boolean isSelectedFolder = false;
		// check whether the file is selected
		if( backupSet.isSelectedPath( path ) || backupSet.isIncludedPath( path ) || backupSet.matchesSelectionFilter( backupFile ) )
		{
			isSelectedFolder = true;
		}
		if(backupSet.getBackupType().equals("FILE"))
		{
			if ( isSpecialVolume( file ) )
			{
				if(isSelectedFolder)
				{
					// No warning is logged for "\\" itself or for its direct children, but both
					// are still skipped.
					if(!"\\\\".equals(path))
					{
						if( !"\\\\".equals( backupFile.getParent() ) )
						{
							String msg = messages.getMessage( "BS_SKIPPING_EMPTY_NETWORK_DRIVE", file.getPath() );
							backupSetEvent.fireLogWarnEvent( msg );
							backupSetEvent.fireLogServerWarnEvent( msg );
						}
					}
					return true;
				}
			}
			else if ( isRemovableDriveType(file.getDriveType()) && !isUnderSpecialRoot( file.getPath() ) )
			{
				// skip for removal drive
				if(isSelectedFolder)
				{			
					// A removable drive that is not under a root path is skipped when selected,
					// with a warning sent to both the local and the server log.
					String msg = messages.getMessage( "BS_SKIPPING_EMPTY_REMOVABLE_DRIVE", file.getPath() );
					backupSetEvent.fireLogWarnEvent( msg );
					backupSetEvent.fireLogServerWarnEvent( msg );
					return true;
				}
				
			}
			else
			{
				if(backupSet.getIncludedPaths().contains(file.getPath()))
					return false;
			}
		}
		return false;
	}
	public boolean isRootPath(String path)
	{
		// Windows needs an exact match with one of FileOps' root paths; on other systems only "/"
		// is a root.
		if(AppConfig.IS_WINDOWS )
		{ 
			String[] roots = FileOps.getRootPaths();
			for(int i=0; i < roots.length; i++)
			{
				if(path.equals(roots[i]))
					return true;
			}
			return false;
		}
		else
		{
			return "/".equals(path);
		}
	}
/**
 * verify file permission for old and new incremental and modified file 
 * 
 */
	public boolean isEqualPermission(BackupFile fiLocalChild, BackupFile fiRemoteChild)
	{
		// Root paths always count as equal, so no permission update is ever queued for them.
		if(isRootPath(fiLocalChild.getPath()))
			return true;
		// With security descriptors on, an empty SD= section in the local permission counts as
		// equal; in every other case the full strings must match exactly.
		if(BackupSetChangeFile.traceEnabled)
		{
			String newPerm = fiLocalChild.getFilePermission();
			String curPerm = fiRemoteChild.getFilePermission();
			AppLog.log("BackupSetChangeFile", "isEqualPermission", newPerm+" and "+curPerm);
			int newAttrStartIndex = newPerm.indexOf("ATTR=") + "ATTR=".length();
			int newSdStartIndex = newPerm.indexOf("SD=");
			if(newAttrStartIndex >= 0 && newSdStartIndex >= 0)
			{
				String newSDString = newPerm.substring(newSdStartIndex +"SD=".length());
				int oldAttrStartIndex = curPerm.indexOf("ATTR=") + "ATTR=".length();
				int oldSdStartIndex = curPerm.indexOf("SD=");
				if(oldAttrStartIndex >= 0 && oldSdStartIndex >= 0)
				{
					String oldSDString = curPerm.substring(oldSdStartIndex +"SD=".length());
					if("".equals(newSDString))
					{
						return true;
					}
					else
					{
						if(isRootPath(fiLocalChild.getPath()))
						{
							return newSDString.equals(oldSDString);
						}
						return fiRemoteChild.getFilePermission().equals(fiLocalChild.getFilePermission());	
					}
										
				}
				else
				{
					return fiRemoteChild.getFilePermission().equals(fiLocalChild.getFilePermission());	
				}
			}
			else
			{
				return fiRemoteChild.getFilePermission().equals(fiLocalChild.getFilePermission());
			}
		}
		else
		{
			AppLog.log("BackupSetChangeFile", "isEqualPermission", " fiRemoteChild.getFilePermission(): "+fiRemoteChild.getFilePermission()+" fiLocalChild.getFilePermission(): "+fiLocalChild.getFilePermission() );
			return fiRemoteChild.getFilePermission().equals(fiLocalChild.getFilePermission());
		}
	}

	/**
	 * verify file size for new incremental and modified file 
	 * 
	 * @param fiLocalChild
	 * @param fiRemoteChild
	 * @return true if the sizes match or the remote size is 0
	 */
	protected boolean isSameFileSize(BackupFile fiLocalChild, BackupFile fiRemoteChild)
	{
		// Both sizes must parse as longs, or NumberFormatException reaches the caller. A remote
		// size of 0 counts as a match, so 0 against 5000 gives true.
		long localFileSize = Long.parseLong(fiLocalChild.getFileSize());
	    long remfileSize = Long.parseLong(fiRemoteChild.getFileSize());
		AppLog.log("BackupSetChangeFile", "[Checking File Size]", "local Size "+localFileSize+" Remote size "+remfileSize+"");
		if(remfileSize == 0)
		{
			return true;
		}
		return (localFileSize == remfileSize);
	}

	protected boolean isFileExcluded(BackupFile fiRemoteChild)
	{
		
		return false;
	}
	
	protected boolean shouldDeleteFile(BackupFile fiRemoteChild)
	{
		// For a local-only set, true keeps the entry out of addToDelete's move list; only a CDP
		// file that is source-selected but not a selected path gets true, with a hidden info log,
		// and the other cases log the reason and return false.
		if (backupSet.isLocalOnly())
		{
			if (!fiRemoteChild.isCdpFile())
			{
				return false;
			}
		
			if (! backupSet.isSourceSelected(fiRemoteChild.getPath()) )
			{					
				String message = messages.getMessage("BS_DELETE_NOT_SELECTED_BY_CDP_FILE", fiRemoteChild.getPath());
				backupSetEvent.fireLogInfoEvent(message);
				return false;
			}
					
			if (backupSet.isSelectedPath(fiRemoteChild.getPath()))
			{
				String message = messages.getMessage("BS_DELETE_SELECTED_BY_SRC_FILTER_CDP_FILE", fiRemoteChild.getPath());
				backupSetEvent.fireLogInfoEvent(message);
				return false;
			} 
					
			String message = messages.getMessage("BS_KEEP_SELECTED_BY_SRC_FILTER_CDP_FILE", fiRemoteChild.getPath());
			backupSetEvent.fireLogHideInfoEvent(message);
			return true;
		}
		if ("Microsoft Windows Virtualization".equals(backupSet.getBackupType()))
		{
			// Virtualization entries are looked up under the backup type name as a prefix, e.g.
			// "Microsoft Windows Virtualization" + separator + "vm1\disk".
			String path = "Microsoft Windows Virtualization" + File.separator + fiRemoteChild.getPath();
			return backupSet.isSelectedPath(path);
		}
		
		return false;
	}

	/** release all object area explicitly */
	public void release()
	{
		// Finishes and pauses the tree, then unregisters the listener, so stop events after this
		// no longer set aborted.
		changeTree.markFinished();
		changeTree.markPaused();
		backupSetEvent.removeListener(listener);
	}

	/** prepare to quit */
	public void commitChanges()
	{
		// Only pauses the tree; the listener stays registered.
		changeTree.markPaused();
	}

	/**
	 * Look up the previous known version of this file
	 */
	protected BackupFile findPreviousVersion(BackupFileLocal localFile)
	{
		ArrayList remoteFiles = new ArrayList();
		boolean foundPrevious = false;
		if(comparer != null)
		{
			String type = "F";
			if(localFile.isDirectory())
				type = "T";
			String localPath = localFile.getPath();
			// The lower and upper bound keys under job "Current" bracket the stored entries for
			// this path and type: "T" for directories, "F" for files. Directories are skipped in
			// the scan only when the local entry is a file.
			BackupFile fromFileFile = BackupFile.createLowerBound(localPath, type);
			BackupFile toFileFile = BackupFile.createUpperBound(localPath, type);
			BackupFileKey fromFileKey = new BackupFileKey("Current", fromFileFile);
			BackupFileKey toFileKey = new BackupFileKey("Current", toFileFile);
			boolean skipDirs = true;
			if(localFile.isDirectory())
				skipDirs = false;
			for (Iterator itr = comparer.iterate(fromFileKey, toFileKey, skipDirs); itr.hasNext();) 
			{
				BackupFile remoteFile = (BackupFile) itr.next();
				// Only exact path matches that are not deleted, not moved and completed qualify.
				// Once one is found, the first entry with a different path ends the scan, which
				// assumes that entries for one path come out together.
				if(localFile.getPath().equals(remoteFile.getPath()))
				{
					if(!remoteFile.isDeleted() && !remoteFile.isMoved() && remoteFile.isCompleted())
					{
						remoteFiles.add(remoteFile);
						foundPrevious = true;
					}
				}
				else
				{
					if(foundPrevious)
					{
						break;
					}
				}
			}
			if(foundPrevious)
			{
				// sort list
				Collections.sort(remoteFiles, fileNameComparator);
				// After the descending sort the entry with the greatest display name is returned,
				// but it takes the version id of the last entry. Example: names c, b, a return the
				// c record carrying a's version id; the returned object itself is changed.
				BackupFile best = (BackupFile)remoteFiles.get(0);
				if(remoteFiles.size() > 1)
				{
					best.setVersionId(((BackupFile)remoteFiles.get(remoteFiles.size()-1)).getVersionId());
				}
				return best; 
			}
		}
		return null;
	}

	/**
	 * override of object.
	 * 
	 * @return a string.
	 */
	public String toString()
	{
		return "BackupSetChangeFile"; //$NON-NLS-1$
	}

	/**
	 * check whether the local file matches the remote file in timestamp and size
	 */
	protected boolean isModified(BackupFileLocal localFile, BackupFileLocal remoteFile)
	{
		// Returns true when the local file matches the stored version: both are directories, or
		// the timestamps are equal (or within the network tolerance) and the sizes agree. Exchange
		// full-backup files other than .log always give false.
		if(localFile.isDirectory() && remoteFile.isDirectory())
		{
			return true;
		}
		if(isSkippedExchangeFile(localFile))
			return false;
		boolean modified = false;

		// compare lastModifyTime with Tolerance
		long remoteLmt = Long.parseLong(remoteFile.getLastModified());
		long localLmt = Long.parseLong(localFile.getLastModified());
		String localName = localFile.getPath();
		modified = localLmt == remoteLmt;
		 AppLog.log("BackupSetChangeFile", "[Checking update]","local LastModifed "+localLmt+" Remote LastModifed "+remoteLmt+"");
		if (!modified)
		{
			// network paths may differ by exactly one hour
			modified = Math.abs(Math.abs(localLmt - remoteLmt) - (3600 * 1000)) < 1000 && localName.startsWith("\\\\");
		}
		if (modified)
		{
			// Matching times still need isSameFileSize to agree.
			modified = isSameFileSize(localFile, remoteFile);
		}
		return modified;
	}

	public void prepare()
	{
		if(comparer != null)
		{
		}
	}
	
	protected boolean isSkippedExchangeFile(BackupFile localFile)
	{
		// For Exchange sets whose notes select full backup mode, every file not ending in .log
		// returns true, which makes isModified report a mismatch.
		boolean isExchangeFullFile = "Microsoft Exchange Server".equals(backupSet.getBackupType()) && ExchangeDatabaseRestore.isFullBackupMode(backupSet.getNotes());
		if(isExchangeFullFile)
		{
			
			return !localFile.getPath().endsWith(".log");
		}
		return false;
		
	}

	public void compareWithRemote(BackupFileLocal localFile, BackupFile previousVersion)
	{
		String localName = localFile.getPath();
		// The stored version is wrapped so that it can be updated and handed to the tree.
		BackupFileLocal remoteFile = new BackupFileLocal(previousVersion);
		// A status code of -2, or a mismatch from isModified, goes to the update branch below;
		// otherwise only permission and timestamp follow-ups apply.
		if (previousVersion.getStatusCode() != -2 && isModified(localFile, remoteFile))
		{
			if(updatePermissions && "FILE".equals(backupSet.getBackupType()))
			{
				// check existing permission
				if ( !isEqualPermission(localFile, remoteFile) && !isSamePermission(localFile.getFilePermission(), remoteFile.getFilePermission(), false))
				{
					if(AppLog.debugEnabled)
						AppLog.log("BackupSetChangeFile", new StringBuffer("Add to Update Permission tree: 'New=").append(localFile.getFilePermission()).append(", Old=").append(remoteFile.getFilePermission()).append("'").toString());
					remoteFile.setFilePermission(localFile.getFilePermission());
					changeTree.onPermissionDone(remoteFile);
				}
			}
			
			// A file named SystemState.bkf never sets hasChanges.
			if(!FileOps.getFileName(localName).equals("SystemState.bkf"))
			{
				hasChanges = true;
			}
			if (remoteFile.isExisting())
			{
				if(syncMode && preserveTimestamps)
				{
					long localLmt = localFile.getModifiedTime();
					// In checksum mode with timestamp preservation, a stored version marked
					// content- or attribute-updated and with version id -1 is re-added as a new
					// file, but only when the local time is positive and above timestampTolerance.
					if (localLmt > this.timestampTolerance && localLmt > 0)
					{
						if ((remoteFile.isContentUpdated() || remoteFile.isAttributeUpdated()) && remoteFile.getVersionId() == -1)
						{
							localFile.markChanged();
							changeTree.onNewFileDone(localFile);
						}
					}
				}
			}
		}
		else
		{
			// just match existing or new:
			if(localFile.isExisting() && !isSystemFile(localFile))
			{
				localFile.setPermissionMode(remoteFile.getPermissionMode());
				localFile.setDisplayName(remoteFile.getDisplayName());
				localFile.setUid(remoteFile.getUid());
				localFile.setVersionId(remoteFile.getVersionId());
				localFile.setAcl(remoteFile.getAcl());
				localFile.setOwnerId(remoteFile.getOwnerId());
				localFile.setGroupId(remoteFile.getGroupId());
				localFile.setBackupJob("Current");
				remoteFile.updateFrom(localFile);
				changeTree.onUpdateFileDone(remoteFile);
				
				if (!FileOps.getFileName(localName).equals("SystemState.bkf"))
				{
					hasChanges = true;
				}
			}
		}
	}

	/**
	 * Open an iterator on the source for the given remote path
	 */
	public FinishableIterator findRemoteFile(String remotePath) throws BackupSetException
	{
		// Returns null when no source handler was given.
		if(sourceHandler != null)
			return sourceHandler.openBackupIterator(remotePath);
		return null;
	}
	
	public synchronized void onFileChanged(BackupFileLocal backupFileLocal)
	{
		// The file's own path is passed as the previous path.
		processChange(backupFileLocal, backupFileLocal.getPath());		
	}
	
	public synchronized void processChange(BackupFileLocal backupFileLocal, String previousPath)
	{
		// Returns at once after a stop-type event has set aborted. Exceptions from the lookup or
		// the tree are printed and swallowed, so one failing file does not reach the caller.
		try
		{
			if(aborted) 
			{
            	return;
            }
			
			processNewOrChanged(backupFileLocal);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	protected synchronized void processNewOrChanged(BackupFileLocal backupFileLocal)
	{
		if(aborted) 
		{
        	return;
        }
		// Without a source handler every file is treated as new, and hasChanges is left as it is.
		if(sourceHandler == null)
			changeTree.onNewFileDone(backupFileLocal);
		else
		{
			BackupFile previousVersion = findPreviousVersion(backupFileLocal);
				
			if (previousVersion == null)
			{
				// The file is added to the new tree first and then marked new with job "Current";
				// hasChanges is set for every name except SystemState.bkf.
				changeTree.onNewFileDone(backupFileLocal);
				backupFileLocal.setNewFile(true);
				backupFileLocal.setBackupJob("Current");
				
				if(AppLog.debugEnabled)
					AppLog.log("BackupSetChangeFile", new StringBuffer("Add To New Tree: File:").append(backupFileLocal.getFileName()).toString());
				if (!backupFileLocal.getFileName().equals("SystemState.bkf"))
				{
					hasChanges = true;
				}
			}
			else
			{
				compareWithRemote(backupFileLocal, previousVersion);
			}
		}
	}

	public boolean hasSourceSupport()
	{
		// Having no source handler counts as supported; otherwise the result depends on whether
		// the database is open.
		if(sourceHandler != null)
			return sourceHandler.isBdbOpen();
		return true;
	}

	private static boolean isSystemFile(BackupFileLocal fi)
	{
		// Tests the absolute path, not getPath, for a system path.
		String filePath = fi.getAbsolutePath();
		return StringUtil.isSystemPath(filePath);
	}
}
