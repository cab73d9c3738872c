/*
 * File or folder node under a VM in the Hyper-V tree: a folder gets type T and a file gets type F,
 * and the name is passed twice. HyperVTreeNode gives F nodes no child paths.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.microsoft.MSVMManager;

/**
 *	<p>Tree node representing a flat file</p>
 * 
*/
public class VmFileTreeNode extends MSVMManager.VMFileNode
{
	private final JMSVMTreeExplorer explorer;

	public VmFileTreeNode(JMSVMTreeExplorer explorer, String np, String n, boolean folder)
	{
		super(np, folder ? "T" : "F", n, n);
		this.explorer = explorer;
	}
}
