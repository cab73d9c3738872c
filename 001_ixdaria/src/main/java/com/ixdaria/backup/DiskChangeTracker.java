package com.ixdaria.backup;

import com.vmware.vim25.DiskChangeExtent;
import com.vmware.vim25.DiskChangeInfo;

import java.util.ArrayList;

/**
 * Track list of disk snapshot changes.
 */
public class DiskChangeTracker {
    ArrayList pathNames;
    ArrayList offsets;
    ArrayList lengths;
    final VddkDisk disk;

    /**
     * Create an object for the disk.
     */
    DiskChangeTracker(VddkDisk disk) {
        this.disk = disk;
        this.pathNames = null;
        this.offsets = new ArrayList();
        this.lengths = new ArrayList();
    }

    /**
     * Add the changed areas of the disk.
     */
    final void addChanges(long handle, DiskChangeInfo diskInfo) {
        // get array of changed areas
        DiskChangeExtent[] changes = diskInfo.getChangedArea();
        // nothing changed?
        if (changes != null) {
            for (int i = 0; i < changes.length; i++) {
                offsets.add(changes[i].getStart());
                lengths.add(disk.getVddkConnection().adjustLength(handle, changes[i].getLength()));
            }
        }
    }

    /**
     * Whether some disk changes have been detected.
     */
    public boolean hasChanges() {
        return pathNames != null && lengths.size() > 0;
    }
}
