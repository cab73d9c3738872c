package com.ixdaria.obc;

/**
 * Shows the folder selected in the owner's tree in its table, and reloads the table when the tree
 * has been built.
 */
class NodeListener extends AbstractBackupListener
{
    private final ItemBrowserPanel owner;

    NodeListener(ItemBrowserPanel panel)
    {
        owner = panel;
    }

    public final void onFileEvent(FileTreeNode node)
    {
        owner.setCurrentNode(node);
    }

    public final void onComplete()
    {
        owner.onRefresh();
    }
}
