/*
 * Walks a SourceTreeNode tree depth-first and hands each included node to the writer. backupTree
 * attaches the listener and processes the tree from the root. It flushes only when the run is
 * neither cancelled nor stopped and the settings require a commit. The listener is removed in
 * every case.
 */
package com.ixdaria.vmbackup;

import com.ixdaria.afc.event.BackupLogInfo;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.bset.file.BackupWriter;

import java.util.ArrayList;

public class SourceTreeBackup extends BaseBackupTask {
    private SourceTreeBuilder sourceTask;
    private SourceTreeNode rootNode;
    private boolean isExtended;
    
    
    /**
     * Makes a new SourceTreeBackup object.
     */
    public SourceTreeBackup(BackupWriter writer, BackupRestorer restorer, BackupSetEvent eventSource, boolean isExtended, SourceTreeNode root, boolean backupEnabled) {
        super(writer, restorer, eventSource, isExtended);

        // If the restorer is not a SourceTreeBuilder, sourceTask stays null. processNode uses it
        // for every non-root node that has a source.
        if (restorer instanceof SourceTreeBuilder)
            this.sourceTask = (SourceTreeBuilder)restorer;
        
        this.rootNode = root;
        // This field holds backupEnabled. It selects the normal or the extended file slot and file
        // list of each SourceEntry.
        this.isExtended = backupEnabled;
    }
    
    
    public void backupTree(BackupState restoreState, boolean simulationMode) throws BackupFileSystemOpenException {
        eventSource.addListener(listener);
        
        try {
            processNode(writer, restoreState, simulationMode, rootNode, true, true);

            if (cancelled)
                return;
            
            if (!stopped && settings.isCommitRequired())
                writer.flush();
        } finally {
            eventSource.removeListener(listener);
        }
    }
    
    
    /**
     * With isRoot set, the node itself skips filtering and writing, but its files and children are
     * still processed. skipIfProcessed is passed unchanged to the children.
     */
    protected void processNode(BackupWriter writer, BackupState restoreState, boolean simulationMode, SourceTreeNode node, boolean isRoot, boolean skipIfProcessed) throws BackupFileSystemOpenException {
        if (writer == null || node == null)
            return;
        
        SourceEntry source = node.getSource();
        
        // The checks run in order: quota inclusion, then completion, then exclusion. Only
        // exclusion logs an error, and each check that fails skips the whole subtree.
        if (!isRoot && source != null) {
            // Skip nodes not included in the current quota
            if (!sourceTask.isNodeIncluded(node))
                return;
            
            // Skip nodes already marked as completed
            if (skipIfProcessed && node.isCompleted())
                return;
            
            if (node.isExcluded()) {
                logError(res.getMessage("VMWARE_BACKUP_SKIP", source.getEntryName()));

                return;
            }
            
            // The result is null when the node fails the quota or its entry has no path. The
            // return below then skips all of its children as well.
            BackupNode fnode = sourceTask.toFileObject(node);
            BackupNode primary = source.getFile(isExtended);
            
            if (fnode == null)
                return;
            
            String backupMode = res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", res.getMessage(res.getMessage("BS_START_READ_LOCAL_FILES")));
            
            if (localCopy)
                backupMode = res.getMessage("BS_GENERAL_MSG", res.getMessage("BS_LOCAL_COPY"), backupMode);
            
            BackupLogInfo msgInfo = new BackupLogInfo();
            
            msgInfo.message = backupMode;
            msgInfo.detail = nodeFormatter.describeNode(fnode);
            msgInfo.code = -1;
            
            eventSource.fireLogBackupEvent(msgInfo);
            
            if (!simulationMode) {
                // With a primary file, the writer also receives the checked flag. Otherwise a
                // pending replacement stored under the same full path is written right after the
                // node and removed, so it is written only once.
                if (primary != null)
                    writer.writeNode(fnode, primary, source.isChecked(isExtended));
                else {
                    writer.writeNode(fnode);
                    
                    if (replacedNodes.containsKey(fnode.getFullPath())) {
                        writer.writePending((BackupNode)replacedNodes.get(fnode.getFullPath()));
                        
                        replacedNodes.remove(fnode.getFullPath());
                    }
                }
            }
        }
        
        // This loop runs for the root too, and regardless of simulationMode.
        if (source != null)
            for (BackupNode sourceFile : (ArrayList<BackupNode>)source.getFiles(isExtended)) {
                backupFile(restoreState, sourceFile);
            }

        SourceTreeNode[] children = node.getSortedChildren();


        for (int i = 0; children != null && i < children.length; i++) {
            if (!cancelled)
                processNode(writer, restoreState, simulationMode, children[i], false, skipIfProcessed);
            else
                return;
        }
        
        // For the root only, a set parent is processed again, this time with skipIfProcessed false.
        SourceTreeNode parent = node.getParent();
        // Only the root call climbs to its parent. Because isRoot is false there, the parent is
        // filtered and written. Because skipIfProcessed is false, a completed parent is still
        // processed.
        if (isRoot && parent != null)
            processNode(writer, restoreState, simulationMode, parent, false, false);
    }
    
    
    public void logError(String message) {
        String detail = res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", res.getMessage(message)); 
        
        if(localCopy)
            detail = res.getMessage("BS_GENERAL_MSG", res.getMessage("BS_LOCAL_COPY"), detail);
        
        eventSource.fireLogErrorEvent(detail);
        eventSource.fireLogLocalErrorEvent(detail);
    }
}
