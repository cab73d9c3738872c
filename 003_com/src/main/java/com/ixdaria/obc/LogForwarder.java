/*
 * Task listener that turns task start and finish events into log events of its logging task, and
 * does nothing while that task has no log event source.
 */
package com.ixdaria.obc;

class LogForwarder
  extends NullTaskListener {
  private final LoggingTask owner;

  LogForwarder(LoggingTask owner) {
    this.owner = owner;
  }

  public final void onTaskStart(PayloadEvent event) {
    final String s = event.toString();

    if (owner.logEvent != null) {
      owner.logEvent.fireLogInfoEvent(s);
      owner.logEvent.fireLogLocalInfoEvent(s);
      owner.logEvent.fireLogServerInfoEvent(s);
    }
  }

  public final void onTaskFinish(PayloadEvent event) {
    final String s = event.toString();

    // The finish text is sent through the general and local error channels, but not to the server.
    if (owner.logEvent != null) {
      owner.logEvent.fireLogErrorEvent(s);
      owner.logEvent.fireLogLocalErrorEvent(s);
    }
  }

  public final void onTaskError(PayloadEvent event) {
  }
}
