package com.ixdaria.vmbackup;

/**
 * The kind of VMware host a VM backup set reaches through the vSphere API.
 */
public enum BackupSetContext
{
	VM_ESX("VMware ESX"),
	VM_ESXI("VMware ESXi");

	private final String productName;

	BackupSetContext(String productName)
	{
		this.productName = productName;
	}

	public String toString()
	{
		return productName;
	}
}
