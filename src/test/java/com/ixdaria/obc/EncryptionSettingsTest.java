/*
 * Round-trips encryption data through two stores: ConnectionSettings from a map back to an equal
 * map, and a set's EncryptionSettings through a config.sys that one RemoteFileEntry writes and a
 * second one reads.
 */
package com.ixdaria.obc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.HashMap;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EncryptionSettingsTest
{
	@TempDir
	File home;

	@Test
	void connectionSettingsWriteBackTheSetsTheyRead()
	{
		HashMap in = new HashMap();
		in.put("BSET-7", "AES,CBC,secret,C:\\a,b");
		in.put("RUN-SCHEDULE-7", "Y");

		assertEquals(in, new ConnectionSettings(in).toMap());
	}

	@Test
	void aFileEncryptedWithTheSetsKeyInConfigSysDecryptsWithItsCryptoValue() throws Exception
	{
		File configSys = new File(home, "config.sys");
		RemoteFileEntry config = new RemoteFileEntry(configSys);
		config.setEncryptionSettings("7", new EncryptionSettings("secret", "AES", "CBC", "PKCS7Padding", 256));
		config.save();

		RemoteFileEntry read = new RemoteFileEntry(configSys);
		read.load();
		EncryptionSettings backup = read.getEncryptionSettings("7");
		Cipher encrypt = backup.createEncryptCipher();
		byte[] data = encrypt.doFinal("file content".getBytes("UTF-8"));

		// as the restore does it: the set's key and the file's CRYPTO value
		EncryptionSettings restore = new EncryptionSettings();
		restore.setEncryptingKey(backup.getEncryptingKey());
		// The restore side gets only the key and the string encodeSettings builds from the
		// backup's settings. If that string lost the algorithm, mode or padding, the cipher would
		// differ and doFinal would not give the plain bytes back.
		restore.setEncryptionType(backup.encodeSettings());
		assertArrayEquals("file content".getBytes("UTF-8"), restore.createCipher().doFinal(data));
	}
}
