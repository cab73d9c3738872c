/*
 * Extends a config value with a dataEnabled flag and a required flag, both taken from attributes
 * when the element starts. The constructor supplies the flag's initial value.
 */
package com.ixdaria.backup;

import org.xml.sax.Attributes;

/**
 * <code>ConfigValue</code> with an additional boolean field
 * <code>dataEnabled</code> read from the "data" attribute.
 */
public class InheritableXmlNode extends ConfigValue
{

    private boolean dataEnabled;

    public InheritableXmlNode(ConfigKey key)
    {
        this(key, null, false);
    }

    public InheritableXmlNode(ConfigKey key, String name, boolean typeBound)
    {
        super(key);
        setName(name);
        dataEnabled = typeBound;
    }

    public final void startElement(String uri, String localName, String qName, Attributes atts)
    {
        super.startElement(uri, localName, qName, atts);
        // The flag is overridden only when "data" is present, and only an exact "Y" sets it. A
        // missing inheritParentAttribute makes the node not required.
        if (atts.getValue("data") != null)
        {
            dataEnabled = "Y".equals(atts.getValue("data"));
        }

        setRequired("Y".equals(atts.getValue("inheritParentAttribute")));
    }
}
