/*
 * Decrypt wizard over backup sets listed through BackupSetUtil.getBackupSets. The start page lists
 * BackupParams entries, and showSourcePage resolves the selected entry to the matching on-disk
 * BackupSet by ID. It then places a decrypter panel chosen by client type into jRestoreSrcPanel.
 * The decrypter field is shared state: it stays across page visits while its job belongs to the
 * same backup set, and runDecrypt, showSearchDialog and setDecrypterOption all act on it.
 * runDecrypt checks the job and destination, then passes the job, options and task options to
 * JDecryptProgressDialog.
 */
package com.ixdaria.obc.ui.window.wizard;

import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.microsoft.MSExMessageExpt$UnableToLoadLibrary;
import com.ixdaria.obc.BackupException;
import com.ixdaria.obc.ConnectionException;
import com.ixdaria.obc.BackupParams;
import com.ixdaria.obc.BackupSet;
import com.ixdaria.obc.BackupSetListItem;
import com.ixdaria.obc.BackupSetUtil;
import com.ixdaria.obc.BuildFlags;
import com.ixdaria.obc.DecryptJob;
import com.ixdaria.obc.DecryptOptions;
import com.ixdaria.obc.DecryptTaskOptions;
import com.ixdaria.obc.ItemList;
import com.ixdaria.obc.MapiManagerFactory;
import com.ixdaria.obc.ProductUtil;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.ui.AppContext;
import com.ixdaria.obc.ui.Dialogs;
import com.ixdaria.obc.ui.Messages;
import com.ixdaria.obc.ui.component.panel.explorer.JFileDecrypter;
import com.ixdaria.obc.ui.component.panel.explorer.JMSExchangeMailDecrypter;
import com.ixdaria.obc.ui.component.panel.explorer.JMSExchangeVSSDecrypter;
import com.ixdaria.obc.ui.component.panel.explorer.JMSVMDecrypter;
import com.ixdaria.obc.ui.component.panel.explorer.JShadowProtectDecrypter;
import com.ixdaria.obc.ui.component.panel.explorer.JVMwareDecrypter;
import com.ixdaria.obc.ui.component.panel.explorer.JWinServer2008Decrypter;
import com.ixdaria.obc.ui.window.JBasicConfirmDialog;
import com.ixdaria.obc.ui.window.JDecryptDeleteBSetProgressDialog;
import com.ixdaria.obc.ui.window.JDecryptLocalCopyOptionsDialog;
import com.ixdaria.obc.ui.window.JDecryptProgressDialog;
import com.ixdaria.obc.ui.window.JDecryptSearchDialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Collection;

/**
 * <b>JDecryptLocalCopyWizardDialog</b> extends <b>JRestoreWizardDialog</b> for Decrypt functions. Using 
 * the selected backup set, one can select item(s) to be decrypted locally. 
 *
 */

public class JDecryptLocalCopyWizardDialog extends JRestoreWizardDialog
{
	/**
	 * Panel of the current source page; it holds the DecryptJob that the other methods read. It is
	 * null until a backup set has been opened.
	 */
	protected JFileDecrypter decrypter = null;
	
	/**
	 * Created once, on the first Exchange Mail set, and reused for later ones.
	 */
	protected MAPIExMessageBackupManager exchangeManager = null;
	
	public JDecryptLocalCopyWizardDialog()
	{
		super();
		initDialog();
	}
	
	public JDecryptLocalCopyWizardDialog(Frame owner)
	{
		super(owner);
		initDialog();
	}
	
	public JDecryptLocalCopyWizardDialog(Dialog owner)
	{
		super(owner);
		initDialog();
	}
	
	/**
	 * Runs after the parent constructor, so the decrypt labels and options dialog replace the
	 * restore ones. Failures are only printed.
	 */
	private void initDialog()
	{
		try 
		{
			initTitle();
			initOptions();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	private void initTitle()
	{
		setTitle(Messages.bundle.getMessage("DECRYPT_LOCAL_COPY_WIZARD"));
	}
	
	private void initOptions()
	{
		advancedOptionsDialog = new JDecryptLocalCopyOptionsDialog(this);
		jDestDirPanel.setLabelText(Messages.bundle.getMessage("DECRYPT_FILE_S_TO"));
		jAlternateDestItem.setChooserTitle(Messages.bundle.getMessage("SELECT_DECRYPT_DESTINATION"));
		jStartButton.setButtonText(Messages.bundle.getMessage("START_DECRYPT"));
		jAdvancedButton.setToolTipText(Messages.bundle.getMessage("ADVANCED_DECRYPT_OPTIONS"));
	}
	
	protected String getStartHelpCode(boolean flag)
	{
		return "OBM-DLCW-10006";
	}
	
	protected String getSelectHelpCode(boolean flag)
	{
		return "OBM-DLCW-10007";
	}
	
	protected String getSourceHelpCode(boolean flag)
	{
		return "OBM-DLCW-10008";
	}
	
	protected String getConfirmHelpCode(boolean flag)
	{
		return "OBM-DLCW-10010";	
	}
	
	protected String getProgressHelpCode(boolean flag)
	{
		return "OBM-DLCW-10003";
	}
	
	protected String getFinishHelpCode(boolean flag)
	{
		return "OBM-DLCW-10011";	
	}
	
	protected void runDecrypt()
	{
		DecryptJob decryptJob = null;
		DecryptOptions decryptOptions = null;
		String destDir = "";
		
		if (decrypter != null)
		{
			decryptJob = decrypter.getDecryptJob();
			decryptOptions = decrypter.getDecryptOptions();
			
		}
		
		// Without a decrypter or job there is nothing to run, and no message is shown.
		if (decryptJob == null)
		{
			return;
		}
		
		if (decryptJob.getFiles().isEmpty())
		{
			Dialogs.showError(this, Messages.bundle.getMessage("NO_FILES_WERE_SELECTED_TO_DECRYPT"));
			return;
		}

		// an alternate destination must be given when selected
		if (jAlternateDestRadioButton.isChecked())
		{
			// When the original location is used, destDir stays empty and is passed on as is.
			destDir = getAlternateDestPath();

			if ("".equals(destDir))
			{
				Dialogs.showError(this, Messages.bundle.getMessage("DESTINATION_DIRECTORY_CANNOT_BE_EMPTY"));
				return;
			}
		}
		
		decryptJob.setRestorePermission(jPermissionCheckBox.isSelected());
		
		DecryptTaskOptions decryptTaskOptions = createTaskOptions();
		// Task options are built first and then given the decrypter's own setting, so they match
		// the panel the user worked in.
		decryptTaskOptions.setDecryptSetting(decrypter.getDecryptSetting());
		JDecryptProgressDialog.showDialog(this, decryptJob, destDir, decryptOptions, decryptTaskOptions);
	}

	protected void onDecryptClicked()
	{
		runDecrypt();
	}

	protected void showSourcePage()
	{
		Object param = jBSetList.getSelectedValue();

		BackupParams backupParams = null;
		
		if (param instanceof BackupSetListItem)
		{
			// Start-page items carry BackupParams; any other value leaves backupParams null and
			// leads to the error below.
			Object item = ((BackupSetListItem) param).getValue();
			
			if (item instanceof BackupParams)
			{
				backupParams = (BackupParams) item;
			}
		}
		
		BackupSet backupSet = null;
		
		if (backupParams != null)
		{
			// get the backup sets under the path of the selected backup set, and then match with backup set ID
			ItemList selectableBackupSets = BackupSetUtil.getBackupSetsInPath(AppContext.getInstance(), BackupSetUtil.getBackupSetPath(AppContext.getInstance(),
					backupParams));
			
			// find the backup set
			if (selectableBackupSets != null)
			{
				for (Object object : selectableBackupSets)
				{
					if ((object instanceof BackupSet) && (backupParams.getId().equals(((BackupSet)object).getId())))
					{
						// backup set ID matched
						backupSet = (BackupSet) object;
						
						break;
					}
				}
			}
		}
		
		// can't find any matching backup set
		if (backupSet == null)
		{
			Dialogs.showError(this, Messages.bundle.getMessage("NO_BACKUP_FILE_FOUND"));
			// Buttons are re-enabled so that the user can pick another set from the current page.
			setButtonsEnabled(true);
			
			return;
		}
		
		jRestoreSrcPanel.removeAll();

		// the decrypter is only reused for the same backup set
		if (decrypter != null)
		{
			DecryptJob job = decrypter.getDecryptJob();

			// The decrypter is kept only while its job belongs to the same backup set ID, so
			// selections survive revisiting the page for that set.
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
					if (exchangeManager == null)
					{
						exchangeManager = MapiManagerFactory.createManager();
					}
				}
				catch (MSExMessageExpt.ExchangeFailLoadNativeDll ex)
				{
					Dialogs.showLoadLibraryError();
					// On any MAPI load failure the wizard goes back to the start page without
					// creating a decrypter.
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
	
				decrypter = new JMSExchangeMailDecrypter(exchangeManager, true);
			}
			else if ("ShadowProtect Bare Metal".equals(clientType))
			{
				decrypter = new JShadowProtectDecrypter(true);
			}
			else if ("Microsoft Windows System Backup".equals(clientType))
			{
				decrypter = new JWinServer2008Decrypter(true);
			}
			else if ("Microsoft Exchange Server".equals(clientType) && ProductUtil.isVssSubType(clientSubType))
			{
				// Exchange Server sets with a non-VSS subtype use the plain file decrypter.
				decrypter = new JMSExchangeVSSDecrypter(true);
			}
			else if ("Microsoft Windows Virtualization".equals(clientType))
			{
				decrypter = new JMSVMDecrypter(true);
			}
			else if ("VMware Virtualization".equals(clientType))
			{
				decrypter = new JVMwareDecrypter(true);
			}
			else
			{
				decrypter = new JFileDecrypter(true);
			}

			decrypter.setBackupSet(backupSet);
			decrypter.setRestoreToOriginal(! jAlternateDestRadioButton.isChecked());
			// Only newly built decrypters get a listener, so a reused one is not registered twice.
			decrypter.addDecrypterListener(new DecrypterListener(this));
		}
		
		jRestoreSrcPanel.add(decrypter,
		                     BorderLayout.CENTER);
		jRestoreSrcPanel.add(jSettingsPanel,
		                     BorderLayout.SOUTH);

		// The client type for the options comes from the BackupParams entry, not from the resolved
		// BackupSet.
		String clientType = (backupParams != null) ? backupParams.getClientType() : "FILE";
		
		setClientType(clientType, ((backupParams != null) ? backupParams.getClientSubType() : ""));
		jPermissionPanel.setVisible((! BuildFlags.permissionDisabled) && "FILE".equals(clientType));
		showStepPanel(jRestoreSrcPanel);
		updateClientTypeOptions(clientType);
		currentPage = 2;
	}
	
	/**
	 * Supplies the start-page list from the backup context; backup, connection and interrupt
	 * exceptions pass to the caller.
	 */
	protected Collection listBackupSets(BackupContext context)
			throws BackupException,
				   ConnectionException,
				   InterruptedException
	{
		return BackupSetUtil.getBackupSets(context);
	}
	
	protected void showSearchDialog()
	{		
		DecryptJob job = null;
		
		if (decrypter != null)
		{
			job = decrypter.getDecryptJob();

			if (job == null)
			{
				return;
			}
		}
		else
		{
			return;
		}
		
		// Copies taken before the search dialog opens, so that any change it makes to the job's
		// selection can be detected afterwards.
		ArrayList files = (ArrayList) (job.getFiles()).clone(); 
		ArrayList directories =  (ArrayList) (job.getDirectories()).clone(); 
		
		JDecryptSearchDialog dialog = new JDecryptSearchDialog(this, job, "");
		dialog.setVisible(true);
			
		// The tree is redrawn only when the file or directory selection differs from the copies.
		if (!job.getFiles().equals(files) || !job.getDirectories().equals(directories))
		{
			decrypter.refreshTree();
			decrypter.repaint();
		}
	}

	protected void deleteBackupSet()
	{
		// confirm the deletion of this backup set
		if (JBasicConfirmDialog.showConfirm(this,
										   Messages.bundle.getMessage("CONFIRM_BSET_DEL_TITLE"),
										   Messages.bundle.getMessage("CONFIRM_BSET_DEL_FILES"))
			== 0)
		{
			try
			{
				Object param = jBSetList.getSelectedValue();
				String backupSetId = null;
				String path = null;
				
				// The ID and path come from either a BackupParams or a BackupSet item. For any
				// other selection both stay null and are passed on as null.
				if (param instanceof BackupSetListItem)
				{
					Object item = ((BackupSetListItem) param).getValue();

					if (item instanceof BackupParams)
					{
						BackupParams job = (BackupParams) item;

						backupSetId = job.getId();

						path = BackupSetUtil.getBackupSetPath(AppContext.getInstance(), job);
					}
					else if (item instanceof BackupSet)
					{
						BackupSet backupSet = (BackupSet) item;
						
						backupSetId = backupSet.getId();
						path = backupSet.getPath();
					}
				}
				
				JDecryptDeleteBSetProgressDialog.showDialog(this, path, backupSetId);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Dialogs.showError(this, e.getMessage());
				// The list is marked not loaded on failure as well as on success, and the wizard
				// returns to the start page in both cases.
				bSetListLoaded = false;
				showStartPage();
				return;
			}
			
			bSetListLoaded = false;		
			
			showStartPage();
		}
	}	
	
	protected void setDecrypterOption(boolean original)
	{
		// Does nothing until a decrypter exists; the source page later sets the same option from
		// the radio button.
		if (decrypter != null)
		{
			decrypter.setRestoreToOriginal(original);
		}
	}
	
}
