/*
 * Plain holder of a start and end long value.
 */
package com.ixdaria.obc;

public class LongRange {

	public long start;
	public long end;

	public final long getStart() {
		return start;
	}

	public final long getEnd() {
		return end;
	}
}
