package com.ixdaria.backup;

import org.xml.sax.Attributes;

/**
 * <b>XML element handler</b>
 * <p>
 * Subclass of InheritableRule.
 */
public class XmlElementHandler extends InheritableRule
{

    /**
     * Constructor. Extends superclass.
     */
    public XmlElementHandler(String pattern, int id, int priority, boolean backupChanges, byte details, boolean merge)
    {

        super(pattern, id, priority, backupChanges, details, merge);

    }


    /**
     * Overriden method to read the attributes of the XML element, if any
     */
    public final void readAttributes(String namespaceUri, String localName, String qName, Attributes atts)
    {

        // Adds no handling of its own. final stops subclasses from overriding this delegation.
        super.readAttributes(namespaceUri, localName, qName, atts);

    }

}
