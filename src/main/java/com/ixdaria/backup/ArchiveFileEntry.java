package com.ixdaria.backup;

import java.io.File;

/**
 * A file or directory to be put into a tar, and its 512-byte header.
 */
public class ArchiveFileEntry
{
	private File file;

	private String name;

	public ArchiveFileEntry(File file)
	{
		this.file = file;
		this.name = file.getName();
	}

	/**
	 * The path of the entry in the tar; separators are written as '/'.
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public boolean isDirectory()
	{
		return file.isDirectory();
	}

	/**
	 * The bytes of content that follow the header, 0 for a directory.
	 */
	public long getSize()
	{
		return isDirectory() ? 0 : file.length();
	}

	/**
	 * Fills the header: name, mode, uid, gid, size, modification time in seconds, checksum and type
	 * ('0' file, '5' directory, whose name ends in '/').
	 */
	public void writeHeader(byte[] header)
	{
		String entryName = name.replace('\\', '/');
		if (isDirectory() && !entryName.endsWith("/"))
		{
			entryName += "/";
		}

		int offset = TarHeaderCodec.writeField(new StringBuffer(entryName), header, 0, 100);
		offset = TarHeaderCodec.formatOctal(isDirectory() ? 0755 : 0644, header, offset, 8);
		offset = TarHeaderCodec.formatOctal(0, header, offset, 8);
		offset = TarHeaderCodec.formatOctal(0, header, offset, 8);
		offset = TarHeaderCodec.writeOctalPadded(getSize(), header, offset, 12);
		offset = TarHeaderCodec.writeOctalPadded(file.lastModified() / 1000, header, offset, 12);

		int checksumOffset = offset;
		for (int i = 0; i < 8; i++)
		{
			header[offset++] = (byte) ' ';
		}
		header[offset] = (byte) (isDirectory() ? '5' : '0');

		TarHeaderCodec.writeOctalTerminated(TarHeaderCodec.checksum(header), header, checksumOffset, 8);
	}
}
