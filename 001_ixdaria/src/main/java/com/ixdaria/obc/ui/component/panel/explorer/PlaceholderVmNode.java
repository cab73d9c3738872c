package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.backup.GuestVm;

import java.util.ArrayList;

/**
 * This class extends some of the basic behavior of a GuestVm object So that it will work with the JVMwareTreeExplorer
 */
public class PlaceholderVmNode extends GuestVm
{
    String title = "";
    private final JVMwareTreeExplorer explorer;

    /**
     * Stands in for a VM known only from a path. Instance id, instance name and title all come
     * from the given text, and guest name and UUID are empty.
     */
    public PlaceholderVmNode(JVMwareTreeExplorer explorer, String id, String displayText)
    {
        super("", explorer.vmManager);
        this.explorer = explorer;
        this.vmInstanceId = id;
        title = displayText; // title to display
        vmInstanceName = displayText;

        guestVmName = "";
        vmUuid = "";
    }

    public void refreshItems()
    {
        // do nothing...we have no items
    }

    public void setItems(ArrayList items)
    {
        // do nothing...we have no items
    }

    /**
     * Returns null, never a list, so callers must check for null.
     */
    public ArrayList getItems()
    {
        return null; // has no items
    }

    public ArrayList getAllItems()
    {
        return null;
    }

    /**
     * JVMwareExplorerNode.labelFor uses this as the node's path, so it equals the display text.
     */
    public String getPath()
    {
        return title;
    }
}
