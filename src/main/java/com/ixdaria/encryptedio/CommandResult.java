package com.ixdaria.encryptedio;

import java.util.List;

/**
 * How a command CommandRunner ran ended: its exit code and the lines it wrote, output and error
 * output together in the order they came.
 */
public class CommandResult
{
	private final int exitCode;
	private final List lines;

	public CommandResult(int exitCode, List lines)
	{
		this.exitCode = exitCode;
		this.lines = lines;
	}

	public int getExitCode()
	{
		return exitCode;
	}

	public List getOutput()
	{
		return lines;
	}

	/** The lines it wrote, one a line. */
	public String getErrorMessage()
	{
		return String.join("\n", lines);
	}

	/** Same as getOutput. */
	public List getLines()
	{
		return getOutput();
	}
}
