package com.ixdaria.backup;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The entries of a configuration file (see ConfigurationFile) sorted into the sections the
 * configuration utility shows: the user's settings, the server connection settings, the encryption
 * settings of each backup set ("BSET-" plus the set name, as padding,algorithm,mode,password) and
 * whether each set runs its schedule ("RUN-SCHEDULE-" plus the set name).
 */
public class ConfigMap
{
	private static final String BSET_PREFIX = "BSET-";
	private static final String SCHEDULE_PREFIX = "RUN-SCHEDULE-";

	/** The keys of the connection to the server; any other plain key is a user setting. */
	private static final List SERVER_KEYS = Arrays.asList(new String[] { "HOST", "PROTOCOL",
		"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort", "PROXY_USERNAME",
		"PROXY_PASSWORD", "SOCK4_HOST", "SOCK4_PORT", "SOCK5_HOST", "SOCK5_PORT" });

	private HashMap userConfig = new HashMap();
	private HashMap serverConfig = new HashMap();
	private HashMap cryptoConfig = new HashMap();
	private HashMap scheduleConfig = new HashMap();

	public ConfigMap()
	{
	}

	/**
	 * Sorts the key and value pairs read from a file; a backup set entry with fewer than three
	 * commas is left out.
	 */
	public ConfigMap(HashMap entries)
	{
		for (Iterator i = entries.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry entry = (Map.Entry) i.next();
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();
			if (key.startsWith(BSET_PREFIX))
			{
				CryptoSettings settings = parseCryptoSettings(value);
				if (settings != null)
					cryptoConfig.put(key.substring(BSET_PREFIX.length()), settings);
			}
			else if (key.startsWith(SCHEDULE_PREFIX))
				scheduleConfig.put(key.substring(SCHEDULE_PREFIX.length()), value);
			else if (SERVER_KEYS.contains(key))
				serverConfig.put(key, value);
			else
				userConfig.put(key, value);
		}
	}

	/**
	 * Reads padding,algorithm,mode,password, the algorithm perhaps followed by "-" and its key
	 * size (128 when none is given), as ConfigurationFile writes it.
	 */
	private static CryptoSettings parseCryptoSettings(String value)
	{
		if (value == null)
			return null;
		int idx1 = value.indexOf(",");
		int idx2 = value.indexOf(",", idx1 + 1);
		int idx3 = value.indexOf(",", idx2 + 1);
		if (idx1 == -1 || idx2 == -1 || idx3 == -1)
			return null;
		String algorithm = value.substring(idx1 + 1, idx2);
		int keySize = 128;
		int sep = algorithm.indexOf("-");
		if (sep != -1)
		{
			keySize = Integer.parseInt(algorithm.substring(sep + 1));
			algorithm = algorithm.substring(0, sep);
		}
		return new CryptoSettings(value.substring(idx3 + 1), algorithm, value.substring(idx2 + 1, idx3),
			value.substring(0, idx1), keySize);
	}

	public final boolean isEmpty()
	{
		return userConfig.isEmpty() && serverConfig.isEmpty() && cryptoConfig.isEmpty()
			&& scheduleConfig.isEmpty();
	}

	public final HashMap getUserConfig()
	{
		return userConfig;
	}

	public final HashMap getServerConfig()
	{
		return serverConfig;
	}

	/** The encryption settings (CryptoSettings) by backup set name. */
	public final HashMap getCryptoConfig()
	{
		return cryptoConfig;
	}

	public final HashMap getBackupSetConfig()
	{
		return cryptoConfig;
	}

	/** The schedule flag by backup set name. */
	public final HashMap getScheduleConfig()
	{
		return scheduleConfig;
	}

	/**
	 * The entries again as the key and value strings of a configuration file.
	 */
	public final HashMap toHashMap()
	{
		HashMap result = new HashMap(userConfig);
		result.putAll(serverConfig);
		for (Iterator i = cryptoConfig.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry entry = (Map.Entry) i.next();
			CryptoSettings settings = (CryptoSettings) entry.getValue();
			StringBuffer value = new StringBuffer();
			value.append(settings.getPadding()).append(",");
			value.append(settings.getAlgorithm());
			value.append(settings.isKeySize128() ? "" : "-" + settings.getKeySizeString());
			value.append(",").append(settings.getMode()).append(",").append(settings.getPassword());
			result.put(BSET_PREFIX + entry.getKey(), value.toString());
		}
		for (Iterator i = scheduleConfig.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry entry = (Map.Entry) i.next();
			result.put(SCHEDULE_PREFIX + entry.getKey(), entry.getValue());
		}
		return result;
	}
}
