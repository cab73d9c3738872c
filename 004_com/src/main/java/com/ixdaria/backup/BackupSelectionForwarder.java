/*
 * Relays the item-selected and selection-cleared callbacks one-to-one to the panel given at
 * construction, adding no logic of its own.
 */
package com.ixdaria.backup;

/**
 * Forwards node selection events to a {@link BackupSelectionPanel}.
 */
class BackupSelectionForwarder extends NodeEventAdapter 
{ 
  final private BackupSelectionPanel target;
  BackupSelectionForwarder(BackupSelectionPanel target) {this.target = target;}

  public final void onItemSelected(BaseTreeNode selectedNode)
  {
    target.selectNode(selectedNode);
  }
  
  public final void onSelectionCleared()
  {
    target.clearSelection();
  }
}
