/*
 * Gives onSelect, onChange and onClose empty bodies, so subclasses override only the callbacks
 * they need.
 */
package com.ixdaria.obc;

public abstract class AbstractEventAdapter implements UiEventListener
{
    public void onSelect(UiEvent event)
    {
    }

    public void onChange(UiEvent event)
    {
    }

    public void onClose(UiEvent event)
    {
    }
}
