package com.ixdaria.obc;

import java.util.EventListener;

/**
 * Receives the selected state a ListenerList fires.
 */
public interface SelectionListener3 extends EventListener
{
    public void onToggle(boolean newValue);
}
