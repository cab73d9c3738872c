/*
 * Fixed-size table of int values, one slot per index up to TableOwner.getCount(), all starting at
 * zero and written out in index order.
 */
package com.ixdaria.obc;

class IntArrayHolder {
	// Access to this array is not synchronized!
	private int[] values;
	private final TableOwner owner;

	public IntArrayHolder(TableOwner owner) {
		this.owner = owner;
		values = new int[TableOwner.getCount()];
		for (int i = 0; i < values.length; i++) values[i] = 0;
	}

	public final void setValue(int key, int value) {
		values[key] = value;
	}

	public final int getValue(int key) {
		return values[key];
	}

	private final void writeValues(RandomAccessStore meta) {
		// The values are written as consecutive ints starting at byte offset 16. Keys outside 0 to
		// count-1 throw ArrayIndexOutOfBoundsException in setValue and getValue.
		meta.seek(16L);
		for (int i = 0; i < values.length; i++) meta.writeInt(values[i]);
	}

	static final void writeTo(IntArrayHolder v, RandomAccessStore file) {
		v.writeValues(file);
	}
}
