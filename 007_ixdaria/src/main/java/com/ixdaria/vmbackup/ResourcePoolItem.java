/*
 * Backs up a resource pool's configuration and recreates or updates the pool on restore. serialize
 * writes the base item and a ResourceConfigItem taken from the live pool's config, and deserialize
 * reads it back into configItem and adds it to entries. isValid creates a new child pool under the
 * resolved parent with the saved spec. applyPool adopts an existing pool and, when contents are
 * requested, updates its config. listEntities reports child pools, vApps and VMs for the caller to
 * walk.
 */
package com.ixdaria.vmbackup;

import com.ixdaria.backup.ObjectType;
import com.vmware.vim25.ResourceConfigSpec;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.VirtualApp;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;

/**
 * ResourcePoolItem stores to restore a Resource Configuration Spec
 */
public class ResourcePoolItem extends ManagedEntityConfig
{
   private static final EntityType type = EntityType.ResourcePool;
   private ResourcePool pool;
   private ResourceConfigItem configItem;

   private ResourcePoolItem(VCenterInventory context, ResourcePool p, ConfigSource src)
   {
      this(context, (short)0, 0, 0, "<INIT>", EMPTY_BYTES);

      pool = p;

      initialize(src);
   }

   ResourcePoolItem(VCenterInventory context, short version, int seq, int checksum, String name, byte[] info)
   {
      super(context, version, seq, checksum, name, info);
   }

   public static ResourcePoolItem create(VCenterInventory context, ResourcePool p, ConfigSource src)
   {
      if (context == null || p == null)
         return null;

      return new ResourcePoolItem(context, p, src);
   }

   @Override
   public EntityType getEntityType() { return type; }
   @Override
   public String getEntityName() { return ObjectType.ResourcePool.toString(); }
   @Override
   public String getMoType() { return "ResourcePool"; }
   @Override
   public ResourcePool getManagedObject() { return pool; }
   @Override
   public ResourcePool getManagedEntity() { return getManagedObject(); }

   @Override
   public ManagedEntity matchEntity(ManagedEntity e)
   {
       if (e == null || !(e instanceof ResourcePool))
           return null;
       else
           return super.matchEntity(e);
   }

   @Override
   public boolean matchesEntity(ManagedEntity e)
   {
       if (e instanceof ResourcePool)
       {
           try
           {
               ConfigSource filterSource = ConfigSource.create();
               filterSource.addName(this.getName2());

               // The candidate is rebuilt filtered by this item's name and compared by checksum;
               // exceptions are swallowed and give false.
               return equals(create(getContext(), (ResourcePool)e, filterSource));
           }
           catch (Exception x) {}
         }

         return false;
   }

   /**
    * Sub-pools come first, then VMs. With details false each entry is null, so the list only
    * counts children: a pool with 2 sub-pools and 3 VMs gives 5 nulls. Any exception clears the
    * list, and an empty list returns null.
    */
   @Override
   public ArrayList listEntities(boolean details)
   {
       ResourcePool[] entities = null;

       if (pool == null)
           return null;

       ArrayList resources = new ArrayList();

       try
       {
           // Sub-Pools
           entities = pool.getResourcePools();

           for (int i = 0; entities != null && i < entities.length; i++)
           {
        	   // A vApp appears among the resource pools, so it is tested first and wrapped as
        	   // VAppConfig instead of ResourcePoolItem.
        	   if (entities[i] instanceof VirtualApp)
        	   {
                   VAppConfig resource = null;

                   if (details)
                	   resource = VAppConfig.create(getContext(), (VirtualApp)entities[i], null);

                   resources.add(resource);
        	   }
        	   else
        	   {
                   ResourcePoolItem resource = null;

                   if (details)
                      resource = create(getContext(), entities[i], null);

                   resources.add(resource);
        	   }
           }

           // Virtual Machines
           VirtualMachine[] entities2 = pool.getVMs();

           for (int i = 0; entities2 != null && i < entities2.length; i++)
           {
               VmSource vm = null;

               if (details)
                   vm = VmSource.create(getContext(), entities2[i], null);

               resources.add(vm);
           }
       }
       catch (Exception e) { logListError(e, ""); resources.clear(); }

       if (resources.size() > 0)
          return resources;
       else
          return null;
   }

   /**
    * Creates the pool as a side effect and reports whether creation worked; the resolved parent
    * must be a ResourcePool, and configItem must already be loaded by deserialize.
    */
   @Override
   public boolean isValid()
   {
       ManagedEntity resourceEntity = getResolvedEntity();

       if (resourceEntity == null || !(resourceEntity instanceof ResourcePool))
           return false;

       try
       {
           ResourceConfigSpec spec = configItem.getSpec();
           pool = ((ResourcePool)resourceEntity).createResourcePool(getDisplayName(), spec);
       }
       catch (Exception e)
       {
           logCreateError(e, "");
           pool = null;
       }

       if (pool != null)
           return true;
       else
           return false;
   }

   public boolean applyPool(ResourcePool p, boolean contents, boolean compare)
   {
       if (p == null)
           return false;

       pool = p; // new managed entity

       try {
           if (contents)
           {
               ResourceConfigSpec spec = configItem.getSpec();
               // updateConfig checks changeVersion against the pool's current value, so the
               // version saved at backup time is replaced with the live one before the update.
               spec.setChangeVersion(pool.getConfig().getChangeVersion());

               pool.updateConfig(getDisplayName(), spec);
           }
           // Update failures are logged but true is still returned, because only a null pool gives
           // false.
           if (compare)
               super.isInSync();
       }
       catch (Exception e) {
           logConfigError(e, "");
       }

       return true;
   }

   @Override
   public boolean isSelected()
   {
      return false;
   }

   @Override
   public void serialize(DataOutput out)
   {
       super.serialize(out);

       // The spec is taken from the live pool at write time, so the pool must be set before
       // serialize.
       configItem = new ResourceConfigItem(getContext(), pool.getConfig());
       configItem.writeState(out);
   }

   @Override
   public void deserialize(DataInput in)
   {
       super.deserialize(in);

       configItem = new ResourceConfigItem(getContext(), (ResourceConfigSpec)null);
       configItem.readState(in);
       entries.add(configItem);
   }

   @Override
   public boolean equals(Object o)
   {
       if (o == null)
           return false;
       if (!(o instanceof ResourcePoolItem))
           return false;

       ResourcePoolItem p = (ResourcePoolItem)o;

       return this.checksum == p.checksum;
   }

   @Override
   public boolean checkEntity(ManagedEntity e, boolean contents, boolean compare)
   {
       return this.applyPool((ResourcePool)e, contents, compare);
   }
}
