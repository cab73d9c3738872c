/*
 * Reuses the restore wizard to decrypt a local copy of a backup set. Construction sets the title
 * and relabels the destination and start controls, and startRestore forwards to startDecrypt. At
 * step 2, showRestorePanel finds the ServerInfo3 entry for the selected set and chooses a detail
 * panel from the type string returned by its getPassword. It reuses the previous panel when its
 * file model has the same owner. startDecrypt reads the chosen files and options from that panel,
 * checks them, and opens DecryptDialog.
 */
package com.ixdaria.obc;

import java.awt.Frame;
import java.util.Iterator;

public class DecryptWizardDialog extends RestorePanel
{
	/**
	 * Stays null until showRestorePanel builds it and is kept between visits, so it may belong to
	 * an earlier set.
	 */
	protected RestoreFilePanel detailPanel = null;

	public DecryptWizardDialog()
	{
		super();
		init();
	}

	public DecryptWizardDialog(Frame owner)
	{
		super(owner);
		init();
	}

	/**
	 * An exception from either step is printed and the dialog is still constructed.
	 */
	private void init()
	{
		try
		{
			jbInit();
			setDecryptLabels();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void jbInit()
	{
		setTitle(UiResources.res.getMessage("DECRYPT_LOCAL_COPY_WIZARD"));
	}

	private final void setDecryptLabels()
	{
		destinationGroup.setTitle(UiResources.res.getMessage("DECRYPT_FILE_S_TO"));
		destinationChooser.setLabel(UiResources.res.getMessage("SELECT_DECRYPT_DESTINATION"));
		startButton.setText(UiResources.res.getMessage("START_DECRYPT"));
	}

	/**
	 * Returns without a message when there is no panel or file model. A destination is read and
	 * required only when the alternate location is chosen; otherwise an empty string is passed to
	 * DecryptDialog.
	 */
	protected final void startDecrypt()
	{
		DecryptSetOptions options = null;
		BackupSetDescriptorEntry descriptor = null;
		String destination = "";
		if (detailPanel != null)
		{
			options = detailPanel.getFileModel();
			descriptor = detailPanel.getDescriptor();
		}
		if (options == null)
		{
			return;
		}
		if (options.getFileList().isEmpty())
		{
			ActionHandler4.showInfoDialog(this, UiResources.res.getMessage("NO_FILES_WERE_SELECTED_TO_DECRYPT"));
			return;
		}
		if (alternateLocationRadio.isSelected())
		{
			destination = getDestination();
			if ("".equals(destination))
			{
				ActionHandler4.showInfoDialog(this, UiResources.res.getMessage("DESTINATION_DIRECTORY_CANNOT_BE_EMPTY"));
				return;
			}
		}
		options.setPermissions(permissionsCheck.isSelected());
		DecryptDialog.show(this, options, destination, deleteExtraCheck.isSelected(), descriptor);
	}

	protected final void startRestore()
	{
		startDecrypt();
	}

	protected void showRestorePanel()
	{
		Object selectedValue = backupSetList.getSelectedValue();
		BackupSet backupSet = null;
		Object item;
		if ((selectedValue instanceof LabeledValue))
		{
			item = ((LabeledValue) selectedValue).getValue();
			if ((item instanceof BackupSet))
			{
				backupSet = (BackupSet) item;
			}
		}
		ServerInfo3 serverInfo = null;
		if (backupSet != null)
		{
			// Only the ServerInfo3 entry whose getUserName equals the set name is used; the first
			// such entry wins.
			item = BackupRestoreHelper.listBackupFiles(ServerMode.getContext(), BackupRestoreHelper.getFilesDirectory(ServerMode.getContext(), backupSet));
			if (item != null)
			{
				Iterator iterator = ((EventList) item).iterator();
				while (iterator.hasNext())
				{
					Object entry = iterator.next();
					if (((entry instanceof ServerInfo3)) && (backupSet.getName().equals(((ServerInfo3) entry).getUserName())))
					{
						serverInfo = (ServerInfo3) entry;
						break;
					}
				}
			}
		}
		if (serverInfo == null)
		{
			// Buttons are re-enabled so the user can pick another set.
			ActionHandler4.showInfoDialog(this, UiResources.res.getMessage("NO_BACKUP_FILE_FOUND"));
			setButtonsEnabled(true);
			return;
		}
		centerPanel2.removeAll();
		if (detailPanel != null)
		{
			item = detailPanel.getFileModel();
			// A panel built for another owner is dropped so that a new one is made for this set.
			if ((item == null) || (!((DecryptSetOptions) item).getOwner().equals(serverInfo.getUserName())))
			{
				detailPanel = null;
			}
		}
		if (detailPanel == null)
		{
			item = serverInfo.getPassword();
			String version = backupSet != null ? backupSet.getVersion() : "";
			if ("Microsoft Exchange Mail (MAPI)".equals(item))
			{
				detailPanel = new MessageListPanel();
			}
			else if ("ShadowProtect Bare Metal".equals(item))
			{
				detailPanel = new TablePanel();
			}
			else if ("Microsoft Windows System Backup".equals(item))
			{
				detailPanel = new SystemBackupListPanel();
			}
			else if ("Microsoft Exchange Server".equals(item))
			{
				// For this type, the set's version string decides between the two panel kinds;
				// every unlisted type gets a plain RestoreFilePanel.
				if (ExchangeBackupJob.isExchange2010(version))
				{
					detailPanel = new ShowFilesOptionDialog();
				}
				else
				{
					detailPanel = new RestoreFilePanel();
				}
			}
			else
			{
				detailPanel = new RestoreFilePanel();
			}
			detailPanel.applyFilterSettings(serverInfo);
			// Selection stays interactive only when restoring to the original location;
			// setPaneEnabled later overrides it.
			detailPanel.setInteractive(!alternateLocationRadio.isSelected());
		}
		centerPanel2.add(detailPanel, "Center");
		centerPanel2.add(bottomPanel, "South");
		String type = backupSet != null ? backupSet.getType() : "FILE";
		item = backupSet != null ? backupSet.getVersion() : "";
		boolean isExchangeMail = ("Microsoft Exchange Mail".equals(type)) || ("Microsoft Exchange Mail (MAPI)".equals(type));
		updateOptionVisibility(type, (String) item);
		// The options panel is shown only for file sets and only when the IS_NETWARE flag is off.
		optionsPanel.setVisible((!LicenseFlags.IS_NETWARE) && ("FILE".equals(type)));
		showContent(centerPanel2);
		if (!isExchangeMail)
		{
			// Mail sets leave the search button as it was, while other sets show it.
			searchButton.setVisible(true);
		}
		previousButton.setVisible(true);
		nextButton.setVisible(false);
		startButton.setVisible(true);
		step = 2;
		setButtonsEnabled(true);
	}

	protected final void showFileInfo()
	{
		DecryptSetOptions options = null;
		if (detailPanel != null)
		{
			options = detailPanel.getFileModel();
		}
		if (options == null)
		{
			return;
		}
		ItemEditDialog dialog = new ItemEditDialog(this, options, "");
		dialog.setVisible(true);
	}

	protected final void setPaneEnabled(boolean enabled)
	{
		if (detailPanel != null)
		{
			detailPanel.setInteractive(enabled);
		}
	}
}
