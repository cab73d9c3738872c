/*
 * Rebuilds a restored file by merging a base file with its delta part files, then cleans up the
 * source files. run calls doMerge, which streams the merged content from targetFile and partFiles
 * through DeltaMerger into the output stream of the owning FileRestoreTask2. It then updates
 * session totals, calls finalizeFiles, and stamps the restored target with the backup entry's
 * date. Callers can use markProcessed, setMergedFile and setLastModified before the task runs to
 * decide which files finalizeFiles keeps, renames or timestamps. conflictsWith reports overlap
 * with restore tasks on the same label and with other merges of the same session.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.util.ConflictAwareTask;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.ManagedTask;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.backup.BlockRandomAccessFile;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class MergeRestoreTask implements ConflictAwareTask {
     
    public static final ObcRes messages = BackupContext.getObcRes();
    
    private final RestoreContext session;
    private FileRestoreTask2 request;
    private SignalGate sleeper = new SignalGate();
    private DeltaListener listener;
    /**
     * targetFile is the base file read during the merge; when mergedFile is set, finalizeFiles
     * renames the base file to it instead of deleting it.
     */
    private File targetFile, mergedFile;
    /**
     * Zero or less means finalizeFiles leaves the timestamp of the renamed file alone.
     */
    private long lastModified = 0l;
    /**
     * Delta File objects handed to DeltaMerger in list order; finalizeFiles deletes each one that
     * is not marked processed.
     */
    private ArrayList partFiles;
    
    /**
     * Files marked as processed are neither deleted nor renamed by the
     * finalizeFiles method.
     */
    private ArrayList processedFiles = new ArrayList(64);
    private String label;
    private String key;
    private Throwable error;
    private long startTime;
    private String sessionName;
    
    public MergeRestoreTask(RestoreContext session, FileRestoreTask2 request,
            ArrayList merge, File target, String label) {
        this.listener = new MergeRestoreListener(this);
        this.session = session;
        this.request = request;
        this.partFiles = merge;
        this.targetFile = target;
        this.label = label;
        this.key = session.progressMonitor.getKey();
        // The owner string must match the pattern yyyy-MM-dd-HH-mm-ss; the parsed time orders
        // merges that share a session name in conflictsWith.
        startTime = DateFormatter.parse(request.getOwner(), 
                "yyyy-MM-dd-HH-mm-ss").getTime();
        sessionName = request.getFileId();
    }
    
    /**
     * Against a RestoreFileTask2, it conflicts when both carry the same label. Against another
     * merge with the same session name, it conflicts only when this task's start time is strictly
     * earlier, so of two such merges only the older reports a conflict with the newer. Equal start
     * times and any other task type never conflict.
     */
    public boolean conflictsWith(ManagedTask other) {
        if (other instanceof RestoreFileTask2) {
            String otherName = ((RestoreFileTask2) other).getName2();
            return label.equals(otherName);
        } else if (other instanceof MergeRestoreTask) {
            MergeRestoreTask otherMergeTask = (MergeRestoreTask) other;
            String otherSession = otherMergeTask.getSessionName();
            if (sessionName.equals(otherSession)) {
                return startTime < otherMergeTask.getStartTime();
            }            
        }
        
        return false;
    }

    public void cancel() {
    }

    public String getName2() {
        return label;
    }
    
    public File getTargetFile() {
        return targetFile;
    }
    
    public ArrayList getPartFiles() {
        return partFiles;
    }
    
    /**
     * Duplicates are skipped, using File.equals, so each file is listed once.
     */
    public void markProcessed(File file) {
        if (!processedFiles.contains(file)) {
            processedFiles.add(file);
        }
    }
    
    public void setMergedFile(File file) {
        mergedFile = file;
    }

    public void setLastModified(long value) {
        lastModified = value;
    }
    
    /**
     * Nothing runs once a stop is requested, and failures raised during a stop are discarded.
     * Otherwise only the first failure is kept, and each failure is logged as a restore error.
     */
    public void run() {
        if (session.stopRequested) return;
        try {
            doMerge();
        } catch (Throwable t) {
            if (session.stopRequested) return;
            if (error == null) error = t;
            t.printStackTrace();
            session.ui.logError("[MergeRestoreTask.run] Path=" + label + " Throwable= " + t.getMessage());
        }
    }

    public void doMerge()
    throws IOException {
        
        final String msg1 = messages.getMessage("MERGE_RESTORE_FILE") 
                + " (" + label + ")";
        session.ui.onProgress(msg1);
        session.ui.onMessage(messages.getMessage("MERGE_RESTORE_FILE"), 
                label, -1);
        
        // The base file is opened read-only, and the outer finally closes it even when opening the
        // output stream or merging fails.
        BlockRandomAccessFile a = new BlockRandomAccessFile(targetFile, "r", 16, 
        33554432);
        try {
            OutputStream out = request.openOutputStream();
            try {
                DeltaMerger delta = new DeltaMerger(a, null, 
                        session.options, partFiles, null);
                delta.writeTo(out);
            } finally {
                // On a stop request, tar-based requests have their extractor or task stopped
                // before the output stream is closed.
                if (session.stopRequested && request instanceof RestoreTarTask) {
                    ((RestoreTarTask) request).stopExtractor();
                }
                if (session.stopRequested && request instanceof TarRestoreTask) {
                    ((TarRestoreTask) request).stop();
                }
                out.close();
            }
            // For a PipeBuffer output, the task waits on sleeper for up to 2000 ms after closing.
            if (out instanceof PipeBuffer) {
                sleeper.awaitSignal(2000l);
            }
        } finally {
            a.close();
        }
        session.updateTotals(true, true, 0l, 0l);
        // Cleanup runs only after a merge that did not throw, because an exception skips this
        // point and leaves the base and part files in place.
        finalizeFiles(this);

        //
        // Apply proper timestamps to the reconstructed file
        //
        BackupEntry entry = request.getBackupEntry();
        File target = request.getTarget();
        // Without a target there is nothing to stamp; the cleanup above has already run.
        if (target == null) {
            return;
        }
        FileOps.setLastModified(target, FileRestoreTask2.parseEntryDate(entry).getTime());
    }
    
    /**
     * Static and synchronized, so cleanup for all merge tasks runs one at a time under the class
     * lock. It first collects the base file and every part file not marked processed, then handles
     * each in turn. The base file is renamed to mergedFile when one is set, replacing any existing
     * file there. Every other file gets up to 10 delete attempts with a 500 ms pause after each
     * failure, so a locked file is retried for about five seconds and then left in place.
     */
    private synchronized static void finalizeFiles(MergeRestoreTask task) {
        
        ArrayList filesToDelete = new ArrayList(task.partFiles.size() + 1);
        
        //
        // Only delete the original file if it is not already marked as
        // processed.
        //
        if (!task.processedFiles.contains(task.targetFile)) {
            filesToDelete.add(task.targetFile);
        }
        
        Iterator iter = task.partFiles.iterator();
        while (iter.hasNext()) {
            File file = (File) iter.next();
            if (!task.processedFiles.contains(file)) {
                filesToDelete.add(file);
            }
        }
        
        iter = filesToDelete.iterator();
        while (iter.hasNext()) {
            File file = (File) iter.next();
            // This is an identity comparison, so only the very targetFile object takes the rename
            // path.
            if (file == task.targetFile && task.mergedFile != null) {
                if (FileOps.exists(task.mergedFile)) {
                    FileOps.delete(task.mergedFile);
                }
                task.session.updateTotals(true, true, 0l, 0l);
                FileOps.rename(file, task.mergedFile);
                // The timestamp is applied only when a positive value was set via setLastModified.
                if (task.lastModified > 0) {
                    FileOps.setLastModified(task.mergedFile, task.lastModified);
                }
            } else {
                for (int i = 0; i < 10; i++) {
                    if (FileOps.delete(file)) {
                        break;
                    }
                    SignalGate sg = new SignalGate();
                    sg.awaitSignal(500l);
                }
            }
        }
    }

    public long getStartTime() {
        return startTime;
    }
    
    public String getSessionName() {
        return sessionName;
    }
    
    static RestoreContext getSession(MergeRestoreTask task) {
        return task.session;
    }
    
    static String getLabel(MergeRestoreTask task) {
        return task.label;
    }
}
