/*
 * Wraps a BackupSourceTreePanel that fills the panel's centre. setBackupSet lets the superclass
 * store each backup set, then passes the same set on to that tree panel.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;

public class ScheduleContainerPanel extends BackupSourcePanel
{
	BackupSourceTreePanel schedulePanel = new BackupSourceTreePanel();

	BorderLayout layout = new BorderLayout();

	public ScheduleContainerPanel()
	{
		try
		{
			initLayout();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private final void initLayout()
	{
		setLayout(this.layout);
		setOpaque(false);

		add(this.schedulePanel, "Center");
	}

	public final void setBackupSet(BackupSet backupSet)
	{
		super.setBackupSet(backupSet);

		this.schedulePanel.loadBackupSet(backupSet);
	}

	public final void commitChanges()
	{}
}
