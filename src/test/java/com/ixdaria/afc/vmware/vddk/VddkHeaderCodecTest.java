package com.ixdaria.afc.vmware.vddk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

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

		assertNull(VddkHeaderCodec.decodeHeader(VddkHeaderCodec.encodeHeader(entry)).data);
	}
}
