/*
 * Dialog for adding or editing a backup schedule through a ScheduleSettingsPanel. A null schedule
 * means add mode: the title says so and doOK fires fireAdded. Otherwise the title shows the
 * schedule's description and doOK fires fireUpdated. Input that fails validation leaves the dialog
 * open.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BaseDialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.border.EmptyBorder;

public class BackupScheduleDialog extends BaseDialog
{
	Schedule schedule = null;
	
	EventDispatcher callbacks = null;
	
	ScheduleSettingsPanel editor = null;
	
	protected BackupSet backupSource = null;
	
	public BackupScheduleDialog(Dialog parent, BackupSet source, EventDispatcher listener, Schedule schedule)
	{
		super(parent);
		
		this.backupSource = source;
		this.callbacks = listener;
		this.schedule = schedule;
		// The panel is given the same listener as this dialog, and the schedule, which may be
		// null.
		this.editor = new ScheduleSettingsPanel(schedule, source, listener);
		
		init();
	}
	
	public BackupScheduleDialog(Frame parent, BackupSet source, EventDispatcher listener, Schedule schedule)
	{
		super(parent);
		
		this.backupSource = source;
		this.callbacks = listener;
		this.schedule = schedule;
		this.editor = new ScheduleSettingsPanel(schedule, source, listener);
		
		init();
	}
	
	private final void init()
	{
		if (schedule == null)
		{
			setTitle(Messages.UI.getString("ADD_NEW_BACKUP_SCHEDULE"));
		}
		else
		{
			setTitle(Messages.UI.formatWithArg("V0_PROPERTIES", schedule.getDescription()));
		}
		
		editor.setBorder(new EmptyBorder(4, 4, 4, 4));
		getContentPanel().add(editor, BorderLayout.NORTH);
		
		// Each dialog constructed adds a new ScheduleDialogListener to the dispatcher it was
		// given.
		callbacks.addListener(new ScheduleDialogListener(this));
	}
	
	protected final void doOK()
	{
		setWaitCursor();
		
		// Check if the input is valid
		if (!editor.validateInput())
		{
			resetCursor();
			return;
		}
		
		// Both paths build a fresh schedule from the editor. A new one goes out through
		// fireAdded, an edited one through fireUpdated.
		if (schedule == null)
		{
			Schedule sched = editor.buildSchedule();
			
			callbacks.fireAdded(sched);
		}
		else
		{
			Schedule sched = editor.buildSchedule();
			
			callbacks.fireUpdated(sched);
		}
		
		resetCursor();
		
		super.doOK();
	}
	
}
