package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.obc.core.BackupContext;

/**
 * Report of a CDP job (CdpEventHandler.onReportV); see ReportMRequest.
 */
public class ReportVRequest extends ReportMRequest
{
	public ReportVRequest(String host, String port, String backupSetName, String logPrefix, String jobId, BackupContext context)
	{
		super(host, port, backupSetName, logPrefix, jobId, context);
	}
}
