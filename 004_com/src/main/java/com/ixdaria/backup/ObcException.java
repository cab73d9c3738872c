/*
 * Checked exception that only carries a message to Exception.
 */
package com.ixdaria.backup;

public class ObcException extends Exception
{
	public ObcException(String message)
	{
		super(message);
	}
}
