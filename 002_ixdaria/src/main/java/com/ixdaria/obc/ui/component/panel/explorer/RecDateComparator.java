/*
 * Orders mail nodes by received date, newest first, by comparing the second argument's date with
 * the first. Any pair where either element is not a mail node compares equal.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.microsoft.MAPINodes;

import java.util.Comparator;

class RecDateComparator
    implements Comparator
{
    private final ExchangeFolderNode folderNode;

    RecDateComparator(ExchangeFolderNode folderNode)
    {
        this.folderNode = folderNode;
    }

    public int compare(Object o1, Object o2)
    {
        if (o1 instanceof MAPINodes.MAPIMailNode && o2 instanceof MAPINodes.MAPIMailNode)
        {
            Long recDate1 = new Long(((MAPINodes.MAPIMailNode) o1).getRecDate());
            Long recDate2 = new Long(((MAPINodes.MAPIMailNode) o2).getRecDate());
            // For example, dates 200 and 100 give 100 compared with 200, which is -1, so the node
            // dated 200 sorts first.
            return recDate2.compareTo(recDate1);
        }
        else
        {
            return 0;
        }
    }
}
