/*
 * Drives a decrypt wizard. onFileSelected turns the chosen backup-set list item into its matching
 * version record, picks a decrypt panel by module type, and shows it with the start controls.
 * startDecrypt then checks the file selection and destination and opens DecryptDialog.
 * restorePanel is the state shared by these steps and by showSelectedFile, and each of them stops
 * early when that panel has no config.
 */
package com.ixdaria.backup;

import java.awt.Frame;
import java.util.Iterator;

public class DecryptLocalCopyWizard extends BaseWizard
{
	protected DecryptFilePanel restorePanel = null;

	public DecryptLocalCopyWizard()
	{
		init();
	}

	public DecryptLocalCopyWizard( Frame parent )
	{
		super( parent );
		init();
	}

	private void init()
	{
		// Setup failures are printed, not thrown, so the wizard is still built.
		try
		{
			jbInit();
			setButtonLabels();
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
	}

	private void jbInit()
	{
		setTitle( UI.res.getMessage( "DECRYPT_LOCAL_COPY_WIZARD" ) );
	}

	/**
	 * Sets button label.
	 */
	private final void setButtonLabels()
	{
		destinationLabel.setLabelText( UI.res.getMessage( "DECRYPT_FILE_S_TO" ) );
		destinationHeader.setHeaderText( UI.res.getMessage( "SELECT_DECRYPT_DESTINATION" ) );
		startButton.setButtonText( UI.res.getMessage( "START_DECRYPT" ) );
	}

	protected final void startDecrypt()
	{
		// dest stays empty when the other-location option is off.
		BackupConfig config = null;
		RestoreOptions restoreOption = null;
		String dest = "";
		if ( restorePanel != null )
		{
			config = restorePanel.getConfig();
			restoreOption = restorePanel.getRestoreOptions();
		}

		if ( config == null )
		{
			return;
		}

		if ( config.getSelectedFiles().isEmpty() )
		{
			ActionHandler.showInfoDialog( this, UI.res.getMessage( "NO_FILES_WERE_SELECTED_TO_DECRYPT" ) );
			return;
		}

		if ( otherLocationButton.isSelected() )
		{
			dest = getDestination();
			if ( "".equals( dest ) )
			{
				ActionHandler.showInfoDialog( this, UI.res.getMessage( "DESTINATION_DIRECTORY_CANNOT_BE_EMPTY" ) );
				return;
			}
		}

		// Stores the config-option checkbox state in the config just before the dialog receives
		// it.
		config.setConfigOption( configOptionCheckBox.isSelected() );

		DecryptDialog.show( this, config, dest, decryptOptionCheckBox.isSelected(), restoreOption );
	}

	protected final void onStartDecrypt()
	{
		startDecrypt();
	}

	protected void onFileSelected()
	{
		Object node = backupSetList.getSelectedValue();
		BackupSet bset = null;
		if ( node instanceof ListItem )
		{
			Object nObj = ( ( ListItem ) node ).getValue();
			if ( nObj instanceof BackupSet )
			{
				bset = ( BackupSet ) nObj;
			}
		}

		BackupSetInfo bsInfo = null;
		if ( bset != null )
		{
			// Lists the versions in the set's version-file directory and keeps the first
			// BackupSetInfo whose session id matches the set's.
			ItemVector items = RestoreHelper.listJobVersions( ClientContext.getCurrent(), ( RestoreHelper.getVersionFilesDir( ClientContext.getCurrent(), bset ) ) );
			if ( items != null )
			{
				Iterator it = items.iterator();
				while ( it.hasNext() )
				{
					Object obj = it.next();
					if ( obj instanceof BackupSetInfo )
					{
						if ( bset.getSessionId().equals( ( ( BackupSetInfo ) obj ).getSessionId() ) )
						{
							bsInfo = ( ( BackupSetInfo ) obj );
							break;
						}
					}
				}
			}
		}

		if ( bsInfo == null )
		{
			ActionHandler.showInfoDialog( this, UI.res.getMessage( "NO_BACKUP_FILE_FOUND" ) );
			updateButtons( true );
			return;
		}

		contentPanel.removeAll();

		// A cached panel is reused only if its config carries the same session id; otherwise a
		// fresh panel is built below.
		if ( restorePanel != null )
		{
			BackupConfig config = restorePanel.getConfig();
			if ( config == null || !config.getSessionId().equals( bsInfo.getSessionId() ) )
			{
				restorePanel = null;
			}
		}

		if ( restorePanel == null )
		{
			// Three module types get dedicated panels; any other type, null included, falls back
			// to DecryptFilePanel.
			String mType = bsInfo.getModuleType();
			if ( "Microsoft Exchange Mail (MAPI)".equals( mType ) )
			{
				restorePanel = new FormatConstants();
			}
			else if ( "ShadowProtect Bare Metal".equals( mType ) )
			{
				restorePanel = new ConfigTablePanel();
			}
			else if ( "Microsoft Windows System Backup".equals( mType ) )
			{
				restorePanel = new SystemBackupDecryptPanel();
			}
			else
			{
				restorePanel = new DecryptFilePanel();
			}
			restorePanel.setBackupSetInfo( bsInfo );
		}

		contentPanel.add( restorePanel, "Center" );
		contentPanel.add( southPanel, "South" );

		// isExchange is judged from the set type, not the module type: Exchange set types leave
		// the extra button as it was, and all others get it shown.
		String type = bset != null ? bset.getType() : "FILE";
		boolean isExchange = "Microsoft Exchange Mail".equals( type ) || "Microsoft Exchange Mail (MAPI)".equals( type );

		setBackupSetType( type );
		// File options appear only for FILE sets and only when PlatformFlags does not disable
		// them.
		fileOptionsPanel.setVisible( !PlatformFlags.fileOptionsDisabled && "FILE".equals( type ) );

		showPanel( contentPanel );
		if ( !isExchange )
		{
			extraButton.setVisible( true );
		}
		backButton.setVisible( true );
		nextButton.setVisible( false );
		startButton.setVisible( true );

		// Marks the wizard as being on its second step before updateButtons runs.
		step = 2;
		updateButtons( true );
	}

	protected final void showSelectedFile()
	{
		BackupConfig config = null;
		if ( restorePanel != null )
		{
			config = restorePanel.getConfig();
		}

		if ( config == null )
		{
			return;
		}

		new FileDetailDialog( this, config, "" ).setVisible( true );
	}

}
