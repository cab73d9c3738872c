/*
 * Checked exception whose no-argument constructor supplies a fixed generic message.
 */
package com.ixdaria.backup;

public class ExchangeException 
  extends Exception {

   public ExchangeException () {
      super("Unspecified Exchange exception");
   }
}
