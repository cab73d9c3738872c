/*
 * Base for borderless buttons with no content-area fill and a fixed 19x19 preferred size; it
 * registers a ClickForwarder as action listener, and subclasses supply onClick.
 */
package com.ixdaria.backup;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.border.EmptyBorder;

public abstract class SmallButton extends JButton {
    protected static Dimension ICON_SIZE = new Dimension(19, 19);

    public SmallButton() {
        try {
            // A setup failure is printed, and the button is still constructed.
            this.initButton();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void initButton() {
        this.setBorder(new EmptyBorder(0, 0, 0, 0));
        this.setContentAreaFilled(false);
        this.addActionListener(new ClickForwarder(this));
    }

    public abstract void onClick(ActionEvent event);

    /**
     * Returns the same shared 19x19 size whatever the button holds.
     */
    public final Dimension getPreferredSize() {
        return ICON_SIZE;
    }

    /**
     * Text is ignored, so no label is ever set through this method.
     */
    public final void setText(String text) {
    }
}
