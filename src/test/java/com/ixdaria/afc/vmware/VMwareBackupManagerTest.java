/*
 * Maps the ESXi app version constant to its display name and an unrecognised constant to the empty
 * string.
 */
package com.ixdaria.afc.vmware;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class VMwareBackupManagerTest
{
	@Test
	void displayNameOfAppVersion()
	{
		assertEquals("VMware ESXi", VMwareBackupManager.getDisplayNameFromAppVersion("APPVERSION_ESXI"));
		assertEquals("", VMwareBackupManager.getDisplayNameFromAppVersion("APPVERSION_UNKNOWN"));
	}
}
