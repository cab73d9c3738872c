package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.microsoft.MSVMManager;

/**
 *	<p>Node representing a Server of a cluster or a stand alone server in a host</p>
 * 
*/
public class ServerTreeNode extends MSVMManager.ServerNode
{
	private final JMSVMTreeExplorer explorer;

	/**
	 * n is passed unchanged as the superclass name.
	 */
	public ServerTreeNode(JMSVMTreeExplorer explorer, String n)
	{
		super(n);
		this.explorer = explorer;
	}
}
