/*
 * Represents one vCenter virtual machine or template as a stored inventory entry, and uses that
 * entry to list its disks and files and to register and place the machine again on restore.
 * serialize refreshes the version, template flag, .vmx datastore path and the pool, host and
 * datacenter links from the live machine before writing them, and deserialize reads them back in
 * the same order. From a live VirtualMachine, DiskScanner supplies the folders and files that
 * become FileRestoreItem objects, and disk devices become VirtualDisk2 objects. On restore, moveTo
 * can retarget the links and path, isValid registers the .vmx into a folder or vApp, and
 * applyChanges moves and renames the machine. Many members read the vm field, which only the live
 * constructor, applyChanges or a successful registration sets.
 */
package com.ixdaria.vmbackup;

import com.ixdaria.backup.ObjectType;
import com.ixdaria.afc.util.StringSplitter;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer1BackingInfo;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualDiskMode;
import com.vmware.vim25.VirtualDiskRawDiskMappingVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer2BackingInfo;
import com.vmware.vim25.VirtualFloppy;
import com.vmware.vim25.VirtualMachineConnectionState;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualApp;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.util.MorUtil;

import java.io.BufferedReader;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.SortedSet;

public class VmSource extends ManagedEntityConfig
{
  /**
   * The kind returned by getEntityType, shared by every instance.
   */
  private static final EntityType entityType = EntityType.VirtualMachine;
  /**
   * Hardware version string from the machine's config, returned by getDescription and checked by
   * moveTo against the target host's config options.
   */
  private String version;
  private boolean template;
  /**
   * Datastore path of the .vmx file. It is written through toInventoryPath and read back through
   * toStoredPath, and it serves as the identity key in matchEntity, findEntity and registration.
   */
  private String vmxPath;
  /**
   * Links rebuilt from the live machine in serialize; deserialize adds each one to the inherited
   * links list and moveTo replaces them.
   */
  private EntityLink datacenterRef;
  private EntityLink poolRef;
  private EntityLink hostRef;
  /**
   * Written in serialize and passed as the accept flag to both the disk scan and the file scan.
   */
  private boolean includeDisks = true;
  /**
   * Set by scanFiles: true when the scanner reported at least one known file.
   */
  private boolean hasChildren = false;
  /**
   * Copied from the scanner's partial-scan flag on each file scan.
   */
  private boolean partial = false;
  /**
   * Live machine; stays null for entries built from stored data until applyChanges or a
   * registration assigns it.
   */
  private VirtualMachine vm;
  /**
   * Result of the last file scan, reused by getCachedFiles unless a fresh scan is requested.
   */
  private ArrayList cachedFiles;
  /**
   * Cached result of hasUniqueId; checkUnique reuses only a true value.
   */
  private boolean unique = false;

  /**
   * markSynced clears this and sets synced; setDirty is the only other writer.
   */
  private boolean dirty = false;
  private boolean synced = false;

  // Lines appended to a rewritten .vmx file when it does not contain them yet
  private static final String[] extraConfigLines = { "answer.msg.uuid.altered=\"I copied it\"" };

  /**
   * Builds an entry from a stored record; vm stays null, so getSyncMode defers to the base class.
   */
  VmSource(VCenterInventory context, short classVer, int dataSize, int crc, String key, byte[] buffer)
  {
    super(context, classVer, dataSize, crc, key, buffer);
  }

  /**
   * Starts from the INIT_DATA buffer under key "<INIT>", then assigns vm before initialize(source)
   * runs, so anything initialization reads from vm sees the live machine.
   */
  private VmSource(VCenterInventory context, VirtualMachine vm, ConfigSource source)
  {
    this(context, (short) 0, 0, 0, "<INIT>", INIT_DATA);
    this.vm = vm;
    initialize(source);
  }

  public static VmSource create(VCenterInventory context, VirtualMachine vm, ConfigSource source)
  {
    // A null context or machine yields null rather than an exception.
    if (context != null && vm != null)
    {
      return new VmSource(context, vm, source);
    }
    return null;
  }

  @Override
  public EntityType getEntityType()
  {
    return entityType;
  }

  @Override
  public String getEntityName()
  {
    // Decided by the template flag, which serialize takes from the live config and deserialize
    // restores.
    if (isTemplate2())
    {
      return ObjectType.VmTemplate.toString();
    }
    return ObjectType.Vm.toString();
  }

  @Override
  public String getMoType()
  {
    return "VirtualMachine";
  }

  @Override
  public VirtualMachine getManagedObject()
  {
    return vm;
  }

  @Override
  public VirtualMachine getManagedEntity()
  {
    return getManagedObject();
  }

  @Override
  public ManagedEntity matchEntity(ManagedEntity entity)
  {
    // Matching uses the .vmx path alone, so a machine renamed in vCenter still matches while one
    // at another path does not.
    if (entity != null && entity instanceof VirtualMachine)
    {
      VirtualMachine vm2 = (VirtualMachine) entity;
      if (vm2.getConfig().getFiles().getVmPathName().equals(this.vmxPath))
      {
        return entity;
      }
    }
    return null;
  }

  @Override
  public ManagedEntity findEntity()
  {
    VirtualMachine vm = null;
    try
    {
      // Searches by datastore path inside the linked datacenter; any failure, including a link
      // that does not resolve to a Datacenter, gives null.
      Datacenter dc = (Datacenter) datacenterRef.getEntity();
      vm = getServiceInstance().getSearchIndex().findByDatastorePath(dc, vmxPath);
    }
    catch (Exception e)
    {
      vm = null;
    }
    return vm;
  }

  @Override
  public boolean matchesEntity(ManagedEntity entity)
  {
    if (entity instanceof VirtualMachine)
    {
      try
      {
        // Builds a temporary entry for the candidate under this entry's name and compares it
        // through equals, which compares checksums only; any exception counts as no match.
        ConfigSource config = ConfigSource.create();
        config.setName(getName2());
        return equals(VmSource.create(getContext(), (VirtualMachine) entity, config));
      }
      catch (Exception e)
      {
        return false;
      }
    }
    return false;
  }

  @Override
  public ArrayList listEntities(boolean acquire)
  {
    // One attempt with no retries, using includeDisks as the accept flag.
    return listDisksWithRetry(acquire, includeDisks, 0);
  }

  @Override
  public boolean isValid()
  {
    // Performs the registration: the host must resolve to a HostSystem, then a pool that belongs
    // to a vApp leads to vApp registration, otherwise the folder is used. Any exception is logged
    // as a create error and gives false.
    ManagedEntity folder = getResolvedEntity();
    ManagedEntity pool = poolRef.getEntity();
    ManagedEntity host = hostRef.getEntity();
    VirtualApp vapp = null;
    if (pool != null)
    {
      vapp = getContext().getVirtualApp(pool);
    }
    try
    {
      if (host == null || !(host instanceof HostSystem))
      {
        return false;
      }
      if (vapp != null)
      {
        return registerInApp(vapp, (ResourcePool) pool, (HostSystem) host);
      }
      else
      {
        // When the folder link is missing, recoverFolder runs and the folder is resolved again
        // before the type check.
        if (entityRef.isMissing())
        {
          entityRef.recoverFolder();
          folder = getResolvedEntity();
        }
        if (folder == null || !(folder instanceof Folder))
        {
          return false;
        }
        return registerInFolder((Folder) folder, (ResourcePool) pool, (HostSystem) host);
      }
    }
    catch (Exception e)
    {
      logCreateError(e, "");
      return false;
    }
  }

  /**
   * Adopts the given machine; with validate it moves it into the vApp or linked folder, then into
   * the linked pool, then renames it if needed. A failed folder move or rename task logs the task
   * fault and returns false; every other path returns true.
   */
  public boolean applyChanges(VirtualMachine vm, boolean validate, boolean saveState)
  {
    if (vm == null)
    {
      return false;
    }
    this.vm = vm;
    try
    {
      if (validate)
      {
        try
        {
          Task task;
          ManagedEntity folder = getResolvedEntity();
          ManagedEntity pool = poolRef.getEntity();
          VirtualApp vapp = null;
          if (pool != null)
          {
            vapp = getContext().getVirtualApp(pool);
          }
          if (vapp != null)
          {
            vapp.moveIntoResourcePool(new ManagedEntity[] { this.vm });
          }
          else
          {
            if (entityRef.isMissing())
            {
              entityRef.recoverFolder();
              folder = getResolvedEntity();
            }
            if (folder != null && folder instanceof Folder)
            {
              task = ((Folder) folder).moveIntoFolder_Task(new ManagedEntity[] { this.vm });
              if (!getContext().waitForTaskSuccess(task))
              {
                logConfigFault(task.getTaskInfo().error.fault, "");
                return false;
              }
            }
          }
          // Runs after the vApp or folder step whenever the linked pool is a ResourcePool.
          if (pool != null && pool instanceof ResourcePool)
          {
            ((ResourcePool) pool).moveIntoResourcePool(new ManagedEntity[] { this.vm });
          }
          // Renames only when the stored display name differs from the name the context reports
          // for the machine.
          if (!getDisplayName().equals(getContext().getEntityName(this.vm)))
          {
            task = this.vm.rename_Task(getDisplayName());
            if (!getContext().waitForTaskSuccess(task))
            {
              logConfigFault(task.getTaskInfo().error.fault, "");
              return false;
            }
          }
        }
        catch (Exception e)
        {
        }
      }
      // The result of the base isInSync call is not used here.
      if (saveState)
      {
        super.isInSync();
      }
      return true;
    }
    catch (Exception e)
    {
      logConfigError(e, "");
      return true;
    }
  }

  @Override
  public boolean isSelected()
  {
    return false;
  }

  public boolean isPoweredOn()
  {
    // True only when a live, connected machine is powered on, since getSyncMode yields PowerOn in
    // no other case.
    return getSyncMode() == DiskType.PowerOn;
  }

  @Override
  public boolean shouldSave()
  {
    // Reads vm without a null check, so it needs a live machine.
    return vm.getRuntime().getConnectionState() == VirtualMachineConnectionState.connected;
  }

  @Override
  public DiskType getSyncMode()
  {
    // A connected machine maps by power state, any other machine by connection state, and without
    // a live machine the base class decides. For example, connected and suspended gives Suspended,
    // while disconnected gives Disconnected whatever the power state.
    DiskType mode;

    if (vm != null)
    {
      VirtualMachineConnectionState connection = vm.getRuntime().getConnectionState();
      if (connection == VirtualMachineConnectionState.connected)
      {
        VirtualMachinePowerState state = vm.getRuntime().getPowerState();
        if (state == VirtualMachinePowerState.poweredOn)
        {
          mode = DiskType.PowerOn;
        }
        else if (state == VirtualMachinePowerState.poweredOff)
        {
          mode = DiskType.PowerOff;
        }
        else if (state == VirtualMachinePowerState.suspended)
        {
          mode = DiskType.Suspended;
        }
        else
        {
          mode = DiskType.Connected;
        }
      }
      else if (connection == VirtualMachineConnectionState.disconnected)
      {
        mode = DiskType.Disconnected;
      }
      else if (connection == VirtualMachineConnectionState.orphaned)
      {
        mode = DiskType.Orphaned;
      }
      else if (connection == VirtualMachineConnectionState.inaccessible)
      {
        mode = DiskType.InAccessible;
      }
      else if (connection == VirtualMachineConnectionState.invalid)
      {
        mode = DiskType.InValid;
      }
      else
      {
        mode = DiskType.Unknown;
      }
    }
    else
    {
      mode = super.getSyncMode();
    }
    return mode;
  }

  @Override
  public void serialize(DataOutput output)
  {
    // Each field is refreshed from vm and then written, so the in-memory entry matches the record.
    // The write order must stay identical to the read order in deserialize.
    super.serialize(output);
    version = vm.getConfig().getVersion();
    writeString(output, version);
    template = vm.getConfig().isTemplate();
    writeBoolean(output, template);
    writeBoolean(output, includeDisks);
    vmxPath = vm.getConfig().getFiles().getVmPathName();
    writeString(output, getContext().toInventoryPath(vmxPath));
    poolRef = new EntityLink(getContext(), vm.getResourcePool());
    poolRef.writeState(output);
    hostRef = new EntityLink(getContext(), vm.getRuntime().getHost());
    hostRef.writeState(output);
    datacenterRef = new EntityLink(getContext(), getContext().getDatacenter(vm));
    datacenterRef.writeState(output);
  }

  @Override
  public void deserialize(DataInput input)
  {
    super.deserialize(input);
    // Reads in exactly the order serialize writes; the links start unresolved and take their state
    // from the stream.
    version = readString(input, null);
    template = readBoolean(input, false);
    includeDisks = readBoolean(input, false);
    vmxPath = getContext().toStoredPath(readString(input, null));
    poolRef = new EntityLink(getContext(), (ManagedEntity) null);
    poolRef.readState(input);
    links.add(poolRef);
    hostRef = new EntityLink(getContext(), (ManagedEntity) null);
    hostRef.readState(input);
    links.add(hostRef);
    datacenterRef = new EntityLink(getContext(), (ManagedEntity) null);
    datacenterRef.readState(input);
    links.add(datacenterRef);
  }

  @Override
  protected String getLabel2()
  {
    // Prefers the machine id from getVmId when a live machine gives a non-empty one; otherwise the
    // base label is used.
    if (vm != null)
    {
      String vmid = getVmId();
      if (vmid != null && vmid.length() != 0)
      {
        return vmid;
      }
    }
    return super.getLabel2();
  }

  @Override
  protected void setInventoryPath(String path)
  {
    // A non-null path is replaced by the hidden VM path plus "/" and the label, so a label "abc"
    // gives getVmHiddenPath() + "/abc" whatever path was passed.
    if (path == null)
    {
      super.setInventoryPath(path);
    }
    else
    {
      super.setInventoryPath(VMHostVCenter.getVmHiddenPath() + "/" + getLabel2());
    }
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj == null)
    {
      return false;
    }
    if (!(obj instanceof VmSource))
    {
      return false;
    }
    VmSource other = (VmSource) obj;
    // Equality rests on the checksum alone: two entries with equal checksums are equal even if
    // their paths or machines differ.
    return this.checksum == other.checksum;
  }

  @Override
  public String getDescription()
  {
    return version;
  }

  @Override
  public boolean hasEntity()
  {
    boolean ok = super.hasEntity();
    // A non-template also needs an entity at the pool link's path followed by the display name; a
    // template passes on the base check alone.
    if (ok && !isTemplate2())
    {
      return getContext().findEntityByPath(poolRef.prefixPath(getDisplayName())) != null;
    }
    return ok;
  }

  public EntityLink getHostRef()
  {
    return hostRef;
  }

  public EntityLink getDatacenterRef()
  {
    return datacenterRef;
  }

  protected ArrayList scanFiles(boolean acquire, boolean accept) throws IOException
  {
    // Returns null without a live, connected machine and also when the scan finds nothing, so
    // callers cannot tell these cases apart.
    if (vm != null && shouldSave())
    {
      ArrayList list = new ArrayList();
      DiskScanner scanner = new DiskScanner(vmxPath, getContext().getConnection(), vm, getContext().getEventListener());
      ArrayList knownFiles = scanner.getKnownFiles();
      if (knownFiles != null && knownFiles.size() > 0)
      {
        hasChildren = true;
      }
      else
      {
        hasChildren = false;
      }
      if (accept)
      {
        // With accept, the scanner is given an empty known-file list instead of the one it
        // reported.
        scanner.setKnownFiles(new ArrayList(1));
      }
      else
      {
        scanner.setKnownFiles(knownFiles);
      }
      partial = scanner.isPartialScan();
      // Folders are listed before files. Without acquire each entry is null, so the list size
      // still counts the scanned items.
      for (BackupFolder folder : (SortedSet<BackupFolder>) scanner.getFolders())
      {
        FileRestoreItem item = null;
        if (acquire)
        {
          item = FileRestoreItem.create(getContext(), folder, null, getDatastoreName(), "", this, true);
        }
        list.add(item);
      }
      for (BackupFolder file : (SortedSet<BackupFolder>) scanner.getFiles())
      {
        FileRestoreItem item = null;
        if (acquire)
        {
          item = FileRestoreItem.create(getContext(), file, null, getDatastoreName(), "", this, false);
        }
        list.add(item);
      }
      if (list.size() > 0)
      {
        return list;
      }
      return null;
    }
    return null;
  }

  protected ArrayList scanDisks(boolean acquire, boolean accept)
  {
    // Only disks and floppies with file backing are counted. Raw mappings become RawDisc,
    // independent persistent or nonpersistent modes become IndependentDisc, and everything else,
    // including floppies whose mode stays "", becomes NormalDisc.
    if (vm != null && shouldSave())
    {
      ArrayList disks = new ArrayList();
      DiskScanner scanner = new DiskScanner(vmxPath, getContext().getConnection(), vm, getContext().getEventListener());
      VirtualDevice[] devices = vm.getConfig().getHardware().getDevice();
      for (int i = 0; devices != null && i < devices.length; i++)
      {
        if (devices[i] instanceof VirtualDisk || devices[i] instanceof VirtualFloppy)
        {
          VirtualDeviceBackingInfo backingInfo = devices[i].getBacking();
          if (backingInfo instanceof VirtualDeviceFileBackingInfo)
          {
            DiskType diskType = DiskType.NormalDisc;
            String mode = "";
            boolean raw = false;
            if (backingInfo instanceof VirtualDiskFlatVer1BackingInfo)
            {
              mode = ((VirtualDiskFlatVer1BackingInfo) backingInfo).getDiskMode();
            }
            else if (backingInfo instanceof VirtualDiskFlatVer2BackingInfo)
            {
              mode = ((VirtualDiskFlatVer2BackingInfo) backingInfo).getDiskMode();
            }
            else if (backingInfo instanceof VirtualDiskRawDiskMappingVer1BackingInfo)
            {
              mode = ((VirtualDiskRawDiskMappingVer1BackingInfo) backingInfo).getDiskMode();
              raw = true;
            }
            else if (backingInfo instanceof VirtualDiskSparseVer1BackingInfo)
            {
              mode = ((VirtualDiskSparseVer1BackingInfo) backingInfo).getDiskMode();
            }
            else if (backingInfo instanceof VirtualDiskSparseVer2BackingInfo)
            {
              mode = ((VirtualDiskSparseVer2BackingInfo) backingInfo).getDiskMode();
            }
            if (raw)
            {
              diskType = DiskType.RawDisc;
            }
            else if (mode.equals(VirtualDiskMode.independent_nonpersistent.toString()) || mode.equals(VirtualDiskMode.independent_persistent.toString()))
            {
              diskType = DiskType.IndependentDisc;
            }
            VirtualDisk2 disk = null;
            if (acquire)
            {
              // With acquire, the disk is placed in the scanner folder that holds its backing file
              // and named after the device label.
              DiskFileName name = new DiskFileName(((VirtualDeviceFileBackingInfo) backingInfo).getFileName());
              BackupFolder folder = scanner.findFolder(name);
              ConfigSource source = ConfigSource.create();
              source.setName(devices[i].getDeviceInfo().getLabel());
              disk = VirtualDisk2.create(getContext(), folder, source, this, diskType);
            }
            disks.add(disk);
          }
        }
      }
      if (disks.size() > 0)
      {
        return disks;
      }
      return null;
    }
    return null;
  }

  // Retries the scan until the given number of further attempts is used up
  protected ArrayList listFilesWithRetry(boolean acquire, boolean accept, int retries)
  {
    // Any return ends the loop, even a null one. With retries 2 up to three attempts run; after
    // the last failure an accessFail info entry is logged and null returned.
    for (;;)
    {
      try
      {
        return scanFiles(acquire, accept);
      }
      catch (Exception e)
      {
      }
      if (retries-- > 0)
      {
        continue;
      }
      getContext().logInfo("accessFail", getEntityId(), null, null, new String[] { "listAll" });
      return null;
    }
  }

  protected ArrayList listDisksWithRetry(boolean acquire, boolean accept, int retries)
  {
    // Same retry counting as the file listing, but the last exception is logged through
    // logListError.
    for (;;)
    {
      try
      {
        return scanDisks(acquire, accept);
      }
      catch (Exception e)
      {
        if (retries-- > 0)
        {
          continue;
        }
        logListError(e, "listDisks");
        return null;
      }
    }
  }

  public String getVmxPath()
  {
    return vmxPath;
  }

  public boolean isTemplate2()
  {
    return template;
  }

  public String getVmId()
  {
    if (vm != null)
    {
      // When the context gives no id, the machine is reloaded once and asked again; a failed
      // reload is reported and yields null.
      String id = getContext().getVmPath(vm);
      if (id == null || id.length() == 0)
      {
        try
        {
          vm.reload();
          id = getContext().getVmPath(vm);
        }
        catch (Exception e)
        {
          id = null;
          reportFault(e, "getID", "vm reload fail");
        }
      }
      return id;
    }
    return null;
  }

  @Override
  public boolean needsRefresh()
  {
    return true;
  }

  public ArrayList getCachedFiles(boolean getNew)
  {
    // A scan that returns null leaves the cache empty, so the next call scans again.
    if (cachedFiles == null || getNew)
    {
      cachedFiles = listFilesWithRetry(true, includeDisks, 0);
    }
    return cachedFiles;
  }

  public boolean isPartial()
  {
    return partial;
  }

  private HostSystem findHostOfDatastore(Datastore datastore)
  {
    try
    {
      // Only the first mounting host is used; a null or empty mount array, or any lookup failure,
      // gives null.
      DatastoreHostMount host[] = datastore.getHost();
      if (host == null || host[0] == null)
      {
        return null;
      }
      return (HostSystem) MorUtil.createExactManagedEntity(getServiceInstance().getServerConnection(), host[0].getKey());
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Each destination check that fails returns null and leaves the entry unchanged. Once all pass,
   * the links, .vmx path and display name are replaced and the inventory path is returned. For
   * example, folder location "dc/vm" and destination "web01" give "dc/vm/web01", while an empty
   * location gives "web01".
   */
  public String moveTo(String destination, ManagedEntity folderDest, ManagedEntity poolDest, ManagedEntity storeDest)
  {
    String newPath = null;
    VCenterInventory context = getContext();
    ResourcePool rp = null;
    HostSystem hs = null;
    Datacenter dc;
    Datastore store;
    Folder folder;
    try
    {
      // A datacenter stands for its VM folder; any other type ends the move.
      if (folderDest instanceof Datacenter)
      {
        folder = ((Datacenter) folderDest).getVmFolder();
      }
      else if (folderDest instanceof Folder)
      {
        folder = (Folder) folderDest;
      }
      else
      {
        return newPath;
      }
      // Templates need no resource pool, so rp stays null for them.
      if (!isTemplate2())
      {
        if (poolDest instanceof ResourcePool)
        {
          rp = (ResourcePool) poolDest;
        }
        else
        {
          return newPath;
        }
      }
      if (storeDest instanceof Datastore)
      {
        store = (Datastore) storeDest;
      }
      else
      {
        return newPath;
      }
      dc = context.getDatacenter(store);
      if (dc == null)
      {
        return newPath;
      }
      hs = findHostOfDatastore(store);
      if (hs == null)
      {
        return newPath;
      }
    }
    catch (Exception e)
    {
      return newPath;
    }
    // Refuses the move when the stored hardware version is not among the config options of the
    // host's compute resource.
    if (!context.isConfigOptionAvailable(version, context.getComputeResource(hs), hs))
    {
      return newPath;
    }
    links.remove(datacenterRef);
    datacenterRef = new EntityLink(context, dc);
    links.remove(entityRef);
    entityRef = new EntityLink(context, folder);
    String dest = context.getInventoryLocation(folder);
    links.remove(hostRef);
    hostRef = new EntityLink(context, hs);
    if (rp != null && !isTemplate2())
    {
      links.remove(poolRef);
      poolRef = new EntityLink(context, rp);
      // When the target pool is a vApp, the returned path uses the vApp's location instead of the
      // folder's.
      if (context.getVirtualApp(poolDest) != null)
      {
        dest = context.getInventoryLocation(rp);
      }
    }
    // Keeps the file name from the last separator on; with separator "/" and path "[ds]
    // old/app.vmx", "/app.vmx" is appended to the destination directory path on the new store.
    vmxPath = context.getConnection().getDatastoreVmPath(destination, store) + vmxPath.substring(vmxPath.lastIndexOf(context.getPathSeparator()));
    setDisplayName(destination);
    if (dest.length() > 0)
    {
      dest += "/";
    }
    dest += destination;
    newPath = dest;
    return newPath;
  }

  @Override
  public ArrayList listSubItems()
  {
    ArrayList list = new ArrayList();
    // The cache is filled with acquire true, so entries are items rather than null placeholders;
    // only VM config files are kept.
    ArrayList files = getCachedFiles(false);
    for (int i = 0; files != null && i < files.size(); i++)
    {
      FileRestoreItem item = (FileRestoreItem) files.get(i);
      if (ItemType.VmConfigFile == item.getFileType())
      {
        list.add(item);
      }
    }
    if (list.size() > 0)
    {
      return list;
    }
    return null;
  }

  private boolean registerInFolder(Folder folder, ResourcePool pool, HostSystem host)
  {
    // On success the new machine is taken from the task result and becomes vm.
    Task task = folder.registerVM_Task(vmxPath, getDisplayName(), template, pool, host);
    if (!getContext().waitForTaskSuccess(task))
    {
      logCreateFault(task.getTaskInfo().error.fault, "");
      return false;
    }
    ManagedObjectReference ref = (ManagedObjectReference) task.getTaskInfo().getResult();
    vm = (VirtualMachine) MorUtil.createExactManagedEntity(getServiceInstance().getServerConnection(), ref);
    return true;
  }

  private boolean registerInApp(VirtualApp vapp, ResourcePool pool, HostSystem host)
  {
    if (template)
    {
      return false; // templates are not registered into a vApp
    }
    // vApp registration takes no pool, so the machine is moved into the pool afterwards.
    Task task = vapp.registerChildVM_Task(vmxPath, getDisplayName(), host);
    if (!getContext().waitForTaskSuccess(task))
    {
      logCreateFault(task.getTaskInfo().error.fault, "");
      return false;
    }
    ManagedObjectReference ref = (ManagedObjectReference) task.getTaskInfo().getResult();
    vm = (VirtualMachine) MorUtil.createExactManagedEntity(getServiceInstance().getServerConnection(), ref);
    if (pool != null)
    {
      pool.moveIntoResourcePool(new ManagedEntity[] { vm });
    }
    return true;
  }

  public boolean isConfigFile(String path)
  {
    // Case-sensitive suffix check.
    return path.endsWith(".vmx") || path.endsWith(".vmsd") || path.endsWith(".vmxf") || path.endsWith(".vmtx");
  }

  /**
   * Copies the file at path to name line by line. src and dst are parallel lists: in a ".fileName
   * =" line the first src entry found is replaced by the dst entry at the same index, first
   * occurrence only. Returns false on any exception inside the copy; closing the streams can still
   * throw IOException.
   */
  public boolean rewriteConfig(String path, String name, ArrayList src, ArrayList dst) throws IOException
  {
    boolean rewritten = false;
    DataInputStream input = null;
    PrintWriter output = null;
    try
    {
      ArrayList added = new ArrayList();
      // Only .vmx files get the extra lines appended.
      if (path.endsWith(".vmx") && extraConfigLines != null)
      {
        for (String line : extraConfigLines)
        {
          added.add(line);
        }
      }
      input = new DataInputStream(new FileInputStream(path));
      output = new PrintWriter(new FileWriter(name));
      BufferedReader reader = new BufferedReader(new InputStreamReader(input));
      String line = null;
      while ((line = reader.readLine()) != null)
      {
        if (line.contains(".fileName ="))
        {
          for (int j = 0; j < src.size(); j++)
          {
            String srcName = (String) src.get(j);
            if (line.contains(srcName))
            {
              String dstName = (String) dst.get(j);
              line = StringSplitter.replace(line, srcName, dstName, 1);
              break;
            }
          }
          // The value keeps everything after the first quote, including the closing quote: for a
          // value " "/vmfs/volumes/x/a.vmdk"" it is "/vmfs/volumes/x/a.vmdk"" with the trailing
          // quote. Such paths go through toRemotePath and then toLocalPath; failures keep the line
          // as it was.
          String rhs = line.substring(line.indexOf(".fileName =") + ".fileName =".length());
          try
          {
            String localPath = rhs.substring(rhs.indexOf("\"") + 1);
            if (localPath.startsWith("/vmfs"))
            {
              String remotePath = getContext().getConnection().toRemotePath(localPath);
              line = StringSplitter.replace(line, localPath, getContext().getConnection().toLocalPath(remotePath), 1);
            }
          }
          catch (Exception e)
          {
          }
        }
        else
        {
          if (added.size() > 0)
          {
            // An extra line already present, matched exactly, is dropped from the list so it is
            // not written twice.
            added.remove(line);
          }
        }
        output.println(line);
      }
      if (added.size() > 0)
      {
        for (String extra : (ArrayList<String>) added)
        {
          output.println(extra);
        }
      }
      rewritten = true;
    }
    catch (Exception e)
    {
      rewritten = false;
    }
    finally
    {
      if (input != null)
      {
        input.close();
      }
      if (output != null)
      {
        output.close();
      }
    }
    return rewritten;
  }

  public String getDatastoreName()
  {
    String local = getContext().getConnection().toLocalPath(vmxPath);
    // The leading segment of the local .vmx path up to the first separator; without a separator,
    // substring throws.
    return local.substring(0, local.indexOf(getContext().getPathSeparator()));
  }

  public boolean checkUnique(boolean ignoreCache)
  {
    // Only a cached true is reused; a false result is always recomputed.
    if (unique && !ignoreCache)
    {
      return unique;
    }
    try
    {
      unique = hasUniqueId(vm);
    }
    catch (Exception e)
    {
      getContext().logFault(e, "fault", getContext().getInventoryLocation(vm), getContext().getEntityName(vm), new String[] { "isUnique", getClass().getName() });
      unique = false;
    }
    return unique;
  }

  /**
   * Unique means no other machine with a different .vmx path reports the same id from getVmPath;
   * machines sharing the path, including vm1 itself, are skipped. A null entity list or a logged
   * exception gives false.
   */
  private boolean hasUniqueId(VirtualMachine vm1)
  {
    String uuid = getContext().getVmPath(vm1);
    try
    {
      ManagedEntity entities[] = getContext().getConnection().getNavigator().searchManagedEntities("VirtualMachine");
      if (entities == null)
      {
        return false;
      }
      for (int i = 0; i < entities.length; i++)
      {
        VirtualMachine vm2 = (VirtualMachine) entities[i];
        if (!vm1.getConfig().getFiles().getVmPathName().equals(vm2.getConfig().getFiles().getVmPathName()))
        {
          if (uuid.equals(getContext().getVmPath(vm2)))
          {
            return false;
          }
        }
      }
      return true;
    }
    catch (Exception e)
    {
      getContext().logFault(e, "fault", getContext().getInventoryLocation(vm1), getContext().getEntityName(vm1), new String[] { "isUniqueVmID", getClass().getName(), uuid });
    }
    return false;
  }

  public boolean isDirty()
  {
    return dirty;
  }

  public void setDirty(boolean dirty)
  {
    this.dirty = dirty;
  }

  public boolean isSynced()
  {
    return synced;
  }

  public void markSynced(boolean create)
  {
    // Clears dirty and sets synced.
    setDirty(false);
    synced = true;
  }

  @Override
  public boolean checkEntity(ManagedEntity entity, boolean validate, boolean saveState)
  {
    // The entity must be a VirtualMachine, or the cast throws.
    return applyChanges((VirtualMachine) entity, validate, saveState);
  }
}
