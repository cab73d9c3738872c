/*
 * Builds a datastore folder with vm1's vmx and a 100000-byte flat disk and serves it with
 * VSphereStandIn. The test connects through VMHostVSphere, takes a snapshot and checks that it
 * exists. It checks exists and getSize with both path forms, downloads the disk, compares its
 * bytes and modification time, and removes the snapshot. The host is closed and the server stopped
 * in finally.
 */
package com.ixdaria.vmbackup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.vmware.vim25.mo.VirtualMachine;

import vsphere.VSphereStandIn;

/**
 * A VM's backup snapshot and file copy through the vSphere host class, against the ESXi stand-in.
 */
class VMHostVSphereTest
{
	@TempDir
	File data;

	@Test
	void snapshotsAndCopiesTheFilesOfAVm() throws Exception
	{
		File vmDir = new File( data, "ha-datacenter/datastore1/vm1" );
		vmDir.mkdirs();
		Files.writeString( new File( vmDir, "vm1.vmx" ).toPath(), "displayName = \"vm1\"\n" );
		byte[] disk = new byte[100000];
		// The last byte is non-zero, so a copy that is cut short or left all zeros fails the byte
		// comparison.
		disk[99999] = 7;
		Files.write( new File( vmDir, "vm1-flat.vmdk" ).toPath(), disk );
		// This time is set so the check after the download can show downloadFile keeps it on the
		// local copy.
		new File( vmDir, "vm1-flat.vmdk" ).setLastModified( 1500000000000L );
		VSphereStandIn standIn = new VSphereStandIn( data, "root", "secret" );
		// start(0) returns the port in use, which the host is given as a string.
		String port = String.valueOf( standIn.start( 0 ) );
		VMHostVSphere host = new VMHostVSphere( "127.0.0.1", "root", "secret", port, "", null, BackupSetContext.VM_ESXI );
		try
		{
			host.initConnection();
			VMHostItem item = new VMHostItem( "vm1" );
			host.takeSnapshot( item, "__snapshot_for_backup__", "backup", false, false );
			VirtualMachine vm = host.getVirtualMachine( item );
			assertTrue( host.hasSnapshot( vm, "__snapshot_for_backup__" ) );

			// "/vmfs/volumes/datastore1/vm1/..." and "[datastore1] vm1/..." name the same file, as
			// exists and getSize below show.
			String path = "/vmfs/volumes/datastore1/vm1/vm1-flat.vmdk";
			assertTrue( host.exists( path ) );
			assertFalse( host.exists( "[datastore1] vm1/none.vmdk" ) );
			assertEquals( 100000L, host.getSize( "[datastore1] vm1/vm1-flat.vmdk" ) );
			File copy = new File( data, "local/vm1/vm1-flat.vmdk" );
			host.downloadFile( path, copy.getPath() );
			assertArrayEquals( disk, Files.readAllBytes( copy.toPath() ) );
			assertEquals( 1500000000000L, copy.lastModified() );

			host.removeSnapshot( item, "__snapshot_for_backup__" );
			assertFalse( host.hasSnapshot( host.getVirtualMachine( item ), "__snapshot_for_backup__" ) );
		}
		finally
		{
			host.close();
			standIn.stop();
		}
	}
}
