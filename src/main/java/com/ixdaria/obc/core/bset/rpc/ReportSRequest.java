package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.obc.core.BackupContext;

/**
 * Report of a CDP job (CdpEventHandler.onReportS); see ReportMRequest.
 */
public class ReportSRequest extends ReportMRequest
{
	public ReportSRequest(String host, String port, String backupSetName, String logPrefix, String jobId, BackupContext context)
	{
		super(host, port, backupSetName, logPrefix, jobId, context);
	}
}
