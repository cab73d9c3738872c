package com.ixdaria.vmhost;

/**
 * <p>Signals an error while reading the decrypt set info.</p>
 */
public class InfoException extends Exception
{
	/**
	 * <p>Creates the exception with a default message.</p> 
	 */
	public InfoException()
	{
		// The default message is a fixed string; the one-argument constructor replaces it
		// entirely.
		super("Unspecified [DownloadAdCmd.Expt]");
	}
	
	/**
	 * <p>Invokes the default {@link Exception#Exception(java.lang.String)}.</p> 
	 * @param message the exception message.
	 */
	public InfoException(String message)
	{
		super(message);
	}
}
