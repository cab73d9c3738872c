/*
 * Compares ComputerInfo's OS type, OS name and timezone with the JVM's own properties; the
 * assumption skips the test on any host that is not Linux.
 */
package com.ixdaria.afc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import org.junit.jupiter.api.Test;

class ComputerInfoTest
{
	@Test
	void describesThisLinuxHost()
	{
		assumeTrue(System.getProperty("os.name").startsWith("Linux"));
		ComputerInfo ci = ComputerInfo.getInstance();
		assertEquals("Linux", ci.getOSType());
		assertTrue(ci.getOSName().startsWith("Linux") && ci.getOSName().endsWith(System.getProperty("os.arch")), ci.getOSName());
		assertEquals(java.util.TimeZone.getDefault().getID(), ci.getTimezone());
	}
}
