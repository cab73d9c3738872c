/*
 * A progress bar that can draw one extra filled rectangle over its normal painting. Its bounds
 * come from paintX, paintY, paintWidth and paintHeight. setAnimating toggles the animating flag
 * and starts the AnimationThread or tells it to stop. The constructor attaches a listener to the
 * parent window. The static barOffset accessors let other classes in the package read and move the
 * offset.
 */
package com.ixdaria.obc;

import java.awt.Graphics;
import java.awt.Window;

import javax.swing.JProgressBar;

public class AnimatedProgressBar extends JProgressBar
{

    AnimationThread animator = new AnimationThread(this);

    private boolean animating = false;

    private int barOffset = 0;

    int paintX = 0;
    int paintY = 0;
    int paintWidth = 0;
    int paintHeight = 0;

    public AnimatedProgressBar(Window parent)
    {
        super();
        attachWindowListener(parent);
    }

    private final void attachWindowListener(Window w)
    {
        w.addWindowListener(new CloseWindowListener(AnimatedProgressBar.this));
    }

    protected final void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        // The rectangle is drawn only while animating and only when paintWidth is positive, so a
        // zero width shows just the standard bar.
        if (!animating || paintWidth <= 0)
        {
            return;
        }
        g.fillRect(paintX, paintY, paintWidth, paintHeight);
    }

    public final void setAnimating(boolean b)
    {
        if (b)
        {
            // A repeated true call returns here, so start() is not called a second time while
            // animating.
            if (animating)
            {
                return;
            }
            // The flag is set before start() so the new thread already sees animating as true.
            animating = true;
            animator.start();
        }
        else
        {
            if (!animating)
            {
                return;
            }
            animating = false;
            animator.stopAnimation();
        }
    }

    /**
     * Sets the bar offset used by the animation thread.
     */
    static final int setBarOffset(AnimatedProgressBar bar, int offset)
    {
        bar.barOffset = offset;
        return offset;
    }

    static final int getBarOffset(AnimatedProgressBar bar)
    {
        return bar.barOffset;
    }

    static final int addBarOffset(AnimatedProgressBar bar, int delta)
    {
        // Returns the updated offset: an offset of 10 with a delta of 5 stores and returns 15.
        return bar.barOffset += delta;
    }
}
