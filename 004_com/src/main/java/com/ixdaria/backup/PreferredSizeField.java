/*
 * Day combo box whose preferred size becomes the width field, 60 pixels at first, by the inherited
 * preferredHeight whenever that height is zero or more.
 */
package com.ixdaria.backup;

import java.awt.Dimension;

class PreferredSizeField
  extends DayComboBox
{
  protected int width;
  private final ComboBoxOwner owner;

  PreferredSizeField(ComboBoxOwner owner)
  {
    this.owner = owner;
    width = 60;
  }

  public final Dimension getPreferredSize()
  {
    Dimension size = super.getPreferredSize();
    // a negative height keeps the default size
    if (preferredHeight < 0)
      return size;

    // Width is overridden only together with the height, e.g. preferredHeight 22 gives a 60 by 22
    // size.
    size.height = preferredHeight;
    size.width = width;
    return size;
  }
}
