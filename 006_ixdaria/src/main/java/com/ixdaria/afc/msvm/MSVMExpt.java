package com.ixdaria.afc.msvm;

public class MSVMExpt extends Exception
{
	public MSVMExpt()
	{
		super("Unspecified Exchange exception");
	}

	public MSVMExpt(String message)
	{
		super(message);
	}
	
	/**
	 * The cause's message is appended: ("a", ex "b") gives "a b".
	 */
	public MSVMExpt(String message, Throwable ex)
	{
		super(message + " " + ex.getMessage());
	}
}
