package com.ixdaria.encryptedio;

/**
 * A deletion of backed-up files could not be set up, e.g. the backup set's file system at the
 * local copy destination could not be opened.
 */
public class DeleteSetupException extends BfsException
{
	public DeleteSetupException(String message)
	{
		super(message);
	}
}
