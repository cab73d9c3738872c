package com.ixdaria.backup;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Border that draws a component across the top edge of a delegate border and passes the parent's
 * mouse events to it, so the component responds as if it were laid out.
 */
public class EmbeddedComponentBorder
    implements Border, MouseListener
{

    /**
     * Registers on the parent at once, so events reach the component from the first paint on. The
     * last argument sets the top offset; the left offset is fixed at 10.
     */
    public EmbeddedComponentBorder(Component component1, JComponent jcomponent, Border border, int i)
    {
        leftOffset = 10;
        topOffset = 0;
        bounds = null;
        component = component1;
        parentComponent = jcomponent;
        delegateBorder = border;
        topOffset = i;
        jcomponent.addMouseListener(this);
    }

    public final Insets getBorderInsets(Component component1)
    {
        Dimension dimension = component.getPreferredSize();
        Insets insets = delegateBorder.getBorderInsets(component1);
        // The top inset is the offset plus the larger of the delegate's top inset and the
        // component's height, e.g. offset 0, delegate 2, component 20 gives 20.
        insets.top = topOffset + Math.max(insets.top, dimension.height);
        return insets;
    }

    public final boolean isBorderOpaque()
    {
        return true;
    }

    public final void paintBorder(Component component1, Graphics g, int i, int j, int k, int l)
    {
        Insets insets = delegateBorder.getBorderInsets(component1);
        // shift the delegate border down so the embedded component sits centred on its top edge
        int i1 = (getBorderInsets(component1).top - insets.top - topOffset) / 2 + topOffset;
        // With a top inset of 20, delegate top 2 and offset 0, the delegate is drawn 9 pixels
        // lower and 9 pixels shorter.
        delegateBorder.paintBorder(component1, g, i, j + i1, k, l - i1);
        Dimension dimension = component.getPreferredSize();
        // Bounds are only known after a paint; until then forwardMouseEvent ignores every event.
        bounds = new Rectangle(leftOffset, topOffset, dimension.width, dimension.height);
        SwingUtilities.paintComponent(g, component, (Container)component1, bounds);
    }

    // passes mouse events that fall inside the embedded component on to it
    private final void forwardMouseEvent(MouseEvent mouseevent)
    {
        if(bounds == null)
            return;
        if(bounds.contains(mouseevent.getX(), mouseevent.getY()))
        {
            Point point = mouseevent.getPoint();
            // Converts the point to the component's own coordinates.
            point.translate(-leftOffset, -topOffset);
            // The component has no real container, so its bounds are set here to match where it
            // was painted before it handles the event.
            component.setBounds(bounds);
            MouseEvent mouseevent1 = new MouseEvent(component, mouseevent.getID(), mouseevent.getWhen(), mouseevent.getModifiers(), point.x, point.y, mouseevent.getClickCount(), mouseevent.isPopupTrigger());
            component.dispatchEvent(mouseevent1);
            // The component is only drawn through this border, so the parent must repaint to show
            // a change the event caused.
            if(!component.isValid())
                parentComponent.repaint();
        }
    }

    public final void mouseClicked(MouseEvent mouseevent)
    {
        forwardMouseEvent(mouseevent);
    }

    public final void mouseEntered(MouseEvent mouseevent)
    {
        forwardMouseEvent(mouseevent);
    }

    public final void mouseExited(MouseEvent mouseevent)
    {
        forwardMouseEvent(mouseevent);
    }

    public final void mousePressed(MouseEvent mouseevent)
    {
        forwardMouseEvent(mouseevent);
    }

    public final void mouseReleased(MouseEvent mouseevent)
    {
        forwardMouseEvent(mouseevent);
    }

    protected int leftOffset;
    protected int topOffset;
    protected Component component;
    protected JComponent parentComponent;
    protected Rectangle bounds;
    protected Border delegateBorder;
}
