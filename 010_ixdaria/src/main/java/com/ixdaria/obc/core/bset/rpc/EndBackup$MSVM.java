package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.obc.core.CoreConfig;
import com.ixdaria.obc.core.ServerConstants;

/**
 * Same end-backup request and reply handling as EndBackup. Only the stub base path changes, here
 * to the MSVM path.
 */
public class EndBackup$MSVM extends EndBackup
{
	public EndBackup$MSVM(String sCompanyID, String sTargetBackupSet, String sJobType, String sUserName, int nOsType, String sMTime, CoreConfig objCfg)
	{
		super(sCompanyID, sTargetBackupSet, sJobType, sUserName, nOsType, sMTime, objCfg);
	}
	
	public String getStubURI()
	{
		return (String)new StringBuffer().append(CoreConfig.getServerPaths().getMsvmPath())
		                                 .append("EndBackup.")
		                                 .append(ServerConstants.STUB_SUFFIX)
		                                 .toString() + getQueryString();
	}
}
