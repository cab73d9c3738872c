/*
 * Wraps one virtual machine disk for VDDK access, holding its identifiers, a native handle and a
 * DiskChangeTracker of changed extents. loadChanges opens a handle, lists the disk's metadata path
 * names into the tracker, records each changed extent with its length adjusted through that
 * handle, then closes the handle again. A later open call is needed before newReader or
 * newChangeReader, which stream over the tracker's lists through the open handle. writeTo and
 * readFrom persist the tracker so it can be saved and restored.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.vmware.vddk.DiskStreamReader;
import com.ixdaria.afc.vmware.vddk.DiskStreamWriter;
import com.ixdaria.afc.vmware.vddk.VddkConnection;
import com.ixdaria.afc.vmware.vddk.VddkDiskHandle;
import com.ixdaria.afc.vmware.vddk.VddkException;
import com.ixdaria.afc.vmware.vddk.VddkHelper;
import com.ixdaria.afc.vmware.vddk.Wildcards;
import com.vmware.vim25.DiskChangeInfo;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Represents a disk of a virtual machine accessed through VDDK.
 */
public class VddkDisk extends DiskBase implements DiskChangeSource {
    private String vmId;
    private String displayName;
    private String snapshotId = null;
    private int diskNumber = -1;
    private String vddkPath;
    private String uuid;
    private DiskChangeTracker changeInfo;
    private VddkDiskHandle vddkDisk = null;
    private long handle = 0;

    /**
     * Create wrapper object.
     */
    public VddkDisk(InventoryHelper helper, String vmPath, String displayName, DiskInfo vddkInfo, String vddkPath, String uuid) {
        super(helper);
        this.vmId = vmPath;
        this.uuid = uuid;
        // The tracker gets this disk so addChanges can reach the VDDK connection to adjust extent
        // lengths.
        this.changeInfo = new DiskChangeTracker(this);

        this.vddkPath = Wildcards.orWildcard(vddkPath);

        // Without disk info the snapshot id and VDDK handle stay null and the disk number stays
        // -1, so isConfigured reports false.
        if (vddkInfo != null) {
            this.snapshotId = vddkInfo.getDiskId();
            this.diskNumber = vddkInfo.getVddkKey();
            this.vddkDisk = (VddkDiskHandle) vddkInfo.getVm().getVddkHandle();
        }

        if (displayName == null || "".equals(displayName)) {
            // same as vm id if no display name is given
            this.displayName = vmId;
        } else {
            this.displayName = displayName;
        }
    }

    /** Get Snapshot Id */
    public String getSnapshotId() {
        return snapshotId;
    }

    public String getVddkPath() {
        return vddkPath;
    }

    public String getUuid() {
        return uuid;
    }

    /** Get disk number. */
    public int getDiskNumber() {
        return diskNumber;
    }

    /** Get change tracker. */
    public DiskChangeTracker getChangeInfo() {
        return changeInfo;
    }

    /** Get name of disk. */
    public String getDisplayName() {
        return displayName;
    }

    public String getVmId() {
        return vmId;
    }

    /**
     * Whether information has been configured
     */
    private boolean isConfigured() {
        return (diskNumber >= 0) && (vddkPath != null) && (uuid != null);
    }

    /**
     * Whether the disk is configured and has changes.
     */
    public boolean isUsable() {
        // A fresh tracker has null path names, so the disk is not usable until loadChanges or
        // readFrom supplies names and at least one extent.
        return isConfigured() && changeInfo.hasChanges();
    }

    /**
     * Set instance of change tracker
     */
    public void setChangeInfo(DiskChangeTracker tracking) {
        changeInfo = tracking;
    }

    /**
     * Write change tracking information.
     */
    @Override
    public void writeTo(DataOutput dump) {
        writeChangeInfo(dump, changeInfo);
    }

    /**
     * Read change tracking information.
     */
    public void readFrom(DataInput dump) {
        // Replaces the tracker outright; when the presence marker is absent the tracker becomes
        // null.
        changeInfo = readChangeInfo(dump, null);
    }

    /**
     * Write change tracking information.
     */
    private void writeChangeInfo(DataOutput dump, DiskChangeTracker tracking) {
        if (! writePresence(dump, tracking)) return;

        // A null name list is written as count 0, which readChangeInfo turns back into null names.
        if (tracking.pathNames == null) {
            writeCount(dump, 0);
        } else {
            writeCount(dump, tracking.pathNames.size());
            for (Iterator iter = tracking.pathNames.iterator(); iter.hasNext(); ) {
                writeString(dump, (String) iter.next());
            }
        }

        // Offsets and lengths are written as interleaved pairs, so the two lists must be the same
        // size.
        int changes = tracking.lengths.size();
        writeCount(dump, changes);
        for (int i = 0; i < changes; i++) {
            writeLong(dump, (Long) tracking.offsets.get(i));
            writeLong(dump, (Long) tracking.lengths.get(i));
        }
    }

    /**
     * Read change tracking information.
     */
    private DiskChangeTracker readChangeInfo(DataInput dump, DiskChangeTracker tracking) {
        if (! readPresence(dump)) return null;

        DiskChangeTracker restored = new DiskChangeTracker(this);

        short names = readCount(dump);
        // Only a positive count creates the name list, so a saved empty list restores as null and
        // the restored tracker then reports no changes.
        if (names > 0) {
            restored.pathNames = new ArrayList();
            for (int i = 0; i < names; i++) {
                restored.pathNames.add(readString(dump, (String) null));
            }
        }

        // Counts are read back as short values, matching the format writeCount produces.
        short changes = readCount(dump);
        for (int i = 0; i < changes; i++) {
            restored.offsets.add(readLong(dump, (Long) null));
            restored.lengths.add(readLong(dump, (Long) null));
        }

        return restored;
    }

    /** Get current connection. */
    final VddkConnection getVddkConnection() {
        return getHelper().getConnection().getVddkConnection();
    }

    /** Open local handle. */
    public boolean open(boolean forFullBackup) {
        // Any handle already open is released first, so the object holds at most one; 0 means no
        // handle.
        if (handle != 0) {closeHandle();}

        handle = VddkHelper.queryDiskBlock(getVddkConnection(), vddkDisk, snapshotId, forFullBackup);
        return handle != 0;
    }

    /** Close local handle. */
    public void closeHandle() {
        VddkHelper.releaseHandle(getVddkConnection(), handle);
        handle = 0;
    }

    /** Load change info appropriately. */
    public void loadChanges(ArrayList changes) throws VddkException {
        if (open(true)) {
            changeInfo.pathNames = VddkHelper.listMetaData(getVddkConnection(), handle);
            // Extents are added only after names were found, and while the handle is still open,
            // because addChanges passes it to adjustLength.
            if (changeInfo.pathNames != null) {
                for (Iterator iter = changes.iterator(); iter.hasNext(); ) {
                    changeInfo.addChanges(handle, (DiskChangeInfo) iter.next());
                }
            }
            // The handle is released before the missing-metadata failure is thrown; callers must
            // call open again before asking for a reader.
            closeHandle();
            if (changeInfo.pathNames == null) {
                throw new VddkException("Fail to read meta data (VDDK)");
            }
        } else {
            // stop everything when vddk connection failed
            throw new VddkException("Fail to connect to VM disk (VDDK)");
        }
    }

    /**
     * Start reading the disk handle, locally.
     */
    public DiskStreamWriter newReader() {
        // Returns null unless open has produced a handle; the stream reuses the tracker's lists
        // without copying them here.
        if (handle != 0) {
            return new DiskStreamWriter(getVddkConnection(), handle, changeInfo.pathNames, changeInfo.offsets, changeInfo.lengths);
        }
        return null;
    }

    /**
     * Start reading the differentials.
     */
    public DiskStreamReader newChangeReader() {
        // Also requires metadata names and at least one extent, otherwise null is returned even
        // with an open handle.
        if (handle != 0 && changeInfo.hasChanges()) {
            return new DiskStreamReader(getVddkConnection(), handle, changeInfo.offsets, changeInfo.lengths);
        }
        return null;
    }

    /**
     * Get size in bytes of disk snapshot delta.
     */
    public long getChangedBytes() {
        // Sums the adjusted lengths, for example extents of 4096 and 8192 bytes give 12288; with
        // no changes recorded the total stays 0.
        long total = 0;
        if (changeInfo.hasChanges()) {
            for (Iterator iter = changeInfo.lengths.iterator(); iter.hasNext();) {
                total += (Long) iter.next();
            }
        }
        return total;
    }

    /**
     * Pass the given string to VDDK.
     */
    public void setKey(String key) {
        VddkHelper.logMessage(getVddkConnection(), key);
    }
}
