package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.crypto.CipherOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixdaria.backup.CryptoSettings;
import com.ixdaria.obc.BackupFile;

/**
 * ZipTool, run from its main as a user runs it, unpacks a backup file: it reads the file's header,
 * decrypts the data with the given key by the crypto settings the header names, decompresses it
 * and writes it under the file's original name.
 */
class ZipToolTest
{
	@TempDir
	File dir;

	@Test
	void aBackupFileIsUnpackedUnderItsOriginalName() throws Exception
	{
		byte[] content = new byte[100000];
		new Random(7).nextBytes(content);
		CryptoSettings crypto = new CryptoSettings("key1", "AES", "CBC", "PKCS7Padding");
		crypto.newKeyBytes("key1");
		ByteArrayOutputStream stored = new ByteArrayOutputStream();
		try (OutputStream out = new GZIPOutputStream(new CipherOutputStream(stored, crypto.createEncryptCipher())))
		{
			out.write(content);
		}
		File backupFile = new File(dir, "Current/root/data");
		BackupFile header = new BackupFile();
		header.setFile(backupFile);
		header.setClientPath("/home/user/report.bin");
		header.setCrypto(crypto.encodeSettings());
		header.setSize(1536L + stored.size());
		header.saveAttributes(false, null);
		try (OutputStream out = new FileOutputStream(backupFile, true))
		{
			stored.writeTo(out);
		}

		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "unnamed.ZipTool",
			"-Unzip", "-From=" + backupFile, "-To=" + dir + "/out/x", "-BackupFile", "-Key=key1", "-OriginalName").inheritIO().start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertArrayEquals(content, Files.readAllBytes(new File(dir, "out/report.bin").toPath()));
	}
}
