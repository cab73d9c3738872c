package com.ixdaria.afc.event;

import com.ixdaria.obc.BackupListener;
import com.ixdaria.obc.DateUtil;
import com.ixdaria.obc.EventHandler;
import com.ixdaria.obc.LogEvent;
import com.ixdaria.obc.Marker3;

import java.security.MessageDigest;
import java.text.MessageFormat;
import java.util.EventListener;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Dispatches backup-set events to registered listeners. Every method that reads or changes the
 * list is synchronized on this object, so list changes and dispatches never interleave, and
 * listener callbacks run while that lock is held. Each fire method builds one LogEvent and hands
 * the same instance to every listener, in the order the listeners were added.
 */
public class BackupSetEvent extends EventHandler implements Marker3 {
    /**
     * Read once, when the class loads; setting the system property later in the same JVM changes
     * nothing.
     */
    public static final String debugProperty2 =
        System.getProperty("com.ixdaria.afc.event.BackupSetEvent.debug");
    /**
     * Only the text "true", in any letter case, turns tracing on; a missing property gives null,
     * which equalsIgnoreCase treats as false.
     */
    public static final boolean debugEnabled2 = "true".equalsIgnoreCase(debugProperty2);

    private String lastLogMessage = ""; // last info message sent, used to suppress repeats
    /**
     * Reset to 0 each time a message is actually sent, so it never passes 128 and cannot overflow.
     */
    private int repeatCount = 0; // repeat count of lastLogMessage

    /**
     * <code>LinkedList</code> listeners is used to store the listeners registered to this
     * object
     */
    private LinkedList listeners = null;

    /**
     * default constructor
     */
    public BackupSetEvent() {
        // Set here rather than at the declaration; every method uses listeners without a null
        // check, so it must exist before any other call.
        listeners = new LinkedList();
    }

    /**
     * send debug log message to all listeners registered to the current object
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireLogDebugEvent(final Object obj) {
        // Debug messages reach listeners through onJobStart. No trace is printed and obj is never
        // dereferenced, so a null obj reaches the listeners as the event message.
        final LogEvent evt = new LogEvent(this, obj);
        // Iterating a copy lets a listener add or remove listeners from inside its callback
        // without breaking this loop; the change applies from the next fire. The lock is
        // reentrant, so such a call from the same thread does not block.
        final Object[] temp = listeners.toArray();
        for (int i = 0; i < temp.length; i++) {
            ((BackupListener) temp[i]).onJobStart(evt);
        }
    }

    /**
     * send hidden info log message to all listeners registered to the current object
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireLogHideInfoEvent(final Object obj) {
        // Hidden info messages reach listeners through onJobStop. As on the debug path, there is
        // no trace and no repeat suppression, and a null obj is passed through.
        final LogEvent evt = new LogEvent(this, obj);
        // A copy is used for the same reason as in fireLogDebugEvent: listeners may change the
        // list during the callback.
        final Object[] temp = listeners.toArray();
        for (int i = 0; i < temp.length; i++) {
            ((BackupListener) temp[i]).onJobStop(evt);
        }
    }

    /**
     * send info log message to all listeners registered to the current object
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireLogInfoEvent(final Object obj) {
        // The trace goes to standard output only, never to listeners. With tracing off, the other
        // fire methods never dereference obj, but this one always calls obj.toString() below, so a
        // null obj always throws NullPointerException here.
        if (debugEnabled2) {
            // Placeholders are numbered by argument position, not by text order: {0} timestamp,
            // {1} thread name, {2} obj, {3} listener count. A doubled apostrophe prints as one
            // single quote in MessageFormat.
            final String messageFormat =
                "{0} [BackupSetEvent.fireLogInfoEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            // The String[] is passed as the Object[] argument list, so the array order fixes the
            // placeholder numbers.
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        // a repeated identical message is only sent every 128th time
        final String messageStr = obj.toString();
        // Worked numbers: call 1 is sent and stored. Calls 2 to 128 raise repeatCount to 1..127
        // and return early. Call 129 makes it 128; 128 % 128 == 0, so that call is sent and the
        // count restarts. ++repeatCount runs only when the text matches, because &&
        // short-circuits.
        if (lastLogMessage.equals(messageStr) && ++repeatCount % 128 > 0) {
            return;
        } else {
            // Any sent message resets the count, so one different message in between starts a new
            // run of 128.
            repeatCount = 0;
            // Stored before dispatch, so if a listener throws, this text still counts as last sent
            // at the next comparison.
            lastLogMessage = messageStr;
        }

        // Info messages reach listeners through doLogInfo.
        final Object evt = new LogEvent(this, obj);
        // A live iterator, not a copy. If a listener adds or removes a listener from within
        // doLogInfo, the LinkedList iterator throws ConcurrentModificationException on its next
        // step. An exception from any listener also skips the listeners after it.
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.doLogInfo((LogEvent) evt);
        }
    }

    /**
     * send retry info log message to all listeners registered to the current object; each
     * listener is notified twice
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireRetryLogInfoEvent(final Object obj) {
        // No repeat suppression, and lastLogMessage is left alone, so retry messages are never
        // dropped and do not affect fireLogInfoEvent's counting.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireRetryLogInfoEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        // The same LogEvent instance is delivered in both passes, so a listener receives the
        // identical object twice.
        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.doLogInfo((LogEvent) evt);
        }

        // The second pass walks a copy of the list as it stands after the first pass.
        final Object[] temp = listeners.toArray();
        for (int j = 0; j < temp.length; j++) {
            ((BackupListener) temp[j]).doLogInfo((LogEvent) evt);
        }
    }

    /**
     * send warning log message to all listeners registered to the current object
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireLogWarnEvent(final Object obj) {
        // Warnings reach doLogWarn with no repeat suppression, unlike info messages.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireLogWarnEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.doLogWarn((LogEvent) evt);
        }
    }

    /**
     * send error log message to all listeners registered to the current object
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireLogErrorEvent(final Object obj) {
        // Errors reach doLogError with no repeat suppression.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireLogErrorEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        // Built once and shared by all listeners, so a listener that mutates the event affects the
        // ones after it.
        final Object evt = new LogEvent(this, obj);

        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.doLogError((LogEvent) evt);
        }
    }

    /**
     * send server info message to all listeners registered to the current object
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireLogServerInfoEvent(final Object obj) {
        // Server info messages reach listeners through onJobPause.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireLogServerInfoEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onJobPause((LogEvent) evt);
        }
    }

    /**
     * send server warning message to all listeners registered to the current object
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireLogServerWarnEvent(final Object obj) {
        // Server warnings reach listeners through onJobResume.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireLogServerWarnEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onJobResume((LogEvent) evt);
        }
    }

    /**
     * send server error message to all listeners registered to the current object
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireLogServerErrorEvent(final Object obj) {
        // Server errors reach listeners through onJobSkip.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireLogServerErrorEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onJobSkip((LogEvent) evt);
        }
    }

    /**
     * Fire this event when a backup job is interrupted by the system.
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireInterruptedBySystemEvent(final Object obj) {
        // This event reaches listeners through onFileStart.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireInterruptedBySystemEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onFileStart((LogEvent) evt);
        }
    }

    /**
     * Fire this event when a backup job is interrupted by the user.
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireInterruptedByUserEvent(final Object obj) {
        // This event reaches listeners through onFileEnd.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireInterruptedByUserEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onFileEnd((LogEvent) evt);
        }
    }

    /**
     * Fire the interrupted-by-running event.
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireInterruptedByRunning(final Object obj) {
        // This event reaches listeners through onRetry.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireInterruptedByRunning] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onRetry((LogEvent) evt);
        }
    }

    /**
     * Fire this event when a job is interrupted by quota.
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireInterruptedByQuotaEvent(final Object obj) {
        // This event reaches listeners through onFileSkip.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireInterruptedByQuotaEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onFileSkip((LogEvent) evt);
        }
    }

    /**
     * Fire this event when a job is interrupted by the scheduler.
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireInterruptedBySchedulerEvent(final Object obj) {
        // This event reaches listeners through onFileError.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireInterruptedBySchedulerEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onFileError((LogEvent) evt);
        }
    }

    /**
     * Fire this event when there are no more requests.
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireNoMoreRequestEvent(final Object obj) {
        // This event reaches listeners through onDirStart.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireNoMoreRequestEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onDirStart((LogEvent) evt);
        }
    }

    /**
     * fire event when the quota is exceeded
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireQuotaExceededEvent(final Object obj) {
        // This event reaches listeners through onDirEnd.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireQuotaExceededEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onDirEnd((LogEvent) evt);
        }
    }

    /**
     * fire the completion event with the percentage reached, as fireCompletedEvent
     */
    public final void fireLogCompletionEvent(final Long percent) {
        fireCompletedEvent(percent);
    }

    /**
     * fire event when a job is completed
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireCompletedEvent(final Object obj) {
        // Completion reaches listeners through onRestore.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireCompletedEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onRestore((LogEvent) evt);
        }
    }

    /**
     * fire event to show the main window's status
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireShowMainWindowStatus(final Object obj) {
        // This status reaches listeners through onBackupStart.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireShowMainWindowStatus] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onBackupStart((LogEvent) evt);
        }
    }

    /**
     * fire event to show the local current status
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireShowLocalCurrentStatus(final Object obj) {
        // This status reaches listeners through onBackupEnd.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireShowLocalCurrentStatus] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onBackupEnd((LogEvent) evt);
        }
    }

    /**
     * fire event to show the local total status
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireShowLocalTotalStatusEvent(final Object obj) {
        // This status reaches listeners through onVerifyStart.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireShowLocalTotalStatusEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onVerifyStart((LogEvent) evt);
        }
    }

    /**
     * fire event to show the local percent status
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireShowLocalPercentStatusEvent(final Object obj) {
        // This status reaches listeners through onVerifyEnd.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireShowLocalPercentStatusEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onVerifyEnd((LogEvent) evt);
        }
    }

    /**
     * fire event when a snapshot is started
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireStartSnapShotEvent(final Object obj) {
        // This event reaches listeners through onUploadStart.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireStartSnapShotEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onUploadStart((LogEvent) evt);
        }
    }

    /**
     * fire event when a snapshot is finished
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireFinishSnapShotEvent(final Object obj) {
        // This event reaches listeners through onUploadEnd.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireFinishSnapShotEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onUploadEnd((LogEvent) evt);
        }
    }

    /**
     * fire event when a snapshot is deleted
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireDeleteSnapShotEvent(final Object obj) {
        // This event reaches listeners through onDownloadStart.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireDeleteSnapShotEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onDownloadStart((LogEvent) evt);
        }
    }

    /**
     * fire event on a volume error
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireVolErrorEvent(final Object obj) {
        // This event reaches listeners through onDownloadEnd.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireVolErrorEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onDownloadEnd((LogEvent) evt);
        }
    }

    /**
     * send complete error log message to all listeners registered to the current object
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireLogCompleteErrorEvent(final Object obj) {
        // Complete-error messages reach listeners through onSkipped, not doLogError, so they
        // bypass the plain error path.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireLogCompleteErrorEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onSkipped((LogEvent) evt);
        }
    }

    /**
     * fire event to report a file system error
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireFSErrorEvent(final Object obj) {
        // This event reaches listeners through onQueued.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireFSErrorEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onQueued((LogEvent) evt);
        }
    }

    /** fire event when a snapshot is retried */
    public final synchronized void fireRetrySnapShotEvent(final Object obj) {
        // This event reaches listeners through onCancelled.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireRetrySnapShotEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onCancelled((LogEvent) evt);
        }
    }

    /**
     * fire event to set the total size
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireSetTotalSizeEvent(final Object obj) {
        // The total size reaches listeners through onCompress; obj is passed as is and never
        // parsed here.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireSetTotalSizeEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onCompress((LogEvent) evt);
        }
    }

    /**
     * fire event to set the total upload size
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireSetTotalUploadSizeEvent(final Object obj) {
        // The total upload size reaches listeners through onEncrypt; obj is passed as is.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireSetTotalUploadSizeEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onEncrypt((LogEvent) evt);
        }
    }

    /**
     * fire event to set the current file name
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireSetCurrentFilenameEvent(final Object obj) {
        // The current file name reaches listeners through onDecrypt.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireSetCurrentFilenameEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onDecrypt((LogEvent) evt);
        }
    }

    /**
     * fire event when a backup is started
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireStartBackupEvent(final Object obj) {
        // This event reaches listeners through onPrepare.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireStartBackupEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onPrepare((LogEvent) evt);
        }
    }

    /**
     * fire event to set the total number of files to process
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireSetTotalNoProcessEvent(final Object obj) {
        // The file total reaches listeners through onChecksum; obj is passed as is.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireSetTotalNoProcessEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onChecksum((LogEvent) evt);
        }
    }

    /**
     * fire event to set the current file number
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireSetCurrentFileNoEvent(final Object obj) {
        // The current file number reaches listeners through onCommit.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireSetCurrentFileNoEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onCommit((LogEvent) evt);
        }
    }

    /**
     * send complete warning log message to all listeners registered to the current object
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireLogCompleteWarnEvent(final Object obj) {
        // Complete-warning messages reach listeners through onRollback, not doLogWarn.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireLogCompleteWarnEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onRollback((LogEvent) evt);
        }
    }

    /**
     * send backup log message to all listeners registered to the current object
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireLogBackupEvent(final Object obj) {
        // Backup log messages reach listeners through onRecover.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireLogBackupEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onRecover((LogEvent) evt);
        }
    }

    /**
     * fire event to set the overall progress percentage
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireSetTotalPercentEvent(final Object obj) {
        // The overall percentage reaches listeners through onConnect; no range check is made on
        // obj here.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireSetTotalPercentEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onConnect((LogEvent) evt);
        }
    }

    /**
     * fire event to set the estimated time left
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireSetEstimatedTimeLeftInfoEvent(final Object obj) {
        // The time-left info reaches listeners through onDisconnect.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireSetEstimatedTimeLeftInfoEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onDisconnect((LogEvent) evt);
        }
    }

    /**
     * fire event to set the uploaded info
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireSetUploadedInfoEvent(final Object obj) {
        // The uploaded info reaches listeners through onLogin.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireSetUploadedInfoEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onLogin((LogEvent) evt);
        }
    }

    /**
     * fire event to set the transfer rate
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireSetTransferRateEvent(final Object obj) {
        // The transfer rate reaches listeners through onLogout.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireSetTransferRateEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onLogout((LogEvent) evt);
        }
    }

    /**
     * fire event to update the backup dialog
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireSetBackupDialogEvent(final Object obj) {
        // This event reaches listeners through onSchedule.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireSetBackupDialogEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onSchedule((LogEvent) evt);
        }
    }

    /**
     * send product log message to all listeners registered to the current object
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireProductLogEvent(final Object obj) {
        // Product log messages reach listeners through onStatus.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireProductLogEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onStatus((LogEvent) evt);
        }
    }

    /**
     * send local start log message to all listeners registered to the current object
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireLogStartLocalEvent(final Object obj) {
        // This event reaches listeners through onTimeout.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireLogStartLocalEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onTimeout((LogEvent) evt);
        }
    }

    /**
     * send local end log message to all listeners registered to the current object
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireLogEndLocalEvent(final Object obj) {
        // This event reaches listeners through onProgress.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireLogEndLocalEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onProgress((LogEvent) evt);
        }
    }

    /**
     * send local info log message to all listeners registered to the current object
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireLogLocalInfoEvent(final Object obj) {
        // Local info reaches listeners through onLimit, with no repeat suppression, unlike
        // fireLogInfoEvent.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireLogLocalInfoEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onLimit((LogEvent) evt);
        }
    }

    /**
     * send local warning log message to all listeners registered to the current object
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireLogLocalWarnEvent(final Object obj) {
        // Local warnings reach listeners through onQuota.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireLogLocalWarnEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onQuota((LogEvent) evt);
        }
    }

    /**
     * send local error log message to all listeners registered to the current object
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireLogLocalErrorEvent(final Object obj) {
        // Local errors reach listeners through onSnapshot.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireLogLocalErrorEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onSnapshot((LogEvent) evt);
        }
    }

    /**
     * Sends the new-local event to every listener through onMerge. With tracing off, obj is not
     * dereferenced and may be null.
     */
    public final synchronized void fireNewLocalEvent(final Object obj) {
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireNewLocalEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onMerge((LogEvent) evt);
        }
    }

    /**
     * Sends the update-local event to every listener through onSplit. With tracing off, obj is not
     * dereferenced and may be null.
     */
    public final synchronized void fireUpdateLocalEvent(final Object obj) {
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireUpdateLocalEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onSplit((LogEvent) evt);
        }
    }

    /**
     * Sends the delete-local event to every listener through onRename. With tracing off, obj is
     * not dereferenced and may be null.
     */
    public final synchronized void fireDeleteLocalEvent(final Object obj) {
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireDeleteLocalEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onRename((LogEvent) evt);
        }
    }

    /**
     * Sends the copy-local event to every listener through onCopy. With tracing off, obj is not
     * dereferenced and may be null.
     */
    public final synchronized void fireCopyLocalEvent(final Object obj) {
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireCopyLocalEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onCopy((LogEvent) evt);
        }
    }

    /**
     * Sends the move-local event to every listener through onMove. With tracing off, obj is not
     * dereferenced and may be null.
     */
    public final synchronized void fireMoveLocalEvent(final Object obj) {
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireMoveLocalEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onMove((LogEvent) evt);
        }
    }

    /**
     * Sends the permission-update event to every listener through onCopy. With tracing off, obj is
     * not dereferenced and may be null.
     */
    public final synchronized void fireUpdatePermissionLocalEvent(final Object obj) {
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireUpdatePermissionLocalEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onCopy((LogEvent) evt);
        }
    }

    /**
     * fire current file's progress percentage
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireFileProgressPercentageEvent(final Object obj) {
        // The file percentage reaches listeners through onDelete; no range check is made on obj
        // here.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireFileProgressPercentageEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onDelete((LogEvent) evt);
        }
    }

    /**
     * fire event to show a dialog message
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireDialogMessageEvent(final Object obj) {
        // Dialog messages reach listeners through doDialogMessage. The callback runs under this
        // object's lock, so every other fire on this object waits until it returns.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireDialogMessageEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.doDialogMessage((LogEvent) evt);
        }
    }

    /**
     * fire event to stop a job when the user is deleted
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireStopByDeleteUserEvent(final Object obj) {
        // This event reaches listeners through onNotify.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.fireStopByDeleteUserEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size())});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onNotify((LogEvent) evt);
        }
    }

    /**
     * fire event to stop a job when the user is locked
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireStopByLockUserEvent(final Object obj) {
        fireStopEvent("fireStopByLockUserEvent", obj);
    }

    /**
     * fire event to stop a job when the user is suspended
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireStopByUserSuspendedEvent(final Object obj) {
        fireStopEvent("fireStopByUserSuspendedEvent", obj);
    }

    /**
     * fire event to stop a job when the server is stopped
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireStopByServerStoppedEvent(final Object obj) {
        fireStopEvent("fireStopByServerStoppedEvent", obj);
    }

    /**
     * fire event to stop a job when the job is interrupted
     * 
     * @param obj the message carried by the event
     */
    public final synchronized void fireStopByJobInterruptedEvent(final Object obj) {
        fireStopEvent("fireStopByJobInterruptedEvent", obj);
    }

    // The stop events reach listeners through onNotify, as fireStopByDeleteUserEvent does.
    private void fireStopEvent(final String name, final Object obj) {
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.{4}] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), obj.toString(),
                    Integer.toString(listeners.size()), name});
            System.out.println(message);
        }

        final Object evt = new LogEvent(this, obj);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            BackupListener listener = (BackupListener) i.next();
            listener.onNotify((LogEvent) evt);
        }
    }

    /**
     * Debug text goes through the info path, so it shares repeat suppression with info messages
     * and reaches doLogInfo, not the onJobStart used by fireLogDebugEvent. It is not synchronized
     * itself; fireLogInfoEvent takes the lock.
     */
    public final void fireDebugEvent(final Object obj) {
        fireLogInfoEvent(obj);
    }

    /**
     * Behaves exactly as fireLogInfoEvent, including repeat suppression and the
     * NullPointerException on a null obj.
     */
    public final void fireInfoEvent(final Object obj) {
        fireLogInfoEvent(obj);
    }

    /**
     * Behaves exactly as fireLogWarnEvent.
     */
    public final void fireWarnEvent(final Object obj) {
        fireLogWarnEvent(obj);
    }

    /**
     * Behaves exactly as fireLogErrorEvent.
     */
    public final void fireErrorEvent(final Object obj) {
        fireLogErrorEvent(obj);
    }

    /**
     * The engine's local copy and upload events are the local and backup events above under the
     * names the engine calls them by.
     */
    public final void fireSetTotalLocalCopyPercentEvent(final Object obj) {
        fireShowLocalPercentStatusEvent(obj);
    }

    public final void fireSetLocalCopiedInfoEvent(final Object obj) {
        fireShowLocalTotalStatusEvent(obj);
    }

    public final void fireSetLocalProcessEvent(final Object obj) {
        fireShowLocalCurrentStatus(obj);
    }

    public final void fireLogLocalCopyInfoEvent(final Object obj) {
        fireLogLocalInfoEvent(obj);
    }

    public final void fireLogUploadEvent(final Object obj) {
        fireLogBackupEvent(obj);
    }

    /**
     * In-file delta progress, of the file and in total, goes the way of the file progress.
     */
    public final void fireLogDeltaEvent(final Object obj) {
        fireFileProgressPercentageEvent(obj);
    }

    public final void fireSetTotalDeltaPercentEvent(final Object obj) {
        fireFileProgressPercentageEvent(obj);
    }

    /**
     * A job stopped by an error, such as a failed remote file list, ends as one stopped by the
     * system.
     */
    public final void fireInterruptedByErrorEvent(final Object obj) {
        fireInterruptedBySystemEvent(obj);
    }

    public final void fireLogErrEvent(final Object obj) {
        fireLogErrorEvent(obj);
    }

    /**
     * The Hyper-V manager's shadow copy steps: the item being compacted or made ready goes the way
     * of the current file name, the items done so far the way of the current file number, the
     * percentage the way of the file progress and status text the way of info messages.
     */
    public final void fireCompactionEvent(final long size, final String path) {
        fireSetCurrentFilenameEvent(path);
    }

    public final void fireCompletedEvent(final long size, final int count, final int total,
        final String path) {
        fireSetCurrentFileNoEvent(new Integer(count));
    }

    public final void fireFileReadyEvent(final MessageDigest digest, final long size,
        final boolean changed, final Object file, final String name, final String path,
        final long time) {
        fireSetCurrentFilenameEvent(file);
    }

    public final void fireInfoStatusEvent(final String message, final long size, final int status) {
        fireLogInfoEvent(message);
    }

    public final void fireProgressEvent(final long size, final int percent) {
        fireFileProgressPercentageEvent(new Integer(percent));
    }

    /**
     * add the <code>EventListener</Code> to the current object
     *
     * @param listener the <code>EventListener</Code> to be added to the object
     */
    public final synchronized void addListener(final EventListener listener) {
        // The parameter type is EventListener, but every dispatch casts to BackupListener. Any
        // other listener type is accepted here and then fails with ClassCastException at the next
        // fire. The trace shows the count before the add.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.addListener] TotalListeners=''{3}'' Thread=''{1}'' EventListener=''{2}(@{4})''";
            // {4} is the listener's hashCode, which tells apart instances with the same toString
            // text.
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), listener.toString(),
                    Integer.toString(listeners.size()), Integer.toString(listener.hashCode())});
            System.out.println(message);
        }

        // No duplicate check: a listener added twice is called twice per event. With tracing off,
        // a null listener is stored, and every later dispatch throws NullPointerException when it
        // reaches it.
        listeners.add(listener);
    }

    /**
     * remove the <code>EventListener</Code> from the current object
     *
     * @param listener the <code>EventListener</Code> to be removed from the object
     */
    public final synchronized void removeListener(final EventListener listener) {
        // The trace shows the count before removal.
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.removeListener] TotalListeners=''{3}'' Thread=''{1}'' EventListener=''{2}(@{4})''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), listener.toString(),
                    Integer.toString(listeners.size()), Integer.toString(listener.hashCode())});
            System.out.println(message);
        }

        // LinkedList.remove matches with equals and removes only the first match, so one call
        // undoes one add. Removing a listener that is not in the list does nothing.
        listeners.remove(listener);
    } // of removeListener

    /**
     * remove all the <code>EventListener</Code> from the current object
     */
    public final synchronized void removeAllListeners() {
        if (debugEnabled2) {
            final String messageFormat =
                "{0} [BackupSetEvent.removeAllListeners] TotalListeners=''{2}'' Thread=''{1}''";
            final String message =
                MessageFormat.format(messageFormat, new String[] {DateUtil.getTimestamp(),
                    Thread.currentThread().getName(), Integer.toString(listeners.size())});
            System.out.println(message);
        }
        // Listeners added after this receive only later events; the repeat-suppression state is
        // kept.
        listeners.clear();
    } // of removeAllListeners

} // end of BackupSetEvent
