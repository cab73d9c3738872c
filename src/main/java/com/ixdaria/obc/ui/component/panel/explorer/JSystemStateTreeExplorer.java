package com.ixdaria.obc.ui.component.panel.explorer;

import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Explorer tree for System State backup sets: one node, "System State", that the user checks to
 * put the machine's system state into the backup set.
 */
public class JSystemStateTreeExplorer extends JTreeExplorer
{
	protected static final Icon SystemStateIcon = new ImageIcon(JSystemStateTreeExplorer.class.getResource("/images/node_ex_ss.gif"));

	public static final String SYSTEM_STATE = "System State";

	public JSystemStateTreeExplorer(boolean isNbswMode)
	{
		super(isNbswMode);

		// The root is shown so the system state node itself can be checked.
		jExplorerTree.setRootVisible(true);
	}

	protected ExplorerNode2 createRootNode()
	{
		return new FileTreeNode2(new File(SYSTEM_STATE), backupSet, SystemStateIcon, SYSTEM_STATE, true, true, true, true);
	}
}
