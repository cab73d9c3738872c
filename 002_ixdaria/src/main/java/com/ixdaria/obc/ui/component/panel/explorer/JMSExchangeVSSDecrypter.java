/*
 * Decrypter panel that, right after construction, removes the inherited folder tree and puts a
 * JMSExchangeVSSTreeDecrypter in the centre with the same tree listener. It also makes the
 * as-of-time choice non-editable and hides the all-time option.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.BorderLayout;

public class JMSExchangeVSSDecrypter extends JFileDecrypter
{	
	public JMSExchangeVSSDecrypter(boolean inAdvMode)
	{
		super(inAdvMode);
		replaceFolderTree();
	}
	
	protected void replaceFolderTree()
	{
		jFolderPanel.remove(jFolderTreeExplorer);
		jFolderTreeExplorer = new JMSExchangeVSSTreeDecrypter();
		jFolderTreeExplorer.setBorder(null);
		jFolderPanel.add(jFolderTreeExplorer, BorderLayout.CENTER);
		jFolderTreeExplorer.addTreeListener(treeListener);
		jAsOfTimeRadioButton.setEditable(false);
		jAllTimeRadioButton.setVisible(false);
	}
}
