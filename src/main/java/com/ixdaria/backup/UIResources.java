package com.ixdaria.backup;

import java.util.Collections;
import java.util.Enumeration;
import java.util.ResourceBundle;

/**
 * The texts of the backup screens, from the bundle ObcUIRes (see UIResourceBase). A key without
 * a text gives the key itself back.
 */
public class UIResources extends LocalizedResources
{
	public static final UIResources UI = new UIResources("ObcUIRes");

	public UIResources(String resourceName)
	{
		super(resourceName);
		// getString is final in ResourceBundle: the keys this bundle lacks are looked up in a
		// parent that answers with getMessage.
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

	public final String getText(String key)
	{
		return getMessage(key);
	}

	/**
	 * The text as a MessageFormat pattern with value as {0}.
	 */
	public final String formatWithValue(String key, String value)
	{
		return getMessage(key, value);
	}

	public final String formatWithValues(String key, String value0, String value1)
	{
		return getMessage(key, value0, value1);
	}

	public final String formatString(String key, String value)
	{
		return getMessage(key, value);
	}

	public final String getFormattedString(String key, String value)
	{
		return getMessage(key, value);
	}
}
