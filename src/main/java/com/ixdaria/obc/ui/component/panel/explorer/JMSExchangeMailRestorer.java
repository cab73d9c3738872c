package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;

/**
 * The restorer of a Microsoft Exchange mail (MAPI) backup set: its mailboxes are listed and
 * chosen as the files of a file set are; the wizard's MAPI manager (null in an applet) stays with
 * it for the mails' restore.
 */
public class JMSExchangeMailRestorer extends JFileRestorer
{
	protected MAPIExMessageBackupManager mapiManager;

	public JMSExchangeMailRestorer(MAPIExMessageBackupManager mapiManager)
	{
		super();
		this.mapiManager = mapiManager;
	}
}
