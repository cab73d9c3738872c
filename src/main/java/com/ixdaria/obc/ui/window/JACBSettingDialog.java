package com.ixdaria.obc.ui.window;

import com.ixdaria.obc.ui.UIResources;
import com.ixdaria.obc.ui.component.panel.editor.JServerEditor;

import java.awt.Frame;

import javax.swing.JOptionPane;

/**
 * The settings of the single-set edition: the backup server and its proxy. OK saves them with
 * the profile.
 */
public class JACBSettingDialog extends JBasicCtrlDialog
{
	JServerEditor jServerEditor = new JServerEditor();

	public JACBSettingDialog(Frame owner)
	{
		super(owner);
		setTitle(UIResources.resources.getMessage("BACKUP_SETTING"));
		jServerEditor.load();
		getBasePanel().add(jServerEditor);
	}

	protected void onOk()
	{
		try
		{
			jServerEditor.commit();
			saveSettings();
		}
		catch (Exception e)
		{
			new JMessageDialog(this, e.getMessage(), JOptionPane.ERROR_MESSAGE).setVisible(true);
			return;
		}
		closeDialog();
	}
}
