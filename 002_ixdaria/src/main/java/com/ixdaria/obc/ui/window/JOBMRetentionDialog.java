/*
 * Wraps a retention policy editor in a dialog that edits the given policy, or creates a new one
 * when the policy is null. The editor receives the policy, event, backup set and base folders, and
 * initView titles the dialog and registers a RetentionDialogListener on the event. On confirm the
 * editor builds the resulting policy. A null result leaves the dialog open; otherwise the policy
 * is reported as added, with a time-based id, or as updated.
 */
package com.ixdaria.obc.ui.window;

import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.RetentionEvent;
import com.ixdaria.encryptedio.RetentionPolicy;
import com.ixdaria.obc.ui.Message;
import com.ixdaria.obc.ui.component.panel.editor.JOBMRetentionEditor;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.border.EmptyBorder;

/**
 * Dialog for retention policy
 *
 */
public class JOBMRetentionDialog extends JBasicCtrlDialog
{
	RetentionPolicy policy = null;
	RetentionEvent retentionEvent = null;

	JOBMRetentionEditor retentionEditor = null;

	// ----------------------------------------------------------------------------

	public JOBMRetentionDialog(Dialog parent, RetentionPolicy policy, RetentionEvent retentionEvent, BackupSet backupSet, ArrayList baseFolders)
	{
		super(parent);
		this.policy = policy;
		this.retentionEvent = retentionEvent;
		retentionEditor = new JOBMRetentionEditor(policy, retentionEvent, backupSet, baseFolders);

		initView();
	}

	public JOBMRetentionDialog(Frame parent, RetentionPolicy policy, RetentionEvent retentionEvent, BackupSet backupSet, ArrayList baseFolders)
	{
		super(parent);
		this.policy = policy;
		this.retentionEvent = retentionEvent;
		retentionEditor = new JOBMRetentionEditor(policy, retentionEvent, backupSet, baseFolders);

		initView();
	}

	private void initView()
	{
		// An existing policy titles the dialog with its name, and null gives the add-new title.
		if (policy != null)
			setTitle(Message.bundle.getMessage("V0_PROPERTIES", policy.getName()));
		else
			setTitle(Message.bundle.getMessage("ADD_NEW_RETENTION_POLICY"));

		// A listener is registered for each dialog built; retentionEvent must be non-null here.
		retentionEvent.addListener(new RetentionDialogListener(this));
	
		retentionEditor.setBorder(new EmptyBorder(4, 4, 4, 4));
		getBasePanel().add(retentionEditor, BorderLayout.NORTH);
	}

	// ----------------------------------------------------------------------------
	// Overridden methods

	protected void onConfirm()
	{
		// disable confirm button
		disableConfirmButton();

		RetentionPolicy newPolicy = retentionEditor.getRetentionPolicy();
		// A null policy from the editor re-enables the button and returns, so the dialog stays
		// open.
		if (newPolicy == null)
		{
			enableConfirmButton();
			return;
		}
		
		if (policy == null)
		{
			// A new policy gets the current time in milliseconds as its id; an updated policy is
			// given no id here.
			newPolicy.setId(System.currentTimeMillis());
			retentionEvent.policyAdded(newPolicy);
		}
		else
		{			
			retentionEvent.policyUpdated(newPolicy);
		}
		
		// re-enable confirm button
		enableConfirmButton();
		super.onConfirm();
	}

} // end of JOBMRetentionDialog
