/*
 * A backup item that stands for a local file rather than a vSphere entity. Its entity lookups
 * return null or false, and it is always accessible, eligible and never skipped. After the base
 * fields it serializes the kind, remote path, directory and file name, and deserialize reads them
 * back in that same order. label, localPath, forced and lastModified are not written by serialize.
 * Subclasses set the descriptive fields when they are created, then call resolveLocalPath and
 * prepareTarget to produce the local copy, and lastModified records that copy's timestamp.
 */
package com.ixdaria.obc;

import com.vmware.vim25.mo.ManagedEntity;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class FileItem
	extends BackupItem {

	private final static FileType defaultType = FileType.File;

	protected String label = "";
	protected FileKind kind;
	protected String directory = "";
	protected String fileName = "";
	protected String remotePath = "";
	protected BackupItem parent;

	protected String localPath = "";

	protected boolean forced = false;
	protected long lastModified = 0L;


	FileItem(ConnectionContext context, short nodeId, int oid, int pid, String path, byte[] hash) {
		super(context, nodeId, oid, pid, path, hash);
	} // constructor


	// *** abstract method implementations ***

	@Override
	public FileType getType() {
		return defaultType;
	} // getType


	@Override
	public String getTypeName() {
		return ObjectType.File.toString();
	} // getTypeName


	@Override
	public String getVariant() {
		return "";
	} // getVariant


	@Override
	public ManagedEntity getManagedObject() {
		return null;
	} // getManagedObject


	@Override
	public ManagedEntity getParentEntity() {
		return getManagedObject();
	} // getParentEntity


	@Override
	public ManagedEntity getPoolEntity() {
		return null;
	} // getPoolEntity


	@Override
	public boolean matchesEntity(ManagedEntity e) {
		return false;
	} // matchesEntity


	@Override
	public ArrayList listItems(boolean detach) {
		return null;
	} // listItems


	@Override
	public boolean isContainer() {
		return false;
	} // isContainer


	@Override
	public boolean isAccessible() {
		return true;
	} // isAccessible


	@Override
	public boolean isEligible(ManagedEntity targetEntity, boolean jobEsxAll, boolean jobVmAll) {
		return true;
	} // isEligible


	@Override
	public boolean isSkipped() {
		return false;
	} // isSkipped


	// *** serialisable methods ***

	@Override
	public void serialize(DataOutput out) {
		super.serialize(out);

		writeEnum(out, kind);
		writeString(out, remotePath);
		writeString(out, directory);
		writeString(out, fileName);
	} // serialize


	@Override
	public void deserialize(DataInput in) {
		super.deserialize(in);

		// The kind is read back as a type code and mapped through FileKind.fromCode, the
		// counterpart of writeEnum in serialize.
		kind = FileKind.fromCode(readTypeCode(in));
		remotePath = readString(in, (String)null);
		directory = readString(in, (String)null);
		fileName = readString(in, (String)null);
	} // deserialize


	// *** comparable methods ***

	@Override
	public boolean equals(Object value) {
		if (value == null) return false;
		if (!(value instanceof FileItem)) return false;

		FileItem instance = (FileItem)value;
		// Equality depends only on itemId, so two file items with different paths but the same id
		// are equal.
		return (itemId == instance.itemId);
	} // equals


	// *** FileItem specific method implementations ***

	@Override
	public boolean isPlaceholder() {
		return false;
	} // isPlaceholder


	public Object getPayload() {
		return null;
	} // getPayload


	public FileKind getKind() {
		return kind;
	} // getKind


	public String getLabel() {
		return label;
	} // getLabel


	public String getRemotePath() {
		return remotePath;
	} // getRemotePath


	public String getFullPath() {
		String path = directory;
		// Example: directory "backup" and fileName "vm.vmx" give "backup" + File.separator +
		// "vm.vmx"; an empty fileName returns just the directory.
		if (fileName.length() > 0)
			path += File.separator + fileName;

		return path;
	} // getFullPath


	public String getDirectory() {
		return directory;
	} // getDirectory


	public String getFileName() {
		return fileName;
	} // getFileName


	public String getLocalPath() {
		return localPath;
	} // getLocalPath


	/**
	 * Sets localPath to the source, a platform separator and then either parent or, when parent is
	 * null or empty, this item's name. For example, ("/tmp", "") gives "/tmp" + separator +
	 * getName().
	 */
	public void resolveLocalPath(String source, String parent) {
		localPath = source + File.separator;
		if (parent != null && !"".equals(parent))
			localPath += parent;
		else
			localPath += getName();
	} // resolveLocalPath


	public void setForced(boolean state) {
		this.forced = state;
	} // setForced


	public void setLastModified(long source) {
		this.lastModified = source;
	} // setLastModified


	/**
	 * Ignores the time in this class; subclasses override it to record the time.
	 */
	public void applyTimestamp(long source) {
		// NO IMPLEMENTATION
	} // applyTimestamp


	public long getLastModified() {
		return lastModified;
	} // getLastModified


	@Override
	protected String buildPath() {
		// Joins with "/" whatever the platform, unlike getFullPath, which uses File.separator.
		if (parent != null)
			return parent.getItemPath() + "/" + getItemName();

		return getItemName();
	} // buildPath


	@Override
	public boolean needsUpdate(boolean state) {
		// A forced item always reports that it needs an update, whatever the state passed in.
		return (forced || state);
	} // needsUpdate


	@Override
	public String getDisplayName() {
		return getCaption();
	} // getDisplayName


	@Override
	public String getAlternatePath() {
		return null;
	} // getAlternatePath


	public boolean isRestorable() {
		return true;
	} // isRestorable


	public boolean prepareTarget()
		throws IOException {
		return true;
	} // prepareTarget

} // FileItem
