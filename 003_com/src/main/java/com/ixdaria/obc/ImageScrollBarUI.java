/*
 * A Swing scroll bar look that draws the thumb as one of four GIF icons, chosen by orientation and
 * enabled state, and fills the track with a two-colour gradient edged by border lines. The icons
 * are loaded once for the class from classpath resources found through the cached loaderClass. The
 * colours are set for each instance from hex strings. Minimum and maximum thumb sizes are both set
 * to 29 along the bar, so BasicScrollBarUI lays out a thumb of the icon's length.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * Scroll bar UI that paints the thumb with images and the track with a gradient.
 */
public class ImageScrollBarUI extends BasicScrollBarUI {
    /**
     * Class whose getResource loads the icons; the first icon initializer fills it and the other
     * three reuse it.
     */
    static Class loaderClass;
    protected Color enabledBorderColor;
    protected Color disabledBorderColor;
    protected Color horizontalTrackStart;
    protected Color horizontalTrackEnd;
    protected Color verticalTrackStart;
    protected Color verticalTrackEnd;
    protected Color highlightColor;
    /**
     * Pixels along the bar; the thumb icons are painted at their natural size, so this length
     * matches the thumb to them.
     */
    protected static int horizontalThumbSize;
    protected static int verticalThumbSize;
    protected static int defaultThickness;
    protected static int trackThickness;

    static {
        loaderClass = null;
        horizontalThumbSize = 29;
        verticalThumbSize = 29;
        defaultThickness = 19;
        trackThickness = 19;
    }

    /**
     * The leading slash resolves the path from the classpath root, not from this class's package.
     */
    protected static Icon horizontalThumbIcon = new ImageIcon((loaderClass == null ? (loaderClass = classForName("com.ixdaria.obc.ImageScrollBarUI")) : loaderClass).getResource("/lnf/scrollbar_h_default.gif"));

    protected static Icon horizontalThumbDisabledIcon = new ImageIcon((loaderClass == null ? (loaderClass = classForName("com.ixdaria.obc.ImageScrollBarUI")) : loaderClass).getResource("/lnf/scrollbar_h_disabled.gif"));

    protected static Icon verticalThumbIcon = new ImageIcon((loaderClass == null ? (loaderClass = classForName("com.ixdaria.obc.ImageScrollBarUI")) : loaderClass).getResource("/lnf/scrollbar_v_default.gif"));

    protected static Icon verticalThumbDisabledIcon = new ImageIcon((loaderClass == null ? (loaderClass = classForName("com.ixdaria.obc.ImageScrollBarUI")) : loaderClass).getResource("/lnf/scrollbar_v_disabled.gif"));

    public ImageScrollBarUI() {
        super();
        enabledBorderColor = ColorUtil.fromHex("B1B1B1");
        disabledBorderColor = ColorUtil.fromHex("D3D3D3");
        horizontalTrackStart = ColorUtil.fromHex("9B9B9B");
        horizontalTrackEnd = ColorUtil.fromHex("D1D1D1");
        verticalTrackStart = ColorUtil.fromHex("9B9B9B");
        verticalTrackEnd = ColorUtil.fromHex("D1D1D1");
        highlightColor = Color.white;

        // A failure here is only printed, and construction completes with the colours already set
        // above.
        try {
            initColors();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    private final void initColors() {
        enabledBorderColor = ColorUtil.fromHex("B1B1B1");
        disabledBorderColor = ColorUtil.fromHex("D3D3D3");
        horizontalTrackStart = ColorUtil.fromHex("9B9B9B");
        horizontalTrackEnd = ColorUtil.fromHex("D1D1D1");
        verticalTrackStart = ColorUtil.fromHex("9B9B9B");
        verticalTrackEnd = ColorUtil.fromHex("D1D1D1");
        highlightColor = Color.white;
    }

    /**
     * Both arrow buttons are the same class; BasicScrollBarUI passes the direction each one
     * points.
     */
    protected final JButton createDecreaseButton(int orientation) {
        return new GradientArrowButton(orientation);
    }

    protected final JButton createIncreaseButton(int orientation) {
        return new GradientArrowButton(orientation);
    }

    /**
     * Swing calls this once for each scroll bar, and each one gets its own instance because the UI
     * keeps that bar in its scrollbar field.
     */
    public static final ComponentUI createUI(JComponent c) {
        return new ImageScrollBarUI();
    }

    protected final Dimension getMaximumThumbSize() {
        Dimension maximumThumbSize = super.getMaximumThumbSize();
        // Orientation 1 is vertical and 0 is horizontal. Only the length along the bar is
        // replaced; the thickness stays as super gives it.
        if(scrollbar.getOrientation() == 1) {
            maximumThumbSize.height = verticalThumbSize;
        }

        else if(scrollbar.getOrientation() == 0) {
            maximumThumbSize.width = horizontalThumbSize;
        }
        return maximumThumbSize;
    }

    protected final Dimension getMinimumThumbSize() {
        Dimension minimumThumbSize = super.getMinimumThumbSize();
        if(scrollbar.getOrientation() == 1) {
            minimumThumbSize.height = verticalThumbSize;
        }

        else if(scrollbar.getOrientation() == 0) {
            minimumThumbSize.width = horizontalThumbSize;
        }
        return minimumThumbSize;
    }

    /**
     * Any orientation other than vertical gets the horizontal shape. For example, a vertical bar
     * is 19 wide and 48 tall.
     */
    public final Dimension getPreferredSize(JComponent c) {
        if(scrollbar.getOrientation() == 1) {
            return new Dimension(trackThickness, 48);
        }

        return new Dimension(48, trackThickness);
    }

    protected final void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds) {
        // A hidden thumb has empty bounds and is not drawn.
        if(thumbBounds.isEmpty()) {
            return;
        }

        // The shift lets the icon paint at 0,0. The translate after painting undoes it so later
        // painting on the shared Graphics is not offset.
        g.translate(thumbBounds.x, thumbBounds.y);

        Icon thumbIcon = null;
        if(scrollbar.getOrientation() == 0) {
            if(scrollbar.isEnabled()) {
                thumbIcon = horizontalThumbIcon;
            }
            else {
                thumbIcon = horizontalThumbDisabledIcon;
            }
        }
        else if(scrollbar.getOrientation() == 1) {
            if(scrollbar.isEnabled()) {
                thumbIcon = verticalThumbIcon;
            }
            else {
                thumbIcon = verticalThumbDisabledIcon;
            }
        }

        if(thumbIcon != null) {
            thumbIcon.paintIcon(c, g, 0, 0);
        }

        g.translate(-thumbBounds.x, -thumbBounds.y);
    }

    /**
     * The gradient runs across the bar, not along it. For a 19-pixel-high horizontal track, it
     * goes from y 0 to y 18. Because it is not cyclic, pixels beyond those points keep the end
     * colours.
     */
    protected final void paintTrack(Graphics g, JComponent c, Rectangle trackBounds) {
        g.translate(trackBounds.x, trackBounds.y);
        Graphics2D g2d = (Graphics2D)g;
        Paint oldPaint = g2d.getPaint();
        GradientPaint newPaint = null;
        if(scrollbar.getOrientation() == 0) {
            newPaint = new GradientPaint(0.0F, 0.0F, horizontalTrackStart, 0.0F, trackBounds.height - 1, horizontalTrackEnd, false);
        }

        else if(scrollbar.getOrientation() == 1) {
            newPaint = new GradientPaint(0.0F, 0.0F, verticalTrackStart, trackBounds.width - 1, 0.0F, verticalTrackEnd, false);
        }
        else {
            // An unknown orientation undoes the shift before leaving, so the caller's Graphics is
            // left unchanged.
            g.translate(-trackBounds.x, -trackBounds.y);
            return;
        }

        g2d.setPaint(newPaint);
        g2d.fillRect(0, 0, trackBounds.width, trackBounds.height);
        // The previous paint is restored before the border lines are drawn, so callers see their
        // own paint again.
        g2d.setPaint(oldPaint);
        Color oldColor = g.getColor();
        if(scrollbar.isEnabled()) {
            g.setColor(enabledBorderColor);
        }
        else {
            g.setColor(disabledBorderColor);
        }

        // Border lines go on the two long edges only, top and bottom or left and right. The ends
        // meet the arrow buttons.
        if(scrollbar.getOrientation() == 0) {
            g.drawLine(0, 0, trackBounds.width - 1, 0);
            g.drawLine(0, trackBounds.height - 1, trackBounds.width - 1, trackBounds.height - 1);
        }

        else if(scrollbar.getOrientation() == 1) {
            g.drawLine(0, 0, 0, trackBounds.height - 1);
            g.drawLine(trackBounds.width - 1, 0, trackBounds.width - 1, trackBounds.height - 1);
        }
        g.setColor(oldColor);
        g.translate(-trackBounds.x, -trackBounds.y);
    }

    /**
     * Turns the checked exception into an Error, which a static field initializer is allowed to
     * throw.
     */
    static final Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
