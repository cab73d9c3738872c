/*
 * Adapts one ExchangeBackup to MSExchangeBackupManager.BackupOption with log truncation turned on.
 * Its behaviour is identical, member for member, to ExchangeTruncatingBackupOption: each call
 * forwards to a static ExchangeBackup helper given the held backup, or to that backup's own
 * methods. The getBackupFilePath overloads are picked by arity: six arguments give a database
 * file, four a log file and two a file within a directory.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.microsoft.MSExchangeBackupManager;

class ExchangeTruncatingBackupOptionSecondary
  extends MSExchangeBackupManager.BackupOption
{
  private final ExchangeBackup exchangeBackup1;

  ExchangeTruncatingBackupOptionSecondary(ExchangeBackup backup)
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
   * True, so the manager is told to truncate logs, unlike ExchangeNonTruncatingBackupOption.
   */
  public boolean doTruncateLogs()
  {
    return true;
  }

  /**
   * The answer is whatever ExchangeBackup.isRunningOf reports for the held backup.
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
