package com.ixdaria.encryptedio;

import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.backup.Platform;
import com.ixdaria.afc.util.ProgressHandler;
import com.ixdaria.afc.util.StringUtil;
import lombok.SneakyThrows;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Executes vmrun commands on the local host.
 */
public class Vmrun implements VmHostConstants
{
	public static final String debugProperty = System.getProperty("com.ixdaria.afc.vmware.Vmrun.debug");

	/**
	 * Read once at class load. Debug is on when the inherited debug flag is set or the property
	 * equals "true" in any case.
	 */
	public static final boolean debugEnabled = debug || "true".equalsIgnoreCase(debugProperty);

	public static final boolean supported = Platform.isWindows || Platform.isLinux || Platform.isMac;

	/**
	 * The URL of the VM Server SDK service.
	 */
	private String sdkUrl;

	/**
	 * The username on the <code>host</code> machine.
	 */
	private String userName;

	 /**
	  * The password on the <code>host</code> machine
	  */
	private String password;
	
	/**
	 * The host port.
	 */
	private String port;

	/**
	 * The vmrun command.
	 */
	private String vmrunCommand;

	/**
	 * The location of the vmrun executable.
	 */
	private File vmrunDir;
	
	/*
	 * Host type
	 */
	private VmType hostType;

	/**
	 * Create a Vmrun object and locate the vmrun executable for the given host type.
	 *
	 * @param hostType
	 *            The VMware product on the host machine.
	 * @param port
	 *            The host port.
	 * @param userName
	 *            The username on the <code>host</code> machine.
	 * @param password
	 *            The password on the <code>host</code> machine.
	 */
	@SneakyThrows
	public Vmrun(VmType hostType, String port, String userName, String password)
	{
		if (!supported)
		{
			throw new VmStateException(Platform.osName + " not supported");
		}

		this.hostType = hostType;
		
		try
		{
			// The port is checked even for host types whose commands never use it. 0 through 65535
			// is accepted, and a non-number fails construction.
			int iPort = Integer.parseInt(port);
			if (iPort > 65535 || iPort < 0)
			{
				throw new VmFileException("iPort=" + iPort + " must be >0 and <=65535");
			}
		}
		catch (NumberFormatException e)
		{
			throw new VmFileException("sPort must be a valid integer.");
		}

		sdkUrl = "https://127.0.0.1:" + port + "/sdk";
		this.userName = userName;
		this.password = password;
		this.port = port;
		
		if (Platform.isWindows) 
		{
			String regKey = "";
			ProgressHandler ph = new ProgressHandler();
			// Server 1 and 2 share one key, as do both Workstation types. Any other type, Fusion
			// included, is refused on Windows.
			if (hostType == VmType.VM_SERVER1 ) {
				regKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\VMware, Inc.\\VMware Server\\InstallPath";
			} else if (hostType == VmType.VM_SERVER2) {
				regKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\VMware, Inc.\\VMware Server\\InstallPath";
			} else if (hostType == VmType.VM_WORKSTATION) {
				regKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\VMware, Inc.\\VMware Workstation\\InstallPath"; 
			} else if (hostType == VmType.VM_WORKSTATION8) {
				regKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\VMware, Inc.\\VMware Workstation\\InstallPath"; 
			} else if (hostType == VmType.VM_PLAYER) {
				regKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\VMware, Inc.\\VMware Player\\InstallPath"; 
			} else {
				throw new VmStateException(hostType.toString() + " not supported");
			}

			String folder = readInstallPath(ph, regKey);
			if (folder == null || "".equals(folder))
			{
				throw new VmFileException(hostType.toString() + " not found on this machine");
			}

			if (hostType == VmType.VM_PLAYER) 
			{
				// Player's own folder only proves that it is installed; vmrun is taken from the
				// VIX install path.
				folder = readInstallPath(ph, "HKEY_LOCAL_MACHINE\\SOFTWARE\\VMware, Inc.\\VMware VIX\\InstallPath");
				if (folder == null || "".equals(folder)) 
				{
					throw new VmFileException("Please install VMware VIX on this machine to backup " + hostType.toString());
				}
				vmrunDir = new File(folder);
			} 
			else 
			{
				if (hostType == VmType.VM_SERVER1) {
					// Server 1 expects VIX beside its install folder, so "C:\Program
					// Files\VMware\VMware Server" gives "C:\Program Files\VMware\VMware VIX".
					vmrunDir = new File(new File(folder).getParentFile(), "VMware VIX");
				} else {
					vmrunDir = new File(folder);
				}
				if (!new File(vmrunDir, "vmrun.exe").exists())
				{
					// If vmrun.exe is not in the first choice, the VIX registry path is tried
					// next. Failing that, a "VMware VIX" folder inside the install folder is
					// tried, and the error names the folders tried.
					String vixFolder = readInstallPath(ph, "HKEY_LOCAL_MACHINE\\SOFTWARE\\VMware, Inc.\\VMware VIX\\InstallPath");
					if (vixFolder == null)
					{
						// try seeking under the same directory
						vmrunDir = new File(new File(folder), "VMware VIX");
					} 
					else 
					{
						vmrunDir = new File(vixFolder);
					}
					if (!new File(vmrunDir, "vmrun.exe").exists())
					{
						String sError = "Unable to find vmrun.exe in '" + folder + "' or '" + vmrunDir.getPath() + "'";
						throw new VmFileException(sError);
					}
				}
			}

		} 
		else if (Platform.isLinux) 
		{
			if (hostType == VmType.VM_FUSION) {
				throw new VmStateException(hostType.toString() + " not supported");
			}
			// On Linux vmrun must be in /usr/bin; no other place is searched.
			String sLinuxPath = "/usr/bin";
			vmrunDir = new File(sLinuxPath);
			if (!new File(vmrunDir, "vmrun").exists()) {
				String sError = "Unable to find vmrun in '" + sLinuxPath + "'";
				throw new VmFileException(sError);
			}
 		} 
		else if (Platform.isMac) 
		{
			if (hostType != VmType.VM_FUSION)
			{
				throw new VmFileException(hostType.getAppVersionName() + " not supported on Mac OS X. Only VM_FUSION is supported");
			}
 			String sMacFusionPath = "/Library/Application Support/VMware Fusion";
 			String s64BitPath = "/Applications/VMware Fusion.app/Contents/Library";
			// Fusion's vmrun is looked for in these two fixed folders in this order; the error
			// names only the first.
			vmrunDir = new File(sMacFusionPath);
			if (!new File(vmrunDir, "vmrun").exists()) 
			{
				vmrunDir = new File(s64BitPath);
				if (!new File(vmrunDir, "vmrun").exists()) 
				{
					String sError = "Unable to find vmrun in '" + sMacFusionPath + "'";
					throw new VmFileException(sError);
				}
			}
		}

		// Off Windows the command is ./vmrun, relative to vmrunDir, which runCommandWithExitCode
		// passes to CommandRunner.execute as the directory.
		vmrunCommand = (Platform.isWindows ? "vmrun" : ("." + File.separator + "vmrun"));
	}

	/**
	 * Take a snapshot of the VM with vmrun.
	 *
	 * @param vmxPath
	 * @param snapshotName
	 * @return The Command response
	 * @throws VmHostException
	 */
	public CommandResult snapshot(String vmxPath, String snapshotName, String description) throws VmHostException
	{
		// All five argument forms are built up front and the host type picks the one that runs.
		// Every action below follows the same scheme.
		String actionName = "snapshot";
		String[] cmdRemote =
		{ vmrunCommand, actionName, vmxPath, snapshotName };
		String[] cmdRemoteT =
		{ vmrunCommand, "-T", hostType.getAppVersionName(), actionName, vmxPath, snapshotName };
		String[] cmdLocal =
		{ vmrunCommand, "-h", "127.0.0.1", "-P", port, "-u", userName, "-p", password, actionName, vmxPath, snapshotName };
		String[] cmdLocalT =
		{ vmrunCommand, "-T", hostType.getAppVersionName(), "-h", "127.0.0.1", "-P", port, "-u", userName, "-p", password, actionName, vmxPath, snapshotName };
		String[] cmdVm =
		{ vmrunCommand, "-T", hostType.getAppVersionName(), "-h", sdkUrl, "-u", userName, "-p", password, actionName, vmxPath, snapshotName };

		if (hostType == VmType.VM_SERVER1) 
		{
			// Use local (127.0.0.1) without -T first, retry with -T if unable to connect.
			try
			{
				return runCommand(cmdLocal, actionName);
			}
			catch (VmHostException t)
			{
				String err = t.getMessage();
	            if (err.indexOf("Unable to connect to host") > -1)
	            {
	            	// try again with -T option
	            	return runCommand(cmdLocalT, actionName);
	            }
	            else
	            {
	            	throw t;
	            }
			}
		}
		else if (hostType == VmType.VM_SERVER2 || hostType == VmType.VM_WORKSTATION8) 
		{
			// VM Server 2 and Workstation 8 use the SDK URL
			return runCommand(cmdVm, actionName);
		}
		else
		{
			// Other types try -T first and drop it only when vmrun reports "Invalid switch T"; any
			// other failure propagates.
			try
			{
				return runCommand(cmdRemoteT, actionName);
			} 
			catch (VmHostException t)
			{
				String err = t.getMessage();
				if (err.indexOf("Invalid switch T") > -1)
				{
					// try again without -T option
					return runCommand(cmdRemote, actionName);
				}
				else
				{
					throw t;
				}
			}
		}
	}

	/**
	 * Delete a snapshot of the VM with vmrun. Returns null if the snapshot does not exist.
	 *
	 * @param vmxPath
	 * @param snapshotName
	 * @return The Command response
	 * @throws VmHostException
	 */
	public CommandResult deleteSnapshot(String vmxPath, String snapshotName) throws VmHostException
	{
		String actionName = "deleteSnapshot";
		String[] cmdRemote =
		{ vmrunCommand, actionName, vmxPath, snapshotName };
		String[] cmdRemoteT =
		{ vmrunCommand, "-T", hostType.getAppVersionName(), actionName, vmxPath, snapshotName };
		String[] cmdLocal =
		{ vmrunCommand, "-h", "127.0.0.1", "-P", port, "-u", userName, "-p", password, actionName, vmxPath, snapshotName };
		String[] cmdLocalT =
		{ vmrunCommand, "-T", hostType.getAppVersionName(), "-h", "127.0.0.1", "-P", port, "-u", userName, "-p", password, actionName, vmxPath, snapshotName };
		String[] cmdVm =
		{ vmrunCommand, "-T", hostType.getAppVersionName(), "-h", sdkUrl, "-u", userName, "-p", password, actionName, vmxPath, snapshotName };
		
		try
		{
			if (hostType == VmType.VM_SERVER1) 
			{
				// Use local (127.0.0.1) without -T first, retry with -T if unable to connect.
				try
				{
					return runCommand(cmdLocal, actionName);
				}
				catch (VmHostException t)
				{
					String err = t.getMessage();
		            if (err.indexOf("Unable to connect to host") > -1)
		            {
		            	// try again with -T option
		            	return runCommand(cmdLocalT, actionName);
		            }
		            else
		            {
		            	throw t;
		            }
				}
			}
			else if (hostType == VmType.VM_SERVER2 || hostType == VmType.VM_WORKSTATION8) 
			{
				// VM Server 2 and Workstation 8 use the SDK URL
				return runCommand(cmdVm, actionName);
			}
			else
			{
				try
				{
					return runCommand(cmdRemoteT, actionName);
				} 
				catch (VmHostException t)
				{
					String err = t.getMessage();
					if (err.indexOf("Invalid switch T") > -1)
					{
						// try again without -T option
						return runCommand(cmdRemote, actionName);
					}
					else
					{
						throw t;
					}
				}
			}
		} 
		catch (VmHostException t)
		{
			// vmrun's output sits in the cause's message, because runCommandWithExitCode wraps the
			// exception built by createCommandException.
			String err = t.getCause().getMessage();

			// If it is not found, do nothing and do not raise an exception
			String[] notFundMessages =
			{ "does not exist" };
			for (int i = 0; i < notFundMessages.length; i++)
			{
				if (err.indexOf(notFundMessages[i]) > -1)
				{
					// A missing snapshot counts as deleted, so callers must accept a null result.
					return null;
				}
			}

			// Any other exception should be forwarded
			throw t;
		}
	}

	/**
	 * Stop VM using "hard" option.
	 * 
	 * @param vmxPath
	 * @return
	 * @throws VmHostException
	 */
	public CommandResult stop(String vmxPath) throws VmHostException
	{
		String actionName = "stop";
		String[] cmdRemote =
		{ vmrunCommand, actionName, vmxPath, "hard" };
		String[] cmdRemoteT =
		{ vmrunCommand, "-T", hostType.getAppVersionName(), actionName, vmxPath, "hard" };
		String[] cmdLocal =
		{ vmrunCommand, "-h", "127.0.0.1", "-P", port, "-u", userName, "-p", password, actionName, vmxPath, "hard" };
		String[] cmdLocalT =
		{ vmrunCommand, "-T", hostType.getAppVersionName(), "-h", "127.0.0.1", "-P", port, "-u", userName, "-p", password, actionName, vmxPath, "hard" };
		String[] cmdVm =
		{ vmrunCommand, "-T", hostType.getAppVersionName(), "-h", sdkUrl, "-u", userName, "-p", password, actionName, vmxPath, "hard" };
		
		if (hostType == VmType.VM_SERVER1) 
		{
			// Use local (127.0.0.1) without -T first, retry with -T if unable to connect.
			try
			{
				return runCommand(cmdLocal, actionName);
			}
			catch (VmHostException t)
			{
				String err = t.getMessage();
	            if (err.indexOf("Unable to connect to host") > -1)
	            {
	            	// try again with -T option
	            	return runCommand(cmdLocalT, actionName);
	            }
	            else
	            {
	            	throw t;
	            }
			}
		}
		else if (hostType == VmType.VM_SERVER2 || hostType == VmType.VM_WORKSTATION8) 
		{
			// VM Server 2 and Workstation 8 use the SDK URL
			return runCommand(cmdVm, actionName);
		}
		else
		{
			try
			{
				return runCommand(cmdRemoteT, actionName);
			} 
			catch (VmHostException t)
			{
				String err = t.getMessage();
				if (err.indexOf("Invalid switch T") > -1)
				{
					// try again without -T option
					return runCommand(cmdRemote, actionName);
				}
				else
				{
					throw t;
				}
			}
		}
	}
	
	/**
	 * Start VM using "nogui" option
	 * 
	 * @param vmxPath
	 * @return
	 * @throws VmHostException
	 */
	public CommandResult start(String vmxPath) throws VmHostException
	{
		String actionName = "start";
		String[] cmdRemote =
		{ vmrunCommand, actionName, vmxPath, "nogui" };
		String[] cmdRemoteT =
		{ vmrunCommand, "-T", hostType.getAppVersionName(), actionName, vmxPath, "nogui" };
		String[] cmdLocal =
		{ vmrunCommand, "-h", "127.0.0.1", "-P", port, "-u", userName, "-p", password, actionName, vmxPath, "nogui" };
		String[] cmdLocalT =
		{ vmrunCommand, "-T", hostType.getAppVersionName(), "-h", "127.0.0.1", "-P", port, "-u", userName, "-p", password, actionName, vmxPath, "nogui" };
		String[] cmdVm =
		{ vmrunCommand, "-T", hostType.getAppVersionName(), "-h", sdkUrl, "-u", userName, "-p", password, actionName, vmxPath, "nogui" };
		
		if (hostType == VmType.VM_SERVER1) 
		{
			// Use local (127.0.0.1) without -T first, retry with -T if unable to connect.
			try
			{
				return runCommand(cmdLocal, actionName);
			}
			catch (VmHostException t)
			{
				String err = t.getMessage();
	            if (err.indexOf("Unable to connect to host") > -1)
	            {
	            	// try again with -T option
	            	return runCommand(cmdLocalT, actionName);
	            }
	            else
	            {
	            	throw t;
	            }
			}
		}
		else if (hostType == VmType.VM_SERVER2 || hostType == VmType.VM_WORKSTATION8) 
		{
			// VM Server 2 and Workstation 8 use the SDK URL
			return runCommand(cmdVm, actionName);
		}
		else
		{
			try
			{
				return runCommand(cmdRemoteT, actionName);
			} 
			catch (VmHostException t)
			{
				String err = t.getMessage();
				if (err.indexOf("Invalid switch T") > -1)
				{
					// try again without -T option
					return runCommand(cmdRemote, actionName);
				}
				else
				{
					throw t;
				}
			}
		}
	}
	
	/**
	 * 
	 * @param vmxPath
	 * @return
	 * @throws VmHostException
	 */
	public CommandResult register(String vmxPath) throws VmHostException
	{
		String actionName = "register";
		String[] cmdRemote =
		{ vmrunCommand, actionName, vmxPath };
		String[] cmdRemoteT =
		{ vmrunCommand, "-T", hostType.getAppVersionName(), actionName, vmxPath };
		String[] cmdLocal =
		{ vmrunCommand, "-h", "127.0.0.1", "-P", port, "-u", userName, "-p", password, actionName, vmxPath };
		String[] cmdLocalT =
		{ vmrunCommand, "-T", hostType.getAppVersionName(), "-h", "127.0.0.1", "-P", port, "-u", userName, "-p", password, actionName, vmxPath };
		String[] cmdVm =
		{ vmrunCommand, "-T", hostType.getAppVersionName(), "-h", sdkUrl, "-u", userName, "-p", password, actionName, vmxPath };

		if (hostType == VmType.VM_SERVER1) 
		{
			// Use local (127.0.0.1) without -T first, retry with -T if unable to connect.
			try
			{
				return runCommand(cmdLocal, actionName);
			}
			catch (VmHostException t)
			{
				String err = t.getMessage();
	            if (err.indexOf("Unable to connect to host") > -1)
	            {
	            	// try again with -T option
	            	return runCommand(cmdLocalT, actionName);
	            }
	            else
	            {
	            	throw t;
	            }
			}
		}
		else if (hostType == VmType.VM_SERVER2 || hostType == VmType.VM_WORKSTATION8) 
		{
			// VM Server 2 and Workstation 8 use the SDK URL
			return runCommand(cmdVm, actionName);
		}
		else
		{
			try
			{
				return runCommand(cmdRemoteT, actionName);
			} 
			catch (VmHostException t)
			{
				String err = t.getMessage();
				if (err.indexOf("Invalid switch T") > -1)
				{
					// try again without -T option
					return runCommand(cmdRemote, actionName);
				}
				else
				{
					throw t;
				}
			}
		}
	}
	
	/**
	 * 
	 * @param vmxPath
	 * @return
	 * @throws VmHostException
	 */
	public CommandResult unregister(String vmxPath) throws VmHostException
	{
		String actionName = "unregister";
		String[] cmdRemote =
		{ vmrunCommand, actionName, vmxPath };
		String[] cmdRemoteT =
		{ vmrunCommand, "-T", hostType.getAppVersionName(), actionName, vmxPath };
		String[] cmdLocal =
		{ vmrunCommand, "-h", "127.0.0.1", "-P", port, "-u", userName, "-p", password, actionName, vmxPath };
		String[] cmdLocalT =
		{ vmrunCommand, "-T", hostType.getAppVersionName(), "-h", "127.0.0.1", "-P", port, "-u", userName, "-p", password, actionName, vmxPath };
		String[] cmdVm =
		{ vmrunCommand, "-T", hostType.getAppVersionName(), "-h", sdkUrl, "-u", userName, "-p", password, actionName, vmxPath };

		if (hostType == VmType.VM_SERVER1) 
		{
			// Use local (127.0.0.1) without -T first, retry with -T if unable to connect.
			try
			{
				return runCommand(cmdLocal, actionName);
			}
			catch (VmHostException t)
			{
				String err = t.getMessage();
	            if (err.indexOf("Unable to connect to host") > -1)
	            {
	            	// try again with -T option
	            	return runCommand(cmdLocalT, actionName);
	            }
	            else
	            {
	            	throw t;
	            }
			}
		}
		else if (hostType == VmType.VM_SERVER2 || hostType == VmType.VM_WORKSTATION8) 
		{
			// VM Server 2 and Workstation 8 use the SDK URL
			return runCommand(cmdVm, actionName);
		}
		else
		{
			try
			{
				return runCommand(cmdRemoteT, actionName);
			} 
			catch (VmHostException t)
			{
				String err = t.getMessage();
				if (err.indexOf("Invalid switch T") > -1)
				{
					// try again without -T option
					return runCommand(cmdRemote, actionName);
				}
				else
				{
					throw t;
				}
			}
		}
	}

	/**
	 * Returns a list of running Vms on the host. This information is retrieved using vmrun's <code>list</code> command.
	 *
	 * @return The ArrayList of running Vms
	 * @throws VmHostException
	 */
	@SneakyThrows
	public ArrayList listRunningVms()
	{
		String actionName = "list";
		String[] cmdRemote = { vmrunCommand, actionName };
		String[] cmdRemoteT = { vmrunCommand, "-T", hostType.getAppVersionName(), actionName };
		String[] cmdLocal = { vmrunCommand, "-h", "127.0.0.1", "-P", port, "-u", userName, "-p", password, actionName };
		String[] cmdLocalT =
		{ vmrunCommand, "-T", hostType.getAppVersionName(), "-h", "127.0.0.1", "-P", port, "-u", userName, "-p", password, actionName };
		String[] cmdVm = { vmrunCommand, "-T", hostType.getAppVersionName(), "-h", sdkUrl, "-u", userName, "-p", password, actionName };

		try
		{
			CommandResult output;
			if (hostType == VmType.VM_SERVER1) 
			{
				// Use local (127.0.0.1) without -T first, retry with -T if unable to connect.
				try
				{
					output = runCommand(cmdLocal, actionName);
				}
				catch (VmHostException t)
				{
					String err = t.getMessage();
		            if (err.indexOf("Unable to connect to host") > -1)
		            {
		            	// try again with -T option
		            	output = runCommand(cmdLocalT, actionName);
		            }
		            else
		            {
		            	throw t;
		            }
				}
			}
			else if (hostType == VmType.VM_SERVER2 || hostType == VmType.VM_WORKSTATION8) 
			{
				// VM Server 2 and Workstation 8 use the SDK URL
				output = runCommand(cmdVm, actionName);
			}
			else
			{
				try
				{
					output = runCommand(cmdRemoteT, actionName);
				} 
				catch (VmHostException t)
				{
					String err = t.getMessage();
					if (err.indexOf("Invalid switch T") > -1)
					{
						// try again without -T option
						output = runCommand(cmdRemote, actionName);
					}
					else
					{
						throw t;
					}
				}
			}

			ArrayList list = new ArrayList(64);
			int i = 0;
			Iterator it = output.getOutput().iterator();
			while (it.hasNext())
			{
				// the header line (number of running VMs) is filtered out by its prefix
				if (i != 0)
				{
					String deviceName = (String) it.next();
					if (!deviceName.startsWith("Total running VMs:"))
					{
						list.add(deviceName);
					}
				}
				i++;
			}

			return list;
		}
		catch (VmHostException t)
		{
			// Both runCommand failures and retries end here. @SneakyThrows lets this checked
			// exception leave although the method declares none.
			String sError = "[Vmrun.listRunningVMs] Failed to list running VMs on this host. Error=" + t.getMessage();
			VmHostException t2 = new VmHostException(sError);
			t2.initCause(t);
			throw t2;
		}

	}

	@SneakyThrows
	public String getVersion() {
		// "0" is returned for server types and when no version line appears in the output.
		String version = "0";
		String actionName = "version";
		// vmrun runs with no action and any exit code is accepted; only the output is read.
		String[] cmd = { vmrunCommand };
		if (hostType.isDesktop())
		{
			// Only execute this for desktop versions because unable to find a command which will return the product version for server
			CommandResult output = runCommandWithExitCode(cmd, actionName, true);
			String sVerPrefix = "vmrun version ";
			String sBuildPrefix = " build-";
			
			Iterator it = output.getOutput().iterator();
			while (it.hasNext())
			{
				String str = (String) it.next();
				if (str.startsWith(sVerPrefix))
				{
					// "vmrun version 17.0.0 build-123" yields "17.0.0". A line without " build-"
					// keeps everything after the prefix.
					version = StringUtil.substringAfter(str, sVerPrefix);
					int iBuildIdx = version.indexOf(sBuildPrefix);
					if (iBuildIdx != -1) 
					{
						version = version.substring(0, iBuildIdx);
					}
					break;
				}
			}
		}
		return version;
	}

	/**
	 * Runs the command and fails on a non-zero exit code.
	 *
	 * @param args
	 * @param commandName
	 * @return
	 */
	private CommandResult runCommand(String[] args, String commandName) throws VmHostException
	{
		return runCommandWithExitCode(args, commandName, false);
	}

	/**
	 * Runs the command; a non-zero exit code fails unless bAcceptAnyExitCode is set.
	 *
	 * @param args
	 * @param commandName
	 * @return
	 */
	private CommandResult runCommandWithExitCode(String[] args, String commandName, boolean bAcceptAnyExitCode) throws VmHostException
	{
		if (debugEnabled)
		{
			String sCmdLine = "";
			// the argument following "-p" is a password and is not logged
			boolean bMask = false;
			for (String arg : args)
			{
				sCmdLine += ((bMask ? "****" : arg) + " ");
				// bMask is set after the argument is appended, so only the value following "-p" is
				// hidden: "-p x list" logs "-p **** list".
				bMask = "-p".equals(arg);
			}
			System.out.println(DateFormatter.getTimestamp() + "[Vmrun.executeCmd] sCommandName='" + commandName + "' sCmdLine='" + sCmdLine + "' bIgnoreExitCode=" + bAcceptAnyExitCode);
		}

		CommandResult output;
		try
		{
			output = CommandRunner.execute(args, null, vmrunDir);

			if (!bAcceptAnyExitCode && output.getExitCode() != 0)
			{
				throw Vmrun.createCommandException(output);
			}

			return output;
		}
		catch (Throwable e)
		{
			// Every Throwable is rewrapped here, including the exception thrown just above. Its
			// text stays in this message after "Error=", so callers' substring checks on
			// getMessage() still find vmrun's output.
			String msg = "[Vmrun.executeCmd] Unexpected LineCommand exception while executing '" + commandName + "'. Error=" + e.getMessage();
			throw new VmHostException(msg, e);
		}

	}

	/**
	 * Creates an Exception for the failed command.
	 *
	 * @param cmdRs
	 */
	public static VmHostException createCommandException(CommandResult cmdRs)
	{
		String sMsg = "";
		// Each output line is followed by one space: lines "Error:" and "no file" give "Error: no
		// file ". Empty output gives "".
		Iterator it = cmdRs.getOutput().iterator();
		while (it.hasNext())
		{
			sMsg += (it.next().toString() + " ");
		}

		if (debugEnabled)
		{
			System.out.println(DateFormatter.getTimestamp() + "[Vmrun.getCommandException] sMsg=" + sMsg);
		}

		return new VmHostException(sMsg);
	}

	/**
	 * Return VMware install location, null or empty if not found.
	 *
	 * @param ph
	 * @param key
	 * @return
	 */
	private static String readInstallPath(ProgressHandler ph, String key)
	{
		// try 32 bit
		String folder = ph.getRegistryValue(key, 0, 1);
		// The 512 lookup runs only on 64-bit platforms. Elsewhere an empty first result is
		// returned as it is, so callers must test for both null and empty.
		if ((folder == null || "".equals(folder)) && Platform.is64Bit)
		{
			// if 32 bit install failed and this is 64bit machine then try 64 bit registry
			folder = ph.getRegistryValue(key, 512, 1);
			if (folder == null || "".equals(folder))
			{
				return null;
			}
		}
		return folder;
	}
}
