package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.obc.core.BackupContext;

/**
 * Report request of a CDP job to the ReportV stub; see ReportMRequest.
 */
public class ReportVRequest extends ReportMRequest
{
	public ReportVRequest(String host, String port, String backupSetName, String time, String jobId, BackupContext context)
	{
		super(host, port, backupSetName, time, jobId, context);
	}

	public String getStubURI()
	{
		return getRPCPathStubURI("ReportV");
	}
}
