package com.ixdaria.backup;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localized messages of one resource bundle; the lookups are those of LocalizedResources, under
 * the names its callers use.
 */
public class LocaleUtil extends LocalizedResources
{
	/** The locale used until a user profile gives another. */
	public static final Locale DEFAULT_LOCALE = localeUs;

	private String bundleName = null;

	public LocaleUtil()
	{
		super();
	}

	public LocaleUtil(Locale locale)
	{
		super(locale);
	}

	/**
	 * @param resourceName	name of the resource bundle to read
	 */
	public LocaleUtil(String resourceName)
	{
		super(resourceName);
		bundleName = resourceName;
	}

	/**
	 * For an instance made with a bundle name, the entries of that bundle in the current
	 * language, so that getString reads them too. They are read once, at the first lookup.
	 */
	public Object[][] getContents()
	{
		if (bundleName == null)
			return super.getContents();
		try
		{
			ResourceBundle bundle = ResourceBundle.getBundle(bundleName, getLocale(getLanguage()));
			List entries = new ArrayList();
			for (Enumeration keys = bundle.getKeys(); keys.hasMoreElements(); )
			{
				String key = (String) keys.nextElement();
				entries.add(new Object[] { key, bundle.getObject(key) });
			}
			return (Object[][]) entries.toArray(new Object[entries.size()][]);
		}
		catch (MissingResourceException e)
		{
			return super.getContents();
		}
	}

	/**
	 * A new message key, unique among the keys of all resource classes: the subclasses number
	 * their keys with it as they load.
	 */
	protected static String nextKey()
	{
		return nextSeq();
	}

	protected static String getDefaultName()
	{
		return nextSeq();
	}

	public static Locale toLocale(String langCode)
	{
		return getLocale(langCode);
	}

	public String getText(String key)
	{
		return getMessage(key);
	}

	public String formatText(String key, String arg)
	{
		return getMessage(key, (Object) arg);
	}

	public String getFormattedString(String key, String arg)
	{
		return getMessage(key, (Object) arg);
	}

	public String formatMessage(String key, String arg)
	{
		return getMessage(key, (Object) arg);
	}

	public String formatMessage(String key, Object arg)
	{
		return getMessage(key, arg);
	}

	public String formatMessage(String key, String arg1, String arg2)
	{
		return getMessage(key, (Object) arg1, (Object) arg2);
	}

	public String getFormattedMessage(String key, String arg)
	{
		return getMessage(key, (Object) arg);
	}

	public String formatWithArg(String key, String arg)
	{
		return getMessage(key, (Object) arg);
	}

	public String formatWithArgs(String key, String arg1, String arg2)
	{
		return getMessage(key, (Object) arg1, (Object) arg2);
	}

	public String getMessageWithArgs(String key, String arg1, String arg2)
	{
		return formatMessage(key, arg1, arg2);
	}

	public String getMessageWithArg(String key, String arg)
	{
		return getMessage(key, (Object) arg);
	}

	public String formatOneArg(String key, String arg)
	{
		return getMessage(key, (Object) arg);
	}

	public String formatArgs(String key, Object[] args)
	{
		return getMessage(key, args);
	}

	public String getString(String key, String arg)
	{
		return getMessage(key, (Object) arg);
	}

	public String getString(String key, String arg1, String arg2)
	{
		return getMessage(key, (Object) arg1, (Object) arg2);
	}

	public String getStringWithSymbol(String key, String arg1, String arg2)
	{
		return getMessage(key, (Object) arg1, (Object) arg2);
	}

	/**
	 * The text with the event's value as {0}.
	 */
	public String getLogMessage(String key, Object value)
	{
		return getMessage(key, String.valueOf(value));
	}

	public String formatString(String key, String arg)
	{
		return getMessage(key, (Object) arg);
	}

	public String mma(String key, String arg)
	{
		return getMessage(key, (Object) arg);
	}

	public String jma(String key)
	{
		return getMessage(key);
	}

	public String getMessageWith2Args(String key, Object arg1, Object arg2)
	{
		return getMessage(key, arg1, arg2);
	}

	public String combineMessages(String key, Object arg1, Object arg2)
	{
		return getMessage(key, arg1, arg2);
	}

	public String formatWithTwoArgs(String key, Object arg1, Object arg2)
	{
		return getMessage(key, arg1, arg2);
	}

	public String formatTwoArgs(String key, Object arg1, Object arg2)
	{
		return getMessage(key, arg1, arg2);
	}

	public String formatWithThreeArgs(String key, Object arg1, Object arg2, Object arg3)
	{
		return getMessage(key, arg1, arg2, arg3);
	}

	public String getMessageWith3Args(String key, Object arg1, Object arg2, Object arg3)
	{
		return getMessage(key, arg1, arg2, arg3);
	}

	public String formatMultiMessage(String key, Object arg1, Object arg2, Object arg3)
	{
		return getMessage(key, arg1, arg2, arg3);
	}

	/**
	 * Makes the language of this code the one every resource reads from now on.
	 */
	public static void loadResource(String langCode)
	{
		setLanguage(langCode);
	}

	/**
	 * Writes the text with arg as {0} to the standard output, behind the trace time stamp.
	 */
	public void logMessage(String key, String arg)
	{
		System.out.println(DateUtil.getTimestamp() + getMessage(key, (Object) arg));
	}
}
