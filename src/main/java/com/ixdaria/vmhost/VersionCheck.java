package com.ixdaria.vmhost;

/**
 * Tells the host products apart by the "name version" text of the host's about info, e.g.
 * "VMware ESXi 5.1.0".
 */
class VersionCheck
{
	static boolean isEsxVersion(String version)
	{
		return version != null && version.startsWith("VMware ESX ");
	}

	static boolean isEsxiVersion(String version)
	{
		return version != null && version.startsWith("VMware ESXi ");
	}

	static boolean isServer2Version(String version)
	{
		return version != null && version.startsWith("VMware Server 2");
	}

	static boolean isServer1Version(String version)
	{
		return version != null && version.startsWith("VMware Server 1");
	}
}
