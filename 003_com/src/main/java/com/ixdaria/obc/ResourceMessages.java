/*
 * Message lookup over a ResourceBundle named after the runtime class or an explicit name, in one
 * locale shared by every instance through a static field. Four parallel tables give, per index, a
 * language code, a display-name key, a Locale and an encoding; localeForCode, setLocaleByCode and
 * currentLanguageCode walk them. getMessage loads the bundle for the current locale and returns
 * the raw or MessageFormat-formatted string, falling back to the key itself when the bundle or key
 * is missing. The fixed-arity overloads only pack their arguments into an array for the array
 * form.
 */
package com.ixdaria.obc;

import java.text.MessageFormat;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Resource bundle with locale-aware message lookup.
 */
public class ResourceMessages extends ListResourceBundle
{
	/**
	 * Read once at class load; any value other than "true", ignoring case, leaves tracing off.
	 */
	private static final boolean DEBUG =
			"true".equalsIgnoreCase(
					System.getProperty("com.ixdaria.afc.res.Resource.debug"));
  
	final public static Locale US = Locale.US;
	final public static Locale TRADITIONAL_CHINESE = Locale.TRADITIONAL_CHINESE;
	final public static Locale SIMPLIFIED_CHINESE = Locale.SIMPLIFIED_CHINESE;
	final public static Locale FRANCE = Locale.FRANCE;
	final public static Locale DUTCH = new Locale("nl", "NL");
	final public static Locale DANISH = new Locale("da", "DK");
	final public static Locale GERMAN = Locale.GERMAN;
	final public static Locale ITALIAN = Locale.ITALIAN;
	final public static Locale SPANISH = new Locale("es", "ES");
	/**
	 * Locale lowercases the language and uppercases the country, so this is the same locale as
	 * is_IS.
	 */
	final public static Locale ICELANDIC = new Locale("IS", "is");
	final public static Locale ROMANIAN = new Locale("ro", "RO");
	final public static Locale SWEDISH = new Locale("sv", "SE");
	final public static Locale CZECH = new Locale("cs", "CZ");
	final public static Locale NORWEGIAN = new Locale("no", "NO");
	final public static Locale JAPANESE = new Locale("ja", "JP");
	final public static Locale KOREAN = new Locale("ko", "KR");
	final public static Locale INDONESIAN = new Locale("id", "ID");
	final public static Locale MALAY = new Locale("ms", "MY");
	final public static Locale VIETNAMESE = new Locale("vi", "VI");
	final public static Locale THAI = new Locale("th", "");
	/**
	 * The language string "th_th" is kept as given; this, not THAI, is the Locale the tables use
	 * for code "th_th".
	 */
	final public static Locale THAI_LOWER = new Locale("th_th", "");
	final public static Locale ARABIC = new Locale("ar", "SA");
	/**
	 * Uses "iw", the Hebrew code Java's Locale has long used, matching the "iw" entry in
	 * LOCALE_CODES.
	 */
	final public static Locale HEBREW = new Locale("iw", "IL");
	final public static Locale HINDI = new Locale("hi", "IN");
	final public static Locale GREEK = new Locale("el", "GR");
	final public static Locale RUSSIAN = new Locale("ru", "RU");
	final public static Locale TURKISH = new Locale("tr", "TR");
	final public static Locale UKRAINIAN = new Locale("uk", "UA");
	final public static Locale SLOVENIAN = new Locale("sl", "SI");
	final public static Locale FINNISH = new Locale("fi", "FI");
	final public static Locale LITHUANIAN = new Locale("lt", "LT");
	final public static Locale PORTUGAL = new Locale("pt", "PT");
	final public static Locale BRAZIL = new Locale("pt", "BR");
	final public static Locale HUNGARIAN = new Locale("hu", "HU");
	final public static Locale POLISH = new Locale("pl", "PL");
	final public static Locale CATALAN = new Locale("ca", "");
	final public static Locale BASQUE = new Locale("eu", "");
	final public static Locale BULGARIAN = new Locale("bg", "BG");

	/**
	 * In headless mode each of these five encodings becomes utf-8, otherwise its legacy charset
	 * name; the flag is read at class init, so the choice is fixed for the JVM's life.
	 */
	final public static String BIG5_ENCODING =
		LicenseFlags.IS_HEADLESS
			? "utf-8"
			: "big5";
	final public static String GB2312_ENCODING =
		LicenseFlags.IS_HEADLESS
			? "utf-8"
			: "gb2312";
	final public static String TIS620_ENCODING =
		LicenseFlags.IS_HEADLESS
			? "utf-8"
			: "TIS620";
	final public static String KOREAN_ENCODING =
		LicenseFlags.IS_HEADLESS
			? "utf-8"
			: "iso-2022-kr";
	final public static String JAPANESE_ENCODING =
		LicenseFlags.IS_HEADLESS
			? "utf-8"
			: "iso-2022-jp";

	/**
	 * Private aliases that the ENCODINGS table refers to.
	 */
	private final static String BIG5_CHARSET  = BIG5_ENCODING;
	private final static String GB2312_CHARSET = GB2312_ENCODING;
	private final static String JAPANESE_CHARSET = JAPANESE_ENCODING;
	private final static String KOREAN_CHARSET = KOREAN_ENCODING;
	private final static String TIS620_CHARSET =  TIS620_ENCODING;
	/**
	 * Static, so a locale set through the constructor or setLocale applies to every instance.
	 */
	private static Locale currentLocale = Locale.ENGLISH;
	/**
	 * Null means the bundle name is the runtime class name; see resourceName().
	 */
	private String resourceName = null;

	/**
	 * Index i of LOCALE_CODES, MESSAGE_KEYS, LOCALES and ENCODINGS all describe one language, so
	 * the four arrays must keep the same length and order; e.g. index 6 is "en", English, US and
	 * iso-8859-1.
	 */
	protected final static String LOCALE_CODES[] =
		{
		"bg",
		"ca",
		"cs",
		"da",
		"de",
		"el",
		"en",
		"es",
		"eu",
		"fi",
		"fr",
		"iw",
		"hu",
		"is",
		"it",
		"ja",
		"ko",
		"lt",
		"nl",
		"no",
		"pl",
		"pt_BR",
		"pt_PT",
		"ro",
		"ru",
		"sl",
		"sv",
		"th_th",
		"tr",
		"zh_CN",
		"zh_TW"};

	/**
	 * Bundle keys for each language's display name, in LOCALE_CODES order.
	 */
	protected final static String MESSAGE_KEYS[] =
		{
		"GLOBAL.General.Bulgarian",
		"GLOBAL.General.Catalan",
		"GLOBAL.General.Czech",
		"GLOBAL.General.Danish",
		"GLOBAL.General.German",
		"GLOBAL.General.GreekModern",
		"GLOBAL.General.English",
		"GLOBAL.General.Spanish",
		"GLOBAL.General.Euskara",
		"GLOBAL.General.Finnish",
		"GLOBAL.General.French",
		"GLOBAL.General.Hebrew",
		"GLOBAL.General.Hungarian",
		"GLOBAL.General.Icelandic",
		"GLOBAL.General.Italian",
		"GLOBAL.General.Japanese",
		"GLOBAL.General.Korean",
		"GLOBAL.General.Lithuanian",
		"GLOBAL.General.Dutch",
		"GLOBAL.General.Norwegian",
		"GLOBAL.General.Polish",
		"GLOBAL.General.PortugueseBrazil",
		"GLOBAL.General.PortuguesePortugal",
		"GLOBAL.General.Romanian",
		"GLOBAL.General.Russian",
		"GLOBAL.General.Slovenian",
		"GLOBAL.General.Swedish",
		"GLOBAL.General.ThaiThaiDigits",
		"GLOBAL.General.Turkish",
		"GLOBAL.General.SimplifiedChinese",
		"GLOBAL.General.TraditionalChinese",
		};

	/**
	 * In LOCALE_CODES order; entry 0, BULGARIAN, is what localeForCode returns for an unknown
	 * code.
	 */
	protected final static Locale LOCALES[] =
		{
		BULGARIAN,
		CATALAN,
		CZECH,
		DANISH,
		GERMAN,
		GREEK,
		US,
		SPANISH,
		BASQUE,
		FINNISH,
		FRANCE,
		HEBREW,
		HUNGARIAN,
		ICELANDIC,
		ITALIAN,
		JAPANESE,
		KOREAN,
		LITHUANIAN,
		DUTCH,
		NORWEGIAN,
		POLISH,
		BRAZIL,
		PORTUGAL,
		ROMANIAN,
		RUSSIAN,
		SLOVENIAN,
		SWEDISH,
		THAI_LOWER,
		TURKISH,
		SIMPLIFIED_CHINESE,
		TRADITIONAL_CHINESE};

	/**
	 * Charset per language in the same order; e.g. "ja" sits at index 15, which maps to
	 * JAPANESE_CHARSET.
	 */
	protected final static String ENCODINGS[] =
		{
		"iso-8859-5",
		"iso-8859-1",
		"iso-8859-2",
		"iso-8859-1",
		"iso-8859-1",
		"iso-8859-7",
		"iso-8859-1",
		"iso-8859-1",
		"iso-8859-15",
		"iso-8859-1",
		"iso-8859-1",
		"iso-8859-8",
		"iso-8859-2",
		"iso-8859-1",
		"iso-8859-1",
		JAPANESE_CHARSET,
		KOREAN_CHARSET,
		"iso-8859-4",
		"iso-8859-1",
		"iso-8859-1",
		"iso-8859-2",
		"iso-8859-1",
		"iso-8859-1",
		"iso-8859-2",
		"iso-8859-5",
		"iso-8859-2",
		"iso-8859-1",
		TIS620_CHARSET,
		"iso-8859-9",
		GB2312_CHARSET,
		BIG5_CHARSET
	};

	/**
	 * Shared counter behind nextId, starting at 0.
	 */
	private static int nextIdCounter = 0;


	public ResourceMessages()
	{
	}


	/**
	 * Sets the static locale, so it affects every instance, not just this one.
	 */
	public ResourceMessages(Locale currentLocale)
	{
		ResourceMessages.currentLocale = currentLocale;
	}


	/**
	 * Fixes the bundle base name instead of deriving it from the class.
	 */
	public ResourceMessages(String resourceName)
	{
		this.resourceName = resourceName;
	}


	/**
	 * Linear search by exact string match; e.g. "pt_BR" matches index 21 and returns BRAZIL, while
	 * an unknown or null code returns LOCALES[0], Bulgarian.
	 */
	public final static Locale localeForCode(String desiredCode)
	{
		for (int i=0; i<LOCALE_CODES.length; i++)
			if (LOCALE_CODES[i].equals(desiredCode))
				return LOCALES[i];

		return LOCALES[ 0 ];
	}


	/**
	 * Unlike localeForCode, an unmatched code falls back to US.
	 */
	public final static void setLocaleByCode(String desiredCode)
	{
		for (int i=0; i<LOCALE_CODES.length; i++)
			if (LOCALE_CODES[i].equals(desiredCode))
			{
				setLocale(LOCALES[i]);
				return;
			}

		setLocale(US);
	}


	/**
	 * Matches with Locale.equals, so the current locale must be exactly one of the LOCALES
	 * entries. E.g. the initial Locale.ENGLISH has no country and doesn't equal US, so the first
	 * call resets the locale to US and returns "en". This getter can therefore change the shared
	 * locale.
	 */
	public final static String currentLanguageCode()
	{
		for (int i=0; i<LOCALES.length; i++)
			if (LOCALES[i].equals(currentLocale))
				return LOCALE_CODES[i];

		setLocale(US);
		return "en";
	}


	/**
	 * Empty table; text comes from the bundle loaded by name in getMessage, not from this
	 * instance's own contents.
	 */
	public Object[][] getContents()
	{
		return new Object[][] {};
	}


	public String getMessage(String msgName)
	{
		String sResName = resourceName();
		if (DEBUG) System.out.println(new StringBuffer()
				.append("[Resource.getMessage] sResName=")
				.append(sResName)
				.append(" Locale=")
				.append(currentLocale.toString())
				.append(" sMsgName=")
				.append(msgName)
				.toString());
		try
		{
			// Loaded on every call with the shared locale; getBundle reports a missing bundle by
			// throwing MissingResourceException, which is handled below.
			ResourceBundle r = ResourceBundle.getBundle(sResName,currentLocale);
			if (r == null) 
			{
				String sResult = new StringBuffer()
					.append("[Resource.getMessage] Resourse '")
					.append(sResName)
					.append(" ' for ")
					.append(currentLocale.toString())
					.append(" not found.")
					.toString();
				if (DEBUG) System.out.println( sResult );
				return sResult;
			}
			// getString throws MissingResourceException for an unknown key, which also lands in
			// the catch below.
			String sResult = r.getString(msgName);
			if (DEBUG) System.out.println(
				new StringBuffer()
				.append("[Resource.getMessage] return ")
				.append(sResult).toString());
			return sResult;
		}
		catch (MissingResourceException mre)
		{
			if (DEBUG) System.out.println(
				new StringBuffer()
				.append("[Resource.getMessage][MissingResourceException] Error=")
				.append(mre.getMessage())
				.toString());
			// A missing bundle or missing key both return the key name unchanged.
			return msgName;
		}
	}

	
	public String getMessage(String msgName, Object[] params)
	{
		String sResName = resourceName();
		if (DEBUG) System.out.println(new StringBuffer()
				.append("[Resource.getMessage] sResName=")
				.append(sResName)
				.append(" Locale=")
				.append(currentLocale.toString())
				.append(" sMsgName=")
				.append(msgName)
				.toString());
		try
		{
			ResourceBundle r = ResourceBundle.getBundle(sResName,currentLocale);
			if (r == null) 
			{
				String sResult = new StringBuffer()
					.append("[Resource.getMessage] Resourse '")
					.append(sResName)
					.append(" ' for ")
					.append(currentLocale.toString())
					.append(" not found.")
					.toString();
				if (DEBUG) System.out.println( sResult );
				return sResult;
			}
			
			// MessageFormat fills {0}, {1} and so on from params; e.g. "Copied {0} of {1}" with 3
			// and 10 gives "Copied 3 of 10". Single quotes in the pattern act as MessageFormat
			// escapes.
			String sFormattedResult = MessageFormat.format(r.getString(msgName),
				params);
				
			if (DEBUG) System.out.println(
				new StringBuffer()
				.append("[Resource.getMessage] return ")
				.append(sFormattedResult)
				.toString());
			return sFormattedResult;
		}
		
		catch (MissingResourceException mre)
		{
			if (DEBUG) System.out.println(
				new StringBuffer()
				.append("[Resource.getMessage][MissingResourceException] Error=")
				.append(mre.getMessage())
				.toString());
			// The key is returned as is, without params applied.
			return msgName;
		}
	}


	/**
	 * Each fixed-arity overload packs its arguments in order into an array and delegates to
	 * getMessage(String, Object[]).
	 */
	public String getMessage(String msgName, Object param0)
	{
		return getMessage(msgName, new Object[] {param0});
	}


	public String getMessage(String msgName, Object param0, Object param1)
	{
		return getMessage(msgName, new Object[] {param0, param1});
	}


	public String getMessage(String msgName, Object param0, Object param1, Object param2)
	{
		return getMessage(msgName, new Object[] {param0, param1, param2});
	}


	public String getMessage(String msgName, Object param0, Object param1, Object param2, Object param3)
	{
		return getMessage(msgName, new Object[] {param0, param1, param2, param3});
	}


	public String getMessage(String msgName, Object param0, Object param1, Object param2, Object param3, Object param4)
	{
		return getMessage(msgName, new Object[]
				{param0, param1, param2, param3, param4});
	}


	public String getMessage(String msgName, Object param0, Object param1, Object param2, Object param3, Object param4, Object param5)
	{
		return getMessage(msgName, new Object[]
				{param0, param1, param2, param3, param4, param5});
	}


	public String getMessage(String msgName, Object param0, Object param1, Object param2, Object param3, Object param4, Object param5, Object param6)
	{
		return getMessage(msgName, new Object[]
				{param0, param1, param2, param3, param4, param5, param6});
	}


	public String getMessage(String msgName, Object param0, Object param1, Object param2, Object param3, Object param4, Object param5, Object param6, Object param7)
	{
		return getMessage(msgName, new Object[]
				{param0, param1, param2, param3, param4, param5, param6, param7});
	}


	public String getMessage(String msgName, Object param0, Object param1, Object param2, Object param3, Object param4, Object param5, Object param6, Object param7, Object param8)
	{
		return getMessage(msgName, new Object[]
				{param0, param1, param2, param3, param4, param5, param6, param7, param8});
	}


	public String getMessage(String msgName, Object param0, Object param1, Object param2, Object param3, Object param4, Object param5, Object param6, Object param7, Object param8, Object param9)
	{
		return getMessage(msgName, new Object[]
				{param0, param1, param2, param3, param4, param5, param6, param7, param8, param9});
	}


	/**
	 * Synchronized on the class so concurrent callers each get a distinct id; post-increment makes
	 * the first id "0", and past Integer.MAX_VALUE the counter wraps to negative numbers.
	 */
	protected final static synchronized String nextId()
	{
		return Integer.toString(nextIdCounter++);
	}


	/**
	 * Changes the locale for all instances; a null locale makes later getMessage calls fail, since
	 * getBundle requires a non-null locale.
	 */
	protected final static void setLocale(Locale currentLocale)
	{
		if (DEBUG) System.out.println(new StringBuffer()
				.append("[Resource.setLocale] Setting locale to '")
				.append(currentLocale.toString()).append("'")
				.toString());

		ResourceMessages.currentLocale = currentLocale;
	}


	/**
	 * Without an explicit name, a subclass named pkg.Msgs loads base name "pkg.Msgs" and its
	 * locale variants such as "pkg.Msgs_fr_FR".
	 */
	private final String resourceName()
	{
		if (resourceName != null) return resourceName;

		return getClass().getName();
	}



}
