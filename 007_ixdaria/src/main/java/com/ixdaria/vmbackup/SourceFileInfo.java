/*
 * Takes a snapshot of a restore item's size, modification time, locality and local path at
 * construction. The getters only return those stored values.
 */
package com.ixdaria.vmbackup;

import java.io.File;

public class SourceFileInfo {
    private long size;
    private long modifiedTime;
    private boolean local;
    private String path;
    private final SourceTreeBuilder owner;
    
    
    SourceFileInfo(SourceTreeBuilder owner, FileRestoreItem resource, VMHostVCenter vmhost) {
        this.owner = owner;

        // An item counts as local when it has not been downloaded.
        local = !resource.isDownloaded();
        path = resource.getLocalPath();
        
        // This is read from the local file first. For a non-local item, both time and size are
        // then replaced by the host's values for the same local path.
        modifiedTime = new File(path).lastModified();
        if (local)
            size = new File(path).length();
        else {
            size = vmhost.getSize(resource.getLocalPath());
            modifiedTime = vmhost.getLastModified(resource.getLocalPath());
        }
    }
    
    
    public long getSize() {
        return size;
    }
    
    
    public long getModifiedTime() {
        return modifiedTime;
    }
    
    
    public boolean isLocal() {
        return local;
    }
    
    
    public String getPath() {
        return path;
    }
}
