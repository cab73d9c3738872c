/*
 * Grid panel whose onClick expands the owning BackgroundConfig on every click, whatever the event
 * holds.
 */
package com.ixdaria.backup;

import java.awt.event.MouseEvent;

class ToggleMouseAdapter extends GridPanelBase
{

    ToggleMouseAdapter(BackgroundConfig backgroundconfig)
    {
        owner = backgroundconfig;
    }

    public final void onClick(MouseEvent mouseevent)
    {
        owner.setExpanded(true);
    }

    private final BackgroundConfig owner;
}
