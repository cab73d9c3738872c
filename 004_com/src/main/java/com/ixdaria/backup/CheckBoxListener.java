/*
 * Refreshes the owning log viewer when a check box becomes selected, but only once the dialog
 * reports itself initialized; deselection never triggers a refresh.
 */
package com.ixdaria.backup;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class CheckBoxListener implements ItemListener
{
    private final LogViewerDialog dialog;
    
    CheckBoxListener( LogViewerDialog parent )
    {
        dialog = parent;
    }
    
    public final void itemStateChanged( ItemEvent event )
    {
        if ( event.getStateChange() == ItemEvent.SELECTED )
        {
            if ( dialog.initialized )
            {
                dialog.refreshLog();
            }
        }
    }
}
