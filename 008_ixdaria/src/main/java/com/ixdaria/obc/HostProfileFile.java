/*
 * Backs a host profile with a local file whose content is the profile's text. create rejects a
 * null context, profile, parent path or display name and returns null. The private constructor
 * names the item after the profile and, when no filter is given, builds one from the profile's
 * path. prepareTarget writes the text to localPath, so resolveLocalPath has to have run first.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.util.PathUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class HostProfileFile
	extends FileItem {

	private final static FileType hostProfileType = FileType.FileHostProfile;

	private HostProfileInfo profile;

	private HostProfileFile(ConnectionContext context, HostProfileInfo contents, RestoreFilter filter, String parentPath, String displayName, BackupItem parent) {
		// Chains to the package constructor with placeholder ids, path and hash, and then fills in
		// the file fields.
		this(context, (short)0, 0, 0, "<INIT>", DEFAULT_HASH);

		this.profile = contents;

		kind = FileKind.HostProfile;
		label = this.profile.getName();
		remotePath = "";

		directory = parentPath;
		fileName = displayName;

		this.parent = parent;
		setName(label);

		if (filter == null) {
			filter = RestoreFilter.create();
			filter.addPath(this.profile.getPath());
		} // if

		setRestoreFilter(filter);
	} // HostProfileFile


	HostProfileFile(ConnectionContext context, short nodeId, int oid, int pid, String path, byte[] hash) {
		super(context, nodeId, oid, pid, path, hash);
	} // constructor


	public static HostProfileFile create(ConnectionContext context, HostProfileInfo contents, RestoreFilter filter, String parentPath, String displayName, BackupItem parent) {
		if (context == null || contents == null || parentPath == null || displayName == null)
			return null;

		return new HostProfileFile(context, contents, filter, parentPath, displayName, parent);
	} // create


	// *** FileItem specific method implementations ***

	@Override
	public FileType getType() {
		return hostProfileType;
	} // getType


	@Override
	public Object getPayload() {
		String data = profile.getContent();
		if (data == null) data = "";
		// A null or empty content is returned as "" and also marks the inherited payloadAvailable
		// flag as false.
		if ("".equals(data)) {
			// mark the payload as unavailable
			payloadAvailable = false;
		} // if

		return data;
	} // getPayload


	@Override
	public boolean prepareTarget()
		throws IOException {

		File output = new File(localPath);
		// An existing target is deleted before the checks below, so an old file is gone even when
		// false is returned.
		if (output.exists()) output.delete();
		File path = new File(PathUtil.getParent(localPath));
		if (!path.exists()) path.mkdirs();

		if (profile.getProfile() == null) return false;

		String payload = profile.getContent();
		// Returns false when there is no profile object or no text, and nothing is written in that
		// case.
		if (payload == null || payload.length() == 0) return false;

		PrintWriter file = new PrintWriter(new FileWriter(localPath));
		file.print(payload);
		file.close();
		// PrintWriter does not throw on write errors, so checkError is the only way this code
		// detects a failed write.
		if (file.checkError()) throw new IOException("Unable to write " + localPath);

		// reset the file's timestamp
		setLastModified(0L);

		return true;
	} // prepareTarget

} // HostProfileFile
