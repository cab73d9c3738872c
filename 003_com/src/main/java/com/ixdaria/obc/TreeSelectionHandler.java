/*
 * Tree selection listener that passes each selection change, with its event and owning panel, to
 * the static BaseTreePanel.dispatchTreeSelected.
 */
package com.ixdaria.obc;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

class TreeSelectionHandler implements TreeSelectionListener
{
	private final BaseTreePanel mOwner;
	TreeSelectionHandler(BaseTreePanel treePanel)
	{
		mOwner = treePanel;
	}
	
	public final void valueChanged(TreeSelectionEvent ev)
	{
		BaseTreePanel.dispatchTreeSelected(mOwner, ev);
	}
}
