/*
 * Holds what is needed to handle one virtual disk file through VDDK: its datastore path, device
 * key, capacity in KB, adapter type and disk type, plus a base name for derived file names. write
 * stores the path in expanded form, and read collapses and normalizes it again while reading the
 * fields in the same order. remapDiskPath can rewrite the path, and recreateDisk uses it to delete
 * and create the disk through VirtualDiskManager tasks.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.vmware.vddk.VddkException;
import com.vmware.vim25.FileBackedVirtualDiskSpec;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualDiskManager;
import lombok.SneakyThrows;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;

public class VmdkDiskEntry extends ConfigEntry implements StreamSerializable {
   private String baseName = null;
   private String diskPath = null;
   private int deviceKey = -1;
   private long capacityKb = 0;
   private String adapterType = null;
   private String diskType = null;

   public VmdkDiskEntry(ConnectionContext context, String baseName, String path, int key, long capacityKb, String adapterType, String diskType) {
      super(context);
      this.baseName = baseName;
      diskPath = path;
      deviceKey = key;
      this.capacityKb = capacityKb;
      this.adapterType = adapterType;
      this.diskType = diskType;

      if (this.baseName != null && this.baseName.endsWith(""))
         this.baseName = StringUtil.removeSuffix(this.baseName, "");
   }

   public boolean isComplete() {
      // VmDriveDisk.prepareDelta refuses to proceed unless capacity is positive and both type
      // strings are set.
      return capacityKb > 0 && adapterType != null && diskType != null;
   }

   public int getDeviceKey() {
      return deviceKey;
   }

   public String getDiskPath() {
      return diskPath;
   }

   public String getResolvedPath() {
      return getContext().expandPath(diskPath);
   }

   public String getConfigFilePath() {
      return ConnectionContext.getFilePath(getConfigFileName());
   }

   public String getConfigFileName() {
      return baseName + ".cfg";
   }

   public String withSuffixes(String p1, String p2) {
      // Each non-empty part is appended after a dot, in the order given; null or empty parts add
      // nothing.
      String name = baseName;

      if (p1 != null && !"".equals(p1))
         name += "." + p1;

      if (p2 != null && !"".equals(p2))
         name += "." + p2;
      
      return name + "";
   }
   
   @Override
   public void write(DataOutput output) {
      // Order must match read: path, device key, capacity, adapter type, disk type.
      writeValue(output, getContext().expandPath(diskPath));
      writeValue(output, deviceKey);
      writeValue(output, capacityKb);
      writeValue(output, adapterType);
      writeValue(output, diskType);
   }

   public void read(DataInput input) {
      // The stored expanded path is collapsed and normalized again for this context.
      diskPath = getContext().normalizePath(getContext().collapsePath(readValue(input, (String) null)));
      deviceKey = readValue(input, 0);
      capacityKb = readValue(input, 0L);
      adapterType = readValue(input, (String) null);
      diskType = readValue(input, (String) null);
   }

   public void remapDiskPath(String hostName, ArrayList p1, ArrayList p2) {
      // p1 holds patterns and p2 the replacement at the same index, so p2 needs at least as many
      // entries as p1. Only the first pattern found in the resolved path is applied, and only to
      // its first occurrence; with no match, diskPath is kept.
      String path = getResolvedPath();
      int i = 0;
      while (i < p1.size() ) {
         String pattern = (String) p1.get(i);
         if (path.contains(pattern)) {
            String target = (String) p2.get(i);
            if (!target.startsWith("")) {
               target = hostName + target;
            }
            String rename =  StringUtil.replace(path, pattern, target, 1);
            diskPath = getContext().collapsePath(rename);
            break;
         }
         i++;
      }
   }

   public boolean exists() {
      return existsOnDatastore(diskPath);
   }

   private boolean existsOnDatastore(String path) {
      try {
         // Any exception from the lookup counts as the path not existing.
         return getContext().getSession().exists(path);
      } catch (Exception e) {
      }
      return false;
   }

   /**
    * Deletes the disk if present, makes sure its parent folder exists and creates it again with
    * the stored adapter type, disk type and capacity. Each step runs only if the previous one
    * succeeded, and the result is false once a task or folder creation fails. Any exception is
    * rethrown as a VddkException carrying only its message.
    */
   @SneakyThrows
   public boolean recreateDisk(ManagedEntity entity) {
      boolean result = true;
      BackupSession session = getContext().getSession();
      try {
         Datacenter dc = getContext().getDatacenter(entity);
         VirtualDiskManager vdiskmgr = getServiceInstance().getVirtualDiskManager();
         // delete the disk
         if (exists()) {
            Task task;
            session.logInfo("Delete vmdk: " + diskPath);
            task = vdiskmgr.deleteVirtualDisk_Task(diskPath, dc);
            result = getContext().waitForTask(task);
         }
         if (result) {
            String folder = FileOps.getParent(diskPath);
            if (!existsOnDatastore(folder)) {
               result = session.createFolder(folder);
            }
         }
         if (result) {
            Task task;
            session.logInfo("Create vmdk: " + diskPath + " (" + diskType + ")");
            FileBackedVirtualDiskSpec spec = new FileBackedVirtualDiskSpec();
            spec.setAdapterType(adapterType);
            spec.setDiskType(diskType);
            spec.setCapacityKb(capacityKb);
            task = vdiskmgr.createVirtualDisk_Task(diskPath, dc, spec);
            result = getContext().waitForTask(task);
         }
      } catch (Exception e) {
         throw new VddkException(e.getMessage());
      }
      return result;
   }
}
