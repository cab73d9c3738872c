/*
 * Icon-and-text panel that calls end on its ItemSelectionPanel for every mouse event passed to
 * handleMouse.
 */
package com.ixdaria.backup;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class ExitButton extends AbstractIconTextPanel {
   private final ItemSelectionPanel owner;

   ExitButton(ItemSelectionPanel owner, String text, Icon icon) {
      super(text, icon);
      this.owner = owner;
   }

   public final void handleMouse(MouseEvent event) {
      this.owner.end();
   }
}
