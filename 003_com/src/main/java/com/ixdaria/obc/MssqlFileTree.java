/*
 * Builds a tree of MS SQL Server backup files found in a backup set's local folder as they stood
 * at a given time. buildRollForwardTree rolls the folder forward to that time with a
 * DirectoryCleaner, records the folder as rootPath and walks it. During the walk, walkFileTree
 * turns each directory into a child node named by its path relative to rootPath, and addSqlFile
 * adds each file under the name of its data file. Both walkers return at once when aborted is set;
 * the build clears the flag first and keeps treeListener registered until it finishes.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import com.ixdaria.afc.util.VersionedFile;

/**
 * File tree of the MS SQL Server backup files kept in a local backup folder.
 */
public class MssqlFileTree extends DirectoryList
{
	/**
	 * Absolute path of the folder being walked; node and file names are cut after its length plus
	 * one separator, so every walked path must start with it.
	 */
	private String rootPath;
	private DirectoryCleaner fileScanner = new DirectoryCleaner();
	/**
	 * Used to build nodes and to check the license; the BackupSet parameter of
	 * buildRollForwardTree is a different object.
	 */
	private BackupContext backupSet;
	
    /**
     * @param backupSet     backup set
     * @param backupEvent   backupset event
     */
	public MssqlFileTree(SftIndexFile fp, BackupContext backupSet, BackupSetEvent backupEvent)
	{
        super(fp, "", backupEvent);
        this.backupSet = backupSet;	
    }

    /**
     * create fileTree from some root node point
     * @param fp            index file location
     * @param name          name
     * @param backupSet     backup set
     * @param backupEvent   backupset event
     */
    public MssqlFileTree(SftIndexFile fp, String name, BackupContext backupSet, BackupSetEvent backupEvent)
    {
        super(fp, name, backupEvent);
        this.backupSet = backupSet;
    }


    /**
     * Rolling forward the file tree into <code>timeToStop</code>
     * 
     * @throws IOException
     * 
     */
    public MssqlFileTree buildRollForwardTree(BackupSet backupSet, long timeToStop) throws IOException
    {
        // Cleared so that an earlier abort does not stop this build.
        aborted = false;
        backupEvent.addListener(treeListener);
        try
        {
            // The returned tree is ROOT with a single "Microsoft SQL Server" child, and the walk
            // adds every node and file beneath that child.
            MssqlFileTree root = new MssqlFileTree(getDirectory(), "ROOT", this.backupSet, backupEvent);
            MssqlFileTree ft = new MssqlFileTree(getDirectory(), "Microsoft SQL Server", this.backupSet, backupEvent);
            root.addChild(ft);
            
            // Files are read from the folder named by the backup set id inside the local backup
            // path.
            File destFolder = new File(backupSet.getLocalBackupPath(), backupSet.getId());
            
            IdMapping.debug("MSSQLFileTreeLocal.build", destFolder.getAbsolutePath() + " RollForward at" + DateUtil.formatDate(new Date(timeToStop),"yyyy-MM-dd HH:mm:ss") );
            
            //rolling forward the list time stamp before timeToStop
            fileScanner.rollForward(destFolder, timeToStop, true);
            
            // Must be set before the walk, because every relative name is derived from it.
            rootPath = destFolder.getAbsolutePath();
            walkFileTree(destFolder, ft, backupSet, timeToStop);
                       
            return root;
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            backupEvent.removeListener(treeListener);
        }
    }
    
    /**
     * Adds the files and folders under <code>file</code> to <code>destNode</code>.
     */
	private final void walkFileTree(File file, FileListNode destNode, BackupSet backupSetInfo, long timeToStop) throws IOException
	{
        if (aborted)
        {
            return;
        }
        
        String fileName = file.getAbsolutePath();
        
        // A missing path is reported to both the local and the server log, and then skipped.
        if (!file.exists())
        {
            String s = messages.getMessage("BS_FILE_DOES_NOT_EXIST", fileName);
            backupEvent.fireLogWarnEvent(s);
            backupEvent.fireLogServerWarnEvent(s);
        }
        else if (file.isFile())
        {
            addSqlFile(file, destNode, backupSetInfo);
        }
        else if (file.isDirectory())
        {
            // An unreadable folder is skipped with a warning, which leaves its node without
            // children.
            if (!file.canRead())
            {
                String s = messages.getMessage("BS_ACCESS_DENIED", file.getAbsolutePath());
                backupEvent.fireLogWarnEvent(s);
                backupEvent.fireLogServerWarnEvent(s);
                return;
            }
            
            FileListNode dest = null;

            IdMapping.debug("MSSQLFileTreeLocal.build", " TimeFolder list at " + DateUtil.formatDate(new Date(timeToStop),"yyyy-MM-dd HH:mm:ss") );
            
            // Only the versions listed for timeToStop are visited, and each item supplies the File
            // to use.
            Collection fileList = (Collection) fileScanner.listFiles(file, timeToStop);
            Iterator i = fileList.iterator();
            while (i.hasNext())
            {
            	VersionedFile item = (VersionedFile)i.next();
       
            	File child = item.getFile();
            	
                if (child.isFile())
                {
                    // A file is added to the current node itself, not to a new one.
                    walkFileTree(child, destNode, backupSetInfo, timeToStop);
                }
                else if (child.isDirectory())
                {
                    //C:\LocalBackup\ROOT\Microsoft SQL Server\3600\18\MSSQL.1\MSSQL\Backup
                    String childFileName = child.getAbsolutePath();
                    // Example: rootPath /LocalBackup/42 and child /LocalBackup/42/inst/db give
                    // "Microsoft SQL Server/inst/db" before decodeRootPath is applied.
                    String relativePath = decodeRootPath("Microsoft SQL Server" + File.separator + childFileName.substring(rootPath.length() + 1));
                    dest = new MssqlFileTree(getDirectory(), relativePath, backupSet, backupEvent);
                    destNode.addChild(dest);
                    
                    walkFileTree(child, dest, backupSetInfo, timeToStop);

                }
            }
        }
	}
    
    
    /**
     * Adds one backup file to <code>lastEndNode</code>; without MS SQL Server
     * support only files of the master database are added.
     */
	private final void addSqlFile(File file, FileListNode lastEndNode, BackupSet backupSetInfo) throws IOException
	{
        if (aborted)
        {
            return;
        }
        //C:\\LocalBackup\\ROOT\\Microsoft SQL Server\\3600\\18\\MSSQL.1\\MSSQL\\Backup\\master\\master__FULL_20080128014200_0.BAK
        String fileName = file.getAbsolutePath();
        //C:\\LocalBackup\\ROOT\\Microsoft SQL Server\\3600\\18\\MSSQL.1\\MSSQL\\Backup\\master\\master
        String datFileName = fileScanner.parseFileName(fileName).getDatFileName();

        // A path that is not an existing regular file only logs a warning, and processing
        // continues.
        if ( file.exists() && file.isFile() )
        {
            // ok it should exist
        }
        else
        {
            backupEvent.fireLogWarnEvent("File expected");
        }
        
        // An unreadable file is reported by its data-file name in the local log only, and is
        // skipped.
        if (!file.canRead())
        {
            String s = messages.getMessage("BS_ACCESS_DENIED", datFileName);
            backupEvent.fireLogWarnEvent(s);
            return;
        }    

        //Microsoft SQL Server\\3600\\18\\MSSQL.1\\MSSQL\\Backup\\master\\master
        String relativePath = "Microsoft SQL Server" + File.separator + datFileName.substring(rootPath.length() + 1);

        // Without the MS SQL Server license, only files whose name contains "master" get through;
        // the others are reported and skipped.
        if (!backupSet.getLicense().isMssqlEnabled())
        {
            if ( file.getName().indexOf("master") == -1 )
            {
                backupEvent.fireLogWarnEvent(messages.getMessage("BS_MSSQL_NOT_ENABLED",datFileName));
                return;
            }
            else
            {
                // it is a master image backup only
            }
        }
        
        // The entry pairs the physical backup file with the relative name built from its data
        // file.
        NamedFile2 child = new NamedFile2( file, relativePath);
        lastEndNode.addFile(child);
	} 
}
