/*
 * SAX handler that rebuilds a Setting tree from XML. Key elements become Handler objects created
 * by class name, Value elements become typed value holders, and Attribute elements attach to the
 * open key or value. currentKey and currentValue track the open elements. elementStack saves what
 * they held before a nested Key or a Value opened, so endElement can restore it. Top-level keys go
 * into the target's key list; nested ones are added to their parent.
 */
package com.ixdaria.obc;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class SettingSaxHandler extends DefaultHandler
{
	/**
	 * Holds a parent Handler for a nested Key, or the previous currentValue, possibly null, for a
	 * Value; endElement pops each back.
	 */
	private Stack elementStack;

	private Handler currentKey;

	private BaseHandler currentValue;

	private SettingAttribute currentAttribute;

	private final Setting target;

	private SettingSaxHandler(Setting target)
	{
		this.target = target;
		elementStack = new Stack();
		currentKey = null;
		currentValue = null;
		currentAttribute = null;
	}

	public final void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		if ("Setting".equals(qName))
		{
			// Only the stack is reset here; currentKey and currentValue keep their values.
			elementStack.clear();
		}
		else if ("Key".equals(qName))
		{
			Handler key = null;
			String className = attributes.getValue("name");
			if (className == null) throw new SAXException("[startElement] sClassName == null");

			// Strip anything in front of the package name
			int iLen1 = className.indexOf("com.ixdaria");
			if (iLen1 > 0){
				className = className.substring(iLen1);
			}

			// Each instantiation failure becomes a SAXException that names the class and keeps the
			// cause.
			try
			{
				key = Handler.newInstance(className);
			}
			catch (ClassNotFoundException e)
			{
				throw new SAXException("[Setting.DefaultHandler.startElement] ClassNotFoundException for sClassName='" + className + "'" + " Error='" + e.getMessage() + "'", e);
			}
			catch (InstantiationException e)
			{
				throw new SAXException("[Setting.DefaultHandler.startElement] InstantiationException for sClassName='" + className + "'" + " Error='" + e.getMessage() + "'", e);
			}
			catch (IllegalAccessException e)
			{
				throw new SAXException("[Setting.DefaultHandler.startElement] IllegalAccessException for sClassName='" + className + "'" + " Error='" + e.getMessage() + "'", e);
			}
			catch (SettingException e)
			{
				throw new SAXException("[Setting.DefaultHandler.startElement] SettingException for sClassName='" + className + "'" + " Error='" + e.getMessage() + "'", e);
			}
			// The key reads its own attributes before it is linked into the tree.
			key.startElement(uri, localName, qName, attributes);

			// Add to the tree
			if (currentKey == null)
				Setting.getKeys(target).add(key);
			else
			{
				// The parent is pushed so endElement can make it current again; a top-level key
				// pushes nothing, which leaves the stack empty at its end.
				currentKey.addKey(key);
				elementStack.push(currentKey);
			}
			currentKey = key;
		}
		else if ("Value".equals(qName))
		{
			BaseHandler value = null;
			String type = attributes.getValue("type");

			// string and expand-string share StringValue; a missing or unknown type aborts
			// parsing.
			if ("binary".equals(type))
				value = new BinaryValue(currentKey);
			else if ("long".equals(type))
				value = new LongValue(currentKey);
			else if ("multi-string".equals(type))
				value = new MultiStringValue(currentKey);
			else if ("boolean".equals(type))
				value = new BooleanValue(currentKey);
			else if ("string".equals(type) || "expand-string".equals(type))
				value = new StringValue(currentKey);
			else
				throw new SAXException("[Setting.DefaultHandler.startElement] Value type '" + type + "' not defined.");

			value.startElement(uri, localName, qName, attributes);

			// Add to the tree
			if (currentKey == null) throw new SAXException("[Setting.DefaultHandler.startElement] Adding value named '" + qName + "' to non-Key tag");
			currentKey.addValue(value);
			// The previous value is pushed even when null, because a non-Handler entry on top is
			// what marks an open value for Attribute.
			elementStack.push(currentValue);
			currentValue = value;
		}
		else if ("Attribute".equals(qName))
		{
			// A new attribute is created for each element; if no value is open and currentKey is
			// null, it is built but attached nowhere.
			currentAttribute = new SimpleAttribute("", 0, 0, false, Byte.parseByte("0"), false);
			currentAttribute.startElement(uri, localName, qName, attributes);
			// The top of the stack decides the owner: a Handler or an empty stack means the
			// current key, anything a Value pushed (a BaseHandler or null) means the current value.
			boolean inValue = !elementStack.isEmpty() && !(elementStack.peek() instanceof Handler);
			if (inValue)
				currentValue.addAttribute(currentAttribute);
			else if (currentKey != null) currentKey.addAttribute(currentAttribute);
		}
	}

	public final void endElement(String uri, String localName, String qName)
	{
		if ("Key".equals(qName))
		{
			try
			{
				// A SettingException from postRead is ignored, so the key still closes and parsing
				// goes on.
				currentKey.postRead();
			}
			catch (SettingException ignored)
			{
			}

			// An empty stack means a top-level key just closed, so no key remains current.
			if (!elementStack.isEmpty())
				currentKey = (Handler)elementStack.pop();
			else
				currentKey = null;
		}
		else if ("Value".equals(qName))
		{
			// Restores the value that was current before this Value opened.
			currentValue = (BaseHandler)elementStack.pop();
		}
	}
}
