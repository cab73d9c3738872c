/*
 * Models one disk or floppy device of a virtual machine as a backup item placed under its owning
 * VirtualMachine2. The constructor records the device's file item, source path and controller/unit
 * slot id. For a non-floppy VirtualDisk whose owner has VDDK enabled, it also records a
 * VmdkDiskEntry, which decides the object type and how getLinkedDisks builds its items, and which
 * changed-block work requires. prepareDelta and createVddkSpec both run createDeltaSpec against
 * the owner's current snapshot. That method finds the matching device, takes its change id and
 * queries changed disk areas page by page until the disk's capacity is covered.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.vmware.vddk.VddkException;
import com.ixdaria.afc.vmware.vddk.VddkFailureException;
import com.vmware.vim25.DiskChangeInfo;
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

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;

public class VmDriveDisk extends BackupItem {
   /**
    * Every instance reports this file type from getFileType.
    */
   private static FileType defaultType = FileType.VmDrive;

   private VmFileItem diskItem = null;
   private String sourcePath = null;

   private VirtualMachine2 owner = null;
   private DiskType source = null;
   private String slotId = null;

   /**
    * Null unless the constructor found a VDDK-capable disk; when set, linked disks and the object
    * type switch to their VDDK forms.
    */
   VmdkDiskEntry vddkDisk = null;

   private VmDriveDisk(ConnectionContext connContext, VmConfigInfo config, RestoreFilter filter, VirtualMachine2 owner, DiskType diskType, VirtualDevice device) {
      // Chains to the package constructor with zero oid fields, the name "<INIT>" and NULL_OID as
      // parent, before the disk-specific fields are filled in.
      this(connContext, (short) 0, 0, 0, "<INIT>", NULL_OID);

      this.owner = owner;

      // diskItem has to exist before isFloppy() is called below, because isFloppy reads its kind.
      diskItem = VmFileItem.create(connContext, config, null, this.owner.getOid(), getName(), this, false);
      sourcePath = config.getFilePath();
      source = diskType;
      // For example, controller key 1000 and unit number 2 give "1000_2", which getDisplayName
      // shows when the session uses slot names.
      slotId = device.getControllerKey() + "_" + device.getUnitNumber();

      if (!isFloppy() && device instanceof VirtualDisk && this.owner.isVddkEnabled()) {
         // The adapter type comes from the disk's controller. A controller other than IDE,
         // BusLogic or LSI Logic yields null, which leaves the entry incomplete, so prepareDelta
         // later throws.
         vddkDisk = new VmdkDiskEntry(connContext, FileOps.getBaseName(diskItem.getLabel()), sourcePath, device.getKey(), ((VirtualDisk) device).getCapacityInKB(), getAdapterType(this.owner.getDevice(device.getControllerKey())), getDiskTypeFromBacking(device.getBacking()));
      }
      setSize(diskItem.getSize());
      setFilter(filter);
   }

   VmDriveDisk(ConnectionContext connContext, short oid_version, int oid_group, int oid_item, String oid_name, byte[] oid_parent) {
      super(connContext, oid_version, oid_group, oid_item, oid_name, oid_parent);
   }

   /**
    * Returns null instead of throwing when the context, config, owner, disk type or device is
    * null; only filter may be null.
    */
   public static VmDriveDisk create(ConnectionContext connContext, VmConfigInfo config, RestoreFilter filter, VirtualMachine2 owner, DiskType diskType, VirtualDevice device) {
      VmDriveDisk retVal = null;
      if (connContext != null && config != null && owner != null && diskType != null && device != null) {
         retVal = new VmDriveDisk(connContext, config, filter, owner, diskType, device);
      }
      return retVal;
   }

   // --------------------------------------------------------------------------

   @Override
   public FileType getFileType() {
      return defaultType;
   }

   @Override
   public String getObjectType() {
      // Floppy is checked first, so a floppy never reports a VDDK type.
      if (isFloppy()) {
         return ObjectType.VmFloppyDrive.toString();
      } else if (vddkDisk != null) {
         return ObjectType.VddkVmHardDisk.toString();
      } else {
         return ObjectType.VmHardDisk.toString();
      }
   }

   @Override
   public String getDescription() {
      return "";
   }

   @Override
   public ManagedEntity getManagedEntity() {
      return null;
   }

   @Override
   public ManagedEntity getEntity() {
      return getManagedEntity();
   }

   @Override
   public ManagedEntity getParentEntity() {
      if (owner != null) {
         return owner.getParentEntity();
      }
      return super.getParentEntity();
   }

   @Override
   public boolean matchesEntity(ManagedEntity entity) {
      return false;
   }

   @Override
   public ArrayList listItems(boolean displayProgression) {
      return null;
   }

   @Override
   public boolean isContainer() {
      return false;
   }

   @Override
   public boolean needsUpdate(boolean checkFilter) {
      if (!isFloppy()) {
         // A non-floppy disk whose owner is a PlainBackupItem is always considered to need an
         // update; otherwise the base class decides.
         return (owner instanceof PlainBackupItem) || super.needsUpdate(checkFilter);
      } else {
         return super.needsUpdate(checkFilter);
      }
   }

   @Override
   public boolean isAccessible() {
      return true;
   }

   @Override
   public boolean isEligible(ManagedEntity me, boolean mapped, boolean displayProgression) {
      return true;
   }

   @Override
   public boolean isSkipped() {
      return false;
   }

   @Override
   public void serialize(DataOutput dos) {
      super.serialize(dos);
   }

   @Override
   public void deserialize(DataInput dis) {
      super.deserialize(dis);
   }

   @Override
   public boolean equals(Object obj) {
      if (obj == null)
         return false;
      else if (!(obj instanceof VmDriveDisk))
         return false;
      VmDriveDisk item = (VmDriveDisk) obj;
      // Two disks are equal when their itemId matches, whatever their owner.
      return itemId == item.itemId;
   }

   @Override
   public String getDisplayName() {
      if (getContext().getSession().useSlotNames()) {
         return slotId;
      } else {
         return getName();
      }
   }

   @Override
   public boolean isPlaceholder() {
      return false;
   }

   @Override
   public boolean hasLinkedDisks() {
      return true;
   }

   @Override
   public String getFullPath() {
      String p = super.getFullPath();
      if (owner != null) {
         // The owner's full path is prefixed, giving ownerFullPath/basePath.
         p = owner.getFullPath() + "/" + p;
      }
      return p;
   }

   @Override
   public ArrayList getLinkedDisks() {
      if (owner == null) {
         return null;
      }
      ArrayList disks = new ArrayList();
      // A VDDK disk yields a single VddkDiskFile; a failure while creating it is ignored and
      // leaves the list empty.
      if (vddkDisk != null) {
         try {
            disks.add(VddkDiskFile.create(getContext(), vddkDisk, null, owner.getOid(), getName(), this));
         } catch (Exception ex) {
         }
      } else {
         // Without VDDK, each of the owner's disk files with the same kind and label as diskItem
         // is wrapped in a new VmFileItem; a failure on one match skips only that match.
         ArrayList diskItems = owner.getDiskFiles(false);
         for (int i = 0; diskItems != null && i < diskItems.size(); i++) {
            FileItem disk = (FileItem) diskItems.get(i);
            if (disk.getKind() == diskItem.getKind()) {
               if (disk.getLabel().equals(diskItem.getLabel())) {
                  try {
                     disks.add(VmFileItem.create(getContext(), (VmConfigInfo) disk.getPayload(), null, owner.getOid(), getName(), this, false));
                  } catch (Exception ex) {
                  }
               }
            }
         }
      }
      // An empty result is returned as null, not as an empty list.
      if (disks.size() > 0) {
         return disks;
      } else {
         return null;
      }
   }

   @Override
   protected String buildPath() {
      // path = VmachineName/deviceLabel
      if (owner != null) {
         return owner.getPath() + "/" + getName();
      } else {
         return getName();
      }
   }

   @Override
   public String getLocalPath() {
      // When the owner has a mount path, the disk reports no local path of its own.
      if (owner != null && owner.getMountPath() != null) {
         return null;
      }
      return super.getLocalPath();
   }

   public String getSourceId() {
      return sourcePath;
   }

   public VirtualMachine2 getOwner() {
      return owner;
   }

   @Override
   public DiskType getSource() {
      return source;
   }

   public boolean isFloppy() {
      return FileKind.VmFloppyFile == diskItem.getKind();
   }

   public int getDiskKey() {
      // -1 marks a disk without a VDDK entry.
      return vddkDisk != null ? vddkDisk.getDeviceKey() : -1;
   }

   /**
    * Requires vddkDisk to be set. With a snapshot, change tracking must be enabled in its config
    * and the snapshot's hardware is searched; with none, the live VM configuration is used. When
    * prepareDeltaOnly is set it issues one changed-area query and returns null; otherwise it pages
    * through all changes and returns a VddkDeltaFile holding them. SneakyThrows lets the checked
    * VDDK exceptions escape without a throws clause.
    */
   @SneakyThrows
   private VddkDeltaFile createDeltaSpec(VirtualMachineSnapshot sp, String deltaId, String fullId, String deltaFlag, boolean prepareDeltaOnly) {
      VirtualMachine vm = owner.getEntity();
      VirtualDevice[] devices = null;
      if (sp != null) {
         if (!sp.getConfig().getChangeTrackingEnabled()) {
            throw new VddkException("Change tracking option is not enabled (VDDK)");
         }
         devices = sp.getConfig().getHardware().getDevice();
      } else {
         devices = vm.getConfig().getHardware().getDevice();
      }
      long capacity = 0;
      VirtualDeviceBackingInfo backing = null;
      if (devices != null) {
         // Capacity is converted from KB to bytes; for example, 10485760 KB becomes 10737418240
         // bytes. If no disk has vddkDisk's key, capacity stays 0 and backing stays null.
         for (VirtualDevice device: devices) {
            if (device instanceof VirtualDisk) {
               if (vddkDisk.getDeviceKey() == device.getKey()) {
                  capacity = ((VirtualDisk) device).getCapacityInKB() * 1024;
                  backing = device.getBacking();
                  break;
               }
            }
         }
      }
      // A null backing, or a backing kind without a change id, makes getChangeId2 throw here.
      String changeId = getChangeId2(backing);
      // Only the full run needs a change id; the prepare run tolerates null.
      if (!prepareDeltaOnly && changeId == null) {
         throw new VddkFailureException("Fail to generate delta info (VDDK)");
      }
      long offset = 0;
      DiskChangeInfo diffInfo = null;
      ArrayList diffInfoList = new ArrayList();
      VddkDeltaHandle context = null;
      try {
         // The handle receives the base name extended with fullId and deltaFlag, plus the bare
         // base name.
         context = new VddkDeltaHandle(getContext(), vddkDisk.withSuffixes(fullId, deltaFlag), vddkDisk.withSuffixes(null, null), this, deltaId, changeId);
         do {
            // Each query starts at offset and uses the handle's change id rather than the local
            // changeId variable.
            diffInfo = vm.queryChangedDiskAreas(sp, getDiskKey(), offset, context.getChangeId());
            diffInfoList.add(diffInfo);
            if(prepareDeltaOnly) {
               // don't care the stored chunks as it will not put it in vddk delta handler
               break;
            }
            // For example, an answer starting at 0 with length 4294967296 moves offset to
            // 4294967296; the loop ends once offset reaches capacity.
            offset = diffInfo.getStartOffset() + diffInfo.getLength();
            // keep looking at changes till the end of disk
         }
         while (offset < capacity);
      } catch (Exception ex) {
         // Any failure while building the handle or querying is wrapped with the same message used
         // for a missing change id.
         throw new VddkFailureException("Fail to generate delta info (VDDK)", ex);
      }
      if (!prepareDeltaOnly) {
         // The collected areas are attached only on the full run.
         context.setChangedAreas(diffInfoList);
      }
      if(!prepareDeltaOnly) {
         return VddkDeltaFile.create(getContext(), context, null, owner.getOid(), getName(), this);
      } else {
         return null;
      }
   }

   public VddkDeltaFile createVddkSpec(String deltaId, String fullId, String deltaFlag) {
      if (!isFloppy()) {
         getContext().getSession().logDebug("VmDriveConfig.createVddkSpec() : " + getPath() + "" + deltaId);
         // If the VM has no current snapshot, sp is null and createDeltaSpec reads the live
         // configuration without checking change tracking.
         VirtualMachineSnapshot sp = owner.getEntity().getCurrentSnapShot();
         return createDeltaSpec(sp, deltaId, fullId, deltaFlag, false);
      }
      // no need to vddk handle
      return null;
   }

   @SneakyThrows
   public boolean prepareDelta() {
      if (!isFloppy()) {
         // Unlike createVddkSpec, this first checks that a complete VDDK entry exists and throws
         // otherwise.
         if (vddkDisk == null || !vddkDisk.isComplete()) {
            throw new VddkException("VDDK not support (VM virtual device)");
         }
         VirtualMachineSnapshot sp = owner.getEntity().getCurrentSnapShot();
         createDeltaSpec(sp, null, null, null, true);
         return true;
      }
      // no need to vddk handle
      return false;
   }

   /**
    * Only the five backing kinds below carry a change id. Null, flat version 1, sparse version 1
    * or any other backing throws.
    */
   @SneakyThrows
   private String getChangeId2(VirtualDeviceBackingInfo backing) {
      String changeId = null;
      if (backing instanceof VirtualDiskFlatVer2BackingInfo) {
         changeId = ((VirtualDiskFlatVer2BackingInfo) backing).getChangeId();
      } else if (backing instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
         changeId = ((VirtualDiskRawDiskMappingVer1BackingInfo) backing).getChangeId();
      } else if (backing instanceof VirtualDiskRawDiskVer2BackingInfo) {
         changeId = ((VirtualDiskRawDiskVer2BackingInfo) backing).getChangeId();
      } else if (backing instanceof VirtualDiskSeSparseBackingInfo) {
         changeId = ((VirtualDiskSeSparseBackingInfo) backing).getChangeId();
      } else if (backing instanceof VirtualDiskSparseVer2BackingInfo) {
         changeId = ((VirtualDiskSparseVer2BackingInfo) backing).getChangeId();
      } else {
         throw new VddkException("VDDK not support (VM virtual device)");
      }
      return changeId;
   }

   /**
    * Flags are checked in priority order thin, eagerly scrubbed, sparse, and a null flag counts as
    * false. For example, thin false with eager scrub true gives eagerZeroedThick, and all false
    * gives preallocated.
    */
   private String resolveDiskType(Boolean thinProvisioned, Boolean eagerScrub, Boolean sparse) {
      String backType = null;
      if (thinProvisioned != null && thinProvisioned) {
         backType = VirtualDiskType.thin.toString();
      } else if (eagerScrub != null && eagerScrub) {
         backType = VirtualDiskType.eagerZeroedThick.toString();
      } else if (sparse != null && sparse) {
         backType = VirtualDiskType.seSparse.toString();
      } else {
         backType = VirtualDiskType.preallocated.toString();
      }
      return backType;
   }

   /**
    * Flat version 1 always maps to preallocated and both sparse versions map to seSparse. Other
    * backings give null, which leaves a VmdkDiskEntry incomplete.
    */
   public String getDiskTypeFromBacking(VirtualDeviceBackingInfo backing) {
      String diskType = null;
      if (backing instanceof VirtualDiskFlatVer1BackingInfo) {
         diskType = resolveDiskType(false, false, false);
      } else if (backing instanceof VirtualDiskFlatVer2BackingInfo) {
         diskType = resolveDiskType(((VirtualDiskFlatVer2BackingInfo) backing).getThinProvisioned(), ((VirtualDiskFlatVer2BackingInfo) backing).getEagerlyScrub(), false);
      } else if (backing instanceof VirtualDiskSparseVer1BackingInfo) {
         diskType = resolveDiskType(false, false, true);
      } else if (backing instanceof VirtualDiskSparseVer2BackingInfo) {
         diskType = resolveDiskType(false, false, true);
      } else {
         diskType = null;
      }
      return diskType;
   }

   /**
    * Both LSI Logic controller kinds map to lsiLogic; any other device, or null, gives null.
    */
   private String getAdapterType(VirtualDevice device) {
      String adapterType = null;
      if (device instanceof VirtualIDEController) {
         adapterType = VirtualDiskAdapterType.ide.toString();
      } else if (device instanceof VirtualBusLogicController) {
         adapterType = VirtualDiskAdapterType.busLogic.toString();
      } else if (device instanceof VirtualLsiLogicController || device instanceof VirtualLsiLogicSASController) {
         adapterType = VirtualDiskAdapterType.lsiLogic.toString();
      }
      return adapterType;
   }
}
