/*
 * Records enough about a vCenter managed entity to find it again later, and binds to it once
 * found. writeState stores several things: the entity's inventory path (or, for a datastore, a
 * base path plus its name), the folder and VM flags, and, for a VM, its .vmx datastore path and
 * datacenter path. readState resolves the entity through the search index. It looks up VMs by
 * datastore path and everything else by inventory path, and marks the link missing when the lookup
 * fails. readState also creates the mor that bindEntity later fills in. repairLink and
 * recoverFolder retry a failed link, recreating the folder chain for a missing folder.
 */
package com.ixdaria.vmbackup;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.StoragePod;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.util.MorUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;

/**
 * EntityLink persists information for looking up a Managed Entity
 */
public class EntityLink extends BaseItem implements Persistable
{
   private ManagedEntity entity;       // Entity being linked
   /**
    * Only readState creates mor, so a non-null mor is what tells repairLink that this link came
    * from a stream and may need repair.
    */
   private ManagedObjectReference mor; // Optional destination for reference type MOR
   private String path;                // ManagedEntity location used to find the entity
   private boolean isFolder = false;   // true if Folder (but not StoragePod)
   private boolean isVm = false;       // true if Virtual Machine
   private String vmxPath;             // Full path to a VM.vmx file
   private String datacenterPath;      // Datacenter containing a VM.vmx file
   private boolean isDatastore = false;            // true if Datastore
   private boolean missing = false;                // true if link is missing

   public EntityLink(VCenterInventory context, ManagedEntity e)
   {
      super(context);

      setEntity(e);
   }

   public EntityLink(VCenterInventory context, ManagedObjectReference e)
   {
      super(context);

      setEntityRef(e);
   }

   /**
    * All three flags are recomputed on every call, so rebinding to an entity of another kind
    * clears the old flags; a StoragePod is excluded from isFolder and is therefore never recreated
    * by recoverFolder.
    */
   public void setEntity(ManagedEntity e)
   {
       entity = e;
       isFolder = ((e instanceof Folder) && !(e instanceof StoragePod));

       isVm = e instanceof VirtualMachine;
       isDatastore = e instanceof Datastore;
   }

   public void setEntityRef(ManagedObjectReference e)
   {
       // A null reference leaves the entity and flags unchanged; otherwise MorUtil builds the
       // typed wrapper on the current server connection.
       if (e != null)
           setEntity(MorUtil.createExactManagedEntity(getServiceInstance().getServerConnection(), e));
   }

   public ManagedEntity getEntity()
   {
       return entity;
   }

   private ManagedObjectReference getEntityMor()
   {
       return (entity != null) ? entity.getMOR() : null;
   }

   public ManagedObjectReference getReference()
   {
       // For a link read from a stream this returns the mor object that bindEntity updates in
       // place, so callers holding it see the resolved type and value once the link is repaired.
       return (mor == null) ? getEntityMor() : mor;
   }

   public boolean isMissing()
   {
       return missing;
   }

   @Override
   public boolean repairLink()
   {
       if (mor != null)
       {
           // Links built from a live entity have no mor and go straight to the base class.
           if (isVm)
           {
               // Lookup by Datastore Path
               String path2 = getInventory().applyNameRules(path);
               // The rule-applied paths are committed to the fields only if the lookup succeeds,
               // so a failed attempt leaves the stored paths for a later retry.
               String vmxPath2 = getInventory().applyNameRules(getInventory().toStoredPath(vmxPath));
               String datacenterPath2 = getInventory().applyNameRules(datacenterPath);
               ManagedEntity dc = findEntity(datacenterPath2);
               VirtualMachine vm = null;

               // Any exception from the lookup, including the cast when the datacenter path
               // resolved to something other than a Datacenter, counts as not found.
               try { vm = getServiceInstance().getSearchIndex().findByDatastorePath((Datacenter)dc, vmxPath2); } catch (Exception e) { vm = null; }

               if (vm != null)
               {
                  path = path2;
                  vmxPath = vmxPath2;
                  datacenterPath = datacenterPath2;
                  bindEntity(vm);
                  logTrace("~~~MOR Repaired Link \"" + path + "\"");

                  return super.repairLink();
               }
               else
               {
                  getInventory().logInfo("missing", path, null, null, null);

                  return false;
               }
           }
           else
           {
               String path2 = getInventory().applyNameRules(path);
               ManagedEntity e = findEntity(path2);

               if (e != null)
               {
                   path = path2;
                   bindEntity(e);
                   logTrace("~~~MOR Repaired Link \"" + path + "\"");

                   return super.repairLink();
               }
               else
               {
                   // Only a folder whose read-time lookup failed is recreated; any other
                   // unresolved entity is logged as missing and reported as a failure.
                   if (isFolder && missing)
                       return recoverFolder();
                   else
                   {
                       getInventory().logInfo("missing", path, null, null, null);

                       return false;
                   }
               }
           }
       }

       return super.repairLink();
   }

   /**
    * Splits the path on "/" and walks down from the root folder; for "DC1/vm/Prod" where DC1 and
    * vm exist, only Prod is created under vm. A link that is not missing returns true without
    * doing anything.
    */
   public boolean recoverFolder()
   {
       if (missing)
       {
           Folder f = findOrCreateFolder(path.split("/"));

           if (f != null)
           {
               bindEntity(f);
               logTrace("~~~MOR Folder Recovered Link \"" + path + "\"");

               return true;
           }
           else
               return false;
       }
       else
           return true;
   }

   /**
    * The suffix is appended to the path as given, and a trailing "/" is added unless the result is
    * empty or already ends with one: path "DC/vm" with suffix "/Prod" gives "DC/vm/Prod/", and an
    * empty path with an empty suffix stays "".
    */
   public String prefixPath(String suffixFolder)
   {
      String s = suffixFolder;

      if (path != null && !path.equals(""))
      {
          s = path + s;
      }

     // Append with Folder Separator
     if ("".equals(s) || s.endsWith("/"))
         ;
     else
         s = s + "/";

     return s;
   }

   public String getPath()
   {
       return path;
   }

   @Override
   public void writeState(DataOutput out)
   {
       // When writeNotNull returns false nothing more is written, and readState stops at the
       // matching readNotNull.
       if (!writeNotNull(out, entity))
           return;

       // Refreshed from the live inventory on every write, so getPath afterwards reflects the
       // entity's current location even for a datastore, whose path is not written as is.
       path = getInventory().getInventoryPath(entity, false);

       writeBoolean(out, isDatastore);

       // A datastore is written as two strings, its base path ending in "/" and its name passed
       // through resolveStoredPath; readState joins them again through encodeLocation.
       if (isDatastore)
       {
          // Encode a base path for the Datastore
          writeString(out, getInventory().getInventoryPath(entity, true) + "/");
          writeString(out, getInventory().resolveStoredPath(getInventory().getEntityName(entity)));
       }
       else
          writeString(out, path);

       // The field order here must match readState exactly: datastore flag, path strings,
       // isFolder, isVm, then the two VM-only strings.
       writeBoolean(out, isFolder);
       writeBoolean(out, isVm);

       if (isVm)
       {
          // Cached in the fields as well as written, so repairLink can retry the VM lookup by
          // datastore path.
          vmxPath = ((VirtualMachine)entity).getConfig().getFiles().getVmPathName();
          writeString(out, getInventory().toInventoryPath(vmxPath));

          Datacenter dc = getInventory().getDatacenter(entity);
          datacenterPath = getInventory().getInventoryPath(dc, false);
          writeString(out, datacenterPath);
       }
   }

   /**
    * Creates an empty mor before resolving, so bindEntity can copy the found entity's type and
    * value into it; a stream marked null leaves every field untouched.
    */
   public void readState(DataInput in)
   {
       if (!readNotNull(in))
           return;

       // Create empty managed object reference resolve lookups
       if (mor == null)
           mor = new ManagedObjectReference();

       isDatastore = readBoolean(in, false);

       if (isDatastore)
       {
           // Decode the base path of the Datastore
           String datastorePath = readString(in, (String)null);

           path = datastorePath + getInventory().encodeLocation(readString(in, (String)null));
           path = getInventory().applyNameRules(path);
       }
       else
           path = getInventory().applyNameRules(readString(in, (String)null));

       isFolder = readBoolean(in, false);
       isVm = readBoolean(in, false);

       if (isVm)
       {
          vmxPath = getInventory().applyNameRules(getInventory().toStoredPath(readString(in, (String)null)));
          datacenterPath = getInventory().applyNameRules(readString(in, (String)null));
          // A VM is located by its datacenter and .vmx datastore path rather than by inventory
          // path; any lookup exception leaves the entity null.
          ManagedEntity dc = findEntity(datacenterPath);

          try { entity = getServiceInstance().getSearchIndex().findByDatastorePath((Datacenter)dc, vmxPath); } catch (Exception e) { entity = null; }
       }
       else
          entity = findEntity(path);

       // An unresolved entity is not an error here: the link is marked missing so repairLink or
       // recoverFolder can bind it later.
       if (entity == null)
       {
           missing = true;
           logTrace("~~~MOR Missing Link \"" + path + "\"");
       }
       else
           bindEntity(entity);
   }

   /**
    * Returns null for a null path and for any search index exception, so callers treat a failed
    * search the same as not found.
    */
   private ManagedEntity findEntity(String path)
   {
	   if (path == null) return null;

	   ManagedEntity entity2;

       try
       {
    	   entity2 = getServiceInstance().getSearchIndex().findByInventoryPath(path);
       }
       catch (Exception e)
       {
      	   entity2 = null;
       }

       return entity2;
   }

   /**
    * Copies into the existing mor instead of replacing it, so a reference handed out earlier by
    * getReference stays current; every caller passes a non-null entity, which the getMOR calls
    * require.
    */
   private void bindEntity(ManagedEntity e)
   {
       setEntity(e);

       if (mor != null)
       {
           mor.setVal(e.getMOR().getVal());
           mor.setType(e.getMOR().getType());
       }

       missing = false;
   }

   /**
    * Creates names[ix..] as a nested chain, each folder inside the previous one, and returns the
    * deepest folder. For names ["DC","vm","A","B"] with ix 2, A is created under f and B under A.
    * If B fails, the fault is logged, A is destroyed, and null is returned. Only a fully
    * successful chain registers and logs its folders.
    */
   private Folder createFolders(Folder f, String[] names, int ix)
   {
       Folder f2 = null;
       Folder def = null;
       boolean success = true;

       ArrayList<Folder> folders = new ArrayList<Folder>();

       if (f != null && names != null  && names.length > 0)
       {
          f2 = f;

          for (int i = ix; i < names.length; i++)
          {
              try
              {
            	    f2 = f2.createFolder(names[i]);
            	    folders.add(f2);

            	    if (def == null)
            	    	def = f2;
              }
              catch (Exception e)
              {
                  // Report error
                  success = false;
                  getInventory().logFault(e, "fault", names[i], names[i], new String[] { "createFolder", getClass().getName() });

                  break;
              }
          }

          if (!success)
          {
        	  f2 = null;
        	  folders.clear(); // discard list

              // Cleanup Folders - delete the first created folder `def`
              try
              {
                  if (def != null)
                  {
                      // Destroying the first created folder is enough to clean up, because the
                      // later folders sit inside it; cleanup errors are ignored so the null result
                      // stands.
                      getInventory().waitForTaskSuccess(def.destroy_Task());
                  }
              }
              catch (Exception e)
              {
            	  // Ignore error
              }
          }
       }

       if (f2 != null)
       {
           // Log Created Folders
           for (ManagedEntity fi : folders)
           {
        	   getInventory().addKnownEntity((ManagedEntity)fi);
               getInventory().logInfo("create", getInventory().getInventoryLocation(fi), getInventory().getEntityName(fi), null, null);
           }
       }

       return f2;
   }

   /**
    * Walks the names from the root folder with findChild and hands the rest to createFolders at
    * the first name that is not found. A missing name whose parent is not a Folder, such as a
    * Datacenter, is logged and gives null. If every name is found, the last one is returned only
    * when it is a Folder. Null names and any exception also give null.
    */
   private Folder findOrCreateFolder(String[] names)
   {
       try
       {
           ManagedEntity child;
           ManagedEntity parent = getServiceInstance().getRootFolder();
           int ix = 0;

           while (names != null && ix < names.length)
           {
               // Find Folder
               try { child = getServiceInstance().getSearchIndex().findChild(parent, names[ix]); } catch (Exception e) { child = null; }

               if (child != null)
               {
                   // Descend into the found subfolder
                   ix++;
                   parent = child;
               }
               else
               {
                   if (parent instanceof Folder)
                       return createFolders(((Folder)parent), names, ix);
                   else
                   {
                       getInventory().logInfo("fault", names[ix], names[ix], null, new String[] { "createFolderFromRoot" });
                       return null;
                   }
               }
           }

           if (names != null && parent instanceof Folder)
               return (Folder)parent;
       }
       catch (Exception e)
       {
           // Ignore missing folder
       }

       return null;
   }
}
