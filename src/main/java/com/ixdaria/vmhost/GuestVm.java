package com.ixdaria.vmhost;

import com.ixdaria.afc.event.GuestVmListener;

/**
 * A guest VM of a VM host, known by its .vmx path, its BIOS UUID and its display name.
 */
public abstract class GuestVm
{
	protected final String vmxPath;

	protected final GuestVmListener listener;

	protected String uuid;

	protected String name;

	protected GuestVm(String vmxPath, GuestVmListener listener)
	{
		this.vmxPath = vmxPath;
		this.listener = listener;
	}

	public String getVmxPath()
	{
		return vmxPath;
	}

	public String getUuid()
	{
		return uuid;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The id the host's own tools name the VM by.
	 */
	public abstract String getVmId();

	/**
	 * The VM for log lines: its name and .vmx.
	 */
	public String getSummary()
	{
		return name + " (" + vmxPath + ")";
	}

	public String toString()
	{
		return getSummary();
	}
}
