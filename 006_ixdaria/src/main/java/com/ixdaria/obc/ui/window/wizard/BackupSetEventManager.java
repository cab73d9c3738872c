/*
 * Keeps an ordered list of listeners and passes one backup set to each of them in turn. Listeners
 * are added through the generic EventListener type, but notifyListeners treats them as
 * BackupSetListeners.
 */
package com.ixdaria.obc.ui.window.wizard;

import com.ixdaria.backup.BackupSet;
import com.ixdaria.backup.ChangeNotifier;

import java.util.EventListener;
import java.util.LinkedList;

public class BackupSetEventManager implements ChangeNotifier
{
    public BackupSetEventManager()
    {
    }
    public void notifyListeners(BackupSet bSet)
    {
	    // Every entry is cast to BackupSetListener, so only such listeners should be registered;
	    // they are called in the order they were added.
	    for(int i = 0; i < listeners.size(); i ++)
        {
            BackupSetListener listener =
	            (BackupSetListener)listeners.get(i);
	        listener.onBackupSetChanged(bSet);
        }
	}
    public void addListener(EventListener listener)
    {
        listeners.add(listener);
    }
    
    public void removeListener(EventListener listener)
    {
        // A null listener is ignored rather than searched for.
        if(listener != null)
            listeners.remove(listener);
    }
    
    private LinkedList listeners = new LinkedList();
}
