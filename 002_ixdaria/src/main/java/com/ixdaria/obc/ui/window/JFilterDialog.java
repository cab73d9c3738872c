/*
 * Lets the user edit the filter list of a backup set on a clone, and copies the edited filters
 * back to the caller's set only when confirm succeeds. The public constructor builds the panel and
 * layout first. It then calls setFilter, which clones the given set and hands the clone to the
 * list panel. onConfirm asks the panel to save into the clone and then copies the clone's filters
 * onto the original.
 */
package com.ixdaria.obc.ui.window;

import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.obc.ui.Dialogs;
import com.ixdaria.obc.ui.Message;
import com.ixdaria.obc.ui.component.panel.JACBFilterListPanel;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;

import javax.swing.BorderFactory;

/**
 * Dialog for JFilter
 *
 */

public class JFilterDialog extends JBasicCtrlDialog
{
	/**
	 * The caller's set; in this class only onConfirm writes to it, and only after the panel has
	 * saved without error.
	 */
	protected BackupSet originalFilter = null;
	protected BackupSet workingFilter = null;

	JACBFilterListPanel jFilterListPanel = new JACBFilterListPanel();

	protected JFilterDialog()
	{
		init();
	}

	public JFilterDialog(Dialog parent, BackupSet filter, boolean canEditFilter)
	{
		super(parent);
		init();
		setFilter(filter, canEditFilter);
	}
	
	private void init()
	{
		try
		{			
			initFilterPanel();
			initLayout();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void initFilterPanel()
	{
		jFilterListPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		
		setTitle(Message.bundle.getMessage("BACKUP_FILTER"));
	}
	
	private void initLayout()
	{
		// Minimum width of 400 pixels and no height floor; minimumSize is inherited from the base
		// dialog.
		minimumSize = new Dimension(400, 0);
		getBasePanel().add(jFilterListPanel, BorderLayout.NORTH);
	}

	// ----------------------------------------------------------------------------
	// Overridden methods
	
	protected void onConfirm()
	{
		// disable confirm button
		disableConfirmButton();

		try
		{
			// The panel writes its edits into workingFilter first. If it throws, the message is
			// shown, the original set stays unchanged and super.onConfirm is skipped; the finally
			// block still re-enables the button.
			jFilterListPanel.saveChanges();		
			if (originalFilter != null)
				originalFilter.setFilters(workingFilter.getFilters());
			super.onConfirm();
		}
		catch (Exception e2)
		{
			// show error dialog 
			Dialogs.showMessage(this, e2.getMessage());
			return;
		}
		finally
		{
			// re-enable confirm button
			enableConfirmButton();
		}
	}

	// ----------------------------------------------------------------------------

	protected void setFilter(BackupSet filter, boolean canEdit)
	{
		originalFilter = filter;
		// Cloning keeps panel edits away from the caller's set until confirm; a null filter gives
		// a null working copy, and confirm then copies nothing.
		workingFilter = (filter != null ? (BackupSet)filter.clone() : null);
		jFilterListPanel.setBackupSet(workingFilter, canEdit);
	}
	
} // end of JFilterDialog
