/*
 * Splits a flat key/value map, such as one read from a configuration file, into four groups: user
 * keys, server and proxy keys, per-backup-set crypto settings and per-backup-set schedules. toMap
 * rebuilds a flat map from these groups. Keys outside the recognized names and prefixes are
 * dropped.
 */
package com.ixdaria.backup;

import java.util.HashMap;
import java.util.Iterator;

public class UtilityConfig 
{
	private HashMap userConfig = new HashMap(4);
	private HashMap serverConfig = new HashMap(12);
	private HashMap backupSetConfig = new HashMap(10);
	private HashMap scheduleConfig = new HashMap(10);
	/**
	 * Set when any recognized key is seen. isEmpty additionally requires at least one group to
	 * hold an entry.
	 */
	private boolean hasConfig = false;
	
	public UtilityConfig()
	{
		hasConfig = false;
	}
	
	public UtilityConfig(HashMap map)
	{
		if (map.isEmpty())
		{
			hasConfig = false;
		}
		else
		{
			String key, value;
			String bsetKeyPrefix = "BSET-";
			String schedKeyPrefix = "RUN-SCHEDULE-";
			String bsetId, paddingStr, algorithmStr, modeStr, passwordStr;
			Iterator iter = map.keySet().iterator();
			
			while (iter.hasNext())
			{
				key = (String)iter.next();
				value = (String)map.get(key);
				
				// A BSET- value needs at least three commas to be stored. The backup set id is the
				// key text after the prefix.
				if (key.startsWith(bsetKeyPrefix))
				{
					// Set before the comma check, so a BSET- entry with too few commas still sets
					// the flag while storing nothing. isEmpty then still reports empty unless some
					// group got an entry.
					hasConfig = true;
					bsetId = key.substring(bsetKeyPrefix.length());
					
					int pos2 = -1, pos3 = -1, pos4 = -1;
					
					pos2 = value.indexOf(",");
					if (pos2 != -1)
					{
						pos3 = value.indexOf(",", pos2 + 1);
						if (pos3 != -1)
							pos4 = value.indexOf(",", pos3 + 1);
					}
					if (pos2 == -1 || pos3 == -1 || pos4 == -1)
						continue;
					
					// Example: "pw,AES,CBC,PKCS5" gives password pw, algorithm AES, mode CBC and
					// padding PKCS5. Padding takes everything after the third comma, so it may
					// itself contain commas.
					passwordStr = value.substring(0, pos2);
					algorithmStr = value.substring(pos2 + 1, pos3);
					modeStr = value.substring(pos3 + 1, pos4);
					paddingStr = value.substring(pos4 + 1);
					
					Crypto crypto = new Crypto(paddingStr, algorithmStr, modeStr, passwordStr);
					backupSetConfig.put(bsetId, crypto);
				}
				else if (key.startsWith(schedKeyPrefix))
				{
					hasConfig = true;
					bsetId = key.substring(schedKeyPrefix.length());
					// A later duplicate id would overwrite the earlier value, and the schedule
					// value is stored as given.
					scheduleConfig.put(bsetId, value);
				}
				else if (key.equals("ID") || key.equals("PWD") || key.equals("LANG") || key.equals("SAVE_PWD"))
				{
					hasConfig = true;
					userConfig.put(key, value);
				}
				else if (key.equals("HOST") || key.equals("PROTOCOL")
						|| key.equals("http.proxyHost") || key.equals("http.proxyPort")
					  	|| key.equals("https.proxyHost") || key.equals("https.proxyPort"))
				{
					hasConfig = true;
					serverConfig.put(key, value);
				}
				else if (key.equals("SOCK4_HOST") || key.equals("SOCK4_PORT")
						|| key.equals("SOCK5_HOST") || key.equals("SOCK5_PORT"))
				{
					hasConfig = true;
					serverConfig.put(key, value);
				}
				else if (key.equals("PROXY_USERNAME") || key.equals("PROXY_PASSWORD"))
				{
					hasConfig = true;
					serverConfig.put(key, value);	
				}
			}
		}
	}
	
	public HashMap getUserConfig()
	{
		return userConfig;
	}
	
	public HashMap getServerConfig()
	{
		return serverConfig;	
	}
		
	public HashMap getBackupSetConfig()
	{
		return backupSetConfig;
	}
	
	public HashMap getScheduleConfig()
	{
		return scheduleConfig;
	}
	
	public boolean isEmpty()
	{
		// A false hasConfig always means empty. Otherwise the config is empty only when no group
		// received an entry.
		if (hasConfig)
			return (userConfig.isEmpty() && serverConfig.isEmpty() && backupSetConfig.isEmpty() && scheduleConfig.isEmpty()); 
		else
			return true;
	}
	
	public HashMap toMap()
	{
		// An empty config yields a new empty map rather than null.
		if (isEmpty())
			return new HashMap();
		
		HashMap map = new HashMap(30);
		Iterator iter;
		String key, value;
		
		key = "";
		value = "";
		iter = userConfig.keySet().iterator();
		while (iter.hasNext())
		{
			key = (String)iter.next();
			value = (String)userConfig.get(key);
			map.put(key, value);
		}
		
		iter = serverConfig.keySet().iterator();
		while (iter.hasNext())
		{
			key = (String)iter.next();
			value = (String)serverConfig.get(key);
			map.put(key, value);
		}
		
		iter = backupSetConfig.keySet().iterator();
		while (iter.hasNext())
		{
			key = (String)iter.next();
			Crypto crypto = (Crypto)backupSetConfig.get(key);
			// Backup set values are joined in the order padding, algorithm, mode, password,
			// separated by commas.
			value = (crypto.getPadding() + "," + crypto.getAlgorithm() + "," + crypto.getMode() + "," + crypto.getPassword());
			map.put("BSET-" + key, value);
			
			// A schedule key is written only for an id that has a backup set entry, with N when
			// that id has no schedule. Ids that appear only in the schedule group are not written.
			value = (String)scheduleConfig.get(key);
			key = "RUN-SCHEDULE-" + key;
			if (value == null)
				value = "N";
			map.put(key, value);
		}
	
		return map;
	}	
}
