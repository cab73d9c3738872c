/*
 * Gzips a short XML reply in memory and reads it back through TolerantGzipInputStream, first
 * intact and then with one trailer byte flipped, expecting the same text both times.
 */
package com.ixdaria.afc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import com.ixdaria.backup.TolerantGzipInputStream;

class ResponseInputStreamTest
{
	@Test
	void readsTheGzipReplyAndTakesADamagedTrailerAsTheEnd() throws IOException
	{
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(buff);
		gz.write("<Reply><OK/></Reply>".getBytes(StandardCharsets.UTF_8));
		gz.close();
		byte[] reply = buff.toByteArray();
		assertEquals("<Reply><OK/></Reply>", read(reply));

		// A gzip trailer is the CRC-32 followed by the input size, four bytes each, so the byte at
		// length minus 5 is the last byte of the CRC.
		reply[reply.length - 5] ^= 1; // the CRC in the trailer
		assertEquals("<Reply><OK/></Reply>", read(reply));
	}

	private static String read(byte[] reply) throws IOException
	{
		try (TolerantGzipInputStream in = new TolerantGzipInputStream(new ByteArrayInputStream(reply)))
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
