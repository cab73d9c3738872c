/*
 * Console main menu that prints five numbered choices and maps the typed answer to one of five
 * ConfigResult objects bound to this menu. Callers tell the choice apart by comparing the result
 * with these public fields.
 */
package com.ixdaria.obc;

import java.io.IOException;

public class ConfigMenu extends KeyedLinkMap
{
	public final ConfigResult readConfigOption = new ConfigResult(this);
	public final ConfigResult writeSysFileOption = new ConfigResult(this);
	public final ConfigResult writeTxtFileOption = new ConfigResult(this);
	public final ConfigResult listConfigOption = new ConfigResult(this);
	public final ConfigResult quitOption = new ConfigResult(this);
	private static final String[] menuItems = 
	{ "Main Menu:",
	  "----------",
	  " (1). Read Configuration From File",
	  " (2). Write Configuration To Sys File",
	  " (3). Write Configuration To Txt File",
	  " (4). List Current Configuration",
	  " (5). Quit"
	};
	
	private LineDumper prompt = new LineDumper(menuItems, "Your Choice: ");
	
	/**
	 * Repeats until the answer is exactly 1 to 5, so any other text, including an empty line,
	 * shows the menu again. A read failure prints its stack trace and returns null, which callers
	 * must handle.
	 */
	public final ConfigResult getRootKey() 
	{
		try
		{
			do
			{
				prompt.printArguments();
				String answer = prompt.readOutput();
				System.out.println("");
				if ("1".equals(answer)) return readConfigOption;
				if ("2".equals(answer)) return writeSysFileOption;
				if ("3".equals(answer)) return writeTxtFileOption;
				if ("4".equals(answer)) return listConfigOption;				
				if ("5".equals(answer)) 
				{
					System.out.println("Exit Utility");
					System.out.println("");
					return quitOption;
				}
				System.out.println("Invalid Choice. Please make another selection");
				System.out.println("");
			}
			while (true);
		}
		catch (IOException e)
		{
			System.out.println("");
			e.printStackTrace();
			System.out.println("");
			return null;
		}
	}
}
