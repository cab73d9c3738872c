/*
 * Key listener for a ConfirmDialog that maps Enter to onOk and Escape to onCancel, and ignores all
 * other keys.
 */
package com.ixdaria.backup;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class KeyPressHandler extends KeyAdapter {
   private final ConfirmDialog owner;

   KeyPressHandler(ConfirmDialog owner) {
      this.owner = owner;
   }

   public final void keyPressed(KeyEvent e) {
      int code = e.getKeyCode();
      // 10 = Enter, 27 = Escape
      if(code == 10) {
         this.owner.onOk();
      } else if(code == 27) {
         this.owner.onCancel();
      }

   }
}
