/*
 * Routes explorer events to JFileExplorer: a selected node becomes the explorer's current node
 * through setNode, and a refresh request calls refresh.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

/**
 * <pre>
 * User action listener implementation
 * </pre>
 */
class FileExplorerListener extends ExplorerListener {

    private final JFileExplorer explorer;

    FileExplorerListener(JFileExplorer explorer) {
        this.explorer = explorer;
    }
    
    public void onNodeSelected(ExplorerNode2 node) {
        explorer.setNode(node);
    }

    public void onRefresh() {
        explorer.refresh();
    }

}
