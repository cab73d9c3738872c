/*
 * Replaces the inherited folder tree with a JMSVMTreeDecrypter once the superclass constructor has
 * built the panel. It also unchecks the as-of-time option and hides the all-time option.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.BorderLayout;

public class JMSVMDecrypter extends JFileDecrypter
{
	public JMSVMDecrypter(boolean multi)
	{
		super(multi);

		replaceFolderTree();
	}

	protected void replaceFolderTree()
	{
		// The old tree leaves the CENTER slot before the new one goes in, and the same
		// treeListener is attached to the new tree so its events reach the panel's handler.
		jFolderPanel.remove(jFolderTreeExplorer);
		jFolderTreeExplorer = new JMSVMTreeDecrypter();
		jFolderTreeExplorer.setBorder(null);
		jFolderPanel.add(jFolderTreeExplorer, BorderLayout.CENTER);
		jFolderTreeExplorer.addTreeListener(treeListener);
		jAsOfTimeRadioButton.setChecked(false);
		jAllTimeRadioButton.setVisible(false);
	}
}
