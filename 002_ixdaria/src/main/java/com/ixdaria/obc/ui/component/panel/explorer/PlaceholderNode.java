package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.microsoft.MAPINodes;

/**
 * A MAPINodes.MAPINode created for a filtered path that is not listed under its parent node.
 */
public class PlaceholderNode
    extends MAPINodes.MAPINode
{

    /**
     * Constructor to create a PlaceholderNode
     *
     * @param server String name of the server
     * @param path   String full path to the node
     * @param type   String type, e.g., USER_TYPE
     * @param isDir  boolean flag passed on to the MAPINodes.MAPINode
     * @param dName  String value to use as the displayed text on the tree
     */
    public PlaceholderNode(String server, String path, String type, boolean isDir, String dName)
    {
        // All values go straight to MAPINodes.MAPINode. isDir decides whether loadFiles files this node
        // among the sub-folders or the mail items.
        super(server, path, type, isDir, dName);
    }
}
