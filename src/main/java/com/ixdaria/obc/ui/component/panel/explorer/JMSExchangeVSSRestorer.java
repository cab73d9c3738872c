package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.BorderLayout;

/**
 * The restorer of a Microsoft Exchange Server 2010 (VSS) backup set: its database and log files
 * are listed and chosen as the files of a file set are, in the Exchange VSS tree.
 */
public class JMSExchangeVSSRestorer extends JFileRestorer
{
	public JMSExchangeVSSRestorer()
	{
		super();
		replaceFolderTree();
	}

	protected void replaceFolderTree()
	{
		jFolderPanel.remove(jFolderTreeExplorer);
		jFolderTreeExplorer = new JMSExchangeVSSTreeRestorer();
		jFolderTreeExplorer.setBorder(null);
		jFolderPanel.add(jFolderTreeExplorer, BorderLayout.CENTER);
		jFolderTreeExplorer.addTreeListener(treeListener);
	}
}
