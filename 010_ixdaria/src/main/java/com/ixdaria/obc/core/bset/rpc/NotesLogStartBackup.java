/*
 * Start-of-backup log request for Notes backup sets. It inherits all request fields and sending
 * and changes only the server path that the stub URI uses.
 */
package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.obc.core.CoreConfig;
import com.ixdaria.obc.core.ServerConstants;

public class NotesLogStartBackup extends LogStartBackupRequest
{
	
	public NotesLogStartBackup(String sCompanyID, String sTargetBackupSet, String sJobType, String sUserName, BackupSetting objSetting, int nOsType, CoreConfig objCfg)
	{
		super(sCompanyID, sTargetBackupSet, sJobType, sUserName, objSetting, nOsType, objCfg);
	}
	
	public String getStubURI()
	{
		// The result is the Notes path + "LogStartBackup." + stub suffix + query string.
		return new StringBuffer().append(CoreConfig.getServerPaths().getNotesPath())
		                                 .append("LogStartBackup.")
		                                 .append(ServerConstants.STUB_SUFFIX)
		                                 .toString() + getQueryString();
	}
}
