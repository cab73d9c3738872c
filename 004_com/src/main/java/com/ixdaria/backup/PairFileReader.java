package com.ixdaria.backup;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;

import unnamed.AfcDebug;

/**
 * Reads the delta pairs stored in the debug delta file.
 */
class PairFileReader extends DeltaHandler
{
	public final DeltaPairList getFullPairs(DeltaOutputStream sync)
	{
		DeltaPairList delta = new DeltaPairList();
		int maxPairIndex = 0;
		
		try
		{
			// If the delta file cannot be opened, an empty list is returned.
			DataInputStream in = new DataInputStream(new FileInputStream(AfcDebug.deltaFile));
			try
			{
				// Each record is 36 bytes: int, 16-byte signature, long, int, int. A truncated
				// final record ends the loop at EOF and is dropped.
				for (;;)
				{
					int updIndex = in.readInt();
					byte[] sig = new byte[16];
					in.readFully(sig);
					long offset = in.readLong();
					int length = in.readInt();
					// the last field of a record is skipped
					in.readInt();
					
					delta.add(new DeltaPair(updIndex, sig, offset, length));
					
					if (maxPairIndex < updIndex)
					{
						delta.setMaxPairIndex(maxPairIndex = updIndex);
					}
				}
			}
			catch (EOFException eof)
			{
				in.close();
			}
			catch (Throwable t)
			{
				in.close();
				throw t;
			}
		}
		catch (IOException ioe)
		{
			// read errors leave the pairs read so far
		}

		return delta;
	}

	// for debugging only
	public final void emitUnit(DeltaOutputStream out, DeltaUnit unit)
	{
		System.out.println(DateUtil.currentTimeString()+unit.toString());		
	}

}
