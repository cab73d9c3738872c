/*
 * Shows an explorer panel for choosing the sources of a backup set. It works on a clone of the set
 * and writes the included sources, excluded sources and filters back to the original only when
 * confirm passes. The Frame and Dialog constructors create the explorer with the owner and
 * read-only flag, call setFilter to clone the set and hand it to the explorer, then set up
 * appearance and layout. Confirm refuses a clone with no selection, shows a message and returns
 * before super.onConfirm.
 */
package com.ixdaria.obc.ui.window;

import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.obc.ui.Dialogs;
import com.ixdaria.obc.ui.Message;
import com.ixdaria.obc.ui.component.panel.explorer.JMSExchangeMailExplorer;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.BorderFactory;

/**
 * Dialog for JMSExchangeMailExplorer
 *
 */

public class JMSExchangeMailExplorerDialog extends JBasicCtrlDialog
{
	protected BackupSet originalFilter  = null;
	protected BackupSet workingFilter = null;
	
	/**
	 * Stored by setFilter; the no-argument constructor passes this default of false to the
	 * explorer.
	 */
	protected boolean readOnly = false;
	
	JMSExchangeMailExplorer jExplorer = null;

	public JMSExchangeMailExplorerDialog()
	{
		// The explorer gets a null Frame owner and receives no set unless setFilter is called
		// later.
		jExplorer = new JMSExchangeMailExplorer((Frame) null, readOnly);
		init();
	}

	public JMSExchangeMailExplorerDialog(Frame parent, BackupSet filter, boolean readOnly)
	{
		super(parent);
		jExplorer = new JMSExchangeMailExplorer(parent, readOnly);
		setFilter(filter, readOnly);
		init();
	}

	public JMSExchangeMailExplorerDialog(Dialog parent, BackupSet filter, boolean readOnly)
	{
		super(parent);
		jExplorer = new JMSExchangeMailExplorer(parent, readOnly);
		setFilter(filter, readOnly);
		init();
	}
	
	private void init()
	{
		try
		{			
			initAppearance();
			initLayout();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void initAppearance()
	{
		jExplorer.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

		setResizable(true);
		setTitle(Message.bundle.getMessage("ADVANCED_BACKUP_SOURCE"));
	}
	
	private void initLayout()
	{
		// Attach Explorer to base panel
		getBasePanel().add(jExplorer, BorderLayout.CENTER);
	}
	
	/**
	 * Each list is copied into a new ArrayList, so the target does not share list objects with the
	 * source; the elements themselves are shared by reference. A null target or null source list
	 * throws.
	 */
	protected static void copyFilters(BackupSet source, BackupSet target)
	{
		target.setIncludedSources(new ArrayList(source.getIncludedSources()));			
		target.setExcludedSources(new ArrayList(source.getExcludedSources()));			
		target.setFilters(new ArrayList(source.getFilters()));			
	}
		
	// ----------------------------------------------------------------------------

	protected void onConfirm()
	{
		if (workingFilter != null)
		{
			// With nothing selected, the message is shown and the original set is not touched.
			if (workingFilter.hasNoSelection())
			{
				Dialogs.showMessage(this, Message.bundle.getMessage("SELECT_EMAIL_MSG"));
				return;
			}


			// originalFilter is non-null here, because setFilter only makes workingFilter non-null
			// when a filter was given.
			copyFilters(workingFilter, originalFilter);
		}
		
		//close dialog
		super.onConfirm();
	}

	public void setFilter(BackupSet filter, boolean readOnly)
	{
		originalFilter = filter;
		this.readOnly = readOnly;

		// A clone keeps explorer edits off the caller's set until confirm; a null filter gives a
		// null working copy, and confirm then just closes.
		workingFilter = (filter != null ? (BackupSet)filter.clone() : null);
		
		jExplorer.setBackupSet(workingFilter);
	}

} // end of JMSExchangeMailExplorerDialog
