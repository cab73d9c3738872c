/*
 * Pairs a unit read by a cursor with the input position just after it (start) and the data
 * position where its bytes end (end); equals compares only those two positions.
 */
package com.ixdaria.obc;

class DeltaUnitEntry
{
	private long start;
	private long end;
	private DeltaUnit unit;

	public DeltaUnitEntry(long _start, long _end, DeltaUnit _unit)
	{
		start = _start;
		end = _end;
		unit = _unit;
	}

	public long getStart()
	{
		return start;
	}

	public long getEnd()
	{
		return end;
	}

	public DeltaUnit getUnit()
	{
		return unit;
	}

	public boolean equals(Object obj)
	{
		if (obj instanceof DeltaUnitEntry)
		{
			DeltaUnitEntry other = (DeltaUnitEntry) obj;
			return start == other.start && end == other.end;
		}
		return false;
	}
	
	public String toString()
	{
		return start + "," + end;
	}
}
