/*
 * Builds the source tree for one vCenter host and turns its nodes into BackupNode objects.
 * buildSourceTree creates a root for the host and looks up each configured normal path. Each match
 * is expanded recursively, skipping paths on the exclude list, and each missing path is logged as
 * an error. Both toFileObject and isNodeIncluded test a node against the quota. createFileObject
 * assembles the BackupNode from the collected fields.
 */
package com.ixdaria.vmbackup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.ani.util.LocalFile;
import com.ixdaria.obc.core.ObcRes;

import java.util.ArrayList;

public class SourceTreeBuilder extends BaseSourceBuilder {
    private VMHostVCenter host;
    
    
    /**
     * Makes a new SourceTreeBuilder object.
     */
    public SourceTreeBuilder(ObcRes res, QuotaItem quotaItem, BackupSetEvent eventSource, long tmpDownloadId, boolean isExtended, VMHostVCenter host) {
        super(null, res, quotaItem, eventSource, false);

        this.host = host;
    }
    
    
    /** {@inheritDoc} */
    public SourceTreeNode createRootNode() {
        return new SourceTreeNode(this, host);
    }


    /** {@inheritDoc} */
    public SourceTreeNode createNode(SourceEntry sourceEntry) {
        return new SourceTreeNode(this, sourceEntry);
    }


    /** {@inheritDoc} */
    public SourceTreeNode buildSourceTree() {
        ArrayList normalPathList = quota.getNormalPathList();
        ArrayList normalExcludeList = quota.getNormalExcludeList();
        
        // Without a path list, no tree is built and the caller gets null. An empty list gives a
        // bare root.
        if (normalPathList == null)
            return null;
        
        SourceTreeNode treeRoot = createRootNode();
        SourceTreeNode checkRoot;
        
        for (int i = 0; i < normalPathList.size(); i++) {
            String sourcePath = (String)normalPathList.get(i);
            // findNode expands unexpanded nodes while it searches, so the lookup itself can load
            // children from the host.
            checkRoot = treeRoot.findNode(sourcePath);
            if (checkRoot != null)
                SourceTreeNode.expandNode(checkRoot, true, normalExcludeList);
            else {
                String msg = res.getMessage("BS_SRC_PATH_DOES_NOT_EXIST", sourcePath);
                
                eventSource.fireLogErrorEvent(msg);
                eventSource.fireLogLocalErrorEvent(msg);
            }
        }

        return treeRoot;
    }
    
    
    /** {@inheritDoc} */
    public void expandNode(SourceTreeNode node) {
        if ("normal".equals(node.getSource().getType()))
            SourceTreeNode.expandNode(node, true, quota.getNormalExcludeList());
    }
    
    
    /** {@inheritDoc} */
    public String getNodePath(SourceTreeNode node) {
        // The entry name is the entity id, or empty when no entity is set. It is then normalised
        // by the host.
        if (node != null && node.getSource() != null)
            return host.normalizePath(node.getSource().getEntryName());
        else
            return "";
    }
    
    
    /** {@inheritDoc} */
    public BackupNode toFileObject(SourceTreeNode node) {
        // The result is null for a node that is disabled, has no source, or fails the quota filter
        // for its extend path. resolveFile may also return null.
        return node.isAccessible(quota) ? node.resolveFile(host) : null;
    }


    /** {@inheritDoc} */
    public boolean isNodeIncluded(SourceTreeNode node) {
        return node.isAccessible(quota);
    }


    /** {@inheritDoc} */
    public String normalizePath(String path) {
        return path;
    }
    
    
    /** {@inheritDoc} */
    public BackupSourceItem createMetadata(String guid, boolean isExtended) {
        return null;
    }
    
    
    /** {@inheritDoc} */
    protected void onBackupStart(BackupState backupRestoreState, BackupEventInfo bsEventInfo) {
        // Ignored.
    }


    /** {@inheritDoc} */
    protected void onBackupEvent(BackupState backupRestoreState, String userName, String password, BackupEventInfo bsEventInfo) {
        // Ignored.
    }
    

    /** {@inheritDoc} */
    public BackupNode resolveFile(LocalFile localFile, String indent) {
        // Ignored.
        return null;
    }
    
    
    /** {@inheritDoc} */
    protected BackupNode createFileObject(SourceFileInfo src, String indent, String targetPath, String dataName, String entityName, String mobUid, String backupType) {
        // The defaults describe a virtual node: type T, zero time and size, object type 0, local,
        // and a path taken from the indent argument.
        String nodeType     = "T";
        long modifiedTime   = 0L;
        long size           = 0L;
        long estimatedSize  = 0L;
        int ftype           = 0;
        String nodePath = indent;
        String ttargetPath = "";
        String ctargetPath = "";
        boolean isLocal = true;
        
        if (dataName == null)
            dataName ="";
        
        if (entityName == null)
            entityName ="";
        
        // A SourceFileInfo turns this into a file node of type F and object type 2, with size,
        // time, path and locality copied from it.
        if (src != null) {
            nodeType = "F";
            modifiedTime = src.getModifiedTime();
            size = src.getSize();
            estimatedSize = src.getSize();
            ftype = 2;
            nodePath = src.getPath();
            isLocal = src.isLocal();
        }

        // The target type keeps the object type as it was before the target-path adjustment.
        int targetFType = ftype;
        
        // A target path switches the node to a target-path type
        if (targetPath != null && targetPath.length() > 0) {
            ttargetPath = targetPath;
            ctargetPath = targetPath;
            // For example, with no source and a target path, the object type is 18 and the target
            // type is 0. With a file source and a target path, they are 17 and 2.
            if (ftype == 0)
                ftype = 18;
            else
                ftype = 17;
        }
        
        // The size fills both size slots. estimatedSize, equal to the size here, and modifiedTime
        // are passed as decimal strings.
        BackupNode node = new BackupNode(nodeType, "", indent, Long.toString(modifiedTime), -1L, "", false, "", size, size, "", -1, -1, "", backupType, "", "", "", "", "", dataName, entityName, Long.toString(estimatedSize), "", mobUid, nodePath);
        node.setFileSystemObjectType((byte)(ftype));
        node.setFileSystemObjectTargetPath(ttargetPath);
        node.setFileSystemObjectTargetCanonicalPath(ctargetPath);
        node.setFileSystemObjectTargetType((byte)targetFType);
        node.setLocal(isLocal);
        
        return node;
    }
}
