package com.ixdaria.encryptedio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipException;

import org.junit.jupiter.api.Test;

class CompressingInputStreamTest {

	/** A block compressed for upload reads back through ChecksumInputStream, with the plain bytes' CRC; damage is caught. */
	@Test
	void compressedBlockReadsBack() throws Exception {
		byte[] plain = "abcabcabcabcabcabcabcabc0123456789".repeat(50).getBytes("UTF8");
		CRC32 crc = new CRC32();
		byte[] packed = new CompressingInputStream(new ByteArrayInputStream(plain), crc, true).readAllBytes();
		CRC32 expected = new CRC32();
		expected.update(plain);
		assertEquals(expected.getValue(), crc.getValue());
		assertArrayEquals(plain, new ChecksumInputStream(new ByteArrayInputStream(packed)).readAllBytes());

		packed[packed.length - 1] ^= 1;
		assertThrows(ZipException.class, () -> new ChecksumInputStream(new ByteArrayInputStream(packed)).readAllBytes());
	}
}
