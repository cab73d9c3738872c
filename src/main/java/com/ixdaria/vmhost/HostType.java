package com.ixdaria.vmhost;

/**
 * The kind of VMware host a backup set connects to.
 */
public enum HostType
{
	VM_ESX("VMware ESX"),
	VM_ESXI("VMware ESXi"),
	VM_SERVER1("VMware Server 1"),
	VM_SERVER2("VMware Server 2"),
	VM_WORKSTATION("VMware Workstation"),
	VM_FUSION("VMware Fusion");

	private final String productName;

	HostType(String productName)
	{
		this.productName = productName;
	}

	public String getProductName()
	{
		return productName;
	}

	/** The product name, which a host description starts with. */
	public String toString()
	{
		return productName;
	}
}
