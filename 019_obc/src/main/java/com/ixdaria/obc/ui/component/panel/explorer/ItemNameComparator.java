package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.obc.ExplorerItem;

import java.util.Comparator;

class ItemNameComparator
    implements Comparator
{
    private final VMwareTreeNode node;

    ItemNameComparator(VMwareTreeNode vmwaretreenode)
    {
        node = vmwaretreenode;
    }

    /**
     * Case-insensitive by title. Any pair involving a non-ExplorerItem compares equal, so such
     * items have no defined order.
     */
    public int compare(Object obj, Object obj1)
    {
        return obj instanceof ExplorerItem && (obj1 instanceof ExplorerItem) ? ((ExplorerItem)obj).getTitle().compareToIgnoreCase(((ExplorerItem)obj1).getTitle()) : 0;
    }
}
