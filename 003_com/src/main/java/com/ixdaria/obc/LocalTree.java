package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import com.ixdaria.afc.util.VersionedFile;

/**
 * Builds a tree of directories and files found under a backup set's location.
 */
public class LocalTree extends DirectoryList
{

	private static ObcRes messages2 = BackupContext.getObcRes ();

	///////////////////////
    // Variables
	///////////////////////

    private DirectoryCleaner fileLister = new DirectoryCleaner ();

    private String rootPath;

    private BackupContext userConfig;

	///////////////////////
    // Constructor
	///////////////////////

    public LocalTree (
    		SftIndexFile directory, 
    		BackupContext userConfig, 
    		BackupSetEvent be)
    {
        this (directory, "", userConfig, be);
    }

    public LocalTree (
    		SftIndexFile directory, 
    		String name, 
    		BackupContext userConfig, 
    		BackupSetEvent be)
    {
        super (directory, name, be);

        this.userConfig = userConfig;
    }

	///////////////////////
    // Method
	///////////////////////

    public final LocalTree scanBackupSet (final BackupSet backupSet, final long timestamp)
		throws IOException 
    {
        // Clears any earlier abort. The listener is registered only during the scan and removed in
        // finally, even when the scan throws.
        aborted = false;

        backupEvent.addListener (treeListener);

        try 
        {
            LocalTree root_tree = new LocalTree (
				getDirectory (), "ROOT", userConfig, backupEvent);

            File rootFile = 
				new File (backupSet.getBasePath (), backupSet.getSubPath ());

            fileLister.rollForward (rootFile, timestamp, true);

            // Must be set before scanning, because entry names are made by cutting rootPath plus
            // one separator off absolute paths. With "/data", "/data/docs" becomes "docs" before
            // decodeRootPath.
            rootPath = rootFile.getAbsolutePath ();

            scanDirectory (rootFile, root_tree, backupSet, timestamp);

            return root_tree;
        }
        finally 
        {
            backupEvent.removeListener (treeListener);
        }
    }

    private final void scanDirectory (
    		File rootFile, 
    		FileListNode rootNode, 
    		final BackupSet backupSet,
    		long timestamp) 
		throws IOException 
    {
        if (aborted) return;

        File subDir;

        String path = rootFile.getAbsolutePath ();

        // An unreadable entry is reported locally and to the server, and its whole subtree is
        // skipped.
        if (!rootFile.canRead ()) 
        {
            String comment = 
					messages2.getMessage (
						"BS_ACCESS_DENIED", rootFile.getAbsolutePath ());

			backupEvent.fireLogWarnEvent (comment);

			backupEvent.fireLogServerWarnEvent (comment);

            return;
        }

        if (rootFile.isFile ()) 
        {
            addFileEntry (rootFile, rootNode, backupSet);
        }
        else if (rootFile.isDirectory ()) 
        {
            if (!rootFile.exists ()) 
            {
                String comment = 
					messages2.getMessage (
						"BS_FILE_DOES_NOT_EXIST", path);

                backupEvent.fireLogWarnEvent (comment);

				backupEvent.fireLogServerWarnEvent (comment);

                return;
            }

            Collection children = fileLister.listFiles (rootFile, timestamp);

			Iterator iter = children.iterator ();

			while (iter.hasNext ()) 
			{
				VersionedFile bmf = (VersionedFile) iter.next ();

				subDir = bmf.getFile ();

	            // Files recurse so that addFileEntry adds them to the current node. Each directory
	            // gets its own LocalTree child.
	            if (subDir.isFile ()) 
	            {
	                scanDirectory (subDir, rootNode, backupSet, timestamp);
	            }
	            else if (subDir.isDirectory ()) 
	            {
	                path = 
	                		decodeRootPath (
									subDir.
									getAbsolutePath ()
									.substring (
										rootPath.length () + 1));

	                LocalTree new_tree =
	                        new LocalTree
								(getDirectory (), 
								 path, 
								 userConfig, 
								 backupEvent);

	                rootNode.addChild (new_tree);

	                scanDirectory (subDir, new_tree, backupSet, timestamp);
	            }
			}		
        }
    }

    private final void addFileEntry (
    		File rootFile, 
    		FileListNode rootNode, 
    		BackupSet backupSet) 
		throws IOException 
    {
        if (aborted) return;

        String path = rootFile.getAbsolutePath ();

        VersionedFile bmf = 
				fileLister.parseFileName (path);

        // Later checks and name cutting use the path from parseFileName, not the raw absolute
        // path.
        path = bmf.getPathName ();

        if (!rootFile.exists () || !rootFile.isFile ()) 
        {
            // Only a warning; processing continues.
            backupEvent.fireLogWarnEvent ("File expected");
        }

        if (!rootFile.canRead ()) 
        {
            String comment = 
					messages2.getMessage (
						"BS_ACCESS_DENIED", path);

            backupEvent.fireLogWarnEvent (comment);

            backupEvent.fireLogServerWarnEvent (comment);

            return;
        }

        // Files ending in ".nsf", in any case, are skipped with a warning unless Lotus Domino
        // support is enabled.
        if (!userConfig.getSettings ().isLotusDominoEnabled () && 
        		path.toLowerCase ().endsWith (".nsf")) 
        {
            path = decodeRootPath (
				path.substring (rootPath.length () + 1));

            String comment = 
					messages2.getMessage (
						"BS_LOTUS_DOMINO_NOT_ENABLED", path);

            backupEvent.fireLogWarnEvent (comment);

			backupEvent.fireLogServerWarnEvent (comment);

            return;
        }

        path = decodeRootPath (
			path.substring (rootPath.length () + 1));

        rootNode.addFile (new FileEntry (rootFile, path));
    }
    
}
