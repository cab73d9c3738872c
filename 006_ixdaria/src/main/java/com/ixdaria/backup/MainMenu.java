/*
 * First console menu. It shows five numbered choices and maps the typed answer to one of its
 * ActionResult fields, which the wiring code links to the next controllers.
 */
package com.ixdaria.backup;

import java.io.IOException;

public class MainMenu extends ControllerBase
{
	public final ActionResult readOption = new ActionResult(this);
	public final ActionResult writeSysOption = new ActionResult(this);
	public final ActionResult writeTxtOption = new ActionResult(this);
	public final ActionResult listOption = new ActionResult(this);
	public final ActionResult quitOption = new ActionResult(this);
	
	private static final String MENU_TEXT[] = 
	{
		"Main Menu:",
		"----------",
		" (1). Read Configuration From File",
		" (2). Write Configuration To Sys File",
		" (3). Write Configuration To Txt File",
		" (4). List Current Configuration",
		" (5). Quit"
	};
	
	private ConsolePrompt prompt;
	
	public MainMenu()
	{
		super();
		
		prompt = new ConsolePrompt(MENU_TEXT, "Your Choice: ");
	}
	
	public ActionResult select()
	{
		try
		{	
			// Loops until the input is exactly one of 1 to 5. Any other text, including an empty
			// line, prints a notice and prompts again.
			while (true)
			{
				prompt.display();
	
				String option = prompt.readInput();
				System.out.println("");
				
				if ("1".equals(option))
					return readOption;
				else if ("2".equals(option))
					return writeSysOption;
				else if ("3".equals(option))
					return writeTxtOption;
				else if ("4".equals(option))
					return listOption;
				else if ("5".equals(option))
				{
					System.out.println("Exit Utility");
					System.out.println("");
					return quitOption;
				}
				else
				{
					System.out.println("Invalid Choice. Please make another selection");
					System.out.println("");
					continue;
				}
			}		
		}
		catch (IOException e)
		{
			System.out.println("");
			e.printStackTrace();
			System.out.println("");
			// After printing the stack trace, this returns null instead of any of the five
			// results.
			return null;
		}
	}
}
