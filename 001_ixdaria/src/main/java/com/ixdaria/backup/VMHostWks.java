/*
 * Represents a VMware Workstation host whose base server is always built with the VM_WORKSTATION
 * context, and keeps a separate command helper, cli, built with the context the caller supplied.
 * Power and snapshot operations choose a backend per VM: managed VMs go through cli, the others
 * through the inherited cmd. Inventory loading and datastore mapping use the parent only when an
 * inventory navigator exists, and registering or unregistering does nothing.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.EventListener;

public class VMHostWks extends VmwareHostServer
{
	private VMHostWksCmd cli;

	public VMHostWks( String vmHost, String user, String password, String cookieFile, String certFile, BackupSetEvent event, HostContext hostContext )
	{
		// The hostContext argument is ignored here and only reaches cli below.
		super( vmHost, user, password, cookieFile, certFile, event, HostContext.VM_WORKSTATION );

		cli = new VMHostWksCmd( hostContext, cookieFile, user, password );
	}

	@Override
	protected void initialize()
	{
		try
		{
			// super.initialize() may throw HostServerException without declaring it; it is ignored here
			if ( false )
				throw (HostServerException)null;
			super.initialize();
		}
		catch ( HostServerException e )
		{
		}
	}

	@Override
	protected void loadRegisteredVMs( String username, String password, EventListener listener )
	{
		// The parent lookup runs without credentials and only with a navigator; the
		// single-argument load then runs in every case.
		if ( inventoryNavigator != null )
			super.loadRegisteredVMs( null, null, listener );

		loadRegisteredVMs( listener );
	}

	@Override
	protected void loadDatastoreMap()
	{
		if ( inventoryNavigator != null )
			super.loadDatastoreMap();
	}

	// IMPLEMENTATION

	@Override
	public void unregisterVm( GuestVm gvm )
	{
		// nothing to do
	}

	@Override
	public void registerVm( String vmxFile )
	{
		// nothing to do
	}

	@Override
	public boolean isPoweredOn( GuestVm gvm ) throws HostServerException
	{
		gvm.getVmxPath();
		// Managed VMs ask the parent for their state, while power changes for them go through cli;
		// unmanaged VMs are checked through cmd.
		if ( gvm.isManaged() )
			return super.isPoweredOn( gvm );
		else
			return isPoweredOn( gvm, cmd );
	}

	@Override
	public void powerOn( GuestVm gvm ) throws HostServerException
	{
		String vmxPath = gvm.getVmxPath();
		// Every operation below picks cli for managed VMs and cmd for the rest, always passing the
		// VM's vmx path.
		if ( gvm.isManaged() )
			cli.powerOn( vmxPath );
		else
			cmd.powerOn( vmxPath );
	}

	@Override
	public void powerOff( GuestVm gvm ) throws HostServerException
	{
		String vmxPath = gvm.getVmxPath();
		if ( gvm.isManaged() )
			cli.powerOff( vmxPath );
		else
			cmd.powerOff( vmxPath );
	}

	@Override
	public void takeSnapshot( GuestVm gvm, String snapshotName, String description, boolean quiesce, boolean memory ) throws HostServerException
	{
		String vmxPath = gvm.getVmxPath();
		if ( gvm.isManaged() )
			cli.takeSnapshot( vmxPath, snapshotName, description, quiesce, memory );
		else
			cmd.takeSnapshot( vmxPath, snapshotName, description, quiesce, memory );
	}

	@Override
	public void removeSnapshot( GuestVm gvm, String snapshotName ) throws HostServerException
	{
		String vmxPath = gvm.getVmxPath();
		if ( gvm.isManaged() )
			cli.removeSnapshot( vmxPath, snapshotName );
		else
			cmd.removeSnapshot( vmxPath, snapshotName );
	}

}
