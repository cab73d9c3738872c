package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.backup.Vm;

import java.util.Comparator;

class NodeNameComparator implements Comparator
{
    private final BaseExplorerNode owner;
    
    NodeNameComparator(BaseExplorerNode bExplorerNode)
    {
        this.owner = bExplorerNode;
    }
    
    /**
     * Compares two objects for order. Two Vm objects are compared by their ids, ignoring case;
     * any other pair is treated as equal.
     *
     * @param o1 the first object to be compared.
     * @param o2 the second object to be compared.
     * @return a negative integer, zero, or a positive integer as the first argument is less than, equal to, or greater
     *         than the second.
     */
    public int compare(Object o1, Object o2)
    {
        // Ids compare ignoring case, so "VM1" and "vm1" count as equal. Arrays.sort is stable for
        // objects, so equal entries keep their listing order.
        if (o1 instanceof Vm && o2 instanceof Vm)
            return (((Vm) o1).getId().compareToIgnoreCase(((Vm) o2).getId()));
        
        return 0;
    }
}
