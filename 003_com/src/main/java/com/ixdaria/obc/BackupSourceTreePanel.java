/*
 * Builds a backup source tree whose hidden root holds a single "My Computer" node with one
 * system-state child, labelled from UIRes resources.
 */
package com.ixdaria.obc;

import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * A panel for selecting backup items.
 */
public class BackupSourceTreePanel extends BasePanel
{
protected static final Icon systemStateIcon = new ImageIcon(
	BackupSourceTreePanel.class.getResource("/images/node_ex_ss.gif"));

/**
 * Default constructor.
 */
public BackupSourceTreePanel()
	{
	// With the root hidden, the computer node appears at the top level.
	tree.setRootVisible(false);
	}

/**
 * Called to create the tree nodes.
 */
protected final FileTreeNode createRootNode()
	{
	/*
	 * Create the nodes.
	 */
	BaseTreeNode top = new BaseTreeNode(this);

	String myComputer = UIRes.resources.getMessage("MY_COMPUTER");
	// Both nodes are tied to the panel's current backupSet, and the file names are the display
	// labels.
	BaseTreeNode computer = new FixedSelectionNode(this, new File(myComputer),
		backupSet, FileIcons.computerIcon, myComputer, true, false, false);

	String btypeText = UIRes.resources.getMessage("BTYPE_SYSSTATE");
	computer.add(new BaseTreeNode(this, new File(btypeText),
		backupSet, systemStateIcon, btypeText, false, false, false));
	top.add(computer);

	return top;
	}
}
