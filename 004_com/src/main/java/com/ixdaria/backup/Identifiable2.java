package com.ixdaria.backup;

/**
	An interface defining the two methods used in referencing
	enumerated objects.
 */
public interface Identifiable2 {
	/**
		Returns the display name of the object.  This should be 
		used instead of <code>toString()</code> because it ensures
		consistency.
	 */
	String getDisplayName();

	/** Returns the code value of the object. */
	int getCode();

}
