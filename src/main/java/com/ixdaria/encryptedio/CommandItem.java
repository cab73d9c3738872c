package com.ixdaria.encryptedio;

/**
 * A command a backup set runs before or after its backup: its name, the command line and the
 * directory it runs in.
 */
public class CommandItem
{
	private final String name;
	private final String command;
	private final String workingPath;

	public CommandItem(String name, String command, String workingPath)
	{
		this.name = name;
		this.command = command;
		this.workingPath = workingPath;
	}

	public String getName()
	{
		return name;
	}

	public String getCommand()
	{
		return command;
	}

	public String getWorkingPath()
	{
		return workingPath;
	}
}
