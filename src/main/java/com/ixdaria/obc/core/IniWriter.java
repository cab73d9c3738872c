package com.ixdaria.obc.core;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * Debug dumps of an object into an ini file: a section named after its class, then each property
 * it can be read by, NAME=value a line. A property that can't be read is written empty.
 */
public class IniWriter
{
	public static void write(Object info, String path) throws IOException
	{
		PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
		try
		{
			if (info == null)
				return;
			out.println("[" + info.getClass().getName() + "]");
			BeanInfo beanInfo = Introspector.getBeanInfo(info.getClass(), Object.class);
			PropertyDescriptor[] properties = beanInfo.getPropertyDescriptors();
			for (int i = 0; i < properties.length; i++)
			{
				if (properties[i].getReadMethod() == null)
					continue;
				Object value;
				try
				{
					value = properties[i].getReadMethod().invoke(info);
				}
				catch (Exception e)
				{
					value = null;
				}
				out.println(properties[i].getName() + "=" + (value == null ? "" : value));
			}
		}
		catch (java.beans.IntrospectionException e)
		{
			throw new IOException(e.getMessage());
		}
		finally
		{
			out.close();
		}
	}
}
