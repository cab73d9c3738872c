/*
 * Prompts for a configuration file name and reads the file through ConfigFileExporter. Only if the
 * parsed result holds recognized settings does it store a new UtilityConfig in slot 0 of the
 * shared holder and return loadedOption. An empty name, a missing file or a file with nothing
 * recognized returns failOption and leaves the previous configuration in place.
 */
package com.ixdaria.backup;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class ReadConfigMenu extends ControllerBase
{
	public final ActionResult loadedOption = new ActionResult(this);
	public final ActionResult failOption = new ActionResult(this);

	private UtilityConfig[] configHolder;

	private static final String PROMPT_TEXT[] = 
	{
		"Read in Configuration from file"
	};
	
	private ConsolePrompt fileNamePrompt;
	
	public ReadConfigMenu(UtilityConfig[] configs)
	{
		super();
		
		configHolder = configs;
		fileNamePrompt = new ConsolePrompt(PROMPT_TEXT, "Enter File Name (*.sys or *.txt): ");
	}
	
	public ActionResult select()
	{
		try
		{
			fileNamePrompt.display();
			String fileName = fileNamePrompt.readInput();
			System.out.println("");
			
			// Only an exactly empty input is caught here; any other name goes on to the existence
			// check.
			if ("".equals(fileName))
			{
				System.out.println("File name or path NOT provided");
				System.out.println("");
				return failOption;
			}
			else
			{
				File inputFile = new File(fileName);
				if (!inputFile.exists())
				{
					System.out.println("File does not exist");
					System.out.println("Please provide the correct name or path");
					System.out.println("");
					return failOption;
				}
				else
				{
					HashMap newMap = ConfigFileExporter.readConfigFile(fileName);
					
					UtilityConfig newConfig = new UtilityConfig(newMap);
					// UtilityConfig keeps only keys it recognizes, so a file holding only
					// unrelated keys is rejected here and slot 0 is not touched.
					if (newConfig.isEmpty())
					{
						System.out.println("Specified file contain no related information.");
						System.out.println("Skipped importing from " + fileName);
						System.out.println("");
						return failOption;
					}
					
					configHolder[0] = newConfig;
					
					System.out.println("Read in succesfully from " + fileName);
					System.out.println("");
					return loadedOption;
				}
			}
		}
		catch (IOException e)
		{
			System.out.println("IO Exception raised when reading configuration from file");
			e.printStackTrace();
			System.out.println("");
			System.out.println("Exit Utility");
			// An IOException ends with null instead of either result.
			return null;
		}
	}
}
