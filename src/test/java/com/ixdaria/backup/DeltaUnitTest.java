package com.ixdaria.backup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.jupiter.api.Test;

class DeltaUnitTest
{
	/** A delta is written unit by unit: each writes its type byte (0 open, 2 same, 3 close) and its fields. */
	@Test
	void unitsWriteTypeAndFields() throws Exception
	{
		DeltaUnit[] units = { new OpenDeltaUnit(), new DeltaSameUnit(16L, 4L), new CloseDeltaUnit() };
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (DeltaUnit unit : units)
			unit.writeUnit(out);
		out.flush();
		assertArrayEquals(new byte[] { 0, 2, 0, 0, 0, 0, 0, 0, 0, 16, 0, 0, 0, 0, 0, 0, 0, 4, 3 }, bytes.toByteArray());
	}
}
