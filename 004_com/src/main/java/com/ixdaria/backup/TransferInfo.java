package com.ixdaria.backup;

/**
 * The error state of a transfer: a code, its message, and a reset.
 */
public interface TransferInfo
{
	/**
	 * Returns the error message corresponding to the error code.
	 *
	 * @return  error message corresponding to the error code.
	 */
	public abstract String getMessage();

	/**
	 * Returns the last error code.
	 *
	 * @return  the last error code
	 */
	public abstract int getErrorCode();

    /** Reset the object to its initial state. */
	public abstract void reset();
}
