/*
 * A wizard that decrypts a local copy of a backup set. showSourcePage looks up the selected set's
 * BackupSetEntry2 on disk, builds a decrypter panel that fits the set's type, and shows it.
 * startRestore, through addListeners, checks the file selection and the destination, then hands
 * the job to JDecryptProgressDialog. The decrypter field is reused across visits to the source
 * page as long as it holds a set with the same id. deleteAllFiles starts a delete of the selected
 * set and marks the set list for reload.
 */
package com.ixdaria.obc.ui.window.wizard;

import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.encryptedio.AppConfig;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.BackupSet2;
import com.ixdaria.encryptedio.BackupSetEntry2;
import com.ixdaria.encryptedio.BackupSetListItem;
import com.ixdaria.encryptedio.BfsException;
import com.ixdaria.encryptedio.ConfigException;
import com.ixdaria.encryptedio.DecryptListCmd;
import com.ixdaria.encryptedio.DecryptOptions;
import com.ixdaria.encryptedio.ElementVector;
import com.ixdaria.encryptedio.ExchangeBackup;
import com.ixdaria.encryptedio.MapiBackupManagerFactory;
import com.ixdaria.encryptedio.RestoreFileSet;
import com.ixdaria.encryptedio.RestoreOptions;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.ui.AppContext;
import com.ixdaria.obc.ui.Dialogs;
import com.ixdaria.obc.ui.Messages;
import com.ixdaria.obc.ui.component.panel.explorer.JFileDecrypter;
import com.ixdaria.obc.ui.component.panel.explorer.JFileRestorer;
import com.ixdaria.obc.ui.component.panel.explorer.JMSExchangeMailDecrypter;
import com.ixdaria.obc.ui.component.panel.explorer.JMSExchangeVSSDecrypter;
import com.ixdaria.obc.ui.component.panel.explorer.JMSVMDecrypter;
import com.ixdaria.obc.ui.component.panel.explorer.JShadowProtectDecrypter;
import com.ixdaria.obc.ui.component.panel.explorer.JVMwareDecrypter;
import com.ixdaria.obc.ui.component.panel.explorer.JWinServer2008Decrypter;
import com.ixdaria.obc.ui.window.JDecryptDeleteBSetProgressDialog;
import com.ixdaria.obc.ui.window.JDecryptLocalCopyOptionsDialog;
import com.ixdaria.obc.ui.window.JDecryptProgressDialog;
import com.ixdaria.obc.ui.window.JDecryptSearchDialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.util.Collection;
import java.util.Iterator;

/**
 * Represents the 'Decrypt Local Copy' wizard.
 */
public class JDecryptLocalCopyWizardDialog extends JRestoreWizardDialog
{
	/**
	 * The 'Restore Source' panel used by this wizard.
	 */
	protected JFileDecrypter decrypter = null;

	/**
	 * Created lazily on the first MAPI set and reused by every later MAPI decrypter. If creation
	 * fails it stays null, so the next visit tries again.
	 */
	protected MAPIExMessageBackupManager exchangeBackupManager = null;

	public JDecryptLocalCopyWizardDialog()
	{
		super();
		initialize();
	}

	public JDecryptLocalCopyWizardDialog(Frame owner)
	{
		super(owner);
		initialize();
	}

	public JDecryptLocalCopyWizardDialog(Dialog owner)
	{
		super(owner);
		initialize();
	}

	private void initialize()
	{
		// Any failure here is printed and swallowed. The dialog still opens, possibly without its
		// decrypt title or captions.
		try
		{
			initTitle();
			initDecryptOptions();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Sets the wizard title.
	 */
	private void initTitle()
	{
		setTitle(Messages.bundle.getMessage("DECRYPT_LOCAL_COPY_WIZARD"));
	}

	/**
	 * Overwrite the default 'Advanced' button panel, and
	 * update the destination title as well as the 'Start Restore'
	 * button panel. 
	 */
	private void initDecryptOptions()
	{
		// Replaces whatever options dialog the base class set up with the decrypt variant, then
		// relabels the base wizard's destination, start and advanced controls.
		advancedOptionsDialog = new JDecryptLocalCopyOptionsDialog(this);
		jDestDirPanel.setHeading(Messages.bundle.getMessage("DECRYPT_FILE_S_TO"));
		jAlternateDestItem.setDialogTitle(Messages.bundle.getMessage("SELECT_DECRYPT_DESTINATION"));
		jStartButton.setCaption(Messages.bundle.getMessage("START_DECRYPT"));
		jAdvancedButton.setToolTipText(Messages.bundle.getMessage("ADVANCED_DECRYPT_OPTIONS"));
	}

	/**
	 * Returns the <code>JFileDecrypter</code>
	 * object used by this wizard.
	 */
	protected JFileDecrypter configure()
	{
		// Returns null until showSourcePage has built a decrypter for the selected set.
		return decrypter;
	}

	/**
	 * Returns the decrypter as the restorer.
	 */
	protected JFileRestorer getRestorer()
	{
		// Lets code that works with a JFileRestorer operate on the decrypter. It is null under the
		// same conditions as configure.
		return configure();
	}

	/**
	 * Overwrites the lookup code used
	 * to retrieve the correct text for
	 * this wizard's 'Delete' button.
	 */
	protected String getDeleteCode(boolean isGroup)
	{
		// isGroup is ignored here and in the other lookup-code methods below, so single and group
		// selections get the same code.
		return "OBM-DLCW-10012";
	}

	/**
	 * Overwrites the lookup code used
	 * to retrieve the correct text for
	 * this wizard's 'Backup Set' panel
	 * section.
	 */
	protected String getBackupSetCode(boolean isGroup)
	{
		return "OBM-DLCW-10006";
	}

	/**
	 * Overwrites the lookup code
	 * used to display the correct text for the 'Original
	 * Destination' panel section.
	 */
	protected String getOriginalDestCode(boolean isGroup)
	{
		return "OBM-DLCW-10007";
	}

	/**
	 * Overwrites the lookup code
	 * used to display the correct text for the 'Alternate
	 * Destination' panel section.
	 */
	protected String getAlternateDestCode(boolean isGroup)
	{
		return "OBM-DLCW-10008";
	}

	/**
	 * Overwrites the lookup code
	 * used to display the correct text for the 'Permission'
	 * check box.
	 */
	protected String getPermissionCode(boolean isGroup)
	{
		return "OBM-DLCW-10010";
	}

	/**
	 * Overwrites the lookup code
	 * used to display the correct text for the search button.
	 */
	protected String getSearchCode(boolean isGroup)
	{
		return "OBM-DLCW-10003";
	}

	/**
	 * Overwrites the lookup code
	 * used to display the correct text for the start button.
	 */
	protected String getStartCode(boolean isGroup)
	{
		return "OBM-DLCW-10011";
	}

	/**
	 * Starts decrypting the selected files.
	 */
	protected void addListeners()
	{
		// Returns without any message when no decrypter exists yet or it has no file set.
		BackupSet2 bset = null;
		DecryptOptions restoreSelection = null;
		
		String destPath = "";
		if (decrypter != null)
		{
			bset = decrypter.getFileSet();
			restoreSelection = decrypter.getDecryptOptions();
		}
		
		if (bset == null)
			return;
		
		if (bset.getSelectedFiles().isEmpty())
		{
			Dialogs.showMessage(this, Messages.bundle.getMessage("NO_FILES_WERE_SELECTED_TO_DECRYPT"));
			return;
		}
		
		// destPath stays empty when restoring to the original location. Only an alternate
		// destination must be non-empty.
		if (jAlternateDestRadioButton.isChecked())
		{
			destPath = getAlternateDestPath();
			if ("".equals(destPath))
			{
				Dialogs.showMessage(this, Messages.bundle.getMessage("DESTINATION_DIRECTORY_CANNOT_BE_EMPTY"));
				return;
			}
		}
		
		// The permission choice is written onto the set itself just before the decrypt starts.
		bset.setRestorePermission(jPermissionCheckBox.isSelected());
		
		RestoreOptions ro = getAdvancedOptions();
		// The advanced options carry the decrypter's source options, so both kinds of setting
		// reach startDecrypt in one object.
		ro.setSourceOptions(decrypter.getSourceOptions());
		// Start the decrypt given the input parameters.
		JDecryptProgressDialog.startDecrypt(this, bset, destPath, restoreSelection, ro);
	}

	protected void startRestore()
	{
		// All the checks and the start of the decrypt happen in addListeners.
		addListeners();
	}

	protected void showSourcePage()
	{
		// A placeholder list item whose item is not a BackupSet leaves backupSet null, which ends
		// in the no-backup-file message below.
		Object obj = jBSetList.getSelectedValue();
		BackupSet backupSet = null;

		if (obj instanceof BackupSetListItem)
		{
			obj = ((BackupSetListItem)obj).getItem();
			if (obj instanceof BackupSet)
				backupSet = (BackupSet)obj;
		}

		BackupSetEntry2 bsEntry = null;

		if (backupSet != null)
		{
			// Lists the backup folders under the set's folder path and keeps the first entry with
			// the same id as the selected set.
			ElementVector backupsetFileList = DecryptListCmd.listBackupFolders(AppContext.getContext(), DecryptListCmd.getFolderPath(AppContext.getContext(), backupSet));
			if (backupsetFileList != null)
			{
				Iterator iter = backupsetFileList.iterator();
				while (iter.hasNext())
				{
					obj = iter.next();
					if (!(obj instanceof BackupSetEntry2))
						continue;
					if (backupSet.getId().equals(((BackupSetEntry2)obj).getId()))
					{
						bsEntry = (BackupSetEntry2)obj;
						break;
					}
				}
			}
		}

		// When no entry matches, the buttons are re-enabled and the current page stays as it is.
		if (bsEntry == null)
		{
			Dialogs.showMessage(this, Messages.bundle.getMessage("NO_BACKUP_FILE_FOUND"));
			setButtonsEnabled(true);
			return;
		}

		jRestoreSrcPanel.removeAll();

		// A decrypter is kept only when its file set has the selected id. For example, a decrypter
		// for set A is dropped when set B is selected, so A's selections are not shown for B.
		if (decrypter != null)
		{
			BackupSet2 bset = decrypter.getFileSet();
			if (bset == null || !bset.getId().equals(bsEntry.getId()))
				decrypter = null;
		}

		if (decrypter == null)
		{
			String bsType = bsEntry.getType();
			String bsTypeVersion = bsEntry.getTypeVersion();
			
			// Picks the decrypter from the entry's type string. For example, "VMware
			// Virtualization" gets JVMwareDecrypter. "Microsoft Exchange Server" gets the VSS
			// decrypter only when isVersion14 accepts the type version. Any other case, including
			// unknown types, falls to JFileDecrypter.
			if ("Microsoft Exchange Mail (MAPI)".equals(bsType)) 
			{
				// Both native-library failures show the DLL error, and any other Throwable shows
				// its message. In each case the wizard goes back to the backup set page without
				// creating a decrypter.
				try
				{
				    if (exchangeBackupManager == null)
				    	exchangeBackupManager = MapiBackupManagerFactory.createManager();
				}
				catch(MSExMessageExpt.ExchangeFailLoadNativeDll e)
				{
					Dialogs.showNativeDllError();					
					showBackupSetPage();
					return;
				}
				catch(MSExMessageExpt.UnableToLoadLibrary e)
				{
					Dialogs.showNativeDllError();					
					showBackupSetPage();
					return;
				}
				catch(Throwable e)
				{
					Dialogs.showMessage(this, e.getMessage());
					showBackupSetPage();
					return;
				}
				
				decrypter = new JMSExchangeMailDecrypter(exchangeBackupManager, true);
			}			
			else if ("ShadowProtect Bare Metal".equals(bsType))
				decrypter = new JShadowProtectDecrypter(true);
			else if ("Microsoft Windows System Backup".equals(bsType))
				decrypter = new JWinServer2008Decrypter(true);
			else if ("Microsoft Exchange Server".equals(bsType) && ExchangeBackup.isVersion14(bsTypeVersion))
			{
				decrypter = new JMSExchangeVSSDecrypter(true);
			}
			else if ("Microsoft Windows Virtualization".equals(bsType))
				decrypter = new JMSVMDecrypter(true);
			else if ("VMware Virtualization".equals(bsType))
				decrypter = new JVMwareDecrypter(true);
			else
				decrypter = new JFileDecrypter(true);

			// Entry, restore-to-original flag and listener are set only on a newly built
			// decrypter. A reused one keeps what it was given when it was built.
			decrypter.setBackupSetEntry(bsEntry);
			decrypter.setRestoreToOriginal(!jAlternateDestRadioButton.isChecked());
			decrypter.addListener(new LocalCopyDecrypterListener(this));
		}

		jRestoreSrcPanel.add(decrypter, BorderLayout.CENTER);
		jRestoreSrcPanel.add(jSettingsPanel, BorderLayout.SOUTH);

		// Type and version come from the selected list item, not from the entry found on disk.
		String bsType = backupSet != null ? backupSet.getType() : "FILE";
		updateDestOptions(bsType, backupSet != null ? backupSet.getTypeVersion() : "");

		// Hide permissions option accordingly.
		jPermissionPanel.setVisible(!AppConfig.hidePermissionOption && "FILE".equals(bsType));

		showCenterPanel(jRestoreSrcPanel);
		updateButtonsForSource(bsType);

		// Marks the wizard as being on the source step.
		currentStep = 2;
	}

	protected Collection listBackupSets(BackupContext backupContext)
		throws BfsException, ConfigException, InterruptedException
	{
		// The list of sets shown comes from the sets findMissingSets reports for this context.
		return DecryptListCmd.findMissingSets(backupContext);
	}

	/**
	 * Shows a <code>JDecryptSearchDialog</code> for the given file set.
	 */
	protected void showSearchDialog(RestoreFileSet restoreFileSet)
	{
		// Other RestoreFileSet types open no search dialog. The search starts with empty text.
		if (restoreFileSet instanceof BackupSet2)
		{
			BackupSet2 backupSet = (BackupSet2)restoreFileSet;
			new JDecryptSearchDialog(this, backupSet, "").setVisible(true);
		}
	}

	protected void deleteAllFiles()
	{
		try
		{
				Object obj = jBSetList.getSelectedValue();
				String bsId = null;
				String bsName = "";
				String settingPath = null;
				// A BackupSet takes its settings path from DecryptListCmd, while a BackupSetEntry2
				// carries its own. Declining the confirmation returns before the list reload at
				// the end.
				if (obj instanceof BackupSetListItem)
				{
					obj = ((BackupSetListItem)obj).getItem();
					
					if (obj instanceof BackupSet) 
					{
						BackupSet backupSet = (BackupSet)obj;
						bsName = backupSet.getName();
						if (!confirmDeleteAll(bsName))
							return; 
						bsId = backupSet.getId();		
						settingPath = DecryptListCmd.getFolderPath(AppContext.getContext(), backupSet);
					}
					else if(obj instanceof BackupSetEntry2) 
					{
						BackupSetEntry2 backupSetEntry = (BackupSetEntry2)obj;
						bsName = backupSetEntry.getName();	
						if (!confirmDeleteAll(bsName))
							return; 
						bsId = backupSetEntry.getId();					
						settingPath = backupSetEntry.getSettingPath();
					}
				}
				JDecryptDeleteBSetProgressDialog.startDelete(this, settingPath, bsId, bsName);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Dialogs.showMessage(this, e.getMessage());
			// On failure the list is reloaded as well, since the delete may have partly run.
			backupSetListLoaded = false;
			showBackupSetPage();
			return;
		}
		// Clearing the loaded flag makes showBackupSetPage rebuild the set list, so the deleted
		// set is no longer offered.
		backupSetListLoaded = false;
		showBackupSetPage();
	}
	
}
