/*
 * Forwards text insertions and removals to FilterPatternPanel.handleDocumentChange, but only while
 * the panel's listenEnabled flag is true; attribute changes reported through changedUpdate are
 * ignored.
 */
package com.ixdaria.obc;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class PatternDocumentListener implements DocumentListener
{
    PatternDocumentListener(FilterPatternPanel filterpatternpanel)
    {
        owner = filterpatternpanel;
    }

    public final void insertUpdate(DocumentEvent documentevent)
    {
        // The flag is read on each event, so the owner can switch forwarding off and on without
        // removing this listener.
        if (owner.listenEnabled)
            owner.handleDocumentChange(documentevent);
    }

    public final void removeUpdate(DocumentEvent documentevent)
    {
        if (owner.listenEnabled)
            owner.handleDocumentChange(documentevent);
    }

    public final void changedUpdate(DocumentEvent documentevent)
    {
    }

    private final FilterPatternPanel owner;
}
