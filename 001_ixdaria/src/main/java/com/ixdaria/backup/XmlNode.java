package com.ixdaria.backup;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Represents a node in an XML document.
 * The type of node is indicated by the type field.
 */
public class XmlNode implements ChecksumEntry {
    private static final Vector emptyChildren = new Vector();
    private static final Hashtable emptyAttributes = new Hashtable();

    private int type;
    private String name = null;
    private Hashtable attributes = emptyAttributes;
    private Vector children = emptyChildren;
    private String value = null;

    /**
     * Constructor.
     * @param t type of node
     */
    XmlNode(int t) {
        type = t;
    }

    int getType() {
        return type;
    }

    void setName(String n) {
        name = n;
    }

    void setValue(String v) {
        value = v;
    }

    /** Name of the node. */
    public String getName() {
        return name;
    }

    /** Value of the node. */
    public String getValue() {
        return value;
    }

    public boolean isLeaf() {
        return children.size() == 0;
    }

    void addChild(XmlNode c) {
        if (children == emptyChildren) {
            children = new Vector();
        }
        children.addElement(c);
    }

    /** Get node's children nodes. */
    public Enumeration getChildren() {
        return children.elements();
    }

    void setAttributes(Hashtable ht) {
        if (ht == null) {
            attributes = emptyAttributes;
        } else {
            attributes = ht;
        }
    }

    /** Get an enumeration of a node's attributes. */
    public Enumeration getAttributeNames() {
        return attributes.keys();
    }

    /**
     * Look up an attribute by name and return its value.
     * Returns null if no value found.
     */
    public String getAttribute(String attr) {
        return (String) attributes.get(attr);
    }
}
