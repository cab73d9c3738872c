/*
 * VM tree node under the given parent path, passing the VM id twice to the manager's VM node.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.microsoft.MSVMManager;

public class VirtualMachineNode extends MSVMManager.VMNode
{
	private final JMSVMTreeExplorer explorer;
	
	public VirtualMachineNode(JMSVMTreeExplorer explorer, String parentPath, String vmId)
	{
		super(parentPath, vmId, vmId);
		
		this.explorer = explorer;
	}
}
