package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.encryptedio.BackupSetting;
import com.ixdaria.obc.ui.UIResources;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * The encryption page: the set's encryption and compression are chosen when the set is made and
 * only shown here; the key itself is never shown.
 */
public class JOBMEncryptionSettingPanel extends JOBMSettingPanel
{
	private final JLabel jCryptoLabel = new JLabel();
	private final JLabel jCompressionLabel = new JLabel();

	public JOBMEncryptionSettingPanel()
	{
		super();
		setLayout(new GridLayout(0, 1));
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		add(jCryptoLabel);
		add(jCompressionLabel);
	}

	public static JOBMSettingPanel create()
	{
		return new JOBMEncryptionSettingPanel();
	}

	protected void load()
	{
		BackupSetting setting = (backupSet == null) ? null : backupSet.getEncryption();
		jCryptoLabel.setText(UIResources.resources.getMessage("ENCRYPTION") + ": "
			+ (setting == null ? "" : setting.getCryptoCode()));
		jCompressionLabel.setText(UIResources.resources.getMessage("COMPRESSION") + ": "
			+ (setting == null ? "" : setting.getCompressionType()));
	}

	public void save() throws Exception
	{
	}
}
