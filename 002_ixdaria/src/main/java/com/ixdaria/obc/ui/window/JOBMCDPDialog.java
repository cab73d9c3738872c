/*
 * Edits the name and settings of one file filter and reports the result through a CdpEvent as
 * added or updated. When no filter is given, it creates a new one with a unique default name. The
 * Frame and Dialog constructors store the backup set, filter and event, then call initLayout,
 * which decides isNew, fills the name field, hands the filter to the filter panel and applies
 * permissions; the filter mode is set last. Editing is disabled when the set is locked or the
 * help-id permission check fails, and only the name field is disabled for a global filter. Confirm
 * rejects a blank name or one already found by JOBMCDPSettingPanel, then saves the panel and
 * renames the filter.
 */
package com.ixdaria.obc.ui.window;

import com.ixdaria.afc.cpf.GlobalFilterPolicy;
import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.ui.JIxdariaTextField;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.CdpEvent;
import com.ixdaria.encryptedio.FileFilter;
import com.ixdaria.obc.ui.HelpIdBinder;
import com.ixdaria.obc.ui.Message;
import com.ixdaria.obc.ui.component.panel.JCDPFilterPanel;
import com.ixdaria.obc.ui.component.panel.JOBMCDPSettingPanel;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Dialog for Backup Filter
 *
 */

public class JOBMCDPDialog extends JBasicCtrlDialog
{
	/**
	 * True only when initLayout created the filter; confirm then reports filterAdded instead of
	 * filterUpdated.
	 */
	boolean isNew = false;
	/**
	 * Trimmed name at open; for an existing filter, confirming with this same name skips the
	 * duplicate lookup.
	 */
	String originalName = "";
	BackupSet backupSet = null;
	FileFilter filter = null;
	CdpEvent cdpEvent = null;

	JIxdariaLabel jNameLabel = new JIxdariaLabel(Message.bundle.getMessage("NAME") + " :");
	JIxdariaTextField jNameTextField = new JIxdariaTextField();	
	BorderLayout borderLayout2 = new BorderLayout();
	JPanel jNamePanel = new JPanel();
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel jBasePanel = new JPanel();
	JCDPFilterPanel jFilterPanel = new JCDPFilterPanel();

	// ----------------------------------------------------------------------------
	
	public JOBMCDPDialog()
	{
		try
		{
			placeholder();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public JOBMCDPDialog(Dialog parent, BackupSet backupSet, FileFilter filter, CdpEvent cdpEvent, String mode)
	{
		super(parent);
		this.backupSet = backupSet;
		this.filter = filter;
		this.cdpEvent = cdpEvent;
		initLayout();
		// The mode is applied after initLayout has already given the panel its filter.
		jFilterPanel.setFilterMode(mode);
	}
	
	public JOBMCDPDialog(Frame parent, BackupSet backupSet, FileFilter filter, CdpEvent cdpEvent, String mode)
	{
		super(parent);
		this.backupSet = backupSet;
		this.filter = filter;
		this.cdpEvent = cdpEvent;
		initLayout();
		jFilterPanel.setFilterMode(mode);
	}
	
	private void initLayout()
	{
		borderLayout2.setHgap(8);
		
		jNamePanel.setLayout(borderLayout2);
		jBasePanel.setOpaque(false);
		jNamePanel.setOpaque(false);
		jNamePanel.add(jNameLabel, BorderLayout.WEST);
		jNamePanel.add(jNameTextField, BorderLayout.CENTER);
		
		borderLayout1.setVgap(2);
		jBasePanel.setLayout(borderLayout1);
		jBasePanel.setBorder(new EmptyBorder(4, 4, 4, 4));
		jBasePanel.add(jNamePanel, BorderLayout.NORTH);
		jBasePanel.add(jFilterPanel, BorderLayout.CENTER);
		
		// Raises the inherited minimum width to at least 491 pixels; a larger minimum is kept.
		if (minimumSize.width < 491)
			minimumSize.width = 491;

		if (filter == null)
		{
			isNew = true;
			
			// The id is the current time in milliseconds as text, and the name comes from
			// generateUniqueName.
			filter = new FileFilter(Long.toString(System.currentTimeMillis()),		// id
															generateUniqueName(),	// name
															"",	// string to match
															"END_WITH",	// match type
															true,				// exclusive
															false,			// basic mode
															false,			// regular expression
															true,				// apply to folder
															new ArrayList());	// parameters
		}
		// The trimmed name fills the field, so for example a stored name "A " shows as "A" and is
		// saved as "A" on confirm.
		originalName = filter.getName().trim();
		jNameTextField.setText(originalName);
		
		jFilterPanel.setFilter(filter, canEdit());
		
		setTitle(Message.bundle.getMessage("BACKUP_FILTER"));

		getBasePanel().add(jBasePanel, BorderLayout.NORTH);
		
		applyPermissions();
	}
	
	protected boolean canEdit()
	{		
		// A locked set always blocks editing; a null set counts as unlocked, leaving the decision
		// to the help-id permission.
		if ((backupSet != null) &&
		    backupSet.isLocked())
		{
			return false;
		}
		
		return HelpIdBinder.isEnabled("OBM-BSD-10007");
	}

	private void applyPermissions()
	{
		if (!canEdit())
		{
			// Disables the whole name-and-filter panel rather than single fields.
			HelpIdBinder.setEnabled(jBasePanel, false);
		}		
		
		// A global filter keeps its name even when the rest stays editable.
		if (filter!= null && 
		    GlobalFilterPolicy.isGlobal(filter.getId()))
		{			
			jNameTextField.setEnabled(false);
		}
	}
	
	/**
	 * Tries the base name, then adds suffixes starting at 2, never 1: if X and "X (2)" already
	 * exist, it returns "X (3)".
	 */
	protected String generateUniqueName()
	{
		String baseName = Message.bundle.getMessage("NEW_BACKUP_FILTER");
		String name = baseName;
		
		int index = 1;
		while (JOBMCDPSettingPanel.findFilter(name) != null)
		{
			index++;
			name = baseName + " (" + index + ")";
		}
		return name;
	}

	// ----------------------------------------------------------------------------
	// Overridden methods
	
	protected void onConfirm()
	{
		// disable confirm button
		disableConfirmButton();
		
		try
		{
			String name = jNameTextField.getText();
			// Blank means null or empty; the button is re-enabled on each early return so the user
			// can retry.
			if (name == null || "".equals(name))
			{
				JMessageDialog errDialog = new JMessageDialog(this, Message.bundle.getMessage("NAME_CANNOT_BE_LEFT_BLANK"), JOptionPane.ERROR_MESSAGE);
				errDialog.setVisible(true);
				enableConfirmButton();
				return;
			}
			else if ((isNew || !originalName.equals(name)) && JOBMCDPSettingPanel.findFilter(name) != null)
			{
				String msg = Message.bundle.getMessage("THE_NAME_ALREADY_IN_USE") + " - \"" + name + "\"";
				JMessageDialog errDialog = new JMessageDialog(this, msg, JOptionPane.ERROR_MESSAGE);
				errDialog.setVisible(true);
				enableConfirmButton();
				return;
			}
			
			// If saveFilter throws, the catch shows the message and keeps the dialog open, and the
			// filter is not renamed.
			jFilterPanel.saveFilter();
			
			filter.setName(name);
		}
		catch (Exception e2)
		{
			JMessageDialog errDialog = new JMessageDialog(this, e2.getMessage(), JOptionPane.ERROR_MESSAGE);
			errDialog.setVisible(true);
			// re-enable confirm button
			enableConfirmButton();
			return;
		}
		
		// The event is sent only after the save and rename have succeeded.
		if (isNew)
		{
			cdpEvent.filterAdded(filter);
		}
		else
		{
			cdpEvent.filterUpdated(filter);
		}
	
		// re-enable confirm button
		enableConfirmButton();
		super.onConfirm();
	}

	// ----------------------------------------------------------------------------
	
	private void placeholder() {}

} // end of JOBMCDPDialog
