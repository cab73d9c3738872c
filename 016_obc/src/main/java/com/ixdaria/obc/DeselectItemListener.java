/*
 * Refreshes the owning FilterPanel's filter only when an item becomes deselected; selection events
 * are ignored.
 */
package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * 선택이 해제되면 FilterPanel의 필터를 다시 갱신하는 리스너.
 */
class DeselectItemListener implements ItemListener {

    private final FilterPanel  parentFilterPanel;
    
    DeselectItemListener(FilterPanel inParentFilterPanel)
    {
        parentFilterPanel = inParentFilterPanel;
    }
    
    public final void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.DESELECTED) {
            parentFilterPanel.refreshFilter();
        }
    }
}
