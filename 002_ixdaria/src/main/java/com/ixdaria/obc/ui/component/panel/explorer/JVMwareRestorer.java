package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.BorderLayout;

public class JVMwareRestorer extends JFileRestorer
{
	/**
	 * Swaps the inherited folder tree for a VMware tree once the parent constructor has built the
	 * panel.
	 */
	public JVMwareRestorer()
	{
		super();
		initTree();
	}
	
	private void initTree()
	{
	     jFolderPanel.remove(jFolderTreeExplorer);
	     jFolderTreeExplorer = new JVMwareTreeRestorer(); //创建一个新的JVMwareTreeRestorer类来替换JFileTreeRestorer
	     jFolderTreeExplorer.setBorder(null);
	     jFolderPanel.add(jFolderTreeExplorer, BorderLayout.CENTER);
	      
	     jFileTable.setCellRenderer(new JVMwareRestorer$VMwareRestorerTableCellRenderer()); //负责右侧FileTable的渲染
	     
	     // The new tree must get the existing listener again, because it replaces the tree that
	     // had it.
	     jFolderTreeExplorer.setTreeListener(this.treeListener);
	}

}
