package com.ixdaria.obc;

import org.xml.sax.Attributes;

/**
 * base definition of an entity as XML element handler
 *
 */
public class DataElementHandler extends BaseHandler {
  private byte[]   data = null;

  /**
   * construct a setting handler with the super handler instance to
   * allow return.
   *
   * @param parent_handler  parent handler to return to
   */
  public DataElementHandler(Handler parent_handler) {
  	this(parent_handler, null, null);
  }

  public DataElementHandler(Handler parent_handler, String level, byte[] data) {
    super(parent_handler);

    setLevel(level);
    this.data = data;
  }

  public void startElement(String uri, String lname, String name,
      Attributes atts) {
    super.startElement(uri, lname, name, atts);

    if (atts.getValue("data") != null) {
      this.data = EncodingUtil.decode(atts.getValue("data"));
    }

    setInheritParentAttribute("Y".equals(atts.getValue("inheritParentAttribute")));
  }
}
