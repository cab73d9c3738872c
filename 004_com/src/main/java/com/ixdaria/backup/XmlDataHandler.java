package com.ixdaria.backup;

import org.xml.sax.Attributes;

/**
 * Configuration value holding a numeric data attribute.
 */
public class XmlDataHandler
  extends ConfigValue
{
  /**
   * Creates a new configuration value without data.
   *
   * @param    _p                the parent container of the node.
   */
  public XmlDataHandler(ConfigKey _p)
  {
    // -1 marks a node with no data.
    this(_p, null, -1);
  }

  /**
   * Creates a new configuration value.
   *
   * @param    _p                the parent container of the node.
   * @param    _l                the name of the configuration value.
   * @param    _d                the numeric data or <code>-1</code>.
   */
  public XmlDataHandler(ConfigKey _p, String _l, long _d)
  {
    super(_p);
    setName(_l);
    data = _d;
  }

  /**
   * Reads the attributes of the element, including the numeric
   * data; an empty data attribute is read as <code>0</code>.
   *
   * @param    uri               the namespace URI
   * @param    localName         the local name
   * @param    qName             the qualified name
   * @param    attributes        the attributes attached to the element.
   *
   * @see org.xml.sax.Attributes
   *
   */
  public final void startElement
    (final String     uri
    ,final String     ln
    ,final String     qn
    ,final Attributes at
    )
  {
    // The base attributes are read first, before data is set from this element.
    super.startElement(uri, ln, qn, at);
    // A missing attribute leaves data unchanged, so -1 from the constructor stays. An empty
    // attribute gives 0. A non-numeric attribute throws NumberFormatException.
    if (at.getValue("data") != null)
    {
      if ("".equals(at.getValue("data")))
      {
        data = 0;
      }
      else
      {
        data = Long.parseLong(at.getValue("data"));
      }
    }

    // Reset on every element: only an exact "Y" sets it, and a missing attribute clears it.
    setRequired("Y".equals(at.getValue("inheritParentAttribute")));
  }

  /**
   * Returns the numeric data related to this node or <code>-1</code>
   * if no specific data was detect on this node.
   *
   * @return                     the numeric data related to this node
   *                             or <code>-1</code>.
   */
  public final long getData()
  {
    return data;
  }

  /**
   * Sets the numeric data related to this node to the value specified
   * by the caller.
   *
   * @param    _d                the numeric data related to this node
   *                             or <code>-1</code> is none.
   */
  public final void setData(long _d)
  {
    data = _d;
  }

  private long data;
}
