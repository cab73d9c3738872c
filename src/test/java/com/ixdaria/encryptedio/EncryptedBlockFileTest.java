/*
 * Writes data through EncryptingInputStream with a setting from setting(), stores the output in a
 * file and reads it back through EncryptedRandomAccessFile. One test checks that the whole content
 * comes back with the set's key and that another key fails. The other checks a read that spans a
 * block end.
 */
package com.ixdaria.encryptedio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * A file as the backup sends it (compressed and encrypted block by block with the set's key and
 * algorithm, then its block index) and as the restore reads it back.
 */
class EncryptedBlockFileTest
{
	/** AES, CBC, PKCS7 padding, 256-bit key. */
	private static final String AES_256 = "35184372097552";

	@TempDir
	File dir;

	private static BackupSetting setting(String key)
	{
		BackupSetting setting = new BackupSetting();
		// The crypto string is three comma-separated parts: the algorithm code, the compression
		// name and a flag.
		setting.setCrypto(AES_256 + ",GzipDefaultCompression,Y");
		setting.setEncryptKey(key);
		return setting;
	}

	@Test
	@Timeout(60)
	void theBlocksReadBackEqualWithTheSetsKeyAndNotWithAnother() throws Exception
	{
		byte[] data = new byte[200000];
		new Random(1).nextBytes(data);
		// The middle 70000 bytes are all 'x', so that part compresses well while the rest stays
		// random.
		Arrays.fill(data, 70000, 140000, (byte) 'x');
		File stored = new File(dir, "stored");
		try(InputStream in = new EncryptingInputStream(new ByteArrayInputStream(data), setting("set key")); OutputStream out = new FileOutputStream(stored))
		{
			in.transferTo(out);
		}
		String storedText = new String(Files.readAllBytes(stored.toPath()), StandardCharsets.ISO_8859_1);
		// ISO_8859_1 maps each byte to one char, so this string search checks that the first 64
		// plain bytes never appear in the stored file.
		assertFalse(storedText.contains(new String(data, 0, 64, StandardCharsets.ISO_8859_1)));

		try(InputStream in = new EncryptedRandomAccessFile(stored.getPath(), 0, setting("set key")).newInputStream())
		{
			assertArrayEquals(data, in.readAllBytes());
		}
		// With another key the read fails with IOException instead of giving wrong bytes.
		assertThrows(IOException.class, () -> new EncryptedRandomAccessFile(stored.getPath(), 0, setting("other key")).newInputStream().readAllBytes());
	}

	@Test
	@Timeout(60)
	void aReadAcrossABlockEndGivesTheBytesOfBothBlocks() throws Exception
	{
		byte[] data = new byte[100000];
		new Random(2).nextBytes(data);
		File stored = new File(dir, "stored");
		try(InputStream in = new EncryptingInputStream(new ByteArrayInputStream(data), setting("set key")); OutputStream out = new FileOutputStream(stored))
		{
			in.transferTo(out);
		}
		byte[] b = new byte[20];
		try(EncryptedRandomAccessFile file = new EncryptedRandomAccessFile(stored.getPath(), 0, setting("set key")))
		{
			// The offset 65536 - 10 = 65526, so the 20 bytes are 65526 to 65545, ten on each side
			// of the 65536 boundary.
			assertEquals(20, file.readAt(65536 - 10, b, 0, 20));
		}
		// copyOfRange excludes its end, so 65526 to 65546 gives the same 20 bytes.
		assertArrayEquals(Arrays.copyOfRange(data, 65526, 65546), b);
	}
}
