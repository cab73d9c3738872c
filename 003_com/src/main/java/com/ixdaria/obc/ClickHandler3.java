/*
 * Forwards every mouse click to LogRefresher.handleClick, passing the owner and the owner's
 * clickTarget as read at click time.
 */
package com.ixdaria.obc;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ClickHandler3 extends MouseAdapter {
   private final LogRefresher owner;

   ClickHandler3(LogRefresher owner) {
      this.owner = owner;
   }

   public final void mouseClicked(MouseEvent event) {
      LogRefresher.handleClick(this.owner, this.owner.clickTarget);
   }
}
