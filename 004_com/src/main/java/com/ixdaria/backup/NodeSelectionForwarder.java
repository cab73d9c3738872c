/*
 * Passes each item-selected and selection-cleared callback straight to the LocaleConstants target
 * fixed at construction, without filtering.
 */
package com.ixdaria.backup;

/**
 * Forwards node selection events to the target.
 */
class NodeSelectionForwarder extends NodeEventAdapter 
{
  private final LocaleConstants target;
  NodeSelectionForwarder(LocaleConstants target) {this.target = target;}
  
  public final void onItemSelected(BaseTreeNode selectedNode)
  {
    target.selectNode(selectedNode);
  }
  
  public final void onSelectionCleared()
  {
    target.clearSelection();
  }
}
