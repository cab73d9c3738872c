package com.ixdaria.obcs;

/**
 * One line a child process wrote, or the message of its end.
 */
public class ProcessOutput
{
	private String text;

	public ProcessOutput(String text)
	{
		this.text = text;
	}

	public String toString()
	{ return text; }
}
