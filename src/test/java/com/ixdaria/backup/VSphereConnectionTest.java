/*
 * Checks VSphereConnection against a VSphereStandIn host that serves the temporary folder. A
 * session taken from ConnectionCache reports the host name, lists the one VM and its datastore
 * path, and maps that path back to the local .vmx file. A fresh connect with a wrong password is
 * refused.
 */
package com.ixdaria.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vsphere.VSphereStandIn;

/**
 * The vSphere connection against the ESXi stand-in: login, VM and datastore listing, re-login.
 */
class VSphereConnectionTest
{
	@TempDir
	File data;

	@Test
	void listsVmsAndDatastoresOfTheHost() throws Exception
	{
		// The folder names give the datastore (datastore1) and the VM folder, which is why the
		// path below reads "[datastore1] vm1/vm1.vmx".
		File vmDir = new File( data, "ha-datacenter/datastore1/vm1" );
		vmDir.mkdirs();
		Files.writeString( new File( vmDir, "vm1.vmx" ).toPath(), "displayName = \"vm1\"\n" );
		VSphereStandIn host = new VSphereStandIn( data, "root", "secret" );
		// Port 0 lets the system pick a free port; start returns the bound port, which is passed
		// on as text.
		String port = String.valueOf( host.start( 0 ) );
		try
		{
			VSphereConnection connection = ConnectionCache.getSession( "APPVERSION_ESXI", "127.0.0.1", port, "root", "secret", null );
			assertEquals( "VMware ESXi 5.1.0@127.0.0.1", connection.getName() );

			Vm[] vms = connection.getVms();
			assertEquals( 1, vms.length );
			assertEquals( "vm1", vms[0].getId() );
			assertEquals( "[datastore1] vm1/vm1.vmx", vms[0].getPath() );

			DatastoreVolume datastore = (DatastoreVolume) connection.getResources()[0];
			assertEquals( "datastore1", datastore.getName() );
			// toUrlPath turns the datastore path back into the absolute path of the .vmx file in
			// the temporary folder.
			assertEquals( new File( vmDir, "vm1.vmx" ).getAbsolutePath(), datastore.toUrlPath( vms[0].getPath() ) );

			assertTrue( connection.hasVm( vms[0].getName() ) );

			// Uses connect on a new VSphereConnection instead of the cache and expects the refused
			// login as a HypervisorException.
			assertThrows( HypervisorException.class,
				() -> new VSphereConnection().connect( "APPVERSION_ESXI", "127.0.0.1", port, "root", "wrong", null ) );
		}
		finally
		{
			// Stopping in finally frees the port even when an assertion fails.
			host.stop();
		}
	}
}
