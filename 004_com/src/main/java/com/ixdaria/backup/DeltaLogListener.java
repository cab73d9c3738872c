/*
 * Turns the event callbacks of a RequestGenerator's delta download into log output. Each handler
 * takes the event's text, formats a resource message from it and sends that message as an info
 * event, a server-info event and a backup-log event on the owner's eventSink. The start and pause
 * handlers use the delta start and end keys. The resume handler uses the percentage key. doError
 * passes the raw event text on as an error.
 */
package com.ixdaria.backup;

class DeltaLogListener extends AbstractEventListener
{
  private final RequestGenerator owner;

  DeltaLogListener(RequestGenerator owner1)
  {
    owner = owner1;
  }

  public final void doError(ValueEvent he)
  {
    owner.eventSink.fireLogErrorEvent(he.toString());
  }

  public final void onStart(ValueEvent he)
  {
    String message = RequestGenerator.resources.formatOneArg("DB_DOWNLOAD_DELTA_INFO_START", he
      .toString());
    owner.eventSink.fireLogInfoEvent(message);
    owner.eventSink.fireLogServerInfoEvent(message);
    LogEvent logEvent = new LogEvent();
    logEvent.message = message;
    // The backup-log detail is the owner's current file name, read through the static helper at
    // the time of the event.
    logEvent.detail = RequestGenerator.getCurrentFileName(owner);
    // This is the same -1 level as the other step messages; reportResult in the job uses 100 for
    // the final result.
    logEvent.level = -1;
    owner.eventSink.fireLogBackupEvent(logEvent);
  }

  public final void onPause(ValueEvent he)
  {
    String message = RequestGenerator.resources.formatOneArg("DB_DOWNLOAD_DELTA_INFO_END", he
      .toString());
    owner.eventSink.fireLogInfoEvent(message);
    owner.eventSink.fireLogServerInfoEvent(message);
    LogEvent logEvent = new LogEvent();
    logEvent.message = message;
    logEvent.detail = RequestGenerator.getCurrentFileName(owner);
    logEvent.level = -1;
    owner.eventSink.fireLogBackupEvent(logEvent);
  }

  public final void onResume(ValueEvent he)
  {
    // The event text is the only argument to the percentage message.
    String percent = he.toString();
    Object[] args = { percent };
    String message = RequestGenerator.resources.formatArgs("DB_GENERATE_DELTA_PERCENT", args);
    owner.eventSink.fireLogInfoEvent(message);
    owner.eventSink.fireLogServerInfoEvent(message);
    LogEvent logEvent = new LogEvent();
    logEvent.message = message;
    logEvent.detail = RequestGenerator.getCurrentFileName(owner);
    logEvent.level = -1;
    owner.eventSink.fireLogBackupEvent(logEvent);
  }
}
