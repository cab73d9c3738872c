/*
 * Folder-tree chooser whose server node and entry listings come from BackupObjectNode for the
 * current backupSet.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.obc.ui.Messages;

import java.util.Collection;

public class JFileDecryptTreeChooser extends JFileRestoreTreeChooser
{

	public JFileDecryptTreeChooser()
	{
		super();
		
		// Replaces the inherited server node with one labeled by the localized server text and the
		// server icon.
		serverNode = new BackupObjectNode(null,
                null,
                IconFactory.SERVER_ICON,
                Messages.bundle.getMessage("BACKUP_SERVER"),
                true,
                false,
                false,
                true);		
		
	}
	
	protected Collection getServerEntries()
	{
		// Root entries are listed with four empty-string arguments.
		return BackupObjectNode.listRoot(backupSet, "", "", "", "");
	}
	
	protected Collection getChildEntries(BackupFile parent)
	{
		return BackupObjectNode.listChildren(backupSet, parent);
	}
	
}
