package com.ixdaria.obc.ui.component.panel.editor;

import com.ixdaria.backup.BackupSetInfo;
import com.ixdaria.obc.SchedulePanel;

/**
 * The schedule page of the new backup set wizard outside OBM: the weekly schedule of the set, as
 * the schedule dialog of the main frame shows it.
 */
public class JACBScheduleEditor extends SchedulePanel
{
	public void setBackupSet(BackupSetInfo backupSet)
	{
		bindBackupSet(backupSet);
	}

	/**
	 * Writes the page into the set, as the new backup set wizard does before it leaves the page.
	 */
	public void applySettings()
	{
		saveSchedule();
	}
}
