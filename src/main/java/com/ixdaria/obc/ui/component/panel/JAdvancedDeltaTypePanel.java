/*
 * Two radio buttons in one ButtonGroup, stacked in a single column, show and edit a set's delta
 * type. loadSettings keeps the set for applySettings, which does nothing until a set has been
 * loaded.
 */
package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.obc.ui.Messages;

import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * The in-file delta type of a set, incremental or differential, as the advanced delta dialog
 * edits it: loadSettings shows the set's type, applySettings writes the choice back.
 */
public class JAdvancedDeltaTypePanel extends JPanel
{
	JRadioButton jIncrementalButton = new JRadioButton(Messages.messages.getMessage("DELTATYPE_INCREMENTAL"));
	JRadioButton jDifferentialButton = new JRadioButton(Messages.messages.getMessage("DELTATYPE_DIFFERENTIAL"));

	private BackupSet backupSet = null;

	public JAdvancedDeltaTypePanel()
	{
		super(new GridLayout(0, 1));
		ButtonGroup group = new ButtonGroup();
		group.add(jIncrementalButton);
		group.add(jDifferentialButton);
		add(jIncrementalButton);
		add(jDifferentialButton);
		setOpaque(false);
	}

	public void loadSettings(BackupSet backupSet)
	{
		this.backupSet = backupSet;
		// Only the code "D" selects differential; any other code, or no set at all, selects
		// incremental.
		boolean differential = backupSet != null && "D".equals(backupSet.getInFileDeltaType());
		jDifferentialButton.setSelected(differential);
		jIncrementalButton.setSelected(!differential);
		// Both buttons are disabled when there is no set or the set is edit-locked.
		boolean editable = backupSet != null && !backupSet.isEditLocked();
		jIncrementalButton.setEnabled(editable);
		jDifferentialButton.setEnabled(editable);
	}

	public void applySettings()
	{
		if (backupSet != null)
		{
			// Writes "D" for differential and "I" otherwise, so a set loaded with an unknown code
			// is saved as "I".
			backupSet.setInFileDeltaType(jDifferentialButton.isSelected() ? "D" : "I");
		}
	}
}
