/*
 * A panel for decrypting, or for deleting from a decrypt set, built on the restorer. It replaces
 * the folder tree with a JFileTreeDecrypter, binds help ids by mode, and answers every set query
 * from that tree's selected decrypt set. Changing the backup set reloads the tree and then
 * rebuilds the as-of date list; the chosen date maps to a time list for picking versions. Deleting
 * runs through checks, a confirmation and a progress dialog, then clears the selections and
 * reloads the tree at the previous path.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.encryptedio.BackupEvent;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.BackupSet2;
import com.ixdaria.encryptedio.BackupSetEntry2;
import com.ixdaria.encryptedio.DecryptListCmd;
import com.ixdaria.encryptedio.NameVector;
import com.ixdaria.encryptedio.RestoreFileSet;
import com.ixdaria.encryptedio.StringPairVector;
import com.ixdaria.obc.ui.Dialogs;
import com.ixdaria.obc.ui.HelpIdBinder;
import com.ixdaria.obc.ui.Messages;
import com.ixdaria.obc.ui.window.JBasicConfirmDialog;
import com.ixdaria.obc.ui.window.JDecryptDeleteFileProgressDialog;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Collection;

public class JFileDecrypter extends JFileRestorer
{
	/**
	 * False while the superclass constructor runs, so applyLabels does nothing until this
	 * constructor has set deleteMode and is about to build the replacement tree.
	 */
	boolean uiReady = false;

	/**
	 * When true, the delete-mode help ids are bound; it is set once, during construction.
	 */
	boolean deleteMode = false;

	public JFileDecrypter( boolean isDelete )
	{
		super();

		this.deleteMode = isDelete;
		uiReady = true;

		// Failures here are only printed, and construction still completes.
		try
		{
			replaceFolderTree();
			attachTreeListener();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	private void replaceFolderTree()
	{
		// The old explorer is removed before the new one is added, so the center slot holds only
		// the decrypt tree. applyLabels then runs against the finished layout.
		jFolderPanel.remove( jFolderTreeExplorer );
		jFolderTreeExplorer = new JFileTreeDecrypter();

		jFolderTreeExplorer.setBorder( null );

		jFolderPanel.add( jFolderTreeExplorer, BorderLayout.CENTER );

		applyLabels();

	}

	protected void applyLabels()
	{
		if ( !uiReady ) return;

		// Both modes bind the same four components, each to its own set of help ids.
		if ( deleteMode )
		{
			HelpIdBinder.bindId( jDeleteButton, "OBM-DLCW-10001" );
			HelpIdBinder.bindId( jFilterButton, "OBM-DLCW-10002" );
			HelpIdBinder.bindId( jAsOfTimePanel, "OBM-DLCW-10004" );
			HelpIdBinder.bindId( jAllTimeRadioButton, "OBM-DLCW-10005" );
		}
		else
		{
			HelpIdBinder.bindId( jDeleteButton, "OBM-DFW-10001" );
			HelpIdBinder.bindId( jFilterButton, "OBM-DFW-10002" );
			HelpIdBinder.bindId( jAsOfTimePanel, "OBM-DFW-10004" );
			HelpIdBinder.bindId( jAllTimeRadioButton, "OBM-DFW-10005" );
		}

		// If only the all-time option is visible, it is checked and locked. If only the as-of
		// panel is visible, the as-of option is locked. When both or neither are visible, toggling
		// is left as it was.
		if ( !jAsOfTimePanel.isVisible() && jAllTimeRadioButton.isVisible() )
		{
			jAllTimeRadioButton.setChecked( true );
			jAllTimeRadioButton.setToggleable( false );
		}
		else if ( jAsOfTimePanel.isVisible() && !jAllTimeRadioButton.isVisible() )
		{
			jAsOfTimeRadioButton.setToggleable( false );

		}
	}

	private void attachTreeListener()
	{
		jFolderTreeExplorer.addTreeListener( treeListener );
	}

	public BackupSet2 getSelectedBackupSet()
	{
		// Null unless the folder tree is a JFileTreeDecrypter. getSelectedSet and getFileSet
		// return this same value.
		return ( !( jFolderTreeExplorer instanceof JFileTreeDecrypter ) ) ? null : ( (JFileTreeDecrypter) jFolderTreeExplorer )
				.getSelectedDecryptSet();
	}

	public RestoreFileSet getSelectedSet()
	{
		return getSelectedBackupSet();
	}

	public BackupSet2 getFileSet()
	{
		return getSelectedBackupSet();
	}

	public void setBackupSetEntry( BackupSetEntry2 backupSetEntry )
	{
		onBackupSetChanged( backupSetEntry );
	}

	/**
	 * Restoring to where the files came from shows every version, as the restore wizard's
	 * restorer does.
	 */
	public void setRestoreToOriginal( boolean restoreToOriginal )
	{
		setShowAll( restoreToOriginal );
	}

	public void addListener( PathSelectionAdapter listener )
	{
		addRestorerListener( listener );
	}

	protected Collection getSelectedVersion()
	{
		BackupSet2 currentBackupSet = getSelectedBackupSet();
		Object selectedItem = jAsOfDateComboBox.getSelectedItem();

		StringPairVector result = null;
		// The result is null when no set is selected, the item is not a BackupEvent, its time is
		// "-", or buildTimeList fails; otherwise it is the time list for that event.
		if ( currentBackupSet != null && selectedItem instanceof BackupEvent )
		{
			BackupEvent event = (BackupEvent) selectedItem;
			String eventTime = event.getEventTime();
			if ( !"-".equals( eventTime ) )
			{
				try
				{
					result = DecryptListCmd.buildTimeList( currentBackupSet, eventTime );
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	public void selectBackupType( BackupSet selectedBackupSetEntry )
	{
	// do nth
	}

	public void onBackupSetChanged( BackupSetEntry2 newTreeRoot )
	{
		// The tree is loaded before the date list is built, because the dates come from the set
		// the tree then reports as selected.
		if ( !( jFolderTreeExplorer instanceof JFileTreeDecrypter ) ) return;

		( (JFileTreeDecrypter) jFolderTreeExplorer ).loadBackupSet( newTreeRoot );

		NameVector bsDates = null;
		try
		{
			bsDates = DecryptListCmd.buildDateList( getSelectedBackupSet() );
		}
		catch ( Throwable t )
		{
			// A failure leaves bsDates null, and updateDateList still receives it.
			t.printStackTrace();
		}
		updateDateList( bsDates );
	}

	protected void deleteSelectedFiles()
	{
		BackupSet2 currentBackupSet = getSelectedBackupSet();

		if ( currentBackupSet == null ) return;

		Container parentContainer = getTopLevelAncestor();

		Collection selectedFileEntries = currentBackupSet.getSelectedFiles();

		// No files selected
		if ( selectedFileEntries.isEmpty() )
		{
			Dialogs.showMessage( parentContainer, Messages.bundle.getMessage( "NO_FILES_SELECTED_DELETE" ) );
			return;
		}

		// A result other than 0 from either confirmation cancels the delete. When the top-level
		// ancestor is neither a Dialog nor a Frame, no confirmation or progress dialog is shown,
		// yet the selections below are still cleared and the tree reloaded.
		if ( parentContainer instanceof Dialog )
		{
			// Continue?
			int userChoice =
					JBasicConfirmDialog.showWithDialogOwner( (Dialog) parentContainer,
							// Confirmation
							Messages.bundle.getMessage( "CONFIRM_DEL_BACKUP_FILE_TITLE" ),
							Messages.bundle.getMessage( "CONFIRM_BSET_DEL_FILES" ) );
			if ( userChoice != 0 ) return;
		}
		else if ( parentContainer instanceof Frame )
		{
			// Continue?
			int userChoice =
					JBasicConfirmDialog.showWithFrameOwner( (Frame) parentContainer,
							// Confirmation
							Messages.bundle.getMessage( "CONFIRM_DEL_BACKUP_FILE_TITLE" ),
							Messages.bundle.getMessage( "CONFIRM_BSET_DEL_FILES" ) );
			if ( userChoice != 0 ) return;
		}

		// Saved before the delete so the same path can be selected again after the reload.
		String treeRootDir = jFolderTreeExplorer.getSelectedPath();
		try
		{
			if ( parentContainer instanceof Dialog )
			{
				JDecryptDeleteFileProgressDialog.showWithDialogOwner( (Dialog) parentContainer,
						currentBackupSet, getListSettings() );
			}
			else if ( parentContainer instanceof Frame )
			{
				JDecryptDeleteFileProgressDialog.showWithFrameOwner( (Frame) parentContainer,
						currentBackupSet, getListSettings() );
			}
			// Both lists are cleared so the reloaded tree starts with nothing selected or
			// deselected.
			currentBackupSet.setSelectedFiles( new ArrayList() );
			currentBackupSet.setDeselectedFiles( new ArrayList() );
			jFolderTreeExplorer.reload();
			jFolderTreeExplorer.selectPath( treeRootDir );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			// An error skips the clearing and reload and shows the exception's message, or its
			// text when the message is null.
			Dialogs.showMessage( parentContainer, e.getMessage() != null ? e.getMessage() : e.toString() );
		}
	}

}
