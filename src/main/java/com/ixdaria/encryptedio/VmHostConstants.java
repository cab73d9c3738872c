package com.ixdaria.encryptedio;

/**
 * Per-product values of VmType, indexed by its ordinal:
 * VM_ESX, VM_ESXI, VM_SERVER1, VM_SERVER2, VM_WORKSTATION, VM_WORKSTATION8, VM_PLAYER, VM_FUSION.
 */
public interface VmHostConstants
{
	public static final boolean[] REQUIRES_LOGIN = { true, true, true, true, false, false, false, false };

	public static final boolean[] USES_SSL = { true, true, false, true, false, false, false, false };

	/** The host type that vmrun takes after -T. */
	public static final String[] SHORT_NAMES = { "esx", "esx", "server1", "server", "ws", "ws", "player", "fusion" };

	public static final AppVersion[] APP_VERSIONS = {
		new AppVersion("APPVERSION_ESX"), new AppVersion("APPVERSION_ESXI"),
		new AppVersion("APPVERSION_VMSERVER1"), new AppVersion("APPVERSION_VMSERVER2"),
		new AppVersion("APPVERSION_WORKSTATION"), new AppVersion("APPVERSION_WORKSTATION8"),
		new AppVersion("APPVERSION_PLAYER"), new AppVersion("APPVERSION_FUSION") };

	public static final String[] PRODUCT_NAMES = { "VMware ESX", "VMware ESXi", "VMware Server 1", "VMware Server 2",
		"VMware Workstation", "VMware Workstation 8", "VMware Player", "VMware Fusion" };

	public static final class AppVersion
	{
		private final String name;

		AppVersion(String name)
		{
			this.name = name;
		}

		public String getName()
		{
			return name;
		}
	}
}
