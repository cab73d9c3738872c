/*
 * Animates a sliding strip on an AnimatedProgressBar from its own thread. Each loop reads the
 * owner's insets and size, writes the strip's paint rectangle into the owner's paintX, paintY,
 * paintWidth and paintHeight fields, repaints, waits on the sleeper for 20, then advances the
 * owner's shared bar offset by 3. The offset is read back each pass and folded so the strip
 * bounces off the right edge. stopAnimation sets stopped and releases the sleeper the loop waits
 * on.
 */
package com.ixdaria.obc;

import java.awt.Insets;

class AnimationThread extends Thread
{
    Sleeper        sleeper;
    boolean        stopped;
    Insets         insets;
    int            contentWidth;
    int            contentHeight;
    int            shift;
    
    private final AnimatedProgressBar owner;


    AnimationThread(AnimatedProgressBar owner)
    {
        this.owner = owner;
        sleeper = new Sleeper();
        stopped = false;
        insets = null;
        contentWidth = 0;
        contentHeight = 0;
        shift = 0;
    }

    public final void run()
    {
        // The offset starts from 0 on every run, so a restarted thread begins at the left edge.
        AnimatedProgressBar.setBarOffset(owner, 0);
        while (!stopped) 
        {
            insets = owner.getInsets();
            if (insets != null)
            {
                contentWidth = owner.getSize().width - insets.left - insets.right;
                contentHeight = owner.getSize().height - insets.top - insets.bottom;
                // The strip is one sixth of the content width, e.g. 120 gives 20; widths under 6
                // give 0, and the paint position is then left unchanged.
                owner.paintWidth = contentWidth / 6;
                if (owner.paintWidth > 0)
                {
                    shift = AnimatedProgressBar.getBarOffset(owner);
                    
                    // bounce back once the bar reaches the right edge
                    if (shift > contentWidth - owner.paintWidth)
                    {
                        // Past the right limit the offset is mirrored: with contentWidth 120 and
                        // paintWidth 20 the limit is 100, offset 130 draws at 70, and offset 200
                        // draws at 0 and resets the offset to 0.
                        shift = 2 * (contentWidth - owner.paintWidth) - shift;
                        
                        if (shift <= 0)
                        {
                            shift = 0;
                            AnimatedProgressBar.setBarOffset(owner, 0);
                        }
                    }
                    
                    owner.paintX = insets.left + shift;
                    owner.paintY = insets.top;
                    owner.paintHeight = contentHeight;
                }
            }
            else 
            {
                // Without insets the width is zeroed but the loop still repaints and advances.
                owner.paintWidth = 0;
            }
            
            owner.repaint();
            sleeper.await(20);
            AnimatedProgressBar.addBarOffset(owner, 3);
        }
    }

    public final void stopAnimation()
    {
        stopped = true;
        sleeper.release();
    }
}
