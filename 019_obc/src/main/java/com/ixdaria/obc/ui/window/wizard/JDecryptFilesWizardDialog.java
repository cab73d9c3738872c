/*
 * Decrypt wizard for backup set files in a folder the user picks, rather than for sets listed from
 * the backup context. The extra first page (jFilesDirPanel) takes that folder, and
 * refreshBackupSetList reads the sets stored there. It also records in unmatchedBackupSets the
 * sets that cannot be found in the folder's parent directory, and isNewBackupSetId checks against
 * that list. gotoNavPage drives the folder page and the start page, while gotoPage drives the
 * start page and the source page. showSourcePage builds or reuses the shared decrypter panel for
 * the selected BackupSet and sets currentPage to 2.
 */
package com.ixdaria.obc.ui.window.wizard;

import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.microsoft.MSExMessageExpt$UnableToLoadLibrary;
import com.ixdaria.obc.BackupSetListItem;
import com.ixdaria.obc.BuildFlags;
import com.ixdaria.obc.DecryptJob;
import com.ixdaria.obc.ItemList;
import com.ixdaria.obc.BackupSet;
import com.ixdaria.obc.BackupSetUtil;
import com.ixdaria.obc.MapiManagerFactory;
import com.ixdaria.obc.ProductUtil;
import com.ixdaria.obc.ui.AppContext;
import com.ixdaria.obc.ui.Dialogs;
import com.ixdaria.obc.ui.Messages;
import com.ixdaria.obc.ui.component.JFilePathItem;
import com.ixdaria.obc.ui.component.panel.explorer.JFileDecrypter;
import com.ixdaria.obc.ui.component.panel.explorer.JMSExchangeMailDecrypter;
import com.ixdaria.obc.ui.component.panel.explorer.JMSExchangeVSSDecrypter;
import com.ixdaria.obc.ui.component.panel.explorer.JMSVMDecrypter;
import com.ixdaria.obc.ui.component.panel.explorer.JShadowProtectDecrypter;
import com.ixdaria.obc.ui.component.panel.explorer.JVMwareDecrypter;
import com.ixdaria.obc.ui.component.panel.explorer.JWinServer2008Decrypter;
import com.ixdaria.obc.ui.window.JDecryptFilesOptionsDialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * <b>JDecryptFilesWizardDialog</b> extends <b>JDecryptLocalCopyWizardDialog</b> with additional steps
 * to initialize the files directory in which the backup set files exist for decryption.
 *
 */

public class JDecryptFilesWizardDialog extends JDecryptLocalCopyWizardDialog
{
	/**
	 * Trimmed path that was last loaded into the list; refreshBackupSetList compares against it to
	 * avoid re-reading the same folder.
	 */
	protected String selectedPath = "";
	
	/**
	 * MAPI manager for Exchange Mail sets, created on first need and then kept for later source
	 * pages; it is separate from the parent's exchangeManager.
	 */
	protected MAPIExMessageBackupManager exchangeManager2 = null;
	
	JPanel jFilesDirPanel = new JPanel();
	BorderLayout jFilesDirBorderLayout = new BorderLayout(0, 2);
	JLabel jFilesDirLabel = new JLabel(Messages.bundle.getMessage("PLEASE_ENTER_THE_PATH_TO_DECRYPT"));
	JFilePathItem jFilesDirItem = new JFilePathItem(Messages.bundle.getMessage("SELECT_PATH_TO_THE_FILES_FOLDER"));
	
	public JDecryptFilesWizardDialog()
	{
		super();
		initFilesDialog();
	}
	
	public JDecryptFilesWizardDialog(Frame owner)
	{
		super(owner);
		initFilesDialog();
	}
	
	public JDecryptFilesWizardDialog(Dialog owner)
	{
		super(owner);
		initFilesDialog();
	}
	
	/**
	 * Runs after the parent constructor, so it replaces the parent's title and advanced options
	 * dialog. Any failure is only printed, which leaves the dialog partly initialised.
	 */
	private void initFilesDialog()
	{
		try
		{
			initFilesDirPanel();
			initAdvancedDialog();
			initPathListener();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	private void initFilesDirPanel()
	{
		jFilesDirPanel.setLayout(jFilesDirBorderLayout);
		jFilesDirPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		jFilesDirPanel.setOpaque(false);		
		setTitle(Messages.bundle.getMessage("DECRYPT_FILES_WIZARD"));
		jFilesDirPanel.add(jFilesDirLabel, BorderLayout.NORTH);
		jFilesDirPanel.add(jFilesDirItem, BorderLayout.CENTER);
	}
	
	/**
	 * Overwrites the JDecryptLocalCopyOptionsDialog that the parent's initOptions created.
	 */
	private void initAdvancedDialog()
	{
		advancedOptionsDialog = new JDecryptFilesOptionsDialog(this);
	}
		
	protected String getStartHelpCode(boolean flag)
	{
		return "OBM-DFW-10006";
	}
	
	protected String getSelectHelpCode(boolean flag)
	{
		return "OBM-DFW-10007";
	}
	
	protected String getSourceHelpCode(boolean flag)
	{
		return "OBM-DFW-10008";
	}
	
	protected String getConfirmHelpCode(boolean flag)
	{
		return "OBM-DFW-10010";	
	}
	
	protected String getProgressHelpCode(boolean flag)
	{
		return "OBM-DFW-10003";
	}
	
	protected String getFinishHelpCode(boolean flag)
	{
		return "OBM-DFW-10011";	
	}	
	
	private void initPathListener()
	{
		// Passes this dialog to the listener so that path edits can update the Next button.
		jFilesDirItem.addPathChangeListener(new PathChangeListener(this));
	}
	
	protected void showFirstPage()
	{
		// Opens on the folder page instead of the parent's first page.
		gotoNavPage(1);
	}

	/**
	 * Index 0 shows the start page and index 1 shows the source page; any other index is ignored.
	 */
	protected synchronized void gotoPage(int pageIndex)
	{
		if (pageIndex == 0)
		{
			showStartPage();
		}
		else if (pageIndex == 1)
		{
			showSourcePage();
		}
	}	

	/**
	 * Separate numbering for this wizard's navigation: 1 is the folder page and 2 is the start
	 * page; any other index does nothing.
	 */
	protected synchronized void gotoNavPage(int pageIndex)
	{
		if (pageIndex == 1)
		{
			showFilesDirPage();
		}
		else if (pageIndex == 2)
		{
			showStartPage();
		}
	}

	protected void refreshBackupSetList()
	{
		String path = jFilesDirItem.getPath().trim();
		
		// no need to query the list again
		if ((selectedPath != null) && (selectedPath.equals(path)))
		{
			return;
		}
		
		// The path is stored before the read, so the same path is not re-read even when it holds
		// no sets.
		selectedPath = path;
		
		bSetListModel.removeAllElements();

		// the backup sets are read from the path selected by the user
		ItemList backupSets = BackupSetUtil.getBackupSetsInPath(AppContext.getInstance(), path);
		
		if (backupSets != null){
			int bSetCount = backupSets.size();
			// A fresh list is made only when the read returns a result; if it returns null, the
			// previous list stays.
			unmatchedBackupSets = new ArrayList();
			
			for (int i = 0; i < bSetCount; i ++)
			{
				Object object = backupSets.get(i);

				if (object instanceof BackupSet)
				{
					BackupSet backupSet = (BackupSet) object;
					
					String name = backupSet.getName();
					// An unnamed set is labelled by its ID through BACKUP_SET_FOR_ID_V0. A set
					// with neither a name nor an ID is left out of the list.
					if (name == null || "".equals(name))
					{
						String id = backupSet.getId();
						
						if (id == null || "".equals(id))
						{
							continue;
						}
						
						name = Messages.bundle.getMessage("BACKUP_SET_FOR_ID_V0", id);
					}

					bSetListModel.addElement(new BackupSetListItem(backupSet, name));
					
					try
					{
						// The match is checked in the parent of the chosen folder. For example,
						// choosing /a/b checks /a for a set with this ID and name.
						String parentDir = new File(selectedPath).getParent();
						
						if (! BackupSetUtil.hasBackupSet(parentDir, backupSet.getId(), name))
						{
							// Sets with no match there are recorded; isNewBackupSetId returns
							// false for these IDs.
							unmatchedBackupSets.add(backupSet);
						}
					}
					catch (Exception e)
					{
						// If the check fails, the set stays listed but is not recorded as
						// unmatched.
						e.printStackTrace();
					}
				}
			}
		}
		
		if (bSetListModel.getSize() <= 0)
		{
			// The placeholder has a null value, so getSelectedBackupSet and showSourcePage treat
			// it as no selection.
			bSetListModel.addElement(new BackupSetListItem(null, noBackupSetMessage));
		}
	}
	
	protected BackupSet getSelectedBackupSet()
	{
		Object param = jBSetList.getSelectedValue();

		if (! (param instanceof BackupSetListItem))
		{
			return null;
		}
		
		BackupSetListItem item = (BackupSetListItem) param;
		Object object = item.getValue();

		if (! (object instanceof BackupSet))
		{
			return null;
		}
		
		return (BackupSet) object;
	}
	
	protected String getSelectedBackupSetId()
	{
		BackupSet backupSet = getSelectedBackupSet();
		
		return (backupSet != null) ? backupSet.getId() : null;
	}
	
	/**
	 * Returns true when there is no unmatched list or the ID is blank, and false only when an
	 * unmatched set has this exact ID. For example, if unmatched holds set "A", then "A" gives
	 * false and "B" gives true.
	 */
	protected boolean isNewBackupSetId(String backupSetId)
	{
		if (unmatchedBackupSets == null || backupSetId == null || "".equals(backupSetId.trim()))
		{
			return true;
		}
		
		for (int i = 0; i < unmatchedBackupSets.size(); i ++)
		{
			Object obj = unmatchedBackupSets.get(i);
			
			if (obj instanceof BackupSet)
			{ 
				BackupSet bSet = (BackupSet) obj;
				
				if (bSet.getId().equals(backupSetId))
				{ 
					return false;
				}
			}
		}		
		
		return true;
	}
	
	protected void showStartPage()
	{
		super.showStartPage();
		// The folder page comes before the start page here, so Previous is shown again.
		jPreviousButton.setVisible(true);
		updateNavigation();
	}
		
	protected void showFilesDirPage()
	{
        // only the files folder panel is shown on this page
        addStepPanel(jFilesDirPanel,
				 BorderLayout.NORTH);

        setStartButtonVisible(false);
        jPreviousButton.setVisible(false);
        jNextButton.setVisible(true);
        setSearchButtonVisible(false);
        setDeleteButtonVisible(false);
        jAdvancedButton.setVisible(false);
        // Page 0 for this wizard's state, even though gotoNavPage reaches this page through index
        // 1.
        currentPage = 0;
        setButtonsEnabled(true);
        
        // Next starts enabled only if a folder path is already entered.
        updateNextButton();
	}
	
	protected void showSourcePage()
	{
		Object param = jBSetList.getSelectedValue();
		if (! (param instanceof BackupSetListItem))
		{
			// A non-BackupSet selection, such as the empty-list placeholder, leaves the page
			// unchanged.
			return;
		}
		BackupSetListItem item = (BackupSetListItem) param;
		Object object = item.getValue();
		if (! (object instanceof BackupSet))
		{
			return;
		}
		BackupSet backupSet = (BackupSet) object;
			
		jRestoreSrcPanel.removeAll();

		// the decrypter is only reused for the same backup set
		if (decrypter != null)
		{
			DecryptJob job = decrypter.getDecryptJob();

			// A decrypter built for a different backup set, or one without a job, is dropped so
			// that a new one is built below.
			if (job == null || (! job.getBackupSetId().equals(backupSet.getId())))
			{
				decrypter = null;
			}
		}

		if (decrypter == null)
		{
			String clientType = backupSet.getClientType();
			String clientSubType = backupSet.getClientSubType();
			
			if ("Microsoft Exchange Mail (MAPI)".equals(clientType))
			{
				try
				{
					// lets the checked exceptions of the MAPI loader be caught below
					if (false)
					{
						throw (MSExMessageExpt.ExchangeFailLoadNativeDll) null;
					}
					if (false)
					{
						throw (MSExMessageExpt$UnableToLoadLibrary) null;
					}
					if (exchangeManager2 == null)
					{
						exchangeManager2 = MapiManagerFactory.createManager();
					}
				}
				catch (MSExMessageExpt.ExchangeFailLoadNativeDll ex)
				{
					Dialogs.showLoadLibraryError();
					// If the MAPI library fails to load, the wizard goes back to the start page
					// without creating a decrypter.
					showStartPage();
					
					return;					
				}
				catch (MSExMessageExpt$UnableToLoadLibrary ex)
				{
					Dialogs.showLoadLibraryError();
					showStartPage();
					
					return;					
				}
				catch (Throwable ex)
				{					
					Dialogs.showError(this, ex.getMessage());
					showStartPage();
					
					return;					
				}
	
				// Each decrypter in this wizard is built with false, where
				// JDecryptLocalCopyWizardDialog passes true. No decrypter listener is attached
				// here.
				decrypter = new JMSExchangeMailDecrypter(exchangeManager2, false);
			}
			else if ("ShadowProtect Bare Metal".equals(clientType))
			{
				decrypter = new JShadowProtectDecrypter(false);
			}
			else if ("Microsoft Windows System Backup".equals(clientType))
			{
				decrypter = new JWinServer2008Decrypter(false);
			}
			else if ("Microsoft Exchange Server".equals(clientType) && ProductUtil.isVssSubType(clientSubType))
			{
				decrypter = new JMSExchangeVSSDecrypter(false);
			}
			else if ("Microsoft Windows Virtualization".equals(clientType))
			{
				decrypter = new JMSVMDecrypter(false);
			}
			else if ("VMware Virtualization".equals(clientType))
			{
				decrypter = new JVMwareDecrypter(false);
			}
			else
			{
				decrypter = new JFileDecrypter(false);
			}

			decrypter.setBackupSet(backupSet);
			// With the alternate destination selected, restore-to-original is false.
			decrypter.setRestoreToOriginal(! jAlternateDestRadioButton.isChecked());
		}
		
		jRestoreSrcPanel.add(decrypter,
		                     BorderLayout.CENTER);
		jRestoreSrcPanel.add(jSettingsPanel,
		                     BorderLayout.SOUTH);

		// Unlike the parent, the client type for the options comes from the BackupSet itself.
		String clientType = backupSet.getClientType();
		
		setClientType(clientType, backupSet.getClientSubType());
		// The permission panel appears only for FILE sets, and only when the build flag does not
		// disable permissions.
		jPermissionPanel.setVisible((! BuildFlags.permissionDisabled) && "FILE".equals(clientType));
		showStepPanel(jRestoreSrcPanel);
		updateClientTypeOptions(clientType);
		currentPage = 2;
	}
	
	private void updateNextButton()
	{
		String path = jFilesDirItem.getPath().trim();

		// Next stays disabled while the path is empty or only whitespace.
		jNextButton.setEnabled(! "".equals(path));
	}
	
	/**
	 * Package-level static access to the private updateNextButton, so other classes in this
	 * package holding the dialog can refresh its Next button.
	 */
	static void refreshNextButton(JDecryptFilesWizardDialog obj)
	{
		obj.updateNextButton();
	}	
}
