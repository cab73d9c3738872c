package com.ixdaria.obc;

/**
 * The files making up one guest VM, read from its configuration.
 */
public interface GuestVmFileSet
{
	public static final boolean DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.GuestVm.debug"));

	public void loadFilePaths();

	public void loadInfo();
}
