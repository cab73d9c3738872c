package com.ixdaria.afc.msvm;

import com.ixdaria.afc.event.UtilEventObject;

/**
 * No-op defaults, so subclasses override only the callbacks they need.
 */
public abstract class MSVMBackupEvent$Adapter implements MSVMBackupEvent$Listener
{
	public void doInfo(UtilEventObject evt)
	{
	}

	public void doWarn(UtilEventObject evt)
	{
	}

	public void doError(UtilEventObject evt)
	{
	}
	
	public void doStartSnapShot(UtilEventObject evt)
	{
	}
	
	public void doFinishSnapShot(UtilEventObject evt)
	{
	}
	
	public void doRetrySnapShot(UtilEventObject evt)
	{
	}
}
