/*
 * Start-of-backup log request for VMware backup sets. It inherits all request behavior and changes
 * only the server path of the stub URI.
 */
package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.obc.core.CoreConfig;
import com.ixdaria.obc.core.ServerConstants;

public class VMwareLogStartBackup extends LogStartBackupRequest
{
	public VMwareLogStartBackup(String sCompanyID, String sTargetBackupSet, String sJobType, String sUserName, BackupSetting objSetting, int nOsType, CoreConfig objCfg)
	{
		super(sCompanyID, sTargetBackupSet, sJobType, sUserName, objSetting, nOsType, objCfg);
	}
	
	public String getStubURI()
	{
		// The result is the VMware path + "LogStartBackup." + stub suffix + query string.
		return new StringBuffer().append(CoreConfig.getServerPaths().getVmwarePath())
		                                 .append("LogStartBackup.")
		                                 .append(ServerConstants.STUB_SUFFIX)
		                                 .toString() + getQueryString();
	}
}
