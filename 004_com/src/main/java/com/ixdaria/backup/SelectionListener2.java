/*
 * Callbacks for a tree selection: either a single node becomes selected, or the selection is
 * cleared.
 */
package com.ixdaria.backup;

import java.util.EventListener;

public interface SelectionListener2 extends EventListener
{
    void onItemSelected(BaseTreeNode treeNode);
    void onSelectionCleared();
}
