/*
 * Encodes a VirtualMachineRelocateSpec to a DataOutput and decodes it from a DataInput, keeping
 * the result in relocateSpec. Each spec and each disk locator starts with a presence flag, so a
 * null one takes up only that flag. Disks follow as a count and then one locator each. A locator's
 * backing info is handed to a fresh ConfigSpecData built with no config spec, and on reading that
 * helper is kept in children.
 */
package com.ixdaria.obc;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineRelocateSpec;
import com.vmware.vim25.VirtualMachineRelocateSpecDiskLocator;

import java.io.DataInput;
import java.io.DataOutput;

public class RelocateSpecData extends ConfigEntry implements StreamSerializable {
   /**
    * Set by the constructor or replaced by read; read leaves it null when the stream held no spec.
    */
   private VirtualMachineRelocateSpec relocateSpec = null;

   public RelocateSpecData(ConnectionContext context, VirtualMachineRelocateSpec spec) {
      super(context);
      this.relocateSpec = spec;
   }

   public VirtualMachineRelocateSpec getRelocateSpec() {
      return relocateSpec;
   }

   @Override
   public void write(DataOutput output) {
      writeRelocateSpec(output, relocateSpec);
   }

   public void read(DataInput input) {
      relocateSpec = readRelocateSpec(input, null);
   }

   /**
    * The field order here is the stream layout: datastore, disk move type, disk count and
    * locators, host, pool, transform. readRelocateSpec must consume them in exactly this order.
    */
   private void writeRelocateSpec(DataOutput output, VirtualMachineRelocateSpec vmrSpec) {
      if (!writePresent(output, vmrSpec))
         return;

      writeValue(output, vmrSpec.getDatastore());
      writeValue(output, vmrSpec.getDiskMoveType());
      VirtualMachineRelocateSpecDiskLocator[] vmrdl = vmrSpec.getDisk();
      // A null disk array is written as a count of zero, the same as an empty array.
      if (vmrdl == null)
         writeCount(output, 0);
      else {
         writeCount(output, vmrdl.length);
         for (VirtualMachineRelocateSpecDiskLocator loc : vmrdl) {
            writeDiskLocator(output, loc);
         }
      }
      writeValue(output, vmrSpec.getHost());
      writeValue(output, vmrSpec.getPool());
      writeValue(output, vmrSpec.getTransform());
   }

   /**
    * Builds a new spec rather than filling the one passed in, and returns null when the presence
    * flag says none was written.
    */
   private VirtualMachineRelocateSpec readRelocateSpec(DataInput input, VirtualMachineRelocateSpec spec) {
      if (!readPresent(input))
         return null;

      VirtualMachineRelocateSpec vmrSpec = new VirtualMachineRelocateSpec();
      vmrSpec.setDatastore(readValue(input, (ManagedObjectReference) null));
      vmrSpec.setDiskMoveType(readValue(input, (String) null));
      vmrSpec.setDisk(null);
      int diskLocSize = readCount(input);
      // With a count of zero setDisk stays null, so an empty disk array written earlier reads back
      // as null rather than as an empty array.
      if (diskLocSize > 0) {
         VirtualMachineRelocateSpecDiskLocator[] vmrdl = new VirtualMachineRelocateSpecDiskLocator[diskLocSize];
         for (int i = 0; i < diskLocSize; i++) {
            vmrdl[i] = readDiskLocator(input, null);
         }
         vmrSpec.setDisk(vmrdl);
      }
      vmrSpec.setHost(readValue(input, (ManagedObjectReference) null));
      vmrSpec.setPool(readValue(input, (ManagedObjectReference) null));
      // The transform comes back as an ordinal into TRANSFORMATIONS; a negative ordinal means no
      // transform was stored.
      int ord = readOrdinal(input);
      vmrSpec.setTransform(ord < 0 ? null : TRANSFORMATIONS[ord]);
      return vmrSpec;
   }

   private void writeDiskLocator(DataOutput output, VirtualMachineRelocateSpecDiskLocator loc) {
      // A null locator writes only its flag, which readDiskLocator turns back into a null array
      // slot.
      if (!writePresent(output, loc))
         return;
      writeValue(output, loc.getDatastore());
      writeValue(output, loc.getDiskMoveType());
      writeValue(output, loc.getDiskId());
      VirtualDeviceBackingInfo backing = loc.getDiskBackingInfo();
      writeBackingInfo(output, backing);
   }

   private VirtualMachineRelocateSpecDiskLocator readDiskLocator(DataInput input, VirtualMachineRelocateSpecDiskLocator loc) {
      if (!readPresent(input))
         return null;

      VirtualMachineRelocateSpecDiskLocator vmrdl = new VirtualMachineRelocateSpecDiskLocator();
      vmrdl.setDatastore(readValue(input, (ManagedObjectReference) null));
      vmrdl.setDiskMoveType(readValue(input, (String) null));
      vmrdl.setDiskId(readValue(input, 0));
      VirtualDeviceBackingInfo backing = readBackingInfo(input, null);
      vmrdl.setDiskBackingInfo(backing);
      return vmrdl;
   }

   private void writeBackingInfo(DataOutput output, VirtualDeviceBackingInfo backing) {
      // Only the backing-info encoding of ConfigSpecData is used here, so it is built with no
      // config spec.
      new ConfigSpecData(getContext(), (VirtualMachineConfigSpec) null).writeBackingInfo(output, backing);
   }

   private VirtualDeviceBackingInfo readBackingInfo(DataInput input, VirtualDeviceBackingInfo backing) {
      ConfigSpecData vmBatch = new ConfigSpecData(getContext(), (VirtualMachineConfigSpec) null);
      VirtualDeviceBackingInfo retval = vmBatch.readBackingInfo(input);
      // Unlike writing, reading keeps the helper instance in children.
      children.add(vmBatch);
      return retval;
   }

}
