/*
 * SAX handler whose data flag starts from the constructor argument and can be overridden by each
 * element's attributes.
 */
package com.ixdaria.obc;

import org.xml.sax.Attributes;

public class DataHandler
    extends BaseHandler {

  private boolean data = false;

  public DataHandler(Handler parent) {
    this(parent, null, false);
  }

  public DataHandler(Handler parent, String tagName, boolean compressMode) {
    super(parent);
    setTagName(tagName);
    this.data = compressMode;
  }

  public final void startElement(String namespaceURI, String localName, String qName,
                                 Attributes atts) {
    super.startElement(namespaceURI, localName, qName, atts);
    // With no "data" attribute, the previous value stays; any value other than "Y" sets it false.
    if (atts.getValue("data") != null) {
      this.data = "Y".equals(atts.getValue("data"));
    }
    // Set on every element, and false when the attribute is absent.
    setInheritParentAttribute("Y".equals(atts.getValue("inheritParentAttribute")));
  }
}
