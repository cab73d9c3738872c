/*
 * An ExplorerItem made from a name and a filter path. The name fills two fields, and the rest are
 * blank.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.obc.ExplorerItem;

public class VMwareFileEntry extends ExplorerItem
{
    public VMwareFileEntry(String name, String filterPath)
    {
        super(name, "", name, "", filterPath, false);
    }
}
