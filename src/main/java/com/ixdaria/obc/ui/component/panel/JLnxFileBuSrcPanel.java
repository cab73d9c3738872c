package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.obc.ui.component.panel.explorer.JFileTreeExplorer;

import java.awt.BorderLayout;

/**
 * Backup source panel for file backup sets on Linux and other platforms that are neither Windows
 * nor Mac: the file tree explorer itself.
 */
public class JLnxFileBuSrcPanel extends JBuSrcPanel
{
	JFileTreeExplorer jFileTreeExplorer = null;
	BorderLayout borderLayout1 = new BorderLayout();

	/**
	 * newBackupSet has to be set before the explorer is built with it; setBackupSet comes last
	 * so the set reaches the explorer.
	 */
	public JLnxFileBuSrcPanel(BackupSet aBackupSet, boolean isNewBackupSet)
	{
		newBackupSet = isNewBackupSet;

		jFileTreeExplorer = new JFileTreeExplorer(newBackupSet);
		this.setLayout(borderLayout1);
		this.setOpaque(false);
		this.add(jFileTreeExplorer, BorderLayout.CENTER);

		setBackupSet(aBackupSet);
	}

	public void reload()
	{
		jFileTreeExplorer.reload();
	}

	public void setBackupSet(BackupSet aBackupSet)
	{
		super.setBackupSet(aBackupSet);
		jFileTreeExplorer.setBackupSet(aBackupSet);
	}
}
