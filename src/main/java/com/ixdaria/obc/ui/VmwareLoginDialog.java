package com.ixdaria.obc.ui;

/**
 * A dialog that asks for the VMware host login when the stored one fails during a restore;
 * showLoginDialog returns 0 when the user aborts.
 */
public interface VmwareLoginDialog
{
	public int showLoginDialog(String title, String message, String abortOptions, String userNameLabel, String passwordLabel);

	public String getUsername();

	public String getPassword();
}
