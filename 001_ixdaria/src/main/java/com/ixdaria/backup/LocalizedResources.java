/*
 * Maps 32 supported language codes to locales, English names, native names, resource property keys
 * and native charsets. It keeps these in parallel arrays in which one index describes one
 * language, and it formats localized messages from ResourceBundles. The active locale is a single
 * static field shared by every instance, and setLanguage, setLocale, the locale constructor and
 * getLanguage can all change it. getMessage takes the bundle base name from resourceName or the
 * runtime class name, looks up the key for the current locale and, in the argument forms, applies
 * MessageFormat. Code lookups are exact, case-sensitive matches, and unknown codes fall back to
 * index 0 (Bulgarian), US English or utf-8, depending on the method.
 */
package com.ixdaria.backup;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 *
 * Implements an extension of Java ListResourceBundle class to provide
 * localized resource strings.
 *
 */
public class LocalizedResources extends ListResourceBundle {
    /**
     * Read once when the class is initialised. Only the value true, in any letter case, turns on
     * the stdout tracing in getNativeCharSet, getMessage and setLocale.
     */
    private static final String debugProperty = System.getProperty("com.ixdaria.afc.res.Resource.debug");
    private static final boolean debugEnabled = "true".equalsIgnoreCase(debugProperty);

    // standard Java locales
    public static final Locale localeUs = Locale.US;
    public static final Locale localeTraditionalChinese = Locale.TRADITIONAL_CHINESE;
    public static final Locale localeSimplifiedChinese = Locale.SIMPLIFIED_CHINESE;
     public static final Locale localeFrance = Locale.FRANCE;
     public static final Locale localeDutch = new Locale("nl", "NL");
     public static final Locale localeDanish = new Locale("da", "DK");
     public static final Locale localeGerman = Locale.GERMAN;
     public static final Locale localeItalian = Locale.ITALIAN;
     public static final Locale localeSpanish = new Locale("es", "ES");
    public static final Locale localeIcelandic = new Locale("IS", "is");
    public static final Locale localeRomanian = new Locale("ro", "RO");
    public static final Locale localeSwedish = new Locale("sv", "SE");

    public static final Locale localeCzech = new Locale("cs", "CZ");
    public static final Locale localeNorwegian = new Locale("no", "NO");

    public static final Locale localeJapanese = new Locale("ja", "JP");
    public static final Locale localeKorean = new Locale("ko", "KR");

    public static final Locale localeIndonesian = new Locale("id", "ID");
    public static final Locale localeMalay = new Locale("ms", "MY");
    public static final Locale localeVietnamese = new Locale("vi", "VI");
    public static final Locale localeThai = new Locale("th", "TH");
      /**
       * This locale is not in supportLocales, so no lookup returns it. If it is set through
       * setLocale, getLanguage finds no match and resets the shared locale to US.
       */
      public static final Locale localeThaiVariant = new Locale("th", "TH", "TH");

    public static final Locale localeArabicEgypt = new Locale("ar", "EG");
    public static final Locale localeHebrew = new Locale("iw", "IL");
    public static final Locale localeHindi = new Locale("hi", "IN");
    
    public static final Locale localeGreek = new Locale("el", "GR");
    public static final Locale localeRussian = new Locale("ru", "RU");

    public static final Locale localeTurkish = new Locale("tr", "TR");
    public static final Locale localeUkrainian = new Locale("uk", "UA");
    public static final Locale localeSlovenian = new Locale("sl", "SI");
    public static final Locale localeFinnish = new Locale("fi", "FI");

    public static final Locale localeLithuanian = new Locale("lt", "LT");
    public static final Locale localePortuguesePortugal = new Locale("pt", "PT");
    public static final Locale localePortugueseBrazil = new Locale("pt", "BR");
    public static final Locale localeHungarian = new Locale("hu", "HU");
    public static final Locale localePolish = new Locale("pl", "PL");

    /**
     * Created with an empty country, so toString gives just ca. Locale.equals in getLanguage
     * therefore matches only a current locale that also has no country or variant.
     */
    public static final Locale localeCatalan = new Locale("ca", "");
    public static final Locale localeBasque = new Locale("eu", "");

    public static final Locale localeBulgarian = new Locale("bg", "BG");

    // japanese uses its native charset unless utf8Mode is set
    public static final String iso2022JpCharset = SystemFlags.utf8Mode ? "utf-8" : "iso-2022-jp";

    // traditional chinese uses its native charset unless utf8Mode is set
    public static final String big5Charset = SystemFlags.utf8Mode ? "utf-8" : "big5";

    // simplified chinese uses its native charset unless utf8Mode is set
    public static final String gb2312Charset = SystemFlags.utf8Mode ? "utf-8" : "gb2312";

    // thai uses its native charset unless utf8Mode is set
    public static final String tis620Charset = SystemFlags.utf8Mode ? "utf-8" : "TIS620";

    // korean uses its native charset unless utf8Mode is set
    public static final String iso2022KrCharset = SystemFlags.utf8Mode ? "utf-8" : "iso-2022-kr";

    /**
     * Static initialisers run top to bottom, so these copies must stay below the public charset
     * fields they read. nativeCharSets further down reads these copies, so it must come after
     * them; the Thai copy below follows the same rule.
     */
    private static final String defaultBig5Charset = big5Charset;
    private static final String defaultGb2312Charset = gb2312Charset;
    private static final String defaultIso2022JpCharset = iso2022JpCharset;
    private static final String defaultIso2022KrCharset = iso2022KrCharset;
    private static final String defaultTis620Charset = tis620Charset;

    private static final String thaiCharset = tis620Charset;

    /**
     * The Java Locale we are currently representing.
     */
     private static Locale currentLocale = Locale.ENGLISH;

    /**
     * The subclass can optionally specify the name of the resource it
     * is implementing.
     */
    private String resourceName = null;

    /**
     * The full list of supported language codes.
     */
    protected static final String languageCodes[] = { "bg", "ca", "cs", "da", "de", "el", "en", "es", "eu", "fi", "fr", "iw", "hu",
                                                    "is", "it", "ja", "ko", "lt", "nl", "no", "pl", "pt_BR", "pt_PT", "ro",
                                                    "ru", "sl", "sv", "th_TH", "tr", "uk", "zh_CN", "zh_TW" };

    /**
     * The full list of language names that correspond to the language codes.
     */
    protected static final String languageNames[] = { "Bulgarian", "Catalan", "Czech", "Danish", "German", "Greek Modern",
                                                    "English", "Spanish", "Basque", "Finnish", "French", "Hebrew", "Hungarian",
                                                    "Icelandic", "Italian", "Japanese", "Korean", "Lithuanian", "Dutch",
                                                    "Norwegian", "Polish", "Portuguese (Brazil)", "Portuguese (Portugal)",
                                                    "Romanian", "Russian", "Slovenian", "Swedish", "Thai", "Turkish", "Ukrainian",
                                                    "Chinese (Simplified)", "Chinese (Traditional)" };

    /**
     * The full list of native language names.
     */
    protected static final String[] languageNativeNames = { 
                                                            "български",
                                                            "Català",                                                             
                                                            "Česky",
                                                            "Dansk",
                                                            "Deutsch",
                                                            "Ελληνικά",
                                                            "English",
                                                            "Español",
                                                            "Euskara",
                                                            "Suomi",
                                                            "Français",
                                                            "עברית",
                                                            "Magyar",
                                                            "íslenska", 
                                                            "Italiano",
                                                            "日本語",
                                                            "한국어",
                                                            "Lietuvių",
                                                            "Nederlands",
                                                            "Norsk",
                                                            "Polski",
                                                            "Português (Brasil)",
                                                            "Português (Portugal)",
                                                            "Română",
                                                            "на русском",
                                                            "Slovenščina",
                                                            "Svenska",
                                                            "ภาษาไทย",
                                                            "Türkçe",
                                                            "Українська мова",
                                                            "简体中文",
                                                            "繁體中文"
                                                        };

    /**
     * The list of language property names used to retrieve the corresponding language name from the resource files.
     */
    protected static final String[] languagePropertyNames = { "GLOBAL.General.Bulgarian", "GLOBAL.General.Catalan",
                                                            "GLOBAL.General.Czech", "GLOBAL.General.Danish", "GLOBAL.General.German",
                                                            "GLOBAL.General.GreekModern", "GLOBAL.General.English",
                                                            "GLOBAL.General.Spanish", "GLOBAL.General.Euskara", "GLOBAL.General.Finnish",
                                                            "GLOBAL.General.French", "GLOBAL.General.Hebrew", "GLOBAL.General.Hungarian",
                                                            "GLOBAL.General.Icelandic", "GLOBAL.General.Italian", "GLOBAL.General.Japanese",
                                                            "GLOBAL.General.Korean", "GLOBAL.General.Lithuanian", "GLOBAL.General.Dutch",
                                                            "GLOBAL.General.Norwegian", "GLOBAL.General.Polish",
                                                            "GLOBAL.General.PortugueseBrazil", "GLOBAL.General.PortuguesePortugal",
                                                            "GLOBAL.General.Romanian", "GLOBAL.General.Russian", "GLOBAL.General.Slovenian",
                                                            "GLOBAL.General.Swedish", "GLOBAL.General.ThaiWesternDigits",
                                                            "GLOBAL.General.Turkish", "GLOBAL.General.Ukrainian",
                                                            "GLOBAL.General.SimplifiedChinese", "GLOBAL.General.TraditionalChinese" };

    /**
     * The supported Java Locales, in the same order as the language codes.
     */
    protected static final Locale[] supportLocales = { localeBulgarian, localeCatalan, localeCzech, localeDanish, localeGerman,
                                                    localeGreek, localeUs, localeSpanish, localeBasque, localeFinnish, localeFrance,
                                                    localeHebrew, localeHungarian, localeIcelandic, localeItalian, localeJapanese,
                                                    localeKorean, localeLithuanian, localeDutch, localeNorwegian, localePolish,
                                                    localePortugueseBrazil, localePortuguesePortugal, localeRomanian, localeRussian,
                                                    localeSlovenian, localeSwedish, localeThai, localeTurkish, localeUkrainian, localeSimplifiedChinese,
                                                    localeTraditionalChinese };
                                                    
    /**
     * This list correspond to supportLocales. They are the native charset
     * used for each corresponding locales. In case of Japanese, Korean, Chinese
     * and Thai, utf-8 is used instead when SystemFlags.utf8Mode is set.
     */
    protected static final String[] nativeCharSets = { "iso-8859-5", "iso-8859-1", "iso-8859-2", "iso-8859-1", "iso-8859-1",
                                                    "iso-8859-7",
                                                    "iso-8859-1", "iso-8859-1", "iso-8859-15", "iso-8859-1", "iso-8859-1", "iso-8859-8",
                                                    "iso-8859-2", "iso-8859-1", "iso-8859-1", defaultIso2022JpCharset, defaultIso2022KrCharset,
                                                    "iso-8859-4", "iso-8859-1", "iso-8859-1", "iso-8859-2", "iso-8859-1", "iso-8859-1",
                                                    "iso-8859-2", "iso-8859-5", "iso-8859-2", "iso-8859-1", thaiCharset, "iso-8859-9",
                                                    "iso-8859-5", defaultGb2312Charset, defaultBig5Charset };

    /**
     * Leaves the shared locale and resourceName as they are, so messages use whatever locale is
     * current and the runtime class name as the bundle name.
     */
    public LocalizedResources() {}

    /**
     * Used by subclass to set specific locale.
     *
     * @param locale    a supported locale
     */
    public LocalizedResources( Locale locale ) {
        // Writes the static locale, so constructing any instance this way switches the locale for
        // every other instance and for the static methods too. The locale is not checked against
        // supportLocales.
        currentLocale = locale;
    }

    /**
     * Used internally to create specialized upper class.
     *
     * @param sResourceName	name of resource
     */
    public LocalizedResources( String sResourceName ) {
        // Overrides the bundle base name. With null, resolveBundleName falls back to the runtime
        // class name.
        resourceName = sResourceName;
    }

    /**
     * Returns a full list of supported languages codes.
     */
    public static String[] getSupportLanguages() {
        // Returns the internal array itself, not a copy. Changing one of its elements changes what
        // every code lookup in this class matches.
        return languageCodes;
    }

    /**
     * Valid indexes run from 0 to the array length minus one. Anything else, including a negative
     * index, returns entry 0, GLOBAL.General.Bulgarian, instead of throwing.
     */
    public static String getLanguagePropertyName( int nIndex ) {
        if (nIndex < languagePropertyNames.length && nIndex >= 0) {
            return languagePropertyNames[nIndex];
        }
        return languagePropertyNames[0];
    }

    /**
     * Finds langCode's position in languageCodes and returns the key at the same position. For
     * example, th_TH is index 27 and gives GLOBAL.General.ThaiWesternDigits. A null code, an
     * unknown code or a different spelling such as PT_BR returns entry 0.
     */
    public static String getLanguagePropertyName( String langCode ) {
        for (int i = 0; i < languageCodes.length; i++) {
            if (languageCodes[i].equals(langCode)) {
                return languagePropertyNames[i];
            }
        }
        return languagePropertyNames[0];
    }

    /**
     * Same range rule as the index form of getLanguagePropertyName: an index outside the array
     * gives Bulgarian.
     */
    public static String getLanguageName( int nIndex ) {
        if (nIndex < languageNames.length && nIndex >= 0) {
            return languageNames[nIndex];
        }
        return languageNames[0];
    }

    /**
     * Matches whole codes only. The list holds th_TH, so th alone is not found and returns
     * Bulgarian like any other unmatched code.
     */
    public static String getLanguageName( String langCode ) {
        for (int i = 0; i < languageCodes.length; i++) {
            if (languageCodes[i].equals(langCode)) {
                return languageNames[i];
            }
        }
        return languageNames[0];
    }

    /**
     * An index outside the array returns the first native name, the Bulgarian one.
     */
    public static String getLanguageNativeName( int nIndex ) {
        if (nIndex < languageNativeNames.length && nIndex >= 0) {
            return languageNativeNames[nIndex];
        }
        return languageNativeNames[0];
    }

    /**
     * For example, zh_CN is index 30 and returns 简体中文. An unmatched or null code returns the first
     * entry.
     */
    public static String getLanguageNativeName( String langCode ) {
        for (int i = 0; i < languageCodes.length; i++) {
            if (languageCodes[i].equals(langCode)) {
                return languageNativeNames[i];
            }
        }
        return languageNativeNames[0];
    }

    /**
     * Returns a full list of supported Locale.
     */
    public static Locale[] getSupportLocales() {
        // Returns the internal array, whose order matches languageCodes index for index.
        return supportLocales;
    }

    /**
     * For example, en is index 6 and returns Locale.US. An unmatched code returns
     * supportLocales[0], the Bulgarian locale, whereas setLanguage falls back to US English.
     */
    public static Locale getLocale( String langCode ) {
        for (int i = 0; i < languageCodes.length; i++) {
            if (languageCodes[i].equals(langCode)) {
                return supportLocales[i];
            }
        }
        return supportLocales[0];
    }
    
    /**
     * Same exact, case-sensitive code match as isLanguageSupported.
     */
    public static boolean isLocaleSupported(String sLangCode) {
        return isLanguageSupported(sLangCode);
    }

    /**
     * Returns true only for an exact entry of languageCodes. A null code returns false.
     */
    public static boolean isLanguageSupported( String sLangCode ) {
        for (int i = 0; i < languageCodes.length; i++) {
            if (languageCodes[i].equals(sLangCode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For example, pt_BR is index 21 and selects the pt_BR locale. pt alone matches nothing and
     * switches to Locale.US. Either way, the static locale changes for every instance.
     */
    public static void setLanguage( String sLangCode ) {
        for (int i = 0; i < languageCodes.length; i++) {
            if (languageCodes[i].equals(sLangCode)) {
                setLocale(supportLocales[i]);
                return;
            }
        }

        // language code was not found, set locales to US English
        setLocale(localeUs);
    }

    /**
     * Compares with Locale.equals, so language, country and variant must all match. The starting
     * Locale.ENGLISH has no country and differs from Locale.US. The first call made before any
     * setLanguage therefore finds nothing, switches the shared locale to US and returns en. Later
     * calls find index 6 and also return en.
     */
    public static String getLanguage()
    {
    	for( int i = 0; i < supportLocales.length; i++ )
    		if( supportLocales[ i ].equals( currentLocale ) )
    			return languageCodes[ i ];
    	
    	// locales was not found set to English ...
    	setLocale( localeUs );
    	return "en";
    }
    
    /**
     * Compares the charset names exactly and case-sensitively: iso-8859-1 is found but ISO-8859-1
     * is not. utf-8 is found only when utf8Mode put it in place of one of the Asian charsets.
     */
    public static boolean isNativeCharSetSupported( String charSet ) {
        for (int i = 0; i < nativeCharSets.length; i++) {
            if (nativeCharSets[i].equals(charSet)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the charset at the code's index. For example, ja gives iso-2022-jp, or utf-8 when
     * utf8Mode was set at class initialisation. Any unmatched code also gives utf-8.
     */
    public static String getNativeCharSet( String sLangCode ) {
        for (int i = 0; i < languageCodes.length; i++) {
            if (languageCodes[i].equals(sLangCode)) {
                if (debugEnabled) {
                    System.out.println("[Resource.getNativeCharSet] Native charset for '" + sLangCode + "' is '" + nativeCharSets[i] + "'");
                }
                return nativeCharSets[i];
            }
        }
        if (debugEnabled) {
            System.out.println("[Resource.getNativeCharSet] Native charset for '" + sLangCode + "' is '" + "utf-8" + "' (no supported languages matched)");
        }
        return "utf-8";
    }

	/**
	 * Returns an empty table, so a bundle loaded as this class itself holds no keys and every
	 * getString on it throws MissingResourceException.
	 */
	public Object[][] getContents() {
		// Subclasses supply the actual contents.
		return new Object[ 0 ][];
	}

	/**
	 * Looks up the key in the bundle family named by resolveBundleName for the shared current
	 * locale. ResourceBundle.getBundle applies its usual fallback through less specific locales
	 * and then the default locale. A missing bundle or key is caught here and the key itself is
	 * returned, so callers see the key text instead of an exception.
	 */
	public String getMessage( String sMsgName ) {
		String sResName = resolveBundleName();
		if ( debugEnabled ) {
			System.out.println( "[Resource.getMessage] sResName=" + sResName + " Locale=" + currentLocale.toString() + " sMsgName=" + sMsgName );
		}
        try {
            ResourceBundle resourceBundle = null;

			resourceBundle = ResourceBundle.getBundle( sResName, currentLocale );

			if ( resourceBundle == null ) {
				String msg = "[Resource.getMessage] Resourse '" + sResName + " ' for "
					+ currentLocale.toString() + " not found.";
				if ( debugEnabled ) {
					System.out.println( msg );
				}
				return msg;
			}

			String sMsg = resourceBundle.getString( sMsgName );

			if ( debugEnabled ) System.out.println( "[Resource.getMessage] return " + sMsg );

			return sMsg;
		}
		catch ( MissingResourceException mre ) {
			if ( debugEnabled ) {
				System.out.println( "[Resource.getMessage][MissingResourceException] Error=" + mre.getMessage() );
			}
			return sMsgName;
		}
	}

	/**
	 * Does the same lookup as the one-argument form, then MessageFormat.format fills the {0}, {1}
	 * and later placeholders from args. For example, the pattern Copied {0} files with args {3}
	 * gives Copied 3 files. A missing key returns the raw key with nothing substituted. A
	 * malformed pattern's IllegalArgumentException is not caught here.
	 */
	public String getMessage( String sMsgName, Object[] args ) {
		String sResName = resolveBundleName();
		if ( debugEnabled ) {
			System.out.println( "[Resource.getMessage] sResName=" + sResName + " Locale=" + currentLocale.toString() + " sMsgName=" + sMsgName );
		}
        try {
            ResourceBundle resourceBundle = null;

			resourceBundle = ResourceBundle.getBundle( sResName, currentLocale );

			if ( resourceBundle == null ) {
				String msg = "[Resource.getMessage] Resourse '" + sResName + " ' for "
					+ currentLocale.toString() + " not found.";
				if ( debugEnabled ) {
					System.out.println( msg );
				}
				return msg;
			}

			String sMsg = resourceBundle.getString( sMsgName );
			// MessageFormat treats an apostrophe as the start of quoted text, so a literal
			// apostrophe in the stored message has to be written twice.
			sMsg = MessageFormat.format( sMsg, args );

			if ( debugEnabled )
				System.out.println( "[Resource.getMessage] return " + sMsg );

			return sMsg;
		}
		catch ( MissingResourceException mre ) {
			if ( debugEnabled ) {
				System.out.println( "[Resource.getMessage][MissingResourceException] Error=" + mre.getMessage() );
			}
			return sMsgName;
		}
	}

	/**
	 * This overload and the two- to ten-argument forms below only pack their arguments into an
	 * array in order, arg1 becoming {0}, and delegate to the array form.
	 */
	public String getMessage( String sMsgName, Object arg1 ) {
		Object[] args = { arg1 };
		return getMessage( sMsgName, args );
	}

    public String getMessage( String sMsgName, Object arg1, Object arg2 ) {
        Object[] args = { arg1, arg2 };
        return getMessage( sMsgName, args );
    }

    public String getMessage( String sMsgName, Object arg1, Object arg2, Object arg3 ) {
        Object[] args = { arg1, arg2, arg3 };
        return getMessage( sMsgName, args );
    }

    public String getMessage( String sMsgName, Object arg1, Object arg2, Object arg3, Object arg4 ) {
        Object[] args = { arg1, arg2, arg3, arg4 };
        return getMessage( sMsgName, args );
    }

    public String getMessage( String sMsgName, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5 ) {
        Object[] args = { arg1, arg2, arg3, arg4, arg5 };
        return getMessage( sMsgName, args );
    }

    public String getMessage( String sMsgName, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6 ) {
        Object[] args = { arg1, arg2, arg3, arg4, arg5, arg6 };
        return getMessage( sMsgName, args );
    }

    public String getMessage( String sMsgName, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7 ) {
        Object[] args = { arg1, arg2, arg3, arg4, arg5, arg6, arg7 };
        return getMessage( sMsgName, args );
    }

    public String getMessage( String sMsgName, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8 ) {
        Object[] args = { arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8 };
        return getMessage( sMsgName, args );
    }

    public String getMessage( String sMsgName, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9 ) {
        Object[] args = { arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9 };
        return getMessage( sMsgName, args );
    }

    public String getMessage( String sMsgName, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9, Object arg10 ) {
        Object[] args = { arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10 };
        return getMessage( sMsgName, args );
    }

	/**
	 * One counter shared by all instances and subclasses.
	 */
	private static int sequence = 0;

	/**
	 * Synchronized on the class, so concurrent callers each get a distinct value: 0, 1, 2 and so
	 * on. After Integer.MAX_VALUE the int wraps to negative numbers.
	 */
	protected static synchronized String nextSeq() {
		return Integer.toString( sequence++ );
	}

    
    /**
     * Stores the locale as given, with no null check and no support check. Every later getMessage
     * and getLanguage in any instance reads it.
     */
    protected static void setLocale( Locale locale ) {
        if ( debugEnabled ) {
            System.out.println("[Resource.setLocale] Setting locale to '" + locale.toString() + "'");
        }
        currentLocale = locale;
    }

    /**
     * A non-null resourceName wins. Otherwise the fully qualified runtime class name is the bundle
     * base name, so a subclass and its locale-suffixed variants serve as the bundles.
     */
    private final String resolveBundleName() {
		if ( resourceName != null )
			return resourceName;
		else
			return getClass().getName();
    }

    /**
     * Allows the subclass to specify the resource name.
     */
    public void setResourceName( String name ) {
        // Takes effect on the next getMessage. Passing null restores the class-name default.
        resourceName = name;
    }
	/**
	 * A testcase, iterate through all available locales.
	 *
	 * @param	args
	 */
	public static void main( String[] args ) {
		// Prints every locale that DateFormat supports in this JRE. Then, for each supported
		// locale, it prints the toString form and the display name in the JVM's default display
		// language.
		Locale[] localeList = DateFormat.getAvailableLocales();

		System.out.println( "======System available locales:======== " );

		for( int i = 0; i < localeList.length; i++ ) {
			System.out.println( localeList[ i ].toString() + "\t" + localeList[ i ].getDisplayName() );
		}

		for( int i = 0; i < supportLocales.length; i++ ) {
			System.out.println( supportLocales[ i ] );
			System.out.println( supportLocales[ i ].getDisplayName() );
		}
	}

}
