package com.ixdaria.afc.vmware.vddk;

/**
 * The header of a disk in a VDDK stream: the entry name and the metadata that follows it.
 */
public class VddkFileEntry
{
	public String name = "";
	public byte[] data = null;
}
