package com.ixdaria.backup;

import java.awt.Insets;

/**
 * Slides a block one sixth of the bar's width back and forth, moving 3 pixels every 20 ms until
 * stopAnimation is called.
 */
class ProgressBarAnimator
  extends Thread
{
  ProgressBarAnimator(AnimatedProgressBar bar)
  {
    bar_ = bar;
    timer_ = new PauseGate();
    stopped_ = false;
    insets_ = null;
    width_ = 0;
    height_ = 0;
    offset_ = 0;
  }

  public final void run()
  {
    AnimatedProgressBar.setPosition(bar_, 0);
    while (!stopped_)
    {
      insets_ = bar_.getInsets();
      if (insets_ != null)
      {
        width_ = bar_.getSize().width - insets_.left - insets_.right;
        height_ = bar_.getSize().height - insets_.top - insets_.bottom;
        // Bars narrower than 6 pixels give a fillWidth of 0, and the fill position is not updated.
        bar_.fillWidth = width_ / 6;
        //paint nothing if the bar is too narrow
        if (bar_.fillWidth > 0)
        {
          offset_ = AnimatedProgressBar.getPosition(bar_);
          if (offset_ > width_ - bar_.fillWidth)
          {
            //we are off the track so switch direction and paint from back
            offset_ = (width_ - bar_.fillWidth) * 2 - offset_;
            if (offset_ <= 0)
            {
              //back at the start, so restart from the left
              offset_ = 0;
              AnimatedProgressBar.setPosition(bar_, 0);
            }
          }
          bar_.fillX = offset_ + insets_.left;
          bar_.fillY = insets_.top;
          bar_.fillHeight = height_;
        }
      }
      else
      {
        bar_.fillWidth = 0;
      }
      bar_.repaint();
      timer_.await(20);
      //increase the position to animate
      AnimatedProgressBar.advancePosition(bar_, 3);
    }
  }
  
  public final void stopAnimation()
  {
    stopped_ = true;
    // release wakes the pending 20 ms wait, so the loop sees the stop flag at once.
    timer_.release();
  }

  private final AnimatedProgressBar bar_;
  PauseGate timer_;
  boolean stopped_;
  Insets insets_;
  int width_;
  int height_;
  int offset_;
}
