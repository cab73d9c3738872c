/*
 * Broadcasts progress and log notifications to registered listeners. Each fire method wraps its
 * argument in a LogEvent whose source is this object and calls one ProgressListener method on
 * every listener in registration order; fireLogMessage first packs a name, description and code
 * into an ItemInfo. The debug, info and error methods and fireLogEvent delegate to these.
 * Listeners are added as EventListener but cast to ProgressListener when an event fires, so each
 * registered listener must implement ProgressListener.
 */
package com.ixdaria.obc;

import java.util.EventListener;
import java.util.Vector;

public class RestoreConfig extends EventHandler implements Marker3
{

    /**
     * Listeners in registration order; starts with capacity 5 and grows by 5. A listener added
     * twice is notified twice, and removeListener drops only its first occurrence.
     */
    protected Vector listeners2;

    public RestoreConfig()
    {
        listeners2 = new Vector(5, 5);
    }

    public final void fireStartRestore(Object obj)
    {
        LogEvent event = new LogEvent(this, obj);
        // size is read on every pass, so a listener added from a callback is notified in the same
        // pass, while removing one from a callback can cause the next listener to be skipped.
        for(int i = 0; i < listeners2.size(); i++)
        {
            // A listener that is not a ProgressListener throws ClassCastException here, and the
            // listeners after it are not notified.
            ProgressListener listener = (ProgressListener)listeners2.elementAt(i);
            listener.doStartRestore(event);
        }

    }

    public final void fireStopRestore(Object obj)
    {
        LogEvent event = new LogEvent(this, obj);
        for(int i = 0; i < listeners2.size(); i++)
        {
            ProgressListener listener = (ProgressListener)listeners2.elementAt(i);
            listener.doStopRestore(event);
        }

    }

    public final void fireLogInfo(Object obj)
    {
        LogEvent event = new LogEvent(this, obj);
        for(int i = 0; i < listeners2.size(); i++)
        {
            ProgressListener listener = (ProgressListener)listeners2.elementAt(i);
            listener.doLogInfo(event);
        }

    }

    public final void fireLogWarn(Object obj)
    {
        LogEvent event = new LogEvent(this, obj);
        for(int i = 0; i < listeners2.size(); i++)
        {
            ProgressListener listener = (ProgressListener)listeners2.elementAt(i);
            listener.doLogWarn(event);
        }

    }

    public final void fireLogError(Object obj)
    {
        LogEvent event = new LogEvent(this, obj);
        for(int i = 0; i < listeners2.size(); i++)
        {
            ProgressListener listener = (ProgressListener)listeners2.elementAt(i);
            listener.doLogError(event);
        }

    }

    /**
     * Listeners receive this completed notification through doSetCurrentFile.
     */
    public final void fireCompleted(Object obj)
    {
        LogEvent event = new LogEvent(this, obj);
        for(int i = 0; i < listeners2.size(); i++)
        {
            ProgressListener listener = (ProgressListener)listeners2.elementAt(i);
            listener.doSetCurrentFile(event);
        }

    }

    /**
     * Backup log lines reach listeners through doSetProgressDetail.
     */
    public final void fireLogBackup(Object obj)
    {
        LogEvent event = new LogEvent(this, obj);
        for(int i = 0; i < listeners2.size(); i++)
        {
            ProgressListener listener = (ProgressListener)listeners2.elementAt(i);
            listener.doSetProgressDetail(event);
        }

    }

    public final void fireSetCurrentFileSize(Object obj)
    {
        LogEvent event = new LogEvent(this, obj);
        for(int i = 0; i < listeners2.size(); i++)
        {
            ProgressListener listener = (ProgressListener)listeners2.elementAt(i);
            listener.doSetCurrentFileSize(event);
        }

    }

    /**
     * Builds one ItemInfo per call and delivers it to every listener through doSetFileCount.
     */
    public final void fireLogMessage(String name, String desc, int code)
    {
        ItemInfo item = new ItemInfo();
        item.name = name;
        item.description = desc;
        item.code = code;
        LogEvent event = new LogEvent(this, item);
        for(int i = 0; i < listeners2.size(); i++)
        {
            ProgressListener listener = (ProgressListener)listeners2.elementAt(i);
            listener.doSetFileCount(event);
        }

    }

    public final void fireStartBackup(Object obj)
    {
        LogEvent event = new LogEvent(this, obj);
        for(int i = 0; i < listeners2.size(); i++)
        {
            ProgressListener listener = (ProgressListener)listeners2.elementAt(i);
            listener.doStartBackup(event);
        }

    }

    /**
     * Listeners receive the local start through doStopBackup and the local end below through
     * doStartVerify.
     */
    public final void fireStartLocal(Object obj)
    {
        LogEvent event = new LogEvent(this, obj);
        for(int i = 0; i < listeners2.size(); i++)
        {
            ProgressListener listener = (ProgressListener)listeners2.elementAt(i);
            listener.doStopBackup(event);
        }

    }

    public final void fireEndLocal(Object obj)
    {
        LogEvent event = new LogEvent(this, obj);
        for(int i = 0; i < listeners2.size(); i++)
        {
            ProgressListener listener = (ProgressListener)listeners2.elementAt(i);
            listener.doStartVerify(event);
        }

    }

    /**
     * Delivered through doStopVerify; fireFileSkipped below uses doSetTotalCount and
     * fireLogLocalEvent uses doStartIndex.
     */
    public final void fireStartFile(Object obj)
    {
        LogEvent event = new LogEvent(this, obj);
        for(int i = 0; i < listeners2.size(); i++)
        {
            ProgressListener listener = (ProgressListener)listeners2.elementAt(i);
            listener.doStopVerify(event);
        }

    }

    public final void fireFileSkipped(Object obj)
    {
        LogEvent event = new LogEvent(this, obj);
        for(int i = 0; i < listeners2.size(); i++)
        {
            ProgressListener listener = (ProgressListener)listeners2.elementAt(i);
            listener.doSetTotalCount(event);
        }

    }

    public final void fireLogLocalEvent(Object obj)
    {
        LogEvent event = new LogEvent(this, obj);
        for(int i = 0; i < listeners2.size(); i++)
        {
            ProgressListener listener = (ProgressListener)listeners2.elementAt(i);
            listener.doStartIndex(event);
        }

    }

    public final void fireSetTotalSize(Object obj)
    {
        LogEvent event = new LogEvent(this, obj);
        for(int i = 0; i < listeners2.size(); i++)
        {
            ProgressListener listener = (ProgressListener)listeners2.elementAt(i);
            listener.doSetTotalSize(event);
        }

    }

    /**
     * Listeners receive the current file through doSetSearchProgress.
     */
    public final void fireSetCurrentFile(Object obj)
    {
        LogEvent event = new LogEvent(this, obj);
        for(int i = 0; i < listeners2.size(); i++)
        {
            ProgressListener listener = (ProgressListener)listeners2.elementAt(i);
            listener.doSetSearchProgress(event);
        }

    }

    public final void fireShowSearchFile(Object obj)
    {
        LogEvent event = new LogEvent(this, obj);
        for(int i = 0; i < listeners2.size(); i++)
        {
            ProgressListener listener = (ProgressListener)listeners2.elementAt(i);
            listener.doShowSearchFile(event);
        }

    }

    public final void fireCompleteSearchFile(Object obj)
    {
        LogEvent event = new LogEvent(this, obj);
        for(int i = 0; i < listeners2.size(); i++)
        {
            ProgressListener listener = (ProgressListener)listeners2.elementAt(i);
            listener.doCompleteSearchFile(event);
        }

    }

    /**
     * Debug and info both go to fireLogInfo, so listeners cannot tell them apart.
     */
    public final void fireDebugEvent(Object obj)
    {
        fireLogInfo(obj);
    }

    public final void fireInfoEvent(Object obj)
    {
        fireLogInfo(obj);
    }

    public final void fireErrorEvent(Object obj)
    {
        fireLogError(obj);
    }

    /**
     * Not final, unlike the other fire methods, so a subclass can override it.
     */
    public void fireLogEvent(String name, String desc, int code)
    {
        fireLogMessage(name, desc, code);
    }

    public final void addListener(EventListener listener)
    {
        listeners2.addElement(listener);
    }

    public final void removeListener(EventListener listener)
    {
        listeners2.removeElement(listener);
    }

    /**
     * After this, fire calls reach no listener until new ones are added.
     */
    public final void clearListeners()
    {
        listeners2.removeAllElements();
    }
}
