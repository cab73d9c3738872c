/*
 * Connects to a VMware SDK endpoint, checks that the server is the expected product, and caches
 * its datastore and VM lists. connect checks the host and port, builds the SDK URL and stores the
 * credentials, then login opens a ServiceInstance, compares the server's reported name and version
 * with the expected product, and fills in name, address and username from the server's about info.
 * getResources and getVms fill their arrays on first use under one shared lock and keep them until
 * refresh logs out, clears both caches and logs in again. VM lookups go through the cached getVms
 * list; guest shutdown opens its own VmGate session with the stored URL and credentials, and
 * openShellConnection chooses SSH or Windows-share storage from what getUsername reports.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.vmware.VMwareBackupManager;
import com.ixdaria.afc.vmware.VmGate;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.VirtualMachineCapability;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import lombok.SneakyThrows;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;

public class VSphereConnection extends BasicHypervisor
{
	/**
	 * Product key checked in login; only APPVERSION_ESX, APPVERSION_ESXI and APPVERSION_VMSERVER2
	 * select a check, and any other key skips it.
	 */
	public String expectedVersion;

	public String host;

	public String url;

	/**
	 * Guards the session, the navigator and both caches; Java monitors are reentrant, so refresh
	 * can call close and login while already holding it.
	 */
	private final Object lock = new Object();

	public String password;

	VMwareBackupManager backupManager;

	/**
	 * Account name used for every login, because login overwrites the inherited username field
	 * with the server's OS type.
	 */
	public String username2;

	ServiceInstance serviceInstance;

	InventoryNavigator inventoryNavigator;

	AboutInfo aboutInfo;

	/**
	 * Null until getResources completes once, and null again after refresh.
	 */
	VmResource[] datastoreEntries;

	/**
	 * Null until getVms completes once, and null again after refresh.
	 */
	Vm[] vmEntries;

	protected void connect( String expectedVersion, String host, String port, String username,
													String password, VMwareBackupManager backupManager )
			throws HypervisorException
	{
		// Runs before any field is set, so a rejected host leaves the previous connection values
		// in place.
		this.validateHost( host );
		port = resolvePort( port, expectedVersion );

		this.expectedVersion = expectedVersion;
		this.host = host;
		this.username2 = username;
		this.password = password;
		this.url = new StringBuffer().append( "https://" ).append( host ).append( ":" ).append( port )
																 .append( "/sdk" ).toString();
		// login reads url, username2, password, expectedVersion and host, so all of them must be
		// stored before it runs.
		this.backupManager = backupManager;

		login();
	}

	private void validateHost( String host ) throws HypervisorException
	{
		if( host == null || "".equals( host ) )
		{
			throw new HypervisorException( "Invalid VMware Host." );
		}
	}

	/**
	 * A null or whitespace-only port falls back to the product default; any other value must parse
	 * as an int and is returned as given, so " 443" is rejected because parseInt does not trim.
	 */
	private String resolvePort( String port, String expectedVersion ) throws HypervisorException
	{
		if( port == null || "".equals( port.trim() ) ) return defaultPort( expectedVersion );

		try
		{
			Integer.parseInt( port );

			return port;
		}
		catch( Throwable t )
		{
			throw new HypervisorException( "Invalid VMware Port." );
		}
	}

	public static String defaultPort( String expectedVersion )
	{
		// The VMware Server 2 key defaults to 8333; every other key, including null, gets 443.
		if( "APPVERSION_VMSERVER2".equals( expectedVersion ) )
		{
			return "8333";
		}

		return "443";
	}

	/**
	 * Lets the checked HypervisorException thrown below escape without a throws clause.
	 */
	@SneakyThrows
	private void login()
	{
		synchronized( lock )
		{
			try
			{
				this.serviceInstance = new ServiceInstance( new URL( url ), username2, password, true );
			}
			catch( RemoteException re )
			{
				throw new HypervisorException( "Login failed." );
			}
			catch( MalformedURLException mue )
			{
				throw new HypervisorException( new StringBuffer().append( "Login URL corrupted. (" )
																														.append( url ).append( ")" )
																														.toString() );
			}

			// The reported name and version are joined with a space to form the string the
			// detector checks, such as "Name 1.0".
			this.aboutInfo = this.serviceInstance.getAboutInfo();

			String reportingName = new StringBuffer().append( this.aboutInfo.getName() ).append( " " )
																							 .append( this.aboutInfo.getVersion() )
																							 .toString();
			if( expectedVersion.equals( "APPVERSION_ESX" ) )
			{
				if( !HostTypeDetector.isEsx( reportingName ) )
				{
					throw new HypervisorException( new StringBuffer().append( "Server mismatches (code 1023) the expected: " )
																													 .append( expectedVersion )
																													 .toString() );
				}
			}
			else if( expectedVersion.equals( "APPVERSION_ESXI" ) )
			{
				if( !HostTypeDetector.isEsxi( reportingName ) )
				{
					throw new HypervisorException( new StringBuffer().append( "Server mismatches (code 1023) the expected: " )
																													 .append( expectedVersion )
																													 .toString() );
				}
			}
			else if( expectedVersion.equals( "APPVERSION_VMSERVER2" ) )
			{
				if( !HostTypeDetector.isVmwareServer2( reportingName ) )
				{
					throw new HypervisorException( new StringBuffer().append( "Server mismatches (code 1023) the expected: " )
																													 .append( expectedVersion )
																													 .toString() );
				}
			}
			// Both inventory searches start from this root folder.
			Folder rootFolder = this.serviceInstance.getRootFolder();
			this.inventoryNavigator = new InventoryNavigator( rootFolder );

			// Combined as "<name> <version>@<host>"; isEsx and isEsxi test this string, so they
			// depend on a completed login.
			this.name = new StringBuffer().append( this.aboutInfo.name ).append( " " )
																		.append( this.aboutInfo.version ).append( "@" )
																		.append( this.host ).toString();
			this.address = new StringBuffer().append( this.aboutInfo.fullName ).append( " by " )
																			 .append( this.aboutInfo.vendor ).append( "@" )
																			 .append( this.host ).toString();

			// The server's OS type is stored in the inherited username field.
			this.username = this.aboutInfo.osType;
		}
	}

	@SneakyThrows
	public VmResource[] getResources()
	{
		synchronized( this.lock )
		{
			// Later calls return the same array without contacting the server until refresh clears
			// it.
			if( this.datastoreEntries != null ) return this.datastoreEntries;

			ArrayList datastoreEntryList = new ArrayList( 30 );

			Datastore storage = null;
			Datacenter datacenter = null;

			ManagedEntity[] datacenters = null;
			try
			{
				// RuntimeFault is caught before the broader RemoteException so that the two
				// failures carry different codes, 3104 and 3106.
				datacenters = this.inventoryNavigator.searchManagedEntities( "Datacenter" );
			}
			catch( RuntimeFault rf )
			{
				String rfMessage = rf.getMessage();
				if( rfMessage == null ) rfMessage = "";
				throw new HypervisorException( new StringBuffer().append( "Cannot search Datacenter (code 3104), because " )
																												.append( rf.getClass().getName() )
																												.append( " " ).append( rfMessage )
																												.toString() );
			}
			catch( RemoteException re )
			{
				String reMessage = re.getMessage();
				if( reMessage == null ) reMessage = "";
				throw new HypervisorException( new StringBuffer().append( "Cannot search Datacenter (code 3106), because " )
																												.append( re.getClass().getName() )
																												.append( " " ).append( reMessage )
																												.toString() );
			}
			// A null search result returns null without caching, so the next call searches again;
			// an empty result caches an empty array.
			if( datacenters != null )
			{
				for( int i = 0; i < datacenters.length; i++ )
				{
					datacenter = (Datacenter) datacenters[i];

					Datastore[] storages = datacenter.getDatastores();

					if( storages != null )
					{
						for( int j = 0; j < storages.length; j++ )
						{
							storage = storages[j];

							// One entry per datastore of each datacenter; two datacenters with
							// three and one datastores give four entries, in search order.
							datastoreEntryList.add( new DatastoreVolume( this, datacenter, storage ) );
						}

					}

				}

			}
			else return null;

			// The raw list is copied into a typed array so that callers get VmResource elements.
			this.datastoreEntries = new VmResource[datastoreEntryList.size()];

			for( int i = 0; i < this.datastoreEntries.length; i++ )
			{
				this.datastoreEntries[i] = ( (VmResource) datastoreEntryList.get( i ) );
			}

			return this.datastoreEntries;
		}
	}

	@SneakyThrows
	public Vm[] getVms()
	{
		synchronized( this.lock )
		{
			if( this.vmEntries != null ) return this.vmEntries;

			ManagedEntity[] machines = null;
			try
			{
				machines = this.inventoryNavigator.searchManagedEntities( "VirtualMachine" );
			}
			catch( RuntimeFault rf )
			{
				String rfMessage = rf.getMessage();
				if( rfMessage == null ) rfMessage = "";
				throw new HypervisorException( new StringBuffer().append( "Cannot search VM (code 3205), because " )
																												.append( rf.getClass().getName() )
																												.append( " " ).append( rfMessage )
																												.toString() );
			}
			catch( RemoteException re )
			{
				String reMessage = re.getMessage();
				if( reMessage == null ) reMessage = "";
				throw new HypervisorException( new StringBuffer().append( "Cannot search VM (code 3207), because " )
																												.append( re.getClass().getName() )
																												.append( " " ).append( reMessage )
																												.toString() );
			}
			// As with datastores, a null search result is returned and not cached.
			if( machines == null ) return null;

			Vm[] entries = new Vm[machines.length];

			VirtualMachine machine = null;

			for( int i = 0; i < machines.length; i++ )
			{
				machine = (VirtualMachine) machines[i];

				VirtualMachineConfigInfo config = machine.getConfig();

				VirtualMachineCapability capability = machine.getCapability();

				VirtualMachineFileInfo files = config.files;

				// The last flag is true when the VM reports that it cannot hold multiple
				// snapshots.
				Vm vmBackup = new VmSnapshotBackup( this, machine.getName(), config.getGuestFullName(),
																						config.getUuid(), files.vmPathName,
																						!capability.multipleSnapshotsSupported, machine );

				entries[i] = vmBackup;
			}
			this.vmEntries = entries;
			return this.vmEntries;
		}
	}

	/**
	 * Logout, cache clearing and the new login all happen under the lock, so no other thread sees
	 * the empty caches before the new session exists.
	 */
	public void refresh()
	{
		synchronized( this.lock )
		{
			close();

			this.datastoreEntries = null;
			this.vmEntries = null;

			login();
		}
	}

	public void close()
	{
		synchronized( this.lock )
		{
			// The session reference is kept after logout; refresh replaces it in login.
			if( this.serviceInstance != null )
			{
				this.serviceInstance.getServerConnection().logout();
			}
		}
	}

	/**
	 * True when any VM has exactly this name; the first call may query the server through getVms.
	 */
	public boolean hasFeature( String vmName )
	{
		return null != findVirtualMachine( vmName );
	}

	/**
	 * Case-sensitive linear scan that returns the first match; the cast holds because getVms only
	 * builds VmSnapshotBackup entries.
	 */
	private VmSnapshotBackup findVirtualMachine( String vmName )
	{
		Vm[] vms = getVms();

		for( int i = 0; i < vms.length; i++ )
		{
			Vm vm = vms[i];

			if( vm.getName().equals( vmName ) )
			{
				return (VmSnapshotBackup) vm;
			}
		}

		return null;
	}

	// Reconnects, then reports whether the named VM exists and is powered on.
	public boolean hasVm( String vmName )
	{
		// Refreshing first makes both the lookup and the power state come from a new session and a
		// new inventory.
		refresh();

		VmSnapshotBackup vm = findVirtualMachine( vmName );

		if( vm == null )
		{
			return false;
		}

		VirtualMachineRuntimeInfo vmRuntime = null;
		try
		{
			vmRuntime = vm.vm.getRuntime();
		}
		catch( Exception e )
		{
			// Any failure while reading runtime info counts as not running.
			return false;
		}

		if( vmRuntime != null )
		{
			return vm.vm.getRuntime().getPowerState().equals( VirtualMachinePowerState.poweredOn );
		}

		return false;
	}

	public void shutdownGuestOs( String vmName ) throws HypervisorException
	{
		// Uses the cached VM list without refreshing, unlike hasVm.
		VmSnapshotBackup vm = findVirtualMachine( vmName );

		if( vm == null )
		{
			throw new HypervisorException( new StringBuffer().append( "Cannot search VM (code 3214) from id:  " ).append( vmName )
																											 .toString() );
		}

		VmGate vmGate = new VmGate();

		// Two-slot array filled in by the VmGate calls; slot 1 goes into the error messages
		// together with the returned code.
		long[] eo = new long[2];

		int result = vmGate.loginHypervisor( this.url, this.username2, this.password, eo );
		if( result != 0 )
		{
			throw new HypervisorException( new StringBuffer().append( "Failed to shutdown guest operation system because cannot login server (9601). (" )
																											 .append( result ).append( "," )
																											 .append( eo[1] ).append( ")" ).toString() );
		}

		int resultVmGate = vmGate.shutdownGuestOperatingSystem( vm.getPath(), eo );
		// Logout runs before the shutdown result is checked, so the gate session is closed on
		// success and on failure alike.
		vmGate.logoutHypervisor( eo );
		if( resultVmGate != 0 )
		{
			throw new HypervisorException( new StringBuffer().append( "Failed to shutdown guest operation system (9605). (" )
																											 .append( resultVmGate ).append( "," )
																											 .append( eo[1] ).append( ")" ).toString() );
		}
	}

	boolean isEsxi()
	{
		return HostTypeDetector.isEsxi( this.name );
	}

	boolean isEsx()
	{
		return HostTypeDetector.isEsx( this.name );
	}

	public RemoteStorage openShellConnection() throws HypervisorException
	{
		RemoteStorage remoteStorage = null;
		// The storage type follows what getUsername reports: Linux leads to SSH, Windows to a
		// Windows share, and anything else is rejected with code 9001.
		if( HostTypeDetector.isLinux( getUsername() ) )
		{
			try
			{
				remoteStorage = new SshFileStorage();
				// The store is given the SDK host and the same credentials used for the vSphere
				// login.
				remoteStorage.putFile( this.host, this.username2, this.password );
			}
			catch( IOException ie )
			{
				String ieMessage = ie.getMessage();
				if( ieMessage == null ) ieMessage = "";
				throw new HypervisorException( new StringBuffer().append( "Cannot remotely connect hypervisor via ssh (code 9012) because " )
																												.append( ie.getClass().getName() )
																												.append( " " ).append( ieMessage )
																												.toString() );
			}
		}
		else if( HostTypeDetector.isWindows( getUsername() ) )
		{
			try
			{
				remoteStorage = new WindowsShareStorage();
				remoteStorage.putFile( this.host, this.username2, this.password );
			}
			catch( IOException ie )
			{
				String ieMessage = ie.getMessage();
				if( ieMessage == null ) ieMessage = "";
				throw new HypervisorException( new StringBuffer().append( "Cannot remotely connect hypervisor via Windows share (code 9013) because " )
																												.append( ie.getClass().getName() )
																												.append( " " ).append( ieMessage )
																												.toString() );
			}
		}
		else
		{
			throw new HypervisorException( new StringBuffer().append( "Un-supported hypervisor OS or hypervisor's underlying OS (code 9001), which is " )
																											 .append( getUsername() ).toString() );
		}

		// Reached only when one of the two storage branches succeeded.
		return remoteStorage;
	}
}
