/*
 * Serves a VM host whose files are on the local machine, so toLocalPath and toRemotePath return
 * their argument unchanged and every file method works directly on the given path. createHost
 * calls detectVersion, setUp and initialize in that order. detectVersion must run first because it
 * creates the vmrun helper that isRegistered, registerVm and unregisterVm use. initialize reads
 * the product's inventory, favorites, preferences and recent-files lists from the user's config
 * directory, keeps existing .vmx paths in a sorted set and adds one GuestVmLocal per path to the
 * inherited vms list. Snapshot requests are refused with VmHostException.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.ProgressHandler;
import com.ixdaria.afc.util.StringUtil;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import lombok.SneakyThrows;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PlayerHost extends VmHost
{
	/**
	 * Created by detectVersion and null until then, so the methods that call it depend on
	 * createHost having run detectVersion first.
	 */
	protected Vmrun vmrun;

	PlayerHost(String host, String user, String password, String port, String sshPort, BackupSetEvent backupSetEvent, VmType vmType)
	{
		super(host, user, password, port, sshPort, backupSetEvent, vmType);
	}

	/**
	 * Detects the product version from the registry on Windows or from the command line on Linux.
	 */
	@Override
	@SneakyThrows
	protected void detectVersion()
	{
		// Built before any OS branch, so vmrun exists even when the version lookup below finds
		// nothing or falls back.
		vmrun = new Vmrun(vmType, port, user, password);

		if (AppConfig2.isWindows)
		{
			ProgressHandler ph = new ProgressHandler();
			if (vmType == VmType.VM_PLAYER)
			{
				// Reads ProductVersion from the registry. When the first lookup gives null or an
				// empty string, the same key is read again with 512 as the second argument.
				version = ph.getRegistryValue("HKEY_LOCAL_MACHINE\\SOFTWARE\\VMware, Inc.\\VMware Player\\ProductVersion", 0, 1);
				if (version == null || "".equals(version))
					version = ph.getRegistryValue("HKEY_LOCAL_MACHINE\\SOFTWARE\\VMware, Inc.\\VMware Player\\ProductVersion", 512, 1);
				if (version != null && ! "".equals(version))
				{
					// Special handling for Player 4.x
					if (version.startsWith("4") && compareVersions(vmrun.getVersion(), "1.11") < 0)
						throw new VmHostException("Please update VMware VIX to 1.11 or later");

					// The result is the display name, a space and the registry value. When neither
					// lookup found a value, the type's toString name is used instead.
					version = vmType.getDisplayName() + " " + version;
				}
				else
					version = vmType.toString();
			}
			else if (vmType == VmType.VM_SERVER1)
				version = vmType.getDisplayName() + " " + vmrun.getVersion();
		}
		else if (AppConfig2.isLinux)
		{
			try
			{
				if (vmType == VmType.VM_PLAYER)
				{
					// findVersionLine runs vmplayer -v in /usr/bin and returns the first output
					// line that starts with VMware, or an empty string if no line does.
					version = findVersionLine(new String[] { "vmplayer", "-v" }, "/usr/bin");

					// Special handling
					if (version.startsWith("4") && compareVersions(vmrun.getVersion(), "1.11") < 0)
						throw new VmHostException("Please update VMware VIX to 1.11 or later");
				}
				else if (vmType == VmType.VM_SERVER1)
					version = findVersionLine(new String[] { "vmware", "-v" }, "/usr/bin");
			}
			catch (Exception ex)
			{
				// Any exception from the block above ends here, whether it came from running the
				// command or was thrown inside it. The version then becomes the type's plain name.
				version = vmType.toString();
			}
		}
	}

	@Override
	protected void setUp()
	{
	}

	/**
	 * Parses the team file, then each file it lists, and returns the VMX paths found in them.
	 */
	private ArrayList parseTeamFile(String teamFile1) throws IOException, ParserConfigurationException, SAXException
	{
		ArrayList myTeamFiles = new ArrayList();
		ArrayList newList = new ArrayList();
		// Works in two passes. InventoryListParser fills myTeamFiles with the file paths listed in
		// the team file. Each listed file is then parsed with a VmxPathParser, which gets that
		// file's parent directory and appends paths into newList.
		InventoryListParser myInventoryParser = new InventoryListParser(this, myTeamFiles);
		InputSource mySource = new InputSource(new FileReader(new File(teamFile1)));
		try
		{
			SAXParser myParser = newParser();
			myParser.parse(mySource, myInventoryParser);
		}
		finally
		{
			// Closes the reader behind the InputSource even when parsing throws. The reader is
			// opened before the try, so a missing file throws before there is anything to close.
			mySource.getCharacterStream().close();
		}
		Iterator iTeamFiles = myTeamFiles.iterator();
		while (iTeamFiles.hasNext())
		{
			String teamFile = (String) iTeamFiles.next();
			// mySource is reused for each listed file, and each gets its own reader that is closed
			// in the finally below.
			mySource = new InputSource(new FileReader(new File(teamFile)));
			try
			{
				SAXParser myParser = newParser();
				myParser.parse(mySource, new VmxPathParser(this, FileOps.getParentPath(teamFile), newList));
			}
			finally
			{
				mySource.getCharacterStream().close();
			}
		}
		// An exception from any listed file aborts the whole call, and paths collected so far are
		// lost to the caller.
		return newList;
	}

	/**
	 * Creates a SAX parser that does not load external entities or DTDs.
	 */
	private static SAXParser newParser() throws ParserConfigurationException, SAXException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// With these three features off, the parser does not fetch external general or parameter
		// entities or an external DTD named in the file. setFeature throws if the parser
		// implementation does not recognise a feature name.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return factory.newSAXParser();
	}

	/**
	 * Gathers .vmx paths from up to four config files and turns each into a GuestVmLocal in vms.
	 * Favorites are read only when no inventory map was loaded, while preferences and the
	 * recent-files list are always added on top. Each candidate must exist on disk, and the
	 * TreeSet drops duplicates. An IOException or InterruptedException is rethrown as
	 * VmHostException naming the favorites and preferences paths.
	 */
	@SneakyThrows
	protected void loadRegisteredVms()
	{
		if (debug)
			System.out.println(DateFormatter.getTimestamp() + "[VMHostPlySvr1.loadRegisteredVMs] Start");
		// Sorted set of paths; its order becomes the order in which VMs are appended to vms.
		TreeSet VMsPaths = new TreeSet();
		File fFavPath = null;
		File fInventoryPath = null;
		File fUserPrefPath = null;
		File fRecentList = null;

		try
		{
			// Load the VM lists from the VMware config files.
			// If any of them does not exist, its map remains null.
			Map mpFav = null;
			Map mpUserPref = null;
			Map mpInventories = null;
			Map mpRecentList = null;

			if (AppConfig2.isWindows) // Windows
			{
				ProgressHandler ph = new ProgressHandler();
				// The base folder comes from getSHfolderPath, and its VMWare subfolder holds all
				// three files read on Windows. No recent-files list is used there, so fRecentList
				// stays null.
				String sHfolderPath = ph.getSHfolderPath((short) 26);
				File fVmwareAppDataDirectory = new File(new File(sHfolderPath), "VMWare");
				fFavPath = new File(fVmwareAppDataDirectory, "favorites.vmls");
				fInventoryPath = new File(fVmwareAppDataDirectory, "inventory.vmls");
				fUserPrefPath = new File(fVmwareAppDataDirectory, "preferences.ini");
			}
			else if (AppConfig2.isLinux)
			{
				String userDir = AppConfig2.userHome;
				// When running as root for another user, use that user's home directory
				if (AppConfig2.userName.equals("root") && !AppConfig2.userName.equals(user))
				{
					// Runs pwd in a login shell as that user through su and takes the first output
					// line as the home directory. It is used only if that directory exists;
					// otherwise the current home directory stays.
					Iterator iter = CommandRunner.execute(new String[] { "/bin/su", "-l", "-c", "/bin/pwd", "--", user }, null, null).getOutput().iterator();
					if (iter.hasNext())
					{
						String tempUserDir = (String) iter.next();
						if (new File(tempUserDir).exists())
							userDir = tempUserDir;
					}
				}
				File fUserDir = new File(userDir);
				File fVmwareAppDataDirectory = new File(fUserDir, ".vmware");
				fFavPath = new File(fVmwareAppDataDirectory, "favorites.vmls");
				fInventoryPath = new File(fVmwareAppDataDirectory, "inventory.vmls");
				fUserPrefPath = new File(fVmwareAppDataDirectory, "preferences");
				fRecentList = new File(fUserDir, ".recently-used.xbel");
			}
			else
			{
				throw new VmStateException(
						AppConfig2.osName + " not supported");
			}

			if (debug)
			{
				System.out.println(DateFormatter.getTimestamp() + "[VMHostPlySvr1.listRegisteredVm] fFavPath=" + fFavPath.getPath());
				System.out.println(DateFormatter.getTimestamp() + "[VMHostPlySvr1.listRegisteredVm] fUserPrefPath=" + fUserPrefPath.getPath());
				System.out.println(DateFormatter.getTimestamp() + "[VMHostPlySvr1.listRegisteredVm] fInventoryPath=" + fInventoryPath.getPath());
				if (fRecentList != null)
					System.out.println(DateFormatter.getTimestamp() + "[VMHostPlySvr1.listRegisteredVm] fRecentList=" + fRecentList.getPath());
			}

			if (fInventoryPath.exists())
			{
				// The inventory is read only when vmType is VM_WORKSTATION. Favorites below are
				// also read for VM_SERVER1.
				if (vmType == VmType.VM_WORKSTATION)
				{
					mpInventories = GuestVm.loadConfigMap(this, fInventoryPath.getPath());
				}
			}
			else if (debug)
			{
				System.out.println(DateFormatter.getTimestamp() + "[VMHostPlySvr1.loadRegisteredVMs] sFavPath=" + fFavPath.getPath() + " does not exist");
			}
			if (fFavPath.exists())
			{
				if ((vmType == VmType.VM_SERVER1) || (vmType == VmType.VM_WORKSTATION))
				{
					mpFav = GuestVm.loadConfigMap(this, fFavPath.getPath());
				}
			}
			else if (debug)
			{
				System.out.println(DateFormatter.getTimestamp() + "[VMHostPlySvr1.loadRegisteredVMs] sFavPath=" + fFavPath.getPath() + " does not exist");
			}
			if (fUserPrefPath.exists())
			{
				mpUserPref = GuestVm.loadConfigMap(this, fUserPrefPath.getPath());
			}
			else if (debug)
			{
				System.out.println(DateFormatter.getTimestamp() + "[VMHostPlySvr1.loadRegisteredVMs] sUserPrefPath=" + fUserPrefPath.getPath() + " does not exist");
			}
			// fRecentList is null on Windows, so the null check limits this branch to Linux.
			if (fRecentList != null && fRecentList.exists())
			{
				// Only the keys of this map are used below, each as a file path.
				mpRecentList = GuestVm.loadBookmarkMap(this, fRecentList.getPath());
			}
			else if (debug)
			{
				System.out.println(DateFormatter.getTimestamp() + "[VMHostPlySvr1.loadRegisteredVMs] sRecentList=" + fRecentList + " does not exist");
			}

			// Fails only when none of the four maps loaded. A map that loads but holds no VM
			// entries passes and yields fewer or no VMs.
			if (mpInventories == null && mpFav == null && mpUserPref == null && mpRecentList == null)
				throw new VmHostException("Failed to load registered VMs because mpInventories, mpFav, mpUserPref "
						+ "and mpRecentList are all null.");

			if (mpInventories != null) // Only load inventory
			{
				Iterator iVmPaths = mpInventories.entrySet().iterator();
				while (iVmPaths.hasNext())
				{
					Map.Entry lEntrySet = (Map.Entry) iVmPaths.next();
					String lKey = (String) lEntrySet.getKey();
					String lVal = (String) lEntrySet.getValue();

					if (debug)
						System.out.println(DateFormatter.getTimestamp() + "[VMHostPlySvr1.listRegisteredVm]["
								+ fInventoryPath.getPath() + "] " + lKey + "=" + lVal);

					// An entry counts only if its value ends in .vmx, compared in lower case so
					// .VMX also matches, and its key matches VMLIST_CONFIG_PATTERN. Locale.US
					// keeps the lower-casing independent of the default locale.
					if (lVal.toLowerCase(Locale.US).endsWith(".vmx"))
					{
						boolean lVC = VMLIST_CONFIG_PATTERN.matcher(lKey).matches();
						if (lVC)
						{
							File vmxFile = new File(lVal);
							if (vmxFile.exists())
							{
								String filePath = vmxFile.getAbsolutePath();
								if (debug)
									System.out.println(DateFormatter.getTimestamp() + "[VMHostPlySvr1.listRegisteredVm] Adding '" + filePath + "'");
								VMsPaths.add(filePath);
							}
						}
					}
				}
			}
			else if (mpFav != null)
			{
				Iterator iVmPaths = mpFav.entrySet().iterator();
				while (iVmPaths.hasNext())
				{
					Map.Entry lEntrySet = (Map.Entry) iVmPaths.next();
					String lKey = (String) lEntrySet.getKey();
					String lVal = (String) lEntrySet.getValue();

					if (debug)
						System.out.println(DateFormatter.getTimestamp() + "[VMHostPlySvr1.listRegisteredVm][" + fFavPath.getPath() + "] " + lKey + "=" + lVal);
					// Favorites check the key first. They then accept either a .vmx path directly
					// or a .vmtm team file whose member VMs are expanded through parseTeamFile.
					boolean lVC = VMLIST_CONFIG_PATTERN.matcher(lKey).matches();
					if (!lVC)
						continue;

					if (lVal.toLowerCase(Locale.US).endsWith(".vmx"))
					{
						File vmxFile = new File(lVal);
						if (vmxFile.exists())
						{
							String filePath = vmxFile.getAbsolutePath();
							if (debug)
								System.out.println(DateFormatter.getTimestamp() + "[VMHostPlySvr1.listRegisteredVm] Adding '" + filePath + "'");
							VMsPaths.add(filePath); // add to a TreeSet to eliminate any duplicates.
						}
					}
					else if (lVal.toLowerCase(Locale.US).endsWith(".vmtm"))
					{
						try
						{
							// A team file that fails to parse is skipped, with a message only in
							// debug mode, so one broken team does not stop the remaining entries.
							ArrayList pVmList = parseTeamFile(lVal);
							for (int i = 0, m = pVmList.size(); i < m; i++)
							{
								String lVmx = (String) pVmList.get(i);
								if (debug)
									System.out.println(DateFormatter.getTimestamp() + "[VMHostPlySvr1.listRegisteredVm] sVmx='"
											+ lVmx + "'");
								File vmxFile = new File(lVmx);
								if (vmxFile.exists())
								{
									String filePath = vmxFile.getAbsolutePath();
									if (debug)
										System.out.println(DateFormatter.getTimestamp() + "[VMHostPlySvr1.listRegisteredVm] Adding '"
												+ filePath + "'");
									VMsPaths.add(filePath); // add to a TreeSet to eliminate any duplicates.
								}
							}
						}
						catch (Exception e)
						{
							if (debug)
								System.out.println(DateFormatter.getTimestamp() + "[VMHostPlySvr1.listRegisteredVm] Failed to parse '"
										+ lVal + "'");
						}
					}
				}
			}

			if (mpUserPref != null)
			{
				Iterator iVmPaths = mpUserPref.entrySet().iterator();
				while (iVmPaths.hasNext())
				{
					Map.Entry lEntrySet = (Map.Entry) iVmPaths.next();
					String lKey = (String) lEntrySet.getKey();
					String lVal = (String) lEntrySet.getValue();

					if (debug)
						System.out.println(DateFormatter.getTimestamp() + "[VMHostPlySvr1.listRegisteredVm][" + fUserPrefPath.getPath() + "] " + lKey + "=" + lVal);

					if (lVal.toLowerCase(Locale.US).endsWith(".vmx"))
					{
						// Other host types accept any key
						boolean lVMKey = true;
						// Which preference keys name a VM depends on the product. VM_WORKSTATION
						// uses WS_FILE_PATTERN or WS_SESSION_FILE_PATTERN, VM_PLAYER uses
						// CONSOLE_FILE_PATTERN, PLAYER_PATH_PATTERN or MRU_FILE_PATTERN, and
						// VM_SERVER1 uses MRU_FILE_PATTERN or CONSOLE_FILE_PATTERN.
						if (vmType == VmType.VM_WORKSTATION)
						{
							lVMKey = WS_FILE_PATTERN.matcher(lKey).matches() || WS_SESSION_FILE_PATTERN.matcher(lKey).matches();
						}
						else if (vmType == VmType.VM_PLAYER)
						{
							lVMKey = CONSOLE_FILE_PATTERN.matcher(lKey).matches() || PLAYER_PATH_PATTERN.matcher(lKey).matches()
									|| MRU_FILE_PATTERN.matcher(lKey).matches();
						}
						else if (vmType == VmType.VM_SERVER1)
						{
							lVMKey = MRU_FILE_PATTERN.matcher(lKey).matches() || CONSOLE_FILE_PATTERN.matcher(lKey).matches();
						}
						if (lVMKey)
						{
							File vmxFile = new File(lVal);
							if (vmxFile.exists())
							{
								String filePath = vmxFile.getAbsolutePath();
								if (debug)
									System.out.println(DateFormatter.getTimestamp() + "[VMHostPlySvr1.listRegisteredVm] Adding '" + filePath + "'");
								VMsPaths.add(filePath); // add to a TreeSet to eliminate any duplicates.
							}
						}
					}
				}
			}

			if (mpRecentList != null)
			{
				Iterator iVmPaths = mpRecentList.entrySet().iterator();
				while (iVmPaths.hasNext())
				{
					Map.Entry lEntrySet = (Map.Entry) iVmPaths.next();
					String key = (String) lEntrySet.getKey();

					// Unlike the other sources, the key is added as given, not made absolute, and
					// with no .vmx extension check.
					File f = new File(key);
					if (f.exists())
					{
						if (debug)
							System.out.println(DateFormatter.getTimestamp() + "[VMHostPlySvr1.listRegisteredVm] Adding '" + key + "'");
						VMsPaths.add(key); // add to a TreeSet to eliminate any duplicates.
					}
				}
			}
		}
		catch (InterruptedException ie)
		{
			// If the failure came before fFavPath or fUserPrefPath was set, for example in the su
			// call, the message shows null for that path.
			String msg = "[VMHostPlySvr1.listRegisteredVm] Failed to load VM list from '" + fFavPath + "' or '" + fUserPrefPath + "'. Error = " + ie.getMessage();
			throw new VmHostException(msg, ie);
		}
		catch (IOException ioe)
		{
			String msg = "[VMHostPlySvr1.listRegisteredVm] Failed to load VM list from '" + fFavPath + "' or '" + fUserPrefPath + "'. Error = " + ioe.getMessage();
			throw new VmHostException(msg, ioe);
		}

		// Reached only when the try block completed. vms is appended to and not cleared, so
		// entries already in it are kept.
		Iterator iVmPaths = VMsPaths.iterator(); // paths sorted alphabetically
		while (iVmPaths.hasNext())
		{
			String vmxPath = (String) iVmPaths.next();
			GuestVmLocal newVM = new GuestVmLocal(vmxPath, this);
			vms.add(newVM);
		}
	}

	@Override
	protected void initialize(String user, String password)
	{
		// user and password are not used here; the VM list comes only from local config files.
		loadRegisteredVms();
	}

	@Override
	@SneakyThrows
	public InputStream readFile(String path)
	{
		String localPath = toLocalPath(path);
		File f = new File(localPath);
		try
		{
			// The stream is opened through DeltaFileUtil on the absolute path. An IOException is
			// rethrown as a new IOException carrying the original as its cause, with a hint to
			// retry as root when running on Linux as a non-root user. SneakyThrows lets it leave
			// the method without being declared.
			return DeltaFileUtil.openInputStream(f.getAbsolutePath(), false);
		}
		catch (IOException ioe)
		{
			String extraMsg = "";
			if (AppConfig2.isLinux)
			{
				if (!AppConfig2.userName.equals("root"))
					extraMsg = " (suggestion: Please login as root and try again)";
			}
			IOException newEx = new IOException("Cannot remotely copy file from hypervisor (code 9205). File: " + f.getAbsolutePath() + extraMsg);
			newEx.initCause(ioe);
			throw newEx;
		}
	}

	@Override
	public void uploadFile(String remoteDst, String localSrc) throws IOException
	{
		String localDst = toLocalPath(remoteDst);
		FileOps.copyFile(localDst, localSrc);
	}

	@Override
	public boolean fileExists(String path)
	{
		String localPath = toLocalPath(path);
		File f = new File(localPath);
		return f.exists();
	}

	@Override
	public boolean makeDirs(String path)
	{
		String localPath = toLocalPath(path);
		File f = new File(localPath);
		// mkdirs returns false both on failure and when the directory already exists, so existence
		// decides the result. An existing path counts as success even if it is a regular file.
		if (f.mkdirs())
			return true;

		return f.exists();
	}

	@Override
	public long getLastModified(String path)
	{
		String localPath = toLocalPath(path);
		File f = new File(localPath);
		// A missing file gives 0.
		return f.exists() ? f.lastModified() : 0;
	}

	@Override
	public long getFileLength(String path)
	{
		String localPath = toLocalPath(path);
		File f = new File(localPath);
		// File.length gives 0 for a missing file, so a missing file and an empty one return the
		// same value.
		return f.length();
	}

	@Override
	public void deleteFile(String path) throws VmHostException
	{
		String localPath = toLocalPath(path);
		File f = new File(localPath);
		// The result of delete is ignored; only whether the file still exists afterwards decides
		// if an exception is thrown. Deleting a file that is already missing therefore succeeds.
		f.delete();
		if (f.exists())
		{
			throw new VmHostException("Failed to delete file via Windows share : " + path);
		}
	}

	@Override
	public void setLastModified2(String path, long time)
	{
		String localPath = toLocalPath(path);
		new File(localPath).setLastModified(time);
	}

	@Override
	public java.io.OutputStream createOutputStream(String filePath, long fileLength) throws java.io.IOException
	{
		String localFilePath = toLocalPath(filePath);
		// Opens the absolute form of the path through RestoreOutputStream; fileLength is not used.
		return RestoreOutputStream.open(new File(localFilePath).getAbsolutePath());
	}

	@Override
	public void takeSnapshot(GuestVm vm, String snapshotName, String description) throws VmHostException
	{
		// Snapshot calls fail for every type this class serves. removeBackupSnapshot reaches this
		// method too, unless skipRemoveSnapshot is set.
		throw new VmHostException("[VMHostPlySvr1.takeSnapshot] Snapshot is not supported on " + vmType.toString());
	}

	@Override
	public void removeSnapshot(GuestVm vm, String snapshotName) throws VmHostException
	{
		throw new VmHostException("[VMHostPlySvr1.removeSnapshot] Snapshot is not supported on " + vmType.toString());
	}

	@Override
	public boolean isRegistered(GuestVm vm)
	{
		return matchesRegistry(vm, vmrun);
	}

	protected boolean matchesRegistry(GuestVm vm, Vmrun vmReg)
	{
		// The VM counts as a match when its vmx path equals one of the paths from listRunningVms
		// on the given Vmrun. On Windows the comparison ignores case, because file names there are
		// case-insensitive; elsewhere it is exact.
		String vmxPath = vm.getVmxPath();
		ArrayList pRegVMs = vmReg.listRunningVms();
		Iterator iRunningVMPaths = pRegVMs.iterator();
		while (iRunningVMPaths.hasNext())
		{
			String runningVmxPath = (String) iRunningVMPaths.next();
			if (AppConfig2.isWindows)
			{
				if (runningVmxPath.equalsIgnoreCase(vmxPath))
					return true;
			}
			else
			{
				if (runningVmxPath.equals(vmxPath))
					return true;
			}
		}
		return false;
	}

	@Override
	public void registerVm(GuestVm vm) throws VmHostException
	{
		String vmxPath = vm.getVmxPath();
		vmrun.stop(vmxPath);
	}

	@Override
	public void unregisterVm(GuestVm vm) throws VmHostException
	{
		String vmxPath = vm.getVmxPath();
		vmrun.start(vmxPath);
	}

	@Override
	public void deleteVm(String vmPath) throws VmHostException
	{
	}

	@Override
	public void prepareVm(GuestVm vm) throws VmHostException
	{
	}

	@Override
	public String toRemotePath(String localPath)
	{
		// Remote and local paths are the same here, so every file method passes its path through
		// unchanged.
		return localPath;
	}

	@Override
	public String toLocalPath(String remotePath)
	{
		return remotePath;
	}

	@Override
	public void refresh()
	{
	}

	/**
	 * Compares dot-separated numeric versions part by part, and when all shared parts are equal,
	 * the version with more parts is greater. For example, 1.2 against 1.11 gives [1,2] and
	 * [1,11], and returns -1 because 2 < 11. 1.11 against 1.11.2 also returns -1, because the
	 * second has more parts.
	 */
	private int compareVersions(String v1, String v2)
	{
		int[] iv1 = parseVersion(v1);
		int[] iv2 = parseVersion(v2);
		for (int i = 0; i < Math.min(iv1.length, iv2.length); i++)
		{
			if (iv1[i] > iv2[i])
				return 1;
			else if (iv1[i] < iv2[i])
				return -1;
		}
		if (iv1.length > iv2.length)
			return 1;
		else if (iv1.length < iv2.length)
			return -1;
		return 0;
	}

	private int[] parseVersion(String version)
	{
		String[] split = StringUtil.split(version, ".");
		int[] ints = new int[split.length];
		for (int i = 0; i < split.length; i++)
		{
			// Throws NumberFormatException for any part that is not a plain integer, such as 11a.
			ints[i] = Integer.parseInt(split[i]);
		}
		return ints;
	}
}
