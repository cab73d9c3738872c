package com.ixdaria.vmbackup;

import com.ixdaria.afc.util.Sleeper;

/**
 * Does on the host's shell, with vim-cmd, the VM operations that the host's vSphere API refuses
 * (RestrictedVersion): snapshots, power, registration, and the reload that makes the host see a
 * VM's changed files.
 */
class VMHostSnapshotLog
{
	private final SshSession sshSession;

	private final Sleeper sleeper;

	private final String hostName;

	private final String vimCmd;

	private final boolean quiesce;

	private VMHostSnapshotLog(SshSession sshSession, Sleeper sleeper, String hostName, String vimCmd, boolean quiesce)
	{
		this.sshSession = sshSession;
		this.sleeper = sleeper;
		this.hostName = hostName;
		this.vimCmd = vimCmd;
		this.quiesce = quiesce;
	}

	/**
	 * ESX has the command as vmware-vim-cmd; a vimCmd given in the settings replaces it.
	 */
	static VMHostSnapshotLog createForEsx(SshSession sshSession, Sleeper sleeper, String hostName, String vimCmd, boolean quiesce)
	{
		return new VMHostSnapshotLog(sshSession, sleeper, hostName, vimCmd == null ? "vmware-vim-cmd" : vimCmd, quiesce);
	}

	static VMHostSnapshotLog createForEsxi(SshSession sshSession, Sleeper sleeper, String hostName, String vimCmd, boolean quiesce)
	{
		return new VMHostSnapshotLog(sshSession, sleeper, hostName, vimCmd == null ? "vim-cmd" : vimCmd, quiesce);
	}

	private String run(String arguments) throws ConfigException
	{
		String output = sshSession.execCommand(vimCmd + " " + arguments);
		if (output == null)
		{
			throw new ConfigException("[VMHostSnapshotLog] No reply from " + hostName + " to: " + arguments);
		}
		return output;
	}

	private static String quote(String value)
	{
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	void queueSnapshot(String vmId, String name, String description, boolean memory) throws ConfigException
	{
		run("vmsvc/snapshot.create " + vmId + " " + quote(name) + " " + quote(description) + " " + (memory ? "1" : "0") + " " + (quiesce ? "1" : "0"));
	}

	/**
	 * Reloads the VM after the named change ("create", "remove") and gives the host a moment to
	 * settle.
	 */
	void queueEvent(String vmId, String event) throws ConfigException
	{
		run("vmsvc/reload " + vmId);
		sleeper.sleep(2000);
	}

	/**
	 * Removes the first snapshot of that name; false when the VM has none of that name.
	 */
	boolean queueRemoveSnapshot(String vmId, String name) throws ConfigException
	{
		String[] lines = run("vmsvc/snapshot.get " + vmId).split("\n");
		for (int i = 0; i < lines.length; i++)
		{
			String line = lines[i].trim();
			if (!line.startsWith("Snapshot Name") || !name.equals(line.substring(line.indexOf(':') + 1).trim()))
			{
				continue;
			}
			for (int j = i + 1; j < lines.length; j++)
			{
				String idLine = lines[j].trim();
				if (idLine.startsWith("Snapshot Id"))
				{
					run("vmsvc/snapshot.remove " + vmId + " " + idLine.substring(idLine.indexOf(':') + 1).trim());
					return true;
				}
			}
		}
		return false;
	}

	void queuePowerOff(String vmId) throws ConfigException
	{
		run("vmsvc/power.off " + vmId);
	}

	void queuePowerOn(String vmId) throws ConfigException
	{
		run("vmsvc/power.on " + vmId);
	}

	void queueUnregister(String vmId) throws ConfigException
	{
		run("vmsvc/unregister " + vmId);
	}

	void queueRegister(String vmxPath) throws ConfigException
	{
		run("solo/registervm " + quote(vmxPath));
	}
}
