package com.ixdaria.backup;

import java.awt.Dimension;
import java.awt.event.MouseEvent;

import javax.swing.Icon;

/**
 * Caption-and-icon panel that calls the tools panel's performAction on each click.
 */
class ToolbarButton extends AbstractClickablePanel
{
    private final ToolsPanel toolsPanel;

    ToolbarButton(ToolsPanel toolsPanel, String sCaption, Icon icon)
    {
        super(sCaption, icon);
        this.toolsPanel = toolsPanel;
    }

    public final void onClick(MouseEvent event)
    {
        toolsPanel.performAction();
    }
    
    public final Dimension getPreferredSize()
    {
        // Height is fixed at 19 pixels while the width still comes from the superclass's preferred
        // size.
        return new Dimension(super.getPreferredSize().width, 19);
    }
}
