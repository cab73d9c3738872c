package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.vmhost.FileItem;
import com.ixdaria.vmhost.GuestVm;
import com.ixdaria.vmhost.VmException;

/**
 * The <code>ItemNameComparator</code> class compares two items by their names,
 * ignoring case. Items that are not both of the same supported type compare as equal.
 * 
 */
class ItemNameComparator implements java.util.Comparator
{
    /**
     * Held but never read by compare.
     */
    private final ItemListProvider outer;
    
    ItemNameComparator(ItemListProvider boj) { outer = boj; }
    
    public int compare(Object o1, Object o2)
    {
        try
        {
            String name1 = "";
            String name2 = "";

            if (o1 instanceof GuestVm && o2 instanceof GuestVm)
            {
                name1 = ((GuestVm)o1).getName();
                name2 = ((GuestVm)o2).getName();
            }
            else if (o1 instanceof FileItem && o2 instanceof FileItem)
            {
                name1 = ((FileItem)o1).getName();
                name2 = ((FileItem)o2).getName();
            }
            else
            {
                // Pairs of different or unsupported types compare as equal, so their relative
                // order is left to the sort.
                return 0;
            }

            return name1.compareToIgnoreCase(name2);
        }
        catch (VmException ve)
        {
            // A name that cannot be read makes the pair equal instead of aborting the sort.
            return 0;
        }
    }
}
