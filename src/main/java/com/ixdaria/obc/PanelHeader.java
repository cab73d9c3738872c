package com.ixdaria.obc;

import java.awt.BorderLayout;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A header showing a title beside an icon; the icon is swapped to show the state of what the
 * header stands for.
 */
public class PanelHeader extends JPanel
{
   protected JLabel headerLabel = new JLabel();

   public PanelHeader(String title, Icon icon)
   {
      super(new BorderLayout());
      this.setOpaque(false);
      this.headerLabel.setText(title);
      this.headerLabel.setIcon(icon);
      this.add(this.headerLabel, "Center");
   }

   public void setHeaderIcon(Icon icon)
   {
      this.headerLabel.setIcon(icon);
   }
}
