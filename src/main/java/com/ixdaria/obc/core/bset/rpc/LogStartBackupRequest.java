package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.obc.core.CoreConfig;

import java.util.Iterator;
import java.util.Map;

/**
 * The start-of-backup log request of a backup set. The set's settings go in the request as
 * headers, one for each name.
 */
public abstract class LogStartBackupRequest extends LogServerRequest
{
	public LogStartBackupRequest(String sCompanyID, String sTargetBackupSet, String sJobType, String sUserName, BackupSetting objSetting, int nOsType, CoreConfig objCfg)
	{
		super(sCompanyID, sTargetBackupSet, sJobType, sUserName, nOsType, null, objCfg);
		Iterator it = objSetting.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry e = (Map.Entry) it.next();
			addHeader((String) e.getKey(), (String) e.getValue());
		}
	}
}
