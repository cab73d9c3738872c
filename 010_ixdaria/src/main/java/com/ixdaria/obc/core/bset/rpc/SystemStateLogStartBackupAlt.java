/*
 * Start-of-backup log request that builds the same URI as SystemStateLogStartBackup: the
 * system-state path, the LogStartBackup stub and the parent's query string.
 */
package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.obc.core.CoreConfig;
import com.ixdaria.obc.core.ServerConstants;

public class SystemStateLogStartBackupAlt extends LogStartBackupRequest
{
	public SystemStateLogStartBackupAlt(String sCompanyID, String sTargetBackupSet, String sJobType, String sUserName, BackupSetting objSetting, int nOsType, CoreConfig objCfg)
	{
		super(sCompanyID, sTargetBackupSet, sJobType, sUserName, objSetting, nOsType, objCfg);
	}
	
	public String getStubURI()
	{
		// The result is the system-state path + "LogStartBackup." + stub suffix + query string.
		return new StringBuffer().append(CoreConfig.getServerPaths().getSystemStatePath())
		                                 .append("LogStartBackup.")
		                                 .append(ServerConstants.STUB_SUFFIX)
		                                 .toString() + getQueryString();
	}
}
