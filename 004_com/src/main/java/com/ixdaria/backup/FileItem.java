/*
 * Holds the metadata of one backed-up file or directory and writes it field by field to a
 * DataOutput; readEntry restores the same fields in the same order. Instances are built from a
 * File, a LocalFile, a BackupFile or raw values, and getParent copies every field into a new
 * instance. Paths under the home path from getHomePath are stored relative to it. Paths beginning
 * with \\?\ have their alternate form shortened through a static prefix table shared by all
 * instances. writeEntry registers prefixes in that table, and readEntry's expandPath finds only
 * prefixes registered since the last resetCaches, so both directions depend on the same shared
 * static state.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.util.PathUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * A backed-up file entry that can be written to and read from a data stream.
 */
public class FileItem extends FileEntry3 implements ReadableUnit
{
	private boolean regularFile;
	private boolean directory;
	private String path; // absolute path
	private String alternatePath; // alternate path
	private short type;
	private long position;
	private long lastModified;
	private long crc;
	private String hashValue;
	private long checkpoint;
	private int revision;
	private int sequence;
	private String tag = "";

	// pairs of {short prefix, long prefix} used to shorten "\\?\" paths
	private static String prefixTable[][] = new String[26][];
	public static String seedLoadTag;
	/**
	 * currentPrefix is the long prefix of the pair last registered or matched, and currentKey is
	 * its short key; they are checked before scanning prefixTable, so runs of paths sharing one
	 * prefix skip the scan.
	 */
	private static String currentPrefix;
	private static String currentKey;

	private String category = "";
	private String subtype = "";
	private String extension = "";
	private String detail = "";
	private String createdTime = "";
	private String modifiedTime = "";
	private String attributes = "";
	private String forkId = "";
	private long logicalSize = 0;
	private String displayName = "", extra = "";
	private boolean flag = false;
	private long size;

	static
	{
		seedLoadTag = "SEEDLOAD";
		currentPrefix = "";
		currentKey = "";
	}

	public FileItem()
	{
	}

    public FileItem(File file, String aAltPath)
    {
        this(file, aAltPath, "");
    }

    /**
     * Records the absolute path and takes the file flags, timestamp and length at construction
     * time; position, checkpoint and sequence start at -1 and revision at 0, the same defaults the
     * 23-argument constructor passes on.
     */
    public FileItem(File file, String aAltPath, String aForkId)
	{
		this.path = file.getAbsolutePath();
		this.alternatePath = aAltPath;
		this.regularFile = file.isFile();
		this.directory = file.isDirectory();
        this.type = 0;
        this.position = -1L;
        this.lastModified = file.lastModified();
        this.size = file.length();
        this.crc = 0L;
        this.hashValue = "";
        this.checkpoint = -1L;
        this.revision = 0;
        this.sequence = -1;
        this.forkId = aForkId;
        logicalSize = file.length();
	}

    public FileItem(LocalFile file, String aAltPath, boolean aMacFork)
	{
        path = file.getPath();
        // An alternate path equal to the path is stored as empty, so getLogString and getPath fall
        // back to path.
        alternatePath = aAltPath.equals(path) ? "" : aAltPath;
        directory = file.isDirectory();
        regularFile = !directory;
        type = 0;
        position = -1L;
        lastModified = file.lastModified();
        size = file.length();
        crc = 0L;
        hashValue = "";
        checkpoint = -1L;
        revision = 0;
        sequence = -1;
        attributes = file.getAttributes();
        this.logicalSize = file.getLogicalSize();

		if (aMacFork)
		{
			forkId = "MAC_FORK_FILE";
		}
		else
		{
            // The fork id is the root index of the root matching path, as a decimal string, or
            // empty when that index is 0.
            int tRootIdx = PathUtil.getRootIndex(findMatchingRoot(path));
            if (0 == tRootIdx)
            {
				forkId = "";
			}
			else
			{
				forkId = Integer.toString(tRootIdx);
			}
		}
	}

    public FileItem(String path, boolean directory, String category, String subtype, String extension, String detail,
            long createdTime, long modifiedTime, long size, String attributes, String forkId, long logicalSize,
			String displayName, long logicalModifiedTime)
	{
        this.path = path;
        // The path doubles as the alternate path; lastModified comes from logicalModifiedTime,
        // while the created and modified times are kept as decimal strings.
        alternatePath = path;
        type = 0;
        regularFile = !directory;
        this.directory = directory;
        position = -1L;
        lastModified = logicalModifiedTime;
        this.size = size;
        crc = 0L;
        hashValue = "";
        checkpoint = -1L;
        revision = 0;
        sequence = -1;
        this.category = category;
        this.subtype = subtype;
        this.extension = extension;
        this.detail = detail;
        this.createdTime = Long.toString(createdTime);
        this.modifiedTime = Long.toString(modifiedTime);
        this.attributes = attributes;
        this.forkId = forkId;
        this.logicalSize = logicalSize;
        this.displayName = displayName;
	}

    public FileItem(String path, short type, boolean regularFile, boolean directory, long position,
            String lastModified, long crc, long size, long date, long seq, long timeStamp, String category,
            String subtype, String extension, String detail, String createdTime, String modifiedTime,
            String attributes, String forkId, long logicalSize, String displayName, String extra, boolean flag)
    {
        // Delegates with -1, 0 and -1 for the checkpoint, revision and sequence values.
        this(path, type, regularFile, directory, position, lastModified, crc, size, date, seq, timeStamp, -1L, 0, -1,
                category, subtype, extension, detail, createdTime, modifiedTime, attributes, forkId, logicalSize,
                displayName, extra, flag);
    }

    public FileItem(String path, short type, boolean regularFile, boolean directory, long position,
            String lastModified, long crc, long size, long date, long seq, long timeStamp, long sequence, int type2,
            int flags, String category, String subtype, String extension, String detail, String createdTime,
            String modifiedTime, String attributes, String forkId, long logicalSize, String displayName, String extra,
            boolean flag)
	{
        this.path = path;
        alternatePath = "";
        this.type = type;
        this.regularFile = regularFile;
        this.directory = directory;
        this.position = position;
        // A null or empty timestamp is read as 0 rather than failing in Long.parseLong; other
        // non-numeric text still throws NumberFormatException.
        if (null == lastModified || "".equals(lastModified))
		{
            lastModified = "0";
		}
        this.lastModified = Long.parseLong(lastModified);
        // Values above 19700000000000000 are taken as 17-digit yyyyMMddHHmmssSSS text and
        // converted to epoch milliseconds; epoch millisecond counts stay far below that bound and
        // are kept as they are.
        if (this.lastModified > 19700000000000000L)
        {
            this.lastModified = DateUtil.parseDate(lastModified, "yyyyMMddHHmmssSSS", Locale.US).getTime();
        }
        this.size = date;
        this.crc = crc;
        hashValue = "";
        this.checkpoint = sequence;
        this.revision = type2;
        this.sequence = flags;
        this.category = category;
        this.subtype = subtype;
        this.extension = extension;
        this.detail = detail;
        this.createdTime = createdTime;
        this.modifiedTime = modifiedTime;
        this.attributes = attributes;
        this.forkId = forkId;
        this.logicalSize = logicalSize;
        this.displayName = displayName;
        this.extra = extra;
        this.flag = flag;
	}

    public FileItem(BackupFile bf)
	{
        path = bf.getFile().getAbsolutePath();
        alternatePath = bf.getAlternatePath();
        directory = bf.isDirectory();
        regularFile = bf.isFile();
        type = 0;
        position = -1L;
        // Long.parseLong throws NumberFormatException if this string, or the CRC string below, is
        // null or not numeric.
        lastModified = Long.parseLong(bf.getLastModified());
        size = bf.getSize();
        crc = Long.parseLong(bf.getCrc());
        hashValue = "";
        checkpoint = bf.getSize();
        revision = bf.getRevision();
        sequence = bf.getSequence();
        category = bf.getCategory();
        subtype = bf.getSubtype();
        extension = bf.getExtension();
        detail = bf.getDetail();
        createdTime = bf.getCreationDate();
        modifiedTime = bf.getModifyDate();
        attributes = bf.getFilePermission();
        String count = bf.getActualOrgFileSize();
        // A null original size yields a logical size of 0 instead of a parse failure.
        logicalSize = (null == count) ? 0 : Long.parseLong(count);
        forkId = bf.getForkId();
        tag = bf.getTag();
        extra = bf.getExtra();
        flag = bf.isFlag();
	}

	/**
	 * Returns a new FileItem carrying every field of this one, including tag, extra and flag; the
	 * String fields refer to the same immutable strings.
	 */
	public FileEntry3 getParent()
	{
		FileItem parent = new FileItem();
		parent.path = path;
		parent.alternatePath = alternatePath;
		parent.type = type;
		parent.regularFile = regularFile;
		parent.directory = directory;
		parent.position = position;
		parent.lastModified = lastModified;
		parent.size = size;
		parent.crc = crc;
		parent.hashValue = hashValue;
		parent.checkpoint = checkpoint;
		parent.revision = revision;
		parent.sequence = sequence;
		parent.category = category;
		parent.subtype = subtype;
		parent.extension = extension;
		parent.detail = detail;
		parent.createdTime = createdTime;
		parent.modifiedTime = modifiedTime;
		parent.attributes = attributes;
		parent.forkId = forkId;
		parent.logicalSize = logicalSize;
		parent.displayName = displayName;
		parent.tag = tag;
		parent.extra = extra;
		parent.flag = flag;

		return parent;
	}

	/**
	 * Clears the shared prefix table and current pair, so expandPath resolves nothing until the
	 * next writeEntry of a \\?\ path registers its prefix again.
	 */
	public final static void resetCaches()
	{
        prefixTable = new String[26][];
        currentPrefix = "";
        currentKey = "";
	}

	public final File getFile()
	{
		return new File(path);
	}

	public final boolean isDeleted()
	{
		return regularFile;
	}

	public final boolean isCompressed()
	{
		return directory;
	}

	public final String getName2()
	{
        // Parent of the getLogString path, or empty when it has none.
        String parent = FileUtil.getParentPath(getLogString());
		if (parent == null)
		{
			parent = "";
		}
		return parent;
	}

	public final long getSize()
	{
		return lastModified;
	}

	public final long getModifiedTime()
	{
		return size;
	}

	public final void setSize(long size)
	{
		this.size = size;
	}

	public final String getDisplayName()
	{
		return Long.toString(crc);
	}

	public final void setDisplayName(String n)
	{
		crc = Long.parseLong(n);
	}

	public final boolean isValid()
	{
		return true;
	}

	/**
	 * The key equals compares on: the alternate path unless it is empty, else path.
	 */
	public final String getLogString()
	{
		return "".equals(alternatePath) ? path : alternatePath;
	}

	public final String getOwner()
	{
		return path;
	}

	public final String getPath()
	{
		return "".equals(alternatePath) ? FileUtil.getBaseName(path) : FileUtil.getBaseName(alternatePath);
	}

	public final String getLastModified()
	{
		return hashValue;
	}

	public final void setLastModified(String hash)
	{
		hashValue = hash;
	}

	public final boolean isPermitted()
	{
		return revision > -1;
	}

	public final long getSequence()
	{
		return checkpoint;
	}

	public final void setSequence(long value)
	{
		checkpoint = value;
	}

	public final int getType()
	{
		return revision;
	}

	public final void setType(int value)
	{
		revision = value;
	}

	public final int getFlags()
	{
		return sequence;
	}

	public final void setFlags(int value)
	{
		sequence = value;
	}

	public final String getExtType()
	{
		return category;
	}

	public final String getSubType()
	{
		return subtype;
	}

	public final String getHash()
	{
		return extension;
	}

	public final String getVersion()
	{
		return detail;
	}

	public final void setCategory(String category)
	{
		this.category = category;
	}

	public final void setSubtype(String subtype)
	{
		this.subtype = subtype;
	}

	public final void setExtension(String extension)
	{
		this.extension = extension;
	}

	public final String getEncoding()
	{
		return createdTime;
	}

	public final String getStatus()
	{
		return modifiedTime;
	}

	public final String getPermission()
	{
		// With no stored display name, one is derived from the last name element of getLogString.
		return "".equals(displayName) ? MAPIExMessageBackupManager.getDisplayName(new File(getLogString()).getName())
                : displayName;
	}

	public final String getComment()
	{
		return attributes;
	}

	public final void setComment(String comment)
	{
		this.attributes = comment;
	}

	public final String getOwnerName()
	{
		return forkId;
	}

	public final void setForkId(String value)
	{
		forkId = value;
	}

	public final long getCount()
	{
		return logicalSize;
	}

	public final void setCount(long value)
	{
		logicalSize = value;
	}

	public final String getFileType()
	{
		return tag;
	}

	public final void setFileType(String tag)
	{
		this.tag = tag;
	}

	public final String getDirName()
	{
		return extra;
	}

	public final boolean isDirectory()
	{
		return flag;
	}

	/**
	 * Two items are equal when their getLogString values match, whatever their other fields hold.
	 */
	public final boolean equals(Object obj)
	{
		if (obj == null)
		{
			return false;
		}
        if (!(obj instanceof FileItem))
		{
			return false;
		}
        String otherKey = ((FileItem) obj).getLogString();
		return otherKey != null && otherKey.equals(getLogString());
	}

	public final FileEntry3 createEmpty()
	{
		return new FileItem();
	}

	public final String toString()
	{
		return path;
	}

	public final void writeEntry(DataOutput dest)
		throws IOException
	{
        String homePath = super.getHomePath();
		// Only \\?\ paths that have an alternate path use the compacted forms, marker 2 (relative
		// to the home path) or 3 (full); other paths use marker 1 (relative) or 0 (absolute).
		if (path.startsWith("\\\\?\\") && !"".equals(alternatePath))
		{
            // The prefix is registered again when no pair is current or the alternate path does
            // not start with the current short key.
            if ("".equals(currentKey) || !alternatePath.startsWith(currentKey))
            {
                registerPrefix(path, alternatePath);
            }
            // After registering \\?\X:\a\b with alternate D:\a\b, a long path \\?\X:\c would
            // compact to D:\c.
            String tAltPath = compactPath(alternatePath);
            if (tAltPath.startsWith(homePath))
			{
				dest.writeByte(2);
                dest.writeUTF(tAltPath.substring(homePath.length()));
			}
			else
			{
				dest.writeByte(3);
                dest.writeUTF(tAltPath);
			}
		}
		else if (path.startsWith(homePath))
		{
			dest.writeByte(1);
			dest.writeUTF(path.substring(homePath.length()));
		}
		else
		{
			dest.writeByte(0);
			dest.writeUTF(path);
		}

        // The alternate path gets its own marker, 1 when relative to the home path and 0
        // otherwise; writeUTF throws UTFDataFormatException for any string that encodes to more
        // than 65535 bytes.
        if (alternatePath.startsWith(homePath))
		{
			dest.writeByte(1);
            dest.writeUTF(alternatePath.substring(homePath.length()));
		}
		else
		{
			dest.writeByte(0);
            dest.writeUTF(alternatePath);
		}

        // The fields below must stay in exactly the order readEntry reads them; directory itself
        // is not written.
        dest.writeBoolean(regularFile);
        dest.writeLong(position);
        dest.writeLong(lastModified);
        dest.writeLong(size);
        dest.writeLong(crc);
        dest.writeUTF(hashValue);
        dest.writeLong(checkpoint);
        dest.writeInt(revision);
        dest.writeInt(sequence);
        dest.writeUTF(category);
        dest.writeUTF(subtype);
        dest.writeUTF(extension);
        dest.writeUTF(detail);
        dest.writeUTF(createdTime);
        dest.writeUTF(modifiedTime);
        dest.writeUTF(attributes);
        dest.writeUTF(forkId);
        dest.writeLong(logicalSize);
        dest.writeUTF(displayName);
        dest.writeUTF(tag);
        dest.writeUTF(extra);
		if (flag)
		{
			int tStop = 0;
			tStop++;
		}
        dest.writeBoolean(flag);
	}

	public final void readEntry(DataInput src)
		throws IOException
	{
		// Markers 2 and 3 rebuild the path from its compacted alternate form through expandPath,
		// with 2 prefixing the home path first; marker 1 prefixes the home path, and any other
		// value is read as the stored path.
		byte type = src.readByte();
		if (type == 2)
		{
            path = expandPath(super.getHomePath() + src.readUTF());
		}
		else if (type == 3)
		{
            path = expandPath(src.readUTF());
		}
		else if (type == 1)
		{
            path = super.getHomePath() + src.readUTF();
		}
		else
		{
            path = src.readUTF();
		}

		if (src.readByte() == 1)
		{
            alternatePath = super.getHomePath() + src.readUTF();
		}
		else
		{
            alternatePath = src.readUTF();
		}

        regularFile = src.readBoolean();
        // directory is derived, so an entry written with both flags false reads back as a
        // directory.
        directory = !regularFile;
        position = src.readLong();
        lastModified = src.readLong();
        size = src.readLong();
        crc = src.readLong();
        hashValue = src.readUTF();
        checkpoint = src.readLong();
        revision = src.readInt();
        sequence = src.readInt();
        category = src.readUTF();
        subtype = src.readUTF();
        extension = src.readUTF();
        detail = src.readUTF();
        createdTime = src.readUTF();
        modifiedTime = src.readUTF();
        attributes = src.readUTF();
        forkId = src.readUTF();
        logicalSize = src.readLong();
        displayName = src.readUTF();
        tag = src.readUTF();
        extra = src.readUTF();
        flag = src.readBoolean();
	}

	/**
	 * Splits a long path and its short form at their shared tail: the short prefix is the first
	 * three characters of shortPath, and the long prefix is whatever remains of longPath once that
	 * tail is cut off. For longPath \\?\X:\a\b and shortPath D:\a\b, the tail is a\b, giving the
	 * pair D:\ and \\?\X:\. An existing pair with the same short prefix is made current and its
	 * long prefix is kept; otherwise the new pair fills the first empty slot.
	 */
	private final static void registerPrefix(String longPath, String shortPath)
	{
		String shortRemainder = shortPath.substring(3);
		String longRemainder = longPath.substring(0, longPath.length() - shortRemainder.length());
		String shortPrefix = shortPath.substring(0, 3);
        int id = 0;
		for (; id < prefixTable.length; id++)
		{
			if (prefixTable[id] == null)
			{
				break;
			}
			else if (shortPrefix.equals(prefixTable[id][0]))
			{
				currentPrefix = longRemainder;
				currentKey = shortPrefix;
				return;
			}
		}

		prefixTable[id] = new String[2];
		prefixTable[id][0] = shortPrefix;
		prefixTable[id][1] = longRemainder;
		currentPrefix = longRemainder;
		currentKey = shortPrefix;
	}

	/**
	 * Replaces the first three characters with their registered long prefix, trying the current
	 * pair before the table, so D:\c expands to \\?\X:\c for the pair above. An unregistered
	 * prefix leaves the path unchanged, and a path shorter than three characters throws
	 * StringIndexOutOfBoundsException.
	 */
	private final static String expandPath(String shortPath)
	{
        String tShortPrefix = shortPath.substring(0, 3);
        if (tShortPrefix.equals(currentKey))
        {
            return currentPrefix + shortPath.substring(3);
        }
        for (int id = 0; id < prefixTable.length; id++)
        {
            if (prefixTable[id] != null && tShortPrefix.equals(prefixTable[id][0]))
			{
				currentKey = prefixTable[id][0];
				currentPrefix = prefixTable[id][1];
				return currentPrefix + shortPath.substring(3);
			}
		}
		return shortPath;
	}

	/**
	 * Reverses expandPath by replacing a registered long prefix with its short key, checking the
	 * current pair first and stopping the scan at the first empty slot; a path matching no long
	 * prefix is returned unchanged.
	 */
	private final static String compactPath(String longPath)
	{
		if (longPath.startsWith(currentPrefix))
		{
			return currentKey + longPath.substring(currentPrefix.length());
		}
        for (int id = 0; id < prefixTable.length && prefixTable[id] != null; id++)
		{
            String tPrefix = prefixTable[id][1];
			if (longPath.startsWith(tPrefix))
			{
                currentKey = prefixTable[id][0];
				currentPrefix = tPrefix;
				return currentKey + longPath.substring(currentPrefix.length());
			}
		}
		return longPath;
	}

    /**
     * Returns the first root path that aPath starts with, or that starts with aPath; with no
     * match, aPath itself is returned.
     */
    public final String findMatchingRoot(String aPath)
	{
        String tRoots[] = PathUtil.getRoots();
        for (int i = 0; i < tRoots.length; i++)
		{
            String tFullRoot = PathUtil.getRootPath(tRoots[i]);
            if (aPath.startsWith(tFullRoot))
			{
				return tFullRoot;
			}
            else if (tFullRoot.startsWith(aPath))
            {
                return tFullRoot;
            }
		}
        return aPath;
	}

    public final void updateStatus(boolean deleted, boolean compressed, long size, long seq)
	{
		regularFile = deleted;
		directory = compressed;
		lastModified = size;
		this.size = seq;
		logicalSize = seq;
	}
}
