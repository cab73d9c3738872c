package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.CoreConfig;
import com.ixdaria.obc.core.ServerConstants;

/**
 * Same end-backup request and reply handling as EndBackup. Only the stub base path changes, here
 * to the VMware path.
 */
public class EndBackup$VMware extends EndBackup
{
	public EndBackup$VMware(String sCompanyID, String sTargetBackupSet, String sJobType, String sUserName, int nOsType, String sMTime, CoreConfig objCfg)
	{
		super(sCompanyID, sTargetBackupSet, sJobType, sUserName, nOsType, sMTime, objCfg);
	}

	/**
	 * Constructor for a job of a backup set, sent to the server of the context's config
	 */
	public EndBackup$VMware(String sUsername, String sPassword, String sBackupSetID, String sBackupJob, int nJobId, String sStopMessageKey, BackupContext objContext)
	{
		super(sUsername, sPassword, sBackupSetID, sBackupJob, nJobId, sStopMessageKey, objContext);
	}
	
	public String getStubURI()
	{
		return new StringBuffer().append(CoreConfig.getServerPaths().getVmwarePath())
		                                 .append("EndBackup.")
		                                 .append(ServerConstants.STUB_SUFFIX)
		                                 .toString() + getQueryString();
	}
}
