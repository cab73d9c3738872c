/*
 * Request block for one backup set. Constructors store the set, job, sequence and optional extra
 * values as named parameters. addFile collects per-file parameter lists, and writeTo streams the
 * inherited header, the parameters, the files tagged FILE1, FILE2 and so on, and the footer.
 * buildQueryString forms the URL query that URL-building subclasses and the suffix getters append.
 */
package com.ixdaria.obc;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Vector;

public abstract class BackupBlock extends AdTask {
	/**
	 * Per-file parameter lists in the order they were added; writeTo and getSize number them from
	 * FILE1 in this order.
	 */
	private Vector files = new Vector(64, 64);
	/**
	 * Starts at 1 and rises by one per added file, so it is always one more than the number of
	 * files; hasNoFiles depends on that start value.
	 */
	private int blockCount = 1;
	/**
	 * Left as "" (and backupJob as null) by the first constructor, which stores no BACKUP_SET or
	 * BACKUP_JOB parameter.
	 */
	private String backupSet = "";
	private String backupJob;
	private String blockName;
	private String blockPath;

	public BackupBlock(String loginName, String password, BackupContext user) {
		super(loginName, password, user);

		blockName = loginName;
		blockPath = password;
	}

	public BackupBlock(String loginName, String password, String backupSetName, String backupJobName, long seq, BackupContext user) {
		super(loginName, password, user);
		putString("BACKUP_SET", backupSetName);
		putString("BACKUP_JOB", backupJobName);
		putLong("SEQ", seq);
		backupSet = backupSetName;
		blockName = loginName;
		blockPath = password;
		backupJob = backupJobName;
	}

	public BackupBlock(String loginName, String password, String backupSetName, String backupJobName, long seq, String others, BackupContext user) {
		super(loginName, password, user);
		putString("BACKUP_SET", backupSetName);
		putString("BACKUP_JOB", backupJobName);
		putLong("SEQ", seq);
		putString("OTHERS", others);
		backupSet = backupSetName;
		blockName = loginName;
		blockPath = password;
		backupJob = backupJobName;
	}

	/**
	 * Stores no SEQ parameter, unlike the other constructors that carry extra values.
	 */
	public BackupBlock(String loginName, String password, String backupSetName, String backupJobName, String others, BackupContext user) {
		super(loginName, password, user);
		putString("BACKUP_SET", backupSetName);
		putString("BACKUP_JOB", backupJobName);
		putString("OTHERS", others);
		backupSet = backupSetName;
		blockName = loginName;
		blockPath = password;
		backupJob = backupJobName;
	}

	public BackupBlock(String loginName, String password, String backupSetName, String backupJobName, long seq, String host, String port, BackupContext user) {
		super(loginName, password, host, port, user);
		putString("BACKUP_SET", backupSetName);
		putString("BACKUP_JOB", backupJobName);
		putLong("SEQ", seq);
		backupSet = backupSetName;
		blockName = loginName;
		blockPath = password;
		backupJob = backupJobName;
	}

	public BackupBlock(String loginName, String password, String backupSetName, String backupJobName, long seq, String others, String host, String port, BackupContext user) {
		super(loginName, password, host, port, user);
		putString("BACKUP_SET", backupSetName);
		putString("BACKUP_JOB", backupJobName);
		putLong("SEQ", seq);
		putString("OTHERS", others);
		backupSet = backupSetName;
		blockName = loginName;
		blockPath = password;
		backupJob = backupJobName;
	}

	/**
	 * Also stores PATH, which toString reports.
	 */
	public BackupBlock(String loginName, String password, String backupSetName, String backupJobName, long seq, BackupContext user, String path) {
		super(loginName, password, user);
		putString("BACKUP_SET", backupSetName);
		putString("BACKUP_JOB", backupJobName);
		putLong("SEQ", seq);
		putString("PATH", path);
		backupSet = backupSetName;
		blockName = loginName;
		blockPath = password;
		backupJob = backupJobName;
	}

	/**
	 * Null files are dropped and do not advance blockCount.
	 */
	public final void addFile(FieldLengthParamList file) {
		if (file == null) {
			return;
		}
		files.add(file);
		blockCount += 1;
	}

	/**
	 * True until the first non-null addFile, because blockCount starts at 1.
	 */
	public final boolean hasNoFiles() {
		return blockCount == 1;
	}

	protected final String getBackupSet() {
		return backupSet;
	}

	protected final String getBackupJob() {
		return backupJob;
	}

	protected final String getPath() {
		return blockPath;
	}

	protected final BackupContext getUser() {
		return user;
	}

	/**
	 * Appends u, ver, os, ip and bset in that order, each value URL-encoded through UrlCodec. It
	 * adds &seq= only when SEQ is present and not "0": SEQ "3" ends the string in &seq=3, while
	 * SEQ "0" ends it after the encoded backup set. u comes from blockName and bset from the
	 * backupSet field, not from the BACKUP_SET parameter.
	 */
	protected final String buildQueryString() {
		String seq = getString("SEQ");

		return new StringBuffer().append("?u=").append(UrlCodec.encode(blockName)).append("&ver=").append(UrlCodec.encode("7.4")).append("&os=").append(UrlCodec.encode(ClientInfo.osName)).append("&ip=").append(UrlCodec.encode(getLocalIp())).append("&bset=").append(UrlCodec.encode(getBackupSet())).append((seq == null || "0".equals(seq) ? UrlCodec.encode("") : new StringBuffer().append("&seq=").append(UrlCodec.encode(seq)).toString())).toString();
	}

	/**
	 * The query string under the names the request classes of this block read it.
	 */
	protected final String getFileSuffix() { return buildQueryString(); }
	protected final String getSuffix() { return buildQueryString(); }
	protected final String getNameSuffix() { return buildQueryString(); }
	protected final String getFormatSuffix() { return buildQueryString(); }
	protected final String getItemName() { return buildQueryString(); }
	protected final String getQueryString() { return buildQueryString(); }

	public final String getName() {
		return blockName;
	}

	public final void finishBlock() {
		super.finishBlock();
	}

	/**
	 * Returns the sum of the byte counts reported for the header, each non-null inherited field,
	 * each file and the footer. Files are numbered by position, so the first file added is always
	 * FILE1.
	 */
	public final int writeTo(OutputStream os) throws IOException {
		os.write(header);
		int blockLen = header.length;
		Iterator iter = fields.iterator();
		while (iter.hasNext()) {
			ParamEntry ft = (ParamEntry) iter.next();
			if (ft != null) {
				blockLen += ft.write(os);
			}
		}

		int fileNumber = 1;
		iter = files.iterator();
		while (iter.hasNext()) {
			FieldLengthParamList fp = (FieldLengthParamList) iter.next();
			blockLen += fp.writeTagged(new StringBuffer().append("FILE").append(Integer.toString(fileNumber++)).toString(), os);
		}

		os.write(footer);
		blockLen += footer.length;
		return blockLen;
	}

	/**
	 * Adds each file's length, tagged FILE1, FILE2 and so on as in writeTo, to the size the
	 * superclass reports for the rest of the block.
	 */
	public final int getSize() {
		int len = 0;
		int fileNumber = 1;
		Iterator iter = files.iterator();
		while (iter.hasNext()) {
			FieldLengthParamList fp = (FieldLengthParamList) iter.next();
			len += fp.computeLength(new StringBuffer().append("FILE").append(Integer.toString(fileNumber++)).toString());
		}
		return super.getSize() + len;
	}

	/**
	 * Updates only the stored parameters. The backupSet and backupJob fields, and with them
	 * getBackupSet and buildQueryString, keep their constructor values.
	 */
	public final void setLoginInfo(String user, String password, String backupSetName, String backupJobName) {
		putString("LOGIN_NAME", user);
		putString("PASSWORD", password);
		putString("BACKUP_SET", backupSetName);
		putString("BACKUP_JOB", backupJobName);
		return;
	}

	/**
	 * Reports the PATH and SEQ parameters, which only some constructors store.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(new StringBuffer().append("BackupBlock File='").append(getString("PATH")).append("' SEQ='").append(getString("SEQ")).append("'").toString())
		;
		return buf.toString();
	}

	/**
	 * Iterates the live Vector, so adding a file while this iterator is in use makes its next call
	 * throw ConcurrentModificationException.
	 */
	public final Iterator iterateFiles() {
		return files.iterator();
	}
}
