package com.ixdaria.backup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

class GZipReadStreamTest
{
	@Test
	void readsTheGzipFormOfTheSourceInSmallReads() throws Exception
	{
		byte[] data = new byte[100000];
		new Random(1).nextBytes(data);
		GZipReadStream in = new GZipReadStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		byte[] b = new byte[100];
		int n;
		while ((n = in.read(b, 0, b.length)) != -1) gz.write(b, 0, n);

		InputStream plain = new GZIPInputStream(new ByteArrayInputStream(gz.toByteArray()));
		assertArrayEquals(data, plain.readAllBytes());
		CRC32 crc = new CRC32();
		crc.update(data);
		assertEquals(crc.getValue(), in.getCRC32().getValue());
	}

	@Test
	void emptySourceGivesAValidEmptyGzip() throws Exception
	{
		GZipReadStream in = new GZipReadStream(new ByteArrayInputStream(new byte[0]));
		byte[] gz = in.readAllBytes();
		assertEquals(0, new GZIPInputStream(new ByteArrayInputStream(gz)).readAllBytes().length);
	}
}
