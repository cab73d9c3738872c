/*
 * Listener contract with a start and a finish callback per ScheduleTypeItem.
 */
package com.ixdaria.backup;

import java.util.EventListener;

public interface FileEventListener
extends EventListener
{
	public void onStarted(ScheduleTypeItem i);

	public void onFinished(ScheduleTypeItem i);

}
