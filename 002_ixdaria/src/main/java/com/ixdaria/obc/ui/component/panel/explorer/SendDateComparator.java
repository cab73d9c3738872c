/*
 * Orders mail nodes by sent date, newest first, by comparing the second argument's date with the
 * first. Any pair where either element is not a mail node compares equal.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.microsoft.MAPINodes;

import java.util.Comparator;

class SendDateComparator
    implements Comparator
{
    private final ExchangeFolderNode folderNode;

    SendDateComparator(ExchangeFolderNode folderNode)
    {
        this.folderNode = folderNode;
    }

    public int compare(Object o1, Object o2)
    {
        if (o1 instanceof MAPINodes.MAPIMailNode && o2 instanceof MAPINodes.MAPIMailNode)
        {
            Long sendDate1 = new Long(((MAPINodes.MAPIMailNode) o1).getSendDate());
            Long sendDate2 = new Long(((MAPINodes.MAPIMailNode) o2).getSendDate());
            // For example, dates 300 and 500 give 500 compared with 300, which is 1, so the node
            // dated 500 sorts first.
            return sendDate2.compareTo(sendDate1);
        }
        else
        {
            return 0;
        }
    }
}
