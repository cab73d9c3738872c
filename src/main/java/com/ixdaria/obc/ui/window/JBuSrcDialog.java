package com.ixdaria.obc.ui.window;

import com.ixdaria.backup.BackupSetInfo;
import com.ixdaria.backup.SystemFlags;
import com.ixdaria.obc.ui.UIResources;

import java.awt.Dimension;
import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Edits the backup source of a set: one path a line. OK makes the lines the set's sources.
 */
public class JBuSrcDialog extends JBasicCtrlDialog
{
	private final BackupSetInfo backupSet;

	JTextArea jSourceTextArea = new JTextArea();

	/**
	 * A null set shows an empty list and OK changes nothing.
	 */
	public JBuSrcDialog(Frame owner, BackupSetInfo backupSet)
	{
		super(owner);
		this.backupSet = backupSet;
		setTitle(UIResources.resources.getMessage("BACKUP_SOURCE"));
		minimumSize = new Dimension(500, 300);
		if (backupSet != null)
		{
			ArrayList sources = backupSet.getBackupSources();
			for (int i = 0; i < sources.size(); i++)
			{
				jSourceTextArea.append(sources.get(i) + "\n");
			}
		}
		getBasePanel().add(new JScrollPane(jSourceTextArea));
	}

	protected void onOk()
	{
		if (backupSet != null)
		{
			ArrayList paths = new ArrayList();
			String[] lines = jSourceTextArea.getText().split("\n");
			for (int i = 0; i < lines.length; i++)
			{
				if (!"".equals(lines[i].trim()))
				{
					paths.add(lines[i].trim());
				}
			}
			backupSet.applySourcePaths(paths, SystemFlags.IS_WINDOWS);
		}
		closeDialog();
	}
}
