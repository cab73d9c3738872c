/*
 * Server command for updated files; it passes everything to the UpdatedFileLog constructor and
 * only supplies a name built from the platform's updated-file prefix, the version and the suffix.
 */
package com.ixdaria.backup;

/**
 * Server command for updated files.
 */
public class UpdatedFileCommand extends UpdatedFileLog
{
	public UpdatedFileCommand(String serverHost, String commandHome, String user, String password, int sleepTimeOfFileBlock, ObcConfig obcEnvironment)
	{
		super(serverHost, commandHome, user, password, sleepTimeOfFileBlock, obcEnvironment);
	}

    /**
     * Getting the command name.
     */
	public final String getCommandName()
	{
	    return obcEnvironment.getPlatform().getUpdatedFileCommandPrefix() + "UpdatedFile." + AppConstants.VERSION + getCommandSuffix();
	}
}
