/*
 * Checked exception whose no-argument form takes its message from a DefaultSettings entry.
 */
package com.ixdaria.backup;

public class ConfigException2 extends Exception
{
	/**
	 * One instance for the whole class; getDefaults exposes it within the package.
	 */
	private static final DefaultSettings defaults = new DefaultSettings();
	
    public ConfigException2()
    {
        this(defaults.getString(DefaultSettings.defaultName));
    }

    public ConfigException2(String message)
    {
        super(message);
    }

    static final DefaultSettings getDefaults()
    {
        return defaults;
    }

}
