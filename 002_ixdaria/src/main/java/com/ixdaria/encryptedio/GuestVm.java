package com.ixdaria.encryptedio;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.afc.util.StringUtil;

/*
   class GuestVm is an abstract class for processing the guest VM configuration files (.vmx, .vmdk)
 */

public abstract class GuestVm implements VmHostConstants
{
	// regular expression patterns for the disk and snapshot keys of the VM's configuration files
	protected static final Pattern idePathPattern = Pattern.compile("ide\\d+:\\d+\\.fileName");
	protected static final Pattern scsiPathPattern = Pattern.compile("scsi\\d+:\\d+\\.fileName");
	protected static final Pattern diskModePattern = Pattern.compile("(scsi|ide)\\d+:\\d+\\.mode");
	protected static final Pattern snapshotDiskPattern = Pattern.compile("snapshot\\d+\\.disk\\d+\\.fileName");
	protected static final Pattern snapshotFilePattern = Pattern.compile("snapshot\\d+\\.filename");
	/**
	 * Matches "-" plus six digits, e.g. "-000001".
	 */
	private static final Pattern numericSuffixPattern = Pattern.compile("-\\d{6}");
	/**
	 * Matches "-" plus one word character and three digits, e.g. "-s001", but also "-1234".
	 */
	private static final Pattern alphaNumSuffixPattern = Pattern.compile("-\\w\\d{3}");
	/**
	 * 8-4-4-4-12 groups of word characters.
	 */
	private static final Pattern uuidPattern = Pattern.compile("\\w{8}(-\\w{4}){3}-\\w{12}");

	// configuration file of this VM
	protected String vmxPath;

	// virtual disk files (excluding snapshots and persistent disks) of this VM
	protected SortedSet diskFiles = new TreeSet();

	// all configuration files of this VM, including .vmx, vmsd, disk files.
	protected SortedSet allFiles = new TreeSet();

	// parent directory of the VM configuration file, could be a remote directory or a local directory.
	protected String vmxDirectory;

	// parent directory of the remote VM image files
	protected String vmDirectory;

	// parent directory of a VM image file on disk
	protected String vmParentPath;

	// name for this VM
	protected String vmBasePath;

	// where this VM file could be found (apply to guest VM on remote hosts only)
	protected VmHost fileSystem = null;

	// this value may be set to FALSE by the subclass
	// if the VM is terminated after its state is loaded.
	protected boolean active = true;

	public abstract void load();

	public abstract ArrayList getFiles();

	public GuestVm()
	{
		vmDirectory = null;
		vmParentPath = null;
		vmBasePath = null;
	}

	protected GuestVm(String vmxPath, VmHost fileSystem)
	{
		this.vmxPath = vmxPath;
		this.fileSystem = fileSystem;
		// fileSystem must be assigned before this call, because parentPathOf asks it for the
		// separator.
		this.vmxDirectory = parentPathOf(vmxPath);

		// The .vmx itself is always the first member of allFiles.
		allFiles.add(vmxPath);
	}

	// vmDirectory is the remote path of the VM image file
	// it inherits the delimiter of the path you used in AccessProfile
	public String getVmDirectory()
	{
		// Loaded lazily; if load() leaves the field null, every call loads again.
		if (vmDirectory == null)
		{
			load();
		}
		return vmDirectory;
	}

	public String getEscapedPath()
	{
		// e.g. "/vm/a" becomes "%2fvm%2fa" and "C:\vm" becomes "C:%5cvm". Neither replacement
		// creates the other's character, so the order does not matter.
		return StringUtil.replace(StringUtil.replace(getVmParentPath(), "/", "%2f"), "\\", "%5c");
	}

	// vmParentPath is the parent path of the VM image file on disk
	// it inherits the delimiter of the path you used in AccessProfile
	public String getVmParentPath()
	{
		if (vmParentPath == null)
		{
			load();
		}
		return vmParentPath;
	}

	// vmBasePath is the VM's display name
	public String getBasePath()
	{
		if (vmBasePath == null)
		{
			load();
		}
		return vmBasePath;
	}

	// vmxPath is the VM's VMX file path in AccessProfile's format
	public String getVmxPath()
	{
		return vmxPath;
	}

	// vmxPath could be a remote path or a local path
	public VmDisk toFileInfo()
	{
		return toFileInfo(vmxPath);
	}

	public SortedSet getAllFileInfos()
	{
		SortedSet res = new TreeSet();
		String file;

		for (Iterator iter = allFiles.iterator(); iter.hasNext();)
		{
			file = (String) iter.next();
			res.add(toFileInfo(file));
		}
		return res;
	}

	public SortedSet getDiskFileInfos()
	{
		SortedSet res = new TreeSet();
		String file;

		for (Iterator iter = diskFiles.iterator(); iter.hasNext();)
		{
			file = (String) iter.next();
			res.add(toFileInfo(file));
		}
		return res;
	}

	public String peekDirectory()
	{
		return vmDirectory;
	}

	public String peekDirectoryAlt()
	{
		return vmDirectory;
	}

	// check whether another disk file of this VM has the same file name
	public boolean hasDuplicateDiskName(String diskPath)
	{
		String diskFileName = baseNameOf(diskPath);
		if (diskFileName == null)
		{
			return false;
		}
		String file;

		for (Iterator iter = diskFiles.iterator(); iter.hasNext();)
		{
			file = (String) iter.next();
			// The disk itself is excluded by an exact path match; a same-named disk in another
			// directory counts as a duplicate.
			if (!file.equals(diskPath) && diskFileName.equals(baseNameOf(file)))
			{
				return true;
			}
		}
		return false;
	}

	public long getDiskSize()
	{
		// Loaded on demand. Independent-mode disks from getVmxFiles are passed as exclusions, so
		// they are left out of the size.
		if (diskFiles.isEmpty())
		{
			loadParameters(getVmxFiles());
		}
		return sizeOf(diskFiles);
	}

	// Calculate the total size of the specified files
	public long sizeOf(SortedSet files)
	{
		long res = 0;
		String file;

		for (Iterator iter = files.iterator(); iter.hasNext();)
		{
			file = (String) iter.next();
			res = res + fileSystem.getFileLength(file);
		}
		return res;
	}

	// save the revised copy of the configuration file to the remote host.
	public void saveConfigFile(String content, File file)
	{
		try
		{
			fileSystem.uploadFile(content, file.getAbsolutePath());
		}
		catch (IOException e)
		{
			String message = "[GuestVM.saveVmConfigFile] Failed to save " + content + " to " + file.getAbsolutePath();

			VmHostException vmhok = new VmHostException(message);
			vmhok.initCause(e);
			throw sneakyThrow(vmhok);
		}
	}

	// load VM's configuration file into a HashMap
	// this configuration file could be on a remote host or a local machine.
	public static Map loadConfigMap(VmHost hostSystem, String configFile)
	{
		try
		{
			// Each line is split at the first '=', so values may contain '='. Lines without '='
			// are dropped, and for a duplicate key the later line wins. e.g. scsi0:0.fileName =
			// "a.vmdk" gives key scsi0:0.fileName and value a.vmdk.
			Map configMap = new HashMap(128);
			String line;
			int firstEqual;
			String key;
			String value;

			BufferedReader bufReader = new BufferedReader(new InputStreamReader(hostSystem.readFile(configFile), "UTF8"));
			try
			{
				if (debug)
					System.out.println(DateFormatter.getCurrentTime() + "[GuestVM.loadVmConfigFile] Start reading config from '" + configFile + "'");
				while ((line = bufReader.readLine()) != null)
				{
					if (debug)
						System.out.println(line);
					if ((firstEqual = line.indexOf("=")) == -1)
						continue; // skip the line
					key = line.substring(0, firstEqual);
					value = line.substring(firstEqual + 1);
					configMap.put(key.trim(), StringUtil.trimTrailing(StringUtil.trimLeading(value.trim(), "\""), "\""));
				}
				if (debug)
					System.out.println(DateFormatter.getCurrentTime() + "[GuestVM.loadVmConfigFile] End reading config from '" + configFile + "'");
			}
			finally
			{
				bufReader.close();
			}
			return configMap;
		}
		catch (Throwable t)
		{
			// IOException and parse errors reach the caller unchecked.
			throw sneakyThrow(t);
		}
	}

	public static Map loadBookmarkMap(VmHost hostSystem, String configFile) throws IOException
	{
		Map bookmarkMap = new HashMap(128);

		// A readFile failure happens outside the try and propagates as IOException.
		InputStream is = new BufferedInputStream(hostSystem.readFile(configFile));
		try
		{
			Reader buf = new InputStreamReader(is, "UTF8");
			try
			{
				InputSource bookmarkSource = new InputSource(buf);
				DefaultHandler handler = new VmxBookmarkHandler(bookmarkMap);

				// If a feature is unsupported, setFeature throws; that is caught below, and an
				// empty map is returned.
				SAXParserFactory spf = SAXParserFactory.newInstance();
				// do not resolve external entities or DTDs referenced by the bookmark file
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				SAXParser parser = spf.newSAXParser();
				parser.parse(bookmarkSource, handler);
			}
			finally
			{
				buf.close();
			}
		}
		//ignore if there is one
		catch (Throwable t)
		{
			// Any parse failure only prints a trace, and whatever entries were collected so far
			// are returned.
			t.printStackTrace();
		}
		finally
		{
			is.close();
		}

		return bookmarkMap;
	}

	// Utility method to detect an absolute path (could be local or remote VM path)
	public static final boolean isAbsolutePath(String path)
	{
		// Absolute forms are "[datastore] path", "/path" and a drive letter such as "C:\"; the
		// length check guards charAt(1). An empty string is not absolute.
		return path.startsWith("[") || path.startsWith("/") || (path.length() > 1 && path.charAt(1) == ':');
	}

	// get the disk file names from the remote disk description file
	// this remote disk descriptor file contains one or more extent file names
	// these file names could be absolute (path starts as a [datastore] path
	protected List readDescriptorEntries(String vmDiskPath)
	{
		try
		{
			String diskFileName;
			String referredFileName;
			Iterator extentIter;

			// A missing descriptor yields an empty list, not an error.
			if (fileSystem.fileExists(vmDiskPath))
			{
				InputStream descriptorInputStream = fileSystem.readFile(vmDiskPath);
				VmdkParser vmdkReader;
				try
				{
					vmdkReader = VmdkParser.parse(descriptorInputStream);
				}
				finally
				{
					descriptorInputStream.close();
				}

				// The descriptor's own name is removed from its extents so it is not listed twice.
				// Removal goes through the iterator, which is safe while looping.
				diskFileName = baseNameOf(vmDiskPath);
				for (extentIter = vmdkReader.extentFiles.iterator(); extentIter.hasNext();)
				{
					referredFileName = (String) extentIter.next();
					if (diskFileName.equals(referredFileName))
					{
						extentIter.remove();
					}
				}

				// Any other parent CID adds the parent file name hint as an extra entry. The
				// parser's own list is returned, and callers may modify it.
				if (!vmdkReader.parentCid.equals("ffffffff"))
				{
					vmdkReader.extentFiles.add(vmdkReader.parentFileNameHint);
				}

				return vmdkReader.extentFiles;
			}
			else
			{
				return new ArrayList();
			}
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	public Collection getFileCollection()
	{
		return getFiles();
	}

	protected String baseNameOf(String filePath)
	{
		int pos = filePath.lastIndexOf(fileSystem.getSeparator(this));

		if (pos == -1)
		{
			return filePath;
		}
		else
		{
			return filePath.substring(pos + 1);
		}
	}

	protected String parentPathOf(String filePath)
	{
		// With no separator, the whole path is returned, not an empty parent.
		int pos = filePath.lastIndexOf(fileSystem.getSeparator(this));

		if (pos == -1)
		{
			return filePath;
		}
		else
		{
			return filePath.substring(0, pos);
		}
	}

	/**
	 * e.g. "scc-000001-delta.vmdk" loses "-delta", then "-000001", giving "scc.vmdk";
	 * "my-disk-000002.vmdk" gives "my-disk.vmdk". Stripping stops at the first dash suffix that
	 * matches neither pattern, and names without ".vmdk" come back unchanged.
	 */
	public static String stripSnapshotSuffix(String fileName)
	{
		String resultStr = fileName;
		int pos = fileName.lastIndexOf(".vmdk");
		if (pos != -1)
		{
			String trimmed = fileName.substring(0, pos);

			// strip the "-delta" or "-flat" part of the disk file name
			pos = trimmed.lastIndexOf("-delta");
			if (pos != -1)
			{
				trimmed = trimmed.substring(0, pos);
			}
			else
			{
				pos = trimmed.lastIndexOf("-flat");
				if (pos != -1)
				{
					trimmed = trimmed.substring(0, pos);
				}
			}
			// monolithicSparse name
			// scc-000001 or scc-000001-ctk.vmdk
			pos = trimmed.lastIndexOf("-");
			while (pos != -1)
			{
				String suffix = trimmed.substring(pos);
				if (alphaNumSuffixPattern.matcher(suffix).matches())
				{
					trimmed = trimmed.substring(0, pos);
					pos = trimmed.lastIndexOf("-");
				}
				else if (numericSuffixPattern.matcher(suffix).matches())
				{
					trimmed = trimmed.substring(0, pos);
					pos = trimmed.lastIndexOf("-");
				}
				else
				{
					break;
				}
			}

			resultStr = trimmed + ".vmdk";
		}
		return resultStr;
	}

	// stripping the remote path to get the file name
	protected String fileNameOf(String filePath)
	{
		// Always splits on "/"; toFileInfo converts backslashes before calling this.
		int pos = filePath.lastIndexOf("/");
		if (pos == -1)
		{
			return filePath;
		}
		else
		{
			return filePath.substring(pos + 1);
		}
	}

	protected VmDisk toFileInfo(String file)
	{
		String pathStr;
		String localPath;

		// Either form is converted to the other, so VmDisk gets both a local and a remote path.
		if (file.startsWith("["))
		{ // remote path
			pathStr = file;
			localPath = fileSystem.toLocalPath(pathStr);
		}
		else
		{ // local path
			localPath = file;
			pathStr = fileSystem.toRemotePath(localPath);
		}
		String shortName = fileNameOf(StringUtil.replace(pathStr, "\\", "/"));
		String uuid = stripSnapshotSuffix(shortName);

		// Uses vmDirectory as currently set; it is not loaded here.
		return new VmDisk(shortName, localPath, pathStr, vmDirectory + "/" + uuid);
	}

	public static String findUuid(String key)
	{
		// Returns the first component that looks like a UUID, or "" if none does; the key comes
		// back unchanged only when the split gives no components.
		String[] components = StringUtil.split(key, "/");
		if (components.length == 0)
		{
			return key;
		}
		else
		{
			for (int i = 0; i < components.length; i++)
			{
				String n = components[i];
				if (uuidPattern.matcher(n).matches())
				{
					return n;
				}
			}
			return "";
		}
	}

	/**
	 * Collects only independent-mode disks and their existing extents, as remote paths. Entries
	 * may repeat, and missing files are skipped silently.
	 */
	public ArrayList getVmxFiles()
	{
		ArrayList vmxFiles = new ArrayList(8);

		String key;
		String value;
		// guestvm inherit remote/local path permission from vmxPath
		// be transparent to the remote/local path
		String localPath = null;
		localPath = fileSystem.toLocalPath(vmxPath);

		Map vmxParams = loadConfigMap(fileSystem, localPath);
		for (Iterator iter = vmxParams.entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry posPair = (Map.Entry) iter.next();
			key = (String) posPair.getKey();
			value = (String) posPair.getValue();
			if (diskModePattern.matcher(key).matches())
			{
				// only disks in an independent mode are collected here
				if (value.indexOf("independent") == -1)
				{
					continue;
				}
				else
				{
					// e.g. "scsi0:0.mode" becomes "scsi0:0", then "scsi0:0.fileName" is looked up.
					// Keys are case-sensitive.
					String colonNotation = StringUtil.trimTrailing(key, ".mode");
					String diskPath = (String) vmxParams.get(colonNotation + ".fileName");
					if (diskPath == null)
					{ // something wrong
						continue;
					}
					if (!isAbsolutePath(diskPath))
					{
						// A relative path is joined with "/" when fileSystem is a VMHost,
						// otherwise with the local File.separator.
						String remotePath = fileSystem instanceof VMHost ? "/" : File.separator;
						String fullPath = vmxDirectory + remotePath + diskPath;
						diskPath = fullPath;
					}
					String remotePath = null;
					remotePath = fileSystem.toRemotePath(diskPath);

					if (!fileSystem.fileExists(remotePath))
					{ // something wrong
						continue;
					}
					vmxFiles.add(remotePath);
					// collecting the extent files from the vmdk descriptor
					String vmdkParentPath = parentPathOf(remotePath);
					for (Iterator extentIter = readDescriptorEntries(remotePath).iterator(); extentIter.hasNext();)
					{
						String extentFileName = (String) extentIter.next();
						if (!isAbsolutePath(extentFileName))
						{
							extentFileName = vmdkParentPath + fileSystem.getSeparator(this) + extentFileName;
						}
						String fullPath = fileSystem.toRemotePath(extentFileName);
						if (!fileSystem.fileExists(fullPath))
						{
							continue;
						}
						vmxFiles.add(fullPath);
					}
				}
			}
		}

		return vmxFiles;
	}

	// load the disk files from the VM's configuration file and its VMSD snapshot file
	public void loadParameters(ArrayList completeness)
	{
		// Cleared first so repeated calls do not accumulate. Paths in completeness are excluded
		// from everything collected below.
		diskFiles.clear();
		try
		{
			collectVmxDisks(completeness);
			collectVmsdFiles(diskFiles, completeness);
		}
		catch (IOException e)
		{
			VmHostException vmhok = new VmHostException("[GuestVMLocal.loadParameters] Failed to read from " + vmxPath);
			vmhok.initCause(e);
			throw sneakyThrow(vmhok);
		}
	}

	// extract the relative path from the VM instance's VMSD snapshot file
	private void collectVmsdFiles(SortedSet collected, ArrayList completeness) throws IOException
	{
		String key;
		String value;

		// Assumes a three-letter extension: "a/b.vmx" becomes "a/b.vmsd".
		String vmsdPath = vmxPath.substring(0, vmxPath.length() - 3) + "vmsd";
		String localPath;
		// guestvm inherit remote/local path permission from vmxPath
		// be transparent to the remote/local path
		localPath = fileSystem.toLocalPath(vmsdPath);
		Map vmsdParams = loadConfigMap(fileSystem, localPath);
		for (Iterator iter = vmsdParams.entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry posPair = (Map.Entry) iter.next();
			key = (String) posPair.getKey();
			value = (String) posPair.getValue();
			if (snapshotDiskPattern.matcher(key).matches())
			{
				if (!isAbsolutePath(value))
				{
					value = vmxDirectory + fileSystem.getSeparator(this) + value;
				}
				String fullPath = fileSystem.toRemotePath(value);
				if (completeness.contains(fullPath))
					continue;
				if (!fileSystem.fileExists(fullPath))
				{ // malform snapshot descriptor, skip it.
					continue;
				}
				else
				{
					collected.add(fullPath);
					// collecting the extent files from the vmdk descriptor
					String vmdkParentPath = parentPathOf(value);
					List extentFiles = readDescriptorEntries(value);
					for (Iterator extentIter = extentFiles.iterator(); extentIter.hasNext();)
					{
						String extentFileName = (String) extentIter.next();
						if (!isAbsolutePath(extentFileName))
						{
							extentFileName = vmdkParentPath + fileSystem.getSeparator(this) + extentFileName;
						}
						fullPath = fileSystem.toRemotePath(extentFileName);
						if (completeness.contains(fullPath))
							continue;
						if (!fileSystem.fileExists(fullPath))
						{ // something wrong
							continue;
						}
						collected.add(fullPath);
					}
				}
			}
			else if (snapshotFilePattern.matcher(key).matches())
			{
				if (!isAbsolutePath(value))
				{
					String remotePath = fileSystem instanceof VMHost ? "/" : File.separator;
					String fullPath = vmxDirectory + remotePath + value;
					value = fullPath;
				}
				String fullPath = fileSystem.toRemotePath(value);
				// the snapshot file and its .vmem file are only added when they exist
				if (fileSystem.fileExists(fullPath))
				{
					collected.add(fullPath);
				}
				// Swaps a four-character suffix, e.g. "snap.vmsn" becomes "snap.vmem"; this runs
				// whether or not the snapshot file exists.
				String vmemPath = value.substring(0, value.length() - 4) + "vmem";
				if (!isAbsolutePath(vmemPath))
				{
					String remotePath = fileSystem instanceof VMHost ? "/" : File.separator;
					String fullPath2 = vmxDirectory + remotePath + vmemPath;
					vmemPath = fullPath2;
				}
				vmemPath = fileSystem.toRemotePath(vmemPath);
				if (fileSystem.fileExists(vmemPath))
				{
					collected.add(vmemPath);
				}
			}
		}
	}

	// extract the IDE disk and SCSI disk path name from the guest VM's config file
	private void collectVmxDisks(ArrayList completeness) throws IOException
	{
		String key;
		String value;
		@SuppressWarnings("unused")
		File vmxDirFile = new File(vmxDirectory);
		String localPath = null;
		// guestvm inherit remote/local path permission from vmxPath
		// be transparent to the remote/local path
		localPath = fileSystem.toLocalPath(vmxPath);
		Map vmxParams = loadConfigMap(fileSystem, localPath);
		for (Iterator iter = vmxParams.entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry posPair = (Map.Entry) iter.next();
			key = (String) posPair.getKey();
			value = (String) posPair.getValue();
			if (idePathPattern.matcher(key).matches())
			{
				// skip the absent disk file
				String iniKey = StringUtil.trimTrailing(key, "fileName") + "deviceType";
				String deviceType = (String) vmxParams.get(iniKey);

				String presentKey = StringUtil.trimTrailing(key, "fileName") + "present";
				String presentValue = (String) vmxParams.get(presentKey);
				if ("FALSE".equalsIgnoreCase(presentValue))
				{
					continue;
				}
				// Locale.US keeps lowercasing independent of the default locale.
				boolean isDiskFile = (value.toLowerCase(Locale.US).endsWith(".vmdk")) || ("ide-hardDisk".equalsIgnoreCase(deviceType))
						|| ("disk".equalsIgnoreCase(deviceType));
				// A device without a deviceType is kept even when its file is not a .vmdk.
				if (deviceType != null && !isDiskFile)
				{
					continue;
				}
				if (!isAbsolutePath(value))
				{
					value = vmxDirectory + fileSystem.getSeparator(this) + value;
				}
				String fullPath = fileSystem.toRemotePath(value);
				if (completeness.contains(fullPath))
					continue;
				if (!fileSystem.fileExists(fullPath))
				{ // something wrong
					continue;
				}
				else
				{
					diskFiles.add(fullPath);
					// collecting the extent files from the vmdk descriptor
					String vmdkParentPath = parentPathOf(value);
					List extentFiles = readDescriptorEntries(value);
					for (Iterator extentIter = extentFiles.iterator(); extentIter.hasNext();)
					{
						String extentFileName = (String) extentIter.next();
						if (!isAbsolutePath(extentFileName))
						{
							extentFileName = vmdkParentPath + fileSystem.getSeparator(this) + extentFileName;
						}
						String vmdkPath = fileSystem.toRemotePath(extentFileName);
						if (completeness.contains(vmdkPath))
							continue;
						if (!fileSystem.fileExists(vmdkPath))
						{ // something wrong
							continue;
						}
						diskFiles.add(vmdkPath);
					}
				}
			}
			else if (scsiPathPattern.matcher(key).matches())
			{
				// skip the absent disk file
				String iniKey = StringUtil.trimTrailing(key, "fileName") + "deviceType";
				String deviceType = (String) vmxParams.get(iniKey);
				String presentKey = StringUtil.trimTrailing(key, "fileName") + "present";
				String presentValue = (String) vmxParams.get(presentKey);
				if ("FALSE".equalsIgnoreCase(presentValue))
				{
					continue;
				}
				boolean isDiskFile = (value.toLowerCase(Locale.US).endsWith(".vmdk")) || ("scsi-hardDisk".equalsIgnoreCase(deviceType))
						|| ("disk".equalsIgnoreCase(deviceType));
				if (deviceType != null && !isDiskFile)
				{
					continue;
				}
				if (!isAbsolutePath(value))
				{
					value = vmxDirectory + fileSystem.getSeparator(this) + value;
				}
				String fullPath = fileSystem.toRemotePath(value);
				if (completeness.contains(fullPath))
					continue;
				if (!fileSystem.fileExists(fullPath))
				{ // something wrong
					continue;
				}
				else
				{
					diskFiles.add(fullPath);
					// collecting the extent files from the vmdk descriptor
					String vmdkParentPath = parentPathOf(value);
					List extentFiles = readDescriptorEntries(value);
					for (Iterator extentIter = extentFiles.iterator(); extentIter.hasNext();)
					{
						String extentFileName = (String) extentIter.next();
						if (!isAbsolutePath(extentFileName))
						{
							extentFileName = vmdkParentPath + fileSystem.getSeparator(this) + extentFileName;
						}
						String vmdkPath = fileSystem.toRemotePath(extentFileName);
						if (completeness.contains(vmdkPath))
							continue;
						if (!fileSystem.fileExists(vmdkPath))
						{ // something wrong
							continue;
						}
						diskFiles.add(vmdkPath);
					}
				}
			}
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
