/*
 * Stands for a change-tracked (VDDK) delta of a VM disk, with a VddkDeltaHandle carrying the
 * metadata. serialize and deserialize add the handle's own data after the base FileItem fields.
 * saveDelta writes a local delta file made of sections: a "1.0" header, a block holding the item
 * key, and then the delta data. prepareDelta reads such a file back section by section and applies
 * each section to a source disk. uuid, changeId and snapshotId are set only through their setters,
 * which VddkDiskFile.createDelta calls.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.util.PathUtil;
import com.ixdaria.afc.vmware.vddk.VddkDeltaStream;
import com.ixdaria.afc.vmware.vddk.VddkException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class VddkDeltaFile
	extends FileItem {

	private final static FileType vddkDeltaType = FileType.FileVmVddkDelta;

	private VddkDeltaHandle deltaHandle;
	private String uuid = "";
	private String changeId = "";
	private String snapshotId = "";


	private VddkDeltaFile(ConnectionContext context, VddkDeltaHandle deltaHandle, RestoreFilter filter, String parentPath, String displayName, BackupItem parent) {
		// The base constructor is given placeholder ids and hash; a null handle would fail at
		// setName, but create rejects null handles first.
		super(context, (short)0, 0, 0, "<INIT>", DEFAULT_HASH);

		this.deltaHandle = deltaHandle;
		kind = FileKind.VmVddkDeltaFile;

		label = "";
		remotePath = "";

		directory = parentPath;
		fileName = displayName;

		this.parent = parent;
		setName(this.deltaHandle.getConfigFileName());

		if (filter == null) {
			filter = RestoreFilter.create();
			filter.addPath(this.deltaHandle.getConfigFilePath());
		} // if

		setRestoreFilter(filter);
	} // VddkDeltaFile


	VddkDeltaFile(ConnectionContext context, short nodeId, int oid, int pid, String path, byte[] hash) {
		super(context, nodeId, oid, pid, path, hash);
	} // constructor


	public static VddkDeltaFile create(ConnectionContext context, VddkDeltaHandle deltaHandle, RestoreFilter filter, String parentPath, String displayName, BackupItem parent) {
		if (context == null || deltaHandle == null || parentPath == null || displayName == null)
			return null;

		return new VddkDeltaFile(context, deltaHandle, filter, parentPath, displayName, parent);
	} // create


	// *** FileItem specific method implementations ***

	@Override
	public FileType getType() {
		return vddkDeltaType;
	} // getType


	@Override
	public String getTypeName() {
		return ObjectType.VddkFile.toString();
	} // getTypeName


	// *** serialisable methods ***

	@Override
	public void serialize(DataOutput out) {
		super.serialize(out);

		deltaHandle.write(out);
	} // serialize


	@Override
	public void deserialize(DataInput in) {
		super.deserialize(in);

		// A fresh handle with all-null arguments is created so that read can fill it from the
		// stream.
		deltaHandle = new VddkDeltaHandle(getContext(), null, null, null, null, null);
		deltaHandle.read(in);
	} // deserialize


	// *** VddkDeltaFile specific methods ***

	public VddkDeltaHandle getDeltaHandle() {
		return this.deltaHandle;
	} // getDeltaHandle


	public boolean isChangeTracked() {
		return deltaHandle.hasChanges();
	} // isChangeTracked


	public static boolean isSupportedPath(String path) {
		return VddkDeltaHandle.isSupportedPath(path);
	} // isSupportedPath


	public String getVddkPath() {
		return deltaHandle.getVddkPath();
	} // getVddkPath


	public int getBlockSize()
	{
		return deltaHandle.getBlockSize();
	} // getBlockSize


	public String getUuid() {
		return uuid;
	} // getUuid


	public void setUuid(String uuid) {
		this.uuid = uuid;
	} // setUuid


	public String getChangeId() {
		return changeId;
	} // getChangeId


	public void setChangeId(String changeId) {
		this.changeId = changeId;
	} // setChangeId


	public String getSnapshotId() {
		return snapshotId;
	} // getSnapshotId


	public void setSnapshotId(String snapshotId) {
		this.snapshotId = snapshotId;
	} // setSnapshotId


	// *** static methods ***

	public static String getVersion() {
		return "1.0";
	} // getVersion


	/**
	 * Throws before opening the file if the VM does not support VDDK or if the path or disk is
	 * null.
	 */
	public static void prepareDelta(VmwareSourceBase sourceVm, VmDriveDisk sourceDisk, String localDeltaPath)
		throws VddkException, IOException {
		if (sourceVm == null || !sourceVm.isVddkSupported())
			throw new VddkException("VDDK not support (OS)");

		if (localDeltaPath == null || sourceDisk == null)
			throw new VddkException("Fail to prepare delta file (VDDK)");

		BufferedInputStream inStream = null;
		VddkDeltaHandle deltaHandle = null;

		try {
			inStream = new BufferedInputStream(new FileInputStream(localDeltaPath));
			boolean endOfFile = false;
			while (!endOfFile) {
				// The loop stops at the first header that is null or not "1.0", which ends the
				// sections of the file.
				String fileVersion = VddkDeltaStream.readHeader(inStream);
				if (fileVersion != null && fileVersion.equals("1.0")) {
					// read metadata
					byte[] fileMeta = VddkDeltaStream.readBlock(inStream);
					if (fileMeta != null) {
						// The metadata block holds the item key written by saveDelta; the matching
						// item's handle metadata is copied onto a new handle bound to the target
						// disk.
						VddkDeltaFile deltaFile = (VddkDeltaFile)sourceVm.findItem(new String(fileMeta), "");
						if (deltaFile != null) {
							deltaHandle = new VddkDeltaHandle(deltaFile.getContext(), null, null, sourceDisk, null, null);
							deltaHandle.setMetadata(deltaFile.getDeltaHandle().getMetadata());
						} // if
					} // if

					// When no item matched, this section's delta is not applied and the loop goes
					// on to read the next header.
					if (deltaHandle != null) {
						deltaHandle.setMessage(deltaHandle.getDescription());
						if (!deltaHandle.connect(false))
							throw new VddkException("Fail to connect to VM disk (VDDK)");

						deltaHandle.applyDelta(inStream);
						deltaHandle.disconnect();
						// Cleared after disconnecting so that the finally block disconnects only a
						// handle left connected by a failure.
						deltaHandle = null;
					} // if
				} else endOfFile = true;
			} // while
		} finally {
			if (inStream != null) inStream.close();
			if (deltaHandle != null) deltaHandle.disconnect();
		} // try...finally
	} // prepareDelta


	public static void saveDelta(VddkDeltaFile deltaFile, String localDeltaPath)
		throws VddkException, IOException {
		// Both checks throw before anything is opened. A failed connect throws before the try, so
		// no disconnect runs for it.
		if (deltaFile == null || localDeltaPath == null)
			throw new VddkException("Fail to prepare delta file (VDDK)");

		VddkDeltaHandle deltaHandle = deltaFile.getDeltaHandle();
		if (deltaHandle == null || !deltaHandle.connect(true))
			throw new VddkException("Fail to connect to VM disk (VDDK)");

		BufferedOutputStream outStream = null;
		try {
			File deltaPath = new File(localDeltaPath);
			// Any old delta file is removed and missing parent folders are created before writing
			// starts.
			if (deltaPath.exists()) deltaPath.delete();
			File path = new File(PathUtil.getParent(localDeltaPath));
			if (!path.exists()) path.mkdirs();
			outStream = new BufferedOutputStream(new FileOutputStream(localDeltaPath));

			// track disk changes ?
			if (deltaHandle.hasChanges()) {
				// write the delta file header (version)
				VddkDeltaStream.writeHeader(outStream, "1.0");

				// write the delta file handle data (metadata for delta file)
				if (VddkDeltaStream.writeBlock(outStream, deltaFile.getItemKey().getBytes()) > 0)
					deltaHandle.writeDelta(outStream);
			} else {
				// inform client log delta file not available
				deltaHandle.setProgress(100);
				deltaHandle.setMessage("Same VDDK delta info");
			} // if...else
			outStream.flush();
			outStream.close();
			// Cleared after close so the finally block closes only a stream left open by a failure.
			outStream = null;
			// The item takes the on-disk modification time of the finished file.
			deltaFile.lastModified = (new File(localDeltaPath)).lastModified();
		} catch(Exception e) {
			// Every failure inside the try, I/O included, becomes a VddkException that keeps only
			// the message.
			throw new VddkException(e.getMessage());
		} finally {
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					// the earlier failure is the one reported
				} // try...catch
			} // if
			// Runs on every path after a successful connect, so the handle is always released.
			deltaHandle.disconnect();
		} // try...finally
	} // saveDelta

} // VddkDeltaFile
