/*
 * Fills a combo box with named values from the provider, preselects the default name from the UI
 * resources and then attaches a selection listener.
 */
package com.ixdaria.obc;

import javax.swing.DefaultComboBoxModel;

public class ItemComboBox extends StyledComboBox
{
    NamedValue nv[];

    public ItemComboBox()
    {
        try
        {
            loadItems();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private final void loadItems()
    {
        nv = NamedValueProvider.loadNamedValues();
        // With no values, the box keeps its default model and gets no listener.
        if(nv == null || nv.length <= 0)
        {
            return;
        }
        else
        {
            setModel(new DefaultComboBoxModel(nv));
            selectItem(UIRes.getDefaultSelection());
            addItemListener(new ItemSelectionListener3(this));
            return;
        }
    }

    private final void selectItem(String name)
    {
        int idx = NamedValue.indexOfName(nv, name);
        if(idx >= 0)
            setSelectedIndex(idx);
    }
}
