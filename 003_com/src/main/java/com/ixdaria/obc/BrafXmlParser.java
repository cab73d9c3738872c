/*
 * PolicyEntry subclass that adds no behaviour: its constructor and loadAttributes hand every
 * argument straight to the parent.
 */
package com.ixdaria.obc;

import org.xml.sax.Attributes;

public class BrafXmlParser extends PolicyEntry
{
  public BrafXmlParser(String value, int pt, int kt, boolean ig, byte rt, boolean vb)
  {
    super(value, pt, kt, ig, rt, vb);
  }

  public final void loadAttributes(String namespace, String name, String qualified, Attributes vals)
  {
    super.loadAttributes(namespace, name, qualified, vals);
  }
}
