/*
 * Base host for local hypervisors driven through vmrun. initInstance creates the vmrun client and
 * a host description: from vmrun's version for VM_FUSION, and from the Windows registry or a
 * "vmware -v" run for VM_WORKSTATION. For VM_FUSION, loadRegisteredVMs reads the favorites list
 * with the defaults command, as another user through sudo when credentials are given. Other types
 * defer to the base class's local scan. Snapshot calls go to vmrun, and one VM_FUSION error is
 * turned into a VmBusyException.
 */
package com.ixdaria.vmhost;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.GuestVmListener;
import com.ixdaria.afc.util.LogHelper;
import com.ixdaria.afc.util.WindowsRegistry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

class VmHostWorkstationFusion extends VmHostBase
{
	/**
	 * The pattern must match the whole message, because matches() is used, and ".*" does not cross
	 * line breaks, so the phrases must sit on one line.
	 */
	private static final Pattern fusionErrorPattern = Pattern.compile(".*VM is powered off.*VMware Fusion.*exit Fusion.*");

	VmHostWorkstationFusion(String sHost, String sUser, String sPwd, String sPort, String sFilePath, BackupSetEvent event, HostType t)
	{
		super(sHost, sUser, sPwd, sPort, sFilePath, event, t);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void initInstance()
	{
		if (debugMode)
			System.out.println(LogHelper.getLinePrefix() + "[VMHostWksFus.initInstance]");

		// Created first, so the vmrun client exists even when a later step or a subclass's server
		// login fails.
		vmrunClient = new VmrunClient(hostType, port, user, password);

		if (hostType == HostType.VM_FUSION)
		{
			hostDescription = hostType.toString() + " " + vmrunClient.getVersion();
		}
		else if (hostType == HostType.VM_WORKSTATION)
		{
			if (ConfigFlags.isWindows)
			{
				WindowsRegistry registry = new WindowsRegistry();

				// The value is read with two different option arguments; the first non-empty
				// result wins, and otherwise the type name is used.
				hostDescription = registry.getRegistryValue("HKEY_LOCAL_MACHINE\\SOFTWARE\\VMware, Inc.\\VMware Workstation\\ProductVersion", 0, 1);
				if (hostDescription != null && !"".equals(hostDescription))
				{
					hostDescription = hostType.getProductName() + " " + hostDescription;
					return;
				}

				hostDescription = registry.getRegistryValue("HKEY_LOCAL_MACHINE\\SOFTWARE\\VMware, Inc.\\VMware Workstation\\ProductVersion", 512, 1);
				if (hostDescription != null && !"".equals(hostDescription))
				{
					hostDescription = hostType.getProductName() + " " + hostDescription;
					return;
				}

				hostDescription = hostType.toString();
			}
			else
			if (ConfigFlags.isLinux)
			{
				try
				{
					// Any failure falls back to the type name; on other operating systems
					// hostDescription is left unchanged.
					hostDescription = checkWorkstationVersion(new String[] {"vmware", "-v"}, "/usr/bin");
				}
				catch (Exception ex)
				{
					hostDescription = hostType.toString();
				}
			}
		}
	}

	@Override
	@SneakyThrows
	protected void loadRegisteredVMs(String sFusionUser, String sFusionPwd, GuestVmListener event)
	{
		if (debugMode)
			System.out.println(LogHelper.getLinePrefix() + "[VMHostWksFus.initInstance] sFusionUser=" + sFusionUser + " sFusionPwd=xxx");

		if (hostType == HostType.VM_FUSION)
		{
			boolean userAuth = true;
			// sudo is used only when both user and password are non-empty; otherwise the current
			// user's preferences are read.
			if (sFusionUser == null || "".equals(sFusionUser) || sFusionPwd == null || "".equals(sFusionPwd))
				userAuth = false;

			String sGuestVmxPath;
			GuestVm gvm;
			Collection<String> col;
			Iterator<String> iter;
			ProcessResult result;
			Path pwdFile = null;
			try
			{
				if (userAuth)
				{
					// sudo reads the password on standard input from an owner-only temporary file.
					String sUsername = quoteShellArg(sFusionUser);
					pwdFile = Files.createTempFile("vmfus", null);
					// The trailing newline ends the line that sudo -S reads.
					Files.write(pwdFile, (sFusionPwd + "\n").getBytes(StandardCharsets.UTF_8));
					// The user name and file path are single-quoted, and -p '' suppresses the
					// prompt. The pipeline keeps lines containing "path" and strips the leading
					// 'path = "' and the trailing '";'. A line '    path = "/Users/a/VMs/b";'
					// becomes '/Users/a/VMs/b'.
					result =
						ProcessRunner.run(new String[] {"/bin/sh", "-c", "< " + quoteShellArg(pwdFile.toString()) + " /usr/bin/sudo -S -p '' -u " + sUsername + " defaults read com.vmware.fusion VMFavoritesListDefaults2 | grep \"path\" | sed \"s/^[ \\t]*path = \\\"//g\" | sed \"s/\\\";[ ]*$//\""}, null, null);
				}
				else
				{
					result =
						ProcessRunner.run(new String[] {"/bin/sh", "-c", "defaults read com.vmware.fusion VMFavoritesListDefaults2 | grep \"path\" | sed \"s/^[ \\t]*path = \\\"//g\" | sed \"s/\\\";[ ]*$//\""}, null, null);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				String sException = "";
				if (userAuth)
					sException = "[VMHostWksFus.loadRegisteredVMs] Failed to list VM from the " + sFusionUser + "'s profile.";
				else
					sException = "[VMHostWksFus.loadRegisteredVMs] Failed to list VM from your profile.";

				sException += "Please check if the password provided is correct.";
				VmException errorToThrow = new VmException(sException);
				errorToThrow.initCause(e);

				throw errorToThrow;
			}
			finally
			{
				// The password file is removed whether the command succeeds or throws.
				if (pwdFile != null)
					Files.deleteIfExists(pwdFile);
			}

			// A non-zero exit is turned into an exception built from the whole result.
			if (result.getExitCode() != 0)
				throw VmrunClient.createException(result);

			col = result.getOutputLines();
			iter = col.iterator();
			while (iter.hasNext())
			{
				String string = iter.next();
				// A line may name a .vmx file or a directory; findVmxPath resolves it to a .vmx
				// path or to "".
				String sPath = findVmxPath(string);

				// A resolved path ends in ".vmx" and returns itself, while "" gives "" (not a
				// directory), so unresolved lines are skipped.
				if ("".equals(findVmxPath(sPath)))
					continue;

				sGuestVmxPath = sPath;
				if (debugMode)
					System.out.println(LogHelper.getLinePrefix() + "[VMHostWksFus.loadRegisteredVMs] sGuestVmxPath=" + sGuestVmxPath);

				if (isValidVmxPath(sGuestVmxPath))
				{
					gvm = new WorkstationVm(sGuestVmxPath, this, event);
					guestVms.add(gvm);
				}
			}
		}
		else
			super.loadLocalVMs(event);
	}

	@Override
	public void takeSnapshot(GuestVm gvm, String snapshotName, String sDescription, boolean waitToFinish, boolean quiesce) throws VmException
	{
		String sGuestVmxPath;

		if (debugMode)
			System.out.println(LogHelper.getLinePrefix() + "[VMHostWksFus.takeSnapshot]" + " gvm=" + (gvm == null ? "null" : gvm.getVmxPath()) + " snapshotName=" + snapshotName + " description=" + sDescription);

		try
		{
			sGuestVmxPath = gvm.getVmxPath();
			vmrunClient.takeSnapshot(sGuestVmxPath, snapshotName, sDescription, waitToFinish, quiesce);
		}
		catch (VmException e)
		{
			String sMessage = e.getMessage();
			// Only a VM_FUSION error whose message matches the pattern becomes VmBusyException;
			// every other error is rethrown unchanged.
			if (hostType == HostType.VM_FUSION && fusionErrorPattern.matcher(sMessage).matches())
				throw new VmBusyException("This operation cannot be done while the VM is powered off and in use by VMware Fusion. Please exit Fusion and try again.");
			else
				throw e;
		}
	}

	@Override
	public void removeSnapshot(GuestVm gvm, String snapshotName) throws VmException
	{
		String sGuestVmxPath;

		if (debugMode)
			System.out.println(LogHelper.getLinePrefix() + "[VMHostWksFus.removeSnapshot]" + " gvm=" + (gvm == null ? "null" : gvm.getVmxPath()) + " snapshotName=" + snapshotName);

		try
		{
			sGuestVmxPath = gvm.getVmxPath();
			vmrunClient.removeSnapshot(sGuestVmxPath, snapshotName);
		}
		catch (VmException e)
		{
			String sMessage = e.getMessage();
			if (hostType == HostType.VM_FUSION && fusionErrorPattern.matcher(sMessage).matches())
				throw new VmBusyException("This operation cannot be done while the VM is powered off and in use by VMware Fusion. Please exit Fusion and try again.");
			else
				throw e;
		}
	}

	/**
	 * Depth-first search: returns the path itself if it ends in ".vmx", otherwise the first .vmx
	 * found in its directory tree in listFiles order, or "" if there is none. "/VMs/a" containing
	 * "a.vmx" gives "/VMs/a/a.vmx".
	 */
	private String findVmxPath(String path)
	{
		if (path.endsWith(".vmx"))
			return path;

		File file = new File(path);
		String sPath;
		File files[];
		if (file.isDirectory())
		{
			files = file.listFiles();
			for (int i = 0; files != null && i < files.length; i++)
			{
				sPath = findVmxPath(files[i].getAbsolutePath());
				if (!"".equals(sPath))
					return sPath;
			}
		}

		return "";
	}

	// Wraps a value in single quotes so that /bin/sh takes it literally
	private static String quoteShellArg(String s)
	{
		// Each embedded quote becomes '\'' (close, escaped quote, reopen), so it's becomes
		// 'it'\''s'.
		return "'" + s.replace("'", "'\\''") + "'";
	}
}
