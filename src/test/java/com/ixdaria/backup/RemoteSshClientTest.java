/*
 * Shares one client and one remote directory across all tests: connect creates the directory
 * before any test runs and cleanUp deletes its parent after they finish, while each test keeps its
 * local files in its own temporary folder.
 */
package com.ixdaria.backup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs commands and copies files over SSH/SCP against the OpenSSH server on 127.0.0.1:22, logging
 * in as the user and password in SSH_TEST_USER / SSH_TEST_PASSWORD; without them it is skipped.
 */
class RemoteSshClientTest
{
	static RemoteSshClient client;

	static String remoteDir;

	@TempDir
	File local;

	@BeforeAll
	static void connect()
	{
		String user = System.getenv("SSH_TEST_USER");
		assumeTrue(user != null, "SSH_TEST_USER not set");
		client = new RemoteSshClient("127.0.0.1", user, System.getenv("SSH_TEST_PASSWORD"));
		// The directory name contains a space, so later commands wrap it in single quotes and the
		// copy calls get a space in the remote path.
		remoteDir = client.executeCommand("mktemp -d") + "/a dir";
		client.executeCommand("mkdir '" + remoteDir + "'");
	}

	@AfterAll
	static void cleanUp()
	{
		if (client != null)
		{
			// Cutting at the last slash gives the mktemp directory, so removing it also removes
			// the space-named folder inside it.
			client.executeCommand("rm -rf '" + remoteDir.substring(0, remoteDir.lastIndexOf('/')) + "'");
		}
	}

	@Test
	void commandOutputIsWhatTheCommandPrints()
	{
		// The trailing newline the command prints is not part of the expected result.
		assertEquals("one\ntwo", client.executeCommand("printf 'one\\ntwo\\n'"));
	}

	@Test
	void uploadedFileDownloadsUnchanged() throws IOException
	{
		byte[] data = new byte[200000];
		// A fixed seed keeps the 200000 bytes the same on every run.
		new Random(1).nextBytes(data);
		File source = new File(local, "my file.bin");
		Files.write(source.toPath(), data);

		client.upload(source.getPath(), remoteDir, () -> false);
		File back = new File(local, "back");
		back.mkdir();
		client.download(remoteDir, "my file.bin", back.getPath(), () -> false);

		assertArrayEquals(data, Files.readAllBytes(new File(back, "my file.bin").toPath()));
	}

	@Test
	void cancelledUploadFails() throws IOException
	{
		File source = new File(local, "big.bin");
		Files.write(source.toPath(), new byte[1 << 20]);

		assertThrows(IOException.class, () -> client.upload(source.getPath(), remoteDir, () -> true));
	}
}
