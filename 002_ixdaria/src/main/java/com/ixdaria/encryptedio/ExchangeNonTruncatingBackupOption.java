/*
 * Adapts one ExchangeBackup to MSExchangeBackupManager.BackupOption, keeping the Exchange
 * transaction logs. Every query goes either to a static ExchangeBackup helper that takes the held
 * backup as its first argument or to an instance method of that backup. The three
 * getBackupFilePath overloads differ only in argument count: six arguments ask for a database
 * file, four for a log file and two for a file inside a directory. The manager is expected to call
 * these methods to decide what to back up and where to write it.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.microsoft.MSExchangeBackupManager;

class ExchangeNonTruncatingBackupOption
  extends MSExchangeBackupManager.BackupOption
{
  private final ExchangeBackup exchangeBackup1;

  ExchangeNonTruncatingBackupOption(ExchangeBackup backup)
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
   * This constant false is the only behaviour that differs from ExchangeTruncatingBackupOption and
   * ExchangeTruncatingBackupOptionSecondary, which both return true.
   */
  public boolean doTruncateLogs()
  {
    return false;
  }

  /**
   * The result of ExchangeBackup.isRunningOf is passed straight through, with no change.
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

  /**
   * The temporary directory is passed on unchanged, and the held backup derives the working path
   * from it.
   */
  public String getWorkingDir(String vvBAKTempDirUN_PATH)
  {
    return exchangeBackup1.getSubPath(vvBAKTempDirUN_PATH);
  }

  public int getBackupType()
  {
    return exchangeBackup1.getType();
  }
}
