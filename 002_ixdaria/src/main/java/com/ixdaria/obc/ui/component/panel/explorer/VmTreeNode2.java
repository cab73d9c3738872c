package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.GuestVm;
import com.ixdaria.encryptedio.VmDisk;
import com.ixdaria.encryptedio.VmHost;
import com.ixdaria.encryptedio.VmHostException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.swing.Icon;

/**
 * <b>Tree Node for JVMwareTreeExplorer.</b>
 * <p>
 * Represents a VM host, a guest VM or a VMDK file and loads its children on demand.
 * <p>
 */
public class VmTreeNode2 extends ExplorerNode2
{
   /**
    * Null means not loaded, failed to load or nothing found, which is not the same as an empty
    * list.
    */
   protected ArrayList children = null;
   protected ArrayList filterPaths = null;
   protected long size = 0;
   /**
    * Set once by beginLoad and never cleared.
    */
   protected boolean loadStarted = false;
   private final JVMwareTreeExplorer treeExplorer;

   public VmTreeNode2(JVMwareTreeExplorer treeExplorer)
   {
      super();
      this.treeExplorer = treeExplorer;
   }

   public VmTreeNode2(JVMwareTreeExplorer treeExplorer, Object vmObj, BackupSet bs, Icon icon, String vName, boolean isChecked, boolean isVisible, boolean isLeafEnabled, boolean isExpandable, ArrayList filterPaths)
   {
      super(vmObj, bs, icon, vName, isChecked, isVisible, isLeafEnabled, isExpandable);
      this.treeExplorer = treeExplorer;
      this.filterPaths = filterPaths;

   }

   /**
    * Creates a copy of this node that uses the supplied backup set.
    */
   public Object cloneWithData(BackupSet bs)
   {
      // Children, size and load state are not copied, so the clone loads its children again on
      // demand. The filter path list is shared with this node, not copied.
      VmTreeNode2 nObj = new VmTreeNode2(treeExplorer);
      nObj.parent = parent;
      nObj.allowsChildren = allowsChildren;
      nObj.userObject = userObject;
      nObj.provider = bs;
      nObj.icon = icon;
      nObj.text = text;
      nObj.folder = folder;
      nObj.visible = visible;
      nObj.enabled = enabled;
      nObj.expandable = expandable;
      nObj.filterPaths = filterPaths;
      return (nObj);
   }

   /**
    * @return the path for this object
    */
   public String getFilePath()
   {
      return (getPathOf(userObject));
   }

   /**
    * @param vmObj object that filepath needs to be known
    * @return the path for vmObj
    */
   public String getPathOf(Object vmObj)
   {
      // GuestVm is tested first, so a PathTreeNode reports its filter path. Any other type gives
      // "", which is a prefix of every path.
      if (vmObj instanceof GuestVm)
         return (((GuestVm)vmObj).peekDirectory());
      else if (vmObj instanceof VmDisk)
         return (((VmDisk)vmObj).getPath());
      else
         return ("");
   }

   /**
    * Override from ExplorerNode2
    */
   protected void populate()
   {
      loadFiles();
      if (children == null)
         return;

      for (int i = 0; i < children.size(); i++)
      {
         Object child = children.get(i);
         // The flag is true for guest VM and placeholder entries and false for disk entries.
         add(createChild(child, !(child instanceof VmDisk)));
      }
   }

   /**
    * Calls loadFiles which will fill the child ArrayList if it has not already been performed.
    *
    * @return the number of child items of this node.
    */
   public int getFileCount()
   {
      loadFiles();
      // Returns 0 both when there are no children and when loading failed.
      return (children == null ? 0 : children.size());
   }

   protected void sortChildren(ArrayList tChildren)
   {
      Collections.sort(tChildren, new NodeNameComparator(this));
   }

   /**
    * For a path with a representation in children, return true;
    */
   protected boolean isPathInItemList(String sPath)
   {
      if (sPath == null)
         throw new NullPointerException("[JVMwareTreeExplorer][isPathInItemList] sPath is NULL");
      if (children == null)
         return false;
      for (int j = 0; j < children.size(); j++)
      {
         // Prefix match, so a filter path below a listed child counts as shown. For example, child
         // "vmA" covers "vmA/disk1.vmdk". A child whose path is "" covers every filter path.
         if (sPath.startsWith(getPathOf(children.get(j))))
            return true;
      }
      return false;
   }

   protected Object createChildForPath(String path)
   {
      if (path == null || path.length() == 0)
         return null;
      String basePath = getFilePath();
      // error checking
      if (!path.startsWith(basePath))
         return null;

      String delim = "/";
      String altDelim = "\\";
      String sepChar = null;
      // A backslash anywhere wins over a slash, so a path mixing both is split on backslashes
      // only.
      if (path.lastIndexOf(altDelim) != -1)
         sepChar = altDelim;
      else if (path.lastIndexOf(delim) != -1)
         sepChar = delim;

      String pathItems[] = StringUtil.split(path, sepChar);
      String vmFilePath = "";
      String vmFileName = "";

      // Under a host, only the first segment is used. It becomes a placeholder VM whose name and
      // path are both that segment, so "vmA/disk1.vmdk" gives a placeholder "vmA".
      if (userObject instanceof VmHost && pathItems.length >= 1)
      {
         // Special case to enumerate full virtual machine folder
         String vmHostPath = pathItems[0];
         return (new PathTreeNode(treeExplorer, vmHostPath, vmHostPath));
      }
      else if ((userObject instanceof GuestVm) && pathItems.length >= 2)
      {
         // Under a guest VM, only the second segment becomes the disk name and any deeper segments
         // are dropped. If "vmA\disk1.vmdk" splits into "vmA" and "disk1.vmdk" and basePath is
         // "vmA", the disk path is "vmA\disk1.vmdk".
         String vmfsPath = pathItems[1];
         vmFileName = vmfsPath;
         vmFilePath = basePath + sepChar + vmFileName;
         return (new VmdkFileNode(treeExplorer, vmFileName, vmFilePath));
      }
      return (null);
   }

   /**
    * Synchronized so concurrent callers do not build children twice. filesLoaded is set only when
    * children ends up non-null, so an empty or failed load is tried again on the next call.
    */
   protected synchronized void loadFiles()
   {
      // return immediately if the files have already been loaded
      if (filesLoaded == true)
         return;

      if (userObject == null)
      {
         children = null;
         return;
      }

      try
      {
         children = null;
         // if object is of class VmHost, populate the children ArrayList with the virtual machine folders
         if (userObject instanceof VmHost)
         {
            Collection files = ((VmHost)userObject).listVms("");
            if (files != null)
               children = new ArrayList(files);
         }
         // if the object is of class GuestVm, populate the children ArrayList with its files
         else if (userObject instanceof GuestVm)
         {
            Collection files = ((GuestVm)userObject).getFileCollection();

            if (files != null)
               children = new ArrayList(files);
         }
         // the object is not a valid user object
         else
         {
            // Other user object types leave children null and the node unloaded.
            return;
         }
      }
      catch (Exception ex)
      {
         // Any failure while listing leaves children null and also skips the filter path
         // placeholders below.
         return;
      }
      // add a node for each filter path that is not yet represented by a child
      if (filterPaths != null && filterPaths.size() > 0)
      {
         for (int i = 0; i < filterPaths.size(); i++)
         {
            String toMatch = filterPaths.get(i).toString();
            if (!isPathInItemList(toMatch))
            {
               Object pathObj = createChildForPath(toMatch);
               if (pathObj != null)
               {
                  if (children == null)
                     children = new ArrayList();
                  children.add(pathObj);
               }
            }
         }
      }

      if (children == null)
         return;

      // Sorting happens after the placeholders are added, so they take part in the ordering.
      sortChildren(children);
      filesLoaded = true;
   }

   public int fillChildren(Collection targetCol, int start, int count)
   {
      // Returns -1 for a null target, a negative start or a non-positive count, without loading
      // anything.
      if (targetCol == null || start < 0 || count <= 0)
         return (-1);

      // Children must exist as tree nodes before they are counted and copied.
      this.expandChildren();

      int n = this.getChildCount();

      if (start < n)
      {
         int i = start;
         int added = 0;
         while (i < n && added < count)
         {
            targetCol.add(this.getChildAt(i));
            i++;
            added++;
         }
      }

      // Returns the total number of children, not the number copied into targetCol.
      return (this.getFileCount());
   }

   /**
    * Provides a standard mechanism for creating the appropriate type of node for a supplied object.
    *
    * @param vmObj VMDK file object or VM folder node.
    *
    * @return A VmTreeNode2 configured appropriately for the object it represents.
    */
   protected ExplorerNode2 createChild(Object vmObj, boolean isLeafEnabled)
   {
      String objName = "";
      Object objValue = null;

      Icon objIcon = null;
      ArrayList pathItems = new ArrayList();

      if (vmObj instanceof GuestVm)
      {
         GuestVm vm = (GuestVm)vmObj;
         objIcon = JVMwareTreeExplorer.vmIcon;
         try
         {
            // A VM registered on the explorer's host gets the "on" icon. If the check fails, the
            // plain VM icon stays.
            if (treeExplorer.vmHost.isRegistered(vm))
               objIcon = JVMwareTreeExplorer.vmOnIcon;
         }
         catch (Exception e)
         {
         }
         // This label stays if reading the parent path throws.
         objName = "Unable to load GuestVM name";
         try
         {
            objName = vm.getVmParentPath();
         }
         catch (Exception e)
         {
         }

         // The child receives only the filter paths strictly below its own path. An exact match is
         // left out, so the VM does not add itself as its own child.
         if (filterPaths != null && filterPaths.size() > 0)
         {
            String vmPath = this.getPathOf(vmObj);
            for (int i = 0; i < filterPaths.size(); i++)
            {
               String tmp = filterPaths.get(i).toString();
               if (!tmp.equals(vmPath) && tmp.startsWith(vmPath))
                  pathItems.add(tmp);
            }
         }

      }
      else if (vmObj instanceof VmDisk)
      {
         VmDisk vmdk = (VmDisk)vmObj;

         objName = vmdk.getName();
         objIcon = JVMwareTreeExplorer.vmdkIcon;

      }
      else
      {
         // Unknown objects get an empty node with no user object, which loads no children.
         return (new VmTreeNode2(treeExplorer));
      }
      return (new VmTreeNode2(treeExplorer, vmObj, provider, objIcon, objName, isLeafEnabled, true, getLeafEnabled(), true, pathItems));
   }

   /**
    * Loading should only occur one time for each instance of this tree.
    *
    * @return true if the load is acquired, false if there is a reference to another process concurrently loading the
    *         object.
    */
   public synchronized boolean beginLoad()
   {
      // The first caller gets true and every later call gets false, because the flag is never
      // reset.
      if (loadStarted)
         return (false);
      loadStarted = true;
      return (true);
   }

   public long getSize()
   {
      return size;
   }

   public void setSize(long size)
   {
      this.size = size;
   }
}
