package com.ixdaria.backup;

import java.util.ArrayList;

/**
 * The account's profile as the backup jobs read it: the login the requests send and the modules
 * the account may use (ServerSettings, the profile the server sent).
 */
public interface BackupSetOptions
{
	public String getHost();

	public String getPort();

	public String getLoginName();

	public String getUserName();

	public String getUsername();

	public String getUser();

	public String getOwner();

	public String getMasterKey();

	public String getPassword();

	public String getLoginPassword();

	public String getRsaKey();

	public boolean isMsSqlEnabled();

	public boolean isExchangeEnabled();

	public boolean isMsMailEnabled();

	public boolean isLotusNotesEnabled();

	public boolean isLotusDominoEnabled();

	public boolean isMySqlEnabled();

	public boolean isVmEnabled();

	public boolean isWinSystemEnabled();

	public ArrayList getMailboxSets();

	public int getMailboxQuota();
}
