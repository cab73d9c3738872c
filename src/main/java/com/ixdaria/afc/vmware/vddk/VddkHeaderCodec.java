package com.ixdaria.afc.vmware.vddk;

/**
 * Reads and writes the header of a VddkFileEntry in the layout of HeaderCodec.
 */
public class VddkHeaderCodec
{
	public static byte[] newHeaderBuffer()
	{
		return HeaderCodec.newHeaderBuffer();
	}

	public static byte[] encodeHeader(VddkFileEntry entry)
	{
		DiskHeader header = new DiskHeader();
		header.header = entry.name;
		header.data = entry.data;
		return HeaderCodec.encodeHeader(header);
	}

	/**
	 * data comes back empty, sized for the metadata that follows the header.
	 */
	public static VddkFileEntry decodeHeader(byte[] buffer) throws VddkException
	{
		DiskHeader header = HeaderCodec.readHeader(buffer);
		VddkFileEntry entry = new VddkFileEntry();
		entry.name = header.header;
		entry.data = header.data;
		return entry;
	}
}
