/*
 * Applies the ShortcutPanel's shortcut to its items on a mouse click, but only while the shortcut
 * label is enabled.
 */
package com.ixdaria.backup;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ClickHandler2 extends MouseAdapter {
   private final ShortcutPanel owner;

   ClickHandler2(ShortcutPanel owner) {
      this.owner = owner;
   }

   public final void mouseClicked(MouseEvent e) {
      if(this.owner.shortcutLabel.isEnabled()) {
         this.owner.applyToItems();
      }
   }
}
