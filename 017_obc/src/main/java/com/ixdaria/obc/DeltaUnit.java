package com.ixdaria.obc;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * This is the abstract class for each unit in the difference file. . .
 * 
 */
public abstract class DeltaUnit implements DeltaElement
{
	/**
	 * The file offset for this delta unit.
	 */
	protected long offset = 0;
	
	/**
	 * Is the delta unit complete?
	 */
	protected boolean complete = false;
	
	
	/**
	 * The unit getType (used for switching).
	 */
	public abstract int getType();

	/**
	 * Get the number of bytes this unit represents.
	 */
	public abstract long getLength();

	/**
	 * Get the approximate number of bytes. . .
	 * 
	 * @return the long approximate size. . .
	 */
	public abstract long getSize();

	/**
	 * Write the class to stream. . .
	 */
	public abstract void write(DataOutput out) throws IOException;

	/**
	 * Read the class from a stream. . .
	 */
	protected abstract void read(DataInput in) throws IOException;

	/**
	 * Read a class of one of the unit getTypes.
	 * 
	 * @param in
	 *            the delta input file.
	 */
	public static DeltaUnit read(DeltaInputFile in) throws DeltaException, IOException
	{
		// Taken before the type byte, so offset points at the type byte and seek can re-read the
		// whole unit from there.
		long lStartPos = in.getPosition();
		try
		{
			DeltaUnit unit = null;

			byte b = in.readByte();
			if (b == DeltaUnit.HEADER) 
				unit = new DeltaHeaderUnit();
			else if (b == DeltaUnit.APPEND)
				unit = new DeltaAppendUnit();
			else if (b == DeltaUnit.USE)
				unit = new DeltaUseUnit();
			else if (b == DeltaUnit.CLOSE)
				unit = new DeltaCloseUnit();
			else
				throw new DeltaException("[DeltaUnit.read][DeltaExpt] Invalid delta unit type");

			// Unit fields follow the type byte. The caller receives the unit with the input
			// positioned after it.
			unit.read((DataInput) in);
			unit.offset = lStartPos;

			return unit;
		}
		catch (IOException e)
		{
			// This message is passed through unchanged. Other IOExceptions become DeltaException.
			if ("NotInGZipFormat".equals(e.getMessage()))
				throw e;
			else
				throw new DeltaException("[DeltaUnit.read][IOException] " + e.getMessage());
		}

	}

	/**
	 * Read a class of one of the unit getTypes.
	 * 
	 * @param in
	 *            the delta input file.
	 * @param lDataCurPos
	 *            the current data position.
	 * @param lDataStart
	 *            the position before which data can be skipped.
	 */
	public static DeltaUnit readUnit(DeltaInputFile in, long lDataCurPos, long lDataStart) throws DeltaException
	{
		// Unlike read, this variant may leave APPEND data unloaded and marks it complete. Every
		// IOException is wrapped here.
		DeltaUnit unit = null;
		long lStartPos = in.getPosition();
		try
		{
			byte b = in.readByte();
			if (b == DeltaUnit.HEADER)
				unit = new DeltaHeaderUnit();
			else if (b == DeltaUnit.CLOSE)
				unit = new DeltaCloseUnit();
			else if (b == DeltaUnit.APPEND)
			{
				unit = new DeltaAppendUnit();
				((DeltaAppendUnit) unit).readLimited(in, lDataCurPos, lDataStart);
			}
			else if (b == DeltaUnit.USE)
			{
				unit = new DeltaUseUnit();
				unit.read((DataInput) in);
			}
			else
				throw new DeltaException("[DeltaUnit.readUnit][DeltaExpt] Invalid delta unit type");

			unit.offset = lStartPos;

		}
		catch (IOException ioe)
		{
			throw new DeltaException("[DeltaUnit.readUnit][IOException] " + ioe.getMessage());
		} 
		
		return unit;
	}

	/**
	 * Check if this delta unit is complete?
	 * 
	 * @return the boolean complete?
	 */
	public boolean isComplete()
	{
		// In the shown code this is true only when readLimited skipped an APPEND unit's bytes.
		return complete;
	}

	/**
	 * Get the file offset for this delta unit.
	 * 
	 * @return the long offset.
	 */
	public long getOffset()
	{
		return offset;
	}
}
