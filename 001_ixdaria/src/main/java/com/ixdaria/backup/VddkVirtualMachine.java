/*
 * A virtual machine entry that backs up its disks through VDDK. It adds snapshot and state file
 * rules, and connect and disconnect open and close one VDDK disk handle. checkVddkRequirements
 * checks OS, server, license, template, connection state, raw disks, hardware capability and
 * change tracking, and can upgrade hardware or enable change tracking after a yes/no prompt.
 * Enabling change tracking removes every snapshot, reconfigures the VM and restarts the backup.
 * getNonVddkVm builds a plain VirtualMachineObject with copied state.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.vmware.vddk.VddkDiskHandle;
import com.ixdaria.afc.vmware.vddk.VddkHelper;
import com.vmware.vim25.AlreadyUpgraded;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import lombok.SneakyThrows;

import java.util.ArrayList;

public class VddkVirtualMachine extends VirtualMachineObject {
    /**
     * Appended to the parent's state file list on every call, whatever the power state.
     */
    private static final String[] stateFiles = new String[] {"checkpoint.vmState"};

    private static final EntryType driveTypeVddk = EntryType.VirtualMachineVddk;
    private VddkDiskHandle vddkConnection = null;

    protected VddkVirtualMachine(InventoryHelper inventory, VirtualMachine machine, ChangeCallback changeCallback) {
        super(inventory, machine, changeCallback);
    }

    VddkVirtualMachine(InventoryHelper inventory, short flag, int status, int extraStatus, String path, byte[] hash) {
        super(inventory, flag, status, extraStatus, path, hash);
    }

    static public VddkVirtualMachine create(InventoryHelper inventory, VirtualMachine machine, ChangeCallback changeCallback) {
        // Returns null when inventory or machine is null; a null changeCallback is passed on as it
        // is.
        if (inventory == null || machine == null) return null;

        return new VddkVirtualMachine(inventory, machine, changeCallback);
    }

    @Override
    public EntryType getType() {
        return driveTypeVddk;
    }

    @Override
    public String getTypeName() {
        return ObjectType.VddkVm.toString();
    }

    @Override
    public boolean matchesEntity(ManagedEntity entity) {
        // Builds a fresh VDDK entry for the given VM and compares it with equals. A non-VM entity,
        // or any exception while building the entry, gives false.
        if (entity instanceof VirtualMachine) {
            try {
                ChangeCallback changeCallback = ChangeCallback.create();
                prepareCallback(changeCallback);
                VddkVirtualMachine vddkVm = VddkVirtualMachine.create(getInventory(), (VirtualMachine) entity, changeCallback);
                return this.equals(vddkVm);
            } catch (Exception ex) {}
        }
        return false;
    }

    @Override
    protected boolean isSnapshotFile(DatastoreFile file) {
        // .vmsn and .vmss names count as snapshot files in addition to the parent's rules; .vmsd
        // marks a descriptor below.
        return file.getName().endsWith(".vmsn") || file.getName().endsWith(".vmss") || super.isSnapshotFile(file);
    }

    @Override
    protected boolean isSnapshotDescriptor(DatastoreFile file) {
        return file.getName().endsWith(".vmsd") || super.isSnapshotDescriptor(file);
    }

    @Override
    protected void addStateFiles(boolean isSuspended, boolean isPoweredOn, ArrayList files) {
        super.addStateFiles(isSuspended, isPoweredOn, files);
        if (stateFiles != null) {
            for (final String f : stateFiles) {
                files.add(f);
            }
        }
    }

    @Override
    public boolean isVddkCapable() {
        return true;
    }

    @Override
    public void connect() throws com.ixdaria.afc.vmware.vddk.VddkException {
        // Both auto options are off here, so a VM with outdated hardware or change tracking off
        // makes connect fail without prompting.
        checkVddkRequirements(false, false);

        VCenterConnection vCenterConn = getInventory().getConnection();
        this.vddkConnection = VddkHelper.openDisk(vCenterConn.getVddkContext(),
                vCenterConn.getServerHost(),
                vCenterConn.getLoginUser(),
                vCenterConn.getLoginPassword(),
                getInventory().getVmReference(vm, false),
                vCenterConn.getSslThumbprint());
        // A null handle from openDisk is turned into a VddkException, so after a normal return
        // vddkConnection is non-null.
        if (this.vddkConnection == null) {
            throw new com.ixdaria.afc.vmware.vddk.VddkException("Fail to connect to VM (VDDK)");
        }
    }

    @Override
    public void disconnect() {
        if (this.vddkConnection != null) {
            VCenterConnection vCenterConn = getInventory().getConnection();
            VddkHelper.closeDisk(vCenterConn.getVddkContext(), this.vddkConnection);
            // Clearing the field makes a second disconnect do nothing.
            this.vddkConnection = null;
        }
    }

    @Override
    public Object getVddkConnection() {
        return this.vddkConnection;
    }

    public VirtualMachineObject getNonVddkVm() {
        // Returns null if building the plain entry or copying state fails.
        try {
            ChangeCallback changeCallback = ChangeCallback.create();
            prepareCallback(changeCallback);
            VirtualMachineObject vmObj = VirtualMachineObject.create(getInventory(), vm, changeCallback, false);
            vmObj.copyStateFrom(this);
            return vmObj;
        } catch (Exception ex) {}
        return null;
    }

    public void checkVddkRequirements(final boolean autoUpgrade, final boolean autoEnableChangeTracking) throws com.ixdaria.afc.vmware.vddk.VddkException {
        // Checks run in this order, and the first one that fails decides the message.
        if (!getInventory().getConnection().isVddkOsSupported()) {
            throw new com.ixdaria.afc.vmware.vddk.VddkException("VDDK not support (OS)");
        } else if (!getInventory().getConnection().isVddkServerSupported()) {
            throw new com.ixdaria.afc.vmware.vddk.VddkException("VDDK not support (Server version)");
        } else if (!getInventory().getConnection().isVddkLicensed(vm)) {
            throw new com.ixdaria.afc.vmware.vddk.VddkException("VDDK not support (Server license)");
        } else if (isTemplate()) {
            throw new com.ixdaria.afc.vmware.vddk.VddkException("VDDK not support (VM template)");
        } else if (!isConnected()) {
            throw new com.ixdaria.afc.vmware.vddk.VddkException("VM is not in a valid connection status (VDDK)");
        }

        // Devices are refreshed first so the raw-disk check sees the VM's current configuration.
        refreshDevices();
        boolean hasDiskMapping = hasRawDisk();
        if (hasDiskMapping) {
            throw new com.ixdaria.afc.vmware.vddk.VddkException("VDDK not support (VM raw disk)");
        }

        boolean hasHardwareSupport = hasHardwareSupport();
        boolean changeTracking = false;
        try {
            // The change-tracking read throws when the VM does not report the flag. With
            // autoUpgrade, the hardware is upgraded and both values are read again, and a second
            // failure means no hardware support; without autoUpgrade, hardware support is taken as
            // false.
            changeTracking = isChangeTrackingEnabled();
        } catch (Exception ex) {
            if (autoUpgrade) {
                upgradeHardware(null, false, true);

                try {
                    hasHardwareSupport = hasHardwareSupport();
                    changeTracking = isChangeTrackingEnabled();
                } catch (Exception e) {
                    hasHardwareSupport = false;
                }
            } else {
                hasHardwareSupport = false;
            }
        }

        if (!hasHardwareSupport) {
            throw new com.ixdaria.afc.vmware.vddk.VddkException("VDDK not support (VM hardware version)");
        } else if (!changeTracking && autoEnableChangeTracking) {
            // The flag is read again because enableChangeTracking returns without changing
            // anything when the user declines.
            enableChangeTracking(false);
            changeTracking = isChangeTrackingEnabled();
        }

        if (!changeTracking) {
            // If change tracking is not enabled
            throw new com.ixdaria.afc.vmware.vddk.VddkException("Change tracking option is not enabled (VDDK)");
        }
    }

    @SneakyThrows
    private boolean hasHardwareSupport() {
        // A missing capability flag raises an exception instead of counting as false.
        Boolean changeTrackingSupported = vm.getCapability().getChangeTrackingSupported();
        if (changeTrackingSupported != null) {
            return changeTrackingSupported.booleanValue();
        } else {
            throw new com.ixdaria.afc.vmware.vddk.VddkException("VDDK not support (VM hardware version)");
        }
    }

    @SneakyThrows
    private boolean isChangeTrackingEnabled() {
        Boolean changeTrackingEnabled = vm.getConfig().getChangeTrackingEnabled();
        if (changeTrackingEnabled != null) {
            return changeTrackingEnabled.booleanValue();
        } else {
            throw new com.ixdaria.afc.vmware.vddk.VddkException("VDDK not support (VM hardware version)");
        }
    }

    @SneakyThrows
    private void upgradeHardware(final String version, boolean noInteraction, final boolean supportVddkEnable) {
        if (!noInteraction) {
            String msg = getInventory().getConnection().buildConfirmMessage("Upgrading VM hardware version is required for VDDK mode.",
                    "Select 'Yes' to enable VDDK backup and restore mode.",
                    "Select 'No' to keep using non-VDDK backup and restore mode",
                    true,
                    supportVddkEnable);
            String confirmVmUpg = getInventory().logWithParams(getKeyPath(), getName(), null, "yesno", getInventory().translate("Virtual Machine Message"), msg, null, 0, false);
            if (supportVddkEnable && confirmVmUpg != null && "yes".equals(confirmVmUpg)) {
                confirmVmUpg = getInventory().logWithParams(getKeyPath(), getName(), null, "yesno", getInventory().translate("Virtual Machine Message"), getInventory().translate("There is NO way to recover all previous snapshots of VM. Continue?"), null, 0, true);
            }

            if (confirmVmUpg == null || !"yes".equals(confirmVmUpg)) {
                getInventory().setHandled(true);
                return;
            }
        }

        try {
            getInventory().log("vmUpgrade", getKeyPath(), getName(), null);
            if (getInventory().getConnection().isBackupRequired(vm)) {
                getInventory().getConnection().startBackup(this);
            }
            // A null version is passed on as it is to the upgrade task, which is then awaited
            // through the connection.
            Task upgradeVmTask = vm.upgradeVM_Task(version);
            getInventory().getConnection().waitForTask(upgradeVmTask, this);
            if (supportVddkEnable) {
                enableChangeTracking(true);
            }
        } catch (AlreadyUpgraded ex) {
        } catch (Exception ex) {
            throw new com.ixdaria.afc.vmware.vddk.VddkException("Upgrade VM hardware version failed", ex);
        }
    }

    /**
     * Asks for the same two confirmations as upgradeHardware before changing the VM. Declining
     * marks the inventory handled and returns quietly; a failed reconfiguration is wrapped in
     * VddkException.
     */
    private void enableChangeTracking(boolean noInteraction) throws com.ixdaria.afc.vmware.vddk.VddkException {
        if (!noInteraction) {
            String msg = getInventory().getConnection().buildConfirmMessage("Enabling VM Changed Block Tracking (CBT) option is required for VDDK mode.",
                    "Select 'Yes' to enable VDDK backup and restore mode.",
                    "Select 'No' to keep using non-VDDK backup and restore mode",
                    true,
                    true);

            String confirmVmUpg = getInventory().logWithParams(getKeyPath(), getName(), null, "yesno", getInventory().translate("Virtual Machine Message"), msg, null, 0, false);
            if (confirmVmUpg != null && "yes".equals(confirmVmUpg)) {
                confirmVmUpg = getInventory().logWithParams(getKeyPath(), getName(), null, "yesno", getInventory().translate("Virtual Machine Message"), getInventory().translate("There is NO way to recover all previous snapshots of VM. Continue?"), null, 0, true);
            }

            if (confirmVmUpg == null || !"yes".equals(confirmVmUpg)) {
                getInventory().setHandled(true);
                return;
            }
        }

        getInventory().log("vmVddkOptEnable", getKeyPath(), getName(), null);
        try {
            setChangeTracking(true);
        } catch (Exception ex) {
            throw new com.ixdaria.afc.vmware.vddk.VddkException("Enable VM change tracking option failed", ex);
        }
    }

    public void setChangeTracking(boolean enabled) {
        // Only after a successful reconfiguration is the backup ended and started again for this
        // VM.
        if (reconfigChangeTracking(enabled)) {
            getInventory().getConnection().endBackup(this);
            getInventory().getConnection().startBackup(this);
        }
    }

    @SneakyThrows
    private boolean reconfigChangeTracking(final boolean enabled) {
        // Templates are never reconfigured and return false.
        if (isTemplate()) return false;

        try {
            if (getInventory().getConnection().isBackupRequired(vm)) {
                getInventory().getConnection().startBackup(this);
            }

            // Remove existing snapshots before reconfiguring
            VirtualMachineSnapshotInfo snapshot = vm.getSnapshot();
            if (snapshot != null) {
                VirtualMachineSnapshotTree[] snaptree = snapshot.getRootSnapshotList();
                if (snaptree != null && snaptree.length > 0) {
                    // Snapshots are removed only when the VM has at least one root snapshot, and
                    // the task is awaited before reconfiguring.
                    Task removeAllSnapshotsTask = vm.removeAllSnapshots_Task();
                    getInventory().waitForTask(removeAllSnapshotsTask);
                }
            }

            VirtualMachineConfigSpec config = new VirtualMachineConfigSpec();
            // The current changeVersion is sent with the spec, so vSphere rejects the change if
            // the VM's configuration was modified in the meantime.
            config.setChangeVersion(vm.getConfig().getChangeVersion());
            config.setChangeTrackingEnabled(enabled);
            Task reconfigVM_Task = vm.reconfigVM_Task(config);
            return getInventory().waitForTask(reconfigVM_Task);
        } catch (Exception ex) {
            throw new com.ixdaria.afc.vmware.vddk.VddkException("Fail to enable change tracking option (VDDK)", ex);
        }
    }
}
