package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.obc.ui.Messages;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;

/**
 * Backup source panel for Windows system backup sets: one check box that puts the system volume
 * (the one Windows runs from) into the backup set or takes it out.
 */
public class JWinServer2008BuSrcPanel extends JBuSrcPanel
{
	BorderLayout thisBorderLayout = new BorderLayout();
	JCheckBox jSystemVolumeCheckBox = new JCheckBox();

	public JWinServer2008BuSrcPanel(BackupSet aBackupSet, boolean isNewBackupSet)
	{
		newBackupSet = isNewBackupSet;

		this.setLayout(thisBorderLayout);
		this.setOpaque(false);
		jSystemVolumeCheckBox.setOpaque(false);
		jSystemVolumeCheckBox.setText(Messages.messages.getMessage("SYSTEM_VOLUME") + " (" + getSystemVolume() + ")");
		this.add(jSystemVolumeCheckBox, BorderLayout.NORTH);

		setBackupSet(aBackupSet);
		jSystemVolumeCheckBox.addItemListener(new WinServer2008ItemListener(this));
	}

	/**
	 * The drive of SystemDrive with its separator, e.g. "C:\"; "C:\" when the variable is unset.
	 */
	static String getSystemVolume()
	{
		String drive = System.getenv("SystemDrive");
		return (drive == null || "".equals(drive) ? "C:" : drive) + "\\";
	}

	public void reload()
	{
		jSystemVolumeCheckBox.setSelected(backupSet != null && backupSet.isSelected(getSystemVolume()));
	}

	public void setBackupSet(BackupSet aBackupSet)
	{
		super.setBackupSet(aBackupSet);
		reload();
	}

	static void applySelection(JWinServer2008BuSrcPanel panel, boolean selected)
	{
		if (panel.backupSet == null)
		{
			return;
		}

		if (selected)
		{
			panel.backupSet.selectPath(getSystemVolume());
		}
		else
		{
			panel.backupSet.deselectPath(getSystemVolume());
		}
	}
}
