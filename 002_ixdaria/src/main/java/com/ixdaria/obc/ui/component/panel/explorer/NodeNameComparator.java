package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.encryptedio.GuestVm;
import com.ixdaria.encryptedio.VmDisk;
import com.ixdaria.encryptedio.VmHostException;

import java.util.Comparator;

/**
 * <b>Comparator that compares the names of guest VMs or VMDK files.</b>
 * <p>
 * Used to order the children of a VmTreeNode2.
 * <p>
 */
class NodeNameComparator implements Comparator
{

   private final VmTreeNode2 vmTreeNode2;

   /**
    * Creates a NodeNameComparator for the supplied node.
    */
   NodeNameComparator(VmTreeNode2 vmTreeNode2)
   {
      this.vmTreeNode2 = vmTreeNode2;
   }

   /**
    * Compares the names of the supplied Objects.
    *
    * @param o1 The first VMDK or VM Host folder object.
    * @param o2 The second VMDK or VM Host folder object.
    *
    * @return a negative result if o1 occurs first, 0 if the objects are equal or unknown and a positive integer if o2
    *         appears first.
    */
   public int compare(Object o1, Object o2)
   {
      try
      {
         String name1 = "";
         String name2 = "";

         // Only pairs of the same kind are compared. Mixed or unknown pairs count as equal, so a
         // stable sort keeps their original order.
         if (o1 instanceof GuestVm && o2 instanceof GuestVm)
         {
            name1 = ((GuestVm)o1).getVmParentPath();
            name2 = ((GuestVm)o2).getVmParentPath();
         }
         else if (o1 instanceof VmDisk && o2 instanceof VmDisk)
         {
            name1 = ((VmDisk)o1).getName();
            name2 = ((VmDisk)o2).getName();
         }
         else
         {
            return (0);
         }

         // Names are compared ignoring case, so "VmA" and "vma" compare as 0.
         return (name1.compareToIgnoreCase(name2));
      }
      catch (Exception e)
      {
         // eat up this exception, just return 0
      }
      // Reached only when reading a name throws, in which case the pair counts as equal.
      return (0);
   }
}
