package com.ixdaria.encryptedio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.ixdaria.backup.CryptoSettings;
import org.junit.jupiter.api.Test;

class EncryptedRafOutputStreamTest {

	private static final byte[] PLAIN = "block of plain data, block of plain data, block of plain data".getBytes(StandardCharsets.UTF_8);

	private static BackupSetting setting(String key) {
		BackupSetting setting = new BackupSetting();
		setting.setCrypto(new CryptoSettings("", "AES", "CBC", "PKCS7Padding", 256).encodeSettings() + ",GzipDefaultCompression,Y");
		setting.setEncryptKey(key);
		return setting;
	}

	private static byte[] written(BackupSetting setting) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// two records, the second encrypted from its plain position, then the trailer mark
		EncryptedRafOutputStream.writeBlock(out, PLAIN, PLAIN.length, setting, setting.getEncryptionKey(), 0L);
		EncryptedRafOutputStream.writeBlock(out, PLAIN, PLAIN.length, setting, setting.getEncryptionKey(), PLAIN.length);
		out.write(new byte[] {0x7f, -1, -1, -1});
		return out.toByteArray();
	}

	private static final byte[] TWICE = (new String(PLAIN, StandardCharsets.UTF_8) + new String(PLAIN, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);

	private static byte[] read(BackupSetting setting, byte[] stored) throws Exception {
		try (InputStream in = setting.getDecryptedStream(new ByteArrayInputStream(stored), 4096)) {
			return in.readAllBytes();
		}
	}

	/** Blocks written compressed and encrypted read back as their plain bytes with the set's key. */
	@Test
	void writtenBlockDecryptsWithItsKey() throws Exception {
		assertArrayEquals(TWICE, read(setting("k,1"), written(setting("k,1"))));
	}

	@Test
	void otherKeyDoesNotDecrypt() throws Exception {
		byte[] stored = written(setting("right"));
		assertThrows(IOException.class, () -> read(setting("wrong"), stored));
	}

	/** Bytes written to a stream made with its settings come back in blocks of its size, the short last one too. */
	@Test
	void streamWritesItsBytesAsBlocks() throws Exception {
		BackupSetting setting = setting("k,1");
		ByteArrayOutputStream stored = new ByteArrayOutputStream();
		try (EncryptedRafOutputStream out = new EncryptedRafOutputStream(stored, setting, setting.getEncryptionKey(), 50, true)) {
			out.write(TWICE);
		}
		assertArrayEquals(TWICE, read(setting, stored.toByteArray()));
	}

	/** Without a cipher the blocks are only compressed. */
	@Test
	void noAlgorithmStoresCompressedOnly() throws Exception {
		BackupSetting plain = BackupSetting.getDefault();
		assertArrayEquals(TWICE, read(plain, written(plain)));
	}
}
