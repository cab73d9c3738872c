/*
 * Borderless, transparent, non-focusable button that shows one of four icons loaded relative to
 * JLoginFrame. It attaches a BAction that switches icons by the flags in type and calls the
 * subclass's JClinck. The constructor never loads releasePic, so setRel changes nothing until a
 * caller assigns it.
 */
package com.ixdaria.obc.ui;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;

abstract class JImgButton extends JButton {
  private static final long serialVersionUID = 1L;
  public Icon normalPic = null;
  public Icon hoverPic = null;
  public Icon selectedPic = null;
  public Icon releasePic = null;
  public int type = 0;
  /**
   * Context object passed through for subclasses; its type is not checked here.
   */
  public Object obj = null;

  public JImgButton(String in_pic1, String in_pic2, String in_pic3, Object in_obj, int in_type)
  {
    type = in_type;
    obj = in_obj;

    if(in_pic1 != null)normalPic = new ImageIcon(JLoginFrame.class.getResource(in_pic1));
    if(in_pic2 != null)hoverPic = new ImageIcon(JLoginFrame.class.getResource(in_pic2));
    if(in_pic3 != null)selectedPic = new ImageIcon(JLoginFrame.class.getResource(in_pic3));

    // Shows the normal icon at once; a null normal path leaves the button without an icon.
    setNor();
    setBorder(null);
    setDoubleBuffered(true);
    setOpaque(false);
    setFocusable(false);
    addMouseListener(new BAction(this));
  }

  public abstract void JClinck();

  public void setNor()
  {
      if(normalPic != null)setIcon(normalPic);
  }

  public void setHov()
  {
      if(hoverPic != null)setIcon(hoverPic);
  }

  public void setSel()
  {
      if(selectedPic != null)setIcon(selectedPic);
  }
  
  public void setRel()
  {
      if(releasePic != null)setIcon(releasePic);
  }
}
