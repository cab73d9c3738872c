/*
 * On each doSetCurrentFile callback, sets interrupted on the FileDecryptor it was built for.
 */
package com.ixdaria.obc;

class FlagSettingListener extends RestoreEventAdapter2
{
	private final FileDecryptor target;

	FlagSettingListener(FileDecryptor target)
	{
		this.target = target;
	}

	public final void doSetCurrentFile(LogEvent logevent)
	{
		target.interrupted = true;
	}
}
