package com.ixdaria.backup;

/**
 * Raised when the database is not in archived log mode.
 */
public class NotArchivedLogModeException extends DatabaseErrorBase
{
  /**
   * The message is looked up once when the class loads and shared by all instances.
   */
  private final static String NOT_ARCHIVED_MESSAGE =
    DbResources.getRes().getString("ORA_NOT_ARCHIVED_LOG_MODE");

  public NotArchivedLogModeException()
  {
    super(NOT_ARCHIVED_MESSAGE);
  }
}
