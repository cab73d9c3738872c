package com.ixdaria.backup;

import java.util.Enumeration;

/**
 * View of node in an XML document.
 */
public interface XmlNodeView {
    /** Name of the node. */
    String getName();

    /** Value of the node. */
    String getValue();

    boolean isLeaf();

    /** Get node's children nodes. */
    Enumeration getChildren();

    /** Get an enumeration of a node's attributes. */
    Enumeration getAttributeNames();

    /**
     * Look up an attribute by name and return its value.
     * Returns null if no value found.
     */
    String getAttribute(String attr);
}
