package com.ixdaria.backup;

/**
 * The status and error ID of a backup entry (see BackupEntry); copies are made with clone.
 */
public class StatusInfo implements Cloneable
{
  private long status;
  private String errorID;

  public StatusInfo(long status, String errorID)
  {
    this.status = status;
    this.errorID = errorID;
  }

  /** The status, which DeleteItem keeps as the entry's number. */
  public long getNumber()
  {
    return status;
  }

  /** The error ID, which DeleteItem keeps as the entry's name. */
  public String getName()
  {
    return errorID;
  }

  public Object clone()
  {
    try
    {
      return super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      throw new InternalError(e.toString());
    }
  }
}
