package com.ixdaria.obc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener that shows the settings page of its panel.
 */
class SettingsActionListener implements ActionListener
{
    private final BasePanel owner;

    /**
     * Constructor for SettingsActionListener.
     */    
    SettingsActionListener(BasePanel basePanel)
    {
        owner= basePanel;
    }

    /**
     * Bring up settings page.
     */
    public final void actionPerformed(ActionEvent event)
    {
        // The settings page is looked up on every event, so the panel's current page set is used.
        owner.showPage(owner.pages.getSettingsPage());
    }
    
}
