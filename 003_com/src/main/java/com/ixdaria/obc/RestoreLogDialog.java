/*
 * Log viewer dialog that lists restore log files for a host directory and reads their pages
 * through a RestoreJobLogger.
 */
package com.ixdaria.obc;

import java.awt.Dialog;
import java.awt.Frame;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

public class RestoreLogDialog extends OverviewDialog
{
	protected RestoreJobLogger logSource = null;

	public RestoreLogDialog()
	{
		super(-1);

		this.init();
		// Selects the first host entry right after setup.
		this.hostComboBox.setSelectedIndex(0);
	}

	public RestoreLogDialog(Dialog dialog)
	{
		super(dialog, -1);

		this.init();
		this.hostComboBox.setSelectedIndex(0);
	}

	public RestoreLogDialog(Frame frame)
	{
		super(frame, -1);

		this.init();
		this.hostComboBox.setSelectedIndex(0);
	}

	public RestoreLogDialog(Dialog dialog, String set, String host, String destination)
	{
		super(dialog, -1);

		this.init();
		this.selectLog(set, host, destination);
	}

	private final void init()
	{

		try
		{
			this.jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private final void jbInit()
	{
		this.setTitle(GuiResources.messages.getMessage("RESTORE_LOG"));
	}

	protected final JobLogger getLogSource()
	{
		return this.logSource;
	}

	/**
	 * Relies on openLog having set a log source.
	 */
	protected final int readLogPage(Vector tokens, int index, int begin, String last) throws IOException
	{
		return this.logSource.readLogEntries(tokens, index, begin, last);
	}

	protected final List listLogFiles(String hostDir)
	{
		BackupContext context = ServerMode.getContext();
		// A null or empty host directory, or no server context, yields null instead of a list.
		if ((hostDir == null) || "".equals(hostDir) || context == null)
		{
			return null;
		}

		return RestoreJobLogger.listBackupLogFiles(hostDir, context);
	}

	protected final void openLog(String hostDir, String destination)
	{
		BackupContext context = ServerMode.getContext();
		// Missing host, destination or context clears the source. Otherwise a new logger is
		// created for that host and destination.
		if ((hostDir == null) || "".equals(hostDir) || (destination == null) || "".equals(destination) || context == null)
		{
			this.logSource = null;
		}
		else
		{
			this.logSource = new RestoreJobLogger(hostDir, destination, context);
		}
	}
}
