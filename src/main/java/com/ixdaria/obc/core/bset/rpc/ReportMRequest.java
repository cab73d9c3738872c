package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.encryptedio.ServerRequest;
import com.ixdaria.obc.core.BackupContext;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Report request of a CDP job: the server's host and port, the backup set, the time and the job.
 * ReportSRequest and ReportVRequest post the same fields to their own stubs.
 */
public class ReportMRequest extends ServerRequest
{
	public ReportMRequest(String host, String port, String backupSetName, String time, String jobId, BackupContext context)
	{
		super(context);
		add("HOST", host);
		add("PORT", port);
		add("backupSetName", backupSetName);
		add("TIME", time);
		add("BACKUP_JOB", jobId);
	}

	public String getStubURI()
	{
		return getRPCPathStubURI("ReportM");
	}

	/**
	 * Sends the report; a reply other than OK, or no reply, is logged as an error of the job.
	 */
	public void send(BackupSetEvent event)
	{
		try
		{
			InputStream in = send();
			try
			{
				String reply = new BufferedReader(new InputStreamReader(in)).readLine();
				if (!"<Reply><OK/></Reply>".equals(reply))
				{
					event.fireLogErrorEvent(BackupContext.getResources().getMessage("BS_LOG_SERVER_ERROR", reply));
				}
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			event.fireLogErrorEvent(BackupContext.getResources().getMessage("BS_LOG_SERVER_ERROR", e.getMessage()));
		}
	}
}
