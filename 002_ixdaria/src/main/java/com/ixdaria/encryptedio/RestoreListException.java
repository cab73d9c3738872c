package com.ixdaria.encryptedio;

/**
 * General exception for the RestoreListCmd class.
 */
public class RestoreListException extends Exception
{

	/**
	 * Used when no detail is available. The message still names the command class.
	 */
	public RestoreListException()
	{
		super("Unspecified [RestoreListCmd.Expt]");
	}
	
	
	public RestoreListException(String msg)
	{
		super(msg);
	}
	

}
