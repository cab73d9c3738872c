/*
 * Keys each staged file set by a four-byte int, with conversion to and from bytes and ordering by
 * numeric value.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.util.ByteUtil;

import java.util.Arrays;

/**
 * Four-byte integer key. New instances take ids from seedGenerator. NONE holds -1. Any
 * non-ObjectId value compares as less, so equals is false for it.
 */
public class ObjectId implements BptKey, BlockFileApi {
	public static final ObjectId NONE = new ObjectId(-1);
	/**
	 * Shared by every instance created with the no-argument constructor.
	 */
	private static final BackupOptions2 seedGenerator = new BackupOptions2(0);
	private int value;

	public ObjectId() {
		this(seedGenerator.nextId());
	}
	
	private ObjectId(int value) {
		this.value = value;
	}

	@Override
	public byte[] toBytes() {
		return ByteUtil.toBytes(value);
	}

	@Override
	public int getSize() {
		return 4;
	}

	@Override
	public int fromBytes(byte[] data, int start, int length) {
		// Always reads exactly four bytes and ignores length; for a start of 8 it reads bytes 8 to
		// 11 and returns 12.
		value = ByteUtil.toInt(Arrays.copyOfRange(data, start, start + 4));
		return start + 4;
	}

	@Override
	public int compareTo(Object obj) {
		if (!(obj instanceof ObjectId)) {
			return -1;
		}
		ObjectId rid = (ObjectId) obj;
		if (value < rid.value) {
			return -1;
		}
		else if (value > rid.value) {
			return 1;
		}
		else {
			return 0;
		}
	}

	@Override
	public Object clone() {
		return new ObjectId(value);
	}

	@Override
	public int hashCode() {
		// Matches equals, since equal values give the same hash.
		return value;
	}

	@Override
	public boolean equals(Object obj) {
		return compareTo(obj) == 0;
	}

	@Override
	public String toString() {
		// Hex of the int, so NONE prints as ffffffff.
		return Integer.toHexString(value);
	}
}
