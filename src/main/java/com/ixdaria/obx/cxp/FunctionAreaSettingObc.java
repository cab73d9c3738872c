/*
 * Parses a settings document into a map from area id to its FunctionAreaObc flags. Each Key whose
 * name attribute equals the area namespace adds one entry, built from the name/data pairs of its
 * Value elements. getFunctionAreaById returns null for an id that no such Key supplied.
 */
package com.ixdaria.obx.cxp;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The function areas the server lets the user see and use, read from a setting's
 * &lt;Key name="com.ixdaria.obx.cxp.FunctionAreaObc"&gt; keys, each with the &lt;Value name data/&gt;s area-id,
 * show-read, enable-read, show-write and enable-write (Y/N).
 */
public class FunctionAreaSettingObc
{
	private static final String AREA_NAMESPACE = "com.ixdaria.obx.cxp.FunctionAreaObc";

	private final Map areas = new HashMap();

	public FunctionAreaObc getFunctionAreaById(String areaId)
	{
		return (FunctionAreaObc) areas.get(areaId);
	}

	public static FunctionAreaSettingObc getNewInstance(InputStream in) throws IOException
	{
		FunctionAreaSettingObc setting = new FunctionAreaSettingObc();
		NodeList keys;
		try
		{
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// External entities are turned off before parsing; any parser or setup failure is
			// rethrown as an IOException that keeps only the message.
			f.setFeature("http://xml.org/sax/features/external-general-entities", false);
			f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			keys = f.newDocumentBuilder().parse(in).getElementsByTagName("Key");
		}
		catch (Exception e)
		{
			throw new IOException(e.getMessage());
		}
		// The Key list holds every Key element at any depth in document order, not only the root's
		// children.
		for (int i = 0; i < keys.getLength(); i++)
		{
			Element key = (Element) keys.item(i);
			if (!AREA_NAMESPACE.equals(key.getAttribute("name"))) continue;
			Map values = new HashMap();
			NodeList fields = key.getElementsByTagName("Value");
			for (int j = 0; j < fields.getLength(); j++)
			{
				Element field = (Element) fields.item(j);
				// If a name repeats within one Key, the later data replaces the earlier one.
				values.put(field.getAttribute("name"), field.getAttribute("data"));
			}
			// Only the exact text Y gives true; N, lower-case y or a missing Value gives false. A
			// Key without area-id is stored under a null key, and a later Key with the same
			// area-id replaces an earlier one.
			setting.areas.put(values.get("area-id"), new FunctionAreaObc("Y".equals(values.get("show-read")),
				"Y".equals(values.get("enable-read")), "Y".equals(values.get("show-write")), "Y".equals(values.get("enable-write"))));
		}
		return setting;
	}
}
