/*
 * Builds the list of languages a user may pick, caches it as a list and as an array, and switches
 * the active language. loadLanguageList asks the ProfileConfig which languages are hidden but
 * keeps the language of the current connection, so the language in use stays selectable.
 * getLanguageArray copies that list into an array, and setLanguage checks a requested code against
 * it before handing it to Messages, refreshing Swing's standard dialog texts and firing a
 * language-changed event.
 */
package com.ixdaria.obc.ui;

import com.ixdaria.backup.BackupSetConnection;
import com.ixdaria.backup.BackupSetVersion;

import java.util.ArrayList;

import javax.swing.UIManager;

public class LanguageManager
{
	/**
	 * Filled on the first loadLanguageList call and reused after that; hidden flags changed later
	 * are not picked up.
	 */
	protected static ArrayList languages = null;

	/**
	 * Array copy of languages, built once by getLanguageArray, in the order loadLanguageList added
	 * the entries.
	 */
	protected static BackupSetVersion[] languageArray = null;

	private static ArrayList loadLanguageList()
	{
		if (languages != null)
			return languages;

		languages = new ArrayList();

		// Stays empty when there is no connection, so then only the hidden flags decide what is
		// listed.
		String currentLang = "";

		BackupSetConnection bsConnection = ConnectionManager
				.getConnection();
		if (bsConnection != null)
		{
			currentLang = bsConnection.getLanguage();
		}

		com.ixdaria.obc.core.ProfileConfig c = AppContextHolder
				.getContext().getProfileConfig();
		
		// With no profile config the list stays empty, so getLanguageArray returns a zero-length
		// array and setLanguage skips its check.
		if( c != null)
		{
			// Each entry follows one rule: listed unless hidden, but the connection's current
			// language is listed even when hidden. For example, with Arabic hidden and current
			// language "ar", the Arabic entry is still added.
			if(c.isEnglishHidden()==false || "en".equals(currentLang))
				languages.add(new BackupSetVersion("en", "English"));
			
			if(c.isArabicHidden()==false || "ar".equals(currentLang))
				languages.add(new BackupSetVersion("ar", "العربية"));

			if(c.isBulgarianHidden()==false || "bg".equals(currentLang))
				languages.add(new BackupSetVersion("bg", "български"));
			
			if(c.isCatalanHidden()==false || "ca".equals(currentLang))
				languages.add(new BackupSetVersion("ca", "Català"));
			
			if(c.isCzechHidden()==false || "cs".equals(currentLang))
				languages.add(new BackupSetVersion("cs", "Česky"));

			if(c.isDanishHidden()==false || "da".equals(currentLang))
				languages.add(new BackupSetVersion("da", "Dansk"));

			// German localized version
			if(c.isGermanHidden()==false || "de".equals(currentLang))
				languages.add(new BackupSetVersion("de", "Deutsch"));

			if(c.isGreekHidden()==false || "el".equals(currentLang))
				languages.add(new BackupSetVersion("el", "Ελληνικά"));

			if(c.isSpanishHidden()==false || "es".equals(currentLang))
				languages.add(new BackupSetVersion("es", "Español"));
			
			if(c.isBasqueHidden()==false || "eu".equals(currentLang))
				languages.add(new BackupSetVersion("eu", "Basque"));

			if(c.isFinnishHidden()==false || "fi".equals(currentLang))
				languages.add(new BackupSetVersion("fi", "Suomi"));

			// French localized version
			if(c.isFrenchHidden()==false || "fr".equals(currentLang))
				languages.add(new BackupSetVersion("fr", "Français"));
			
			if(c.isHebrewHidden()==false || "iw".equals(currentLang))
				languages.add(new BackupSetVersion("iw", "עברית"));			
			
			if(c.isHindiHidden()==false || "hi".equals(currentLang))
				languages.add(new BackupSetVersion("hi", "हिन्दी"));	

			if(c.isHungarianHidden()==false || "hu".equals(currentLang))
				languages.add(new BackupSetVersion("hu", "Magyar"));					

			// Indonesian localized version
			if(c.isIndonesianHidden()==false || "id".equals(currentLang))
				languages.add(new BackupSetVersion("id", "Indonesia"));				

			if(c.isIcelandicHidden()==false || "is".equals(currentLang))
				languages.add(new BackupSetVersion("is", "íslenska"));						

			// Italian localized version
			if(c.isItalianHidden()==false || "it".equals(currentLang))
				languages.add(new BackupSetVersion("it", "Italiano"));							

			// Second route to the "iw" entry: it applies only when the earlier Hebrew check added
			// nothing (Hebrew hidden and not the current language), so "iw" is never added twice.
			if(c.isHebrewIwHidden()==false && c.isHebrewHidden() && !"iw".equals(currentLang))
				languages.add(new BackupSetVersion("iw", "עברית"));	
			
			if(c.isJapaneseHidden()==false || "ja".equals(currentLang))
				languages.add(new BackupSetVersion("ja", "日本語"));								
			// Korean localized version
			if(c.isKoreanHidden()==false || "ko".equals(currentLang))
				languages.add(new BackupSetVersion("ko", "한국어"));								

			if(c.isLithuanianHidden()==false || "lt".equals(currentLang))
				languages.add(new BackupSetVersion("lt", "Lietuvių"));										

			// Malay localized version
			if(c.isMalayHidden()==false || "ms".equals(currentLang))
				languages.add(new BackupSetVersion("ms", "Bahasa Melayu"));										
			if(c.isDutchHidden()==false || "nl".equals(currentLang))
				languages.add(new BackupSetVersion("nl", "Nederlands"));												

			if(c.isNorwegianHidden()==false || "no".equals(currentLang))
				languages.add(new BackupSetVersion("no", "Norsk"));																
			if(c.isPolishHidden()==false || "pl".equals(currentLang))
				languages.add(new BackupSetVersion("pl", "Polski"));															
			// Portuguese (Brasil) localized version
			if(c.isPortugueseBrazilHidden()==false || "pt_BR".equals(currentLang))
				languages.add(new BackupSetVersion("pt_BR", "Português (Brasil)"));															

			// Portuguese (Portugal) localized version	
			if(c.isPortuguesePortugalHidden()==false || "pt_PT".equals(currentLang))
				languages.add(new BackupSetVersion("pt_PT", "Português (Portugal)"));															
			if(c.isRomanianHidden()==false || "ro".equals(currentLang))
				languages.add(new BackupSetVersion("ro", "Română"));

			if(c.isRussianHidden()==false || "ru".equals(currentLang))
				languages.add(new BackupSetVersion("ru", "на русском"));

			// Slovenian localized version
			if(c.isSlovenianHidden()==false || "sl".equals(currentLang))
				languages.add(new BackupSetVersion("sl", "Slovenščina"));
			
			if(c.isSwedishHidden()==false || "sv".equals(currentLang))
				languages.add(new BackupSetVersion("sv", "Svenska"));

			// Thai localized version
			if(c.isThaiHidden()==false || "th".equals(currentLang))
				languages.add(new BackupSetVersion("th", "Thai"));
			// "th" and "th_th" are separate codes with separate hidden flags, so both entries can
			// appear together.
			if(c.isThaiNativeHidden()==false || "th_th".equals(currentLang))
				languages.add(new BackupSetVersion("th_th", "ภาษาไทย"));
			if(c.isTurkishHidden()==false || "tr".equals(currentLang))
				languages.add(new BackupSetVersion("tr", "Türkçe"));

			// Ukraine
			if(c.isUkrainianHidden()==false || "uk".equals(currentLang))
				languages.add(new BackupSetVersion("uk", "Українська мова"));

			// Vietnam
			if(c.isVietnameseHidden()==false || "vi".equals(currentLang))
				languages.add(new BackupSetVersion("vi", "Việt"));		
			if(c.isSimplifiedChineseHidden()==false || "zh_CN".equals(currentLang))
				languages.add(new BackupSetVersion("zh_CN", "简体中文"));	
			if(c.isTraditionalChineseHidden()==false || "zh_TW".equals(currentLang))
				languages.add(new BackupSetVersion("zh_TW", "繁體中文"));				
		}
		
		return languages;
	}

	/**
	 * Description:
	 * Return an array of all supported languages.
	 */
	public static BackupSetVersion[] getLanguageArray()
	{
		// Every call after the first returns the cached array, even a zero-length one.
		if (languageArray != null)
			return languageArray;

		ArrayList list = loadLanguageList();

		int length = 0;

		if (list != null)
			length = list.size();

		languageArray = new BackupSetVersion[length];

		// An element that is not a BackupSetVersion would leave a null slot; loadLanguageList only
		// adds BackupSetVersion objects.
		for (int i = 0; i < length; i++)
		{
			Object obj = list.get(i);
			if (obj instanceof BackupSetVersion)
				languageArray[i] = (BackupSetVersion) obj;
		}

		return languageArray;
	}

	public static String getLanguage()
	{
		return Messages.getLanguage();
	}

	public static void setLanguage(String language)
	{
		// Null or the already active language returns at once, so no event fires and the Swing
		// defaults are left alone.
		if (language == null || language.equals(Messages.getLanguage()))
			return;

		// Making sure user only choose supported language.
		BackupSetVersion[] array = getLanguageArray();

		// With an empty list the requested code is passed on without a check.
		if (array != null && array.length > 0)
		{
			int index = BackupSetVersion.indexOf(array, language);

			// An unknown code falls back to the first listed language, which is English unless
			// English is hidden and not current; for example "xx" becomes array[0].getCode().
			if (index == -1)
				index = 0;

			language = array[index].getCode();
		}

		// Must run before the message lookups below so the Swing texts come in the new language.
		Messages.setLanguage(language);

		// Alternating key and value pairs as putDefaults expects; the file chooser labels get a
		// trailing " :".
		Object[] defaults = { "OptionPane.yesButtonText",
				Messages.messages.getMessage("YES"), "OptionPane.noButtonText",
				Messages.messages.getMessage("NO"), "OptionPane.okButtonText",
				Messages.messages.getMessage("OK"), "OptionPane.cancelButtonText",
				Messages.messages.getMessage("CANCEL"),
				"FileChooser.lookInLabelText",
				Messages.messages.getMessage("FC_LABEL_LOOKIN") + " :",
				"FileChooser.fileNameLabelText",
				Messages.messages.getMessage("FC_LABEL_FILENAME") + " :",
				"FileChooser.filesOfTypeLabelText",
				Messages.messages.getMessage("FC_LABEL_FILESOFTYPE") + " :",
				"FileChooser.cancelButtonText",
				Messages.messages.getMessage("CANCEL") };
		
		UIManager.getDefaults().putDefaults(defaults);

		// Fired last, once Messages and the Swing defaults both hold the new language, so
		// listeners rebuilding their text read the new values.
		UiEvents.event.fireLanguageChanged();
	}
}
