/*
 * Lays out a datastore folder holding one VM's vmx file and starts VSphereStandIn on it. A session
 * is opened through SessionManager.getInstance, and the test checks the host name, the VM list and
 * lookup by id. It also checks that a wrong password throws HypervisorException. It runs only
 * where SSH_TEST_USER is set, because the same user and password go to the host's API and to port
 * 22.
 */
package com.ixdaria.obc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vsphere.VSphereStandIn;

/**
 * The VMware host session of the VM backup (019): login to the ESXi stand-in, the ssh check of the
 * host's shell (.ci/sshd.sh; skipped without SSH_TEST_USER), and the host's VMs as backup items.
 */
class VmwareHypervisorTest
{
	@TempDir
	File data;

	@Test
	void connectsOverApiAndSshAndListsTheVms() throws Exception
	{
		String user = System.getenv("SSH_TEST_USER");
		String password = System.getenv("SSH_TEST_PASSWORD");
		assumeTrue(user != null, "SSH_TEST_USER not set");
		// The nesting ha-datacenter/datastore1/vm1 under data is what the expected vmx path
		// "[datastore1] vm1/vm1.vmx" is built from.
		File vmDir = new File(data, "ha-datacenter/datastore1/vm1");
		vmDir.mkdirs();
		Files.writeString(new File(vmDir, "vm1.vmx").toPath(), "displayName = \"vm1\"\n");
		VSphereStandIn host = new VSphereStandIn(data, user, password);
		// start is given 0 and returns the port in use, which the session takes as a string.
		String port = String.valueOf(host.start(0));
		try
		{
			VmwareHypervisor hypervisor = SessionManager.getInstance("APPVERSION_ESXI", "127.0.0.1", port, user, password, "22", null);
			assertEquals("VMware ESXi 5.1.0@127.0.0.1", hypervisor.getName());

			ExplorerItem[] vms = hypervisor.getVms();
			assertEquals(1, vms.length);
			assertEquals("vm1", vms[0].getName());
			assertEquals("[datastore1] vm1/vm1.vmx", vms[0].getVmxPath());
			// getVm called with an item's id must return an item equal to the one from getVms.
			assertEquals(vms[0], hypervisor.getVm(vms[0].getId()));

			assertThrows(HypervisorException.class,
				() -> SessionManager.getInstance("APPVERSION_ESXI", "127.0.0.1", port, user, "wrong", "22", null));
		}
		finally
		{
			host.stop();
		}
	}
}
