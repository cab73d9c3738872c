/*
 * Decrypter panel that replaces the inherited folder tree with a JVMwareTreeDecrypter, draws the
 * file table with the VMware restorer renderer, and gives the panel's tree listener to the new
 * tree.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.BorderLayout;

public class JVMwareDecrypter extends JFileDecrypter
{

	public JVMwareDecrypter(boolean isDelete)
	{
		super(isDelete);
		replaceFolderTree();
	}
	
	private void replaceFolderTree()
	{
	     jFolderPanel.remove(jFolderTreeExplorer);
	     jFolderTreeExplorer = new JVMwareTreeDecrypter(); //用JVMwareTreeDecrypter替换原有的目录树
	     jFolderTreeExplorer.setBorder(null);
	     jFolderPanel.add(jFolderTreeExplorer, BorderLayout.CENTER);
	      
	     jFileTable.setCellRenderer(new JVMwareRestorer.VMwareRestorerTableCellRenderer()); //负责右侧FileTable的渲染
	     
	     jFolderTreeExplorer.setTreeListener(this.treeListener);
	}
}
