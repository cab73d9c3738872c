/*
 * An icon-and-text panel whose mouse handling ignores the event details and asks the owning
 * BackupHomeWindow to edit its first job.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;
import com.ixdaria.backup.AbstractIconTextPanel;

class IconButtonAction extends AbstractIconTextPanel {
   private final BackupHomeWindow owner;

   IconButtonAction(BackupHomeWindow owner, Icon icon, String text) {
      super(icon, text);
      this.owner = owner;
   }

   public final void handleMouse(MouseEvent event) {
      this.owner.editFirstJob();
   }
}
