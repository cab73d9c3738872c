package com.ixdaria.vmhost;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads an XML file into XmlTag objects. parse returns a nameless root whose only child is the
 * document element; text between elements is dropped. External entities are not read.
 */
public class XmlParser
{
	public XmlTag parse(InputStream in) throws OperationException
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			XmlTag root = new XmlTag(null);
			root.addChild(convert(factory.newDocumentBuilder().parse(in).getDocumentElement()));
			return root;
		}
		catch (ParserConfigurationException | SAXException | IOException e)
		{
			throw new OperationException("[XmlParser.parse] " + e.getMessage());
		}
	}

	/**
	 * Throws InfoException unless the tag is named name.
	 */
	public static void checkTag(XmlTag tag, String name) throws InfoException
	{
		if (tag == null || !name.equals(tag.getValue()))
			throw new InfoException("[XmlParser.checkTag] Tag='" + (tag == null ? null : tag.getValue()) + "' encountered, '" + name + "' expected.");
	}

	private static XmlTag convert(Element element)
	{
		XmlTag tag = new XmlTag(element.getTagName());
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
		{
			Node attribute = attributes.item(i);
			tag.setAttribute(attribute.getNodeName(), attribute.getNodeValue());
		}
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			if (nodes.item(i) instanceof Element)
				tag.addChild(convert((Element) nodes.item(i)));
		}
		return tag;
	}
}
