/*
 * Border that wraps a delegate border and stamps a component, such as a checkbox, into its top
 * edge at (leftOffset, topOffset). The component is only painted, not added to the container. To
 * make it usable, the border listens for mouse events on the parent and forwards those that fall
 * inside the last painted bounds, in the component's own coordinates. Mouse events are ignored
 * until the first paint has recorded the bounds.
 */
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

public class EmbeddedComponentBorder
    implements Border, MouseListener
{

    public EmbeddedComponentBorder(Component embeddedComponent, JComponent parent, Border border, int top)
    {
        // The component always sits 10 pixels from the left edge.
        leftOffset = 10;
        topOffset = 0;
        bounds = null;
        component = embeddedComponent;
        parentComponent = parent;
        delegateBorder = border;
        topOffset = top;
        // Registering on the parent is what lets the painted component receive clicks. The parent
        // must be non-null.
        parent.addMouseListener(this);
    }

    public final Insets getBorderInsets(Component c)
    {
        Dimension dimension = component.getPreferredSize();
        Insets insets = delegateBorder.getBorderInsets(c);
        // Example: delegate top inset 2, component height 20 and topOffset 0 give a top inset of
        // 20; with topOffset 5 it is 25.
        insets.top = topOffset + Math.max(insets.top, dimension.height);
        return insets;
    }

    public final boolean isBorderOpaque()
    {
        return true;
    }

    public final void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
        Insets insets = delegateBorder.getBorderInsets(c);
        // shift the delegate border down so the embedded component sits centred on its top edge
        int shift = (getBorderInsets(c).top - insets.top - topOffset) / 2 + topOffset;
        // With the example above, shift = (20 - 2 - 0) / 2 + 0 = 9, so the delegate is drawn 9
        // pixels lower and 9 pixels shorter, and its top line runs through the middle of the
        // component.
        delegateBorder.paintBorder(c, g, x, y + shift, width, height - shift);
        Dimension dimension = component.getPreferredSize();
        // Bounds are fixed at (leftOffset, topOffset) in the painted component's coordinates and
        // are what forwardMouseEvent tests against.
        bounds = new Rectangle(leftOffset, topOffset, dimension.width, dimension.height);
        // SwingUtilities.paintComponent paints the component into the bounds like a rubber stamp,
        // without leaving it in the container's hierarchy.
        SwingUtilities.paintComponent(g, component, (Container)c, bounds);
    }

    // passes mouse events that fall inside the embedded component on to it
    private final void forwardMouseEvent(MouseEvent e)
    {
        // Until the first paint there are no bounds, so events are dropped.
        if(bounds == null)
            return;
        if(bounds.contains(e.getX(), e.getY()))
        {
            Point point = e.getPoint();
            // Converts parent coordinates into the component's coordinates, for example (15,3)
            // becomes (5,3).
            point.translate(-leftOffset, -topOffset);
            // The component is given its painted size so that it handles the event with correct
            // geometry.
            component.setBounds(bounds);
            MouseEvent forwarded = new MouseEvent(component, e.getID(), e.getWhen(), e.getModifiers(), point.x, point.y, e.getClickCount(), e.isPopupTrigger());
            component.dispatchEvent(forwarded);
            // If handling the event invalidated the component, for example by a state toggle, the
            // parent is repainted so that the stamp shows the new state.
            if(!component.isValid())
                parentComponent.repaint();
        }
    }

    public final void mouseClicked(MouseEvent e)
    {
        forwardMouseEvent(e);
    }

    public final void mouseEntered(MouseEvent e)
    {
        forwardMouseEvent(e);
    }

    public final void mouseExited(MouseEvent e)
    {
        forwardMouseEvent(e);
    }

    public final void mousePressed(MouseEvent e)
    {
        forwardMouseEvent(e);
    }

    public final void mouseReleased(MouseEvent e)
    {
        forwardMouseEvent(e);
    }

    protected int leftOffset;
    protected int topOffset;
    protected Component component;
    protected JComponent parentComponent;
    protected Rectangle bounds;
    protected Border delegateBorder;
}
