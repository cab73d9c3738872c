/*
 * Serves a datastore folder with VSphereStandIn and works through VSphereHost. After connect,
 * guestVms lists the one VM, vm1. A snapshot taken by name makes getSnapshot non-null, and
 * removing it makes it null again. The flat disk downloads byte for byte. The second test asks for
 * a file on a datastore that does not exist and expects an IOException.
 */
package com.ixdaria.vmhost;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vsphere.VSphereStandIn;

/**
 * An ESXi host through the vmhost classes, against the vSphere stand-in: its VM is listed, gets
 * and loses a snapshot, and a file of it is copied through the datastore.
 */
class VSphereHostTest
{
	@TempDir
	File data;

	@Test
	void listsAVmSnapshotsItAndCopiesItsDisk() throws Exception
	{
		File vmDir = new File( data, "ha-datacenter/datastore1/vm1" );
		vmDir.mkdirs();
		Files.writeString( new File( vmDir, "vm1.vmx" ).toPath(), "displayName = \"vm1\"\n" );
		byte[] disk = new byte[100000];
		// The last byte is non-zero so a short or zero-filled copy fails the comparison.
		disk[99999] = 7;
		Files.write( new File( vmDir, "vm1-flat.vmdk" ).toPath(), disk );
		VSphereStandIn standIn = new VSphereStandIn( data, "root", "secret" );
		String port = String.valueOf( standIn.start( 0 ) );
		VSphereHost host = new VSphereHost( "127.0.0.1", "root", "secret", port, "", null, HostType.VM_ESXI );
		try
		{
			host.connect( null );
			// connect fills guestVms with the VMs the server reports; only vm1.vmx is laid out, so
			// one is expected.
			assertEquals( 1, host.guestVms.size() );
			GuestVm vm = (GuestVm) host.guestVms.get( 0 );
			assertEquals( "vm1", vm.getName() );

			host.takeSnapshot( vm, "__snapshot_for_backup__", "backup", false, false );
			assertNotNull( host.findVm( vm ).getSnapshot() );
			host.removeSnapshot( vm, "__snapshot_for_backup__" );
			assertNull( host.findVm( vm ).getSnapshot() );

			File copy = new File( data, "local/vm1-flat.vmdk" );
			host.downloadFile( "[datastore1] vm1/vm1-flat.vmdk", copy.getPath() );
			assertArrayEquals( disk, Files.readAllBytes( copy.toPath() ) );
		}
		finally
		{
			host.disconnect();
			standIn.stop();
		}
	}

	@Test
	void aPathOnNoDatastoreFailsWithAnIoError() throws Exception
	{
		// Only datastore1 exists, and it holds no VM, so the [nosuch] datastore cannot be found.
		new File( data, "ha-datacenter/datastore1" ).mkdirs();
		VSphereStandIn standIn = new VSphereStandIn( data, "root", "secret" );
		String port = String.valueOf( standIn.start( 0 ) );
		VSphereHost host = new VSphereHost( "127.0.0.1", "root", "secret", port, "", null, HostType.VM_ESXI );
		try
		{
			host.connect( null );
			assertThrows( IOException.class, () -> host.getInputStream( "[nosuch] vm1/vm1.vmx" ) );
		}
		finally
		{
			// disconnect runs before the server stops so the session ends while the server can
			// still answer.
			host.disconnect();
			standIn.stop();
		}
	}
}
