/*
 * Rebuilds the inherited button layout on construction: sets layoutSize to 37, clears all
 * children, and re-adds leadingComponent and trailingComponent in one row; any exception is
 * printed and construction continues.
 */
package com.ixdaria.obc;

import java.awt.GridBagConstraints;
import java.awt.Insets;

public abstract class AbstractFormPanel extends ActionButton {

    public AbstractFormPanel() {
        super();
        try {
            initLayout();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    private final void initLayout() {
        layoutSize = 37;
        
        removeAll();
        add(leadingComponent, new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0,
        GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // Only column 1 has horizontal weight, so extra width widens that cell, and WEST keeps
        // trailingComponent against leadingComponent.
        add(trailingComponent, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 1, 0, 0), 0, 0));
    }
    
}
