/*
 * Panel that paints a vertical gradient over its area inside the insets, then tiles the wizard
 * image, when one exists, across the whole panel before normal panel painting.
 */
package com.ixdaria.obc;

import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.JPanel;

class GradientPanel3 extends JPanel
{
    private final BackupHomeWindow theme;

    GradientPanel3( BackupHomeWindow theme)
    {
        this.theme = theme;
    }


    protected final void paintComponent( Graphics g)
    {
        Graphics2D g2 = (Graphics2D)g;
        Insets insets = getInsets();
        int width = getWidth();
        int height = getHeight();
        // The gradient starts at pressedColor at y = 1 and ends at lightBackgroundColor at height
        // - 2; with cyclic set to false, pixels outside that range take the nearer end color.
        g2.setPaint( new GradientPaint( 0.0F, 1.0F, this.theme.pressedColor, 0.0F, height - 2, this.theme.lightBackgroundColor,
            false));
        g2.fillRect( insets.left, insets.top, width - insets.left - insets.right, height - insets.top - insets.bottom);

        if (BackupHomeWindow.getWizardImage() != null) {
            int imageWidth = BackupHomeWindow.getWizardImage().getWidth( this);
            int imageHeight = BackupHomeWindow.getWizardImage().getHeight( this);
            // Image.getWidth and getHeight return -1 while the image is still loading, and a
            // non-positive step would keep the tiling loops from ever ending.
            if ((imageWidth > 0) && (imageHeight > 0)) {
                // The tests use <=, so a partly visible tile is drawn at the right and bottom
                // edges; for width 250 and tile width 100, x takes 0, 100 and 200.
                for(int x = 0; x <= width; x += imageWidth) {
                    for(int y = 0; y <= height; y += imageHeight) {
                        g.drawImage( BackupHomeWindow.getWizardImage(), x, y, this);
                    }
                }
            }
        }
        super.paintComponent( g);
    }

}


/* GradientPanel3.java */
