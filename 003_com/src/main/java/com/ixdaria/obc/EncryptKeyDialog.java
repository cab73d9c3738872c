package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class EncryptKeyDialog extends BaseDialog
{
	private BackupSet backupSet = null;
	JPanel centerPanel3 = new JPanel();
	BorderLayout borderLayout = new BorderLayout(0, 4);
	JLabel messageLabel = new JLabel(UIRes.res.getMessage("SETUP_ENCRYPTKEY_MSG"));
	BaseIconPanel encryptPanel = null;

	/** Default constructor. */
	public EncryptKeyDialog() 
	{
		initDialog(null);
	}

	/**
	 * @param parent the owner frame.
	 * @param backupSet the backup set.
	 */
	public EncryptKeyDialog(Frame parent, BackupSet backupSet) 
	{
		super(parent);
		initDialog(backupSet);
	}

	/** Initializes the dialog. */
	private final void initDialog(BackupSet bset)
	{
		try{
			jbInit();
			buildContent();
		} catch(Exception ex){
			ex.printStackTrace();
		}
		setBackupSet(bset);
	}

	/** Builds and arranges the components in the dialog. */
	private final void jbInit() 
	{
		setTitle(UIRes.res.getMessage("ENCRYPTION_SETTING"));

		centerPanel3.setLayout(borderLayout);
		centerPanel3.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		centerPanel3.setOpaque(false);
		centerPanel3.add(messageLabel, BorderLayout.NORTH); 
	}

	/** Builds the dialog content. */
	private final void buildContent()
	{
		cancelButton.setVisible(false);
		//set the okButton text
		okButton.setCaption(UIRes.res.getMessage("SAVE"));

		if (ServerMode.isServerMode())
		{
			encryptPanel = new EncryptionPanel();
		}
		else
		{
			encryptPanel = new EncryptionPanel2();
		}

		encryptPanel.addStateListener(new EncryptKeyStateAdapter(this));
		setOkEnabled(encryptPanel.isActive());
		centerPanel3.add(encryptPanel, BorderLayout.CENTER);
		getCenterPanel().add(centerPanel3, BorderLayout.NORTH);  
	}

	/** Packs this dialog. */
	private final void packDialog()
	{
		pack();
	}

	/**
	 * @param enabled true to enable the Ok button.
	 */
	private final void setOkEnabled(boolean enabled)
	{
		okButton.setEnabled(enabled);
	}

	protected final void doCancel()
	{
		//nothing to do since the cancel button is hidden
	}    

	/** The OK button action. */
	@Override
	protected final void performOk()
	{
		if(backupSet == null)
		{
			return;
		}

		try
		{
			EncryptionSettings settings = encryptPanel.buildContent();

			// saves encryption settings to the Root files
			RemoteFileEntry currentFile = TreeUtil.getCurrentRootNode();
			currentFile.setEncryptionSettings(backupSet.getId(), settings);
			currentFile.save();
		} 
		catch(Exception ex) 
		{
			ActionHandler4.showInfoDialog(this, ex.getMessage());
			return;
		}
		super.performOk();
	}

	/**
	 * @param bset the backup set.
	 */
	private final void setBackupSet(BackupSet bset)
	{
		if(bset == null)
		{
			return;
		}

		backupSet = bset;

		if (ServerMode.isServerMode())
		{
			String setLabel = BackupSetUtils.getBackupSetLabel(bset);
			messageLabel.setText(UIRes.res.getMessage("SETUP_BACKUPSET_ENCRYPTKEY_MSG", setLabel));
		}
	}

	/**
	 * Saves the default encryption settings of a backup set.
	 */
	public static final void saveEncryptKey(RemoteFileEntry currentFile,
			BackupSet backupSet) 
	{
		String encryptMode = "AES";
		String padding = "ECB";
		String key = "";

		if (currentFile == null || backupSet == null) return;

		String encType = FeatureFlags.getEncryptionType();

		if ("CUSTOM".equals(encType))
		{
			key = FeatureFlags.getCustomKey();
		}
		else if ("PWD".equals(encType))
		{
			key = currentFile.getPassword();
		}
		else
		{
			encryptMode = "";
			padding = "";
		}

		int keySize = FeatureFlags.getKeySize();

		EncryptionSettings entry = new EncryptionSettings(key, encryptMode,
				padding, "PKCS7Padding" ,keySize);
		currentFile.setEncryptionSettings(backupSet.getId(), entry);
	}

	static final void doPackDialog(EncryptKeyDialog dialog)
	{
		dialog.packDialog();
	}

	static final void doSetOkEnabled(EncryptKeyDialog dialog, boolean enabled)
	{
		dialog.setOkEnabled(enabled);
	}
}
