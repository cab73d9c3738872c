/*
 * Stands for one file from a VM's folder, described by a VmConfigInfo. The kind is chosen from the
 * file name and the filter is used exactly as passed, null included. A non-restorable item reports
 * the remote file path as its local path, and its prepareTarget does nothing. A restorable item
 * downloads the file to localPath, or only creates an empty file when it is timestamped. In both
 * cases lastModified is set from the remote file's time. setTimestamped should be called before
 * prepareTarget and applyTimestamp, since both read the flag.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.util.PathUtil;

import java.io.File;
import java.io.IOException;

public class VmFileItem
	extends FileItem {

	private final static FileType vmType = FileType.FileVm;

	private VmConfigInfo vmInfo;

	private boolean restorable = false;
	private boolean timestamped = false;


	private VmFileItem(ConnectionContext context, VmConfigInfo item, RestoreFilter filter, String parentPath, String displayName, BackupItem parent, boolean restorable) {
		this(context, (short)0, 0, 0, "<INIT>", DEFAULT_HASH);

		this.vmInfo = item;

		kind = resolveKind(vmInfo.getName());

		label = vmInfo.getLabel();
		String defaultPath = vmInfo.getRemotePath();
		String separator = PathUtil.getSeparator(defaultPath);
		remotePath = PathUtil.getParent(defaultPath);
		// A separator is appended only when the parent folder does not already end with one.
		if (!remotePath.endsWith(separator)) remotePath += separator;

		directory = parentPath;
		this.fileName = displayName;

		this.parent = parent;

		this.restorable = restorable;

		setName(vmInfo.getName());
		setRestoreFilter(filter);
	} // VmFileItem


	VmFileItem(ConnectionContext context, short nodeId, int oid, int pid, String path, byte[] hash) {
		super(context, nodeId, oid, pid, path, hash);
	} // constructor


	public static VmFileItem create(ConnectionContext context, VmConfigInfo item, RestoreFilter filter, String parentPath, String displayName, BackupItem parent, boolean restorable) {
		if (context == null || item == null || parentPath == null || displayName == null)
			return null;

		return new VmFileItem(context, item, filter, parentPath, displayName, parent, restorable);
	} // create


	// *** FileItem specific method implementations ***

	@Override
	public FileType getType() {
		return vmType;
	} // getType


	@Override
	public Object getPayload() {
		return vmInfo;
	} // getPayload


	@Override
	public String getLocalPath() {
		if (restorable) return super.getLocalPath();

		// When not restorable, the VM file's own path is returned instead of a resolved local
		// path.
		return vmInfo.getFilePath();
	} // getLocalPath


	@Override
	public boolean isRestorable() {
		return restorable;
	} // isRestorable


	@Override
	public void applyTimestamp(long source) {
		// Only timestamped items accept an external time; the others keep the remote time set by
		// prepareTarget.
		if (timestamped) setLastModified(source);
	} // applyTimestamp


	@Override
	public boolean prepareTarget()
		throws IOException {
		if (!isRestorable()) return true;

		File target = new File(localPath);
		if (target.exists()) target.delete();
		File path = new File(PathUtil.getParent(localPath));
		if (!path.exists()) path.mkdirs();

		VmwareSourceBase host = getContext().getSource();

		// A timestamped item skips the download and gets an empty file instead.
		if (timestamped) {
			// "touch" the file with a file object
			target.createNewFile();
		} else {
			// download the file from the remote datastore
			host.download(vmInfo.getFilePath(), localPath);
		} // if

		// set last modified time to the remote file's time
		setLastModified(host.getLastModified(vmInfo.getFilePath()));

		return true;
	} // prepareTarget


	// *** VmFileItem specific methods ***

	public void setTimestamped(boolean state) {
		timestamped = state;
	} // setTimestamped


	// *** private auxiliary methods ***

	private FileKind resolveKind(String path) {
		// Example: "disk1.vmdk" gives VmHardDiskFile, "a.flp" gives VmFloppyFile, and "vm.vmx" or
		// any other name gives VmConfigFile. The match is case-sensitive.
		if (path.endsWith(".flp")) return FileKind.VmFloppyFile;
		else if (path.endsWith(".vmdk")) return FileKind.VmHardDiskFile;

		return FileKind.VmConfigFile;
	} // resolveKind

} // VmFileItem
