/*
 * Base for Lotus database handles that maps database-relative paths under a base directory and
 * turns error codes into readable text. Subclasses supply the database name, the timeout and the
 * logging switch. getDefaultPath and getPathFor pass non-empty names through resolvePath, while
 * translateError looks codes up in the shared lotusErrors table.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.ObcRes;

import java.io.File;

public abstract class LotusDatabaseBase
{
  public static ObcRes messages = BackupContext.getRes();

  //=================================================================================================
  protected String basePath;
  
  //=================================================================================================
  public static NamedValue[] lotusErrors =
    {
      new NamedValue("AFC_LOTUS_ERR_DB_NOT_LOGGED", "Database is not currently logged"),
      new NamedValue("AFC_LOTUS_TRANSLOG_STYLE_UNKNOWN", "Unknown logging is in effect"),
      new NamedValue("AFC_LOTUS_TRANSLOG_STYLE_CIRCULAR", "Circular logging is in effect"),
      new NamedValue("AFC_LOTUS_TRANSLOG_STYLE_ARCHIVE", "Archive logging is in effect"),
      new NamedValue("AFC_LOTUS_TRANSLOG_STYLE_LINEAR", "Linear logging is in effect"),
      new NamedValue("AFC_LOTUS_TRANSLOG_STYLE_NOT_LOGGED", "Transactional Logging must be enabled for this function."),
      new NamedValue("AFC_LOTUS_NO_TRANSLOGS_TO_ARCHIVE", "No transaction log files are waiting to be archived.")
    };

  //=================================================================================================
  public abstract String getDatabaseName();

  //=================================================================================================
  public abstract void setTimeout(long timeout);

  //=================================================================================================
  public abstract void setLogging(boolean isLogged)
    throws LotusBackupException;

  //=================================================================================================
  public LotusDatabaseBase(String basePath)
  {
    this.basePath = basePath;
  }

  //=================================================================================================
  public final String getBasePath()
  {
    return basePath;
  }

  //=================================================================================================
  public final String resolvePath(String relDbPath)
  {
    if (relDbPath == null)
      return null;

    // Colons become underscores so that a drive-qualified name can live as a folder under the
    // base; for example, C:\db\mail.nsf becomes C_\db\mail.nsf.
    relDbPath = StringUtil.replace(relDbPath, ":", "_");

    // A UNC-style name that starts with two backslashes has them replaced by a "__" folder, so
    // with \ as the separator, \\srv\share\a.nsf becomes __\srv\share\a.nsf.
    if (relDbPath.startsWith("\\\\"))
      relDbPath = "__" + File.separator + relDbPath.substring(2);

    // Trimming the separator from the end of the base and from the start of the name keeps the
    // join from doubling it; for example, base D:\backup\ and name db\a.nsf give
    // D:\backup\db\a.nsf.
    return StringUtil.trimTrailing(basePath, File.separator) + File.separator + StringUtil.trimLeading(relDbPath, File.separator);
  }

  //=================================================================================================
  public final String getDefaultPath()
  {
    String relDbPath = getDatabaseName();

    // A null or empty database name yields the empty string rather than the base path on its own.
    if (relDbPath != null && !"".equals(relDbPath))
      return resolvePath(relDbPath);

    return "";
  }

  //=================================================================================================
  public final String getPathFor(String relDbPath)
  {
    if (relDbPath == null || "".equals(relDbPath))
      return "";

    return resolvePath(relDbPath);
  }

  //=================================================================================================
  public final String translateError(String err)
  {
    // A linear scan by exact, case-sensitive code, where an unknown code is returned unchanged.
    for (int i = 0; i < this.lotusErrors.length; i++)
    {
      NamedValue curError = this.lotusErrors[i];

      if (curError.getName().equals(err))
        return curError.getDescription();
    }

    return err;
  }

} // end abstract class LotusDatabaseBase
