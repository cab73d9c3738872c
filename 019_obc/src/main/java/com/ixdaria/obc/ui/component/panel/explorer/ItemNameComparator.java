/*
 * Orders explorer items by title, ignoring case. Any pair where either side is not an ExplorerItem
 * compares as equal.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.obc.ExplorerItem;

import java.util.Comparator;

class ItemNameComparator
    implements Comparator
{
    private final VMwareTreeNode node;

    ItemNameComparator(VMwareTreeNode treeNode)
    {
        node = treeNode;
    }

    public int compare(Object o1, Object o2)
    {
        return o1 instanceof ExplorerItem && (o2 instanceof ExplorerItem) ? ((ExplorerItem)o1).getTitle().compareToIgnoreCase(((ExplorerItem)o2).getTitle()) : 0;
    }
}
