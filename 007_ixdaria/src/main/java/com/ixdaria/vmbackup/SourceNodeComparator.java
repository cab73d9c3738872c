/*
 * Orders source tree nodes when children are sorted. Nodes without a source entry come first, and
 * file entries come after all non-file entries. Remaining ties are broken by comparing extend
 * paths as strings. A non-node argument, or any exception, yields 0, so the pair is treated as
 * equal.
 */
package com.ixdaria.vmbackup;

import java.util.Comparator;

class SourceNodeComparator implements Comparator {

    private final SourceTreeNode node;
    
    
    /**
     * Makes a new SourceNodeComparator object.
     */
    SourceNodeComparator(SourceTreeNode node) {
        this.node = node;
    }
    
    
    /** {@inheritDoc} */
    public int compare(Object nodeA, Object nodeB) {
        try {
            String nodeA_path, nodeB_path;
            
            nodeA_path = nodeB_path = "";
            
            if (!(nodeA instanceof SourceTreeNode && nodeB instanceof SourceTreeNode))
                return 0;
            
            // For example, A without a source and B with one gives -1, so A sorts first. If both
            // lack a source, the result is 0.
            if (SourceTreeNode.getSourceOf((SourceTreeNode)nodeA) == null)
                return SourceTreeNode.getSourceOf((SourceTreeNode)nodeB) == null ? 0 : -1;
            
            if (SourceTreeNode.getSourceOf((SourceTreeNode)nodeB) == null)
                return 1; 

            // File entries are sorted after all other entries
            boolean aFile = SourceTreeNode.getSourceOf((SourceTreeNode)nodeA).isFileEntry();
            boolean bFile = SourceTreeNode.getSourceOf((SourceTreeNode)nodeB).isFileEntry();
            
            if (aFile && !bFile)
                return 1;
            
            if (!aFile && bFile)
                return -1;
            
            // This is plain String.compareTo, so it is case-sensitive. For example, "Folder" sorts
            // before "folder" because 'F' (70) is less than 'f' (102).
            int compVal = SourceTreeNode.getSourceOf((SourceTreeNode)nodeA).getExtendPath().compareTo(SourceTreeNode.getSourceOf((SourceTreeNode)nodeB).getExtendPath());
            
            return compVal;
        } catch (Exception e) {
            return 0;
        }
    }
}
