/*
 * A ShadowProtectException whose no-argument constructor supplies a fixed default message; the
 * other constructor takes any message.
 */
package com.ixdaria.obc;

public class ShadowProtectException3 extends ShadowProtectException
{
	public ShadowProtectException3()
	{
		this("Shadow Protect is either not started or not installed on this computer.");
	}

	public ShadowProtectException3(String psMessage)
	{
		super(psMessage);
	}
}
