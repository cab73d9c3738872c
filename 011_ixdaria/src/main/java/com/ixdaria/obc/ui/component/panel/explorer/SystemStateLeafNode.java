/*
 * A system-state tree node that never expands. It reuses the parent node's construction and its
 * empty child loading.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.encryptedio.BackupSet;

import javax.swing.Icon;

class SystemStateLeafNode extends SystemStateNode
{
	private final JSystemStateTreeExplorer explorer;

	/**
	 * SystemStateLeafNode
	 *
	 */
	SystemStateLeafNode( final JSystemStateTreeExplorer explorer, Object uObject, BackupSet jbSet,
					 Icon icon, String text, boolean folder, boolean enabled, boolean expandable, boolean visible )
	{
		super( explorer, uObject, jbSet, icon, text, folder, enabled, expandable, visible );
		this.explorer = explorer;
	} /* End of SystemStateLeafNode() */


	/**
	 * expandChildren()
	 *
	 * @return a <code>boolean</code>
	 */
	public boolean expandChildren()
	{
		// Always false, so the node stays a leaf whatever the expandable flag passed to the
		// constructor.
		return false;
	} /* End of expandChildren() */
} /* End of SystemStateLeafNode */
