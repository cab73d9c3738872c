package com.ixdaria.backup;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Dispatches focus gained and focus lost events.
 */
class FocusForwarder extends FocusAdapter
{
    /**
     * Fixed at construction, so every event goes to this one panel.
     */
    private final FieldPanel owner;

    /**
     * Constructs a <code>FocusAdapter</code> for a <code>FieldPanel</code> object.
     *
     * @param owner Owner of this adapter.
     */
    FocusForwarder(FieldPanel owner)
    {
        super();
        this.owner = owner;
    }

    /**
     * When a focus gained event is dispatched to this focus adapter, it will
     * invoke the corresponding <code>onFocusGained</code> method.
     *
     * @see FocusAdapter#focusGained(FocusEvent)
     */
    public final void focusGained(FocusEvent focusEvent)
    {
        // The event is passed on as received, with no filtering by source component or by
        // temporary focus changes.
        owner.onFocusGained(focusEvent);
    }

    /**
     * When a focus lost event is dispatched to this focus adapter, it will
     * invoke the corresponding <code>onFocusLost</code> method.
     *
     * @see FocusAdapter#focusLost(FocusEvent)
     */
    public final void focusLost(FocusEvent focusEvent)
    {
        owner.onFocusLost(focusEvent);
    }
}
