/*
 * Holds one decoded header: its name and a payload buffer sized from the header.
 */
package com.ixdaria.afc.vmware.vddk;

class DiskHeader
{
	public String header = "";
	public byte[] data = null;
}
