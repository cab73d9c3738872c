package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.encryptedio.BackupSet2;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.encryptedio.RestoreFileSet;

import javax.swing.Icon;

/**
 * The folder tree of a local copy of an Exchange mail (MAPI) backup set: its mailboxes and
 * folders are Exchange nodes, shown and listed as mail items.
 */
public class JMSExchangeMailTreeDecrypter extends JFileTreeDecrypter
{
	protected BackupItemNode createRestorerNode(FileEntry entry, RestoreFileSet fileSet, Icon icon, String label, boolean checked,
		boolean visible, boolean expandable, boolean childrenLoaded)
	{
		if (entry == null)
		{
			return super.createRestorerNode(entry, fileSet, icon, label, checked, visible, expandable, childrenLoaded);
		}
		return new ExchangeFileNode(entry, fileSet instanceof BackupSet2 ? (BackupSet2) fileSet : null, icon, label, checked, visible,
			expandable);
	}
}
