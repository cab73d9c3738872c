/*
 * Adapts a vCenter-style connection for a host that may use VDDK, and each call asks
 * loadRootFolder, a per-context flag, whether to take the VDDK path or fall back to the parent's
 * behaviour. On the VDDK path, connect and disconnect also start and close VDDK, and every
 * TransferStream handed out by openOutput is recorded in a list. The index-based progress queries
 * read that list, and clearTransfers empties it. The rest classifies backup entries by their
 * ManagedNames type, builds parent chains for compute resources and datacenters, and reads version
 * and license data through the vSphere API.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.VersionUtil;
import com.vmware.vim25.LicenseManagerLicenseInfo;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.OutputStream;
import java.util.ArrayList;

public class VMHostVddk extends VCenterConnection
{
	/**
	 * Holds the TransferStreams opened while VDDK is active, in opening order, so an index given
	 * to the progress methods is a position in this list.
	 */
	private ArrayList progressStreams = new ArrayList();

	VMHostVddk( String vmHost, String user, String password, String cookieFile, BackupSetEvent event, HostContext hostContext )
	{
		super( vmHost, user, password, cookieFile, event, hostContext );
	}

	// whether VDDK is supported for the current host context
	private boolean loadRootFolder()
	{
		return vddkSupportByContext[ hostContext.ordinal() ];
	}

	@Override
	protected void connect()
	{
		// The base connection is made first, so VDDK is set up only once the session exists.
		super.connect();

		if ( loadRootFolder() )
			initVddk();
	}

	@Override
	public void disconnect()
	{
		// VDDK is closed only after the base session has been torn down.
		super.disconnect();

		if ( loadRootFolder() )
			closeVddk();
	}

	@Override
	protected void clearTransfers()
	{
		if ( loadRootFolder() )
			progressStreams.clear();
		else
			super.clearTransfers();
	}

	@Override
	protected int getTransferCount()
	{
		if ( loadRootFolder() )
			return progressStreams.size();
		else
			return super.getTransferCount();
	}

	@Override
	protected boolean isDone( int index )
	{
		if ( loadRootFolder() )
		{
			// An index outside the list counts as finished, so a caller polling past the end sees
			// nothing pending.
			if ( index >= 0 && index < progressStreams.size() )
				return ( (TransferStream)progressStreams.get( index ) ).isFinished();
			else
				return true;
		}
		else
			return super.isDone( index );
	}

	@Override
	protected String getEntryTarget( int index )
	{
		if ( loadRootFolder() )
		{
			if ( index >= 0 && index < progressStreams.size() )
			{
				TransferStream ps = (TransferStream)progressStreams.get( index );
				// The directory is joined to the file name as is, so it must already end with a
				// separator for the result to be a usable path.
				return ps.getDirectory() + ps.getFileName();
			}
			else
				return "";
		}
		else
			return super.getEntryTarget( index );
	}

	@Override
	protected int getEntryPercent( int index )
	{
		if ( loadRootFolder() )
		{
			if ( index >= 0 && index < progressStreams.size() )
			{
				TransferStream ps = (TransferStream)progressStreams.get( index );
				// Multiplying by 100L first keeps the arithmetic in long, and the division
				// truncates; for example, 1 of 3 bytes written gives 33.
				return (int)( 100L * ps.getWrittenSize() / ps.getTotalSize() );
			}
			else
				return 100;
		}
		else
			return super.getEntryPercent( index );
	}

	@Override
	protected OutputStream openOutput( String path, long offset )
	{
		OutputStream os = super.openOutput( path, offset );
		// Only streams that really are TransferStreams are tracked; any other stream is returned
		// but never shows up in progress.
		if ( loadRootFolder() && os instanceof TransferStream )
			progressStreams.add( (TransferStream)os );

		return os;
	}

	@Override
	protected boolean isResumable()
	{
		// VDDK contexts always count as resumable; other contexts leave the decision to the
		// parent.
		return loadRootFolder() || super.isResumable();
	}

	@Override
	protected boolean isEsxV2()
	{
		return hostContext == HostContext.VM_ESX_V2 || super.isEsxV2();
	}

	@Override
	protected boolean isEsxiV2()
	{
		return hostContext == HostContext.VM_ESXI_V2 || super.isEsxiV2();
	}

	@Override
	protected boolean useDatastoreUrls()
	{
		return false;
	}

	@Override
	protected String getInstanceName()
	{
		try
		{
			// When the version does not match "4", the name of the first ComputeResource found is
			// used; a failed lookup or an empty result falls back to instanceName.
			String version = getServiceInstance().getAboutInfo().getVersion();
			if ( !VersionUtil.matches( version, "4" ) )
			{
				ManagedEntity[] mec = getInventoryNavigator().searchManagedEntities( "ComputeResource" );
				if ( mec != null && mec.length > 0 )
					return mec[0].getName();
			}
		}
		catch ( Exception e )
		{
		}

		return this.instanceName;
	}

	@Override
	public String getRootFolderName()
	{
		return ManagedNames.RootServer.toString();
	}

	@Override
	public boolean isRootResourcePool( BackupEntry be )
	{
		// An entry counts as a root pool when its type equals any of these five names, compared
		// exactly.
		String[] names = { ManagedNames.RootResourcePool.toString(), ManagedNames.DataCenter.toString(), ManagedNames.Host.toString(), ManagedNames.HostFolder.toString(), ManagedNames.Cluster.toString() };
		for ( int i = 0; i < names.length; ++i )
		{
			if ( names[i].equals( be.getType() ) )
				return true;
		}

		return false;
	}

	@Override
	public boolean canDelete( BackupEntry be )
	{
		// Only entries whose type is one of these folder or vCenter setting types may be deleted.
		String[] names = { ManagedNames.VmFolder.toString(), ManagedNames.DatastoreFolder.toString(), ManagedNames.NetworkFolder.toString(), ManagedNames.VCenterLicensing.toString(), ManagedNames.VCenterServerSettings.toString(), ManagedNames.VCenterCustomAttributes.toString(), ManagedNames.VCenterMessageOfTheDay.toString(), ManagedNames.VCenterScheduledTasks.toString(), ManagedNames.VCenterHostProfiles.toString() };
		for ( int i = 0; i < names.length; ++i )
		{
			if ( names[i].equals( be.getType() ) )
				return true;
		}

		return false;
	}

	@Override
	public void collectParents( ManagedEntity me, ArrayList mes, ArrayList shorts )
	{
		// Entries are inserted at index 0, so the one added last ends up first; a compute resource
		// yields [resource pool, compute resource, ...earlier items].
		if ( me instanceof ComputeResource )
		{
			ComputeResource cr = VimUtil.toComputeResource( me );
			mes.add( 0, VimUtil.buildEntry( cr, false ) );
			shorts.add( 0, "" );

			mes.add( 0, VimUtil.buildEntry( cr.getResourcePool(), false ) );
			shorts.add( 0, "" );
		}
		else if ( me instanceof Datacenter )
		{
			Datacenter dc = VimUtil.toDatacenter( me );

			// Each folder lookup is guarded on its own, so one failing folder is skipped while the
			// others are still added. shorts is only extended after mes succeeds, which keeps the
			// two lists the same length. The final front order is datacenter, datastore, network,
			// VM folder, host folder.
			try
			{
				mes.add( 0, VimUtil.buildEntry( dc.getHostFolder(), false ) );
				shorts.add( 0, "" );
			}
			catch ( Exception e )
			{
			}

			try
			{
				mes.add( 0, VimUtil.buildEntry( dc.getVmFolder(), false ) );
				shorts.add( 0, "" );
			}
			catch ( Exception e )
			{
			}

			try
			{
				mes.add( 0, VimUtil.buildEntry( dc.getNetworkFolder(), false ) );
				shorts.add( 0, "" );
			}
			catch ( Exception e )
			{
			}

			try
			{
				mes.add( 0, VimUtil.buildEntry( dc.getDatastoreFolder(), false ) );
				shorts.add( 0, "" );
			}
			catch ( Exception e )
			{
			}

			mes.add( 0, VimUtil.buildEntry( dc, false ) );
			shorts.add( 0, "" );
		}
		// ignore rest of parents
	}

	@Override
	public boolean isHostVddkSupported()
	{
		// Gives true exactly when the version matches "4", the opposite case of the one that
		// getInstanceName handles.
		String version = getServiceInstance().getAboutInfo().getVersion();
		return VersionUtil.matches( version, "4" );
	}

	@Override
	protected boolean hasVcenterLicense()
	{
		String msg = "";

		try
		{
			// Only the first HostSystem's license manager is consulted.
			ManagedEntity[] mec = getInventoryNavigator().searchManagedEntities( "HostSystem" );
			if ( mec != null && mec.length > 0 )
			{
				HostSystem hs = (HostSystem)mec[0];
				LicenseManagerLicenseInfo[] licenses = hs.getLicenseManager().getLicenses();
				if ( licenses != null )
				{
					for ( LicenseManagerLicenseInfo license : licenses )
					{
						// A single license whose edition key fails isLicenseValid rejects the
						// whole host; an empty license array passes.
						if ( !isLicenseValid( license.getEditionKey() ) )
							return false;
					}

					return true;
				}
			}
		}
		catch ( Exception e )
		{
			msg = " " + e.getMessage();
		}

		// This is reached when there is no host, no license array, or an exception; only the last
		// case adds its message to the log text.
		logInfo( "checkVddkSupportLicense [getLicenseFail" + msg + "]" );

		return false;
	}

	@Override
	public boolean isVmLicensed( VirtualMachine vm )
	{
		// The decision ignores the given VM and depends only on isVmSupported.
		return isVmSupported();
	}
}
