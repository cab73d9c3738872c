package com.ixdaria.channel;

import org.jdom.Element;

/**
 * A message that travels inside a ProtocolElement as one XML element.
 */
public interface ServiceMessage
{
  /**
   * @return the name of the element the message is written as.
   */
  public String getName();

  /**
   * Fill the fields from an element written by writeElement.
   */
  public void readElement(Element element) throws MessageFormatException;

  public Element writeElement();
}
