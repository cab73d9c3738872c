/*
 * Caption-and-icon panel that calls showSchedulePanel on the settings dialog for any mouse event
 * passed to handleMouse, without checking the event's type.
 */
package com.ixdaria.backup;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class IconLinkLabel extends AbstractIconTextPanel
{
    private final BackupSettingDialog bsd;

    IconLinkLabel(BackupSettingDialog bsd, String sCaption, Icon icon)
    {
        super(sCaption, icon);

        this.bsd = bsd;
    }

    public final void handleMouse(MouseEvent event)
    {
        bsd.showSchedulePanel();
    }
}
