package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.MapiBackupManagerFactory;
import com.ixdaria.obc.ui.Dialogs;

import java.awt.Window;

/**
 * File explorer whose folder tree is the Exchange mail tree; if the mail backup manager cannot be
 * created, the error is shown and the default folder tree stays.
 */
public class JMSExchangeMailExplorer extends JFileExplorer
{
	public JMSExchangeMailExplorer(Window parent, boolean readOnly)
	{
		super(readOnly);
		try
		{
			JTreeExplorer mailTreeExplorer = new JMSExchangeMailTreeExplorer(MapiBackupManagerFactory.createManager(), readOnly);
			// The default folder tree is swapped for the mail one in the same "Center" slot.
			jFolderPanel.remove(jFolderTreeExplorer);
			jFolderTreeExplorer = mailTreeExplorer;
			jFolderTreeExplorer.setBorder(null);
			jFolderPanel.add(jFolderTreeExplorer, "Center");
			jFolderTreeExplorer.addNodeSelectionListener(treeListener);
		}
		catch (Exception e)
		{
			Dialogs.showError(parent, e.getMessage());
		}
	}

	/** setTreeSource under the name the explorer dialog uses. */
	public void setBackupSet(BackupSet set)
	{
		setTreeSource(set);
	}
}
