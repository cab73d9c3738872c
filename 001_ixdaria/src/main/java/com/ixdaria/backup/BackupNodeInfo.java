/*
 * Holds the state of one node in a backup tree, in one of three modes: "root" keeps a connection,
 * "normal" keeps an entry, and "extend" keeps only a path. The isWoD flag picks between two
 * parallel sets of bookkeeping, each with a full file, a file list, an extra-file list and checked
 * and marked flags. BackupNodeTree reaches the private work through the static helpers at the end.
 * The main job, backupDisk, builds a VDDK delta for a disk entry. It seeds a full delta, orders
 * the previous chain from the extra files, tries to extend that chain, and falls back to the full
 * delta on failure or when a threshold is exceeded. Old files that the new file does not build on
 * are added to the file list.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.vmware.vddk.VddkException;
import com.ixdaria.afc.vmware.vddk.VddkFailureException;
import com.ixdaria.afc.vmware.vddk.VddkInputStream;
import com.ixdaria.afc.vmware.vddk.VddkSettings;
import com.ixdaria.obc.core.ObcRes;

import java.util.ArrayList;
import java.util.Collection;

public class BackupNodeInfo
{
	/**
	 * Holds "root", "normal" or "extend", set by the constructor used; getPath, findFullFile and
	 * isVisibleTo branch on it.
	 */
	private String mode;

	/**
	 * Set only in root mode; getChildren falls back to its root items when there is no entry.
	 */
	private VCenterConnection source;

	/**
	 * Can be replaced later through setEntry, so an extend node made by addPath can gain an entry
	 * while keeping its mode.
	 */
	private BackupEntry entry;

	private String path;

	/**
	 * When false, created files get an empty dependency id instead of the entry's id.
	 */
	private boolean enabled;

	/**
	 * Answers isMarked(false); marked answers isMarked(true).
	 */
	private boolean listed;

	/**
	 * fullFile and deltaFile are the slots returned by getFullFile(false) and getFullFile(true).
	 */
	private BackupFile fullFile;

	private boolean fullChecked;

	/**
	 * Filled through addFile; backupDisk adds here the previous files that the new backup does not
	 * build on.
	 */
	private ArrayList files;

	private ArrayList extraFiles;

	private boolean marked;

	private BackupFile deltaFile;

	private boolean deltaChecked;

	private ArrayList deltaFiles;

	private ArrayList deltaExtraFiles;

	private final NodeFactory pwFactory;

	/**
	 * The three private constructors set the same defaults and differ only in the mode and in the
	 * one value they keep.
	 */
	private BackupNodeInfo(NodeFactory pwFactory, VCenterConnection source)
	{
		this.pwFactory = pwFactory;
		path = "";
		enabled = true;
		listed = false;
		fullChecked = false;
		files = new ArrayList();
		extraFiles = new ArrayList();
		marked = false;
		deltaChecked = false;
		deltaFiles = new ArrayList();
		deltaExtraFiles = new ArrayList();

		mode = "root";
		this.source = source;
	}

	private BackupNodeInfo(NodeFactory pwFactory, BackupEntry entry)
	{
		this.pwFactory = pwFactory;
		path = "";
		enabled = true;
		listed = false;
		fullChecked = false;
		files = new ArrayList();
		extraFiles = new ArrayList();
		marked = false;
		deltaChecked = false;
		deltaFiles = new ArrayList();
		deltaExtraFiles = new ArrayList();

		mode = "normal";
		this.entry = entry;
	}

	private BackupNodeInfo(NodeFactory pwFactory, String path)
	{
		this.pwFactory = pwFactory;
		this.path = "";
		enabled = true;
		listed = false;
		fullChecked = false;
		files = new ArrayList();
		extraFiles = new ArrayList();
		marked = false;
		deltaChecked = false;
		deltaFiles = new ArrayList();
		deltaExtraFiles = new ArrayList();

		mode = "extend";
		this.path = path;
	}

	public String getMode()
	{
		return mode;
	}

	public BackupEntry getEntry()
	{
		return entry;
	}

	public void setEntry(BackupEntry entry)
	{
		this.entry = entry;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	/**
	 * An entry's children take precedence over the connection's root items. A node with neither
	 * returns null, which load treats as having no children.
	 */
	private Collection getChildren()
	{
		if (entry != null)
		{
			return entry.getChildEntries();
		}
		else if (source != null)
		{
			return source.listRootItems();
		}
		return null;
	}

	/**
	 * Root mode, and normal mode without an entry, give "". A root's path is therefore empty, and
	 * every path string contains it.
	 */
	public String getPath()
	{
		if (mode.equals("extend"))
		{
			return path;
		}
		else if (mode.equals("normal"))
		{
			if (entry != null)
			{
				return entry.getPath();
			}
		}
		return "";
	}

	public String getDisplayName()
	{
		if (entry != null)
		{
			return entry.getDisplayName();
		}
		else
		{
			return "";
		}
	}

	public String getName()
	{
		if (entry != null)
		{
			return entry.getName();
		}
		else
		{
			return "";
		}
	}

	public boolean isVmDisk()
	{
		return entry instanceof VmDisk;
	}

	public boolean isVmVolume()
	{
		return entry instanceof VirtualMachineObject;
	}

	public boolean isVmTemplate()
	{
		return entry instanceof VddkVirtualMachine;
	}

	public boolean isVmSnapshot()
	{
		return entry instanceof VmVddkDiskFile;
	}

	/**
	 * Only VirtualMachineObject entries have a session; for any other entry this does nothing, as
	 * does endVmSession.
	 */
	public void beginVmSession() throws VddkException
	{
		if (entry instanceof VirtualMachineObject)
		{
			((VirtualMachineObject) entry).openSession();

		}
	}

	public void endVmSession()
	{
		if (entry instanceof VirtualMachineObject)
		{
			((VirtualMachineObject) entry).closeSession();
		}
	}

	private void finishDiskSession() throws VddkException
	{
		if (entry instanceof VmVddkDiskFile)
		{
			((VmVddkDiskFile) entry).finishSession();
		}
	}

	public boolean isVmSessionOpen()
	{
		return ((entry instanceof VirtualMachineObject) && ((VirtualMachineObject) entry).isSessionOpen());
	}

	/**
	 * For a disk entry, the stored file for the same flag first gives the disk its last-modified
	 * time, and then a file is built from the disk. Normal mode builds from the entry, and any
	 * other mode builds from the path.
	 */
	private BackupFile findFullFile(boolean isDelta)
	{
		if (entry instanceof VmDisk)
		{
			BackupFile parentFile = getFullFile(isDelta);
			if (parentFile != null)
			{
				((VmDisk) entry).applyTime(parentFile.getLongLastModified());
			}

			return createFileFromVm((VmDisk) entry);
		}
		else if ("normal".equals(mode))
		{
			// normal mode
			return createFileFromEntry(entry);
		}
		else
		{
			return createFileFromPath(entry, path);
		}
	}

	/**
	 * Returns the new backup file for a VmVddkDiskFile entry when isVddk is set. It returns null
	 * when the delta shows no changes or any step fails. For other entries, or without VDDK, every
	 * previous extra file is only added to the file list and null is returned.
	 */
	private BackupFile backupDisk(VCenterConnection source, String timeTag, boolean isWoD, boolean isVddk, String fileFilter, long minFullSize, int maxFileCnt,
		int maxFileRatio, BackupSetEvent event, ObcRes res)
	{
		VmVddkDiskFile diskFile = null;
		VmVddkDeltaFile deltaFile = null;

		// The previous backup files of this node are the candidates for the delta chain.
		ArrayList bkupList = getExtraFiles(isWoD);

		if (entry instanceof VmVddkDiskFile)
		{
			diskFile = (VmVddkDiskFile) entry;
		}

		if (diskFile != null && isVddk)
		{
			// build delta file by VDDK API
			String diskName = StringUtil.normalize(entry.getDisplayName());
			// A fileFilter of "F" forces a full backup and "D" a differential one; any other value
			// is incremental.
			String fileType = "I"; // Incremental

			if ("F".equals(fileFilter))
			{
				fileType = "F"; // Full
			}
			else if ("D".equals(fileFilter))
			{
				fileType = "D"; // Differential
			}

			try
			{
				// seed a full file
				VmVddkDeltaFile fullFile = diskFile.createDelta(null, timeTag, "", fileType);
				if (fullFile == null)
				{
					throw new VddkException("VDDK not support (VM virtual device) [Reason: Fail to generate full disk config]");
				}
				// process backup policy
				if ((bkupList != null) && (bkupList.size() != 0) && (!"F".equals(fileType)))
				{
					BackupFile[] fileOldChain = null;
					int fullCheckIndex = 0; // next delta to check

					try
					{
						// order the old delta chain
						fileOldChain = resolveDeltaFiles(source, bkupList);
						// files outside the chain
						BackupFile[] files = subtractFiles(bkupList, fileOldChain);
						if ((files != null) && (files.length > 0))
						{
							for (BackupFile file : files)
							{
								addFile(file, isWoD);
							}
						}
						// Incremental uses the newest chain member as its base. For example, with
						// four members the base is index 3, and fullCheckIndex ends at 4.
						if (!"D".equals(fileType))
						{
							fullCheckIndex = fileOldChain.length - 1; // index of newest one
						}
						else if (fileOldChain.length > 1)
						{
							try
							{
								fullCheckIndex = 1;
								BackupFile baseFile = fileOldChain[fullCheckIndex++];
								deltaFile = diskFile.createDelta(Dependency.getExMailIdKey(baseFile), timeTag, Dependency.getExMailIdHash(baseFile), fileType);
								if (deltaFile.isValid())
								{
									fullCheckIndex = 0;
									deltaFile = null;
								}
								else
								{
									for (int i = fullCheckIndex; i < fileOldChain.length; i++)
									{
										addFile(fileOldChain[i], isWoD);
									}
								}
							}
							catch (VddkException e)
							{
								fullCheckIndex = 0;
								deltaFile = null;
							}
						}
						// reuse old file to increase delta
						if (deltaFile == null)
						{
							try
							{
								BackupFile baseFile = fileOldChain[fullCheckIndex++];
								deltaFile = diskFile.createDelta(Dependency.getExMailIdKey(baseFile), timeTag, Dependency.getExMailIdHash(baseFile), fileType);
								for (int i = fullCheckIndex; i < fileOldChain.length; i++)
								{
									addFile(fileOldChain[i], isWoD);
								}
							}
							catch (VddkFailureException e)
							{
								for (BackupFile file : fileOldChain) addFile(file, isWoD);
								// notify delta broken
								logVddkError(event, res, null, diskName);
								// generate full file
								deltaFile = fullFile;
							}
						}
					}
					catch (VddkException e)
					{
						// notify delta broken
						logVddkError(event, res, null, diskName);
						// If the chain was already ordered, its members are listed; otherwise
						// every extra file is listed.
						BackupFile[] files = (fileOldChain != null) ? fileOldChain : subtractFiles(bkupList, null);
						if ((files != null) && (files.length > 0))
						{
							for (BackupFile file : files)
							{
								addFile(file, isWoD);
							}
						}
						// generate full file
						deltaFile = fullFile;
					}
					// validate threshold
					if ((deltaFile != null) && (!"F".equals(deltaFile.getBaseId())))
					{
						// A maxFileCnt of -1 turns off the count limit. For example, with
						// fullCheckIndex at 4 and maxFileCnt at 3, all four earlier members are
						// listed and the full delta is used.
						if ((maxFileCnt != -1) && (maxFileCnt < fullCheckIndex))
						{
							for (int i = 0; i < fullCheckIndex; i++)
							{
								addFile(fileOldChain[i], isWoD);
							}
							// generate full file
							deltaFile = fullFile;

							source.logVddk("Delta file to many");
						}
						else
						{
							long sz1 = fullFile.getTotalSize();
							// A full size of zero or less skips both size checks.
							if (sz1 > 0)
							{
								if (sz1 < minFullSize)
								{
									for (int i = 0; i < fullCheckIndex; i++)
									{
										addFile(fileOldChain[i], isWoD);
									}
									// generate full file
									deltaFile = fullFile;

									source.logVddk("Delta full file size to small");
								}
								else
								{
									long sz2 = deltaFile.getTotalSize();
									if (sz2 > 0)
									{
										// The delta size is taken as a percentage of the full
										// size. For example, 250 against 1000 gives 25; with
										// maxFileRatio at 20, the full delta is used.
										if ((sz2 * 100) / sz1 > maxFileRatio)
										{
											for (int i = 0; i < fullCheckIndex; i++)
											{
												addFile(fileOldChain[i], isWoD);
											}
											// generate full file
											deltaFile = fullFile;

											source.logVddk("Delta ratio over");
										}
									}

								}
							}
						}
					}
				}
				else
				{
					if (bkupList != null)
					{
						for (BackupFile file : (ArrayList<BackupFile>) bkupList)
						{
							addFile(file, isWoD);
						}
					}
					// generate full file
					deltaFile = fullFile;
				}
				// validate new file
				if (deltaFile == null)
				{
					// Thrown into the catch at the end, which logs the reason and returns null.
					throw new VddkException("VDDK not support (VM virtual device) [Reason: Fail to generate disk config]");
				}
				// An invalid delta here means no changes against its base, so nothing is streamed
				// and null is returned after the log line.
				if (deltaFile.isValid())
				{
					// valid for backup

					if (VddkSettings.debug)
					{
						deltaFile.write();
					}
					else
					{
						// create file stream
						VddkInputStream is = new VddkInputStream(deltaFile.getVddk(), deltaFile.getFormatVersion(), deltaFile.getExMailId().getBytes(), deltaFile.getBlockSize());
						deltaFile.setModTime(is.getLength());
						// add to inputs
						source.addVddkInput(is);
					}

					// Records the delta's format, size, disk id, base id, parent path and version
					// on the returned file through Dependency.
					BackupFile backupFile = createFileFromVm(deltaFile);
					// record dependency
					Dependency.setExMailIdFromParts(backupFile, deltaFile.getFormatVersion(), deltaFile.getDiskSize(), deltaFile.getDiskId(), deltaFile.getBaseId(), deltaFile.getParentPath(), deltaFile.getVersion());
					return backupFile;
				}
				// reject if not changes
				source.logVddk("Same VDDK delta info");
			}
			catch (Exception e)
			{
				// notify delta broken
				logVddkError(event, res, e.getMessage(), diskName);
			}
			return null;
		}
		else
		{
			if (bkupList != null)
			{
				for (BackupFile file : (ArrayList<BackupFile>) bkupList)
				{
					addFile(file, isWoD);
				}
			}
		}
		return null;
	}

	/**
	 * Returns the files of original that are not in exclusive, in their original order, or null
	 * when none remain. For example, [a, b, c] minus [b] gives [a, b, c] without b, that is [a,
	 * c]. remove drops only the first element equal to each excluded file.
	 */
	private BackupFile[] subtractFiles(ArrayList original, BackupFile[] exclusive)
	{
		ArrayList remainder = new ArrayList();
		for (BackupFile bf : (ArrayList<BackupFile>) original)
		{
			remainder.add(bf);
		}

		if ((exclusive != null) && (exclusive.length > 0))
		{
			for (BackupFile bf : exclusive)
			{
				remainder.remove(bf);
			}
		}

		if (remainder.size() > 0)
		{
			return (BackupFile[]) remainder.toArray(new BackupFile[remainder.size()]);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Parses each file's id into a dependency, skipping files that do not parse, and lets
	 * Dependency.toOrderedArray order them. An empty input, a null result or an empty result each
	 * throw "Delta is broken". The ordered elements are cast back to BackupFile, so the ordering
	 * has to return the files themselves.
	 */
	private BackupFile[] resolveDeltaFiles(VCenterConnection source, ArrayList bkupList) throws VddkException
	{
		if (bkupList.size() == 0) throw new VddkException("Delta is broken");
		BackupFile[] fileOldChain = null;

		// sort by dependency
		ArrayList refs = new ArrayList();
		for (BackupFile bf : (ArrayList<BackupFile>) bkupList)
		{
			// record dependency
			com.ixdaria.afc.vmware.vddk.Dependency dep = com.ixdaria.afc.vmware.vddk.Dependency.parse(Dependency.getExMailId(bf), bf);
			if (dep != null)
			{
				refs.add(dep);
			}

		}
		// order new list
		Object[] array = Dependency.toOrderedArray(refs);
		if (array != null)
		{
			if (array.length == 0) throw new VddkException("Delta is broken");
			// convert to array
			fileOldChain = new BackupFile[array.length];
			for (int i = 0; i < fileOldChain.length; i++)
			{
				fileOldChain[i] = (BackupFile) array[i];
				// for display
				source.logVddk(Dependency.getExMailId(fileOldChain[i]));
			}
		}
		else
		{
			throw new VddkException("Delta is broken");
		}

		return fileOldChain;
	}

	/**
	 * Does nothing unless both event and res are given. With a reason, one error message naming
	 * the disk and the reason goes to both the remote and local error logs. Without a reason, two
	 * info messages go to both logs.
	 */
	private void logVddkError(BackupSetEvent event, ObcRes res, String reason, String diskName)
	{
		if ((event == null) || (res == null)) return;
		// notify error
		if (reason != null)
		{
			String message = new StringBuffer().append(res.getMessage("VMWARE_VDDK_DELTA_ERROR")).append(" ").append(res.getMessage("VIRTUAL_MACHINE")).append(" = \"").append(diskName).append("\"").append(" ").append(res.getMessage("REASON")).append(" = \"").append(reason).append("\"").toString();
			event.fireLogErrorEvent(message);
			event.fireLogLocalErrorEvent(message);
		}
		else
		{
			String message = res.getMessage("BROKEN_LINK_DELTA_TPLATE");
			event.fireLogInfoEvent(message);
			event.fireLogLocalInfoEvent(message);

			message = res.getMessage("VMWARE_VDDK_DELTA_ERROR_IDXNEW", diskName);
			event.fireLogInfoEvent(message);
			event.fireLogLocalInfoEvent(message);
		}
	}

	/**
	 * Returns null when there is no entry or the entry has no host, and findFullFile passes that
	 * null on.
	 */
	private BackupFile createFileFromEntry(BackupEntry entry)
	{
		if ((entry != null) && (entry.getHost() != null))
		{
			return pwFactory.createFile(null, entry.getHost(), entry.getRemotePath(), isEnabled() ? entry.getExMailId() : "", entry.getName(), entry.getHashKey(), entry.getSizeText());
		}
		else
		{
			return null;
		}
	}

	/**
	 * Without an entry, the name is the hidden folder name and the local path is the last segment
	 * of fullPath. For example, "a/b/c" gives "c", and a path with no "/" is kept whole. A path
	 * ending in the VM folder name gives that name instead. An entry overrides the name, local
	 * path, size and dependency id.
	 */
	private BackupFile createFileFromPath(BackupEntry bnode, String fullPath)
	{
		String dependencyType = "";
		String name = VCenterConnection.getVmHiddenFolder();
		String localPath = fullPath;
		String fileSize = "";

		try
		{
			if (localPath.endsWith(VCenterConnection.getVmFolderName()))
			{
				localPath = VCenterConnection.getVmFolderName();
			}
			else
			{
				localPath = localPath.substring(localPath.lastIndexOf("/") + 1);
			}
		}
		catch (Exception e)
		{
		}

		if (bnode != null)
		{
			dependencyType = isEnabled() ? bnode.getExMailId() : "";
			name = bnode.getName();
			localPath = bnode.getHashKey();
			fileSize = bnode.getSizeText();
		}

		return pwFactory.createFile(null, fullPath, null, dependencyType, name, localPath, fileSize);
	}

	/**
	 * Maps the same fields as createFileFromEntry, but also passes the disk itself and has no host
	 * check.
	 */
	private BackupFile createFileFromVm(VmDisk vDisk)
	{
		return pwFactory.createFile(vDisk, vDisk.getHost(), vDisk.getRemotePath(), isEnabled() ? vDisk.getExMailId() : "", vDisk.getName(), vDisk.getHashKey(), vDisk.getSizeText());
	}

	/**
	 * Only a normal node with an entry can be hidden, when its entry does not include the config's
	 * file entry for this path. Other modes are always visible.
	 */
	public boolean isVisibleTo(BackupSetInfo config)
	{
		if (getMode().equals("normal"))
		{
			BackupEntry bentry = getEntry();
			if (bentry != null)
			{
				if (!bentry.includesFile(config.getFileEntry(getPath())))
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * True only for a VM entry that is powered on and allowed to back up. BackupNodeTree.isHidden
	 * treats such nodes as hidden.
	 */
	public boolean isChecked()
	{
		if (getEntry() instanceof VirtualMachineObject)
		{
			VirtualMachineObject vm = (VirtualMachineObject) getEntry();
			// can be backup
			if (vm.isPoweredOn() && vm.isBackupAllowed())
			{
				return true;
			}
		}

		return false;
	}

	public BackupFile getFullFile(boolean isWoD)
	{
		if (isWoD)
		{
			return deltaFile;
		}
		else
		{
			return fullFile;
		}
	}

	public void setFullFile(BackupFile fullFile, boolean isWoD)
	{
		if (isWoD)
		{
			this.deltaFile = fullFile;
		}
		else
		{
			this.fullFile = fullFile;
		}
	}

	public void addFile(BackupFile file, boolean isWoD)
	{
		if (isWoD)
		{
			deltaFiles.add(file);
		}
		else
		{
			files.add(file);
		}
	}

	/**
	 * Returns the live list, so changes made by callers show up in this node. getExtraFiles does
	 * the same.
	 */
	public ArrayList getFiles(boolean isWoD)
	{
		if (isWoD)
		{
			return deltaFiles;
		}
		else
		{
			return files;
		}
	}

	public void addExtraFile(BackupFile file, boolean isWoD)
	{
		if (isWoD)
		{
			deltaExtraFiles.add(file);
		}
		else
		{
			extraFiles.add(file);
		}
	}

	public ArrayList getExtraFiles(boolean isWoD)
	{
		if (isWoD)
		{
			return deltaExtraFiles;
		}
		else
		{
			return extraFiles;
		}
	}

	/**
	 * These are the per-flag checked states, set by markFullChecked and markDeltaChecked. They are
	 * separate from the no-argument isChecked.
	 */
	public boolean isChecked(boolean isWoD)
	{
		if (isWoD)
		{
			return deltaChecked;
		}
		else
		{
			return fullChecked;
		}
	}

	public void markFullChecked()
	{
		this.fullChecked = true;
	}

	public void markDeltaChecked()
	{
		this.deltaChecked = true;
	}

	public boolean isMarked(boolean isWoD)
	{
		if (isWoD)
		{
			return marked;
		}
		else
		{
			return listed;
		}
	}

	public void markListed()
	{
		this.listed = true;
	}

	public void markSet()
	{
		this.marked = true;
	}

	/**
	 * Built through the root constructor and then overwritten field by field, so the copy keeps
	 * this node's mode. The four lists are new, but they hold the same BackupFile objects, and the
	 * entry and source are shared.
	 */
	public BackupNodeInfo copy()
	{
		BackupNodeInfo myCopy = new BackupNodeInfo(pwFactory, source);

		myCopy.mode = mode;
		myCopy.source = source;
		myCopy.entry = entry;
		myCopy.path = path;
		myCopy.enabled = enabled;
		myCopy.listed = listed;
		myCopy.fullFile = fullFile;
		myCopy.fullChecked = fullChecked;

		for (BackupFile bf : (ArrayList<BackupFile>) files)
		{
			myCopy.files.add(bf);
		}

		for (BackupFile bf : (ArrayList<BackupFile>) extraFiles)
		{
			myCopy.extraFiles.add(bf);
		}

		myCopy.marked = marked;
		myCopy.deltaFile = deltaFile;
		myCopy.deltaChecked = deltaChecked;

		for (BackupFile bf : (ArrayList<BackupFile>) deltaFiles)
		{
			myCopy.deltaFiles.add(bf);
		}

		for (BackupFile bf : (ArrayList<BackupFile>) deltaExtraFiles)
		{
			myCopy.deltaExtraFiles.add(bf);
		}

		return myCopy;
	}

	BackupNodeInfo(NodeFactory pwFactory, VCenterConnection source, AccessMarker marker)
	{
		this(pwFactory, source);
	}

	BackupNodeInfo(NodeFactory pwFactory, BackupEntry entry, AccessMarker marker)
	{
		this(pwFactory, entry);
	}

	BackupNodeInfo(NodeFactory pwFactory, String path, AccessMarker marker)
	{
		this(pwFactory, path);
	}

	/**
	 * These static helpers let BackupNodeTree reach the private operations by passing the node in
	 * explicitly.
	 */
	static Collection childrenOf(BackupNodeInfo node)
	{
		return node.getChildren();
	}

	static BackupFile fullFileOf(BackupNodeInfo node, boolean isWoD)
	{
		return node.findFullFile(isWoD);
	}

	static BackupFile backupOf(BackupNodeInfo node, VCenterConnection source, String timeTag, boolean isWoD, boolean isVddk, String fileFilter, long minFullSize, int maxFileCnt,
		int maxFileRatio, BackupSetEvent event, ObcRes res)
	{
		return node.backupDisk(source, timeTag, isWoD, isVddk, fileFilter, minFullSize, maxFileCnt, maxFileRatio, event, res);
	}

	static void finishVmOf(BackupNodeInfo node) throws VddkException
	{
		node.finishDiskSession();
	}
}
