package com.ixdaria.obc;

import java.util.Collections;
import java.util.Enumeration;
import java.util.ResourceBundle;

import com.ixdaria.obc.core.res.BasicRes;

/**
 * The messages of the client's screens (see UIRes) under the names some screens read them.
 */
public class Messages
{
	/**
	 * The bundle of UIRes; the table of BasicRes is empty, so the keys getString asks for are
	 * looked up in a parent that answers with getMessage.
	 */
	public static final BasicRes res = new BasicRes("ObcUIRes")
	{
		{
			setParent(new ResourceBundle()
			{
				protected Object handleGetObject(String key)
				{
					return getMessage(key);
				}

				public Enumeration getKeys()
				{
					return Collections.emptyEnumeration();
				}
			});
		}
	};
	public static final BasicRes bundle = res;
	public static final BasicRes instance = res;
}
