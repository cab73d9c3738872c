/*
 * Stands for a VM disk captured through VDDK, described by a VmdkDiskEntry. The private
 * constructor derives the remote folder from the disk's resolved path, and when no filter is given
 * it builds one from the config file path. serialize and deserialize add the disk entry after the
 * base fields. createDelta makes a VddkDeltaFile next to this item, copying its paths, forced flag
 * and timestamp. The parent item has to be a VmDriveDisk for createDelta or isEnabled to do
 * anything.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.util.PathUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class VddkDiskFile
	extends FileItem {

	private final static FileType vddkDiskType = FileType.FileVmVddkDisk;

	private VmdkDiskEntry diskHandle;


	private VddkDiskFile(ConnectionContext context, VmdkDiskEntry diskHandle, RestoreFilter filter, String parentPath, String displayName, BackupItem parent) {
		super(context, (short)0, 0, 0, "<INIT>", DEFAULT_HASH);

		this.diskHandle = diskHandle;
		kind = FileKind.VmVddkDiskFile;

		label = "";
		String defaultPath = this.diskHandle.getResolvedPath();
		String separator = PathUtil.getSeparator(defaultPath);
		// remotePath becomes the parent folder of the resolved disk path, with that path's
		// separator appended if it is missing.
		remotePath = PathUtil.getParent(defaultPath);
		if (!remotePath.endsWith(separator)) remotePath += separator;

		directory = parentPath;
		this.fileName = displayName;

		this.parent = parent;
		setName(this.diskHandle.getConfigFileName());

		if (filter == null) {
			filter = RestoreFilter.create();
			filter.addPath(this.diskHandle.getConfigFilePath());
		} // if

		setRestoreFilter(filter);
	} // VddkDiskFile


	VddkDiskFile(ConnectionContext context, short nodeId, int oid, int pid, String path, byte[] hash) {
		super(context, nodeId, oid, pid, path, hash);
	} // constructor


	public static VddkDiskFile create(ConnectionContext context, VmdkDiskEntry diskHandle, RestoreFilter filter, String parentPath, String displayName, BackupItem parent) {
		if (context == null || diskHandle == null || parentPath == null || displayName == null)
			return null;

		return new VddkDiskFile(context, diskHandle, filter, parentPath, displayName, parent);
	} // create


	// *** FileItem specific method implementations ***

	@Override
	public FileType getType() {
		return vddkDiskType;
	} // getType


	@Override
	public String getTypeName() {
		return ObjectType.VddkFile.toString();
	} // getTypeName


	// *** serialisable methods ***

	@Override
	public void serialize(DataOutput out) {
		super.serialize(out);

		diskHandle.write(out);
	} // serialize


	@Override
	public void deserialize(DataInput in) {
		super.deserialize(in);

		// The placeholder arguments, including -1 and 0L, are only a shell that read then fills
		// from the stream.
		diskHandle = new VmdkDiskEntry(getContext(), null, null, -1, 0L, null, null);
		diskHandle.read(in);
	} // deserialize


	// *** VddkDiskFile specific methods ***

	@Override
	public void applyTimestamp(long source) {
		// Unlike FileItem, this class stores the given time as lastModified.
		setLastModified(source);
	} // applyTimestamp


	@Override
	public boolean prepareTarget()
		throws IOException {
		File target = new File(localPath);
		if (target.exists()) target.delete();
		File path = new File(PathUtil.getParent(localPath));
		if (!path.exists()) path.mkdirs();

		// "touch" the file with a file object
		target.createNewFile();
		// set last modified time to the local file's time
		setLastModified(target.lastModified());

		return true;
	} // prepareTarget


	public VddkDeltaFile createDelta(String parentPath, String changeId, String snapshotId, boolean userInitiated) {
		VddkDeltaFile deltaFile = null;
		if (parent instanceof VmDriveDisk) {
			// The tag is "F" for a path that VddkDeltaFile supports. Otherwise it is "I" when the
			// user started the delta and "D" when not. The tag is also stored as the delta's uuid.
			String deltaTag = "F";
			if (!VddkDeltaFile.isSupportedPath(parentPath)) {
				if (userInitiated)
					deltaTag = "I";
				else
					deltaTag = "D";
			} // if

			// Returns null when the parent is not a VmDriveDisk or when createVddkSpec returns
			// null.
			deltaFile = ((VmDriveDisk)parent).createVddkSpec(parentPath, changeId, deltaTag);
			if (deltaFile != null) {
				deltaFile.setUuid(deltaTag);
				deltaFile.setChangeId(changeId);
				deltaFile.setSnapshotId(snapshotId);

				String delta = deltaFile.getName();
				String localParent = "", remoteParent = "";
				// The item paths of the delta reuse this item's folders with a "/" separator. An
				// empty or null path gives just the delta name.
				if (localItemPath != null && !"".equals(localItemPath))
					localParent = PathUtil.getParent(localItemPath) + "/";
				if (remoteItemPath != null && !"".equals(remoteItemPath))
					remoteParent = PathUtil.getParent(remoteItemPath) + "/";
				deltaFile.setLocalItemPath(localParent + delta);
				deltaFile.setRemoteItemPath(remoteParent + delta);
				// The delta's local file is placed in the same folder as this item's local file,
				// with the delta name as its file name.
				deltaFile.resolveLocalPath(PathUtil.getParent(localPath), delta);
				deltaFile.setForced(forced);
				deltaFile.setLastModified(lastModified);
			} // if
		} // if

		return deltaFile;
	} // createDelta


	public boolean isEnabled() {
		// Calls prepareDelta on the parent, so checking this can have side effects on the parent
		// disk.
		return ((parent instanceof VmDriveDisk) && ((VmDriveDisk)parent).prepareDelta());
	} // isEnabled


	public String getDiskPath() {
		return diskHandle.getDiskPath();
	} // getDiskPath


	public void registerDisks(String parentPath, ArrayList diskFileName, ArrayList diskExtents) {
		diskHandle.remapDiskPath(parentPath, diskFileName, diskExtents);
	} // registerDisks


	public boolean isSnapshotted() {
		return diskHandle.exists();
	} // isSnapshotted


	public boolean matchesDisk(DiskIdentifier diskKey) {
		return diskHandle.existsOnDatastore(diskKey.getKey());
	} // matchesDisk

} // VddkDiskFile
