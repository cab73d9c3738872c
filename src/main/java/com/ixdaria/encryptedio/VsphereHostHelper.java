package com.ixdaria.encryptedio;

import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.vmbackup.SshSession;

/**
 * Does on the host's shell, with vim-cmd, the VM operations that the host's vSphere API refuses
 * (RestrictedVersion): snapshots, power, registration, and the reload that makes the host see a
 * VM's changed files. A VM is named by its display name, which vim-cmd's VM list gives its id for.
 */
class VsphereHostHelper
{
	private final SshSession sshSession;

	private final SignalGate signalGate;

	private final String hostLabel;

	private final String vimCmd;

	private VsphereHostHelper(SshSession sshSession, SignalGate signalGate, String hostLabel, String vimCmd)
	{
		this.sshSession = sshSession;
		this.signalGate = signalGate;
		this.hostLabel = hostLabel;
		this.vimCmd = vimCmd;
	}

	/** ESX has the command as vmware-vim-cmd. */
	static VsphereHostHelper createEsx(SshSession sshSession, SignalGate signalGate, String hostLabel)
	{
		return new VsphereHostHelper(sshSession, signalGate, hostLabel, "vmware-vim-cmd");
	}

	static VsphereHostHelper createEsxi(SshSession sshSession, SignalGate signalGate, String hostLabel)
	{
		return new VsphereHostHelper(sshSession, signalGate, hostLabel, "vim-cmd");
	}

	private String run(String arguments) throws VmHostException
	{
		String output = sshSession.execCommand(vimCmd + " " + arguments);
		if (output == null)
		{
			throw new VmHostException("[VsphereHostHelper] No reply from " + hostLabel + " to: " + arguments);
		}
		return output;
	}

	private static String quote(String value)
	{
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	/**
	 * The id of the VM of that display name in "vmsvc/getallvms" ("Vmid Name File ..." lines).
	 */
	private String findVmId(String name) throws VmHostException
	{
		String[] lines = run("vmsvc/getallvms").split("\n");
		for (int i = 0; i < lines.length; i++)
		{
			String[] fields = lines[i].trim().split("\\s+", 2);
			if (fields.length == 2 && fields[0].matches("\\d+") && fields[1].startsWith(name + " ") && fields[1].substring(name.length()).trim().startsWith("["))
			{
				return fields[0];
			}
		}
		throw new VmHostException("[VsphereHostHelper] " + hostLabel + " has no VM \"" + name + "\"");
	}

	void createSnapshot(String vmName, String name, String description, boolean memory) throws VmHostException
	{
		run("vmsvc/snapshot.create " + findVmId(vmName) + " " + quote(name) + " " + quote(description) + " " + (memory ? "1" : "0"));
	}

	/**
	 * Reloads the VM after the named change ("create", "remove") and gives the host a moment to
	 * settle.
	 */
	void reloadVm(String vmName, String event) throws VmHostException
	{
		run("vmsvc/reload " + findVmId(vmName));
		signalGate.awaitSignal(2000L);
	}

	/**
	 * Removes the first snapshot of that name; false when the VM has none of that name.
	 */
	boolean removeSnapshot(String vmName, String name) throws VmHostException
	{
		String vmId = findVmId(vmName);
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

	void powerOff(String vmName) throws VmHostException
	{
		run("vmsvc/power.off " + findVmId(vmName));
	}

	void powerOn(String vmName) throws VmHostException
	{
		run("vmsvc/power.on " + findVmId(vmName));
	}

	void registerVm(String vmxPath) throws VmHostException
	{
		run("solo/registervm " + quote(vmxPath));
	}

	void unregisterVm(String vmName) throws VmHostException
	{
		run("vmsvc/unregister " + findVmId(vmName));
	}
}
