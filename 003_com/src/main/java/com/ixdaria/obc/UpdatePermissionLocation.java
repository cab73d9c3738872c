package com.ixdaria.obc;

/**
 * <p>Denotes an update permission location.
 *
 * @see BackupBlock
 */
public class UpdatePermissionLocation
extends BackupBlock
{

  /**
   * Constructor.
   */
  public UpdatePermissionLocation(String backupSet,
                                  String logPath,
                                  String label,
                                  String expression,
                                  int level,
                                  String version,
                                  BackupContext context)
  {
    super(backupSet, logPath, label, expression, level, version, context);
  }

  /**
   * Builds the path of this location.
   *
   * @return The path
   */
  public String buildPath()
  {
    // Uses the current context's primary base URL, not the context given to the constructor. The
    // suffix from the superclass distinguishes instances that share the prefix.
    return BackupContext.getCurrent().getBaseUrl() +
           "UpdatePermission." + LogConstants.extension + getSuffix();
  }

}
