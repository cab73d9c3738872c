package com.ixdaria.obc;

/**
 * <p>Denotes a moved file location for Continuous Data Protection.
 *
 * @see MovedFileRecord2
 */
public class CdpMovedFileLocation
extends MovedFileRecord2
{

  /**
   * Constructor.
   */
  public CdpMovedFileLocation(String backupSet,
		                          String logPath,
                              String label,
                              String expression,
                              int level,
                              BackupContext context)
  {
    super(backupSet, logPath, label, expression, level, context);
  }

  /**
   * Builds the path of this location.
   *
   * @return The path
   */
  public final String buildPath()
  {
    // Built from the current context's base URL, not from the context passed to the constructor.
    // The result is the base URL, then "CdpMovedFile.", then the log extension and the suffix.
    return BackupContext.getCurrent().getBaseUrl() +
           "CdpMovedFile." + LogConstants.extension + getSuffix();
  }

}
