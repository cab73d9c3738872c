/*
 * Configuration error exception; the no-argument form takes its message from a shared
 * ConfigDefaults entry for DEFAULT_SETTINGS.
 */
package com.ixdaria.obc;

public class ConfigException extends BackupException2 {
    private static final ConfigDefaults defaults = new ConfigDefaults();
    public ConfigException() {
        this(defaults.getMessage(ConfigDefaults.DEFAULT_SETTINGS));
    }
    public ConfigException(String msg) {
        super(msg);
    }
    static final ConfigDefaults getMessages() { return defaults; }
}
