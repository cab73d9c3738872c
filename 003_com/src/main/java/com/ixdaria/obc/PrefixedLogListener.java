/*
 * Task listener that formats each event as "[prefix] event" and forwards it to the owning task's
 * log events. With prefix "P", the text is "[P] " followed by the event's string form.
 */
package com.ixdaria.obc;

import java.text.MessageFormat;

class PrefixedLogListener extends NullTaskListener {

  private final BackupTask owner;
  private final String prefix;

  PrefixedLogListener(BackupTask owner, String prefix) {
    this.owner = owner;
    this.prefix = prefix;
  }

  public final void onTaskStart(PayloadEvent e) {
    Object[] params = new Object[] {prefix, e};
    String s = MessageFormat.format("[{0}] {1}", params);

    // Start messages go to both the info log and the server info log. Each is skipped when the
    // owner has no event object.
    if (owner.event != null) {
      owner.event.fireLogInfoEvent(s);
    }
    if (owner.event != null) {
      owner.event.fireLogServerInfoEvent(s);
    }

  }

  /**
   * Finish messages go to the error log event.
   */
  public final void onTaskFinish(PayloadEvent e) {
    Object[] params = new Object[] {prefix, e};
    String s = MessageFormat.format("[{0}] {1}", params);

    if (owner.event != null) {
      owner.event.fireLogErrorEvent(s);
    }

  }

  public final void onTaskError(PayloadEvent e) {
    // do nothing
  }

}
