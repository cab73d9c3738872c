package com.ixdaria.encryptedio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vsphere.VSphereStandIn;

/**
 * An ESXi host made by VmHost.createHost against the vSphere stand-in: its VM is listed and
 * loaded (one without uuid.bios is not), gets and loses the backup snapshot, and its disk files
 * are found through the disk's descriptor.
 */
class VmHostTest
{
	@TempDir
	File data;

	@Test
	void listsAVmSnapshotsItAndFindsItsDiskFiles() throws Exception
	{
		File vmDir = new File( data, "ha-datacenter/datastore1/vm1" );
		vmDir.mkdirs();
		Files.writeString( new File( vmDir, "vm1.vmx" ).toPath(), "displayName = \"vm1\"\n"
			+ "uuid.bios = \"56 4d 12 34 56 78 9a bc-de f0 12 34 56 78 9a bc\"\nscsi0:0.fileName = \"vm1.vmdk\"\n" );
		Files.writeString( new File( vmDir, "vm1.vmsd" ).toPath(), ".encoding = \"UTF-8\"\n" );
		Files.writeString( new File( vmDir, "vm1.vmdk" ).toPath(), "parentCID=ffffffff\nRW 200 VMFS \"vm1-flat.vmdk\"\n" );
		Files.write( new File( vmDir, "vm1-flat.vmdk" ).toPath(), new byte[100000] );
		// a VM whose configuration has no uuid.bios is dropped from the host's list
		File noUuid = new File( data, "ha-datacenter/datastore1/vm2" );
		noUuid.mkdirs();
		Files.writeString( new File( noUuid, "vm2.vmx" ).toPath(), "displayName = \"vm2\"\n" );
		VSphereStandIn standIn = new VSphereStandIn( data, "root", "secret" );
		String port = String.valueOf( standIn.start( 0 ) );
		try
		{
			VMHost host = (VMHost) VmHost.createHost( "127.0.0.1", "root", "secret", port, "", null, VmType.VM_ESXI );
			assertEquals( 1, host.getVms().size() );
			GuestVm vm = host.findVm( "564d1234-5678-9abc-def0-123456789abc" );
			assertEquals( "[datastore1] vm1/vm1.vmx", vm.getVmxPath() );

			host.takeBackupSnapshot( vm );
			assertNotNull( host.getVirtualMachine( vm ).getSnapshot() );
			host.removeBackupSnapshot( vm );
			assertNull( host.getVirtualMachine( vm ).getSnapshot() );

			vm.loadParameters( new ArrayList() );
			ArrayList names = new ArrayList();
			for( Iterator i = vm.getDiskFileInfos().iterator(); i.hasNext(); )
				names.add( ( (VmDisk) i.next() ).getName() );
			assertEquals( "[vm1-flat.vmdk, vm1.vmdk]", names.toString() );
			// the flat extent and the descriptor
			assertEquals( 100000L + 47, vm.getDiskSize() );
		}
		finally
		{
			standIn.stop();
		}
	}

	/** A backup snapshots the VM where its host takes snapshots; Server 1 and Player hosts refuse them. */
	@Test
	void theTypesWhoseHostTakesSnapshotsSupportThem()
	{
		assertTrue( VmType.VM_ESXI.supportsSnapshots() );
		assertTrue( VmType.VM_WORKSTATION.supportsSnapshots() );
		assertTrue( VmType.VM_FUSION.supportsSnapshots() );
		assertFalse( VmType.VM_SERVER1.supportsSnapshots() );
		assertFalse( VmType.VM_PLAYER.supportsSnapshots() );
	}
}
