package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.BackupContext;

/**
 * Report of a CDP job (CdpEventHandler.onReportM): the server's host and port, the backup set,
 * the job's log prefix and the job. The request it is sent as is in no part, and no event of the
 * client raises the report, so nothing is sent. ReportSRequest and ReportVRequest are the same.
 */
public class ReportMRequest
{
	public ReportMRequest(String host, String port, String backupSetName, String logPrefix, String jobId, BackupContext context)
	{
	}

	/**
	 * Sends nothing; see the class.
	 */
	public void send(BackupSetEvent event)
	{
	}
}
