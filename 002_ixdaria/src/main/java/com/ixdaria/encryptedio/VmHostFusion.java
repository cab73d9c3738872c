/*
 * Represents a local VMware desktop host (Fusion or Workstation) and drives it through a Vmrun
 * helper. detectVersion builds the Vmrun, which locates the vmrun executable, and sets a display
 * version string. initialize lists the host's registered VMs: Fusion reads the favorites list from
 * the user's preferences, and the other types defer to the parent class. Snapshot calls pass each
 * VM's .vmx path to vmrun. They map Fusion's "powered off but in use" failure to a clearer
 * VmDiskException.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.backup.Platform;
import com.ixdaria.afc.util.ProgressHandler;
import com.ixdaria.afc.util.DateFormatter;
import lombok.SneakyThrows;

import java.io.File;
import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * Represents the local host for VMware workstation on Windows or VMware Fusion on Mac OS X, which are desktop machine. It uses
 * vmrun.exe to send commands directly to workstation on that machine
 */
class VmHostFusion extends PlayerHost
{
	/**
	 * matches() requires the whole exception message to fit, with the three phrases in this order.
	 */
	private static final Pattern POWERED_OFF_PATTERN = Pattern.compile(".*VM is powered off.*VMware Fusion.*exit Fusion.*");

	VmHostFusion(String sHostAddr, String sUsername, String sPwd, String sPortNum, String sSslPort, BackupSetEvent bsEvent, VmType hostType)
	{
		super(sHostAddr, sUsername, sPwd, sPortNum, sSslPort, bsEvent, hostType);
	}

	@Override
	protected void detectVersion()
	{
		// The Vmrun constructor checks that the port is in 0–65535 and finds the vmrun folder,
		// throwing if either fails; in that case version stays unset.
		vmrun = new Vmrun(vmType, port, user, password); // this will detect the installation folder

		if (vmType == VmType.VM_FUSION)
		{
			// We need to access version of the host machine, not the guest machine
			version = vmType.toString() + " " + vmrun.getVersion();
		}
		else if (vmType == VmType.VM_WORKSTATION)
		{
			if (Platform.isWindows)
			{
				ProgressHandler ph = new ProgressHandler();
				// If this lookup is empty, a second lookup with a different flag value is tried
				// before falling back.
				version = ph.getRegistryValue("HKEY_LOCAL_MACHINE\\SOFTWARE\\VMware, Inc.\\VMware Workstation\\ProductVersion", 0, 1);
				if (version != null && !"".equals(version))
				{
					version = vmType.getDisplayName() + " " + version;
				}
				else
				{
					version = ph.getRegistryValue("HKEY_LOCAL_MACHINE\\SOFTWARE\\VMware, Inc.\\VMware Workstation\\ProductVersion", 512, 1);
					if (version != null && !"".equals(version))
					{
						version = vmType.getDisplayName() + " " + version;
					}
					else
					{
						// With no registry version, version falls back to the bare type name, so
						// it is never null or empty on Windows.
						version = vmType.toString();
					}
				}
			}
			else if (Platform.isLinux)
			{

				try
				{

					String[] sCmd = { "vmware", "-v" };
					// Any failure running "vmware -v" leaves version as the bare type name.
					version = findVersionLine(sCmd, "/usr/bin");
				}
				catch (Exception e)
				{
					version = vmType.toString();
				}
			}
		}
	}

	@Override
	@SneakyThrows
	protected void initialize(String userName, String pwd)
	{
		if (vmType != VmType.VM_FUSION)
		{
			super.loadRegisteredVms();
			return;
		}

		boolean bSUDO;
		// Sudo is used only when both the user name and the password are non-empty.
		if (userName != null && !"".equals(userName) && pwd != null && !"".equals(pwd))
		{
			bSUDO = true;
		}
		else
		{
			bSUDO = false;
		}
		CommandResult cmdRs = null;
		try
		{
			if (bSUDO)
			{
				// shellQuote wraps the value in single quotes, so a'b becomes 'a'\''b' and the
				// shell cannot split or expand it.
				String sUserName = shellQuote(userName);
				String sPwd = shellQuote(pwd);
				// The password goes to sudo on stdin (-S) with an empty prompt (-p ''). grep and
				// sed then reduce each favorites entry to the bare path between "path = \"" and
				// the closing "\";".
				cmdRs = CommandRunner.execute(new String[] { "/bin/sh", "-c",
						"printf '%s\\n' " + sPwd + " | /usr/bin/sudo -S -p '' -u " + sUserName + " defaults read com.vmware.fusion VMFavoritesListDefaults2 | grep \"path\" | sed \"s/^[ \\t]*path = \\\"//g\" | sed \"s/\\\";[ ]*$//\"" }, null, null);
			}
			else
			{
				cmdRs = CommandRunner.execute(
						new String[] { "/bin/sh", "-c", "defaults read com.vmware.fusion VMFavoritesListDefaults2 | grep \"path\" | sed \"s/^[ \\t]*path = \\\"//g\" | sed \"s/\\\";[ ]*$//\"" }, null,
						null);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			String sError = "[VMHostWksFus.loadRegisteredVMs] Failed to list VM from your profile.";
			if (bSUDO)
			{
				sError = "[VMHostWksFus.loadRegisteredVMs] Failed to list VM from the " + userName + "'s profile.";
			}

			sError += "Please check if the password provided is correct.";

			VmHostException t = new VmHostException(sError);
			t.initCause(e);
			throw t;
		}
		// A non-zero exit becomes a VmHostException whose message is the command's output lines
		// joined by spaces.
		if (cmdRs.getExitCode() != 0)
		{
			throw Vmrun.createCommandException(cmdRs);
		}

		Iterator it = cmdRs.getOutput().iterator();
		while (it.hasNext())
		{
			String sGuestPath = (String) it.next();
			// A favorites entry may be a folder, such as a .vmwarevm bundle; this resolves it to a
			// .vmx file inside, or to "" if there is none.
			sGuestPath = findVmxPath(sGuestPath);
			if ("".equals(findVmxPath(sGuestPath)))
			{
				continue;
			}
			if (debug)
			{
				String sDebug = DateFormatter.getTimestamp() + "[VMHostWksFus.loadRegisteredVMs] sGuestVmxPath=" + sGuestPath;
				System.out.println(sDebug);
			}
			// Paths that fileExists rejects are skipped silently rather than failing the whole
			// listing.
			if (!fileExists(sGuestPath))
			{
				continue;
			}
			GuestVmLocal vm = new GuestVmLocal(sGuestPath, this);
			vms.add(vm);
		}

	}

	@Override
	public void takeSnapshot(GuestVm vm, String name, String desc) throws VmHostException
	{
		try
		{
			String sVmxPath = vm.getVmxPath();
			vmrun.snapshot(sVmxPath, name, desc);
		}
		catch (VmHostException t)
		{
			String err = t.getMessage();
			if (vmType == VmType.VM_FUSION && POWERED_OFF_PATTERN.matcher(err).matches())
			{
				// Only Fusion hosts get this translation; every other error is rethrown unchanged.
				throw new VmDiskException("This operation cannot be done while the VM is powered off and in use by VMware Fusion. Please exit Fusion and try again.");
			}
			else
			{
				throw t;
			}
		}
	}

	@Override
	public void removeSnapshot(GuestVm vm, String name) throws VmHostException
	{
		try
		{
			String sVmxPath = vm.getVmxPath();
			vmrun.deleteSnapshot(sVmxPath, name);
		}
		catch (VmHostException t)
		{
			String err = t.getMessage();
			if (vmType == VmType.VM_FUSION && POWERED_OFF_PATTERN.matcher(err).matches())
			{
				throw new VmDiskException("This operation cannot be done while the VM is powered off and in use by VMware Fusion. Please exit Fusion and try again.");
			}
			else
			{
				throw t;
			}
		}
	}

	/**
	 * Find .vmx file recursively
	 *
	 * @param sGuestPath
	 * @return ".vmx" file path or "" if not found
	 */
	private String findVmxPath(String sGuestPath)
	{
		// A path ending in .vmx is returned as is, without checking the disk.
		if (sGuestPath.endsWith(".vmx"))
		{
			return sGuestPath;
		}

		File f = new File(sGuestPath);
		if (f.isDirectory())
		{
			// listFiles can return null on an I/O error; the loop condition then skips the
			// directory. The search is depth-first, and the first match in listing order wins.
			File[] list = f.listFiles();
			for (int i = 0; list != null && i < list.length; i++)
			{
				String sVmxPath = findVmxPath(list[i].getAbsolutePath());
				if ("".equals(sVmxPath))
				{
					continue;
				}
				return sVmxPath;
			}
		}
		return "";
	}

	/**
	 * Quotes a value so that the shell passes it as one literal word.
	 */
	private static String shellQuote(String s)
	{
		return "'" + s.replace("'", "'\\''") + "'";
	}
}
