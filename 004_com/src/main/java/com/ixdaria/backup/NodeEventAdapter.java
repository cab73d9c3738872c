package com.ixdaria.backup;

/**
 * <code>NodeEventAdapter</code> implements the <code>SelectionListener2</code> for the convenience of use.
 *
 */
public abstract class NodeEventAdapter implements SelectionListener2 {
	public void onSelectionCleared(){
	}
	public void onItemSelected(BaseTreeNode iNode){
	}
}
