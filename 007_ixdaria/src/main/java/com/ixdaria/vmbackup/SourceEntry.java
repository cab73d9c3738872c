package com.ixdaria.vmbackup;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Data behind one tree node, in one of three kinds fixed by the constructor. "root" wraps the
 * VMHostVCenter, "normal" wraps a ManagedEntityConfig, and "extend" is a virtual folder known only
 * by its path. setEntry can attach an entity to any kind without changing the type.
 */
public class SourceEntry {
    private String type;
    
    private VMHostVCenter rootSource;
    private ManagedEntityConfig entry;
    private String path;
    private boolean included;
    private boolean ignored;
    private boolean excluded;
    private ArrayList normalFiles;
    private boolean flaggedA;
    private boolean flaggedB;
    private ArrayList extendFiles;
    private BackupNode normalFile;
    private BackupNode extendFile;
    private final SourceTreeBuilder owner;
    
    
    SourceEntry(SourceTreeBuilder owner, VMHostVCenter rootSource) {
        this.owner = owner;
        path = "";
        included = true;
        ignored = false;
        excluded = false;
        normalFiles = new ArrayList();
        flaggedA = false;
        flaggedB = false;
        extendFiles = new ArrayList();
        
        // Entry as a special folder
        type = "root";
        this.rootSource = rootSource;
    }


    SourceEntry(SourceTreeBuilder owner, ManagedEntityConfig entry) {
        this.owner = owner;
        path = "";
        included = true;
        ignored = false;
        excluded = false;
        normalFiles = new ArrayList();
        flaggedA = false;
        flaggedB = false;
        extendFiles = new ArrayList();
        
        // Entry for a managed entity
        type = "normal";
        this.entry = entry;
    }


    SourceEntry(SourceTreeBuilder owner, String path) {
        this.owner = owner;
        this.path = "";
        included = true;
        ignored = false;
        excluded = false;
        normalFiles = new ArrayList();
        flaggedA = false;
        flaggedB = false;
        extendFiles = new ArrayList();
        
        // Entry as a virtual folder
        type = "extend";
        this.path = path;
    }
    
    
    /**
     * Gets the type of the source entry (root, normal or extend).
     * 
     * @return the entry type.
     */
    public String getType() {
        return type;
    }


    /**
     * Get the managed entity configuration for the node.
     * 
     * @return the entry.
     */
    public ManagedEntityConfig getEntry() {
        return entry;
    }


    /**
     * Sets the managed entity configuration for the node.
     * 
     * @param entry - the entry.
     */
    public void setEntry(ManagedEntityConfig entry) {
        this.entry = entry;
    }


    /**
     * Determines if this node is included in the current backup set.
     * 
     * @return true if included, false otherwise.
     */
    public boolean isIncluded() {
        return included;
    }


    /**
     * Sets whether or not this node is to be flagged as included in the current backup set.
     * 
     * @param included - true if the node is included, false otherwise.
     */
    public void setIncluded(boolean included) {
        this.included = included;
    }
    
    
    /**
     * Gets the child entities of the node represented by this entry.
     * 
     * @return the collection of child entities.
     */
    private Collection getChildren() {
        // Entity children take precedence over the vCenter list. An entry with neither an entity
        // nor a root source yields null, which expansion treats as "no children".
        if (entry != null)
            return entry.getChildEntities();
        else if (rootSource != null)
            return rootSource.listVCenters();
        else
            return null;
    }
    
    
    /**
     * Gets the path of this entry.
     * 
     * @return the path name.
     */
    public String getExtendPath() {
        // "extend" entries return their own path, and "normal" entries return the entity's folder
        // path. Everything else returns "". Because the root's path is "", every path string
        // contains it in findNode.
        if (type.equals("extend"))
            return path;
        else if (type.equals("normal") && entry != null)
            return entry.getFolderPath();
        else
            return "";
    }
    
    
    /**
     * The entity id, or "" when no entity is attached.
     */
    public String getEntryName() {
        if (entry != null)
            return entry.getEntityId();
        else
            return "";
    }
    

    /**
     * Determines if this entry represents a node that is a file on disk.
     * 
     * @return true if it is a file entry, false otherwise.
     */
    public boolean isFileEntry() {
        return (entry instanceof FileRestoreItem);
    }
    
    
    /**
     * Determines if this entry represents a VM source.
     * 
     * @return true if it is a VM source entry, false otherwise.
     */
    public boolean isKeyEntry() {
        return (entry instanceof VmSource);
    }
    
    
    /**
     * Translates this entry into a back up node.
     * 
     * @param rootSource - the ancestral VCenter source of this entry.
     * 
     * @return the equivalent BackupNode object for this entry.
     */
    public BackupNode resolveFile(VMHostVCenter rootSource) {
        // The FileRestoreItem test comes before the type test, so a file item resolves as a disk
        // file whatever the entry type. Root and "extend" entries otherwise go through
        // createFromPath.
        if (entry instanceof FileRestoreItem)
            return createFromFile((FileRestoreItem)entry, rootSource);
        else if ("normal".equals(type))
            return createFromEntry(entry);
        else
            return createFromPath(entry, path);
    }
    
    
    /**
     * Translates the managed entity configuration into a node.
     * 
     * @param entry - the entity data.
     * 
     * @return the node.
     */
    protected BackupNode createFromEntry(ManagedEntityConfig entry) {
        // Returns null when the entity or its path is missing. Encoded data is passed only for
        // included entries, otherwise "".
        if (entry != null && entry.getPath() != null)
            return owner.createFileObject(
                null,
                entry.getPath(),
                entry.getDistinctInventoryPath(),
                (isIncluded() ? entry.getEncodedData() : ""),
                entry.getEntityName(),
                entry.getName2(),
                entry.getDescription());
        else
            return null;
    }
    
    
    /**
     * Creates a virtual node.
     * 
     * @param entry - the entity data.
     * @param path - the path of the node.
     * 
     * @return the node.
     */
    protected BackupNode createFromPath(ManagedEntityConfig entry, String path) {
        String encodedData = "";
        String entityName = VMHostVCenter.getHiddenFolderName();
        String name2 = path;
        String description = "";
        
        // Display name from the path. A path ending in the VM folder name becomes that name,
        // otherwise the last "/" segment is used. Example: "a/b/c" gives "c", and "abc" gives
        // "abc" because lastIndexOf returns -1. A null path throws here, the exception is
        // swallowed, and name2 stays null.
        try {
            if (name2.endsWith(VMHostVCenter.getVmFolderName()))
                name2 = VMHostVCenter.getVmFolderName();
            else
                name2 = name2.substring(name2.lastIndexOf("/") + 1);
        } catch (Exception e) {
            // We report what information we can.
        }
        
        // When an entity is attached, its values replace every default, including the name taken
        // from the path.
        if (entry != null) {
            encodedData = (isIncluded() ? entry.getEncodedData() : "");
            entityName = entry.getEntityName();
            name2 = entry.getName2();
            description = entry.getDescription();
        }

        return owner.createFileObject(
            null,
            path,
            null,
            encodedData,
            entityName,
            name2,
            description);
    }
    
    
    /**
     * Creates an actual node corresponding to a disk file.
     * 
     * @param entry - the file entry.
     * @param vCenter - the parent VCenter host.
     * 
     * @return the node.
     */
    protected BackupNode createFromFile(FileRestoreItem entry, VMHostVCenter vCenter) {
        return owner.createFileObject(
            new SourceFileInfo(owner, entry, vCenter),
            entry.getPath(), 
            entry.getDistinctInventoryPath(),
            (isIncluded() ? entry.getEncodedData() : ""),
            entry.getEntityName(), 
            entry.getName2(), 
            entry.getDescription());
    }
    
    
    /**
     * Only "normal" entries with an entity are filtered, using the quota filters for their folder
     * path. All other entries are always accessible.
     */
    public boolean isAccessible(QuotaItem quotaItem) {
        if (getType().equals("normal")) {
            ManagedEntityConfig node = getEntry();
            if (node != null && !node.applyFilter(quotaItem.getFilters(getExtendPath())))
                return false;
        }
        
        return true;
    }
    
    
    /**
     * Only a VmSource that is both synced and powered on counts as special, and
     * SourceTreeNode.isExcluded treats such a node as excluded.
     */
    public boolean isSpecial() {
        if (getEntry() instanceof VmSource) {
            VmSource vmEntry = (VmSource)getEntry();
            
            return (vmEntry.isSynced() && vmEntry.isPoweredOn());
        } else
            return false;
    }
    
    
    /**
     * Extended and normal modes keep separate file slots. The same split applies to the file lists
     * and both flags below.
     */
    public BackupNode getFile(boolean isExtended) {
        if (isExtended)
            return extendFile;
        else
            return normalFile;
    }
    
    
    public void setFile(BackupNode node, boolean isExtended) {
        if (isExtended)
            extendFile = node;
        else
            normalFile = node;
    }
    
    
    public void addFile(BackupNode node, boolean isExtended) {
        if (isExtended)
            extendFiles.add(node);
        else
            normalFiles.add(node);
    }
    
    
    public ArrayList getFiles(boolean isExtended) {
        if (isExtended)
            return extendFiles;
        else
            return normalFiles;
    }
    
    
    /**
     * The checked state for normal mode is held in the field named excluded, and for extended mode
     * in flaggedB. SourceTreeBackup passes it to writeNode.
     */
    public boolean isChecked(boolean isExtended) {
        if (isExtended)
            return flaggedB;
        else
            return excluded;
    }
    
    
    /**
     * One-way: nothing here clears a checked flag once set.
     */
    public void setChecked(boolean isExtended) {
        if (isExtended)
            flaggedB = true;
        else
            excluded = true;
    }
    
    
    /**
     * The flagged state is held in ignored for normal mode and flaggedA for extended mode. It too
     * is only ever set, never cleared.
     */
    public boolean isFlagged(boolean isExtended) {
        if (isExtended)
            return flaggedA;
        else
            return ignored;
    }
    
    
    public void setFlagged(boolean isExtended) {
        if (isExtended)
            flaggedA = true;
        else
            ignored = true;
    }
    
    
    static Collection childrenOf(SourceEntry sourceEntry) {
        return sourceEntry.getChildren();
    }
}
