/*
 * Declares native hypervisor, snapshot, power and registration calls, each returning an int
 * status; their bodies come from a loaded native library.
 */
package com.ixdaria.afc.vmware;

public class VmGate
{
	/**
	 * Calling any of these before a library providing it is loaded throws UnsatisfiedLinkError.
	 */
	public native int loginHypervisor(String ip, String username, String password, long[] sessionId);
	public native int takeSnapshot(String vmxpath, String displayName, String description, long[] snapshotId);
	public native int removeSnapshot(String vmxpath, String snapshotId, long[] sessionId);
	public native int shutdownGuestOperatingSystem(String vmxpath, long[] sessionId);
	public native int poweroff(String vmxpath, long[] sessionId);
	public native int poweron(String vmxpath, long[] sessionId);
	public native int registerVm(String vmxpath, long[] sessionId);
	public native int unregisterVm(String vmxpath, long[] sessionId);
	public native int logoutHypervisor(long[] sessionId);
}
