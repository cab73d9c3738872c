/*
 * Passes item-change events on to a BackupSetPanel: an added FilterConfig is given to addFilter
 * and the filter view refreshed, a removed one only triggers refreshFilters, and other item types
 * are ignored.
 */
package com.ixdaria.obc;

/* package-private */ class EventRelay extends ItemChangeAdapter
{
    private final BackupSetPanel owner;
    EventRelay(BackupSetPanel owner) { this.owner = owner; }

    public final void itemAdded(ItemChangeEvent event)
    {
        final Object source = event.getItem();

        if (source instanceof FilterConfig)
        {
            final FilterConfig fc = (FilterConfig)source;

            owner.addFilter(fc);

            owner.refreshFilters();
        }
    }

    public final void itemRemoved(ItemChangeEvent event)
    {
        final Object source = event.getItem();

        if (source instanceof FilterConfig)
            owner.refreshFilters();
    }

}
