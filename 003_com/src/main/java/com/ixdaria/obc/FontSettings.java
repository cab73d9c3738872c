package com.ixdaria.obc;

import java.awt.Font;

import javax.swing.UIManager;

/**
 * <b>FontSettings</b> is a class defines the font settings in the GUI.
 * 
 */
public class FontSettings
{
  protected static Font font = new Font("Dialog", Font.PLAIN, 12);

  /**
   * <b>getFont</b> returns the <code>font</code> in the GUI.
   * 
   * @return <code>Font</code> the font used in the GUI.
   */
  public final static Font getFont()
  {
    return (font);
  }

  /**
   * <b>setFont</b> sets the <code>ft</code> as the font used in the GUI.
   * A <code>null</code> font is ignored.
   */
  public final static void setFont(Font ft)
  {
    // A null font keeps the current font and UI defaults.
    if (ft == null)
    {
      return;
    }

    font = ft;

    // Only these four UI defaults are updated. Components already built keep their current font
    // until their UI is reinstalled.
    UIManager.put("Button.font", ft);
    UIManager.put("Label.font", ft);
    UIManager.put("OptionPane.font", ft);
    UIManager.put("ToolTip.font", ft);

  }
}
