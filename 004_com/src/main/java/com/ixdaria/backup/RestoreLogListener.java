/*
 * Forwards restore log events to the job's logger and lowers the job's final status on warnings
 * and errors.
 */
package com.ixdaria.backup;

class RestoreLogListener
  extends BackupEventAdapter
{
  RestoreLogListener(RestoreJob driver)
  {
    driver_ = driver;
  }

  public final void doLogInfo( ValueEvent _e )
  {
    RestoreJob.getLogger(driver_).logInfo(_e.toString());
  }

  public final void doLogWarn(ValueEvent _e)
  {
    RestoreJob.getLogger(driver_).logWarn(_e.toString());
    // Only a plain success is downgraded, so a warning never replaces an earlier error status.
    if (driver_.getStatus().equals("RESTORE_STOP_SUCCESS"))
    {
      driver_.setStatus("RESTORE_STOP_SUCCESS_WITH_WARNING");
    }
  }

  public final void doLogError(ValueEvent _e)
  {
    Object v = _e.getValue();
    // For an Exception value only its message is logged; the error reporter gets the event text,
    // an empty second value and -1.
    RestoreJob.getLogger(driver_).logError(v instanceof Exception ? ((Exception)v).getMessage() : _e.toString());
    driver_.setStatus("RESTORE_STOP_SUCCESS_WITH_ERROR");
    driver_.errorReporter.addError(_e.toString(), "", -1);
  }

  private final RestoreJob driver_;
}
