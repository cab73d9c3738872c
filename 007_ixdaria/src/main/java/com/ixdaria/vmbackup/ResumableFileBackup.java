package com.ixdaria.vmbackup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.BackupSession;
import com.ixdaria.obc.core.bset.file.BackupFileException;
import com.ixdaria.obc.core.bset.file.BaseFileBackup;
import com.ixdaria.obc.core.bset.file.FileBackupSettings;
import com.ixdaria.obc.core.bset.file.FileEntry;
import com.ixdaria.obc.core.bset.file.FolderItem;
import com.ixdaria.obc.core.bset.file.PathItem;
import com.ixdaria.obc.core.bset.file.SymlinkItem;

import java.util.ArrayList;

/**
 * Swaps in logging and resumable task items, and records each node's full path as seen, only when
 * the connection is a VMHostVCenter. Any other connection gets the base class tasks unchanged. The
 * class also keeps a resume token, suspended and completed flags, and the list of processed paths.
 */
public class ResumableFileBackup extends BaseFileBackup implements PausableBackup {
    private Object token     = null;
    private boolean completed = false;
    private boolean suspended = false;
    /**
     * Both lists reject duplicates through contains checks, so every lookup scans the whole list.
     */
    private ArrayList processedPaths = new ArrayList();
    private ArrayList seenPaths      = new ArrayList();
    
    /**
     * Makes a new ResumableFileBackup object.
     */
    public ResumableFileBackup(FileBackupSettings settings, BackupSession session, QuotaItem quotaPath, String indent, BackupSetEvent eventSource, String type, boolean reportProgress, ConnectionBase connection) {
        super(settings, session, quotaPath, indent, eventSource, type, reportProgress, null, connection);
    }

    
    /** {@inheritDoc} */
    protected SymlinkItem createFileTask(BackupNode inode) throws BackupFileException {
        if (this.connection instanceof VMHostVCenter) {
            recordSeenPath(inode);
            return new LoggingFileBackup(this, inode, options, fileSettings, manager, logger, this.connection);
        } else
            return super.createFileTask(inode);
    }
    
    
    /** {@inheritDoc} */
    protected PathItem createPathTask(BackupNode inode, String indent) throws BackupFileException {
        if (this.connection instanceof VMHostVCenter) {
            recordSeenPath(inode);
            return new LoggingPathItem(this, inode, options, indent, fileSettings, manager, logger, this.connection);
        } else
            return super.createPathTask(inode, indent);
    }
    
    
    /** {@inheritDoc} */
    protected FolderItem createMessageTask(BackupNode inode) throws BackupFileException {
        if (this.connection instanceof VMHostVCenter) {
            recordSeenPath(inode);
            return new ResumableMessageBackup(this, inode, options, fileSettings, manager);
        } else
            return super.createMessageTask(inode);
    }
    
    
    /** {@inheritDoc} */
    protected FileEntry createFolderTask(BackupNode inode) throws BackupFileException {
        if (this.connection instanceof VMHostVCenter) {
            recordSeenPath(inode);
            return new LoggingFileEntry(this, inode, options, fileSettings, manager);
        } else
            return super.createFolderTask(inode);
    }
    
    
    /** {@inheritDoc} */
    protected boolean flushQueues(boolean resuming) {
        // Returns false only when not suspended. While suspended it returns true whether or not it
        // is resuming.
        if (!suspended)
            return false;
        
        if (resuming) {
            try {
                BackupNode inode = null; 
                // Stops early once finished is set, and any nodes still queued stay in nodeQueue.
                while (!finished && (inode = nodeQueue.poll()) != null) {
                    writer.writeNode(inode, false);
                    nodeQueue.complete(inode);    
                }    
                
                // The controls are turned back on only after the queue has been drained. If a
                // write throws, the exception is printed and swallowed, and the controls keep
                // their current state.
                queueControl.setEnabled(true);
                pathControl.setEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return true;
    }
    
    
    /** {@inheritDoc} */
    public void pause() {
        suspendBackupSet();
    }
    
    
    /** {@inheritDoc} */
    public void onError(Exception e) {
        suspendBackupSet();
    }
    
    
    /** {@inheritDoc} */
    public synchronized boolean suspendBackupSet() {
        // Suspension needs a VMHostVCenter connection and a token set by setToken. Otherwise
        // nothing changes and the result is false. A repeat call while already suspended returns
        // true without asking the host again.
        if (this.connection instanceof VMHostVCenter && token != null) {
            if (suspended)
                return true;
            
            // The set is flagged suspended before the host lookup. It therefore stays suspended
            // even when the lookup returns null and this method returns false, until setToken
            // clears it.
            markSuspended();
            // A non-null result marks the set completed, and ResumableMessageBackup.execute then
            // skips its work.
            if (((VMHostVCenter)connection).resolveMovedVm(token) != null) {
                this.completed = true;
                return true;
            }    
        }
        
        return false;
    }
    
    
    /**
     * Flags this backup set as being suspended (i.e. paused).
     * 
     */
    protected synchronized void markSuspended() {
        suspended = true;
    }
    
    
    /**
     * Flags this backup set as being resumed from suspension (i.e. paused), disabling the
     * queue and path controls again.
     * 
     */
    protected synchronized void clearSuspended() {
        // Does nothing unless the set is suspended. Only on that transition are the controls
        // disabled and the resuming setting reset.
        if (suspended) {
            suspended = false;
            queueControl.setEnabled(false);
            pathControl.setEnabled(false);
            fileSettings.setResuming(false);
        }
    }
    
    
    /**
     * Sets the resumeable token to use for this set.
     * 
     * @param token - the token.
     */
    public void setToken(Object token) {
        // A new token starts a fresh pass: completed is reset and any suspension is cleared.
        this.token = token;
        this.completed = false;
        clearSuspended();
    }
    
    
    /**
     * Determines if this task (and set) has been marked as completed.
     * 
     * @return true if the set is completed, false otherwise.
     */
    public boolean isCompleted() {
        return completed;
    }
    
    
    /**
     * Marks this task (and set) as having been completed.
     */
    public void markCompleted() {
        this.completed = true;
    }
    

    /**
     * Clears all paths recorded as processed by this set. 
     */
    public synchronized void clearProcessedPaths() {
        processedPaths.clear();
    }
    
    
    /**
     * Checks if the path indicated has been recorded as processed by this task (and set).
     * 
     * @return true if the path was recorded as processed, false otherwise.
     */
    public synchronized boolean isProcessedPath(String path) {
        return processedPaths.contains(path);
    }
    
    
    /**
     * Records the fact that the indicated path has been backed up by this task (and
     * set).
     * 
     * @param path - the path that has been backed up.
     */
    public synchronized void addProcessedPath(String path) {
        // Duplicate paths are ignored. The nested synchronized call is allowed because Java
        // monitors are re-entrant.
        if (!isProcessedPath(path))
            processedPaths.add(path);
    }
    
    
    /**
     * Records the full path of the node indicated as seen by this task, unless it has
     * been recorded already.
     * 
     * @param node - the node to record.
     */
    protected void recordSeenPath(BackupNode node) {
        // Unlike processedPaths, seenPaths is read and written without synchronization.
        if (!isSeenPath(node))
            seenPaths.add(node.getFullPath());
    }
    
    
    /**
     * Clears all seen paths.
     */
    public void clearSeenPaths() {
        seenPaths.clear();
    }
    
    
    /**
     * Determines if the path/node indicated has been previously seen by this task (in
     * the current pass).
     * 
     * @param node - the node to look for.
     * 
     * @return true if the node's full path has been previously recorded.
     */
    public boolean isSeenPath(BackupNode node) {
        // A null node counts as not seen.
        return (node != null && seenPaths.contains(node.getFullPath()));
    }
}
