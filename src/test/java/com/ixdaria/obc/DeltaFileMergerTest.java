/*
 * Writes delta files as sequences of units (header, use ranges, appended data, close) and merges
 * them with DeltaFileMerger. A subclass's handleUnit rebuilds the newest version by copying each
 * use range from the full file and each append's own bytes, in the order the merger hands them
 * over. The result therefore shows how a later delta's ranges were mapped back through the earlier
 * one. The TaskMonitor is a dynamic proxy that returns null from every call, and progress is not
 * checked.
 */
package com.ixdaria.obc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeltaFileMergerTest
{
	@TempDir
	File dir;

	/**
	 * Writes the units to a file in the temp folder in the given order, each unit serializing
	 * itself.
	 */
	private File delta(String name, DeltaUnit... units) throws Exception
	{
		File f = new File(dir, name);
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f)))
		{
			for (DeltaUnit unit : units)
				unit.write(out);
		}
		return f;
	}

	/** Two deltas merged give the newest version as ranges of the full file plus new data. */
	@Test
	void mergedDeltasRebuildTheNewestVersionFromTheFullFile() throws Exception
	{
		byte[] full = "0123456789".getBytes();
		// "01234abc", then "234aXY" made from it
		File d1 = delta("d1", new DeltaHeaderUnit(), new DeltaUseUnit(0, 5), new DeltaAppendUnit(5, 3, "abc".getBytes(), 0, 3), new DeltaCloseUnit());
		// d2 uses offsets 2 to 5 of "01234abc", which is "234a": "234" from the full file and "a"
		// from d1's append, then appends "XY".
		File d2 = delta("d2", new DeltaHeaderUnit(), new DeltaUseUnit(2, 4), new DeltaAppendUnit(4, 2, "XY".getBytes(), 0, 2), new DeltaCloseUnit());
		TaskMonitor monitor = (TaskMonitor) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { TaskMonitor.class }, (p, m, a) -> null);
		ByteArrayOutputStream rebuilt = new ByteArrayOutputStream();
		new DeltaFileMerger(monitor, new ArrayList(Arrays.asList(d1, d2)), null)
		{
			public void handleUnit(DeltaUnit unit)
			{
				// Use units give offsets into the full file, while append units carry their own
				// bytes.
				if (unit instanceof DeltaUseUnit)
					rebuilt.write(full, (int) ((DeltaUseUnit) unit).getSourceOffset(), (int) unit.getLength());
				else if (unit instanceof DeltaAppendUnit)
					rebuilt.write(((DeltaAppendUnit) unit).getData(), ((DeltaAppendUnit) unit).getDataOffset(), ((DeltaAppendUnit) unit).getDataLength());
			}
		}.process();
		assertEquals("234aXY", rebuilt.toString());
	}

	/**
	 * The same merge and rebuild as above, as a helper that returns the rebuilt text.
	 */
	private String rebuild(byte[] full, File... deltas) throws Exception
	{
		TaskMonitor monitor = (TaskMonitor) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { TaskMonitor.class }, (p, m, a) -> null);
		ByteArrayOutputStream rebuilt = new ByteArrayOutputStream();
		new DeltaFileMerger(monitor, new ArrayList(Arrays.asList(deltas)), null)
		{
			public void handleUnit(DeltaUnit unit)
			{
				if (unit instanceof DeltaUseUnit)
					rebuilt.write(full, (int) ((DeltaUseUnit) unit).getSourceOffset(), (int) unit.getLength());
				else if (unit instanceof DeltaAppendUnit)
					rebuilt.write(((DeltaAppendUnit) unit).getData(), ((DeltaAppendUnit) unit).getDataOffset(), ((DeltaAppendUnit) unit).getDataLength());
			}
		}.process();
		return rebuilt.toString();
	}

	/** A later delta that keeps a range made of many small units of the one before it. */
	@Test
	void aRangeOfManySmallUnitsIsMerged() throws Exception
	{
		// 50,000 one-byte appends between a header and a close give d1 50,000 units, each adding
		// "x" at offset i.
		DeltaUnit[] units = new DeltaUnit[50002];
		units[0] = new DeltaHeaderUnit();
		for (int i = 0; i < 50000; i++)
			units[i + 1] = new DeltaAppendUnit(i, 1, "x".getBytes(), 0, 1);
		units[50001] = new DeltaCloseUnit();
		File d2 = delta("d2", new DeltaHeaderUnit(), new DeltaUseUnit(0, 50000), new DeltaCloseUnit());
		// The full file is empty because d1 uses none of it; d2 keeps all 50,000 bytes.
		assertEquals("x".repeat(50000), rebuild(new byte[0], delta("d1", units), d2));
	}

	/** A later delta takes the end of the one before it, then the start of its first unit, which runs past 8 MiB. */
	@Test
	void aDeltaGoesBackIntoALongFirstUnit() throws Exception
	{
		// 9 << 20 is 9 MiB, so d1's first use unit runs past 8 MiB before "abc" is appended at
		// that offset.
		File d1 = delta("d1", new DeltaHeaderUnit(), new DeltaUseUnit(0, 9 << 20), new DeltaAppendUnit(9 << 20, 3, "abc".getBytes(), 0, 3), new DeltaCloseUnit());
		File d2 = delta("d2", new DeltaHeaderUnit(), new DeltaUseUnit(9 << 20, 3), new DeltaUseUnit(2, 4), new DeltaCloseUnit());
		// d2 takes "abc" from d1's end, then bytes 2 to 5 from inside d1's long first unit, giving
		// "abc" and then "2345".
		assertEquals("abc2345", rebuild("0123456789".getBytes(), d1, d2));
	}
}
