package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.obc.ui.UIResources;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

/**
 * The local copy page: whether a backup also keeps a copy of the files in a local folder, which
 * folder, whether the copy is compressed, and the copy's retention policy: whether it applies
 * (LOCAL_COPY_OVERWRITE), its unit and how many of them are kept, as BackupSet.getExtraLocalBackup
 * reads them. A copy needs a folder.
 */
public class JOBMLocalCopySettingPanel extends JOBMAttributeSettingPanel
{
	private final JCheckBox jLocalCopyCheckBox;
	private final JTextField jPathTextField;

	public JOBMLocalCopySettingPanel()
	{
		super();
		jLocalCopyCheckBox = addFlag("LOCAL_COPY", "LOCAL_COPY");
		jPathTextField = addText("LOCAL_COPY_PATH", "LOCAL_COPY_PATH");
		addFlag("LOCAL_COPY_COMPRESS", "COMPRESSION");
		addFlag("LOCAL_COPY_OVERWRITE", "RETENTION_POLICY");
		addChoice("LOCAL_COPY_RETENTION_TYPE", "UNIT", new String[] { "DAYS", "JOBS" });
		addText("LOCAL_COPY_RETENTION_VALUE", "KEEP");
	}

	public static JOBMSettingPanel create()
	{
		return new JOBMLocalCopySettingPanel();
	}

	public void save() throws Exception
	{
		if (backupSet != null && jLocalCopyCheckBox.isSelected() && jPathTextField.getText().trim().length() == 0)
			throw new Exception(UIResources.resources.getMessage("LOCAL_COPY_PATH"));
		super.save();
	}
}
