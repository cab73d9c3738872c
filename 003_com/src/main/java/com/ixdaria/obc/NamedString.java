/*
 * StringBase subtype that only passes its message to the parent constructor.
 */
package com.ixdaria.obc;

public class NamedString
  extends StringBase
{
  public NamedString(String msg)
  {
    super(msg);
  }
}
