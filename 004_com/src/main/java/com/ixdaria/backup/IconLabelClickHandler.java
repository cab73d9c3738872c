/*
 * Icon button whose click is handed to the static BackgroundConfig.handleIconClick, together with
 * the BackgroundConfig given at construction.
 */
package com.ixdaria.backup;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class IconLabelClickHandler
  extends AbstractIconButton
{
  private final BackgroundConfig tree_;
  
  IconLabelClickHandler(BackgroundConfig backgroundconfig, Icon icon, String s)
  {
    super(icon, s);
    tree_ = backgroundconfig;
  }
  
  public final void onClick(MouseEvent mouseevent)
  {
    BackgroundConfig.handleIconClick(tree_);
  }
}
