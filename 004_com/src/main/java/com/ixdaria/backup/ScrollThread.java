/*
 * Thread that scrolls the owner's text panel sideways by one unit about every 25 ms while
 * unpaused, moving left or right as the owner's scrollMode says and wrapping the text round to the
 * opposite edge. It starts paused; startScroll starts the thread because start itself does
 * nothing, and stopScroll ends the loop.
 */
package com.ixdaria.backup;

class ScrollThread extends Thread
{
    boolean stopped;
    boolean paused;
    PauseGate timer;
    
    private final AdBannerBar owner;

    ScrollThread(AdBannerBar owner)
    {
        this.owner = owner;
        
        stopped = false;
        paused = true;
        timer = new PauseGate();
    }

    public final void run()
    {
        while (stopped == false)
        {
            if (paused == false)
            {
                if ("scroll-left".equals(owner.scrollMode))
                {
                    // Example: width 200 and text width 50; offset counts down until it drops
                    // below -50, then jumps to 200 so the text re-enters from the right.
                    owner.textPanel.offset--;
                    if ( owner.textPanel.offset < -owner.textPanel.getTextWidth() )
                        owner.textPanel.offset = owner.textPanel.getWidth();
                    
                    owner.textPanel.repaint();
                } 
                else if ("scroll-right".equals(owner.scrollMode))
                {
                    owner.textPanel.offset++;
                    if (owner.textPanel.offset > owner.textPanel.getWidth() )
                        owner.textPanel.offset = - (owner.textPanel.getTextWidth());

                    owner.textPanel.repaint();
                }
            }
            //wait a little (about 1/40 seconds)
            timer.await(25);
        }
    }

    // The thread is started through startScroll()
    public final void start(){}
    
    public final void pauseScroll()
    {
        paused = true;
    }

    /**
     * Blocks the calling thread for the given number of seconds, then resumes scrolling even if it
     * was paused before.
     */
    public final void pauseScrollFor(int seconds)
    {
        paused = true;
        timer.await(seconds * 1000);
        paused = false;
    }

    public final void startScroll()
    {
        super.start();
    }

    public final void stopScroll()
    {
        stopped = true;
        timer.release();
    }
}
