package com.ixdaria.afc.msvm;

public class MSVMExpt extends Exception
{
	public MSVMExpt()
	{
		super("Unspecified Exchange exception");
	}

	public MSVMExpt(String s)
	{
		super(s);
	}
	
	/**
	 * The cause's message is appended: ("a", ex "b") gives "a b".
	 */
	public MSVMExpt(String s, Throwable ex)
	{
		super(s + " " + ex.getMessage());
	}
}
