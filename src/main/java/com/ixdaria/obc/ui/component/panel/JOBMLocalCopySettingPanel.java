package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.obc.ui.UIResources;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

/**
 * The local copy page: whether a backup also keeps a copy of the files in a local folder, which
 * folder, and whether the copy is compressed. A copy needs a folder.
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
