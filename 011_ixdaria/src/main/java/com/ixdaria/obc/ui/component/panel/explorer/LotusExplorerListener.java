/*
 * Forwards explorer events to the JLotusExplorer given at construction, so a selected node is
 * passed to its setNode and a refresh request calls its refresh.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

class LotusExplorerListener extends ExplorerListener
{
    private final JLotusExplorer lotusExplorer;

    LotusExplorerListener(JLotusExplorer lotusExplorer)
    {
        super();

        this.lotusExplorer = lotusExplorer;
    }

    public void onNodeSelected(ExplorerNode2 node)
    {
        this.lotusExplorer.setNode(node);
    }

    public void onRefresh()
    {
        this.lotusExplorer.refresh();
    }
}
