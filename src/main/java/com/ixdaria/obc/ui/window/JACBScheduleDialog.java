package com.ixdaria.obc.ui.window;

import com.ixdaria.obc.BackupScheduleDialog;

import java.awt.Frame;

/**
 * The backup schedule dialog under the name the main window uses.
 */
public class JACBScheduleDialog extends BackupScheduleDialog
{
	public JACBScheduleDialog(Frame owner)
	{
		super(owner);
	}
}
