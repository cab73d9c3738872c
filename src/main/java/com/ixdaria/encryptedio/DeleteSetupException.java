package com.ixdaria.encryptedio;

public class DeleteSetupException extends Exception
{
	public DeleteSetupException(String message)
	{
		super(message);
	}
}
