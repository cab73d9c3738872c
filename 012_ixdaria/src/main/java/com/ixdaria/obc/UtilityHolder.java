/*
 * Package-private class with no members and no behaviour of its own.
 */
package com.ixdaria.obc;

class UtilityHolder {
  
}
