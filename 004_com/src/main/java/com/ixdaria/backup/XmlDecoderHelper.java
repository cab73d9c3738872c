/*
 * Static helpers for parsed XML nodes: they check a node's tag name, read its first child's value,
 * look up an attribute, or return its children. A null node or a wrong tag is reported as
 * UnspecifiedException, with the tag or attribute in the message.
 */
package com.ixdaria.backup;

import java.util.Enumeration;

public class XmlDecoderHelper extends XmlParser {

    public static final String getStringTag(ChecksumEntry xmlNode, String tagName) throws UnspecifiedException {
        // The node must be non-null, have a name, and be named exactly tagName, compared
        // case-sensitively.
        if(xmlNode == null || xmlNode.getName() == null) {
            throw new UnspecifiedException(new StringBuffer().append("XmlDecoder.GetStringTag: ParsedXML is null for tag=").append(tagName).toString());
        } else if(xmlNode.getName().compareTo(tagName) != 0) {
            throw new UnspecifiedException(new StringBuffer().append("XmlDecoder.GetStringTag: ").append(tagName).append(" tag is missing").toString());
        } else {
            Enumeration node = xmlNode.getChildren();
            // Returns the first child's value, or an empty string when the node has no children.
            return node.hasMoreElements()?((ChecksumEntry)node.nextElement()).getValue():"";
        }
    }

    public static final String getAttribute(ChecksumEntry xmlNode, String attribute) throws UnspecifiedException {
        if(xmlNode == null) {
            throw new UnspecifiedException(new StringBuffer().append("XmlDecoder.GetAttribute: ParsedXML is null where getting attrib=").append(attribute).toString());
        } else {
            // Attribute names are compared exactly, one by one; an absent attribute gives null
            // instead of an exception.
            Enumeration atts = xmlNode.getAttributeNames();

            while(atts.hasMoreElements()) {
                String key = (String)atts.nextElement();
                if(key.compareTo(attribute) == 0) {
                    return xmlNode.getAttribute(key);
                }
            }

            return null;
        }
    }

    public static final void checkTagName(ChecksumEntry xmlNode, String attribute) throws UnspecifiedException {
        if(xmlNode == null) {
            throw new UnspecifiedException(new StringBuffer().append("XmlDecoder.CheckTagName: ParsedXML is null where check Tag=").append(attribute).toString());
        } else if(xmlNode.getName().compareTo(attribute) != 0) {
            // An "Err" tag in place of the expected one gets its own message, apart from the
            // tag-missing message.
            if(xmlNode.getName().compareTo("Err") == 0) {
                throw new UnspecifiedException("XmlDecode.CheckTagName: Error tag is encountered in XML document.");
            } else {
                throw new UnspecifiedException(new StringBuffer().append("XmlDecode.CheckTagName: ").append(attribute).append(" tag is missing.").toString());
            }
        }
    }

    public static final String getTagName(ChecksumEntry xmlNode) throws UnspecifiedException {
        if(xmlNode == null) {
            throw new UnspecifiedException("XmlDecoder.getTagName: ParsedXML is null");
        } else {
            return xmlNode.getName();
        }
    }

    public static final ChecksumEntry getFirstChild(ChecksumEntry xmlNode) {
        // Takes the first child without checking that one exists, so a childless node makes
        // nextElement throw NoSuchElementException.
        return (ChecksumEntry)xmlNode.getChildren().nextElement();
    }

    public static final Enumeration getChildren(ChecksumEntry xmlNode) {
        return xmlNode.getChildren();
    }
}
