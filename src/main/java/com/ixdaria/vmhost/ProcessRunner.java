package com.ixdaria.vmhost;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import com.ixdaria.encryptedio.CommandResult;
import com.ixdaria.encryptedio.CommandRunner;

/**
 * Runs a command and waits for its end, collecting its output lines.
 */
class ProcessRunner
{
	/**
	 * @param env	the environment as NAME=value entries, or null for this process's
	 * @param dir	the working directory, or null for this process's
	 */
	static ProcessResult run(String[] command, String[] env, File dir) throws IOException, InterruptedException
	{
		CommandResult result = CommandRunner.execute(command, env, dir);
		return new ProcessResult(result.getExitCode(), new ArrayList<String>(result.getOutput()));
	}
}
