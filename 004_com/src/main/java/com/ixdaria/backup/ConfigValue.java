/*
 * Abstract base for a named configuration value that belongs to a ConfigKey, collects
 * InheritableRule children and carries a required flag.
 */
package com.ixdaria.backup;

import java.util.ArrayList;
import java.util.Collection;

import org.xml.sax.Attributes;

public abstract class ConfigValue
{
    private String name;

    private ConfigKey owner;

    private Collection children;

    private boolean required;

    public ConfigValue(ConfigKey owner)
    {
        // Defaults: room for 4 children, and required set to true.
        this(owner, 4, true);
    }

    public ConfigValue(ConfigKey owner, int initialCapacity, boolean required)
    {
        this.owner = owner;
        this.children = new ArrayList(initialCapacity);
        this.required = required;
    }

    public final String getName()
    {
        return this.name;
    }

    public final void setName(String name)
    {
        this.name = name;
    }

    public final void addChild(InheritableRule child)
    {
        this.children.add(child);
    }

    public final void setRequired(boolean required)
    {
        this.required = required;
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes)
    {
        // Takes the name from the element's name attribute; when the attribute is absent, SAX
        // returns null and the name becomes null.
        this.setName(attributes.getValue("name"));
    }
}
