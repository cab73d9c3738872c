/*
 * Log event listener that calls updateState on the ShortcutButtonPanel for every event, whatever
 * its content.
 */
package com.ixdaria.obc;

class ShortcutPanelUpdater implements LogEventListener2
{
    private final ShortcutButtonPanel handler;

    ShortcutPanelUpdater(ShortcutButtonPanel paramShortcutButtonPanel)
    {
        this.handler = paramShortcutButtonPanel;
    }

    public final void onLogEvent(PayloadEvent2 paramPayloadEvent2)
    {
        this.handler.updateState();
    }
}
