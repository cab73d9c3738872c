/*
 * Empty base class, extended here by DeltaWeeklySchedule, that holds no state.
 */
package com.ixdaria.backup;

public class ScheduleBase
{
	public ScheduleBase()
	{
	}
}
