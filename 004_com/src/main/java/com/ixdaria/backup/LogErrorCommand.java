/*
 * Server command for logging an error; all setup is passed to AbstractLogCommand, and only the
 * command name, built from the platform's log prefix, the version and the suffix, is defined here.
 */
package com.ixdaria.backup;

/**
 * Server command for logging an error.
 */
public class LogErrorCommand extends AbstractLogCommand
{
    public LogErrorCommand(String serverHost, String commandHome,
                           String user, String password,
                           String filePath, ObcConfig obcEnvironment)
    {
    	super(serverHost, commandHome, user, password, filePath, obcEnvironment);
    }

    /**
     * Getting the command name.
     */
    public final String getCommandName()
    {
    	return obcEnvironment.getPlatform().getLogCommandPrefix() + "LogError." + AppConstants.VERSION + getCommandSuffix();
    }
}
