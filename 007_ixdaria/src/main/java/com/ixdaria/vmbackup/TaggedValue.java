package com.ixdaria.vmbackup;

public class TaggedValue
{
    private Object value;

    private String name;

    private String label;

    public static TaggedValue create(String s, Object value, String l)
    {
        return new TaggedValue(s, value, l);
    }

    private TaggedValue(String s, Object value, String l)
    {
    	this.name = s;
        this.value = value;
        this.label = l;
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
