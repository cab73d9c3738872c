package com.ixdaria.channel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.jdom.Element;

/**
 * The payload of a request or response: a type (the service id) and named elements, written as
 * <message type="..."> with the elements as children.
 */
public class ProtocolElement
{
  private String type;

  /** Maps element name to an ArrayList of org.jdom.Element, in the order added. */
  private HashMap elements = new HashMap();

  public ProtocolElement(String type)
  {
    this.type = type;
  }

  public String getType()
  {
    return type;
  }

  public HashMap getElements()
  {
    return elements;
  }

  public void addElement(String name, ServiceMessage message)
  {
    addElement(name, message.writeElement());
  }

  private void addElement(String name, Element element)
  {
    ArrayList arr = (ArrayList) elements.get(name);
    if (arr == null)
    {
      arr = new ArrayList();
      elements.put(name, arr);
    }
    arr.add(element);
  }

  Element toElement()
  {
    Element message = new Element("message");
    message.setAttribute("type", type);
    for (Iterator i = elements.values().iterator(); i.hasNext();)
    {
      for (Iterator j = ((ArrayList) i.next()).iterator(); j.hasNext();)
      {
        message.addContent((Element) ((Element) j.next()).clone());
      }
    }
    return message;
  }

  static ProtocolElement fromElement(Element message)
  {
    ProtocolElement pe = new ProtocolElement(message.getAttributeValue("type"));
    for (Iterator i = message.getChildren().iterator(); i.hasNext();)
    {
      Element child = (Element) i.next();
      pe.addElement(child.getName(), (Element) child.clone());
    }
    return pe;
  }
}
