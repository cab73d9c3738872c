package com.ixdaria.obc.ui.window.wizard;

import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.encryptedio.AppConfig;
import com.ixdaria.encryptedio.BackupSet2;
import com.ixdaria.encryptedio.BackupSetEntry2;
import com.ixdaria.encryptedio.BackupSetListItem;
import com.ixdaria.encryptedio.DecryptListCmd;
import com.ixdaria.encryptedio.ElementVector;
import com.ixdaria.encryptedio.ExchangeBackup;
import com.ixdaria.encryptedio.MapiBackupManagerFactory;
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
import com.ixdaria.obc.ui.window.JDecryptLocalCopyOptionsDialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Represents the 'Decrypt Files' wizard.
 */
public class JDecryptFilesWizardDialog extends JDecryptLocalCopyWizardDialog
{
	/**
	 * The path entered for the backup set(s) to be decrypted.
	 */
	protected String selectedDirectory = "";
	
	/**
	 * Created at most once and then reused by every MAPI decrypter this wizard builds.
	 */
	protected MAPIExMessageBackupManager exchangeBackupManager2 = null;

	public JDecryptFilesWizardDialog()
	{
		super();
		initWizard();
	}

	public JDecryptFilesWizardDialog(Frame owner)
	{
		super(owner);
		initWizard();
	}

	public JDecryptFilesWizardDialog(Dialog owner)
	{
		super(owner);
		initWizard();
	}

	/**
	 * Lay out the files folder panel, set up the options dialog and add the listener.
	 */
	private void initWizard()
	{
		try
		{
			// The super constructor has already set the local-copy title and options dialog. These
			// calls replace both with this wizard's versions.
			layoutFilesDirPanel();
			createAdvancedOptionsDialog();

			initFilesDirListener();
		}
		catch (Exception ex)
		{
			// Errors are only printed, so the wizard is still built, possibly without its path
			// panel or listener.
			ex.printStackTrace();
		}
	}

	/**
	 * The panel used to input the directory containing the backup sets.
	 */
	JPanel jFilesDirPanel = new JPanel();
	BorderLayout jFilesDirBorderLayout = new BorderLayout(0,2);
	JLabel jFilesDirLabel = new JLabel(Messages.bundle.getMessage("PLEASE_ENTER_THE_PATH_TO_DECRYPT"));
	JFilePathItem jFilesDirItem = new JFilePathItem(Messages.bundle.getMessage("SELECT_PATH_TO_THE_FILES_FOLDER"));
	private void layoutFilesDirPanel()
	{
		jFilesDirPanel.setLayout(jFilesDirBorderLayout);
		jFilesDirPanel.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
		jFilesDirPanel.setOpaque(false);

		setTitle(Messages.bundle.getMessage("DECRYPT_FILES_WIZARD"));

		jFilesDirPanel.add(jFilesDirLabel, BorderLayout.NORTH);
		jFilesDirPanel.add(jFilesDirItem, BorderLayout.CENTER);
	}

	/**
	 * Overwrite the 'Advanced' button panel.
	 */
	private void createAdvancedOptionsDialog()
	{
		advancedOptionsDialog = new JDecryptLocalCopyOptionsDialog(this);
	}

	/**
	 * Overwrites the lookup code used
	 * to retrieve the correct text for
	 * this wizard's 'Delete' button.
	 */
	protected String getDeleteCode(boolean isGroup)
	{
		// isGroup is ignored. Every lookup code below is fixed for this wizard.
		return "OBM-DFW-10012";
	}

	/**
	 * Overwrites the lookup code used
	 * to retrieve the correct text for
	 * this wizard's 'Backup Set' panel
	 * section.
	 */
	protected String getBackupSetCode(boolean isGroup)
	{
		return "OBM-DFW-10006";
	}

	/**
	 * Overwrites the lookup code
	 * used to display the correct text for the 'Original
	 * Destination' panel section.
	 */
	protected String getOriginalDestCode(boolean isGroup)
	{
		return "OBM-DFW-10007";
	}

	/**
	 * Overwrites the lookup code
	 * used to display the correct text for the 'Alternate
	 * Destination' panel section.
	 */
	protected String getAlternateDestCode(boolean isGroup)
	{
		return "OBM-DFW-10008";
	}

	/**
	 * Overwrites the lookup code
	 * used to display the correct text for the 'Permission'
	 * check box.
	 */
	protected String getPermissionCode(boolean isGroup)
	{
		return "OBM-DFW-10010";
	}

	/**
	 * Overwrites the lookup code
	 * used to display the correct text for the search button.
	 */
	protected String getSearchCode(boolean isGroup)
	{
		return "OBM-DFW-10003";
	}

	/**
	 * Overwrites the lookup code
	 * used to display the correct text for the start button.
	 */
	protected String getStartCode(boolean isGroup)
	{
		return "OBM-DFW-10011";
	}

	/**
	 * Initialize the listener to enable the 'Next' button
	 * if a path has been entered.
	 */
	private void initFilesDirListener()
	{
		jFilesDirItem.addDocumentListener(new FilesDirChangeListener(this));
	}

	protected void returnToBackupSetStep()
	{
		showBackupSetStep(1);
	}

	/**
	 * Show the page for the given step.
	 */
	protected synchronized void showSourceStep(int step)
	{
		// Step 0 shows the backup set list and step 1 shows the file source. Any other value does
		// nothing.
		if (step == 0)
			showBackupSetPage();
		else if (step == 1)
			showSourcePage();
	}

	protected synchronized void showBackupSetStep(int step)
	{
		// Step 1 goes back to the path entry page and step 2 to the backup set list. Other values
		// do nothing.
		if (step == 1)
			buildLayout();
		else if (step == 2)
			showBackupSetPage();
	}

	/**
	 * Update the backup set listbox based on the user's directory input.
	 */
	protected void loadBackupSetList()
	{
		// Retrieve the backup set directory input
		String dir = jFilesDirItem.getPath().trim();

		// Reload metadata if the directory is changed
		if (selectedDirectory != null && selectedDirectory.equals(dir))
			return;

		// Update the selectedDirectory variable with the user's input
		selectedDirectory = dir;

		// Refresh the backup set listbox
		bSetListModel.removeAllElements();
		// If the listing returns null, backupSets keeps whatever it held from an earlier
		// directory.
		ElementVector backupsetFileList = DecryptListCmd.listBackupFolders(AppContext.getContext(), dir);
		if (backupsetFileList != null)
		{			
			int size = backupsetFileList.size();			
			backupSets = new ArrayList<BackupSetEntry2>();	
					
			for (int i=0; i<size; i++)
			{
				Object obj = backupsetFileList.get(i);
				if (!(obj instanceof BackupSetEntry2))
					continue;

				BackupSetEntry2 currentBackupSet = (BackupSetEntry2)obj;

				String setName = currentBackupSet.getName();
				// An entry without a name is labelled by its id. An entry with neither a name nor
				// an id is left out of the list.
				if (setName == null || "".equals(setName))
				{
					String setId = currentBackupSet.getId();
					if (setId == null || "".equals(setId))
						continue;
					setName = Messages.bundle.getMessage("BACKUP_SET_FOR_ID_V0", setId);
				}

				bSetListModel.addElement(new BackupSetListItem(currentBackupSet, setName));

				try
				{
					// Only sets not already present under the parent of the entered folder are
					// kept in backupSets. isBackupSetEmpty reports every other set as empty. If
					// this check fails, the set is still listed but not kept.
					if (!DecryptListCmd.hasBackupSet(new File(selectedDirectory).getParent(), currentBackupSet.getId(), setName))	
						backupSets.add(currentBackupSet);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		// The placeholder holds a null item, so selecting it makes getSelectedBackupSet return
		// null.
		if (bSetListModel.getSize() <= 0)
			bSetListModel.addElement(new BackupSetListItem(null, noBackupSetMessage));
	}

	protected BackupSetEntry2 getSelectedBackupSetEntry()
	{
		Object obj = jBSetList.getSelectedValue();
		if (!(obj instanceof BackupSetListItem))
			return null;

		obj = ((BackupSetListItem)obj).getItem();
		if (!(obj instanceof BackupSetEntry2))
			return null;

		return (BackupSetEntry2)obj;
	}
	
	protected String getSelectedSetName()
	{
		BackupSetEntry2 selectedBSet = getSelectedBackupSetEntry();
		// Returns the entry's id, not its display name. Returns null when the placeholder or
		// nothing is selected.
		return selectedBSet != null ? selectedBSet.getId() : null;
	}

	protected boolean isBackupSetEmpty(String setId)
	{
		// Treats the set as empty when no list has been loaded or the id is blank.
		if (backupSets == null || setId == null || "".equals(setId.trim()))
			return true;

		for (int i=0; i<backupSets.size(); i++)
		{
			Object obj = backupSets.get(i);
			if (!(obj instanceof BackupSetEntry2))
				continue;
			BackupSetEntry2 bset = (BackupSetEntry2)obj;
			if (bset.getId().equals(setId))
				return false;
		}

		return true;
	}

	/**
	 * Show the 'Backup Set' panel.
	 */
	protected void showBackupSetPage()
	{
		super.showBackupSetPage();

		// Always show the 'Back' button
		jPreviousButton.setVisible(true);
		// Refresh the button states
		updateNextDeleteState();
	}

	/**
	 * Only the 'Files Directory' panel section is shown, and the
	 * 'Next' button is shown.
	 */
	protected void buildLayout()
	{
		// Show the file directory page
		showPanel(jFilesDirPanel, BorderLayout.NORTH);

		// Hides everything but Next on the path step, since there is no backup set to act on yet.
		setSearchVisible(false);
		// Hide the back button
		jPreviousButton.setVisible(false);
		jNextButton.setVisible(true);
		// Make sure the 'Start Restore' button is hidden
		setStartVisible(false);
		// Make sure the 'Delete' button is hidden
		setDeleteVisible(false);
		// Hide the Advanced button
		jAdvancedButton.setVisible(false);
		// Set the 'currentStep' parameter
		currentStep = 0;
		// Enable the buttons
		setButtonsEnabled(true);
		// Update whether or not the 'Next' button is enabled
		updateNextButtonState();
	}

	/**
	 * This method is used to display the 'Backup Set' panel section.
	 */
	protected void showSourcePage()
	{
		Object obj = jBSetList.getSelectedValue();
		if (!(obj instanceof BackupSetListItem))
			return;

		obj = ((BackupSetListItem)obj).getItem();
		if (!(obj instanceof BackupSetEntry2))
			return;

		BackupSetEntry2 backupSet = (BackupSetEntry2)obj;

		jRestoreSrcPanel.removeAll();

		// The decrypter is reused only for the same set id. This keeps the user's file selections
		// when moving back and forth. Choosing another set builds a new one.
		if (decrypter != null)
		{
			BackupSet2 bset = decrypter.getFileSet();
			if (bset == null || !bset.getId().equals(backupSet.getId()))
				decrypter = null;
		}

		if (decrypter == null)
		{
			String bsType = backupSet.getType();
			String bsTypeVersion = backupSet.getTypeVersion();
			
			if ("Microsoft Exchange Mail (MAPI)".equals(bsType)) 
			{
				try
				{
				    // If the MAPI manager cannot be created, the user is returned to the backup
				    // set list and no decrypter is built.
				    if (exchangeBackupManager2 == null)
				    	exchangeBackupManager2 = MapiBackupManagerFactory.createManager();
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
				
				decrypter = new JMSExchangeMailDecrypter(exchangeBackupManager2, false);
			}									
			else if ("ShadowProtect Bare Metal".equals(bsType))
				decrypter = new JShadowProtectDecrypter(false);
			else if ("Microsoft Windows System Backup".equals(bsType))
				decrypter = new JWinServer2008Decrypter(false);
			else if ("Microsoft Exchange Server".equals(bsType) && ExchangeBackup.isVersion14(bsTypeVersion))
			{
				decrypter = new JMSExchangeVSSDecrypter(false);
			}
			else if ("Microsoft Windows Virtualization".equals(bsType))
				decrypter = new JMSVMDecrypter(false);
			else if ("VMware Virtualization".equals(bsType))
				decrypter = new JVMwareDecrypter(false);
			else
				decrypter = new JFileDecrypter(false);

			decrypter.setBackupSetEntry(backupSet);
			// Restore-to-original is read only when the decrypter is created. A reused decrypter
			// keeps the value it was created with.
			decrypter.setRestoreToOriginal(!jAlternateDestRadioButton.isChecked());
			decrypter.addListener(new FilesDecrypterListener(this));
		}

		jRestoreSrcPanel.add(decrypter, BorderLayout.CENTER);
		jRestoreSrcPanel.add(jSettingsPanel, BorderLayout.SOUTH);

		String bsType = backupSet.getType();
		String bsTypeVersion = backupSet.getTypeVersion();

		updateDestOptions(bsType, bsTypeVersion);

		// Hide permissions option accordingly.
		jPermissionPanel.setVisible(!AppConfig.hidePermissionOption && "FILE".equals(bsType));

		showCenterPanel(jRestoreSrcPanel);
		updateButtonsForSource(bsType);

		currentStep = 2;
	}
			
	private void updateNextButtonState()
	{
		String dir = jFilesDirItem.getPath().trim();
		// Next stays disabled while the path is empty or only whitespace.
		jNextButton.setEnabled(!"".equals(dir));
	}

	/**
	 * Package-level entry point to the private updateNextButtonState.
	 */
	static void refreshNextButton(JDecryptFilesWizardDialog dialog)
	{
		dialog.updateNextButtonState();
	}
}
