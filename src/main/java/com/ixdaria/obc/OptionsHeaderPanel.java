package com.ixdaria.obc;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;

/**
 * The options header of the backup options dialog: a click shows the delta section when it is
 * hidden and hides it when it is shown.
 */
class OptionsHeaderPanel extends PanelHeader
{
   private final BackupOptionsDialog dialog;

   OptionsHeaderPanel(BackupOptionsDialog dialog, String title, Icon icon)
   {
      super(title, icon);
      this.dialog = dialog;
      this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      this.addMouseListener(new MouseAdapter()
      {
         public void mouseClicked(MouseEvent e)
         {
            BackupOptionsDialog.callToggleDeltaSection(OptionsHeaderPanel.this.dialog, !BackupOptionsDialog.isDeltaSectionExpanded(OptionsHeaderPanel.this.dialog));
         }
      });
   }
}
