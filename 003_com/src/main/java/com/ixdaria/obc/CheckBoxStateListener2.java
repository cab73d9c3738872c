/*
 * Forwards a checkbox's item events to the owning proxy settings panel as a boolean "use proxy"
 * toggle.
 */
package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class CheckBoxStateListener2 implements ItemListener
{

    private final ProxySettingsPanel owner;

    CheckBoxStateListener2(ProxySettingsPanel owner)
    {
        this.owner = owner;
    }

    public final void itemStateChanged(ItemEvent ie)
    {
        // SELECTED passes true; any other state change, in practice DESELECTED, passes false.
        if (ie.getStateChange() == ItemEvent.SELECTED)
        {
            ProxySettingsPanel.onUseProxyToggled(owner, true);
        } else
        {
            ProxySettingsPanel.onUseProxyToggled(owner, false);
        }
    }
}
