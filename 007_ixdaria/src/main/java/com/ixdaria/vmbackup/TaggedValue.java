/*
 * Holds a value together with a name and a label, set once through the static factory and read
 * back through getters; no method changes them afterwards.
 */
package com.ixdaria.vmbackup;

public class TaggedValue
{
    private Object value;

    private String name;

    private String label;

    public static TaggedValue create(String name, Object value, String label)
    {
        return new TaggedValue(name, value, label);
    }

    private TaggedValue(String name, Object value, String label)
    {
    	this.name = name;
        this.value = value;
        this.label = label;
    }

    public Object getValue()
    {
        return value;
    }

    public String getName()
    {
        return name;
    }

    public String getLabel()
    {
        return label;
    }
}
