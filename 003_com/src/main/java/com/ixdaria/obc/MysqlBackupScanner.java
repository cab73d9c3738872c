package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import com.ixdaria.afc.util.VersionedFile;

/**
 * Builds the tree of files of a MySQL backup set.
 */

public class MysqlBackupScanner extends DirectoryList {

    private BackupContext context = null;
    private DirectoryCleaner fileScanner = new DirectoryCleaner();
    private String rootPath;
    
    public MysqlBackupScanner(SftIndexFile rootDirectory, BackupContext context, BackupSetEvent be) {
        this(rootDirectory, "", context, be);
    }

    /**
     * Constructor of folder node.
     * 
     * @param aDirectory
     *            - index file of the mysql backup
     * @param name
     *            - the name of backup set.
     * @param context
     *            - the context of the backup.
     * @param be
     *            - the event of backup set.
     */
    public MysqlBackupScanner(SftIndexFile aDirectory, String name, BackupContext context, BackupSetEvent be) {
        super(aDirectory, name, be);
        this.context = context;
    }

    /**
     * Scan the files in the specicic backup set.
     * 
     * @param backupSet - the fileset.
     * @param jobId - job id, by which we decide which versions of this file
     * 		  are to be used
     * @return MysqlBackupScanner 
     * @throws IOException
     */
    public final MysqlBackupScanner scan(BackupSet backupSet, long jobId) throws IOException {
        // The abort flag is reset, and the listener is detached in finally, even when the scan
        // fails.
        aborted = false;
        backupEvent.addListener(treeListener);

        try {
            // No category node is added. Top-level files and folders attach directly to ROOT.
            MysqlBackupScanner root = new MysqlBackupScanner(getDirectory(), "ROOT", context, backupEvent);
            File f = new File(backupSet.getDirectory(), backupSet.getFileName());
            // set roll-forward in base file
            fileScanner.rollForward(f, jobId, true);
            // rootPath must be set before scanDirectory, because every child name below is derived
            // by stripping it.
            rootPath = f.getAbsolutePath();
            scanDirectory(f, root, backupSet, jobId);

            return root;
        }
        catch(Exception ioie) // do all exception handling here
        {
            throw ioie;
        }
        finally {
            backupEvent.removeListener(treeListener);
        }
    } // end of scan method

    /**
     * Scan the folder to get all files in the folder.
     * 
     * @param folder -
     *            the File
     * @param current -
     *            the node to add entries to
     * @param bSet -
     *            the backup set
     * @param jobId -
     *            job id
     * @throws IOException -
     *             IO problem
     */
    private final void scanDirectory(File folder, FileListNode current, BackupSet bSet, long jobId) throws IOException {
        if (aborted) return;

        String folderName = folder.getAbsolutePath();

        if (!folder.exists()) {
            String message = messages.getMessage("BS_FILE_DOES_NOT_EXIST", folderName);
            backupEvent.fireLogWarnEvent(message);
            backupEvent.fireLogServerWarnEvent(message);
            return;
        }
        if (folder.isFile()) {
            addFileEntry(folder, current, bSet);
        }
        else if (folder.isDirectory()) {
            if (!folder.canRead()) {
                String message = messages.getMessage("BS_ACCESS_DENIED", folder.getAbsolutePath());
                backupEvent.fireLogWarnEvent(message);
                backupEvent.fireLogServerWarnEvent(message);
                return;
            }
            Collection files = fileScanner.listFiles(folder, jobId);
            for (Iterator i = files.iterator(); i.hasNext();) {
                VersionedFile bf = (VersionedFile) i.next();
                File tempFile = bf.getFile();
                // An entry that is neither file nor directory, including one that no longer
                // exists, is skipped without a warning.
                if (tempFile.isFile()) {
                    scanDirectory(tempFile, current, bSet, jobId);
                }
                else if (tempFile.isDirectory()) {
                	String tmpName = tempFile.getAbsolutePath();
                	
                	// Example: rootPath "/data/set" and folder "/data/set/db1" pass "db1" to
                	// decodeRootPath.
                	folderName = decodeRootPath(tmpName.substring(rootPath.length() + 1));
                    MysqlBackupScanner subFolderNode = new MysqlBackupScanner(getDirectory(), folderName, context, backupEvent);
                    File file = new File(tmpName);
                    // The node is attached only if the folder exists, but it is scanned
                    // regardless. Children of a missing folder land in a node that is not in the
                    // tree.
                    if (file.exists()) {
                        current.addChild(subFolderNode);		
                    }
                    scanDirectory(tempFile, subFolderNode, bSet, jobId);
                }
            }
        }
    } // end of scan method

    /**
     * Establish the file entry for tree view from a file.
     * 
     * @param file -
     *            the File
     * @param current -
     *            the parent node
     * @param bSet -
     *            the backup set
     * @throws IOException -
     *             IO exeption
     */
    private final void addFileEntry(File file, FileListNode current, BackupSet bSet) throws IOException {
        if (aborted) return;
        
        String tmpName = file.getAbsolutePath();
        // name comes from the parsed backup file name, not the raw path. It must start with
        // rootPath plus one separator for realName below to be right.
        BackupFile bf = fileScanner.parseFileName(tmpName);
        String name = bf.getName();

        // This only logs. The readability check below still runs.
        if (!file.exists() || !file.isFile()) {
        	backupEvent.fireLogWarnEvent("File expected");
        }

        if (!file.canRead()) {
        	backupEvent.fireLogWarnEvent(messages.getMessage("BS_ACCESS_DENIED",
					name));
        	backupEvent.fireLogServerWarnEvent(messages.getMessage("BS_ACCESS_DENIED",
					name));
        } else {
        
	        String realName = name.substring(rootPath.length() + 1);
	        
	        // When MySQL is disabled, the warning goes both locally and to the server, and the
	        // file is not added.
	        if (!context.getConfig().isMysqlEnabled()) {
	        	backupEvent.fireLogWarnEvent(messages.getMessage("BS_MYSQL_NOT_ENABLED",
						realName));
	        	backupEvent.fireLogServerWarnEvent(messages.getMessage("BS_MYSQL_NOT_ENABLED",
						realName));
	        }
	        else {
	            LocalFileEntry of = new LocalFileEntry(file, realName);
	            current.addFile(of);
	        }
        }
    } // end of addFileEntry
}
// end of MysqlBackupScanner
