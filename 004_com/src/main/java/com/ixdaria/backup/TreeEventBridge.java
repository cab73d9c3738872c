/*
 * Adapter that turns node events into controller calls: a selected node goes to selectNode and a
 * cleared selection goes to clearSelection.
 */
package com.ixdaria.backup;

/**
 * <p>Forwards node selection events to its tree controller.</p>
 */
class TreeEventBridge extends NodeEventAdapter
{
    private final TreeController controller;


    TreeEventBridge(TreeController controller)
    {
        super();
        this.controller = controller;
    }


    public final void onItemSelected(BaseTreeNode selected)
    {
        controller.selectNode(selected);
    }

    public final void onSelectionCleared()
    {
        controller.clearSelection();
    }
}
