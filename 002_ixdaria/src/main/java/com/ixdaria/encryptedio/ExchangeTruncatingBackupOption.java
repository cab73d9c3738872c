/*
 * Adapts one ExchangeBackup to MSExchangeBackupManager.BackupOption and asks for the Exchange logs
 * to be truncated after backup. Each query is delegated to a static ExchangeBackup helper that
 * receives the held backup, or to an instance method of that backup. The getBackupFilePath
 * overloads are told apart only by arity: six arguments give a database file, four a log file and
 * two a file inside a directory.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.microsoft.MSExchangeBackupManager;

class ExchangeTruncatingBackupOption
  extends MSExchangeBackupManager.BackupOption
{
  private final ExchangeBackup exchangeBackup1;

  ExchangeTruncatingBackupOption(ExchangeBackup backup)
  {
    exchangeBackup1 = backup;
  }

  public boolean doBackup(String serverGroupGUID)
  {
    return ExchangeBackup.existsUnderOf(exchangeBackup1, serverGroupGUID);
  }

  public boolean doBackup(String serverGroupGUID, String organizationName, String serverName, String dbName)
  {
    return ExchangeBackup.existsPathOf(exchangeBackup1, serverGroupGUID, organizationName, serverName, dbName);
  }

  /**
   * True here, where ExchangeNonTruncatingBackupOption returns false, and that is the only
   * behavioural difference between the two classes.
   */
  public boolean doTruncateLogs()
  {
    return true;
  }

  /**
   * The value comes straight from ExchangeBackup.isRunningOf, without being inverted or combined
   * with anything.
   */
  public boolean isInterrupted()
  {
    return ExchangeBackup.isRunningOf(exchangeBackup1);
  }

  public String getBackupFilePath(String serverGroupGUID, String organizationName, String serverName, String dbName, String filename, String ext)
  {
    return ExchangeBackup.getDatabaseFileOf(exchangeBackup1, serverGroupGUID, organizationName, serverName, dbName, filename, ext);
  }

  public String getBackupFilePath(String serverGroupGUID, String organizationName, String serverName, String dbName)
  {
    return ExchangeBackup.getLogFileOf(exchangeBackup1, serverGroupGUID, organizationName, serverName, dbName);
  }

  public String getGUIDFilePath(String serverGroupGUID)
  {
    return ExchangeBackup.getGuidFileOf(exchangeBackup1, serverGroupGUID);
  }

  public String getBackupFilePath(String serverGroupGUID, String organizationName)
  {
    return ExchangeBackup.getFileInDirOf(exchangeBackup1, serverGroupGUID, organizationName);
  }

  public boolean isComponentSelected(String argPath)
  {
    return ExchangeBackup.pathExistsOf(exchangeBackup1, argPath);
  }

  /**
   * The shadow-copy XML location is derived by the backup from the given temporary directory.
   */
  public String getShadowCopyXMLPath(String tempDir)
  {
    return exchangeBackup1.getSuffixedPath(tempDir);
  }

  public String getWorkingDir(String vvBAKTempDirUN_PATH)
  {
    return exchangeBackup1.getSubPath(vvBAKTempDirUN_PATH);
  }

  public int getBackupType()
  {
    return exchangeBackup1.getType();
  }
}
