/*
 * Orders SelectionTree children. Trees without a node come first, then non-file items before file
 * items, and within each group paths are ordered by String.compareTo. Arguments that are not
 * SelectionTree compare as equal, and any exception raised while comparing also yields 0. The
 * owner tree is stored when the comparator is built.
 */
package com.ixdaria.obc;

import java.util.Comparator;

class SelectionNodeComparator
    implements Comparator
{
    private final SelectionTree owner;

    SelectionNodeComparator(SelectionTree owner)
    {
        this.owner = owner;
    }

    public int compare(Object first, Object second)
    {
        try
        {
            String s1 = "";
            if (!(first instanceof SelectionTree) || !(second instanceof SelectionTree))
                return 0;
            // When both nodes are null, the first argument is reported as smaller.
            if (SelectionTree.getNodeOf((SelectionTree)first) == null)
                return -1;
            if (SelectionTree.getNodeOf((SelectionTree)second) == null)
                return 1;
            // File items are sorted after all other items
            boolean isOneFile = SelectionTree.getNodeOf((SelectionTree)first).isFileItem();
            boolean isTwoFile = SelectionTree.getNodeOf((SelectionTree)second).isFileItem();
            if (isOneFile && !isTwoFile)
                return 1;
            if (!isOneFile && isTwoFile)
                return -1;
            return SelectionTree.getNodeOf((SelectionTree)first).getPath().compareTo(SelectionTree.getNodeOf((SelectionTree)second).getPath());
        }
        catch (Exception ex) { }
        return 0;
    }
}
