/*
 * Builds block checksums of an old buffer with ChecksummingInputStream, gives them and a changed
 * buffer to DeltaGenerator, then replays the delta file by hand. An 'M' record copies old bytes by
 * offset and length, an 'A' record carries new bytes after a long, and 'E' ends the file. A second
 * test checks that a read past the end writes no extra checksum record.
 */
package com.ixdaria.encryptedio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The in-file delta of a changed file against the block checksums of its last upload: the old
 * blocks it refers to and the new bytes it carries make the new file again, and the unchanged
 * blocks are not sent.
 */
class InFileDeltaTest
{
	@TempDir
	File dir;

	@Test
	void aChangedFilesDeltaRebuildsItFromTheUnchangedBlocks() throws Exception
	{
		// 16384 bytes make 16 blocks of 1024.
		byte[] old = new byte[16384];
		new Random(1).nextBytes(old);
		byte[] now = old.clone();
		// Bytes 5000 to 5099 all lie in the block from 4096 to 5119, so only one old block
		// changes.
		for (int i = 5000; i < 5100; i++)
		{
			now[i] ^= 0x5a;
		}

		ByteArrayOutputStream checksums = new ByteArrayOutputStream();
		// The checksum block size of 1024 matches the 1024 given to DeltaOptions.
		ChecksummingInputStream in = new ChecksummingInputStream(new ByteArrayInputStream(old), new DataOutputStream(checksums), 1024);
		in.readAllBytes();
		in.close();

		File delta = new File(dir, "delta");
		DeltaGenerator generator = new DeltaGenerator(new DeltaOptions(1024, new DataOutputStream(new ByteArrayOutputStream())),
			new DeltaEventSource(), "a.bin", now.length, "a.bin", delta, new ByteArrayInputStream(checksums.toByteArray()), null, -1,
			Long.MAX_VALUE);
		// The checksums are read before generate compares the new bytes against them.
		generator.readChecksums();
		generator.generate(new ByteArrayInputStream(now));

		ByteArrayOutputStream rebuilt = new ByteArrayOutputStream();
		int newBytes = 0;
		try (DataInputStream d = new DataInputStream(new FileInputStream(delta)))
		{
			for (int c = d.readByte(); c != 'E'; c = d.readByte())
			{
				if (c == 'M')
				{
					// An M record holds a long offset into the old bytes, then an int length.
					rebuilt.write(old, (int) d.readLong(), d.readInt());
				}
				else if (c == 'A')
				{
					// The long before an A record's bytes is skipped; rebuilding depends only on
					// the order of the records.
					d.readLong();
					byte[] b = new byte[d.readInt()];
					d.readFully(b);
					rebuilt.write(b);
					newBytes += b.length;
				}
			}
		}
		assertArrayEquals(now, rebuilt.toByteArray());
		// The limit of 2048 is two blocks, which covers the one changed block with room for a
		// second.
		assertTrue(newBytes <= 2048, "sent " + newBytes + " new bytes");
	}

	@Test
	void aReadAfterTheEndAddsNoChecksumRecord() throws Exception
	{
		ByteArrayOutputStream checksums = new ByteArrayOutputStream();
		// 1500 bytes make one full 1024-byte block and a 476-byte tail.
		ChecksummingInputStream in = new ChecksummingInputStream(new ByteArrayInputStream(new byte[1500]), new DataOutputStream(checksums), 1024);
		in.readAllBytes();
		int size = checksums.size();
		// A read after the end returns -1 and leaves the checksum output at the same size.
		assertEquals(-1, in.read());
		assertEquals(size, checksums.size());
	}
}
