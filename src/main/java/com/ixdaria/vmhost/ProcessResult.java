package com.ixdaria.vmhost;

import java.util.ArrayList;
import java.util.Collection;

/**
 * What a finished command gave: its exit code and its output lines, error output after normal
 * output.
 */
class ProcessResult
{
	private final int exitCode;

	private final ArrayList<String> outputLines;

	ProcessResult(int exitCode, ArrayList<String> outputLines)
	{
		this.exitCode = exitCode;
		this.outputLines = outputLines;
	}

	int getExitCode()
	{
		return exitCode;
	}

	Collection<String> getOutputLines()
	{
		return outputLines;
	}
}
