/*
 * Turns delta-generation callbacks into localized log messages that are fired on the owning
 * generator's backup set event, each on several log channels. Progress callbacks also update the
 * delta percentage event and turn the percent into bytes credited to the request set manager, so
 * the done-byte total follows delta progress.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.MessageEvent;
import com.ixdaria.afc.event.UtilEventObject;
import com.ixdaria.backup.DeltaListenerAdapter;

/**
 * <b>DeltaLogListener</b> is a log listener that is used
 * by <b>FileRequestGenerator</b> to fire progress events.
 *
 */
class DeltaLogListener extends DeltaListenerAdapter
{
    /**
     * Generator whose message resources, event dispatcher and delta byte counters every callback
     * reads or updates.
     */
    private final FileRequestGenerator parent;
    
    DeltaLogListener(FileRequestGenerator owner)
    {
        super();
        this.parent = owner;
    }
    
    /**
     * The error text is localized without a message template and fired as a local, a general and a
     * server error.
     */
    public synchronized void onError(UtilEventObject evt) 
    {
        String temp = evt.toString();
        
        temp = parent.localizeMessage(temp);
        
        MessageEvent le = new MessageEvent("gdt", temp);
        parent.backupSetEvent.fireLogLocalErrorEvent(le);
        parent.backupSetEvent.fireLogErrorEvent(le);
        parent.backupSetEvent.fireLogServerErrorEvent(temp);
    }
    
    public synchronized void onStart(UtilEventObject evt) 
    {
        String temp = evt.toString();
        temp = parent.messages.getMessage("DB_DOWNLOAD_DELTA_INFO_START", temp);
        
        temp = parent.localizeMessage(temp);
        
        MessageEvent li = new MessageEvent("gdt", temp);
        
        parent.backupSetEvent.fireLogInfoEvent(li);
        parent.backupSetEvent.fireLogLocalInfoEvent(li);
        parent.backupSetEvent.fireLogServerInfoEvent(temp);
    }
    
    public synchronized void onFinish(UtilEventObject evt) 
    {
        String temp = evt.toString();
        
        temp = parent.messages.getMessage("DB_DOWNLOAD_DELTA_INFO_END", temp);
        
        temp = parent.localizeMessage(temp);
        
        MessageEvent le = new MessageEvent("gdt", temp);
        parent.backupSetEvent.fireLogInfoEvent(le);
        parent.backupSetEvent.fireLogLocalInfoEvent(le);
        parent.backupSetEvent.fireLogServerInfoEvent(temp);
    }
    
    /**
     * The event text must parse as an integer percent: it is formatted for the log, then parsed
     * again for byte accounting.
     */
    public synchronized void onProgress(UtilEventObject evt) 
    {
        String temp = evt.toString();
        Object [] args = {temp};
        
        temp = parent.messages.getMessage("DB_GENERATE_DELTA_PERCENT", args);
        
        temp = parent.localizeMessage(temp);

        MessageEvent li = new MessageEvent("gdt", temp);
        parent.backupSetEvent.fireLogInfoEvent(li);
        parent.backupSetEvent.fireLogServerInfoEvent(temp);

        int prog = Integer.parseInt(evt.toString());
        parent.deltaEvent.percent = prog;
        parent.backupSetEvent.fireLogDeltaEvent(parent.deltaEvent);
        
        // Only the increase since the last callback is credited. With a 2000-byte delta, 25
        // percent gives a total of 500; if 300 were already recorded, 200 are added and the stored
        // sent count becomes 500.
        long total = (FileRequestGenerator.getDeltaFileSize(parent)*prog)/100;
        long between = total - FileRequestGenerator.getDeltaBytesSent(parent); 
        parent.requestSetManager.addDoneBytes(between);
        FileRequestGenerator.setDeltaBytesSent(parent, total);
       
        parent.backupSetEvent.fireLogLocalInfoEvent(temp);        
    }
}
