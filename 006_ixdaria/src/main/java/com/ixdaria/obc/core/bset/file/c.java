/*
 * Sort key of the change table, made of an operation type, a directory level, an upper-cased file
 * name and a CRC-based path string. compareTo orders by type ordinal, then level, then name, then
 * path string, so each type forms a contiguous run grouped by level and name. The range factories
 * build bounding keys from the two sentinel objects, which compareNames recognises by reference.
 * writeBytes and readBytes define the stored byte form and must stay in step.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.ByteUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.backup.BlockFileApi;
import com.ixdaria.backup.BptKey;
import com.ixdaria.backup.FileOperationType;
import com.ixdaria.backup.oX;

import java.io.UnsupportedEncodingException;

public class c implements BptKey, BlockFileApi
{
	private FileOperationType type;
	private String fileName = "";
	private String filePath = "";
	private int dirLevel;

	/**
	 * Sentinels are matched by identity in compareNames, so only these exact objects act as
	 * bounds; equal text read back from bytes compares as an ordinary string.
	 */
	public static String highSentinel = "\uFFFF";
	public static String lowSentinel = "";

	public c()
	{
	} // c

	public c(c key)
	{
		this.type = key.type;
		this.fileName = key.fileName;
		this.filePath = key.filePath;
		this.dirLevel = key.dirLevel;
	} // c

	public c(FileOperationType type, oX source)
	{
		this(type, source.getName().toUpperCase(), source.getPath());
	} // c

	private c(FileOperationType type, String name, String path)
	{
		this.type = type;
		this.fileName = name;
		// Only the CRC text of the path is kept, so two paths with the same checksum and name at
		// one level give equal keys.
		this.filePath = BackupFileChangeTable.crc32Hex(path);

		// Delete types use the inverted level so that, within a delete type, deeper entries sort
		// first; other types sort shallow to deep.
		if(FileOperationType.DELETE_LINK_FILE.equals(type) || FileOperationType.DELETE_LINK_DIRECTORY.equals(type) || FileOperationType.DELETE_FILE.equals(type) || FileOperationType.DELETE_DIRECTORY.equals(type))
			dirLevel = countLevelsInverted(path);
		else
			dirLevel = countLevels(path);

	} // c

	public static c rangeStart(FileOperationType prefix)
	{
		c key = new c();
		key.setType(prefix);
		// MIN_VALUE and the low sentinels make this key compare below every real key of its type,
		// just as rangeEnd's MAX_VALUE and high sentinels compare above them.
		key.setDirLevel(Integer.MIN_VALUE);
		key.setFileName(c.lowSentinel);
		key.setFilePath(c.lowSentinel);
		return key;
	} // rangeStart

	public static c rangeEnd(FileOperationType prefix)
	{
		c key = new c();
		key.setType(prefix);
		key.setDirLevel(Integer.MAX_VALUE);
		key.setFileName(c.highSentinel);
		key.setFilePath(c.highSentinel);
		return key;
	} // rangeEnd

	public static c nameRangeStart(FileOperationType prefix, int level, String filename)
	{
		c key = new c();
		key.setType(prefix);
		key.setDirLevel(level);
		key.setFileName(filename);
		// Fixing the type, level and name while the path takes the sentinels selects every path
		// hash for that name at that level.
		key.setFilePath(c.lowSentinel);
		return key;
	} // nameRangeStart

	public static c nameRangeEnd(FileOperationType prefix, int level, String filename)
	{
		c key = new c();
		key.setType(prefix);
		key.setDirLevel(level);
		key.setFileName(filename);
		key.setFilePath(c.highSentinel);
		return key;
	} // nameRangeEnd

	public void setFileName(String n) {
		this.fileName = n;
	} // setFileName

	public int getDirLevel() {
		return this.dirLevel;
	} // getDirLevel

	public void setDirLevel(int l) {
		this.dirLevel = l;
	} // setDirLevel

	public void setType(FileOperationType t) {
		this.type = t;
	} // setType

	public void setFilePath(String p) {
		this.filePath = p;
	} // setPath

	public Object clone() {
		return new c(this);
	} // clone

	private static int countLevels(String path) {
		int level = 0;

		if(path != null) {
			char separator = FileOps.getSeparatorChar(path);

			// Counts separator occurrences; with backslash separators C:\a\b gives 2, and C:\
			// gives 1, which the root rule below turns into 0.
			int pos = path.indexOf(separator);
			while(pos >= 0) {
				level++;
				pos = path.indexOf(separator, pos + 1);
			} // while

			if(level == 1 && path.length() > 0 && (path.charAt(path.length() - 1) == separator)) {
				level = 0; // the extra 1 is the final separator of root directory
			} // if
		} // if

		// UNC paths drop one level for the leading double backslash: \\host\share\f counts 4
		// separators and ends at 3, while a bare \\ is level 0.
		if(path.startsWith("\\\\"))
			if(path.equals("\\\\"))
				level = 0; // root
			else
				level--; // extra \\host.

		return level;
	} // countLevels

	private static int countLevelsInverted(String path)
	{
		int level = 0;

		if(path != null)
		{
			char separator = FileOps.getSeparatorChar(path);

			int pos = path.indexOf(separator);
			while(pos >= 0)
			{
				level++;
				pos = path.indexOf(separator, pos + 1);
			} // while

			if(level == 1 && path.length() > 0 && (path.charAt(path.length()-1) == separator))
			{
				level = 0; // the extra 1 is the final separator of root directory
			} // if
		} // if

		if(path.startsWith("\\\\"))
			if(path.equals("\\\\"))
				level = 0; // root
			else
				level--; // extra \\host.

		// Maps depth into the slot range in reverse: depth 0 gives 2047 and depth 3 gives 2044,
		// while a depth above 2047 gives a negative value.
		return 2048 - 1 - level;
	} // countLevelsInverted

	public byte[] toBytes() {
		// The first pass, with a null buffer, only measures the length that sizes the array for
		// the second pass.
		byte[] m = new byte[this.writeBytes(null, 0, Integer.MAX_VALUE)];
		this.writeBytes(m, 0, Integer.MAX_VALUE);
		return m;
	} // toBytes

	public int writeBytes(byte[] data, int offset, int bufferLength) {
		try {
			// Layout is one byte of type ordinal, a 4-byte level, then the name and path strings
			// in UTF-8; readBytes reads the same fields in the same order.
			if(data != null)
				data[offset] = (byte)type.ordinal();
			offset++;
			offset = ByteUtil.writeInt(this.dirLevel, data, offset, true);
			offset = StringUtil.writeString(this.fileName, "UTF8", data, offset, true);
			offset = StringUtil.writeString(this.filePath, "UTF8", data, offset, true);
		}catch (UnsupportedEncodingException ex){
			throw new RuntimeException("[BackupFileChangeKey.write] UnsupportedEncodingException=" + ex.getMessage());
		} // try

		return offset;
	} // writeBytes

	public int getByteLength() {
		return this.toBytes().length;
	} // getByteLength

	public int readBytes(byte[] m, int offset, int bufferLength) {
		try {
			StringBuffer sb = new StringBuffer(1024);
			// The byte is read as signed, so only ordinals 0..127 round-trip; any read failure is
			// rethrown as a RuntimeException.
			type = FileOperationType.VALUES[(m[offset])];

			offset++;
			this.dirLevel = ByteUtil.readInt(m, offset, true);
			// Unlike writeBytes, this offset is advanced by hand, so the level must stay exactly
			// four bytes.
			offset += 4;

			offset = StringUtil.readString(m, offset, true, "UTF8", sb);
			this.fileName = sb.toString();

			offset = StringUtil.readString(m, offset, true, "UTF8", sb);
			this.filePath = sb.toString();
		} catch (Exception e) {
			throw new RuntimeException("[BackupFileChangeKey.parseBytes] UnsupportedEncodingException=" + e.getMessage());
		} // try

		return offset;
	} // readBytes

	public boolean equals(Object o) {
		// Equality is defined through compareTo, so a non-c argument throws instead of returning
		// false.
		return this.compareTo(o) == 0;
	} // equals

	public int compareTo(Object o) {
		if(!(o instanceof c))
			throw new RuntimeException("[BackupFileChangeKey.compareTo] other is not of BackupFileChangeKey type!");

		c other = (c)o;

		if(type.ordinal() == other.type.ordinal())
		{
			if(this.dirLevel == other.dirLevel)
			{
				int x = this.compareNames(this.fileName, other.fileName);
				if(x == 0)
				{
					int y = this.compareNames(this.filePath, other.filePath);
					x = y;
				} // if

				return x;
			} // if
			else
			{
				if(this.dirLevel < other.dirLevel)
					return -1;
				else
					return 1;

			} // else

		} // if
		else
		{
			if(type.ordinal() < other.type.ordinal())
				return -1 ;
			else
				return 1;

		} // else
	} // compareTo

	public String toString() {
		return "[BackupFileChangeKey] Type='" + type.toString() + "' DirLevel='" + this.dirLevel + "' FileName='" + this.fileName + "' FilePath='" + this.filePath + "'";
	} // toString

	private int compareNames(String s1, String s2) {
		if(lowSentinel == s1)
			if(lowSentinel == s2)
				return 0;
			else
				return -1;

		if(highSentinel == s1)
			if(highSentinel == s2)
				return 0;
			else
				return 1;

		if(lowSentinel == s2)
			return 1;

		if(highSentinel == s2)
			return -1;

		return s1.compareTo(s2);
	} // compareNames
} // c
