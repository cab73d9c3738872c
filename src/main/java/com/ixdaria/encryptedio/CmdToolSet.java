package com.ixdaria.encryptedio;

/**
 * A command tool of a backup set as its settings page edits it: the command line and the
 * directory it runs in.
 */
public class CmdToolSet
{
	private String command = "";
	private String workingDir = "";

	public String getCommand()
	{
		return command;
	}

	public void setCommand(String command)
	{
		this.command = command;
	}

	public String getWorkingDir()
	{
		return workingDir;
	}

	public void setWorkingDir(String workingDir)
	{
		this.workingDir = workingDir;
	}
}
