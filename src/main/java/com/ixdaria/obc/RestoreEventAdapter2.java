/*
 * Each LogEvent callback here either does nothing or passes its event on unchanged to the
 * PayloadEvent overload of the same name. A subclass that overrides only the PayloadEvent form
 * therefore receives calls made with either kind of event. Callbacks that have no PayloadEvent
 * form do nothing unless a subclass overrides them.
 */
package com.ixdaria.obc;

/**
 * Empty callbacks of RestoreEventListener2, so a listener overrides only the events it needs.
 * The listeners override a callback with either a LogEvent or a PayloadEvent argument (a LogEvent is
 * a PayloadEvent); the LogEvent form of such a callback passes the event on to the PayloadEvent form.
 */
public abstract class RestoreEventAdapter2 implements RestoreEventListener2
{
    public void doStartRestore(LogEvent theEvent) {}
    public void doStopRestore(LogEvent theEvent) {}

    /**
     * The cast makes the compiler pick the PayloadEvent overload; without it the call would
     * resolve to this same method and recurse without end.
     */
    public void doLogInfo(LogEvent theEvent) { doLogInfo((PayloadEvent) theEvent); }
    public void doLogInfo(PayloadEvent theEvent) {}
    public void doLogWarn(LogEvent theEvent) { doLogWarn((PayloadEvent) theEvent); }
    public void doLogWarn(PayloadEvent theEvent) {}
    public void doLogError(LogEvent theEvent) { doLogError((PayloadEvent) theEvent); }
    public void doLogError(PayloadEvent theEvent) {}

    public void doSetCurrentFile(LogEvent theEvent) { doSetCurrentFile((PayloadEvent) theEvent); }
    public void doSetCurrentFile(PayloadEvent theEvent) {}
    /**
     * These callbacks have no PayloadEvent form in this class, so only a LogEvent override
     * receives them.
     */
    public void doSetProgressDetail(LogEvent theEvent) {}
    public void doSetCurrentFileSize(LogEvent theEvent) {}
    public void doSetFileCount(LogEvent theEvent) {}

    public void doStartBackup(LogEvent theEvent) {}
    public void doStopBackup(LogEvent theEvent) {}

    /**
     * Only the start of a verify is forwarded; doStopVerify stays empty, so a PayloadEvent
     * override sees verify starts and not stops.
     */
    public void doStartVerify(LogEvent theEvent) { doStartVerify((PayloadEvent) theEvent); }
    public void doStartVerify(PayloadEvent theEvent) {}
    public void doStopVerify(LogEvent theEvent) {}
    public void doSetTotalCount(LogEvent theEvent) {}

    public void doStartIndex(LogEvent theEvent) {}
    public void doSetTotalSize(LogEvent theEvent) {}

    public void doSetSearchProgress(LogEvent theEvent) {}
    public void doShowSearchFile(LogEvent theEvent) { doShowSearchFile((PayloadEvent) theEvent); }
    public void doShowSearchFile(PayloadEvent theEvent) {}
    public void doCompleteSearchFile(LogEvent theEvent) { doCompleteSearchFile((PayloadEvent) theEvent); }
    public void doCompleteSearchFile(PayloadEvent theEvent) {}

    /**
     * Starting and stopping decryption and stopping encryption are all forwarded;
     * RestoreEventListener2 itself declares these three PayloadEvent forms, along with verify
     * start and cleanup start and stop.
     */
    public void doStartDecrypt(LogEvent theEvent) { doStartDecrypt((PayloadEvent) theEvent); }
    public void doStartDecrypt(PayloadEvent theEvent) {}
    public void doStopDecrypt(LogEvent theEvent) { doStopDecrypt((PayloadEvent) theEvent); }
    public void doStopDecrypt(PayloadEvent theEvent) {}
    public void doStopEncrypt(LogEvent theEvent) { doStopEncrypt((PayloadEvent) theEvent); }
    public void doStopEncrypt(PayloadEvent theEvent) {}

    public void doStartCleanup(LogEvent theEvent) { doStartCleanup((PayloadEvent) theEvent); }
    public void doStartCleanup(PayloadEvent theEvent) {}
    public void doStopCleanup(LogEvent theEvent) { doStopCleanup((PayloadEvent) theEvent); }
    public void doStopCleanup(PayloadEvent theEvent) {}

    /**
     * These do nothing unless overridden, and nothing in this class calls them.
     */
    public void onStarted(PayloadEvent event) {}
    public void onCompleted(PayloadEvent event) {}
    public void onFailed(PayloadEvent event) {}
}
