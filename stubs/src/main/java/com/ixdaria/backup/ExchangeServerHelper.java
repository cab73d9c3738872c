package com.ixdaria.backup;

import com.ixdaria.afc.microsoft.MSExchangeExpt;

import java.util.ArrayList;

/**
 * Stands in for the Exchange server's own view of its databases (storage groups, mailbox
 * databases of this server), which the Exchange management library gives on Windows only: asked
 * for the databases it ends with the library's load error.
 */
public class ExchangeServerHelper
{
	private final String restoreDir;
	private final RestoreSet restoreSet;
	private final RestoreEvent events;

	public ExchangeServerHelper(String restoreDir, RestoreSet restoreSet, RestoreEvent events, String workingDir)
	{
		this.restoreDir = restoreDir;
		this.restoreSet = restoreSet;
		this.events = events;
	}

	/**
	 * Exchange versions of one storage group keep their databases directly under the server.
	 */
	public boolean isSingleStorageGroup()
	{
		return true;
	}

	public ArrayList getMailboxDatabases() throws MSExchangeExpt.UnableToLoadLibrary
	{
		throw new MSExchangeExpt.UnableToLoadLibrary("[ExchangeServerHelper.getMailboxDatabases] Exchange management library not available on " + System.getProperty("os.name"));
	}
}
