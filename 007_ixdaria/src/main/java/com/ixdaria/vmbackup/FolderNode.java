/*
 * Models one vCenter inventory folder as a backup configuration node. It records whether the
 * folder is the inventory root, which kind of folder it is, and whether hidden system folders are
 * shown. listEntities dispatches on the folder kind to a lister that walks the live folder's
 * children and wraps each recognised child in its own node type, so the inventory tree is built by
 * repeated listing. The root also gets a synthetic settings folder whose children are fixed
 * configuration nodes rather than managed objects. On restore, isValid creates the folder under
 * its resolved parent. serialize and deserialize persist the root flag, hidden flag and kind after
 * the base fields, in that order.
 */
package com.ixdaria.vmbackup;

import com.ixdaria.backup.ObjectType;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.DistributedVirtualPortgroup;
import com.vmware.vim25.mo.DistributedVirtualSwitch;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.StoragePod;
import com.vmware.vim25.mo.VirtualApp;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;

public class FolderNode
  extends ManagedEntityConfig
{
  /**
   * Shared by every instance, so getEntityType reports Folder whatever folderKind is.
   */
  private static final EntityType folderType = EntityType.Folder;
  /**
   * Set by the full constructor when the managed folder has no parent, or restored by deserialize;
   * a root node is read-only, never exported, and identified by its name alone.
   */
  private boolean root;
  /**
   * When true, getEntityName gives the kind-specific name even for a non-root folder; the
   * synthetic settings folder is created with it set.
   */
  private boolean showHidden = false;
  /**
   * Selects both the entity name and the lister used by listEntities; child folders inherit it
   * from their parent.
   */
  private FolderType folderKind;
  /**
   * Live managed folder; null for the synthetic settings folder, and not set by the package
   * constructor until isValid or attachFolder assigns it.
   */
  private Folder folder;
  
  // --- Constructors ---
  
  FolderNode(VCenterInventory context, short sequence, int checksum, int updateCount, 
    String identity, byte[] extent)
  {
    // Rebuilds a node from stored base fields only; the folder-specific fields keep their defaults
    // here and are filled by deserialize.
    super(context, sequence, checksum, updateCount, identity, extent);
  }
  
  private FolderNode(VCenterInventory context, Folder mo, ConfigSource source, 
    FolderType folderKind, boolean showHidden)
  {
    // Starts from placeholder base values (sequence 0, checksum 0, identity "<INIT>", empty
    // extent); initialize(source) runs last so any overridden method it reaches already sees the
    // fields set below.
    this(context, (short)0, 0, 0, "<INIT>", EMPTY_BYTES);
    
    this.folder = mo;
    // A folder with no parent is the inventory root; a null folder, as used for the settings
    // folder, is never root.
    if (this.folder != null && this.folder.getParent() == null)
      root = true;
    else
      root = false;
    this.showHidden = showHidden;
    this.folderKind = folderKind;
    
    initialize(source);
  }
  
  public static FolderNode create(VCenterInventory context, Folder mo, ConfigSource source, 
    FolderType folderKind, boolean showHidden)
  {
    // Returns null instead of throwing when context or kind is missing; a null mo is allowed and
    // yields a non-root node.
    if (context == null || folderKind == null)
      return null;
    return new FolderNode(context, mo, source, folderKind, showHidden);
  }

  @Override
  public EntityType getEntityType()
  {
    return folderType;
  }
  
  @Override
  public String getEntityName()
  {
    // Root and hidden-shown folders map their kind to a dedicated object type. An ordinary folder
    // only gets a special type when it is a VM folder: a non-root VmFolder child yields
    // GeneralVmFolder, while a non-root HostFolder child falls through to GeneralFolder.
    if (isRoot() || isShowHidden())
    {
      if (folderKind == FolderType.RootFolder)
        return ObjectType.RootFolder.toString();
      else if (folderKind == FolderType.HostFolder)
        return ObjectType.HostFolder.toString();
      else if (folderKind == FolderType.VmFolder)
        return ObjectType.VmFolder.toString();
      else if (folderKind == FolderType.NetworkFolder)
        return ObjectType.NetworkFolder.toString();
      else if (folderKind == FolderType.DatastoreFolder)
        return ObjectType.DatastoreFolder.toString();
      else if (folderKind == FolderType.SettingsFolder)
        return ObjectType.SettingsFolder.toString();
    }
    else
    {
      if (folderKind == FolderType.VmFolder)
        return ObjectType.GeneralVmFolder.toString();
    }
    // Also reached by a root or hidden-shown folder whose kind matches none of the six kinds
    // above.
    return ObjectType.GeneralFolder.toString();
  }
  
  @Override
  public String getMoType()
  {
    return "Folder";
  }
  
  @Override
  public Folder getManagedObject()
  {
    return folder;
  }

  @Override
  public Folder getManagedEntity()
  {
    return getManagedObject();
  }
  
  @Override
  public ManagedEntity matchEntity(ManagedEntity mo)
  {
    // Non-folder entities are rejected before the base matching runs.
    if (mo == null || !(mo instanceof Folder))
      return null;
    return super.matchEntity(mo);
  }
  
  @Override
  public ManagedEntity findEntity()
  {
    // The root has no parent to search under, so it is taken directly from the service instance.
    if (isRoot())
      return getServiceInstance().getRootFolder();
    return super.findEntity();
  }
  
  @Override
  public boolean matchesEntity(ManagedEntity mo)
  {
    if (!(mo instanceof Folder))
      return false;
    try
    {
      // Builds a temporary node for the candidate with this node's name, kind and hidden flag,
      // then compares with equals, which looks only at checksums; any exception while building
      // counts as no match.
      ConfigSource source = ConfigSource.create();
      source.setName(getName2());
      FolderNode config = create(getContext(), (Folder)mo, source, getFolderType(), isShowHidden());
      return (equals(config));
    }
    catch (Exception e)
    {
      return false;
    }
  }
  
  @Override
  public ArrayList listEntities(boolean flag)
  {
    // Each lister returns null rather than an empty list, and an unrecognised kind also yields
    // null.
    if (folderKind == FolderType.RootFolder)
      return listRootChildren(flag);
    else if (folderKind == FolderType.HostFolder)
      return listHostChildren(flag);
    else if (folderKind == FolderType.VmFolder)
      return listVmChildren(flag);
    else if (folderKind == FolderType.NetworkFolder)
      return listNetworkChildren(flag);
    else if (folderKind == FolderType.DatastoreFolder)
      return listDatastoreChildren(flag);
    else if (folderKind == FolderType.SettingsFolder)
      return listSettingChildren(flag);
    return null;
  }
  
  @Override
  public boolean isValid()
  {
    // On restore this creates a folder named after the display name under the resolved parent and
    // keeps it as this node's folder; a missing or non-folder parent, or a failed create, makes
    // the node invalid.
    ManagedEntity refEntity = getResolvedEntity();
    if (refEntity == null || !(refEntity instanceof Folder)) 
      return false;
    try 
    {
      folder = ((Folder)refEntity).createFolder(getDisplayName());
    }
    catch (Exception e)
    {
      logCreateError(e, "");
      // Cleared so the check below reports failure even if a folder was attached earlier.
      folder = null;
    }
    if (folder == null)
      return false;
    return true;
  }
  
  public boolean attachFolder(Folder folder, boolean adjust, boolean diff)
  {
    // A null folder is the only case reported as failure.
    if (folder == null)
      return false;
    
    this.folder = folder;
    
    try
    {
      // The base sync check runs only when diff is set, and its errors are just logged, so the
      // method still returns true.
      if (diff)
        super.isInSync();
    }
    catch (Exception ignore)
    {
      logConfigError(ignore, "");
    }
    return true;
  }
  
  @Override
  public boolean isSelected()
  {
    return false;
  }
  
  @Override
  public boolean isReadOnly()
  {
    // Only the root folder is read-only.
    return root;
  }

  @Override
  public void serialize(DataOutput out)
  {
    super.serialize(out);
    
    // Order must mirror deserialize: root, then showHidden, then the kind.
    writeBoolean(out, root);
    writeBoolean(out, showHidden);
    writeEnum(out, folderKind);
  }
  
  @Override
  public void deserialize(DataInput in)
  {
    super.deserialize(in);
    
    root = readBoolean(in, false);
    showHidden = readBoolean(in, false);
    // Reads the kind as a short code and maps it through FolderType.fromCode, matching the
    // writeEnum call in serialize.
    folderKind = FolderType.fromCode(readShort(in));
  }
  
  // --- <Object> implementation ---
  
  @Override
  public boolean equals(Object obj)
  {
    if (obj == null)
      return false;
    else if (!(obj instanceof FolderNode))
      return false;
    FolderNode config = (FolderNode)obj;
    // Identity is the checksum alone: two folder nodes with equal checksums are equal whatever
    // their names, kinds or folders.
    return (checksum == config.checksum);
  }
  
  @Override
  public boolean canExport()
  {
    // The root folder is never exported.
    if (isRoot())
      return false;
    return super.canExport();
  }
  
  @Override
  protected String computeEntityId()
  {
    String entityId = super.computeEntityId();
    // The root, or any folder for which the base yields no id, falls back to its name.
    if (isRoot() || entityId == null)
      return getName2();
    return entityId;
  }
  
  // --- public methods ---
  
  public FolderType getFolderType()
  {
    return folderKind;
  }
  
  public boolean isRoot()
  {
    return root;
  }
  
  public boolean isShowHidden()
  {
    return showHidden;
  }
  
  // --- private methods ---
  
  private ArrayList listRootChildren(boolean valid)
  {
    // Without a live folder there is nothing to walk.
    if (folder == null)
      return null;
    ArrayList items = new ArrayList();
    try
    {
      ManagedEntity[] entities = folder.getChildEntity();
      if (entities == null)
        return null;

      // Each child folder or datacenter adds one entry, and other child types are skipped. When
      // valid is false the entry is null, so the list still counts children without building
      // nodes.
      for (ManagedEntity mo : entities)
      {
        if (mo instanceof Folder)
        {
          FolderNode folderItem = null;
          if (valid)
            folderItem = create(getContext(), (Folder)mo, null, folderKind, false);
          items.add(folderItem);
        }
        else if (mo instanceof Datacenter)
        {
          DataCenterConfig dcItem = null;
          if (valid)
            dcItem = DataCenterConfig.create(getContext(), (Datacenter)mo, null);
          items.add(dcItem);
        }
      }
      // Only the real root gets the synthetic Settings folder. It has no managed folder and has
      // showHidden set, so getEntityName reports SettingsFolder for it.
      if (root)
      {
        FolderNode item = null;
        if (valid)
        {
          ConfigSource source = ConfigSource.create();
          source.setName("Settings");
          item = create(getContext(), null, source, FolderType.SettingsFolder, true);
        }
        items.add(item);
      }
    }
    catch (Exception e) 
    {
      logListError(e, e.getClass().getName() + " listTypeRoot");
      // Any failure discards the partial list, so the caller sees null rather than an incomplete
      // listing.
      items.clear();
    }
    // An empty result is reported as null.
    if (items.size() > 0)
      return items;
    return null;
  }
  
  private ArrayList listHostChildren(boolean valid)
  {
    if (folder == null)
      return null;
    ArrayList items = new ArrayList();
    try
    {
      ManagedEntity[] entities = folder.getChildEntity();
      if (entities == null)
        return null;

      // Check order matters: in the vim25 model ClusterComputeResource extends ComputeResource and
      // VirtualApp extends ResourcePool, so the specific types are tested first to get the
      // specific wrapper.
      for (ManagedEntity mo : entities)
      {
        if (mo instanceof Folder)
        {
          FolderNode folderItem = null;
          if (valid)
            folderItem = create(getContext(), (Folder)mo, null, folderKind, false);
          items.add(folderItem);
        }
        else if (mo instanceof ClusterComputeResource)
        {
          ClusterConfig clusterItem = null;
          if (valid)
            clusterItem = ClusterConfig.create(getContext(), (ClusterComputeResource)mo, null);
          items.add(clusterItem);
        }
        else if (mo instanceof ComputeResource)
        {
          ComputeResourceNode resInfo = null;
          if (valid)
            resInfo = ComputeResourceNode.create(getContext(), (ComputeResource)mo, null);
          items.add(resInfo);
        }
        else if (mo instanceof VirtualApp)
        {
          VAppConfig vAppItem = null;
          if (valid)
            vAppItem = VAppConfig.create(getContext(), (VirtualApp)mo, null);
          items.add(vAppItem);
        }
        else if (mo instanceof ResourcePool)
        {
          ResourcePoolItem poolItem = null;
          if (valid)
            poolItem = ResourcePoolItem.create(getContext(), (ResourcePool)mo, null);
          items.add(poolItem);
        }
      }
    }
    catch (Exception e) 
    {
      logListError(e, e.getClass().getName() + " listTypeHost");
      items.clear();
    }
    if (items.size() > 0)
      return items;
    return null;
  }
  
  private ArrayList listVmChildren(boolean valid)
  {
    if (folder == null)
      return null;
    ArrayList items = new ArrayList();
    try
    {
      ManagedEntity[] entities = folder.getChildEntity();
      if (entities == null)
        return null;

      for (ManagedEntity mo : entities)
      {
        // Only templates are listed; any exception while reading a VM's config is caught below and
        // empties the whole listing.
        if (mo instanceof VirtualMachine)
        {
          // only templates are listed here
          if (!((VirtualMachine)mo).getConfig().isTemplate())
            continue;
          VmSource vmItem = null;
          if (valid)
            vmItem = VmSource.create(getContext(), (VirtualMachine)mo, null);
          items.add(vmItem);
        }
        else if (mo instanceof Folder)
        {
          FolderNode folderItem = null;
          if (valid)
            folderItem = create(getContext(), (Folder)mo, null, folderKind, false);
          items.add(folderItem);
        }
      }
    }
    catch (Exception e) 
    {
      logListError(e, e.getClass().getName() + " listTypeVM");
      items.clear();
    }
    if (items.size() > 0)
      return items;
    return null;
  }
  
  private ArrayList listNetworkChildren(boolean valid)
  {
    if (folder == null)
      return null;
    ArrayList items = new ArrayList();
    try
    {
      ManagedEntity[] entities = folder.getChildEntity();
      if (entities == null)
        return null;

      // Branch order matters: a distributed port group is also a Network, so it is tested before
      // the Network branch to keep it out of the list.
      for (ManagedEntity mo : entities)
      {
        if (mo instanceof Folder)
        {
          FolderNode folderItem = null;
          if (valid)
            folderItem = create(getContext(), (Folder)mo, null, folderKind, false);
          items.add(folderItem);
        }
        else if (mo instanceof DistributedVirtualSwitch)
        {
          DvSwitchConfig swItem = null;
          if (valid)
            swItem = DvSwitchConfig.create(getContext(), (DistributedVirtualSwitch)mo, null);
          items.add(swItem);
        }
        else if (mo instanceof DistributedVirtualPortgroup)
        {
          // distributed port groups are not listed
        }
        else if (mo instanceof Network)
        {
          NetworkItem networkItem = null;
          if (valid)
            networkItem = NetworkItem.create(getContext(), (Network)mo, null);
          items.add(networkItem);
        }
      }
    }
    catch (Exception e) 
    {
      logListError(e, e.getClass().getName() + " listTypeNetwork");
      items.clear();
    }
    if (items.size() > 0)
      return items;
    return null;
  }
  
  private ArrayList listDatastoreChildren(boolean valid)
  {
    if (folder == null)
      return null;
    ArrayList items = new ArrayList();
    try
    {
      ManagedEntity[] entities = folder.getChildEntity();
      if (entities == null)
        return null;

      // StoragePod extends Folder in the vim25 model, so it is tested before the Folder branch;
      // otherwise it would be listed as a plain folder.
      for (ManagedEntity mo : entities)
      {
        if (mo instanceof StoragePod)
        {
          StoragePodConfig poolItem = null;
          if (valid)
            poolItem = StoragePodConfig.create(getContext(), (StoragePod)mo, null);
          items.add(poolItem);
        }
        else if (mo instanceof Folder)
        {
          FolderNode folderItem = null;
          if (valid)
            folderItem = create(getContext(), (Folder)mo, null, folderKind, false);
          items.add(folderItem);
        }
        else if (mo instanceof Datastore)
        {
          DatastoreConfig storeItem = null;
          if (valid)
            storeItem = DatastoreConfig.create(getContext(), (Datastore)mo, null);
          items.add(storeItem);
        }
      }
    }
    catch (Exception e) 
    {
      logListError(e, e.getClass().getName() + " listTypeDatastore");
      items.clear();
    }
    if (items.size() > 0)
      return items;
    return null;
  }
  
  // root level settings folder
  private ArrayList listSettingChildren(boolean valid)
  {
    // Builds a fixed list of seven configuration nodes, each named by its own ConfigSource and
    // given this folder's entity id as parent path; the managed folder is not used. With valid
    // false it still returns seven null entries.
    ArrayList items = new ArrayList();
    try 
    {
      LicensingConfig licItem = null;
      if (valid)
      {
        ConfigSource source = ConfigSource.create();
        source.setName("Licensing");
        licItem = LicensingConfig.create(getContext(), source, getEntityId());
      }
      items.add(licItem);

      ServerSettingsNode serverItem = null;
      if (valid)
      {
        ConfigSource source = ConfigSource.create();
        source.setName("Server Settings");
        serverItem = ServerSettingsNode.create(getContext(), source, getEntityId());
      }
      items.add(serverItem);

      RolesConfig rolesItem = null;
      if (valid)
      {
        ConfigSource source = ConfigSource.create();
        source.setName("Roles");
        rolesItem = RolesConfig.create(getContext(), source, getEntityId());
      }
      items.add(rolesItem);

      CustomAttributesConfig attrsItem = null;
      if (valid)
      {
        ConfigSource source = ConfigSource.create();
        source.setName("Custom Attributes");
        attrsItem = CustomAttributesConfig.create(getContext(), source, getEntityId());
      }
      items.add(attrsItem);

      MessageOfTheDayConfig motdItem = null;
      if (valid)
      {
        ConfigSource source = ConfigSource.create();
        source.setName("Message of the Day");
        motdItem = MessageOfTheDayConfig.create(getContext(), source, getEntityId());
      }
      items.add(motdItem);

      HostProfileFolderNode profileItem = null;
      if (valid)
      {
        ConfigSource source = ConfigSource.create();
        source.setName("Host Profiles");
        // HostProfileFolderNode builds its own id by appending its name to the id passed here.
        profileItem = HostProfileFolderNode.create(getContext(), source, getEntityId());
      }
      items.add(profileItem);

      ScheduledTasksConfig tasksItem = null;
      if (valid)
      {
        ConfigSource source = ConfigSource.create();
        source.setName("Scheduled Tasks");
        tasksItem = ScheduledTasksConfig.create(getContext(), source, getEntityId());
      }
      items.add(tasksItem);
    }
    catch (Exception e) 
    {
      logListError(e, e.getClass().getName() + " listTypeSetting");
      items.clear();
    }
    if (items.size() > 0)
      return items;
    return null;
  }

  @Override
  public boolean checkEntity(ManagedEntity refEntity, boolean diffAction, boolean syncState)
  {
    // Casts without a type check, so refEntity must be a Folder; diffAction is passed as adjust
    // and syncState as diff.
    return attachFolder((Folder)refEntity, diffAction, syncState);
  }
}
