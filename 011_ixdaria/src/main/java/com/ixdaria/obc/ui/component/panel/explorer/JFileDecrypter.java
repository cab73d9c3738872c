/*
 * Restore panel adapted for decrypt-listed backup jobs. It swaps in a JFileTreeDecrypter as the
 * folder tree, and its selection, snapshot, filter and delete operations go through the
 * BackupJobContext that tree exposes. The mode flag passed to the constructor picks which
 * customization keys label the buttons and time panels. Snapshot times and backup dates come from
 * DecryptListCmd, and deletion runs through a progress dialog before the tree is reloaded.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.vmhost.BackupDates;
import com.ixdaria.vmhost.BackupJobContext;
import com.ixdaria.vmhost.BackupPathCollector;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.vmhost.BackupSetInfo;
import com.ixdaria.vmhost.BackupTimes;
import com.ixdaria.vmhost.DecryptListCmd;
import com.ixdaria.vmhost.SnapshotOption;
import com.ixdaria.obc.ui.DialogUtil;
import com.ixdaria.obc.ui.Dialogs;
import com.ixdaria.obc.ui.Messages;
import com.ixdaria.obc.ui.window.JBasicConfirmDialog;
import com.ixdaria.obc.ui.window.JDecryptDeleteFileProgressDialog;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Collection;

public class JFileDecrypter extends JFileRestorer
{
	/**
	 * Stays false until the constructor body runs, so updateLabels ignores any earlier call that
	 * would see an unset mode.
	 */
	boolean ready = false;
	boolean backupSetMode = false;
	public JFileDecrypter(boolean isBackupSetMode)
	{
		backupSetMode = isBackupSetMode;
		// Set before initFolderTree, because its updateLabels call must see the chosen mode.
		ready = true;
		try
		{
			// Setup errors are only printed; the panel is still constructed.
			initFolderTree();
			// The listener is added after the tree is replaced so it attaches to the new tree.
			addTreeListener();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void initFolderTree()
    {
		jFolderPanel.remove(jFolderTreeExplorer);
		jFolderTreeExplorer = new JFileTreeDecrypter();
		jFolderTreeExplorer.setBorder(null);
		jFolderPanel.add(jFolderTreeExplorer, "Center");
		updateLabels();
    }
	
	protected void updateLabels()
	{
		if (!ready)
		{
			return;
		}

		if (backupSetMode)
		{
			DialogUtil.applyCustomization(jDeleteButton,  "OBM-DLCW-10001");
			DialogUtil.applyCustomization(jFilterButton, "OBM-DLCW-10002");

			DialogUtil.applyCustomization(jAsOfTimePanel, "OBM-DLCW-10004");
			DialogUtil.applyCustomization(jAllTimeRadioButton, "OBM-DLCW-10005");
		}
		else
		{
			DialogUtil.applyCustomization(jDeleteButton,  "OBM-DFW-10001");
			DialogUtil.applyCustomization(jFilterButton, "OBM-DFW-10002");

			DialogUtil.applyCustomization(jAsOfTimePanel, "OBM-DFW-10004");
			DialogUtil.applyCustomization(jAllTimeRadioButton, "OBM-DFW-10005");
		}

		// When only the all-time option is visible, it is forced on and locked. When only the
		// as-of panel is visible, its radio button is locked instead.
		if (!jAsOfTimePanel.isVisible() && jAllTimeRadioButton.isVisible())
		{
			jAllTimeRadioButton.setChecked(true);
			jAllTimeRadioButton.setClickable(false);
		}
		else if (jAsOfTimePanel.isVisible() && !jAllTimeRadioButton.isVisible())
		{
			jAsOfTimeRadioButton.setClickable(false);
		}
	}
   
	private void addTreeListener()
	{
		jFolderTreeExplorer.addListener(treeListener);
	}
   
	public BackupJobContext getSelectedFolder()
	{
		// Returns null while the folder tree is not a JFileTreeDecrypter.
		if (!(jFolderTreeExplorer instanceof JFileTreeDecrypter))
		{
			return null;
		}
		else
		{
			return ((JFileTreeDecrypter)jFolderTreeExplorer).getDecryptContext();
		}
	}
   
	public BackupPathCollector getSelectedItemNode()
	{
		return getSelectedFolder();
	}
	
	protected Collection getAsOfSnapshot()
	{
		BackupJobContext bitem = getSelectedFolder();
	    Object asOfSnapshot = jAsOfDateComboBox.getSelectedItem();
	    BackupTimes backupSnapshot = null;

		// Returns null when no folder is selected, when the combo item is not a SnapshotOption,
		// when its value is "-", or when the lookup throws.
		if (bitem != null && asOfSnapshot instanceof SnapshotOption)
		{
			String tmpSet = ((SnapshotOption)asOfSnapshot).getValue();
			
	        if (!"-".equals(tmpSet))
	        {
	        	try
	        	{
	        		backupSnapshot = DecryptListCmd.getBackupTimes(bitem, tmpSet);
	        	}
	        	catch (Exception ex)
	        	{
	        		ex.printStackTrace();
		        }
	        }
		}

		return backupSnapshot;
	}

	public void onBackupSetChanged(BackupSet bset)
	{
		// nothing to do here
	}
	
	public void applyFilter(BackupSetInfo m35info)
	{
		if (!(jFolderTreeExplorer instanceof JFileTreeDecrypter))
		{
			return;
		}
		
		((JFileTreeDecrypter)jFolderTreeExplorer).setFilter(m35info);
		
		// Dates are reloaded for the selected folder after the filter is set. Any failure leaves
		// them null, and null is still passed to setBackupDates.
		BackupDates backup_dates = null;
		try
		{
			backup_dates = DecryptListCmd.getBackupDates(getSelectedFolder());
		}
		catch (Throwable th)
		{
			th.printStackTrace();
		}
		
		setBackupDates(backup_dates);
	}
	
   /**
    * delete selected files and folders
    */
	protected void deleteSelectedFiles()
    {
		BackupJobContext navigator = getSelectedFolder();
		
		if (navigator == null)
        {
			return;
		}
		
		Container parent = getTopLevelAncestor();
		
		// An empty selection only shows a message.
		if (navigator.getSelectedItems().isEmpty())
		{
			Dialogs.showMessage(parent, Messages.bundle.getMessage("NO_FILES_SELECTED_DELETE"));
			return ;
		}
		
		// op starts at 0, which counts as confirmed. If the ancestor is neither a Dialog nor a
		// Frame, no confirmation appears and the code continues.
		int op = 0;
		
		if (parent instanceof Dialog)
		{
			op = JBasicConfirmDialog.confirmOverDialog((Dialog)parent,
			                                           Messages.bundle.getMessage("CONFIRM_DEL_BACKUP_FILE_TITLE"), 
			                                           Messages.bundle.getMessage("CONFIRM_BSET_DEL_FILES"));
		}
		else if (parent instanceof Frame)
		{
			op = JBasicConfirmDialog.confirmOverFrame((Frame)parent,
			                                           Messages.bundle.getMessage("CONFIRM_DEL_BACKUP_FILE_TITLE"), 
			                                           Messages.bundle.getMessage("CONFIRM_BSET_DEL_FILES"));
		}
		
		if (op != 0)
        {
			return;
		}
		
		// The selected path is captured before the reload so the tree can be expanded back to it.
		String curPath=jFolderTreeExplorer.getSelectedPath();
		
		try
		{
			// With neither a Dialog nor a Frame ancestor, no delete dialog runs, yet the
			// selections are still cleared and the tree reloaded.
			if (parent instanceof Dialog)
			{
				JDecryptDeleteFileProgressDialog.showOverDialog((Dialog)parent, navigator, getAsOfFilter());
			}
			else if (parent instanceof Frame)
			{
				JDecryptDeleteFileProgressDialog.showOverFrame((Frame)parent, navigator, getAsOfFilter());
			}

			// Selections are reset after the delete so the reloaded tree starts with none.
			navigator.setSelectedItems(new ArrayList());
			navigator.setDeselectedItems(new ArrayList());
			jFolderTreeExplorer.reload();			
			jFolderTreeExplorer.expandPath(curPath);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Falls back to toString when the exception has no message.
			Dialogs.showMessage(parent, e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}
}
