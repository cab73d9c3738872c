/*
 * Icon button with a tooltip; clicking it opens the profile through the given background
 * configuration.
 */
package com.ixdaria.backup;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class ProfileMenuItem
  extends AbstractIconButton
{
  ProfileMenuItem(BackgroundConfig bgc, Icon icon, String toolTip)
  {
    super(icon, toolTip);
    bgc_ = bgc;
  }

  public final void onClick(MouseEvent _e)
  {
    bgc_.openProfile();
  }

  private final BackgroundConfig bgc_;
}
