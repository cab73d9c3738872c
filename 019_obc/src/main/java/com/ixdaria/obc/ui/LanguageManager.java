/*
 * Builds the list of selectable languages once, from the backup context's access rights and the
 * session language, and caches it as both a list and an array. setLanguage maps the requested code
 * onto a listed one and hands it to Messages. It then rewrites the Swing option-pane and
 * file-chooser labels from the new bundle and announces the change through EventCenter. Both
 * caches live in static fields, so the first call to getLanguages or setLanguage fixes the list,
 * its order and its labels for the rest of the run.
 */
package com.ixdaria.obc.ui;

import com.ixdaria.obc.OptionItem;
import com.ixdaria.obc.SessionSettings;
import com.ixdaria.obc.core.AccessRight;
import com.ixdaria.obc.core.BackupContext;

import java.util.ArrayList;

import javax.swing.UIManager;

/**
 * Manages language selection, display, and localization settings, including:
 * - Building language list based on the access rights and the session language
 * - Setting application language
 * - Getting current language
 * - Managing UIManager defaults
 */
public class LanguageManager
{
  /**
   * Cached result of buildLanguageList; nothing in this class resets it, so later changes to the
   * access rights or the session language are not reflected.
   */
  protected static ArrayList languageList = null;
  /**
   * Array copy of languageList, made and cached separately by getLanguages; it keeps the list's
   * order.
   */
  protected static OptionItem[] languageArray = null;

  /**
   * Build language list.
   * <p>
   * A language is listed unless the access rights hide it;
   * the language of the current session is always listed.
   *
   * @return ArrayList containing the list of OptionItem objects
   */
  private static ArrayList buildLanguageList()
  {
    // Cached after the first call.
    if (languageList != null)
    {
      return languageList;
    }

    // The list is cached before it is filled, so whatever this first call adds, even nothing, is
    // what every later call returns.
    languageList = new ArrayList();

    // Language of the current session is always listed
    String s = "";
    // With no session the code stays empty, which matches no language code, so only languages the
    // access rights leave visible are listed.
    SessionSettings profile = SessionHolder.getSession();
    if (profile != null)
    {
      s = profile.getLanguage();
    }

    // Other languages are listed unless hidden by the access rights.
    BackupContext pInfo = AppContext.getBackupContext();
    AccessRight accessRight = pInfo.getAccessRight();
    // Without an access-rights object no language is added, and the empty list is what gets
    // cached.
    if (accessRight != null)
    {
      // Each line adds a language when its hidden flag is off or when it is the session language,
      // so the session language survives hiding; for example, session "de" with German hidden
      // still lists "de". Labels are read from each name table at LanguageNames.currentIndex as it
      // is now and, because the list is cached, are not read again later. The order of these lines
      // is the list order and decides which entry is first, the fallback that setLanguage uses.
      if (!accessRight.isEnglishHidden() || "en".equals(s)) languageList.add(new OptionItem("en", LanguageNames.ENGLISH[LanguageNames.currentIndex]));
      if (!accessRight.isArabicHidden() || "ar".equals(s)) languageList.add(new OptionItem("ar", LanguageNames.ARABIC[LanguageNames.currentIndex]));
      if (!accessRight.isBulgarianHidden() || "bg".equals(s)) languageList.add(new OptionItem("bg", LanguageNames.BULGARIAN[LanguageNames.currentIndex]));
      if (!accessRight.isCatalanHidden() || "ca".equals(s)) languageList.add(new OptionItem("ca", LanguageNames.CATALAN[LanguageNames.currentIndex]));
      if (!accessRight.isCzechHidden() || "cs".equals(s)) languageList.add(new OptionItem("cs", LanguageNames.CZECH[LanguageNames.currentIndex]));
      if (!accessRight.isDanishHidden() || "da".equals(s)) languageList.add(new OptionItem("da", LanguageNames.DANISH[LanguageNames.currentIndex]));
      if (!accessRight.isGermanHidden() || "de".equals(s)) languageList.add(new OptionItem("de", LanguageNames.GERMAN[LanguageNames.currentIndex]));
      if (!accessRight.isGreekHidden() || "el".equals(s)) languageList.add(new OptionItem("el", LanguageNames.GREEK[LanguageNames.currentIndex]));
      if (!accessRight.isSpanishHidden() || "es".equals(s)) languageList.add(new OptionItem("es", LanguageNames.SPANISH[LanguageNames.currentIndex]));
      if (!accessRight.isBasqueHidden() || "eu".equals(s)) languageList.add(new OptionItem("eu", LanguageNames.BASQUE[LanguageNames.currentIndex]));
      if (!accessRight.isFinnishHidden() || "fi".equals(s)) languageList.add(new OptionItem("fi", LanguageNames.FINNISH[LanguageNames.currentIndex]));
      if (!accessRight.isFrenchHidden() || "fr".equals(s)) languageList.add(new OptionItem("fr", LanguageNames.FRENCH[LanguageNames.currentIndex]));
      if (!accessRight.isHebrewHidden() || "iw".equals(s)) languageList.add(new OptionItem("iw", LanguageNames.HEBREW[LanguageNames.currentIndex]));
      if (!accessRight.isHindiHidden() || "hi".equals(s)) languageList.add(new OptionItem("hi", LanguageNames.HINDI[LanguageNames.currentIndex]));
      if (!accessRight.isHungarianHidden() || "hu".equals(s)) languageList.add(new OptionItem("hu", LanguageNames.HUNGARIAN[LanguageNames.currentIndex]));
      if (!accessRight.isIndonesianHidden() || "id".equals(s)) languageList.add(new OptionItem("id", LanguageNames.INDONESIAN[LanguageNames.currentIndex]));
      if (!accessRight.isIcelandicHidden() || "is".equals(s)) languageList.add(new OptionItem("is", LanguageNames.ICELANDIC[LanguageNames.currentIndex]));
      if (!accessRight.isItalianHidden() || "it".equals(s)) languageList.add(new OptionItem("it", LanguageNames.ITALIAN[LanguageNames.currentIndex]));
      // Second source for "iw", with the HEBREW_IW label: it needs Hebrew hidden and a session
      // language other than "iw", which is exactly when the Hebrew line above adds nothing, so
      // "iw" is listed at most once. For example, with Hebrew hidden, HebrewIw not hidden and
      // session "en", only this line adds "iw".
      if (!accessRight.isHebrewIwHidden() && accessRight.isHebrewHidden() && !"iw".equals(s)) languageList.add(new OptionItem("iw", LanguageNames.HEBREW_IW[LanguageNames.currentIndex]));
      if (!accessRight.isJapaneseHidden() || "ja".equals(s)) languageList.add(new OptionItem("ja", LanguageNames.JAPANESE[LanguageNames.currentIndex]));
      if (!accessRight.isKoreanHidden() || "ko".equals(s)) languageList.add(new OptionItem("ko", LanguageNames.KOREAN[LanguageNames.currentIndex]));
      if (!accessRight.isLithuanianHidden() || "lt".equals(s)) languageList.add(new OptionItem("lt", LanguageNames.LITHUANIAN[LanguageNames.currentIndex]));
      if (!accessRight.isMalayHidden() || "ms".equals(s)) languageList.add(new OptionItem("ms", LanguageNames.MALAY[LanguageNames.currentIndex]));
      if (!accessRight.isDutchHidden() || "nl".equals(s)) languageList.add(new OptionItem("nl", LanguageNames.DUTCH[LanguageNames.currentIndex]));
      if (!accessRight.isNorwegianHidden() || "no".equals(s)) languageList.add(new OptionItem("no", LanguageNames.NORWEGIAN[LanguageNames.currentIndex]));
      if (!accessRight.isPolishHidden() || "pl".equals(s)) languageList.add(new OptionItem("pl", LanguageNames.POLISH[LanguageNames.currentIndex]));
      if (!accessRight.isPortugueseBrHidden() || "pt_BR".equals(s)) languageList.add(new OptionItem("pt_BR", LanguageNames.PORTUGUESE_BR[LanguageNames.currentIndex]));
      if (!accessRight.isPortuguesePtHidden() || "pt_PT".equals(s)) languageList.add(new OptionItem("pt_PT", LanguageNames.PORTUGUESE_PT[LanguageNames.currentIndex]));
      if (!accessRight.isRomanianHidden() || "ro".equals(s)) languageList.add(new OptionItem("ro", LanguageNames.ROMANIAN[LanguageNames.currentIndex]));
      if (!accessRight.isRussianHidden() || "ru".equals(s)) languageList.add(new OptionItem("ru", LanguageNames.RUSSIAN[LanguageNames.currentIndex]));
      if (!accessRight.isSlovenianHidden() || "sl".equals(s)) languageList.add(new OptionItem("sl", LanguageNames.SLOVENIAN[LanguageNames.currentIndex]));
      if (!accessRight.isSwedishHidden() || "sv".equals(s)) languageList.add(new OptionItem("sv", LanguageNames.SWEDISH[LanguageNames.currentIndex]));
      if (!accessRight.isThaiHidden() || "th".equals(s)) languageList.add(new OptionItem("th", LanguageNames.THAI[LanguageNames.currentIndex]));
      // "th" and "th_th" are separate codes with separate hidden flags, so both can be listed
      // together.
      if (!accessRight.isThaiThHidden() || "th_th".equals(s)) languageList.add(new OptionItem("th_th", LanguageNames.THAI_TH[LanguageNames.currentIndex]));
      if (!accessRight.isTurkishHidden() || "tr".equals(s)) languageList.add(new OptionItem("tr", LanguageNames.TURKISH[LanguageNames.currentIndex]));
      if (!accessRight.isUkrainianHidden() || "uk".equals(s)) languageList.add(new OptionItem("uk", LanguageNames.UKRAINIAN[LanguageNames.currentIndex]));
      if (!accessRight.isVietnameseHidden() || "vi".equals(s)) languageList.add(new OptionItem("vi", LanguageNames.VIETNAMESE[LanguageNames.currentIndex]));
      if (!accessRight.isChineseSimplifiedHidden() || "zh_CN".equals(s)) languageList.add(new OptionItem("zh_CN", LanguageNames.CHINESE_SIMPLIFIED[LanguageNames.currentIndex]));
      if (!accessRight.isChineseTraditionalHidden() || "zh_TW".equals(s)) languageList.add(new OptionItem("zh_TW", LanguageNames.CHINESE_TRADITIONAL[LanguageNames.currentIndex]));
    }

    return languageList;
  }

  /**
   * Get languages as OptionItem[] object array.
   *
   * @return OptionItem[] object array
   */
  public static OptionItem[] getLanguages()
  {
    // Cached after the first call.
    if (languageArray != null)
    {
      return languageArray;
    }

    // Going through buildLanguageList reuses its cached list, so the array and the list hold the
    // same entries.
    ArrayList list = buildLanguageList();
    int len = 0;
    if (list != null)
    {
      len = list.size();
    }
    // An empty list caches a zero-length array, which setLanguage treats as nothing to map
    // against.
    languageArray = new OptionItem[len];
    for (int i = 0; i < len; i++)
    {
      Object obj = list.get(i);
      // Every entry the builder adds is an OptionItem; this check only guards the cast.
      if (obj instanceof OptionItem)
      {
        languageArray[i] = (OptionItem) obj;
      }
    }
    return languageArray;
  }

  /**
   * Get current language.
   *
   * @return language code for the current language
   */
  public static String getCurrentLanguage()
  {
    // Reads the live language from Messages, not from the cached list, so it reflects the last
    // language set.
    return Messages.getLanguage();
  }

  /**
   * Tell the application to use the specified language.
   * <p>
   * An unknown language code falls back to the first listed language.
   *
   * @param s language code
   */
  public static void setLanguage(String s)
  {
    // A null code, or the language already in use, returns at once: no labels are rewritten and no
    // event fires. The comparison uses the raw code before mapping, so with current "en" a request
    // for "xx" still goes ahead and maps to the first listed language, which may be "en" again.
    if (s != null && !s.equals(Messages.getLanguage()))
    {
      OptionItem[] languages = getLanguages();
      if (languages != null && languages.length > 0)
      {
        // An unlisted code gives -1 and falls back to index 0; for example, with English hidden
        // and not the session language, the first entry is "ar", so an unknown code selects
        // Arabic.
        int idx = OptionItem.indexOf(languages, s);
        if (idx == -1) idx = 0;
        // Using the listed key normalizes the code; when the list is empty, the code is passed on
        // unchanged.
        s = languages[idx].getKey();
      }
      // The language has to be set before the labels below are read, because they come from
      // Messages.bundle and must be in the new language.
      Messages.setLanguage(s);

      // Localize the Swing option pane and file chooser labels.
      Object[] objs = {"OptionPane.yesButtonText", Messages.bundle.getMessage("YES"), "OptionPane.noButtonText", Messages.bundle.getMessage("NO"), "OptionPane.okButtonText", Messages.bundle.getMessage("OK"),
        "OptionPane.cancelButtonText", Messages.bundle.getMessage("CANCEL"), "FileChooser.lookInLabelText", new StringBuffer().append(Messages.bundle.getMessage("FC_LABEL_LOOKIN")).append(" :").toString(),
        "FileChooser.fileNameLabelText", new StringBuffer().append(Messages.bundle.getMessage("FC_LABEL_FILENAME")).append(" :").toString(), "FileChooser.filesOfTypeLabelText",
        new StringBuffer().append(Messages.bundle.getMessage("FC_LABEL_FILESOFTYPE")).append(" :").toString(), "FileChooser.cancelButtonText", Messages.bundle.getMessage("CANCEL")};
      // putDefaults reads the array as alternating key and value entries; the three file-chooser
      // field labels get " :" appended to the bundle text.
      UIManager.getDefaults().putDefaults(objs);

      // Notify listeners of the language change
      EventCenter.event.fireLanguageChanged();
    }
  }
}
