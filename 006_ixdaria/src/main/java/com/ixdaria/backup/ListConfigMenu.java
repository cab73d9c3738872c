/*
 * Console menu step that prints the shared configuration from slot 0 of the holder array, in user,
 * server and backup set sections. If nothing is loaded, or the loaded config holds nothing, it
 * prints a notice and returns backOption. Otherwise it prints the report and returns
 * continueOption. The wiring code maps each of these results to the next controller.
 */
package com.ixdaria.backup;

import java.util.HashMap;
import java.util.Iterator;

public class ListConfigMenu extends ControllerBase
{
	public final ActionResult continueOption = new ActionResult(this);
	public final ActionResult backOption = new ActionResult(this);
	private UtilityConfig[] configs;
	
	public ListConfigMenu(UtilityConfig[] configHolder)
	{
		super();

		configs = configHolder;
	}
	
	public ActionResult select()
	{
		// The slot is read on every call, so a configuration loaded later by another controller is
		// seen here.
		UtilityConfig config = configs[0];
		if (config == null)
		{
			System.out.println("Current Configuration NOT Found");
			System.out.println("");
			return backOption;
		}
		else
		{
			if (config.isEmpty())
			{
				System.out.println("Current Configuration NOT Found");
				System.out.println("");
				return backOption;
			}
			else
			{
				printConfig();
				return continueOption;
			}
		}
	}
	
	private void printConfig()
	{
		UtilityConfig config = configs[0];
		
		// The maps are used exactly as the config returns them. Being HashMaps, their keys print
		// in no fixed order.
		HashMap userConfig, serverConfig, backupSetConfig, scheduleConfig;
		
		userConfig = config.getUserConfig();
		serverConfig = config.getServerConfig();
		backupSetConfig = config.getBackupSetConfig();
		scheduleConfig = config.getScheduleConfig();
		
		System.out.println("Current Configuration");
		
		if (!userConfig.isEmpty())
		{
			Iterator iter = userConfig.keySet().iterator();
			String key, value;
			System.out.println("User Config");
			while (iter.hasNext())
			{
				key = (String)iter.next();
				value = (String)userConfig.get(key);
				System.out.println("- " + key + "=" + value);
			}
			System.out.println("");
		}
		
		if (!serverConfig.isEmpty())
		{
			Iterator iter = serverConfig.keySet().iterator();
			String key, value;
			System.out.println("Server Config");
			while (iter.hasNext())
			{
				key = (String)iter.next();
				value = (String)serverConfig.get(key);
				System.out.println("- " + key + "=" + value);
			}
			System.out.println("");
		}
		
		if (!backupSetConfig.isEmpty())
		{
			Iterator iter = backupSetConfig.keySet().iterator();
			String key, schedule;
			// Backup sets are numbered from 1 in iteration order.
			int i = 0;
			System.out.println("Backup Set Config");
			
			while (iter.hasNext())
			{
				key = (String)iter.next();
				// The cast relies on UtilityConfig's constructor storing only Crypto values in
				// this map.
				Crypto crypto = (Crypto)backupSetConfig.get(key);
				// The schedule is looked up by the same backup set id; a set with no schedule
				// entry prints null.
				schedule = (String)scheduleConfig.get(key);
				
				System.out.println(++i + ")" + "Backup Set:" + key);
				System.out.println("- Padding   :" + crypto.getPadding());
				System.out.println("- Algorithm :" + crypto.getAlgorithm());
				System.out.println("- Mode      :" + crypto.getMode());
				System.out.println("- Key       :" + crypto.getPassword());
				System.out.println("- Scheduled :" + schedule);
				System.out.println("");
			}
		}
		
		System.out.println("End of report");
		System.out.println("");
	}
}
