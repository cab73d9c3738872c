package com.ixdaria.backup;

import com.ixdaria.obc.BaseDialog;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class EncryptKeyDialog
extends BaseDialog
{
	private BackupSet backupSet = null;

	JPanel panel = new JPanel();
	BorderLayout layout = new BorderLayout(0, 4);
	JLabel messageLabel = new JLabel(Messages.UI.getString("SETUP_ENCRYPTKEY_MSG"));
	BaseSubtitlePanel encryptPanel = null;

	/**
	 * Function: Class Constructor
	 *           Default constructor
	 */
	public EncryptKeyDialog()
	{
		init(null);
	}

	/**
	 * Function: Class Constructor
	 *           Initialize the class with the specified parameter
	 * @param parent Parent of this dialog.
	 * @param backupSet Backup set to setup encryption setting.
	 */
	public EncryptKeyDialog(Frame parent, BackupSet backupSet)
	{
		super(parent);
		init(backupSet);
	}

	/**
	 * Initialize JBuilder GUI variables.
	 * @param backupSet Backup set to setup encryption setting.
	 */
	private final void init(BackupSet backupSet)
	{
		try
		{
			jbInit();
			setupEncryptPanel();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		setBackupSet(backupSet);
	}

	/**
	 * Initialize JBuilder GUI variables.
	 */
	private final void jbInit()
	{
		setTitle(Messages.UI.getString("ENCRYPTION_SETTING"));
		panel.setLayout(layout);
		panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		panel.setOpaque(false);
		panel.add(messageLabel, BorderLayout.NORTH);
	}

	/**
	 * Add encryption setting panel/dialog.
	 */
	private final void setupEncryptPanel()
	{
		cancelButton.setVisible(false);
		saveButton.setCaption(Messages.UI.getString("SAVE"));

		if (ClientContext.isObm())
		{
			encryptPanel = new ObmEncryptionPanel();
		}
		else
		{
			encryptPanel = new EncryptionSettingsPanel();
		}

		encryptPanel.setOwnerCallback(new OwnerCallback(this));
		setSaveEnabled(encryptPanel.isSettingValid());

		panel.add(encryptPanel, BorderLayout.CENTER);
		getMainPanel().add(panel, BorderLayout.NORTH);
	}

	/**
	 * Adjust the layout of the dialog.
	 */
	private final void packDialog()
	{
		pack();
	}

	/**
	 * Function: setSaveEnabled
	 *           Enable/Disable the save button.
	 * @param flag New enable state of the save button.
	 */
	private final void setSaveEnabled(boolean flag)
	{
		saveButton.setEnabled(flag);
	}

	/**
	 * Intentionally empty.
	 */
	protected final void onCancel() {}

	/**
	 * Saves the encryption setting of the backup set.
	 */
	protected final void onOk()
	{
		if (backupSet == null)
		{
			return;
		}

		try
		{
			CryptoSettings cs = encryptPanel.createEditor();
			ConfigurationFile conf = SessionAccessor.currentContext();
			conf.setBackupSetConfig(backupSet.getSessionId(), cs);
			conf.save();
		}
		catch (Exception e)
		{
			ActionHandler.showInfoDialog(this, e.getMessage());
			return;
		}

		super.onOk();
	}

	/**
	 * Set the backup set for which the encrypt key are for.
	 * @param backupSet Backup set to set key to.
	 */
	private final void setBackupSet(BackupSet backupSet)
	{
		if (backupSet == null)
		{
			return;
		}

		this.backupSet = backupSet;

		if (ClientContext.isObm())
		{
			String displayName = BackupSetNames.getBackupSetDisplayName(backupSet);
			messageLabel.setText(Messages.UI.getFormattedString("SETUP_BACKUPSET_ENCRYPTKEY_MSG", displayName));
		}
	}

	/**
	 * Apply current encryption setting to the configuration file and backup set.
	 * @param conf Configuration file to apply encryption setting to.
	 * @param backupSet Backup set to apply encryption setting to.
	 */
	public static final void applyEncryptionSetting(ConfigurationFile conf, BackupSet backupSet)
	{
		String algorithm = "AES";
		String keyAlgorithm = "ECB";
		String keyText = "";

		if (conf == null || backupSet == null)
		{
			return;
		}

		String type = BackupSources.getEncryptionAlgorithm();

		if ("CUSTOM".equals(type))
		{
			keyText = BackupSources.getEncryptionKeyText();
		}
		else if ("PWD".equals(type))
		{
			keyText = conf.getPassword();
		}
		else
		{
			algorithm = "";
			keyAlgorithm = "";
		}

		conf.setBackupSetConfig(backupSet.getSessionId(),
		                        new CryptoSettings(keyText,
		                                           algorithm,
		                                           keyAlgorithm,
		                                           "PKCS7Padding",
		                                           BackupSources.getEncryptionKeyBits()));
	}

	/**
	 * Static accessors for helper classes.
	 */
	static final void doPackDialog(EncryptKeyDialog dialog)
	{
		dialog.packDialog();
	}

	static final void doSetSaveEnabled(EncryptKeyDialog dialog, boolean flag)
	{
		dialog.setSaveEnabled(flag);
	}
}
