/*
 * Passes every tree selection change, with its event, to SelectionTree's static
 * handleSelectionChange for the owning tree.
 */
package com.ixdaria.obc;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

class TreeSelectionHandler implements TreeSelectionListener
{
	private final SelectionTree owner;

	TreeSelectionHandler(SelectionTree tree)
	{
		owner = tree;
	}

	public final void valueChanged(TreeSelectionEvent e)
	{
                    SelectionTree.handleSelectionChange(owner, e);

	}
}
