package com.ixdaria.obc.ui.window;

import com.ixdaria.backup.BackupSetInfo;
import com.ixdaria.obc.ui.UIResources;
import com.ixdaria.obc.ui.UploadBase;
import com.ixdaria.obc.ui.component.panel.JOBMInFileDeltaSettingPanel;
import com.ixdaria.obc.ui.component.panel.JOBMRetentionSettingPanel;
import com.ixdaria.obc.ui.component.panel.JOBMSettingPanel;
import com.ixdaria.obc.ui.component.panel.editor.JServerEditor;

import java.awt.Frame;

import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

/**
 * The settings of the single-set edition: the backup server, and the in-file delta and retention
 * policy of the set the main frame works on (its first). OK saves them with the profile.
 */
public class JACBSettingDialog extends JBasicCtrlDialog
{
	JServerEditor jServerEditor = new JServerEditor();
	JOBMSettingPanel jDeltaPanel = JOBMInFileDeltaSettingPanel.createPanel();
	JOBMSettingPanel jRetentionPanel = JOBMRetentionSettingPanel.create();
	JTabbedPane jTabbedPane = new JTabbedPane();
	BackupSetInfo backupSet = UploadBase.getBackupSet(0);

	public JACBSettingDialog(Frame owner)
	{
		super(owner);
		setTitle(UIResources.resources.getMessage("BACKUP_SETTING"));
		jServerEditor.load();
		jTabbedPane.addTab(UIResources.resources.getMessage("BACKUP_SERVER"), jServerEditor);
		// without a set there is only the server
		if (backupSet != null)
		{
			jDeltaPanel.setBackupSet(backupSet);
			jRetentionPanel.setBackupSet(backupSet);
			jTabbedPane.addTab(UIResources.resources.getMessage("INFILE_DELTA"), jDeltaPanel);
			jTabbedPane.addTab(UIResources.resources.getMessage("RETENTION_POLICY"), jRetentionPanel);
		}
		getBasePanel().add(jTabbedPane);
	}

	protected void onOk()
	{
		try
		{
			jServerEditor.commit();
			if (backupSet != null)
			{
				jDeltaPanel.save();
				jRetentionPanel.save();
			}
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
