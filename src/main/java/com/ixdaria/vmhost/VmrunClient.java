package com.ixdaria.vmhost;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Runs VMware's vmrun command for the VMs of a Workstation, Fusion or Server host: snapshots,
 * power, registration and the list of running VMs. A Server host is reached with its port, user
 * and password; the others are this machine's.
 */
class VmrunClient
{
	private final HostType hostType;

	private final String port;

	private final String user;

	private final String password;

	VmrunClient(HostType hostType, String port, String user, String password)
	{
		this.hostType = hostType;
		this.port = port;
		this.user = user;
		this.password = password;
	}

	/**
	 * The vmrun arguments before the command: the host type, and for a Server host the host's
	 * address and login.
	 */
	private ArrayList<String> prefix()
	{
		ArrayList<String> args = new ArrayList<String>();
		args.add("vmrun");
		args.add("-T");
		args.add(hostType == HostType.VM_FUSION ? "fusion" : hostType == HostType.VM_WORKSTATION ? "ws" : "server");
		if (hostType == HostType.VM_SERVER1 || hostType == HostType.VM_SERVER2)
		{
			args.add("-h");
			args.add("https://localhost:" + port + "/sdk");
			args.add("-u");
			args.add(user);
			args.add("-p");
			args.add(password);
		}
		return args;
	}

	private ProcessResult run(String... command) throws VmException
	{
		ArrayList<String> args = prefix();
		for (int i = 0; i < command.length; i++)
		{
			args.add(command[i]);
		}
		ProcessResult result;
		try
		{
			result = ProcessRunner.run(args.toArray(new String[args.size()]), null, null);
		}
		catch (Exception e)
		{
			throw new VmException("[VmrunClient] Unable to run vmrun " + command[0] + ". Error=" + e.getMessage(), e);
		}
		if (result.getExitCode() != 0)
		{
			throw createException(result);
		}
		return result;
	}

	/**
	 * The error vmrun reported, its output lines joined with spaces.
	 */
	static VmException createException(ProcessResult result)
	{
		StringBuffer message = new StringBuffer();
		for (Iterator<String> it = result.getOutputLines().iterator(); it.hasNext();)
		{
			message.append(message.length() == 0 ? "" : " ").append(it.next());
		}
		return new VmException(message.toString());
	}

	/**
	 * vmrun's version line, e.g. "vmrun version 1.11.0 build-123", or "" when vmrun gives none.
	 */
	String getVersion()
	{
		try
		{
			for (Iterator<String> it = ProcessRunner.run(new String[] { "vmrun" }, null, null).getOutputLines().iterator(); it.hasNext();)
			{
				String line = it.next();
				if (line.startsWith("vmrun version"))
				{
					return line.substring("vmrun version".length()).trim();
				}
			}
		}
		catch (Exception e)
		{
		}
		return "";
	}

	/**
	 * Takes the snapshot; vmrun returns when it is done, so waitToFinish adds nothing. vmrun takes
	 * no description and does not quiesce.
	 */
	void takeSnapshot(String vmxPath, String name, String description, boolean waitToFinish, boolean quiesce) throws VmException
	{
		run("snapshot", vmxPath, name);
	}

	void removeSnapshot(String vmxPath, String name) throws VmException
	{
		run("deleteSnapshot", vmxPath, name);
	}

	void powerOn(String vmxPath) throws VmException
	{
		run("start", vmxPath, "nogui");
	}

	void powerOff(String vmxPath) throws VmException
	{
		run("stop", vmxPath, "soft");
	}

	void registerVm(String vmxPath) throws VmException
	{
		run("register", vmxPath);
	}

	void unregisterVm(String vmxPath) throws VmException
	{
		run("unregister", vmxPath);
	}

	/**
	 * The .vmx paths of the running VMs, as "vmrun list" prints them after its count line.
	 */
	ArrayList<String> listRunningVms() throws VmException
	{
		ArrayList<String> vms = new ArrayList<String>();
		for (Iterator<String> it = run("list").getOutputLines().iterator(); it.hasNext();)
		{
			String line = it.next();
			if (!line.startsWith("Total running VMs"))
			{
				vms.add(line.trim());
			}
		}
		return vms;
	}
}
