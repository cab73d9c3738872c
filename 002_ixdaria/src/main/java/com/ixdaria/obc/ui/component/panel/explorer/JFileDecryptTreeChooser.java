/*
 * Tree chooser for browsing a decrypt set. Its root is a server node labelled from the message
 * bundle, top-level entries come from listing the backup set with empty filters, and children come
 * from BackupTreeNode.listChildren.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.obc.ui.Messages;

import java.util.Collection;

public class JFileDecryptTreeChooser extends JFileRestoreTreeChooser
{
	public JFileDecryptTreeChooser()
	{
		super();

		serverNode =
				new BackupTreeNode( null, null, IconFactory.SERVER_ICON, Messages.bundle.getMessage( "BACKUP_SERVER" ), true, false, false, true );
	}

	protected Collection listRoots()
	{
		return BackupTreeNode.listBackupFiles( backupSet, "", "", "", "" );
	}

	protected Collection listChildren( FileEntry parentDir )
	{
		return BackupTreeNode.listChildren( backupSet, parentDir );
	}

}
