/*
 * Compares each scanned local file with the entry stored for it in the previous backup and records
 * the result in a shared ChangeTree as new, updated, deleted or permission-only. processFile looks
 * up the stored entry through findExistingFile, then either adds the file as new or passes both
 * entries to compareAndUpdate, which uses isUnchanged (timestamp, size and object type) and
 * isEqualPermission to choose the tree. Deletions come in through addToDelete and are filtered by
 * the isDeleteEnabled, isKeptByFilter and isKeptByCdp hooks, which subclasses may override. The
 * constructor registers a listener on the backup set event, and any data event it receives sets
 * eventFired, after which file checks do nothing; close detaches that listener again.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.vmhost.AppFlags;
import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.vmhost.BackupSetManager;
import com.ixdaria.vmhost.Base64Codec;
import com.ixdaria.vmhost.BfsChecksumException;
import com.ixdaria.vmhost.Closeable;
import com.ixdaria.vmhost.ExchangeSettings;
import com.ixdaria.vmhost.FileChangeLog;
import com.ixdaria.vmhost.FileInfo;
import com.ixdaria.vmhost.FileSystemObjectType;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class BackupSetChangeFile
{
    /**
     * True exactly when AppFlags.IS_WIN_FILE_PERMISSION_OS is set; isEqualPermission uses it to
     * pick the segment-by-segment comparison of the EFS, OS, ATTR and SD parts.
     */
    private static final boolean debugEnabled                = AppFlags.IS_WIN_FILE_PERMISSION_OS;

    private static final Object[] mediaExtensions            =
    {
        "aac", "aif", "aifc", "aiff", "avi", "asf", "asx", "au", "cda", "emf", "divx", "gif", "ivf", "jfif", "jpeg", "jpg", "m4v", "mid", "midi", "mov", "mp3", "mpg", "m1v", "mp2", "mp2v", "mpa", "mpe", "mpeg", "mpv2", "qt", "rmi", "png", "ra", "ram", "rjs", "rm", "rmm", "rsml", "rv", "smi", "smil", "snd", "ssm", "wav", "wax", "wm", "wma", "wmd", "wmf", "wmp", "wms", "wmv", "wmx", "wmz", "wvx"
    };

    /**
     * Registered on the event in the constructor and removed in close; it sets eventFired when the
     * backup set data changes.
     */
    protected com.ixdaria.afc.event.BackupSetListener listener = new ChangeFileListener( this );

    private static boolean           permissionCheckEnabled   = (!AppFlags.IS_PERMISSION_UNSUPPORTED && !AppFlags.IS_WINDOWS);

    protected static ObcRes          res                      = BackupContext.getResource();

    /**
     * Set by ChangeFileListener on any data event; while it is true, checkFile and processFile
     * return without touching the trees.
     */
    protected boolean                eventFired               = false;

    protected BackupSet              backupSet;

    protected BackupSetEvent         event;

    /**
     * Becomes true when processFile or compareAndUpdate handles a file not named SystemState.bkf,
     * on the unchanged path as well as the new and updated paths.
     */
    protected boolean                hasChanges               = false;

    protected com.ixdaria.afc.util.ChangeTracker changeTracker  = new com.ixdaria.afc.util.ChangeTracker();

    private File                     dataFile;

    /**
     * Gates permission-only updates for FILE backup sets in compareAndUpdate; the other set types
     * handled there do not look at it.
     */
    protected boolean                allowPermissionUpdate    = false;

    protected com.ixdaria.afc.util.InfoComparator infoComparator = null;

    /**
     * Receives every classification result; close closes it and then clears it.
     */
    protected ChangeTree             changeTree;

    /**
     * Entries from the previous backup; when null, processFile treats each file as new and
     * findFiles returns null.
     */
    protected FileTree               sourceTree;

    /**
     * The delta re-add in compareAndUpdate needs both this flag and incrementalEnabled.
     */
    protected boolean                deltaEnabled             = false;
                                        
    protected boolean                incrementalEnabled       = false;

    /**
     * A file must be strictly larger than this value, and larger than zero, to be re-added for a
     * delta.
     */
    private long                    minDeltaSize = 0;

    /**
     * Reads its settings from the context and the set, falls back to the set's default data file
     * when the stored one is not valid, and subscribes the listener to the event, so close must be
     * called afterwards to detach it.
     */
    public BackupSetChangeFile( BackupContext context, BackupSet backupSet, final FileTree sourceTree, BackupSetEvent event, boolean allowPermissionUpdate, ChangeTree changeTree )
    {
        super();
        this.backupSet = backupSet;
        infoComparator = context != null ? context.getInfoComparator() : null;
        this.event = event;
        dataFile = backupSet.getDataFile();
        if ( !backupSet.isValidDataFile( dataFile ) )
        {
            dataFile = backupSet.getDefaultDataFile();
        }

        this.allowPermissionUpdate = allowPermissionUpdate;
        this.changeTree = changeTree;
        this.sourceTree = sourceTree;
        incrementalEnabled = context.getSettings().isIncrementalEnabled();
        deltaEnabled = backupSet.isDeltaEnabled();
        this.minDeltaSize = backupSet.getMinDeltaSize();
        event.addListener( listener );
    }

    /**
     * Logs only when FileChangeLog is enabled; the entry goes into the change tree without any
     * filtering.
     */
    public void addToNew( FileInfo finfo )
    {
        if ( FileChangeLog.ENABLED )
            DebugLog.logInfo( "BackupSetChangeFile", "addToNew", "NEW " + ( finfo.isFile() ? "File" : "Directory" ) + ": " + finfo.getFullPath() );

        changeTree.addNew( finfo );
    }

    /**
     * finfo is cast to BackupFile for the keep checks, so callers must pass a BackupFile. A delete
     * is recorded only when deletes are enabled and neither the filter nor the CDP rules keep the
     * file; otherwise it is only logged.
     */
    public void addToDelete( FileInfo finfo )
    {
        if ( !isDeleteEnabled() || isKeptByFilter( (BackupFile) finfo ) || isKeptByCdp( (BackupFile) finfo ) )
        {
            if ( FileChangeLog.ENABLED )
                DebugLog.logInfo( "BackupSetChangeFile", "addToDelete", "Skip DELETE: " + finfo.getFullPath() );
        }
        else
        {
            if ( FileChangeLog.ENABLED )
                DebugLog.logInfo( "BackupSetChangeFile", "addToDelete", "DELETE " + ( finfo.isFile() ? "File" : "Directory" ) + ": "
                    + finfo.getFullPath() );

            changeTree.addDeleted( finfo );
        }

    }

    public void flush()
    {
        changeTree.flush();
    }

    /**
     * Hook for subclasses; returning false makes addToDelete skip every delete.
     */
    protected boolean isDeleteEnabled()
    {
        return true;
    }

    protected boolean isNetworkDrive( BackupFile file )
    {
        return FileOps.isNetworkPath( file.getFullPath() );
    }

    /**
     * Used only on Windows. extType must parse as an integer, and only the codes 6 and 2 count as
     * removable; an empty or non-numeric value, or any other code, gives false.
     */
    private boolean isRemovableDrive( String extType )
    {
        if ( AppFlags.IS_WINDOWS )
        {
            if ( "".equals( extType ) )
            {
                return false;
            }

            int iDriveType = 0;
            try
            {
                iDriveType = Integer.parseInt( extType );
            }
            catch ( Exception e )
            {
                return false;
            }

            if ( iDriveType != 6 && iDriveType != 2 )
            {
                return false;
            }
            return true;
        }

        return false;
    }

    /**
     * Both strings are Base64-decoded, and they match only when the decoded arrays have the same
     * length and InfoComparator.isInfoEqual accepts them. Any exception thrown while decoding or
     * comparing makes them count as different.
     */
    public boolean isSameInfo( String localPermission, String remotePermission, boolean allowMargin )
    {
        try {
            byte[] local = Base64Codec.decode(localPermission);
            byte[] remote = Base64Codec.decode(remotePermission);

            if (local.length == remote.length) {
                if (com.ixdaria.afc.util.InfoComparator.isInfoEqual(local, remote, allowMargin)) {
                    return true;
                }
            }
        } catch (Exception e) {
            /* When fail to base64 decode the permission, just report as different */
        }
        return false;
    }

    /**
     * Prefix test against each configured root path, unlike isRootPath, which needs an exact match
     * on Windows.
     */
    public boolean startsWithRootPath( String path )
    {
        String[] rootPaths = com.ixdaria.afc.util.RootPathUtil.getRootPaths();
        for ( int k = 0; k < rootPaths.length; k++ )
        {
            if ( path.startsWith( rootPaths[ k ] ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests if this file or directory should be skipped because of an empty drive.
     */
    public boolean skipEmptyDrive( BackupFile parentInfo )
    {
        // Applies only to FILE backup sets on Windows; everything else returns false.
        if ( AppFlags.IS_WINDOWS )
        {
            String dirPath = parentInfo.getFullPath();
            File file = new File( dirPath );

            if ( backupSet.getType().equals( "FILE" ) )
            {
                boolean isEmptyDrive = false;
                // Any one of the three emptiness checks is enough to mark the drive as empty.
                if ( backupSet.isEmptySelection( dirPath, false ) || backupSet.isEmptyFilterSelection( dirPath, false ) || backupSet.isEmptyDirectory( file, false ) )
                {
                    isEmptyDrive = true;
                }

                // An empty network drive is always skipped with a warning. An empty local drive is
                // skipped only when its type code marks it as removable and its path does not
                // start with a root path.
                if ( isNetworkDrive( parentInfo ) )
                {
                    // skip the directory for network drives
                    if ( isEmptyDrive )
                    {
                        String message = res.getMessage( "BS_SKIPPING_EMPTY_NETWORK_DRIVE", parentInfo.getFullPath() );
                        event.fireLogWarnEvent( message );
                        return true;
                    }
                }
                else
                {
                    if ( isEmptyDrive && isRemovableDrive( parentInfo.getExtType() ) && !startsWithRootPath( parentInfo.getFullPath() ) )
                    {
                        String message = res.getMessage( "BS_SKIPPING_EMPTY_REMOVABLE_DRIVE", parentInfo.getFullPath() );
                        event.fireLogWarnEvent( message );
                        return true;
                    }
                    if ( backupSet.getSelectedPaths().contains( parentInfo.getFullPath() ) )
                    {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * On Windows the path must equal one of the configured root paths exactly; on other platforms
     * only "/" is a root.
     */
    public boolean isRootPath( String path )
    {
        if ( AppFlags.IS_WINDOWS )
        {
            String[] rootPaths = com.ixdaria.afc.util.RootPathUtil.getRootPaths();
            for ( int k = 0; k < rootPaths.length; k++ )
            {
                if ( path.equals( rootPaths[ k ] ) )
                {
                    return true;
                }
            }
            return false;
        }
        return "/".equals( path );
    }

    /**
     * MAPI sets need an exact string match. For any other type a root path always counts as equal,
     * and then an exact match is accepted. Otherwise the result depends on the platform branch,
     * and on platforms that take neither branch any difference is final.
     */
    public boolean isEqualPermission( final BackupFile localInfo, final BackupFile remoteInfo )
    {
        String localPerm = localInfo.getFilePermission();
        String remotePerm = remoteInfo.getFilePermission();

        if ( "Microsoft Exchange Mail (MAPI)".equals( backupSet.getType() ) )
        {
            return localPerm.equals( remotePerm );
        }

        if ( isRootPath( localInfo.getFullPath() ) )
        {
            return true;
        }

        if ( localPerm.equals( remotePerm ) )
        {
            return true;
        }
        else if ( debugEnabled )
        {
            if ( DebugLog.DEBUG )
            {
                DebugLog.logDebug( "BackupSetChangeFile", "isEqualPermission", "IS_WIN_FILE_PERMISSION_OS : local=" + localPerm + " and remote =" + remotePerm );
            }
            String localEFS;
            String localOS;
            String localAttribute;
            String localSD;
            String remoteEFS;
            String remoteOS;
            String remoteAttribute;
            String remoteSD;
            localEFS = "";
            localOS = "";
            localAttribute = "";
            localSD = "";
            remoteEFS = "";
            remoteOS = "";
            remoteAttribute = "";
            remoteSD = "";

            int startEFSIdx = 0;
            int endEFSIdx = 0;
            int startOSIdx = 0;
            int endOSIdx = 0;
            int startAttrIdx = 0;
            int endAttrIdx = 0;
            int startSDIdx = 0;

            // Splits the local string into segments: EFS= up to OS=, OS= up to ATTR=, ATTR= up to
            // SD=, and SD= to the end. If OS=, ATTR= or SD= is missing, every local segment stays
            // empty; EFS= alone is optional.
            startEFSIdx = localPerm.indexOf( "EFS=" );
            endEFSIdx = localPerm.indexOf( "OS=" );
            startOSIdx = localPerm.indexOf( "OS=" );
            endOSIdx = localPerm.indexOf( "ATTR=" );
            startAttrIdx = localPerm.indexOf( "ATTR=" );
            endAttrIdx = localPerm.indexOf( "SD=" );
            startSDIdx = localPerm.indexOf( "SD=" );
            if ( startOSIdx == -1 || endOSIdx == -1 || startSDIdx == -1 )
            {
                // do nothing......
            }
            else
            {
                if ( startEFSIdx != -1 )
                {
                    localEFS = localPerm.substring( startEFSIdx + "EFS=".length(), endEFSIdx );
                }
                localOS = localPerm.substring( startOSIdx + "OS=".length(), endOSIdx );
                localAttribute = localPerm.substring( startAttrIdx + "ATTR=".length(), endAttrIdx );
                localSD = localPerm.substring( startSDIdx + "SD=".length() );
            }

            // Same split for the remote string, with the same rule for missing tags.
            startEFSIdx = remotePerm.indexOf( "EFS=" );
            endEFSIdx = remotePerm.indexOf( "OS=" );
            startOSIdx = remotePerm.indexOf( "OS=" );
            endOSIdx = remotePerm.indexOf( "ATTR=" );
            startAttrIdx = remotePerm.indexOf( "ATTR=" );
            endAttrIdx = remotePerm.indexOf( "SD=" );
            startSDIdx = remotePerm.indexOf( "SD=" );

            if ( startOSIdx == -1 || endOSIdx == -1 || startSDIdx == -1 )
            {
                // do nothing......
            }
            else
            {
                if ( startEFSIdx != -1 )
                {
                    remoteEFS = remotePerm.substring( startEFSIdx + "EFS=".length(), endEFSIdx );
                }
                remoteOS = remotePerm.substring( startOSIdx + "OS=".length(), endOSIdx );
                remoteAttribute = remotePerm.substring( startAttrIdx + "ATTR=".length(), endAttrIdx );
                remoteSD = remotePerm.substring( startSDIdx + "SD=".length() );
            }

            /* Check EFS, OS and Attribute, then the SD length */
            if ( !remoteEFS.equals( localEFS ) )
            {
                return false;
            }
            else if ( !remoteOS.equals( localOS ) )
            {
                return false;
            }
            else if ( !remoteAttribute.equals( localAttribute ) )
            {
                return false;
            }
            else
            {
                // SD lengths must differ by exactly the size of "AI"
                try
                {
                    // Lengths are counted in UTF-8 bytes. For example, local 40 and remote 42
                    // pass, while 40 and 40 fail. If neither string could be split, all segments
                    // are empty, both SD sizes are zero, and the result is false.
                    int localSDSize = localSD.getBytes( "UTF8" ).length;
                    int remoteSDSize = remoteSD.getBytes( "UTF8" ).length;
                    int sizeOfAI = "AI".getBytes( "UTF8" ).length;
                    if ( Math.abs( remoteSDSize - localSDSize ) != sizeOfAI )
                    {
                        return false;
                    }
                }
                catch ( UnsupportedEncodingException e )
                {
                    return false;
                }
            }
            return true;
        }
        else if ( BackupContext.IS_MAC_FORK_OS )
        {
            if ( DebugLog.DEBUG )
            {
                DebugLog.logDebug( "BackupSetChangeFile", "isEqualPermission", "IS_MAC_FORK_OS : local=" + localPerm + " and remote =" + remotePerm );
            }
            String localOS;
            String localVersion;
            String localInfoPart;
            String remoteOS;
            String remoteVersion;
            String remoteInfoPart;
            localOS = "";
            localVersion = "";
            localInfoPart = "";
            remoteOS = "";
            remoteVersion = "";
            remoteInfoPart = "";

            int startOSIdx = 0;
            int endOSIdx = 0;
            int startVersionIdx = 0;
            int endVersionIdx = 0;
            int startInfoIdx = 0;
            int endInfoIdx = 0;
            int startForkIdx = 0;

            // The segments here are OS= up to VERSION=, VERSION= up to INFO=, and INFO= up to
            // FORK=; if OS=, VERSION=, INFO= or FORK= is missing, every local segment stays empty.
            startOSIdx = localPerm.indexOf( "OS=" );
            endOSIdx = localPerm.indexOf( "VERSION=" );
            startVersionIdx = localPerm.indexOf( "VERSION=" );
            endVersionIdx = localPerm.indexOf( "INFO=" );
            startInfoIdx = localPerm.indexOf( "INFO=" );
            endInfoIdx = localPerm.indexOf( "FORK=" );
            startForkIdx = localPerm.indexOf( "FORK=" );
            if ( startOSIdx == -1 || endOSIdx == -1 || startInfoIdx == -1 || startForkIdx == -1 )
            {
                // do nothing......
            }
            else
            {
                localOS = localPerm.substring( startOSIdx + "OS=".length(), endOSIdx );
                localVersion = localPerm.substring( startVersionIdx + "VERSION=".length(), endVersionIdx );
                localInfoPart = localPerm.substring( startInfoIdx + "INFO=".length(), endInfoIdx );
            }

            startOSIdx = remotePerm.indexOf( "OS=" );
            endOSIdx = remotePerm.indexOf( "VERSION=" );
            startVersionIdx = remotePerm.indexOf( "VERSION=" );
            endVersionIdx = remotePerm.indexOf( "INFO=" );
            startInfoIdx = remotePerm.indexOf( "INFO=" );
            endInfoIdx = remotePerm.indexOf( "FORK=" );
            startForkIdx = remotePerm.indexOf( "FORK=" );
            if ( startOSIdx == -1 || endOSIdx == -1 || startInfoIdx == -1 || startForkIdx == -1 )
            {
                // do nothing......
            }
            else
            {
                remoteOS = remotePerm.substring( startOSIdx + "OS=".length(), endOSIdx );
                remoteVersion = remotePerm.substring( startVersionIdx + "VERSION=".length(), endVersionIdx );
                remoteInfoPart = remotePerm.substring( startInfoIdx + "INFO=".length(), endInfoIdx );
            }

            // Equal OS segments lead to the Base64 comparison of the INFO segments with no margin;
            // a different OS counts as a change.
            if ( localOS.equals( remoteOS ) )
            {
                return isSameInfo( localInfoPart, remoteInfoPart, false );
            }
            return false;
        }
        return false;
    }

    /**
     * Compares the actual original sizes. A remote size of 0 accepts any local size, so a local
     * 500 against a remote 0 counts as equal.
     */
    protected boolean isEqualFileSize( BackupFile localFile, BackupFile remoteFile )
    {
        long localFileSize = 0;
        long remoteFileSize = 0;
        localFileSize = localFile.getActualOrgFileSizeLong();
        remoteFileSize = remoteFile.getActualOrgFileSizeLong();
        if ( DebugLog.DEBUG )
        {
            DebugLog.logDebug( "BackupSetChangeFile", "[Checking File Size]", "local Size " + localFileSize + " Remote size " + remoteFileSize );
        }
        if ( remoteFileSize == 0L ) // always true return if remote file size is 0
        {
            return true;
        }
        if ( localFileSize == remoteFileSize )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    protected String normalizePath( String path )
    {
        return path;
    }

    /**
     * Hook for subclasses; at this level no file is kept by a filter.
     */
    protected boolean isKeptByFilter( BackupFile file )
    {
        return false;
    }

    /**
     * For FILE sets a file is kept only when CDP is enabled for the set, the file carries the CDP
     * flag, the CDP filter selects it and the source filter does not; each early exit logs why the
     * delete goes ahead. For Windows virtualization sets, server, cluster and VM entries are kept
     * when the source filter selects their path prefixed with the set type name and the separator.
     */
    protected boolean isKeptByCdp( BackupFile file )
    {
        if ( "FILE".equals( backupSet.getType() ) )
        {
            if ( !BackupSetManager.isCdpEnabled( backupSet ) )
            {
                return false;
            }
            if ( !file.getCdp() )
            {
                // return false if the file is a non CDP file
                return false;
            }
            if ( !backupSet.isSelectedByCdp( file.getFullPath() ) )
            {
                // return false if the file is not selected by CDP filter
                String message = res.getMessage( "BS_DELETE_NOT_SELECTED_BY_CDP_FILE", file.getFullPath() );
                event.fireLogInfoEvent( message );
                return false;
            }

            if ( backupSet.isSelectedBySourceFilter( file.getFullPath() ) )
            {
                String message = res.getMessage( "BS_DELETE_SELECTED_BY_SRC_FILTER_CDP_FILE", file.getFullPath() );
                event.fireLogInfoEvent( message );
                return false;
            }

            String message = res.getMessage( "BS_KEEP_SELECTED_BY_SRC_FILTER_CDP_FILE", file.getFullPath() );
            event.fireLogHideInfoEvent( message );
            return true;
        }
        else if ( "Microsoft Windows Virtualization".equals( backupSet.getType() ) )
        {
            // support VM virtualization
            if ( "SERVER_TYPE".equals( file.getType() ) || "CLUSTER_TYPE".equals( file.getType() ) || "VM_TYPE".equals( file.getType() ) )
            {
                String path = "Microsoft Windows Virtualization" + File.separator + file.getFullPath();
                return backupSet.isSelectedBySourceFilter( path ) ? true : false;
            }
            return false;
        }
        return false;
    }

    /**
     * Closes and then clears the change tree, and detaches the listener that the constructor
     * registered.
     */
    public void close()
    {
        changeTree.close();
        changeTree.clear();
        event.removeListener( listener );
    }

    public void clearTrees()
    {
        changeTree.clear();
    }

    /**
     * Returns null when there is no source tree; the returned iterator is Closeable and the caller
     * closes it.
     */
    public Closeable findFiles( String filename ) throws BfsChecksumException
    {
        return ( sourceTree != null ? sourceTree.getFiles( filename ) : null );
    }

    // This method is used to return the file meta data of an existing file.
    protected BackupFile findExistingFile( final FileInfo finfo ) throws BfsChecksumException
    {
        // Get the full name of the file
        String fullPath = finfo.getFullPath();

        // Get the parent of the file
        String parentPath = FileOps.getParent( fullPath );

        // Look for all files under this parent
        Closeable files = sourceTree.getFiles( parentPath );

        // Scans each entry under the parent directory for an exact full-path match and skips
        // entries with no path. The listing is closed in finally even when a match returns early.
        // This needs a non-null sourceTree, which processFile checks first; null means no stored
        // entry exists.
        try
        {
            // Loop through all the files to look for a match
            while ( files.hasNext() )
            {
                BackupFile file = (BackupFile) files.next();

                // Get the full path of this file
                String filePath = file.getFullPath();
                if ( filePath == null )
                    continue;

                // And if file path equals fullPath
                if ( filePath.equals( fullPath ) )
                {
                    return file;
                }
            }
        }
        finally
        {
            files.close();
        }

        return null;
    }

    public String toString()
    {
        return "BackupSetChangeFile";
    }

    /**
     * Two directories are always unchanged and Exchange database files are always changed. Any
     * other file is unchanged only when the timestamps match, isEqualFileSize agrees and the
     * object types match.
     */
    protected boolean isUnchanged( final FileInfo finfo, final FileInfo remoteFinfo )
    {
        if ( finfo.isDir() && remoteFinfo.isDir() )
        {
            return true;
        }
        if ( isExchangeDbFile( (BackupFile) finfo ) )
        {
            return false;
        }

        boolean sameTimeStamp = false;
        long remoteFiletimeMs = remoteFinfo.getLongLastModified();
        long finfoFiletimeMs = finfo.getLongLastModified();
        if ( finfoFiletimeMs == remoteFiletimeMs )
        {
            sameTimeStamp = true;
        }

        String fullPath = finfo.getFullPath();
        if ( DebugLog.DEBUG )
        {
            DebugLog.logDebug( "BackupSetChangeFile", "[Checking update]", "local LastModifed " + finfoFiletimeMs + " Remote LastModifed " + remoteFiletimeMs );
        }
        // A gap of 3,600,500 ms gives |3,600,000 - 3,600,500| = 500, which passes; a gap of
        // 3,601,000 ms gives 1000, which fails.
        if ( !sameTimeStamp && fullPath.startsWith( "\\\\" ) )
        { // UNC path: accept a difference of one hour within one second
            long standard = 1000 * 60 * 60;
            long diff = Math.abs( standard - Math.abs( finfoFiletimeMs - remoteFiletimeMs ) );
            sameTimeStamp = ( diff < 1000 );
        }
        boolean sameFileSystemObjectType = true;
        // A remote object type of -1 accepts any local type.
        if ( remoteFinfo.getFileSystemObjectType() == -1 )
        {
            sameFileSystemObjectType = true;
        }
        else
        {
            sameFileSystemObjectType = ( finfo.getFileSystemObjectType() == remoteFinfo.getFileSystemObjectType() );
        }
        return sameTimeStamp && isEqualFileSize( (BackupFile) finfo, (BackupFile) remoteFinfo ) && sameFileSystemObjectType;
    }

    public void onBackupStart()
    {

    }

    /**
     * Applies only to Exchange Server sets that do database backups: there every file except one
     * ending in .log counts, and isUnchanged then reports it as changed.
     */
    protected boolean isExchangeDbFile( BackupFile backupfile )
    {
        boolean isExchangeServer = false;
        if ( "Microsoft Exchange Server".equals( backupSet.getType() ) && ExchangeSettings.isDatabaseBackup( backupSet.getExchangeSettings() ) )
        {
            isExchangeServer = true;
        }
        else
        {
            isExchangeServer = false;
        }

        if ( isExchangeServer )
        {
            if ( backupfile.getFullPath().endsWith( ".log" ) )
            {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * remoteFinfo is a new FileInfo built from existingFinfo, and every permission or content
     * update is applied to that object before it goes into the change tree.
     */
    public void compareAndUpdate( final FileInfo finfo, BackupFile existingFinfo )
    {
        String fullPath = finfo.getFullPath();
        boolean equalPermissionCheck = false;
        FileInfo remoteFinfo = new FileInfo( existingFinfo );

        // MAPI directories bypass the normal comparison: they are re-added as new only when their
        // ext type differs, and otherwise nothing is recorded.
        if ( "Microsoft Exchange Mail (MAPI)".equals( backupSet.getType() ) && finfo.isDir() )
        {
            if ( !finfo.getExtType().equals( existingFinfo.getExtType() ) )
            {
                changeTree.addNew( finfo );
            }
            return;
        }
        else if ( existingFinfo.getCheckSum() != -2L && isUnchanged( finfo, remoteFinfo ) )
        {
            // Reached only when the stored checksum is not -2 and isUnchanged holds; a stored
            // checksum of -2 always sends the file to the update path below. VMware sets compare
            // the permission strings directly. MAPI and Windows virtualization sets always use
            // isEqualPermission, while FILE sets use it only when allowPermissionUpdate is set,
            // because && binds tighter than ||.
            if ( "VMware Virtualization".equals( backupSet.getType() ) )
            {
                if ( !remoteFinfo.getFilePermission().equals( finfo.getFilePermission() ) )
                {
                    remoteFinfo.setFilePermission( finfo.getFilePermission() );
                    changeTree.addPermissionUpdate( remoteFinfo );
                }
            }
            else if ( "Microsoft Exchange Mail (MAPI)".equals( backupSet.getType() ) || "Microsoft Windows Virtualization".equals( backupSet.getType() ) || allowPermissionUpdate && "FILE".equals( backupSet.getType() ) )
            {
                // check the equality of permission strings
                equalPermissionCheck = isEqualPermission( (BackupFile) finfo, (BackupFile) remoteFinfo );
                if ( !equalPermissionCheck )
                {
                    if ( DebugLog.DEBUG )
                    {
                        DebugLog.log( "BackupSetChangeFile", "Add to Update Permission tree: 'New=" + finfo.getFilePermission() + ", Old=" + remoteFinfo.getFilePermission() + "'" );
                    }
                    remoteFinfo.setFilePermission( finfo.getFilePermission() );
                    changeTree.addPermissionUpdate( remoteFinfo );
                }
            }

            // This also runs for unchanged files, so any file not named SystemState.bkf sets
            // hasChanges here.
            if ( !FileOps.getName( fullPath ).equals( "SystemState.bkf" ) )
                hasChanges = true;

            if ( remoteFinfo.isFile() && !FileInfo.isDeltaExcludedType( finfo.getFileSystemObjectType() ) && deltaEnabled && incrementalEnabled )
            {
                // re-add a file larger than minDeltaSize whose remote copy is a full backup
                // (or a link to one) with no delta made yet
                long fileSize = finfo.getFileSize();
                // Both bounds are strict: with minDeltaSize 0 a one-byte file qualifies and an
                // empty file does not.
                boolean sizeGreaterThanMinDeltaSize = fileSize > minDeltaSize && fileSize > 0;
				
                // A numOfDeltaMade of -1 on a full or link-to-full remote entry selects the file,
                // and its delta info is reset before it goes into the new tree.
                if ( sizeGreaterThanMinDeltaSize && ( remoteFinfo.isFullBackupFile() || remoteFinfo.isLink2Full() ) && remoteFinfo.getNumOfDeltaMade() == -1 )
                {
                    finfo.resetDeltaInfo();
                    changeTree.addNew( finfo );
                }
            }
            return;
        }

        // Changed regular files take the stored backup attributes, are stamped with job Current,
        // and are merged into remoteFinfo before going to the updated tree. Directories and
        // special object types get only their permission refreshed.
        if ( finfo.isFile() && !isSpecialType( finfo ) )
        {
            // copy the backup attributes of the remote file
            finfo.setType( remoteFinfo.getType() );
            finfo.setBackupJob( remoteFinfo.getBackupJob() );
            finfo.setDeltaBlockSize( remoteFinfo.getDeltaBlockSize() );
            finfo.setNumOfDeltaMade( remoteFinfo.getNumOfDeltaMade() );
            finfo.setFullBackupJob( remoteFinfo.getFullBackupJob() );
            finfo.setFullBackupFileSize( remoteFinfo.getFullBackupFileSize() );
            finfo.setCrypto( remoteFinfo.getCrypto() );

            finfo.setInBackupJob( "Current" );

            remoteFinfo.updateFrom( finfo );

            changeTree.addUpdated( remoteFinfo );

            if ( !FileOps.getName( fullPath ).equals( "SystemState.bkf" ) )
            {
                hasChanges = true;
            }
        }
        else
        {
            // set final file permission to update changetree
            remoteFinfo.setFilePermission( finfo.getFilePermission() );			
            changeTree.addPermissionUpdate( remoteFinfo );
        }
    }

    /**
     * Compares a scanned file with the source tree; errors are printed and skipped.
     **/
    public synchronized void checkFile( final FileInfo localFinfo )
    {
        // Synchronized, so calls on one instance run one at a time; a BfsChecksumException or
        // runtime error ends only the current file.
        try
        {
            if ( eventFired )
            {
                return;
            }
            processFile( localFinfo );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Without a source tree every file is new. Otherwise a file with no stored entry is added as
     * new and marked for the current job, and a file with a stored entry goes to compareAndUpdate.
     */
    protected synchronized void processFile( final FileInfo localFinfo ) throws BfsChecksumException
    {
        if ( eventFired )
        {
            return;
        }
        if ( sourceTree == null )
        {
            changeTree.addNew( localFinfo );
        }
        else
        {
            BackupFile remoteFinfo = findExistingFile( localFinfo );
            if ( remoteFinfo == null )
            {
                // file does not exist in tree.. add to new
                changeTree.addNew( localFinfo );
                // mark the file as new in the current backup job
                localFinfo.setNew( true );
                localFinfo.setInBackupJob( "Current" );
                if ( DebugLog.DEBUG )
                {
                    DebugLog.log( "BackupSetChangeFile", "Add To New Tree: File:" + localFinfo.getName() );
                }

                // The name test here uses getName, while compareAndUpdate takes the name from the
                // full path; both exempt SystemState.bkf from hasChanges.
                if ( !localFinfo.getName().equals( "SystemState.bkf" ) )
                {
                    hasChanges = true;
                }
            }
            else
            {
                // both exist.. compare
                this.compareAndUpdate( localFinfo, remoteFinfo );
            }
        }
    }

    /**
     * Without a source tree the answer is true, which matches processFile treating every file as
     * new.
     */
    public boolean isTreeAvailable()
    {
        if ( sourceTree != null )
        {
            return sourceTree.isAvailable();
        }
        return true;
    }

    /**
     * Special object types skip the attribute copy in compareAndUpdate and get only a permission
     * update.
     */
    private static boolean isSpecialType( FileInfo finfo )
    {
        return FileSystemObjectType.isSpecial( finfo.getFileSystemObjectType() );
    }
}
