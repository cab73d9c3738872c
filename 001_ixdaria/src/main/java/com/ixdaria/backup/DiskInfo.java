/*
 * Represents one disk or floppy device of a virtual machine as a backup entry. The constructor
 * wraps the device's datastore file in a VmFile. When the device is a non-floppy VirtualDisk on a
 * VDDK-capable VM, it also builds a VddkDiskSpec from the disk path, id, device key, capacity,
 * adapter and provisioning type. Whether that spec exists then decides the type name, how
 * listVolumes builds its volumes, and whether changed-block queries can run. verifyVddkSupport
 * makes a one-block probe query; createVddkSpec collects every changed area of the current
 * snapshot into a delta file.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.util.PathUtil;
import com.vmware.vim25.DiskChangeInfo;
import com.vmware.vim25.ParaVirtualSCSIController;
import com.vmware.vim25.VirtualBusLogicController;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskAdapterType;
import com.vmware.vim25.VirtualDiskFlatVer1BackingInfo;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualDiskRawDiskMappingVer1BackingInfo;
import com.vmware.vim25.VirtualDiskRawDiskVer2BackingInfo;
import com.vmware.vim25.VirtualDiskSeSparseBackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer2BackingInfo;
import com.vmware.vim25.VirtualDiskType;
import com.vmware.vim25.VirtualIDEController;
import com.vmware.vim25.VirtualLsiLogicController;
import com.vmware.vim25.VirtualLsiLogicSASController;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;
import lombok.SneakyThrows;

import java.util.ArrayList;

public class DiskInfo extends BackupEntry {
	private static EntryType driveType = EntryType.VmDrive;
	private VirtualMachineObject parentVm;
	private DiskType vmHostInfo;
	private VmFile diskInfo;
	private String deviceKey;
	private String diskId;

	VddkDiskSpec vddkDisk = null;

	/**
	 * Maps the backing class to a VirtualDiskType name. Flat ver2 backings use their thin and
	 * eager-scrub flags, both sparse versions are reported as seSparse, and any other backing,
	 * such as a raw disk mapping, gives null.
	 */
	public String getDiskType(final VirtualDeviceBackingInfo dbacking) {
		if (dbacking instanceof VirtualDiskFlatVer1BackingInfo) return resolveDiskType(false, false, false);
		else if (dbacking instanceof VirtualDiskFlatVer2BackingInfo) return resolveDiskType(((VirtualDiskFlatVer2BackingInfo) dbacking).getThinProvisioned(), ((VirtualDiskFlatVer2BackingInfo) dbacking).getEagerlyScrub(), false);
		else if (dbacking instanceof VirtualDiskSparseVer1BackingInfo) return resolveDiskType(false, false, true);
		else if (dbacking instanceof VirtualDiskSparseVer2BackingInfo) return resolveDiskType(false, false, true);
		else return null;
	}

	/**
	 * Flags are tested in the order thin, eager-zeroed, seSparse, and the first true one wins; a
	 * null Boolean counts as false. For example, a flat ver2 disk with thin=true and
	 * eagerlyScrub=true is reported as thin, and all three false gives preallocated.
	 */
	private String resolveDiskType(final Boolean thin, final Boolean eagerZeroed, final Boolean seSparse) {
		if (thin != null && thin) {
			return VirtualDiskType.thin.toString();
		} else if (eagerZeroed != null && eagerZeroed) {
			return VirtualDiskType.eagerZeroedThick.toString();
		} else if (seSparse != null && seSparse) {
			return VirtualDiskType.seSparse.toString();
		} else {
			return VirtualDiskType.preallocated.toString();
		}
	}

	/**
	 * LSI Logic parallel and SAS controllers both map to lsiLogic, and the paravirtual controller
	 * maps to the literal "pvscsi". Any other controller, including a null one when the key lookup
	 * fails, gives null.
	 */
	private String getAdapterType(final VirtualDevice controller) {
		if (controller instanceof VirtualIDEController) {
			return VirtualDiskAdapterType.ide.toString();
		} else if (controller instanceof VirtualBusLogicController) {
			return VirtualDiskAdapterType.busLogic.toString();
		} else if (controller instanceof VirtualLsiLogicController || controller instanceof VirtualLsiLogicSASController) {
			return VirtualDiskAdapterType.lsiLogic.toString();
		} else if (controller instanceof ParaVirtualSCSIController) {
			return "pvscsi";
		} else {
			return null;
		}
	}

	DiskInfo(InventoryHelper inventory, short flag, int status, int extraStatus, String path, byte[] hash) {
		super(inventory, flag, status, extraStatus, path, hash);
	}

	static public DiskInfo create(InventoryHelper inventory, DatastoreFile file, ChangeCallback changeCallback, VirtualMachineObject parent, DiskType diskType, VirtualDevice device) {
		// Returns null instead of throwing when any required argument is null; changeCallback
		// alone may be null.
		if (inventory == null || file == null || parent == null || diskType == null || device == null) return null;

		return new DiskInfo(inventory, file, changeCallback, parent, diskType, device);
	}

	private DiskInfo(InventoryHelper inventory, DatastoreFile file, ChangeCallback changeCallback, VirtualMachineObject parent, DiskType diskType, VirtualDevice device) {
		// Starts the entry with the "<INIT>" placeholder path and INIT_HASH, then fills in the
		// fields from the datastore file.
		this(inventory, (short) 0, 0, 0, "<INIT>", INIT_HASH);
		this.parentVm = parent;
		// diskInfo has to be set before isFloppy() is called below, because isFloppy reads its
		// file type.
		this.diskInfo = VmFile.create(inventory, file, null, parentVm.getOwnerKey(), getName(), this, false);
		this.diskId = file.getId();
		this.vmHostInfo = diskType;
		// For example, controller key 1000 and unit number 2 give "1000_2"; getDisplayPath shows
		// this when the connection supports VDDK.
		this.deviceKey = device.getControllerKey() + "_" + device.getUnitNumber();

		if (!isFloppy() && device instanceof VirtualDisk && parentVm.isVddkCapable()) {
			// Support VDDK
			String type = null;
			String adaptor = null;
			VirtualDeviceBackingInfo dInfo = device.getBacking();

			long diskSizeKb = ((VirtualDisk) device).getCapacityInKB();
			// The controller is looked up on the parent VM by the disk's controller key, and its
			// class selects the adapter type passed to the spec.
			VirtualDevice dcontrollerKey = parent.getDevice(device.getControllerKey());

			type = getDiskType(dInfo);
			adaptor = getAdapterType(dcontrollerKey);

			this.vddkDisk = new VddkDiskSpec(inventory,
											 PathUtil.normalize(this.diskInfo.getPath()),
											 this.diskId,
											 device.getKey(),
											 diskSizeKb,
											 adaptor,
											 type);
		}
		// The entry id comes from the wrapped VmFile, and equals() compares only this id, so two
		// DiskInfo objects built from the same file are equal.
		setEntryId(diskInfo.getEntryId());
		setChangeCallback(changeCallback);
	}

	@Override
	public EntryType getType() {
		return driveType;
	}

	@Override
	public String getTypeName() {
		if (isFloppy()) {
			return ObjectType.VmFloppyDrive.toString();
		} else if (vddkDisk != null) {
			return ObjectType.VddkVmHardDisk.toString();
		} else {
			return ObjectType.VmHardDisk.toString();
		}
	}

	@Override
	public String getRelativePath() {
		return "";
	}

	@Override
	public ManagedEntity getHostEntity() {
		return null;
	}

	@Override
	public ManagedEntity getParentEntity() {
		return getHostEntity();
	}

	@Override
	public ManagedEntity getRootEntity() {
		return parentVm != null ? parentVm.getRootEntity() : super.getRootEntity();
	}

	@Override
	public boolean matchesEntity(ManagedEntity entity) {
		return false;
	}

	@Override
	public ArrayList listChildren(boolean mergeRac) {
		return null;
	}

	@Override
	public boolean isContainer() {
		return false;
	}

	@Override
	public boolean isFileBacked() {
		return true;
	}

	@Override
	public boolean isAccessible(ManagedEntity entity, boolean considerVersion, boolean isVaultRestoreMode) {
		return true;
	}

	@Override
	public boolean isRemovable() {
		return false;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
		if (!(obj instanceof DiskInfo)) return false;

		DiskInfo right = (DiskInfo) obj;
		return entryId == right.entryId;
	}

	@Override
	public String getDisplayPath() {
		// A VDDK-capable connection shows the controller_unit key; otherwise the entry name is
		// shown.
		if (getInventory().getConnection().isVddkOsSupported()) {
			return deviceKey;
		} else {
			return getName();
		}
	}

	@Override
	public boolean isSkipped() {
		return false;
	}

	@Override
	public boolean supportsVersioning() {
		return true;
	}

	@Override
	public String getFullName() {
		String result = super.getFullName();
		if (parentVm != null) {
			result = parentVm.getFullName() + "/" + result;
		}
		return result;
	}

	/**
	 * With a VDDK spec, the result is a single VmVddkDiskFile. Otherwise the parent VM's disk list
	 * is scanned for entries with the same file type and path, and each match is wrapped in a
	 * VmFile. Creation errors are dropped, and an empty result, like a missing parent, gives null.
	 */
	@Override
	public ArrayList listVolumes() {
		if (parentVm == null) return null;

		ArrayList result = new ArrayList();
		if (vddkDisk != null) {
			try {
				result.add(VmVddkDiskFile.create(getInventory(), vddkDisk, null, parentVm.getOwnerKey(), getName(), this));
			} catch (Exception ex) {}
		} else {
			ArrayList resultList = parentVm.listDisks(false);
			for (int i = 0; resultList != null && i < resultList.size(); i++) {
				VmDisk diskSet = (VmDisk) resultList.get(i);
				if (diskSet.getFileType() == diskInfo.getFileType()) {
					if (diskSet.getPath().equals(diskInfo.getPath())) {
						try {
							VmFile vmfile = VmFile.create(getInventory(), (DatastoreFile) diskSet.getFileObject(), null, parentVm.getOwnerKey(), getName(), this, false);
							result.add(vmfile);
						} catch (Exception ex) {}
					}
				}
			}
		}

		return result.size() > 0 ? result : null;
	}

	@Override
	protected String getLocation() {
		return parentVm != null ? (parentVm.getKeyPath() + "/" + getName()) : getName();
	}

	@Override
	public String getLinkPath() {
		// An entry whose parent VM has a link reports no link path of its own.
		if (parentVm != null && parentVm.getLink() != null) {
			return null;
		} else {
			return super.getLinkPath();
		}
	}

	public String getDiskId() {
		return this.diskId;
	}

	public VirtualMachineObject getVm() {
		return parentVm;
	}

	@Override
	public DiskType getHostInfo() {
		return vmHostInfo;
	}

	public boolean isFloppy() {
		return VmFileType.VmFloppyFile == diskInfo.getFileType();
	}

	public int getVddkKey() {
		// -1 marks a disk without a VDDK spec.
		return vddkDisk != null ? vddkDisk.getDeviceKey() : -1;
	}

	/**
	 * Queries disk changed areas and creates a delta file object.
	 * 
	 * @param seekOnly
	 *            If true, only the first block of changed areas is queried and nothing is returned, else the changes
	 *            are added to the object returned.
	 * @return VmVddkDeltaFile object containing the details of the changed disk areas, or null if seekOnly is true
	 */
	@SneakyThrows
	private VmVddkDeltaFile queryChangedAreas(final VirtualMachineSnapshot snapshotEntity,
											  final String snapRef,
											  final String snapMoref,
											  final String targetHost,
											  final boolean seekOnly) {
		// Both checks fail fast, before the disk is looked up: a VM with no current snapshot, or a
		// snapshot without change tracking, raises VddkException (thrown unchecked through
		// SneakyThrows).
		if (snapshotEntity == null) {
			throw new com.ixdaria.afc.vmware.vddk.VddkException("Not snapshot (VDDK)");
		}
		if (!snapshotEntity.getConfig().getChangeTrackingEnabled()) {
			throw new com.ixdaria.afc.vmware.vddk.VddkException("Change tracking option is not enabled (VDDK)");
		}

		long capacityInBytes = 0;
		VirtualDeviceBackingInfo backingInfo = null;
		VirtualDevice[] devices = snapshotEntity.getConfig().getHardware().getDevice();
		if (devices != null) {
			for (final VirtualDevice device : devices) {
				if (device instanceof VirtualDisk && vddkDisk.getDeviceKey() == device.getKey()) {
					// Capacity in KB is shifted left by 10 to get bytes; for example, 10,485,760
					// KB gives 10,737,418,240 bytes, which bounds the query loop below.
					long sizeBytes = ((VirtualDisk) device).getCapacityInKB() << 10;
					capacityInBytes = sizeBytes;
					backingInfo = device.getBacking();
					break;
				}
			}
		}

		// When no snapshot device matched, backingInfo stays null and getChangeId2 throws for the
		// unknown backing. A null change id is tolerated only in seek-only mode.
		String referenceId = getChangeId2(backingInfo);
		if (!seekOnly && referenceId == null) {
			throw new com.ixdaria.afc.vmware.vddk.VddkFailureException("Fail to generate delta info (VDDK)");
		}

		VmVddkDeltaFile vddkDiskDelta = null;
		VddkDisk vddkDeltaDisk = null;
		ArrayList<DiskChangeInfo> listChangedAreasAllChanges = null;
		final VirtualMachine[] vmsToTest = new VirtualMachine[] {parentVm.getParentEntity()};

		long nextStartOffset = 0;
		listChangedAreasAllChanges = new ArrayList();
		try {
			// The delta disk pairs the snapshot disk path with the base disk path and carries the
			// snapshot reference and change id.
			vddkDeltaDisk = new VddkDisk(getInventory(), vddkDisk.getDiskPath(snapMoref, targetHost), vddkDisk.getDiskPath((String) null, (String) null), this, snapRef, referenceId);

			do {
				// Each call returns the changed areas starting at nextStartOffset. The next offset
				// is the end of the range just returned; for example, start 0 and length
				// 4,294,967,296 make the next query start at 4,294,967,296. The loop stops once
				// the offset reaches the capacity.
				final DiskChangeInfo changedAreas = vmsToTest[0].queryChangedDiskAreas(snapshotEntity, getVddkKey(), nextStartOffset, vddkDeltaDisk.getVddkPath());

				listChangedAreasAllChanges.add(changedAreas);

				if (seekOnly) {
					// A seek-only call makes just the first query, to prove the query works, and
					// builds no delta.
					break;
				}

				nextStartOffset = changedAreas.getStartOffset() + changedAreas.getLength();
			} while (nextStartOffset < capacityInBytes);
		} catch (Exception e) {
			// Any failure, including building the delta disk, is rethrown as VddkFailureException
			// with the cause attached.
			throw new com.ixdaria.afc.vmware.vddk.VddkFailureException("Fail to generate delta info (VDDK)", e);
		}

		if (!seekOnly) {
			// All collected pages are loaded into the delta disk before it is wrapped as a delta
			// file entry.
			vddkDeltaDisk.loadChanges(listChangedAreasAllChanges);
			vddkDiskDelta = VmVddkDeltaFile.create(getInventory(), vddkDeltaDisk, null, parentVm.getOwnerKey(), getName(), this);
		}

		return vddkDiskDelta;
	}

	/**
	 * Creates the delta file object from the current snapshot of the VM; returns null for a floppy drive.
	 */
	public VmVddkDeltaFile createVddkSpec(final String snapRef, final String snapMoref, final String targetHost) {
		if (!isFloppy()) {
			getInventory().getConnection().logVddk("VmDriveConfig.createVddkSpec() : " + getKeyPath() + " (VDDK refID) : " + snapRef);
			// Always queries the parent VM's current snapshot in full, not in seek-only mode.
			return queryChangedAreas(parentVm.getCurrentSnapshot(), snapRef, snapMoref, targetHost, false);
		}
		return null;
	}

	public boolean hasVddk() {
		return vddkDisk != null;
	}

	/**
	 * A floppy returns false without any checks. Otherwise it throws when there is no VDDK spec or
	 * the spec reports itself unsupported, then runs a seek-only query, whose snapshot and
	 * change-tracking exceptions escape unchecked; true means all of these passed.
	 */
	public boolean verifyVddkSupport() throws com.ixdaria.afc.vmware.vddk.VddkException {
		if (!isFloppy()) {
			if (!hasVddk()) {
				throw new com.ixdaria.afc.vmware.vddk.VddkException("VDDK not enabled");
			}
			if (!vddkDisk.isSupported()) {
				throw new com.ixdaria.afc.vmware.vddk.VddkException("VDDK not support (VM virtual device) [Reason: " + vddkDisk.getUnsupportedReason() + "]");
			}
			queryChangedAreas(parentVm.getCurrentSnapshot(), null, null, null, true);
			return true;
		}
		return false;
	}

	@SneakyThrows
	private String getChangeId2(final VirtualDeviceBackingInfo info) {
		String changeId = null;
		if (info instanceof VirtualDiskFlatVer2BackingInfo) {
			changeId = ((VirtualDiskFlatVer2BackingInfo) info).getChangeId();
		} else if (info instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
			changeId = ((VirtualDiskRawDiskMappingVer1BackingInfo) info).getChangeId();
		} else if (info instanceof VirtualDiskRawDiskVer2BackingInfo) {
			changeId = ((VirtualDiskRawDiskVer2BackingInfo) info).getChangeId();
		} else if (info instanceof VirtualDiskSeSparseBackingInfo) {
			changeId = ((VirtualDiskSeSparseBackingInfo) info).getChangeId();
		} else if (info instanceof VirtualDiskSparseVer2BackingInfo) {
			changeId = ((VirtualDiskSparseVer2BackingInfo) info).getChangeId();
		} else {
			throw new com.ixdaria.afc.vmware.vddk.VddkException("VDDK not support (VM virtual device) [Reason: Unknown VirtualDeviceBackingInfo]");
		}
		return changeId;
	}
}
