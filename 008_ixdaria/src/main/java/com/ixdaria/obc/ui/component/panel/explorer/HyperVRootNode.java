/*
 * Root tree node of type ROOT_TYPE with an empty parent path, whose name doubles as the server
 * name.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.microsoft.MSVMManager;

public class HyperVRootNode extends MSVMManager.Node
{
	private final JMSVMTreeExplorer explorer;
	
	public HyperVRootNode(JMSVMTreeExplorer explorer, String msvmVM)
	{
		super("", "ROOT_TYPE", msvmVM, msvmVM);
		
		this.explorer = explorer;
	}
	
	public String getServerName()
	{
		return getName();
	}
}
