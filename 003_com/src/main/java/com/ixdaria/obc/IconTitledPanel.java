/*
 * Lays out the inherited iconComponent and titleComponent side by side in one grid row, with the
 * title cell taking all spare width, then sets the given icon; a layout failure is printed and
 * construction continues.
 */
package com.ixdaria.obc;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.Icon;

public abstract class IconTitledPanel
  extends StyledComponentBase
{
  public IconTitledPanel(String paramString, Icon paramIcon)
  {
    super(paramString);
    try
    {
      initComponents();
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    setTitleIcon(paramIcon);
  }
  
  private final void initComponents()
  {
    removeAll();
    add(this.iconComponent, new GridBagConstraints(0, 0, 1, 1, 0.0D, 1.0D, 11, 0, new Insets(2, 5, 0, 0), 0, 0));
    add(this.titleComponent, new GridBagConstraints(1, 0, 1, 1, 1.0D, 1.0D, 11, 0, new Insets(0, 9, 0, 12), 0, 0));
  }
}
