package com.ixdaria.afc.util;

/**
 * One processor as Windows reports it, under the name these callers use; see
 * com.ixdaria.ani.util.CpuInfo.
 */
public class CpuInfo extends com.ixdaria.ani.util.CpuInfo {
	public CpuInfo(String id, String name, String vendor, String family, long mhz, String description) {
		super(id, name, vendor, family, mhz, description);
	}
}
