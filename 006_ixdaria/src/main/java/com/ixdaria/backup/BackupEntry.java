/*
 * Holds one backed-up item's status and error ID, passed to StatusInfo, plus three strings set
 * only in the constructor. getPath, getDir and getType return the same fields as getFullPath,
 * getJobName and getFileType.
 */
package com.ixdaria.backup;

/**
 * This class represents a BackupEntry.
 */
public class BackupEntry extends StatusInfo
{

  // private members
  private String fullPath;
  private String jobName;
  private String fileType;

  public BackupEntry(long status, String errorID, String fullPath, String jobName, String fileType)
  {
    super(status, errorID);
    this.fullPath = fullPath;
    this.jobName = jobName;
    this.fileType = fileType;
  }

  public String getFullPath()
  {
    return fullPath;
  }

  public String getJobName()
  {
    return jobName;
  }

  public String getFileType()
  {
    return fileType;
  }

  public String getPath()
  {
    return fullPath;
  }

  public String getDir()
  {
    return jobName;
  }

  public String getType()
  {
    return fileType;
  }
}
