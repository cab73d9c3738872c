/*
 * Callback pair for a node becoming selected and for the selection being emptied.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.util.EventListener;

public interface NodeSelectionListener extends EventListener {
    
    void onNodeSelected(ExplorerNode2 node);
    
    void onSelectionCleared();

}
