package com.ixdaria.backup;

/**
 * Server command for copying a file.
 *
 */
public class CopyFileCommand extends AbstractFileCommand {
	/**
	 * @param serverHost
	 * @param commandHome
	 * @param user
	 * @param password
	 * @param sleepTimeOfFileBlock
	 * @param obcEnvironment
	 */
	public CopyFileCommand(String serverHost, String commandHome,
	        String user, String password,
	        int sleepTimeOfFileBlock, ObcConfig obcEnvironment) {
		super(serverHost, commandHome, user, password, sleepTimeOfFileBlock, obcEnvironment);
	}

	/**
	 * Getting the command name.
	 */
	public final String getCommandName() {
    	// The command name is the platform copy prefix, "CopyFile.", the application version and
    	// the suffix.
    	return obcEnvironment.getPlatform().getCopyCommandPrefix() + "CopyFile." + AppConstants.VERSION + getCommandSuffix();
	}
}
