package com.ixdaria.afc.msvm;

import com.ixdaria.afc.event.UtilEventObject;

import java.util.EventListener;

/**
 * Callbacks run synchronously in the thread that fires the event.
 */
public abstract interface MSVMBackupEvent$Listener extends EventListener
{
	public abstract void doInfo(UtilEventObject pEvent);

	public abstract void doWarn(UtilEventObject pEvent);

	public abstract void doError(UtilEventObject pEvent);
	
	public abstract void doStartSnapShot(UtilEventObject pEvent);
	
	public abstract void doFinishSnapShot(UtilEventObject pEvent);
	
	public abstract void doRetrySnapShot(UtilEventObject pEvent);
}
