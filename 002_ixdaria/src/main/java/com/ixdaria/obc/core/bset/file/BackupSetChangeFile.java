/*
 * Compares each file found in a backup source with the stored entry for the same path, and passes
 * the result to a change generator. New and changed files are queued as updated or new, matching
 * files may get a permission change, and deletions pass through exclusion checks first.
 * processFile runs under the object's lock for each file. It looks the path up in the stored file
 * tree through findExisting, then calls compareAndUpdate, which relies on isModified, the
 * permission tests and the delta settings read at construction. A listener registered in the
 * constructor sets the cancelled flag, after which further files are ignored; callers finish with
 * endInput and then close.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.EventListener2;
import com.ixdaria.afc.util.MacUtil;
import com.ixdaria.afc.util.DriveUtil;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.encryptedio.AppConfig;
import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.BfsCopyException;
import com.ixdaria.encryptedio.ByteEncoder;
import com.ixdaria.encryptedio.CdpUtil;
import com.ixdaria.encryptedio.ErrorReportingIterator;
import com.ixdaria.encryptedio.ExchangeBackup;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.encryptedio.ShallUploadSyncer;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcLog;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Map;

/*
This class is to compare and update the Change Tree and
to log status messages.
*/


public class BackupSetChangeFile
{
	private static final boolean debugLog = AppConfig.DEBUG;
	
	/* Array of the file extension of media type i.e. Media Player, Sound etc. */
	private static final Object[] mediaExtensions = new Object[] {
		"aac", "aif", "aifc", "aiff", "avi", "asf", "asx", "au", "cda", "emf", "divx",
		"gif", "ivf", "jfif", "jpeg", "jpg", "m4v", "mid", "midi", "mov", "mp3", "mpg", "m1v", "mp2", "mp2v", "mpa",
		"mpe", "mpeg", "mpv2", "qt", "rmi", "png", "ra", "ram", "rjs", "rm", "rmm", "rsml", "rv", "smi", "smil",
		"snd", "ssm", "wav", "wax", "wm", "wma", "wmd", "wmf", "wmp", "wms", "wmv", "wmx", "wmz", "wvx"
	};

	/**
	 * Shares the cancelled flag with this object; it is added to eventSource in the constructor
	 * and removed only in close.
	 */
	protected EventListener2 listener = new ChangeFileListener( this);

	private static boolean isOtherOs = !AppConfig.IS_MAC && !AppConfig.IS_WINDOWS;
	
	protected static ObcRes messages = BackupContext.getResources();

	protected boolean cancelled = false;

	protected BackupSet config;

	protected BackupSetEvent eventSource;

	/**
	 * Set when any file other than SystemState.bkf is found new or changed; nothing in this class
	 * sets it back to false.
	 */
	protected boolean changed = false;

	protected SignalGate stats = new SignalGate();

	private File backupSetDir;

	protected boolean isLocal = false;

	protected MacUtil attributeComparator = null;

	protected RequestGenerator changeTree;

	protected RemoteBdb fileTree;

	protected boolean useDeltaCheck = false;

	protected boolean deltaEnabled = false;

	/**
	 * A file must be strictly larger than this many bytes, and non-empty, before compareAndUpdate
	 * resets its delta chain.
	 */
	private long deltaThreshold = 0;

	/**
	 * Compares the backup source files with the backup destination (backupset):
	 * - New file
	 * - Deleted file
	 * - Modified file
	 **/
	public BackupSetChangeFile( BackupContext contextRef, BackupSet config, RemoteBdb fileTree, BackupSetEvent eventSource, boolean isLocal, RequestGenerator changeGen)
	{
		this.config = config;
		this.attributeComparator = contextRef != null ? contextRef.getAttributeComparator() : null;
		this.eventSource = eventSource;
		backupSetDir = config.getBackupSetDir();
		// An invalid configured directory falls back to the set's default one.
		if( !config.isValidDir( backupSetDir)) backupSetDir = config.getDefaultBackupSetDir();

		this.isLocal = isLocal;
		changeTree = changeGen;
		this.fileTree = fileTree;
		// A missing context leaves delta off, so compareAndUpdate never resets delta chains for
		// it.
		this.deltaEnabled = contextRef != null && contextRef.getSettings().isDeltaEnabled();
		this.useDeltaCheck = config.isDeltaCheckEnabled();
		deltaThreshold = config.getDeltaThreshold();

		// start listeners
		eventSource.addListener( listener);
	}

	public void addNewFile( BackupFile fi)
	{
		if( ShallUploadSyncer.debugEnabled3 )
		{
			ObcLog.info( "BackupSetChangeFile", "addToNew", "NEW "+(fi.isFile()?"File":"Directory")+": "+ fi.getFullPath());
		}
		// Every file reported here is queued as updated, with no comparison against the stored
		// tree.
		changeTree.processUpdatedFile( fi);
	}

	public void addDeletedFile( BackupFile fi)
	{
		// In this class isDeletionEnabled is always true and isExcluded always false, so only
		// isDeleteExcluded can hold a deletion back unless a subclass overrides them.
		if(isDeletionEnabled() && !isExcluded( fi) && !isDeleteExcluded( fi))
		{
			if( ShallUploadSyncer.debugEnabled3)
			{
				ObcLog.info( "BackupSetChangeFile", "addToDelete", "DELETE "+(fi.isFile()?"File":"Directory")+": "+ fi.getFullPath());
			}
			changeTree.processDeletedFile( fi);
		}
		else
		{
			if( ShallUploadSyncer.debugEnabled3)
			{
				ObcLog.info( "BackupSetChangeFile", "addToDelete", "Skip DELETE: "+ fi.getFullPath());
			}
		}
	}

	public void commitChanges()
	{
		changeTree.parseMoves();
	}

	/**
	 * No more files come: the moves found are matched up, and the generator may finish once its
	 * table is done.
	 */
	public void endInput()
	{
		commitChanges();
		changeTree.markStarted();
	}

	protected boolean isDeletionEnabled()
	{
		return true;
	}

	/**
	 * True for a Mac root or a volume mounted directly under /Volumes, or a Windows UNC server or
	 * share root; false on every other system.
	 */
	protected boolean isRootOrVolume( FileEntry fi)
	{
		String fullPath = fi.getFullPath();

		if( AppConfig.IS_MAC)
		{
			String vol = "/Volumes/";
			// handles '/' and '/Volumes/'
			if( "/".equals( fullPath) || vol.equals( fullPath)) return true;

			// a directory directly under '/Volumes/'
			String volPath = StringUtil.removeTrailing( fullPath, "/");
			// For example "/Volumes/Data/" becomes "/Volumes/Data", has no further slash after the
			// prefix, and counts if it exists as a directory; "/Volumes/Data/x" does not count.
			if( volPath.startsWith( vol) && volPath.length() > vol.length() && volPath.indexOf( "/", vol.length() + 1) == -1)
			{
				File f = new File(fullPath);
				if( f.isDirectory()) return true;
			}
		}
		
		if( AppConfig.IS_WINDOWS)
		{
			String netRoot = "\\\\";
			String netRootExcl = "\\\\?\\";
			if( fullPath.startsWith( netRoot))
			{
				// Extended-length paths that begin with \\?\ are never treated as roots.
				if( !fullPath.startsWith( netRootExcl))
				{
					fullPath = StringUtil.removeLeading( fullPath, netRoot);
					fullPath = StringUtil.removeTrailing( fullPath, "\\");
					// After the leading two backslashes and any trailing one are removed, "server"
					// or "server\share" holds at most one backslash and is a root, while
					// "server\share\dir" is not.
					int idx = fullPath.indexOf( "\\");
					if( idx == -1) return true;
					return fullPath.indexOf( "\\", idx + 1) == -1;
				}
				return false;
			}
		}
		else if( AppConfig.IS_LINUX || isOtherOs)
		{
		}
		return false;
	}

	private boolean isRemovableDrive( String extType)
	{
		if( AppConfig.IS_WINDOWS)
		{
			int type;
			if( "".equals( extType)) return false;
			try
			{
				// The ext type is read as an integer drive type; an empty or non-numeric value, or
				// any non-Windows system, gives false.
				type = Integer.parseInt( extType);
			}
			catch( Exception e)
			{
				return false;
			}

			// drive types treated as removable
			switch( type)
			{
				case 6:
				case 2:
					return true;
			}
			return false;
		}
		else
		{
			return false;
		}
	}

	/**
	 * With COMPARE_PERMISSION_LENGTH set, the strings count as equal only when their UTF-8 byte
	 * lengths differ by exactly the length of "AI", two bytes: lengths 40 and 42 give true, while
	 * 40 and 40 fall through to false. On Mac fork systems only the attribute info is compared,
	 * and otherwise the strings must be equal. Any exception, such as a null srcPerm in the plain
	 * case, gives false.
	 */
	public boolean isSamePermission( String srcPerm, String dstPerm, boolean isFolder)
	{
		if( ObcLog.debugEnabled) ObcLog.debug( "BackupSetChangeFile", "isSamePermission", srcPerm + " , " + dstPerm);

		try
		{
			if( AppConfig.COMPARE_PERMISSION_LENGTH)
			{
				try
				{
					int srcLen = srcPerm.getBytes("UTF8").length;
					int dstLen = dstPerm.getBytes("UTF8").length;
					int offset = "AI".getBytes("UTF8").length;

					if( Math.abs( srcLen - dstLen) == offset)
					{
						return true;
					}
				}
				catch( UnsupportedEncodingException e)
				{
					return false;
				}
			}
			else
			{
				if( BackupContext.IS_MAC_FORK_OS)
				{
					if( ObcLog.debugEnabled) ObcLog.debug( "BackupSetChangeFile", "isSamePermission", "IS_MAC_FORK_OS");
					// compare only the attribute info.
					if( "".equals( srcPerm) || srcPerm == null)
					{
						return false;
					}
					if( "".equals( dstPerm) || dstPerm == null)
					{
						return false;
					}
	
					// The attribute info is the text between "INFO=" and "FORK="; "INFO=abcFORK=x"
					// yields "abc". A FORK= before INFO= makes substring throw, which the outer
					// catch turns into false.
					int prefixLenStart = "INFO=".length() ;
					int prefixStart = srcPerm.indexOf( "INFO=");
					int prefixEnd = srcPerm.indexOf( "FORK=");
	
					if( prefixStart < 0 || prefixEnd < 0)
					{
						return false;
					}
					String srcFileInfo = srcPerm.substring( prefixStart + prefixLenStart, prefixEnd);
	
					prefixStart = dstPerm.indexOf( "INFO=");
					prefixEnd = dstPerm.indexOf( "FORK=");
	
					if( prefixStart < 0 || prefixEnd < 0)
					{
						return false;
					}
					
					String dstFileInfo = dstPerm.substring( prefixStart + prefixLenStart, prefixEnd);
	
					if( isSameAttributeInfo( srcFileInfo, dstFileInfo, isFolder))
					{
						return true;
					}
	
					return false;
				}
				else
				{
					return srcPerm.equals( dstPerm);
				}
			}
			
		}
		catch( Exception e)
		{
			if( ObcLog.debugEnabled) ObcLog.debug( "BackupSetChangeFile", "isSamePermission", "Error " + e.getMessage());
			return false;
		}
		return false;
	}

	/**
	 * Both strings are decoded to bytes and match only with equal lengths and the comparator's
	 * approval. A decode failure, or a null comparator when no context was given, ends in the
	 * catch and gives false.
	 */
	public boolean isSameAttributeInfo( String srcPerm, String dstPerm, boolean isFolder)
	{
		try
		{
			byte[] srcPermByte = ByteEncoder.decode( srcPerm);
			byte[] dstPermByte = ByteEncoder.decode( dstPerm);
			if( srcPermByte.length == dstPermByte.length)
			{
				if( attributeComparator.isInfoEqual( srcPermByte, dstPermByte, isFolder))
				{
					return true;
				}
			}
			return false;
		}
		catch( Exception e)
		{
			return false;
		}
	}

	public boolean isUnderRootPath( String checkPath)
	{
		String[] r = DriveUtil.listDrives();
		for( int j = 0; j < r.length; j++)
		{
			// A path counts as under a root when it starts with any listed drive string.
			if( checkPath.startsWith( r[j])) return true;
		}
		return false;
	}

	public boolean shouldSkipEmptyDrive( FileEntry fi)
	{
		if( AppConfig.IS_WINDOWS)
		{
			String filePath = fi.getFullPath();
			File driveRoot = new File( filePath);
			// The flag is true when the path, its parent or the drive root file is selected in the
			// set.
			boolean isEmpty = config.isSelected( filePath) || config.isParentSelected( filePath) || config.isFileSelected( driveRoot);
			if( config.getBackupSetType().equals("FILE"))
			{
				// A selected root or volume is skipped, with no warning logged when the path or
				// its parent is two bare backslashes. A selected removable drive outside every
				// listed drive root is skipped with its own warning, and anything else is kept.
				if( isRootOrVolume( fi))
				{
					if( isEmpty)
					{
						if( !"\\\\".equals( filePath) && !"\\\\".equals( driveRoot.getParent()))
						{
							String msg = messages.getMessage("BS_SKIPPING_EMPTY_NETWORK_DRIVE", fi.getFullPath());
							eventSource.fireLogWarnEvent( msg);
						}
						return true;
					}
				}
				else if( isRemovableDrive( fi.getExtType()) && !isUnderRootPath( fi.getFullPath()) && isEmpty)
				{
					String msg = messages.getMessage("BS_SKIPPING_EMPTY_REMOVABLE_DRIVE", fi.getFullPath());
					eventSource.fireLogWarnEvent( msg);
					return true;
				}
				else if( config.getSourceList().contains( fi.getFullPath()))
				{
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Checks whether the path is a drive root on Windows, or '/' elsewhere.
	 */
	public boolean isRootPath( String aPath)
	{
		if( AppConfig.IS_WINDOWS)
		{
			String[] listDrives = DriveUtil.listDrives();
			for( int i = 0; i < listDrives.length; i++)
			{
				if( aPath.equals( listDrives[ i]))
				{
					return true;
				}
			}
			return false;
		}
		else
		{
			if( "/".equals( aPath))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	public boolean isEqualPermission( FileEntry fiLocalChild, FileEntry fiRemoteChild)
	{
		// Root paths always compare equal, whatever their permission strings.
		if( isRootPath( fiLocalChild.getFullPath()))
		{
			return true;
		}
		
		// With debug logging on, only the part after "SD=" is examined. A missing "SD=" in either
		// string, or a non-empty local part on the non-root paths that reach here, ends in a
		// comparison of the full strings, while an empty local part counts as equal.
		if( debugLog)
		{
			String localPermission = fiLocalChild.getFilePermission();
			String remotePermission = fiRemoteChild.getFilePermission();
			ObcLog.debug( "BackupSetChangeFile", "isEqualPermission", localPermission + " and " + remotePermission);
			
			String tagAttr = "ATTR=";
			String tagSD = "SD=";

			int startIdx = localPermission.indexOf( tagAttr) + tagAttr.length();
			int endIdx = localPermission.indexOf( tagSD);

			if( startIdx >= 0 && endIdx >= 0)
			{
				localPermission = localPermission.substring( endIdx + tagSD.length());
			}
			else
			{
				return fiRemoteChild.getFilePermission().equals( fiLocalChild.getFilePermission());
			}
			
			startIdx = remotePermission.indexOf( tagAttr) + tagAttr.length();
			endIdx = remotePermission.indexOf( tagSD);
			if( startIdx >= 0 && endIdx >= 0)
			{
				remotePermission = remotePermission.substring( endIdx + tagSD.length());
			}
			else
			{
				return fiRemoteChild.getFilePermission().equals( fiLocalChild.getFilePermission());
			}
			
			if( "".equals( localPermission))
			{
				return true;
			}
			else
			{
				if( isRootPath( fiLocalChild.getFullPath()))
				{
					return localPermission.equals( remotePermission);
				}
				else
				{
					return fiRemoteChild.getFilePermission().equals( fiLocalChild.getFilePermission());
				}	
			}
		}
		else
		{
			ObcLog.debug( "BackupSetChangeFile", "isEqualPermission", " fiRemoteChild.getFilePermission(): " + fiRemoteChild.getFilePermission() + " fiLocalChild.getFilePermission(): " + fiLocalChild.getFilePermission());
			return fiRemoteChild.getFilePermission().equals( fiLocalChild.getFilePermission());
		}
	}

	protected boolean isSameFileSize( FileEntry f1, FileEntry f2)
	{
		long f1Size = f1.getActualOrgFileSizeLong();
		long f2Size = f2.getActualOrgFileSizeLong();
		if( ObcLog.debugEnabled) ObcLog.debug( "BackupSetChangeFile", "[Checking File Size]", "local Size " + f1Size + " Remote size " + f2Size);

		// A stored size of 0 matches any local size.
		if( f2Size == 0) return true;
		
		if( f1Size == f2Size) return true;
		
		return false;
	}

	protected boolean isExcluded( FileEntry fi)
	{
		return false;
	}

	/**
	 * True keeps an entry from deletion. For FILE sets this happens only with CDP on for both the
	 * set and the entry, when the path is CDP-selected but not selected by the source filter; each
	 * CDP outcome is logged. Other set types are handled below, and every remaining case gives
	 * false.
	 */
	protected boolean isDeleteExcluded( FileEntry fi)
	{
		if( "FILE".equals( config.getBackupSetType()))
		{
			if( !CdpUtil.isCdpEnabled( config))
			{
				return false;
			}
			if( !fi.getCdp())
			{
				return false;
			}
			else
			{
				if( !config.isCdpSelected( fi.getFullPath()))
				{
					String msg = messages.getMessage("BS_DELETE_NOT_SELECTED_BY_CDP_FILE",fi.getFullPath());
					eventSource.fireLogInfoEvent( msg);
					return false;
				}
				else if( config.isSelected( fi.getFullPath()))
				{
					String msg = messages.getMessage("BS_DELETE_SELECTED_BY_SRC_FILTER_CDP_FILE",fi.getFullPath());
					eventSource.fireLogInfoEvent( msg);
					return false;
				}
				else
				{
					String msg = messages.getMessage("BS_KEEP_SELECTED_BY_SRC_FILTER_CDP_FILE",fi.getFullPath());
					eventSource.fireLogHideInfoEvent( msg);
					return true;
				}
			}
		}
		else if( "Microsoft Windows Virtualization".equals( config.getBackupSetType()))
		{
			if( "SERVER_TYPE".equals( fi.getType()) || "CLUSTER_TYPE".equals( fi.getType()) || "VM_TYPE".equals( fi.getType()))
			{
				// The selection key is the set-type name, the platform separator and the entry's
				// path; only server, cluster and VM entries are checked.
				String path = "Microsoft Windows Virtualization" + File.separator + fi.getFullPath();
				return config.isSelected( path);
			}
		}
		else if( "VMware Virtualization".equals( config.getBackupSetType()))
		{
			if( "VMFOLDER_NODE".equals( fi.getExtType()))
			{
				String filePath = fi.getFullPath();
				String vmName;
				String vmGuid;
				try
				{
					// The permission string holds "|"-separated key=value pairs, and the entry is
					// kept when its uuid value is selected. A parse failure lets the deletion go
					// ahead.
					Map vmMap = VirtualMachineFile.deleteJobDir(fi.getFilePermission());
					vmName = (String)vmMap.get("vmName");
					vmGuid = (String)vmMap.get("uuid");
				}
				catch( Exception e )
				{
					return false;
				}
				return config.isSelected( vmGuid);
			}
		}
		return false;
	}

	public void close()
	{
		// The generator is marked started before its tasks are cleared, and the listener is
		// removed, so later events no longer set cancelled.
		changeTree.markStarted();
		changeTree.clearTasks();
		eventSource.removeListener( listener);
	}

	public void flushTree()
	{
		changeTree.clearTasks();
	}

	protected FileEntry findExisting( BackupFile fi) throws BfsCopyException
	{
		String path = fi.getFullPath();
		String parentPath = FileOps.getParentPath(path);
		
		// Scans every stored child of the parent directory for an exact full-path match; null
		// means no stored entry has that path.
		ErrorReportingIterator it = fileTree.openBackupHandler(parentPath);
		while ( it.hasNext() )
		{
			FileEntry fe = (FileEntry)it.next();
			String fePath = fe.getFullPath();
			if (fePath != null && fePath.equals(path))
			{
				return fe;
			}
		}
		
		return null;
	}
	
	public String toString()
	{
		return "BackupSetChangeFile";
	}

	/**
	 * True means the two entries match: both are directories, or the times agree, the sizes pass
	 * isSameFileSize and the object types agree. False is returned without these checks whenever
	 * isExchangeLogFile holds.
	 */
	public boolean isModified( BackupFile fi, BackupFile dstFile)
	{
		if( fi.isDir() && dstFile.isDir()) return true;

		// Check Exchange Transaction log
		if( isExchangeLogFile((FileEntry)fi)) return false;

		long dstFileTs = dstFile.getLongLastModified();
		long fiTs = fi.getLongLastModified();
		boolean sameModified = (fiTs == dstFileTs);
		String filePath = fi.getFullPath();
		if( ObcLog.debugEnabled) ObcLog.debug( "BackupSetChangeFile", "[Checking update]", "local LastModifed " + fiTs + " Remote LastModifed " + dstFileTs);

		if( !sameModified)
		{
			if( filePath.startsWith("\\\\"))
			{
				// network paths: accept a difference of one hour, within a second
				long tsMillisecHrDiff = 3600 * 1000L;
				// A difference of 3,600,500 ms gives |3,600,000 - 3,600,500| = 500 < 1000, so the
				// times match; a difference of 500 ms gives 3,599,500 and does not.
				sameModified = (Math.abs(tsMillisecHrDiff - Math.abs(fiTs - dstFileTs)) < 1000);
			}
		}
	
		boolean isFileObjectChanged = false;
		// A stored type of -1 is not compared, so it never counts as a change.
		if( dstFile.getFileSystemObjectType() == -1 || fi.getFileSystemObjectType() == dstFile.getFileSystemObjectType())
		{
			isFileObjectChanged = false;
		}
		else
		{
			isFileObjectChanged = true;
		}
		
		return ( sameModified) && isSameFileSize( fi, dstFile) && !isFileObjectChanged;
	}

	public void onBackupStart()
	{
	}

	protected boolean isExchangeLogFile( FileEntry fe)
	{
		// For this set type with a version-14 application, every path not ending in ".log" returns
		// true, which makes isModified report a mismatch.
		if( "Microsoft Exchange Server".equals( config.getBackupSetType()) && ExchangeBackup.isVersion14( config.getApplicationVersion()))
		{
			return !fe.getFullPath().endsWith( ".log");
		}
		else
		{
			return false;
		}
	}

	public void compareAndUpdate( BackupFile f, FileEntry fi)
	{
		String fePath = f.getFullPath();
		BackupFile dstFile = new BackupFile( fi);

		// For this set type, only directories whose ext type differs from the stored one are
		// queued; files and unchanged directories are left alone.
		if( "Microsoft Exchange Mail (MAPI)".equals( config.getBackupSetType()))
		{
			if( f.isDir() && !f.getExtType().equals( fi.getExtType()))
			{
				changeTree.processUpdatedFile( f);
			}
		}
		else
		{
			// A stored checksum of -2 bypasses the match test and takes the else branch, as if the
			// file had changed.
			if( fi.getCheckSum() != -2L && isModified( f, dstFile))
			{
				if( "VMware Virtualization".equals( config.getBackupSetType()))
				{
					// check if we need update permission
					if( !dstFile.getFilePermission().equals( f.getFilePermission()))
					{
						dstFile.setFilePermission( f.getFilePermission());
						changeTree.processPermissionChange( dstFile);
					}
				}
				else if( "Microsoft Windows Virtualization".equals( config.getBackupSetType())
						 || (isLocal && "FILE".equals( config.getBackupSetType())))
				{
					// The permission is queued only when both the SD-aware check and
					// isSamePermission report a difference.
					if( isEqualPermission( (FileEntry) f, (FileEntry) dstFile)
							|| isSamePermission( f.getFilePermission(), dstFile.getFilePermission(), false))
					{

					}
					else
					{
						if( ObcLog.debugEnabled)
						{
							ObcLog.log( "BackupSetChangeFile", 
									"Add to Update Permission tree: \'New="+ f.getFilePermission()+", Old="+ dstFile.getFilePermission() +"\'");
						}
						dstFile.setFilePermission( f.getFilePermission());
						changeTree.processPermissionChange( dstFile);
					}
				}
				if( !FileOps.getFileName( fePath).equals( "SystemState.bkf"))
				{
					changed = true;
				}

				// For example, with a threshold of 1024, a 2048-byte file is reset and queued as
				// updated when its stored entry is a full backup, or a link to one, with a delta
				// count of -1. A 1024-byte file is left as it is.
				if( dstFile.isFile() && !BackupFile.isSpecialType( f.getFileSystemObjectType()) && useDeltaCheck && deltaEnabled)
				{
					long fileSize = f.getFileSize();
					boolean isLargerThanDeltaSource = ( fileSize > deltaThreshold) && ( fileSize > 0);
					if( isLargerThanDeltaSource && ( dstFile.isFullBackupFile() || dstFile.isLink2Full()) && dstFile.getNumOfDeltaMade() == -1)
					{
						f.resetDelta();
						changeTree.processUpdatedFile( f);
					}
				}
			}
			else
			{
				// A changed regular, non-link file inherits the stored job, delta and crypto data and
				// is queued as updated. Links and directories get a permission update only.
				if( f.isFile() && !isLinkType( f))
				{
					// keep the backed up data of the existing entry
					f.setType( dstFile.getType());
					f.setBackupJob( dstFile.getBackupJob());
					f.setDeltaBlockSize( dstFile.getDeltaBlockSize());
					f.setNumOfDeltaMade( dstFile.getNumOfDeltaMade());
					f.setFullBackupJob( dstFile.getFullBackupJob());
					f.setFullBackupFileSize( dstFile.getFullBackupFileSize());
					f.setCrypto( dstFile.getCrypto());
					f.setInBackupJob( "Current");
					dstFile.copyFrom( f);
					// The stored entry, now filled from f, is queued as new rather than as
					// updated.
					changeTree.processNewFile( dstFile);
					if( !FileOps.getFileName( fePath).equals( "SystemState.bkf"))
					{
						changed = true;
					}
				}
				else
				{
					dstFile.setFilePermission( f.getFilePermission());
					changeTree.processPermissionChange( dstFile);
				}
			}
		}
	}

	public ErrorReportingIterator getFiles( String rootPath) throws BfsCopyException
	{
		// Without a stored tree there is nothing to list, and null is returned.
		if( fileTree != null)
		{
			return fileTree.openBackupHandler( rootPath);
		}
		return null;
	}

	public synchronized void processFile( BackupFile f)
	{
		try
		{
			// Exceptions from the lookup or comparison are printed and swallowed, so one failing
			// file does not end the caller's loop.
			if( cancelled) return;
			handleFile( f);
		}
		catch( Exception e)
		{
			e.printStackTrace();
		}
	}

	protected synchronized void handleFile( BackupFile f) throws BfsCopyException
	{
		if( cancelled) return;

		// Without a stored tree, every file is treated as updated.
		if( fileTree == null)
		{
			changeTree.processUpdatedFile( f);
		}
		else
		{
			FileEntry fi = findExisting( f);
			// A path with no stored entry is queued as updated, flagged as new and assigned to the
			// "Current" job.
			if( fi == null)
			{
				changeTree.processUpdatedFile( f);
				f.setNewFile( true);
				f.setInBackupJob("Current");
				
				if( ObcLog.debugEnabled)
				{
					ObcLog.log( "BackupSetChangeFile","Add To New Tree: File:"+ f.getName());
				}
				if( !f.getName().equals( "SystemState.bkf"))
				{
					changed = true;
				}
			}
			else
			{
				compareAndUpdate( f, fi);
			}
		}
	}

	public boolean isSourceAvailable()
	{
		if( fileTree != null)
		{
			// With no stored tree the source counts as available; otherwise it depends on the tree
			// having entries.
			return fileTree.hasEntries();
		}
		return true;
	}

	private static boolean isLinkType( BackupFile f)
	{
		return BackupFile.isLink( f.getFileSystemObjectType());
	}
}
