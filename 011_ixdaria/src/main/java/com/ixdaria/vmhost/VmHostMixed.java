/*
 * Combines a server connection, made as VM_WORKSTATION, with local VMs and routes each VM
 * operation by its vmx path. Paths starting with "[" are in datastore form and go to the server
 * side or fusionDelegate. Other paths go to the local vmrunClient. A failed server login is
 * tolerated, and inventory and datastore loading then fall back to local VMs only. Register and
 * unregister do nothing.
 */
package com.ixdaria.vmhost;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.GuestVmListener;

public class VmHostMixed extends VmHostServer
{
	private VmrunClient fusionDelegate;

	public VmHostMixed(String sHost, String sUser, String sPwd, String sPort, String sFilePath, BackupSetEvent event, HostType t)
	{
		// The parent always gets VM_WORKSTATION whatever t is; t only configures fusionDelegate.
		super(sHost, sUser, sPwd, sPort, sFilePath, event, HostType.VM_WORKSTATION);

		fusionDelegate = new VmrunClient(t, sPort, sUser, sPwd);
	}

	@Override
	protected void initInstance()
	{
		try
		{
			// The parent creates vmrunClient before it attempts the login, so local operations
			// still work after a login VmException is swallowed.
			super.initInstance();
		}
		catch (Exception ex)
		{
			// A VmException raised by the server login is ignored; anything else is passed on
			if (!(ex instanceof VmException))
				throw ex;
		}
	}

	@Override
	protected void loadRegisteredVMs(String sUser, String sPwd, GuestVmListener event)
	{
		// inventoryNavigator stays null when the login failed before it was set; in that case only
		// local VMs are loaded.
		if (inventoryNavigator != null)
			super.loadRegisteredVMs(null, null, event);
		loadLocalVMs(event);
	}

	@Override
	protected void loadDatastoreMap()
	{
		if (inventoryNavigator != null)
			super.loadDatastoreMap();
	}

	@Override
	public void unregisterVm(GuestVm gvm)
	{
	}

	@Override
	public void registerVm(String sGuestVmxPath)
	{
	}

	@Override
	public boolean isPoweredOn(GuestVm gvm)
	{
		// A path like "[ds1] vm/a.vmx" is checked through the server inventory; any other path is
		// checked with vmrun.
		if (gvm.getVmxPath().startsWith("["))
			return super.isPoweredOn(gvm);

		return isPoweredOnByVmrun(gvm, vmrunClient);
	}

	@Override
	public void powerOn(GuestVm gvm) throws VmException
	{
		String sGuestVmxPath = gvm.getVmxPath();
		if (sGuestVmxPath.startsWith("["))
			fusionDelegate.powerOn(sGuestVmxPath);
		else
			vmrunClient.powerOn(sGuestVmxPath);
	}

	@Override
	public void powerOff(GuestVm gvm) throws VmException
	{
		String sGuestVmxPath = gvm.getVmxPath();
		if (sGuestVmxPath.startsWith("["))
			fusionDelegate.powerOff(sGuestVmxPath);
		else
			vmrunClient.powerOff(sGuestVmxPath);
	}

	@Override
	public void takeSnapshot(GuestVm gvm, String snapshotName, String sDescription, boolean waitToFinish,
		boolean quiesce) throws VmException
	{
		String sGuestVmxPath = gvm.getVmxPath();
		if (sGuestVmxPath.startsWith("["))
			fusionDelegate.takeSnapshot(sGuestVmxPath, snapshotName, sDescription, waitToFinish, quiesce);
		else
			vmrunClient.takeSnapshot(sGuestVmxPath, snapshotName, sDescription, waitToFinish, quiesce);
	}

	@Override
	public void removeSnapshot(GuestVm gvm, String snapshotName) throws VmException
	{
		String sGuestVmxPath = gvm.getVmxPath();
		if (sGuestVmxPath.startsWith("["))
			fusionDelegate.removeSnapshot(sGuestVmxPath, snapshotName);
		else
			vmrunClient.removeSnapshot(sGuestVmxPath, snapshotName);
	}
}
