package com.ixdaria.vmhost;

import com.ixdaria.afc.event.GuestVmListener;
import com.vmware.vim25.mo.VirtualMachine;

/**
 * A VM of a vSphere host, as the host's inventory gives it.
 */
class VSphereVm extends GuestVm
{
	private final String vmId;

	VSphereVm(String vmxPath, VmHostServer host, VirtualMachine vm, GuestVmListener listener)
	{
		super(vmxPath, listener);
		this.name = vm.getName();
		this.uuid = vm.getConfig().getUuid();
		this.vmId = vm.getMOR().getVal();
	}

	/** The host's id of the VM, which vim-cmd takes. */
	public String getVmId()
	{
		return vmId;
	}
}
