/*
 * Writes a minimal custom.xml, gives a backup set a session and an AES key, and saves the client's
 * backup-set connection. It then reads the key back through a new AppContext on the same folders.
 * The second set opens the upload stream for a small file, reads it eight bytes at a time and
 * flushes it. Decrypting the collected bytes with the stored key must give the file's text back.
 */
package com.ixdaria.obc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixdaria.backup.Crypto;
import com.ixdaria.obc.core.AppContext;

/**
 * A backup set's encryption key kept in config.sys through the client's connection, and the file
 * stream the set uploads: encrypted with that key.
 */
class BackupSetStreamTest
{
	@TempDir
	File dir;

	@Test
	void theKeyIsKeptInConfigSysAndTheFileStreamIsEncryptedWithIt() throws Exception
	{
		String app = new File(dir, "app").getPath();
		String home = new File(dir, "home").getPath();
		new File(app).mkdirs();
		Files.writeString(new File(app, "custom.xml").toPath(), "<custom><protocol>http</protocol><host>localhost</host><port>80</port></custom>");
		AppContext context = new AppContext(app, home);
		BackupSet set = new BackupSet(context);
		set.setSessionId("1");
		set.setCrypto(new Crypto("key", "AES", "ECB", "PKCS7Padding", 128));
		// Saving writes the key to config.sys so that a new context on the same folders can load
		// it.
		context.getBackupSetConnection().save();

		BackupSet again = new BackupSet(new AppContext(app, home));
		// The reloaded set gets the same session id before its key is read.
		again.setSessionId("1");
		assertEquals("key", again.getCrypto().getPassword());
		assertEquals("AES", again.getCrypto().getAlgorithm());

		File file = new File(dir, "a.txt");
		byte[] text = "some text to back up".getBytes("UTF-8");
		Files.write(file.toPath(), text);
		ThrottledStream stream = again.openStream(file.getPath(), text.length, false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An 8-byte buffer makes the 20-byte text take several reads.
		byte[] buf = new byte[8];
		for (int n; (n = stream.readBuffer(buf)) != -1;)
			out.write(buf, 0, n);
		stream.flushStream();
		// One doFinal over all output must decrypt, so the stream produced a single complete
		// AES/ECB ciphertext with PKCS7 padding.
		assertArrayEquals(text, again.getCrypto().initDecryptCipher().getCipher().doFinal(out.toByteArray()));
	}
}
