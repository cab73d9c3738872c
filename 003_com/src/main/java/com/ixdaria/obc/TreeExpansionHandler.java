/*
 * Forwards tree expansion events to BasePanel.onTreeExpanded for the stored panel and ignores
 * collapses.
 */
package com.ixdaria.obc;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;

class TreeExpansionHandler
        implements TreeExpansionListener {
  private final BasePanel tree;

  TreeExpansionHandler(BasePanel tree) {
    this.tree = tree;
  }

  public final void treeExpanded(TreeExpansionEvent e) {
    BasePanel.onTreeExpanded(tree, e);
  }

  public final void treeCollapsed(TreeExpansionEvent e) {
  }
}
