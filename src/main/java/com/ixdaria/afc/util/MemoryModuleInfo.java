package com.ixdaria.afc.util;

/**
 * One memory module as Windows reports it, under the name these callers use; see
 * com.ixdaria.ani.util.MemoryInfo.
 */
public class MemoryModuleInfo extends com.ixdaria.ani.util.MemoryInfo {
	public MemoryModuleInfo(String slotName, int type, long size) {
		super(slotName, type, size);
	}
}
