/*
 * Shows a progress bar that, while animating, paints one filled rectangle (fillX, fillY,
 * fillWidth, fillHeight) over the normal bar. setAnimating starts and stops the
 * ProgressBarAnimator built with this bar, and a ProgressBarWindowListener is attached to the
 * given window. Package-level static helpers read, set and advance the shared position value.
 */
package com.ixdaria.backup;

import java.awt.Graphics;
import java.awt.Window;

import javax.swing.JProgressBar;

public class AnimatedProgressBar extends JProgressBar {

  ProgressBarAnimator animator = new ProgressBarAnimator(this);
  private boolean running = false;
  private int position = 0;

  int fillX = 0;
  int fillY = 0;
  int fillWidth = 0;
  int fillHeight = 0;

  public AnimatedProgressBar(Window window) {
    listenToWindow(window);
  }

  private final void listenToWindow(Window window) {
    window.addWindowListener(new ProgressBarWindowListener(this));
  }

  protected final void paintComponent(Graphics g) {
    super.paintComponent(g);
    // Nothing extra is drawn while stopped or while fillWidth is zero or negative.
    if (!running || fillWidth <= 0)
      return;
    g.fillRect(fillX, fillY, fillWidth, fillHeight);
  }

  public final void setAnimating(boolean isAnimate) {
    // The running flag lets each transition reach the animator once, so repeated true or false
    // calls do nothing.
    if (isAnimate) {
      if (running)
        return;
      running = true;
      animator.start();
    } else {
      if (!running)
        return;
      running = false;
      animator.stopAnimation();
    }
  }

  static final int setPosition(AnimatedProgressBar temp, int x) {
    temp.position = x;
    return x;
  }

  static final int getPosition(AnimatedProgressBar obj) {
    return obj.position;
  }

  /**
   * Returns the new position, e.g. position 10 advanced by 3 returns 13.
   */
  static final int advancePosition(AnimatedProgressBar temp, int num) {
    return (temp.position += num);
  }
}
