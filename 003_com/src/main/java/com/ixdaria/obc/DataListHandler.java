/*
 * Handles a parsed XML element by collecting its numbered data attributes into a string list and
 * reading its inheritParentAttribute flag.
 */
package com.ixdaria.obc;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class DataListHandler extends AttributeNode
{
    private List<String> dataValues;

    public DataListHandler(XmlElementParent parent)
    {
        this(parent, null, new ArrayList<String>());
    }

    /**
     * The given list is kept by reference, so values added later also appear in the caller's list.
     */
    public DataListHandler(XmlElementParent parent, String value, List<String> dataValues)
    {
        super(parent);
        setValue(value);
        this.dataValues = dataValues;
    }

    public final void startElement(String uri, String localName, String qName, Attributes attributes)
    {
        String value = null;
        super.startElement(uri, localName, qName, attributes);
        // Indexes 1 to count are tried. For example, 3 attributes check data1, data2 and data3. Missing
        // names are skipped, and values are appended after existing entries.
        for(int iIdx=1; iIdx<=attributes.getLength(); ++iIdx)
        {
            value = attributes.getValue(new StringBuffer().append("data").append(Integer.toString(iIdx)).toString());
            if(value != null)
            {
                addData(value);
            }
        }
        // Only the exact value "Y" sets the flag; a missing attribute or "y" leaves it false.
        setInheritParentAttribute("Y".equals(attributes.getValue("inheritParentAttribute")));
    }

    public final void addData(String value)
    {
        dataValues.add(value);
    }
}
