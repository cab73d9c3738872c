/*
 * Lists decrypted backup folders, their date and time labels and the file entries recorded in
 * their index files, and starts or stops background decrypt jobs. Folder listing scans numeric
 * directory names and matches them to profile backup sets, falling back to stored set info. Date
 * and time lists come from the backup names under the set's job folder. File listings open an
 * index file through BackupContext.indexFileManager and close it in a finally block. Decrypt jobs
 * run on a new thread and share the one static currentJob field, which stopDecrypt reads.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.IniWriter;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.bset.file.VirtualMachineFile;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class DecryptListCmd
    implements BackupEventSource
{
    private static final ObcRes obcRes = BackupContext.getObcRes();
    private static final int sizeCurrent = "Current".length();
    private static final int sizeDate = "yyyy-MM-dd-HH-mm-ss".length();

    private static volatile FileDeleteTask currentJob = null;
	
	private static String prefix = "l" + (char)0xFFFF;

    /**
     * Read once when the class loads; debug is true only when this property equals "true",
     * ignoring case, and it turns on the extra output in getDecryptFileInfo.
     */
    private static final String debugProperty = System.getProperty(
        "com.ixdaria.obc.core.action.DecryptListCmd.debug" );
    private static final boolean debug = "true".equalsIgnoreCase( debugProperty );

    private static Comparator lastModifiedComparator = new LastModifiedComparator();

    // Folders before files, then by full path
    private static Comparator fileFirstComparator = new FileFirstPathComparator();

    // Reversed order of the time labels
    private static Comparator reverseNameComparator = new ReverseNameComparator();

    /**
     * Comparator for sorting the date labels of the backup set.
     */
    public static final Comparator versionComparator = new NameComparator();
    
    /**
     * Builds one BackupSetEntry2 for each subdirectory of path whose name parses as a long, such
     * as "1234"; other entries are skipped. Each name is matched by id against the profile's
     * backup sets. An unmatched name is read from set info under path's parent, and if that
     * throws, a bare entry with an empty name and type "FILE" is used instead. Entries keep the
     * order listFiles returns, which is not sorted.
     */
    public static ElementVector listBackupFolders( BackupContext context, String path )
    {
        ElementVector ret = new ElementVector( 100, 100 );

        ArrayList backupSets = new ArrayList();
        // Without a profile the list stays empty, so every folder takes the set-info fallback
        // below.
        if (context.getProfile() != null)
        {
        	backupSets = context.getProfile().getBackupSets();    
        }
        
        ArrayList dirFiles = new ArrayList();
        File dir = new File( path );
        // listFiles returns null when path is not a readable directory; the loop guard then leaves
        // the result empty.
        File[] files = dir.listFiles();
        for (int i = 0; (files != null) && (i < files.length); i++)
        {
            File f = files[i];
            if (f.isDirectory())
            {
                String name = f.getName();
                try
                {
                    // Used only as a numeric check; a name that throws here is skipped.
                    Long.valueOf( name );
                }
                catch (Exception ex)
                {
                    // ignore the file name
                    continue;
                }
                dirFiles.add( name );
            }
        }
        
        for (int i = 0; i < dirFiles.size(); i++)
        {
            String backupSetID =(String)dirFiles.get( i );
            BackupSetEntry2 entry = null;
            for (int j = 0; j < backupSets.size(); j++)
            {
                BackupSet bset = (BackupSet)backupSets.get( j );
                if(backupSetID.equals( bset.getId() ))
                {
                    entry = new BackupSetEntry2( 
                    	bset.getName(), dir.getAbsolutePath(), 
                    	bset.getId(), bset.getType(),
                    	bset.getDescription() 
                    );    
                    break;
                }
            }
            
            if (entry == null)
            {
            	try
            	{
                    entry = DecryptSetInfo.readInfo( dir.getParent(), backupSetID );
                }
                catch (Exception ex) 
                {
                	entry = new BackupSetEntry2( "", dir.getAbsolutePath(), backupSetID, "FILE", "" );
                }
            }
            
            ret.addItem( entry );
        }
        
        return ret;
    }    
    
    /**
     * Rescans the folder on each call and returns the first entry with the given id; with no match
     * it returns a bare "FILE" entry built from path as passed, not made absolute.
     */
    public static BackupSetEntry2 findBackupFolder( BackupContext context, String path, String backupSetID )
    {
        ElementVector vector = listBackupFolders( context, path );
        for (int i = 0; i < vector.size(); i++)
        {
            BackupSetEntry2 entry = (BackupSetEntry2)vector.get( i );
            if (entry.getId().equals( backupSetID ))
            {
                return entry;
            }
        }
        return new BackupSetEntry2( "", path, backupSetID, "FILE", "" );
    }
    
    public static Collection listBackupDirs( BackupSet2 bset )
    {
        // The folder is the set's display key joined to its job name with the platform separator.
        String dirName = getDecryptPath( bset );
        File dir = new File( dirName );
        return BackupFileSystem2.listBackupNames( null, dir );
    }

    /**
     * Keeps names that parse with the pattern yyyy-MM-dd-HH-mm-ss and cuts each to its first 10
     * characters, the date part. A date already in the list is skipped, so several backups on one
     * day give a single label. When no name qualifies, the list holds only "Current". The labels
     * are then sorted with versionComparator.
     */
    public static NameVector buildDateList( BackupSet2 bset )
    {
        NameVector names = new NameVector( 10, 100 );
        Collection c = listBackupDirs( bset );

        for (Iterator it = c.iterator(); it.hasNext();)
        {
            String s = (String)it.next();
            Object x = DateFormatter.parse( s, "yyyy-MM-dd-HH-mm-ss" );
            if (x != null)
            {
                String n = s.substring( 0, "yyyy-MM-dd".length() );
                NameItem item = new NameItem( n );
                if (!names.contains( item ))
                {
                    names.add( item );
                }
            }
        }

        if (names.size() == 0)
        {
            names.addName( "Current" );
        }
        Collections.sort( names, versionComparator );

        return names;
    }

    /**
     * For "Current" the result is the single pair "Current" and "24-00-00". Otherwise each backup
     * name that starts with date gives the pair (date-HH-mm-ss, HH-mm-ss), because substring(11)
     * drops the 11 characters of "yyyy-MM-dd-". A pair ending in 24-00-00 is always appended. The
     * descending key sort puts that pair first, since "24" sorts above every hour from "00" to
     * "23"; the others follow from latest to earliest.
     */
    public static StringPairVector buildTimeList( BackupSet2 bset, String date )
    {
        StringPairVector vect = new StringPairVector( 10, 100 );
        if ("Current".equals( date ))
        {
            String n = "24-00-00";
            vect.addPair( date, n );
            return vect;
        }

        Collection c = listBackupDirs( bset );
        for (Iterator it = c.iterator(); it.hasNext();)
        {
            String s = (String)it.next();
            if (s.startsWith( date ))
            {
                String n = s.substring( 11 );
                vect.addPair( date + "-" + n, n );
            }
        }
        String n = "24-00-00";
        vect.addPair( date + "-" + n, n );
        Collections.sort( vect, reverseNameComparator );

        return vect;
    }

    /**
     * Passes page 0, page size -1 and null options, so the listing starts at position 0 and uses
     * the default FileSelectionFilter.
     */
    public static Collection listDecryptFiles( BackupSet2 bset, String dirName, String time,
                                               String target, String dstPath, String cmd,
                                               String type )
        throws BfsException, ConfigException, UnsupportedEncodingException, InterruptedException
    {
        return listDecryptFilesWithOptions( bset, dirName, time, target, new EventDispatcher(), dstPath, cmd, type );
    }

    public static Collection listDecryptFilesWithOptions( BackupSet2 bset, String dirName, String time,
                                               String target, EventDispatcher event, String dstPath, String cmd,
                                               String type )
        throws BfsException, ConfigException, UnsupportedEncodingException, InterruptedException
    {
        ArrayList fileList = new ArrayList();

        collectFilesWithOptions( bset, fileList, dirName, time, 0, -1, target, null, event, dstPath, cmd,
                                 type  );

        return fileList;
    }

    /**
     * Same as collectFilesWithOptions, with a fresh EventDispatcher.
     */
    public static int collectFiles( BackupSet2 bset, List fileList, String dirName, String time,
                                    int pageNo, int pageSize, String target, DecryptOptions options,
                                    String dstPath, String cmd, String type )
        throws BfsException, ConfigException, UnsupportedEncodingException, InterruptedException
    {
        return collectFilesWithOptions( bset, fileList, dirName, time,
                pageNo, pageSize, target, options, new EventDispatcher(), dstPath, cmd, type );
    }

    /**
     * Appends the entries of one index listing to fileList and returns the count reported by the
     * result, narrowed to int. pageNo is 1-based: a negative pageNo gives position -1, and pageNo
     * 0 or 1 gives position 0. Otherwise the position is (pageNo - 1) * pageSize, so page 3 with
     * size 50 starts at 100; a negative pageSize keeps position 0. With cmd "ALL" the index lists
     * files for time; any other cmd lists files before time.
     */
    public static int collectFilesWithOptions( BackupSet2 bset, List fileList, String dirName, String time,
                                    int pageNo, int pageSize, String target, DecryptOptions options,
                                    EventDispatcher event, String dstPath, String cmd, String type )
        throws BfsException, ConfigException, UnsupportedEncodingException, InterruptedException
    {
        int totalFiles = 0;
        int pos = 0;

        String displayPath = "";

        if (pageNo < 0)
        {
            pos = -1;
        }
        else
        {
            if (pageNo > 0)
            {
                pageNo--;
            }
            if (pageSize < 0)
            {
                pos = 0;
            }
            else
            {
                pos = (pageNo) * pageSize;
            }
        }

        FileSelectionFilter fsf = null;
        // With options, the filter uses their match pattern, type and target under Locale.US and
        // the set's platform; without options the default filter is used.
        if (options != null)
        {
            fsf = new FileSelectionFilter( true, options.getMatchPattern(), options.getMatchType(),
                                           options.getMatchTarget(), Locale.US, bset.getPlatform() );
        }
        else
        {
            fsf = new FileSelectionFilter();
        }

        EventHandler handler = new EventHandler();
        
        VirtualMachineFile indFile = null;
        // Opened read-write from the display key's parent folder, the job name and the set name.
        // The finally block below closes it on every path, including exceptions thrown while
        // listing.
        indFile = (VirtualMachineFile)BackupContext.indexFileManager.open( 
        		new File(bset.getDisplayKey()).getParent(), 
        		bset.getJobName(), bset.getName(), "rw", handler );
                
        try
        {
            BackupFileResult ret = "ALL".equals( cmd )
            ? indFile.listFiles( dirName, fsf, pos, pageSize, displayPath, target, "", time, type )
            : indFile.listFilesBefore( time, dirName, fsf, pos, pageSize, displayPath, target );

            for (Iterator i = ret.getEntries().iterator(); i.hasNext();)
            {
                FileEntry fe = (FileEntry)i.next();                                
                String fullPath = fe.getFullPath();
                String fileName= "";
                
                // A path containing reserved characters is replaced by the UTF-8 byte encoding
                // from encodeFileName.
                if (StringUtil.hasReservedChars( fullPath ))
                {
                    fullPath = encodeFileName(fullPath);
                }

                String fileSeparator = fe.getFileSeparator(bset.getPlatform());                
                // Any dstPath other than "", null included, rebuilds the path from dirName, a
                // separator when dirName lacks a trailing one, and the entry name. For example,
                // dir "docs" and name "a.txt" with separator "/" give "docs/a.txt". This also
                // replaces any encoded path set just above.
                if(!"".equals(dstPath))
                {
                    String newPath = dirName;
                    if(!dirName.endsWith( fileSeparator ))
                    {
                        newPath += fileSeparator; 
                    }                    
                    fullPath = newPath+fe.getName();
                    // Must run before setFullPath below, so that the target path records the
                    // entry's path as read from the index.
                    fe.setFileSystemObjectTargetPath(fe.getFullPath());
                }
                
                fe.setFullPath( fullPath );
                String spath = fe.getExMailFrom();
                if (StringUtil.hasReservedChars( spath ))
                {
                    fe.setExMailFrom( spath );
                }

                spath = fe.getExMailTo();
                if (StringUtil.hasReservedChars( spath ))
                {
                    fe.setExMailTo( spath );
                }

                spath = fe.getExMailSubject();
                if (StringUtil.hasReservedChars( spath ))
                {
                    fe.setExMailSubject( spath );
                }
                
				// A link entry gets a one- or two-letter type from the first link kind that
				// matches, checked in this order; a link matching none keeps its type.
				if(fe.isLinkFile())
				{					
                    if(fe.isLink2DeltaChecksum())
					fe.setType("CD");
                    else if(fe.isLink2FullChecksum()) 
                        fe.setType("C");
                    else if(fe.isLink2DiffDelta())
                    fe.setType("D");
                    else if(fe.isLink2IncDelta())
                    fe.setType("I");
                    else if(fe.isLink2Full())
                    fe.setType("F");
                }
                // An entry is marked latest when the index holds no newer version of it.
                fe.setLatest( ! indFile.hasNewerVersion(fe));
                fileList.add( fe );
            }
            
            totalFiles = (int) ret.getCount();
            return totalFiles;
        }
        finally
        {
            BackupContext.indexFileManager.close(indFile);
        }
    }

    /**
     * With a null or empty subdir it lists files under basePath; otherwise subdir is passed as the
     * time to listFilesBefore. Both calls use an empty display path and target "ALL". The result's
     * entries are returned, and bfs is left open for the caller to close.
     */
    public static Collection queryFiles( String basePath, VirtualMachineFile bfs, String previousTime,
                                         int pos, int pageSize, String subdir, FileSelectionFilter fsf )
    {
        Collection dirs = null;
        BackupFileResult ret  = "".equals( subdir ) || subdir == null
        ? bfs.listFiles( basePath, fsf, pos, pageSize, "", "ALL", "", subdir)
        : bfs.listFilesBefore( subdir, basePath, fsf,
                               pos, pageSize, "", "ALL" );

        return ret.getEntries();
    }

    /**
     * Returns true when the index is ready but lists no entries before "Current", or when any
     * Throwable is raised after opening. Returns false when isReady reports not ready. An
     * exception from opening the index is not caught and reaches the caller.
     */
    public static boolean hasBackupSet( String parentDir, String device, String snapshot)
        throws BfsException, ConfigException, InterruptedException
    {
        boolean invalid = false;
        EventHandler handler = new EventHandler();
        VirtualMachineFile indFile = null;
        indFile = (VirtualMachineFile)BackupContext.indexFileManager.open( 
        		parentDir, device, snapshot, "rw", handler );
        try
        {
	        // an index that cannot be checked is treated as ready and listed
	        boolean quick = true;
	        
	        try
	        {
	        	// An exception here is swallowed, leaving quick true so the listing below decides
	        	// the result.
	        	quick = indFile.isReady();
	        }
	        catch (Exception ex) 
	        {
			}
	
	        if (!quick)
	        {
	            invalid = false;
	        }
	        else
	        {
	            invalid = queryFiles( "", indFile, "ALL", 0, -1, "Current", new FileSelectionFilter() ).isEmpty();
	        }
        }
        catch (Throwable t)
        {
            invalid = true;
        }
        finally
        {
        	BackupContext.indexFileManager.close(indFile);
        }        
        return invalid;
    }

    /**
     * For each profile set whose folder localPath/files/<id> exists, calls hasBackupSet with the
     * set's local path, id and name, and collects the set when that call returns false. Sets
     * without that folder are not checked. getProfile() must not return null here.
     */
    public static Collection findMissingSets( BackupContext context )
        throws BfsException, ConfigException, InterruptedException
    {
        ArrayList missingSets = new ArrayList();
        ArrayList list = context.getProfile().getBackupSets();

        for (int i = 0; i < list.size(); i++)
        {
            BackupSet bset = (BackupSet)list.get( i );
            String obsPath = getFilesPath( bset.getLocalPath() );
            String path = new File( obsPath, bset.getId() ).getAbsolutePath();
            File f = new File( path );
            if ((f != null) && f.exists())
            {
                if (!hasBackupSet( new File( obsPath ).getParent(), bset.getId(), bset.getName()))
                {
                    missingSets.add( bset );
                }
            }
        }

        return missingSets;
    }

    /**
     * Replaces currentJob and runs the task on a new thread; no earlier job is stopped, and after
     * this stopDecrypt can reach only the newest one.
     */
    public static void startDecryptWithPaths( BackupContext context, String source, String target, 
    		String dstPath, EventDispatcher event )
    {
        currentJob = new FileDeleteTask( context, source, target, dstPath, event );
        new Thread( currentJob ).start();
    }

    /**
     * Same as startDecryptWithPaths, but the task is built from a backup set and options.
     */
    public static void startDecryptWithSet( BackupContext context, BackupSet2 bset,
                                               DecryptOptions options, String dstPath, EventDispatcher event )
        throws BfsException, ConfigException, InterruptedException
    {
        currentJob = new FileDeleteTask( context, bset, options, dstPath, event );
        new Thread( currentJob ).start();
    }

    /**
     * Does nothing when no job was ever started. currentJob is never cleared here, so this calls
     * stop on the last task even after it has finished.
     */
    public static void stopDecrypt()
    {
        if (currentJob != null)
        {
            currentJob.stop();
        }
    }

    /**
     * Throws RestoreException "USER_INTERRUPTED" before opening anything when a stop was
     * requested. Otherwise it opens the index from the set's localized name, job name and set
     * name, loads the version history for path and fs, and closes the index in finally.
     */
    public static BackupEntry getDecryptFileInfo( RestoreFileSet bset, String path, String fs,
                                                  String filename, EventDispatcher event )
        throws RestoreException, IOException, InterruptedException
    {
        if (RestoreJob.isStopRequested())
        {
            throw new RestoreException( "USER_INTERRUPTED" );
        }
        BackupEntry fileInfo = null;
        EventHandler handler = new EventHandler();
        VirtualMachineFile indFile = null;
        indFile = (VirtualMachineFile)BackupContext.indexFileManager.open( 
        		bset.getLocalizedName(), bset.getJobName(), bset.getName(), "rw", handler );
        try
        {
	        fileInfo = loadFileInfo( indFile, path, fs, filename );
	        if (debug)
	        {
	            File f = new File( path );
	            System.out.println( "----- DecryptListCmd.getDecryptFileInfo(): " + f.getName() +
	                                "\t job:" + fs );
	            // In debug mode the result is also written as an ini file under the restore set
	            // path. An existing name gets " (1)", " (2)" and so on until a free name is found,
	            // so the second dump for file a and job j is "decryptFileInfo--a__j (1).ini".
	            File file = new File( bset.getRestoreSetPath(), "decryptFileInfo--" + f.getName() +
	                                  "__" + fs + ".ini" );
	            int nConut = 1;
	            while (file.exists())
	            {
	                file = new File( bset.getRestoreSetPath(), "decryptFileInfo--" + f.getName() +
	                                 "__" + fs + " (" + ( nConut++ ) + ").ini" );
	            }
	            IniWriter.write( fileInfo, file.getAbsolutePath() );
	        }
        }
        finally
        {
        	BackupContext.indexFileManager.close(indFile);
        }
        return fileInfo;
    }

    /**
     * writeFileTree fills snapshotRecords for the path, then fillFileInfo turns them into one
     * BackupEntry; an empty record list still returns a new entry on which init was never called.
     */
    public static BackupEntry loadFileInfo( VirtualMachineFile bfs, String workingPath, String lastTargetPath,
                                            String relativePath )
        throws IOException
    {
        BackupEntry fileInfo = null;
        ArrayList snapshotRecords = new ArrayList();
        bfs.writeFileTree( workingPath, lastTargetPath, relativePath, snapshotRecords, null );
        fileInfo = new BackupEntry();
        fillFileInfo( snapshotRecords, fileInfo );

        return fileInfo;
    }

    /**
     * Initializes fileInfo from the first record while it is not yet initialized, then adds every
     * record as a version. Each record except the last takes the next record's data size, job,
     * type and crypto as full-backup values, and the next record's full path as its own. With
     * records A, B and C, A takes B's values, B takes C's, and C is unchanged. Records are changed
     * in place.
     */
    public static void fillFileInfo( ArrayList fileList, BackupEntry fileInfo )
    {
        int size = fileList.size();
        for (int i = 0; i < size; i++)
        {
            FileEntry entry = (FileEntry)fileList.get( i );

            if (!fileInfo.isInitialized())
            {
                fileInfo.init( entry );
            }

            FileEntry nextVersion = getNextVersion( fileList, i );
            if (nextVersion != null)
            {
                entry.setFullBackupFileSize( nextVersion.getDataSize() );
                	entry.setFullBackupJob(nextVersion.getInBackupJob());
                	entry.setFullPath(nextVersion.getFullPath());
                	entry.setFullType(nextVersion.getType());
                entry.setFullCrypto( nextVersion.getCrypto() );
            }
            fileInfo.addVersion( entry );
        }
    }

    /**
     * Returns null when current is the last index or beyond.
     */
    public static FileEntry getNextVersion( ArrayList fileList, int current )
    {
        FileEntry next = null;
        if (fileList.size() > ( current + 1 ))
        {
            next = (FileEntry)fileList.get( current + 1 );
        }

        return next;
    }

    public static String getFolderPath( BackupContext context, BackupSet backupSet )
    {
        return getFilesPath( backupSet.getLocalPath() );
    }    
    
    /**
     * Appends the platform separator and "files"; a null path yields "null" followed by them,
     * since StringBuffer appends null that way.
     */
    public static String getFilesPath( String path )
    {
        return new StringBuffer().append( path ).append( File.separator )
            .append( "files" ).toString();
    }

    private static String getBackupPath( RestoreFileSet bset )
    {
        return bset.getDisplayKey();
    }

    private static String getDecryptPath( RestoreFileSet bset )
    {        
        return new StringBuffer().append( getBackupPath( bset ) ).append( File.separator ).append( bset.getJobName()).toString();
    }
    
    /**
     * Returns "" for null; otherwise the UTF-8 bytes of name encoded by ByteEncoder.
     */
    private static String encodeFileName( String name )
        throws UnsupportedEncodingException
    {
        return (name == null) ? "" : ByteEncoder.encode( name.getBytes( "UTF8" ) );
    }
}
