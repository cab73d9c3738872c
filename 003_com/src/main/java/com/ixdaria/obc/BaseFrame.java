/*
 * Base window for the client's frames. The constructor sets close to do nothing (0 is
 * WindowConstants.DO_NOTHING_ON_CLOSE), fixes the size, and adds keyHandler and a window listener.
 * It registers a DialogResources listener only when a server mode is current. On each show,
 * setVisible packs first when packOnShow is set, then places the window through DialogPositioner,
 * before the frame becomes visible.
 */
package com.ixdaria.obc;

import java.awt.Dimension;
import java.awt.event.KeyListener;

import javax.swing.JFrame;

public class BaseFrame
  extends JFrame
{
  protected Dimension minimumSize = new Dimension(330, 0);
  protected boolean packOnShow = true;
  protected KeyListener keyHandler = new EnterEscapeKeyAdapter(this);
  
  public BaseFrame()
  {
    initFrame();
  }
  
  private void initFrame()
  {
    setDefaultCloseOperation(0);
    setResizable(false);
    addKeyListener(keyHandler);
    addWindowListener(new BaseFrameWindowListener(this));
    if (ServerMode.getCurrent() == null) {
      return;
    }
    DialogResources.instance.addListener(new BaseFrameListener(this));
  }
  
  protected void setupContent() {}
  
  /**
   * Each dimension is raised to at least minimumSize. With the default 330x0, a preferred size of
   * 200x150 becomes 330x150.
   */
  public final Dimension getPreferredSize()
  {
    Dimension d = super.getPreferredSize();
    if ((minimumSize == null) || (d == null)) {
      return d;
    }
    int width = d.width;
    if (minimumSize.width > d.width) {
      width = minimumSize.width;
    }
    int height = d.height;
    if (minimumSize.height > d.height) {
      height = minimumSize.height;
    }
    return new Dimension(width, height);
  }
  
  public void setVisible(boolean vb)
  {
    if (vb)
    {
      if (packOnShow) {
        pack();
      }
      registerWindow();
    }
    super.setVisible(vb);
  }
  
  protected void closeWindow()
  {
    setVisible(false);
    dispose();
  }
  
  protected void exitApplication()
  {
    setVisible(false);
    dispose();
    System.exit(0);
  }
  
  public void registerWindow()
  {
    DialogPositioner.placeWindow(this);
  }
}
