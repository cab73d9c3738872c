/*
 * Comparator that JVMwareExplorerNode.sortChildren uses to order loaded children. compare ranks
 * items by the names nameOf returns, without regard to case. Those names are the sort name of a
 * BackupEntry, the guest name of a GuestVm, the name of a VmdkFile, and toString for anything
 * else.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.backup.GuestVm;
import com.ixdaria.backup.VmdkFile;
import com.ixdaria.backup.BackupEntry;

import java.util.Comparator;

/**
 * Sorts child items by name, ignoring case. Items without a name are sorted last.
 */
class NodeNameComparator implements Comparator
{
    private final JVMwareExplorerNode parentNode;

    NodeNameComparator(JVMwareExplorerNode node)
    {
        parentNode = node;
    }

    public int compare(Object o1, Object o2)
    {
        String sv1, sv2;

        sv1 = nameOf(o1);
        sv2 = nameOf(o2);

        if (sv1 == null)
        {
            // Two null names compare as equal. For example, "alpha" against "Beta" gives a
            // negative result, so alpha comes first.
            return (sv2 == null ? 0 : 1);
        }
        else if (sv2 == null)
        {
            return -1;
        }
        else
        {
            return sv1.compareToIgnoreCase(sv2);
        }
    }

    /**
     * Returns the name used for sorting the given item.
     */
    protected String nameOf(Object obj)
    {
        if (obj == null)
            return null;

        // An exception from any of these getters falls through to toString, so an item whose name
        // cannot be read still gets a sort key.
        try
        {
            if (obj instanceof BackupEntry)
            {
                return ((BackupEntry) obj).getSortName();
            }
            else if (obj instanceof GuestVm)
            {
                return ((GuestVm)obj).getGuestName();
            }
            else if (obj instanceof VmdkFile)
            {
                return ((VmdkFile)obj).getName();
            }
        }
        catch (Throwable t)
        {
        }

        return obj.toString();
    }
}
