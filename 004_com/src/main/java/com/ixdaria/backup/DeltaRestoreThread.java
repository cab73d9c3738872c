/*
 * Rebuilds an earlier backup version by restoring every delta file into a temporary file and then
 * running two threads at once. One thread merges those temporary files into mergeOutput, and the
 * other restores the full backup file. doWork waits for both threads and then deletes the
 * temporary files. Cancellation is checked before each delta and again before the threads start;
 * it ends the work with an ObcException. run catches any failure and sends it to the reporter as
 * an error.
 */
package com.ixdaria.backup;

import java.awt.Dialog;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class DeltaRestoreThread extends RestoreTask
{
    /**
     * BackupFile entries; doWork sorts this list in place with sizeComparator before restoring
     * them.
     */
    private ArrayList deltaFiles;
    private ArrayList fileList;
    private File deltaDir;
    /**
     * File the merger writes its output to.
     */
    private File mergeOutput;
    private File fullBackupFile;
    private String backupName;
    private String version;
    private String destination;
    
    private ObcConfig context;
    private Dialog dialog;
    
    private RestoreJob progress;
    private ChecksumGenerator mergeOptions;
    
    private BackupSetInfo parent;
    
    /**
     * Constructor used for merging delta, i.e. combining the latest full backup file 
     * with the previous delta files in order to restore the full backup file of a
     * previously selected backup version
     */
    public DeltaRestoreThread(ObcConfig context, String backupName, String version, BackupSetInfo parent,
    		ArrayList deltaFiles, ArrayList fileList, File deltaDir, File mergeOutput, File fullBackupFile, 
    		JobListener reporter, String destination, RestoreJob progress, ChecksumGenerator mergeOptions)
    {
    	// The superclass keeps the reporter and restore context; later calls to reporter and
    	// restoreFile use these inherited members.
    	super(context, backupName, version, parent, reporter);
        this.context = context;
        this.dialog = dialog;
        this.deltaFiles = deltaFiles;
        this.fileList = fileList;
        this.deltaDir = deltaDir;
        this.mergeOutput = mergeOutput;
        this.fullBackupFile = fullBackupFile;
        this.backupName = backupName;
        this.version = version;
        this.destination = destination;
        this.progress = progress;
        this.parent = parent;
        this.mergeOptions = mergeOptions;
    }

    /**
     * Callback method of the thread. Method is called when thread is invoked.
     */
    public final void run()
    {
    	// Any exception is logged instead of propagated, including the ObcException thrown on
    	// cancellation.
    	try
    	{
    		doWork();
    	}
    	catch (Exception e)
    	{
    		reporter.logError(e.getMessage());
    		
    	}
    }

    /**
     * Method containing actual restore logic
     */
    public final void doWork() throws ObcException
    {
        // Temporary files in the same sorted order as deltaFiles; this list is the input to the
        // merger.
        ArrayList restoredFiles = new ArrayList();
        BackupFile restoreFile;
        String fileId;
        String fileName;
        String status;
        Date timestamp;
        String fileVersion;
        String owner;
        File restoredFile;
        
        // nothing to merge
        if (deltaFiles.size() == 0)
        	return;
        
        // sort files based on size
        Collections.sort(deltaFiles, sizeComparator);

        // restore all delta files
        reporter.logMessage(restoreDeltaLabel);

        for (int i = 0; i < deltaFiles.size(); i++)
        {
        	// The cancel check happens before each delta, so a cancel request takes effect at the
        	// next file boundary.
        	if (cancelled) throw new ObcException(userInterruptedMsg);
        	
        	restoreFile = (BackupFile) deltaFiles.get(i);
        	
        	fileName = restoreFile.getName();
            fileId = restoreFile.getId();
            // The timestamp string is read as epoch milliseconds. A non-numeric value throws
            // NumberFormatException, which run logs.
            timestamp = new Date(Long.parseLong(restoreFile.getTimestamp()));
            status = restoreFile.getChecksum();
            owner = restoreFile.getOwner();
            fileVersion = restoreFile.getVersion();
            
            // The name comes from the loop index; for example, i = 2 gives "_restoreDelta2.tmp"
            // inside deltaDir, so names are unique within one call.
            restoredFile = new File(deltaDir, "_restoreDelta" + i + ".tmp");
                    	
            Log.debugTag("RestoreDelta", backupName);
            restoreFile(destination, fileId, fileName, status, restoredFile, timestamp, fileVersion, owner, progress, restoreFile.getSize());
            
            restoredFiles.add(restoredFile);
        }
        
        // Each completed loop pass adds exactly one temporary file, so the merge runs only when
        // every delta has a matching file.
        if (deltaFiles.size() == restoredFiles.size())
        {
        	// The merge message is logged only when two or more deltas are being combined.
        	if (restoredFiles.size() > 1) reporter.logMessage(resources.getMessage("DELTA_MERGE"));

            try
            {
            	if (cancelled) throw new ObcException(userInterruptedMsg);
            	
                MergeDeltaFileGenerator mdfg = 
                	new MergeDeltaFileGenerator(mergeOptions, restoredFiles, mergeOutput);

                Thread mergeThread = new Thread(mdfg, "[Thread][RestoreCmd][Merge]");

                Log.debugTag("RestoreFull", backupName);

                // restore full backup file
                FileRestoreTask frt = new FileRestoreTask(context, backupName, version, parent, fileList, fullBackupFile, reporter, destination, progress);

                reporter.logMessage(restoreFullLabel);

                Thread restoreThread = new Thread(frt, "[Thread][RestoreCmd][Full]");
                
               	// Only the full restore thread is raised to maximum priority; the merge thread
               	// keeps its default priority.
               	restoreThread.setPriority(Thread.MAX_PRIORITY);
                
                // Both threads are started before either is joined, so the merge and the full
                // restore run concurrently.
                mergeThread.start();
                restoreThread.start();

                // Joining both threads keeps the temporary files in place until the merger has
                // finished, because the finally block deletes them.
                mergeThread.join();
                restoreThread.join();
            }
            catch (Exception e)
            {
                // Failures here, including an interrupted join, are logged rather than rethrown;
                // the finally block still runs.
                reporter.logError(e.getMessage());
            }
            finally
            {
            	// clean up
            	for (int i = 0; i < restoredFiles.size(); i++)
            	{
            		File f = (File) restoredFiles.get(i);
            		
            		// The return value of delete is not checked, so a file that can't be removed
            		// is left without notice.
            		f.delete();
            	}
            }
        }
        else
        {
        	reporter.logWarning(resources.getMessage("DELTA_CORRUPT"));
        }
    }
}
