package com.ixdaria.obc;

/**
 * What the VMware tree shows at a source's top: a hypervisor the client logs in to, or a named
 * placeholder for a path given by the set's filters.
 */
public abstract class HypervisorBase implements BackupSource
{
	/** The name the host gives itself once logged in to */
	protected String serverName;

	protected String serverDescription;

	/** The host's operating system, as the host reports it */
	protected String osType;

	public String getName()
	{
		return serverName;
	}

	public String getOsType()
	{
		return osType;
	}
}
