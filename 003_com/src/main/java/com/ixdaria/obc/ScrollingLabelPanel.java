/*
 * Panel showing one scrolling label driven by a ScrollTimer that is started in the constructor.
 * showText pauses the timer, sets the new text with its pause value, and records the direction.
 * For the left and right scroll directions it also calls pauseFor(1) on the timer, and
 * startScrolling starts the timer again.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class ScrollingLabelPanel extends JPanel {
  // GUI components
  BorderLayout panelLayout;
  
  ScrollingLabel label;
  ScrollTimer scroller;
  EmptyBorder panelBorder;
  
  // look and feel components
  Color shadowColor;
  Color textColor;
  
  String scrollDirection;
  
  public ScrollingLabelPanel() {
    scroller = new ScrollTimer(this); // initialise scroll timer
    
    shadowColor = UIManager.getColor("controlDkShadow");
    textColor = UIManager.getColor("controlText");
    scrollDirection = "";
    
    // Border insets are 0 at the top and bottom and 2 at the left and right.
    panelBorder = new ColoredBorder(this, 0, 2, 0, 2);
    
    panelLayout = new BorderLayout();
    label = new ScrollingLabel();
    // Layout errors are printed and ignored, so the timer is still started below.
    try {
      jbInit();
    } catch(Exception e) {
      e.printStackTrace();
    }
    scroller.begin();
  }
  
  private void jbInit() {
    this.setLayout(panelLayout);
    this.setBorder(panelBorder);
    
    label.setOpaque(false);
    label.setFont(new Font("Dialog", 0, 12));
    label.setLayout(null);
    
    this.add(label, BorderLayout.CENTER);
  }
  
  public void showText(String newText, int pauseBeforeScroll, String scrollDirection) {
    scroller.pauseScrolling(); // pause any scrolling
    label.setText(newText, pauseBeforeScroll);
    this.scrollDirection = scrollDirection;
    // Only the exact strings scroll-left and scroll-right trigger pauseFor. Any other value,
    // including an empty string, is stored but skips that call.
    if("scroll-left".equals(scrollDirection) || "scroll-right".equals(scrollDirection))
      scroller.pauseFor(1);
  }
  
  /**
   * Only stores the colour, and nothing here asks for a repaint.
   */
  public void setShadowColor(Color newShadowColor) {
    shadowColor = newShadowColor;
  }
  
  public void startScrolling() {
    scroller.begin();
  }
}
