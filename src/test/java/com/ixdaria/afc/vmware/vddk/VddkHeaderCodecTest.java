/*
 * Round-trips a VddkFileEntry through VddkHeaderCodec with and without metadata bytes, and checks
 * that reading from a VddkDiskInputStream over a disk with no content throws IOException.
 */
package com.ixdaria.afc.vmware.vddk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixdaria.obc.VmDisk;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class VddkHeaderCodecTest
{
	@Test
	void headerWrittenByTheInputSideIsReadBackByTheOutputSide() throws Exception
	{
		VddkFileEntry entry = new VddkFileEntry();
		entry.name = "disk1";
		entry.data = new byte[] {1, 2, 3};

		byte[] header = VddkHeaderCodec.encodeHeader(entry);
		// The encoded header has the same length as the buffer newHeaderBuffer gives.
		assertEquals(VddkHeaderCodec.newHeaderBuffer().length, header.length);

		VddkFileEntry read = VddkHeaderCodec.decodeHeader(header);
		assertEquals("disk1", read.name);
		assertEquals(3, read.data.length);
	}

	@Test
	void entryWithoutMetadataReadsBackWithoutData() throws Exception
	{
		VddkFileEntry entry = new VddkFileEntry();
		entry.name = "disk2";

		// With data left unset, decoding gives a null data field rather than an empty array.
		assertNull(VddkHeaderCodec.decodeHeader(VddkHeaderCodec.encodeHeader(entry)).data);
	}

	@Test
	void anInputSideWhoseHeaderCannotBeMadeFailsItsReadInsteadOfEndingEmpty() throws Exception
	{
		VddkSource content = new VddkSource()
		{
			// The reader reports end of stream at once, with a length and position of zero, so the
			// disk has no content.
			public int read(byte[] b, int off, int len) { return -1; }
			public long getLength() { return 0; }
			public long getPosition() { return 0; }
		};
		VmDisk disk = new VmDisk()
		{
			public void open(boolean readOnly) {}
			public void close() {}
			public VddkSource getReader() { return content; }
			public VddkSink getWriter() { return null; }
			public long getCapacity() { return 0; }
			public void setCapacity(long capacity) {}
		};

		// A disk with content puts its metadata after the header; here there is none to put.
		VddkDiskInputStream in = new VddkDiskInputStream(disk, "disk3", null, "disk3");
		// The first read must surface the failure as an IOException instead of the -1 an empty
		// stream would give.
		assertThrows(IOException.class, () -> in.read(new byte[16], 0, 16));
	}
}
