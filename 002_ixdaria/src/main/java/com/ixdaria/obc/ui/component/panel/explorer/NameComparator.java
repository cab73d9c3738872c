/*
 * Orders MAPI nodes by the folder node's display name, ignoring case, so the separator is already
 * replaced by a backslash before the comparison. Any pair where either element is not a MAPINode
 * compares equal.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.microsoft.MAPINodes;

import java.util.Comparator;

class NameComparator
    implements Comparator
{
    private final ExchangeFolderNode folderNode;

    NameComparator(ExchangeFolderNode folderNode)
    {
        this.folderNode = folderNode;
    }

    public int compare(Object o1, Object o2)
    {
        if (o1 instanceof MAPINodes.MAPINode && o2 instanceof MAPINodes.MAPINode)
        {
            MAPINodes.MAPINode node1 = (MAPINodes.MAPINode) o1;
            MAPINodes.MAPINode node2 = (MAPINodes.MAPINode) o2;
            // For example, "inbox" and "Inbox" compare as 0, and "Archive" sorts before "drafts".
            return folderNode.getNodeDisplayName(node1).compareToIgnoreCase(folderNode.getNodeDisplayName(node2));
        }
        else
        {
            return 0;
        }
    }
}
