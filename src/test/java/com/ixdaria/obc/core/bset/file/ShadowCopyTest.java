/*
 * Maps a shadow copy device path back to its drive. With copies 1 and 12 both registered, a path
 * under copy 12 must resolve to D:, even though it also begins with the text of copy 1's device.
 */
package com.ixdaria.obc.core.bset.file;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

class ShadowCopyTest
{
	@Test
	void aPathOfShadowCopy12MapsBackToItsOwnVolumeNotToThatOfCopy1()
	{
		String shadow = "\\\\?\\GLOBALROOT\\Device\\HarddiskVolumeShadowCopy";
		ShadowCopy shadowCopy = new ShadowCopy(null);
		shadowCopy.addToMap("C:", shadow + "1");
		shadowCopy.addToMap("D:", shadow + "12");
		assertEquals("D:\\data", shadowCopy.ShadowPathToVolume(shadow + "12" + File.separator + "data"));
	}
}
