/*
 * Lists the supported hypervisor products. fromAppVersion turns an APPVERSION_ name into a
 * constant, and the other methods look up per-product settings in parallel arrays in
 * VmHostConstants by ordinal().
 */
package com.ixdaria.encryptedio;

import lombok.SneakyThrows;

/**
 * Application version enumerator
 */
public enum VmType
{
	/**
	 * Declaration order matters: ordinal() indexes SUPPORTS_SNAPSHOTS, USES_SSL, SHORT_NAMES,
	 * APP_VERSIONS, PRODUCT_NAMES and DEFAULT_PORTS, so inserting or reordering constants shifts
	 * every lookup.
	 */
	VM_ESX, VM_ESXI, VM_SERVER1, VM_SERVER2, VM_WORKSTATION, VM_WORKSTATION8, VM_PLAYER, VM_FUSION;

	@SneakyThrows
	public static VmType fromAppVersion(String appVersion)
	{
		// Matching ignores case, so appversion_player gives VM_PLAYER. Null or an unknown name
		// matches nothing and ends in the VmHostException below.
		if ("APPVERSION_ESX".equalsIgnoreCase(appVersion))
			return VM_ESX;
		if ("APPVERSION_ESXI".equalsIgnoreCase(appVersion))
			return VM_ESXI;
		if ("APPVERSION_VMSERVER1".equalsIgnoreCase(appVersion))
			return VM_SERVER1;
		if ("APPVERSION_VMSERVER2".equalsIgnoreCase(appVersion))
			return VM_SERVER2;
		if ("APPVERSION_PLAYER".equalsIgnoreCase(appVersion))
			return VM_PLAYER;
		if ("APPVERSION_FUSION".equalsIgnoreCase(appVersion))
			return VM_FUSION;
		if ("APPVERSION_WORKSTATION".equalsIgnoreCase(appVersion))
			return VM_WORKSTATION;
		if ("APPVERSION_WORKSTATION8".equalsIgnoreCase(appVersion))
			return VM_WORKSTATION8;

		throw new VmHostException("Invalid VMHost.Type '" + appVersion + "'");
	}

	public boolean supportsSnapshots()
	{
		return VmHostConstants.SUPPORTS_SNAPSHOTS[ordinal()];
	}

	public boolean supportsFileCopy()
	{
		return VmHostConstants.USES_SSL[ordinal()];
	}

	public String getAppVersionName()
	{
		return VmHostConstants.SHORT_NAMES[ordinal()];
	}

	/**
	 * Returns true if the version is a desktop version (e.g. Player or Workstation).
	 */
	public boolean isDesktop()
	{
		return this == VM_WORKSTATION || this == VM_PLAYER || this == VM_FUSION;
	}

	@Override
	public String toString()
	{
		return VmHostConstants.APP_VERSIONS[ordinal()].getName();
	}

	public String getDisplayName()
	{
		return VmHostConstants.PRODUCT_NAMES[ordinal()];
	}
}
