/*
 * Describes a new-file log location whose path joins the current context's secondary base URL, a
 * fixed file name, the log extension and the inherited suffix.
 */
package com.ixdaria.obc;

/**
 * <p>Denotes a new file location.
 *
 * @see NewFileItemBase
 */
public class NewFileLocation
extends NewFileItemBase
{

  /**
   * Constructor.
   */
  public NewFileLocation(String backupSet,
                         String logPath,
                         String label,
                         String expression,
                         int level,
                         BackupContext context)
  {
    super(backupSet, logPath, label, expression, level, context);
  }

  public final String buildPath()
  {
    // Reads the URL from BackupContext.getCurrent(), not the context given to the constructor, so
    // the path follows whichever context is current at call time.
    return BackupContext.getCurrent().getSecondaryBaseUrl() +
           "NewFile." + LogConstants.extension + getSuffix();
  }

}
