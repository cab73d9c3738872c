/*
 * Contract for an object that holds one value, with a display form and a count.
 */
package com.ixdaria.obc;

public interface ValueHolder {
	
	void setValue(Object value);

	Object getValue();

	Object getDisplayValue();

	int getCount();

	boolean hasValue();
}
