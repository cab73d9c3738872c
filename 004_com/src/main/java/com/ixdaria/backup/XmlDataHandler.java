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
   * @param    parent            the parent container of the node.
   */
  public XmlDataHandler(ConfigKey parent)
  {
    // -1 marks a node with no data.
    this(parent, null, -1);
  }

  /**
   * Creates a new configuration value.
   *
   * @param    parent            the parent container of the node.
   * @param    name              the name of the configuration value.
   * @param    value             the numeric data or <code>-1</code>.
   */
  public XmlDataHandler(ConfigKey parent, String name, long value)
  {
    super(parent);
    setName(name);
    data = value;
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
    ,final String     localName
    ,final String     qName
    ,final Attributes attributes
    )
  {
    // The base attributes are read first, before data is set from this element.
    super.startElement(uri, localName, qName, attributes);
    // A missing attribute leaves data unchanged, so -1 from the constructor stays. An empty
    // attribute gives 0. A non-numeric attribute throws NumberFormatException.
    if (attributes.getValue("data") != null)
    {
      if ("".equals(attributes.getValue("data")))
      {
        data = 0;
      }
      else
      {
        data = Long.parseLong(attributes.getValue("data"));
      }
    }

    // Reset on every element: only an exact "Y" sets it, and a missing attribute clears it.
    setRequired("Y".equals(attributes.getValue("inheritParentAttribute")));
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
   * @param    value             the numeric data related to this node
   *                             or <code>-1</code> is none.
   */
  public final void setData(long value)
  {
    data = value;
  }

  private long data;
}
