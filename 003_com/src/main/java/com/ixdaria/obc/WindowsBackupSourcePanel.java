/*
 * Windows file-selection panel with five shortcut groups (desktop, documents, favorites, Outlook
 * and a mail store) and an Advanced button. On construction it lays out the components and reads
 * each group's folders from registry values through the shared WindowsUtil, or from user.home for
 * Outlook. It converts those values to file paths, hands them to the groups, and disables groups
 * that end up with no usable path. setBackupSet points every group at the same set, and all group
 * clicks go to one ValueListener. clearSelectionExcept and refreshSelection make the groups update
 * their state, for example after the advanced dialog has been shown.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.util.WinRegistryList;
import com.ixdaria.afc.util.WinRegistryList.WinRegistryNode;
import com.ixdaria.afc.util.WinRegistryList.WinRegistryStringNode;
import com.ixdaria.afc.util.WindowsUtil;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.io.File;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

public class WindowsBackupSourcePanel
    extends BackupSourcePanel
{
  /**
   * Icons are loaded once, when the class loads, from classpath resources. The Vista-only icons
   * replace the desktop and mail icons on those systems.
   */
  protected final static Icon desktopIcon = new ImageIcon(WindowsBackupSourcePanel.class.getResource("/images/fGroupDesktop.gif"));

  protected final static Icon favoritesIcon = new ImageIcon(WindowsBackupSourcePanel.class.getResource("/images/fGroupFavorites.gif"));

  protected final static Icon myDocumentsIcon = new ImageIcon(WindowsBackupSourcePanel.class.getResource("/images/fGroupMyDoc.gif"));

  protected final static Icon outlookIcon = new ImageIcon(WindowsBackupSourcePanel.class.getResource("/images/fGroupOutlook.gif"));

  protected final static Icon outlookExpressIcon = new ImageIcon(WindowsBackupSourcePanel.class.getResource("/images/fGroupOutlookExpress.gif"));

  // Vista
  protected final static Icon desktopVistaIcon = new ImageIcon(WindowsBackupSourcePanel.class.getResource("/images/fGroupDesktop-Vista.gif"));

  // Vista
  protected final static Icon windowsMailIcon = new ImageIcon(WindowsBackupSourcePanel.class.getResource("/images/fGroupWindowsMail.gif"));

  protected final static Icon advancedIcon = new ImageIcon(WindowsBackupSourcePanel.class.getResource("/images/ico-b_rightarrow.png"));

  /**
   * setBorderTitle later sets this same line colour again.
   */
  HighlightBorder border = new HighlightBorder(ColorUtil.getColor("ADADAD"));

  BorderLayout borderLayout = new BorderLayout();

  JPanel topPanel = new JPanel();

  JPanel bottomPanel = new JPanel();

  /**
   * Right-aligned with 4-pixel gaps; layoutComponents sets the right alignment a second time.
   */
  FlowLayout flowLayout = new FlowLayout(FlowLayout.RIGHT, 4, 4);

  /**
   * Built with this panel passed in, so the button can reach its owner.
   */
  IconButton3 advancedButton = new MenuButton(this, UIRes.res.getMessage("ADVANCED"), advancedIcon);

  /**
   * Zero rows and one column lets any number of groups stack vertically in a single column of
   * equal-height rows.
   */
  GridLayout gridLayout = new GridLayout(0, 1);

  /**
   * Every group starts with a resource label. The load methods may replace its text or icon, give
   * it paths, or disable it.
   */
  ShortcutButtonPanel desktopGroup = new ShortcutButtonPanel(desktopIcon, UIRes.res.getMessage("DESKTOP"));

  ShortcutButtonPanel myDocumentsGroup = new ShortcutButtonPanel(myDocumentsIcon, UIRes.res.getMessage("MY_DOCUMENTS"));

  ShortcutButtonPanel favoritesGroup = new ShortcutButtonPanel(favoritesIcon, UIRes.res.getMessage("FAVORITES"));

  ShortcutButtonPanel outlookGroup = new ShortcutButtonPanel(outlookIcon, UIRes.res.getMessage("OUTLOOK"));

  ShortcutButtonPanel outlookExpressGroup = new ShortcutButtonPanel(outlookExpressIcon, UIRes.res.getMessage("OUTLOOK_EXPRESS"));

  /**
   * Leaves backupSet null and the groups without a source until setBackupSet is called.
   */
  protected WindowsBackupSourcePanel()
  {
    init();
  }

  /**
   * Paths are loaded and listeners attached before the set reaches the groups.
   */
  protected WindowsBackupSourcePanel(BackupSet bSet)
  {
    init();

    setBackupSet(bSet);
  }

  /**
   * If any step throws, the stack trace is printed and the later steps are skipped. So a failure
   * while loading paths leaves the border colour and the listeners unset.
   */
  private final void init()
  {
    try
    {
      layoutComponents();
      loadSourcePaths();
      setBorderTitle();
      addListeners();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private final void layoutComponents()
  {
    setLayout(borderLayout);
    bottomPanel.setLayout(flowLayout);
    flowLayout.setAlignment(FlowLayout.RIGHT);
    setBorder(border);
    setOpaque(false);
    bottomPanel.setOpaque(false);

    topPanel.setLayout(gridLayout);
    topPanel.setOpaque(false);
    // The order of the adds below fixes the top-to-bottom order of the groups.
    add(topPanel, BorderLayout.NORTH);
    topPanel.add(desktopGroup);
    topPanel.add(myDocumentsGroup);
    topPanel.add(favoritesGroup);
    topPanel.add(outlookGroup);
    topPanel.add(outlookExpressGroup);

    add(bottomPanel, BorderLayout.SOUTH);
    bottomPanel.add(advancedButton);
  }

  /**
   * Without a WindowsUtil, no group gets items or is disabled here, and every group keeps its
   * default label and icon.
   */
  private final void loadSourcePaths()
  {
    WindowsUtil winTools = DialogResources.getWindowsUtil();

    if (winTools == null)
    {
      return;
    }

    loadDesktopPaths(winTools);
    loadMyDocumentsPaths(winTools);
    loadFavoritesPaths(winTools);
    loadOutlookPaths(winTools);
    loadMailPaths(winTools);
  }

  /**
   * Stores the set in the base field, then passes the same set, including null, to all five
   * groups.
   */
  public final void setBackupSet(BackupSet bSet)
  {
    super.setBackupSet(bSet);

    desktopGroup.setSource(bSet);
    myDocumentsGroup.setSource(bSet);
    favoritesGroup.setSource(bSet);
    outlookGroup.setSource(bSet);
    outlookExpressGroup.setSource(bSet);
  }

  /**
   * The per-user desktop path is listed first and the all-users one second. Missing or empty
   * registry values are skipped.
   */
  private final void loadDesktopPaths(WindowsUtil winTools)
  {
    ArrayList pathlist = new ArrayList();

    if (SystemEnvironment.IS_WINDOWS_VISTA)
    {
      desktopGroup.setIcon(desktopVistaIcon); // Vista
    }

    // (1) User Desktop Registry
    String regKey = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\\Desktop";
    if (DialogResources.debugEnabled)
    {
      System.out.println(DateUtil.getTimestamp() + "[JBackupSourcePanel.moreInit] Registry(UsrDesktop)=\"" + regKey + "\"");
    }

    String usrDesk = winTools.getRegistryString(regKey);

    if (DialogResources.debugEnabled)
    {
      System.out.println(DateUtil.getTimestamp() + "[JBackupSourcePanel.moreInit] RegValue(UsrDesktop)=\"" + usrDesk + "\"");
    }

    if (usrDesk != null && !"".equals(usrDesk))
    {
      // Converts the raw registry string into a usable file path before it is listed.
      usrDesk = winTools.CovertEnvPathToFilePath(usrDesk);

      if (DialogResources.debugEnabled)
      {
        System.out.println(DateUtil.getTimestamp() + "[JBackupSourcePanel.moreInit] RegValue(UsrDesktop)-%Converted%=\"" + usrDesk + "\"");
      }

      pathlist.add(usrDesk);
    }

    // (2) All User Desktop Registry
    regKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\\Common Desktop";
    if (DialogResources.debugEnabled)
    {
      System.out.println(DateUtil.getTimestamp() + "[JBackupSourcePanel.moreInit] Registry(AllDesktop)=\"" + regKey + "\"");
    }

    String allDesk = winTools.getRegistryString(regKey);

    if (DialogResources.debugEnabled)
    {
      System.out.println(DateUtil.getTimestamp() + "[JBackupSourcePanel.moreInit] RegValue(AllDesktop)=\"" + allDesk + "\"");
    }

    if (allDesk != null && !"".equals(allDesk))
    {
      allDesk = winTools.CovertEnvPathToFilePath(allDesk);

      if (DialogResources.debugEnabled)
      {
        System.out.println(DateUtil.getTimestamp() + "[JBackupSourcePanel.moreInit] RegValue(AllDesktop)-%Converted%=\"" + allDesk + "\"");
      }

      pathlist.add(allDesk);
    }

    desktopGroup.setItems(pathlist);
    // The label is the last folder name of the all-users path, e.g. "...\Public\Desktop" gives
    // "Desktop". With no all-users value, the default label stays.
    String desktoptext = allDesk == null ? "" : new File(allDesk).getName();
    if (!"".equals(desktoptext))
    {
      desktopGroup.setText(desktoptext);
    }

    // With neither registry value found, the group has no items and is disabled.
    if (pathlist.size() <= 0)
    {
      desktopGroup.setEnabled(false);
    }
  }

  /**
   * Lists the single per-user documents path. The label comes from an MUICache lookup, with
   * fallbacks below.
   */
  private final void loadMyDocumentsPaths(WindowsUtil winTools)
  {
    ArrayList pathlist = new ArrayList();

    // (1) Registry
    String regKey = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\\Personal";
    if (DialogResources.debugEnabled)
    {
      System.out.println(DateUtil.getTimestamp() + "[JBackupSourcePanel.moreInit] Registry(MyDoc)=\"" + regKey + "\"");
    }

    // we have to de-normalize % path variables
    String myDoc = winTools.getRegistryString(regKey);

    if (DialogResources.debugEnabled)
    {
      System.out.println(DateUtil.getTimestamp() + "[JBackupSourcePanel.moreInit] RegValue(MyDoc)=\"" + myDoc + "\"");
    }

    if (myDoc != null && !"".equals(myDoc))
    {
      myDoc = winTools.CovertEnvPathToFilePath(myDoc);

      if (DialogResources.debugEnabled)
      {
        System.out.println(DateUtil.getTimestamp() + "[JBackupSourcePanel.moreInit] RegValue(MyDoc)-%Converted%=\"" + myDoc + "\"");
      }

      pathlist.add(myDoc);

      // On Vista the group shows the system icon that JFileChooser gives for the folder, but only
      // if the folder exists.
      if (SystemEnvironment.IS_WINDOWS_VISTA)
      { // Vista
        File mydoc = new File(myDoc);
        if (mydoc.exists())
        {
          myDocumentsGroup.setIcon(new JFileChooser().getIcon(mydoc));
        }
      }
    }

    // Items are set even when the list is empty. Unlike the other groups, this one is never
    // disabled here.
    myDocumentsGroup.setItems(pathlist);

    // (2) Registry for MUICache

    String mydoctext = "";
    String installerloc = winTools.getRegistryString("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Installer\\InstallerLocation");
    // A null installer location becomes "", which skips the MUICache lookup. A trailing backslash
    // is stripped so the value name below has a single separator, e.g. "X\" becomes "X".
    installerloc = installerloc == null ? "" : winTools.CovertEnvPathToFilePath(installerloc);
    if (installerloc.endsWith("\\"))
    {
      installerloc = installerloc.substring(0, installerloc.length() - 1);
    }

    if (!"".equals(installerloc))
    {
      regKey = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\ShellNoRoam\\MUICache";
      // The MUICache value name is "@", then the installer directory, then the fixed resource
      // suffix. The string stored under it becomes the label.
      String attr = "@" + installerloc + "\\shell32.dll,-9227";

      mydoctext = winTools.getRegistryString(regKey, attr);
    }

    if (mydoctext == null || "".equals(mydoctext))
    { // if nothing found, use the folder name
      // With no documents path, the label is the resource text. Otherwise it is the folder name,
      // which is "" when the registry value was empty.
      mydoctext = myDoc == null ? UIRes.res.getMessage("MY_DOCUMENTS") : new File(myDoc).getName();
    }

    myDocumentsGroup.setText(mydoctext);
  }

  /**
   * Same pattern as the desktop group: per-user path first, then all-users, with the label taken
   * from the all-users folder name. On Vista the per-user folder's system icon is also used.
   */
  private final void loadFavoritesPaths(WindowsUtil winTools)
  {
    ArrayList pathlist = new ArrayList();

    // (1) User Favorites Registry
    String regKey = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\\Favorites";
    if (DialogResources.debugEnabled)
    {
      System.out.println(DateUtil.getTimestamp() + "[JBackupSourcePanel.moreInit] Registry(UsrFavorites)=\"" + regKey + "\"");
    }

    String USRFAVOR = winTools.getRegistryString(regKey);

    if (DialogResources.debugEnabled)
    {
      System.out.println(DateUtil.getTimestamp() + "[JBackupSourcePanel.moreInit] RegValue(UsrFavorites)=\"" + USRFAVOR + "\"");
    }

    if (USRFAVOR != null && !"".equals(USRFAVOR))
    {
      USRFAVOR = winTools.CovertEnvPathToFilePath(USRFAVOR);

      if (DialogResources.debugEnabled)
      {
        System.out.println(DateUtil.getTimestamp() + "[JBackupSourcePanel.moreInit] RegValue(UsrFavorites)-%Converted%=\"" + USRFAVOR + "\"");
      }

      pathlist.add(USRFAVOR);

      if (SystemEnvironment.IS_WINDOWS_VISTA)
      { // Vista
        File USRFAVORf = new File(USRFAVOR);
        if (USRFAVORf.exists())
        {
          favoritesGroup.setIcon(new JFileChooser().getIcon(USRFAVORf));
        }
      }
    }

    // (2) All User Favorites Registry
    regKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\\Common Favorites";
    if (DialogResources.debugEnabled)
    {
      System.out.println(DateUtil.getTimestamp() + "[JBackupSourcePanel.moreInit] Registry(AllFavorites)=\"" + regKey + "\"");
    }

    String ALLFAVOR = winTools.getRegistryString(regKey);

    if (DialogResources.debugEnabled)
    {
      System.out.println(DateUtil.getTimestamp() + "[JBackupSourcePanel.moreInit] RegValue(AllFavorites)=\"" + ALLFAVOR + "\"");
    }

    if (ALLFAVOR != null && !"".equals(ALLFAVOR))
    {
      ALLFAVOR = winTools.CovertEnvPathToFilePath(ALLFAVOR);

      if (DialogResources.debugEnabled)
      {
        System.out.println(DateUtil.getTimestamp() + "[JBackupSourcePanel.moreInit] RegValue(AllFavorites)-%Converted%=\"" + ALLFAVOR + "\"");
      }

      pathlist.add(ALLFAVOR);
    }

    favoritesGroup.setItems(pathlist);
    String favoritetext = ALLFAVOR == null ? "" : new File(ALLFAVOR).getName();
    if (!"".equals(favoritetext))
    {
      favoritesGroup.setText(favoritetext);
    }

    if (pathlist.size() <= 0)
    {
      favoritesGroup.setEnabled(false);
    }
  }

  /**
   * Builds exactly one Outlook data path from the OS family, the Local AppData registry value or
   * user.home. The group is disabled when that path is not an existing directory.
   */
  private final void loadOutlookPaths(WindowsUtil winTools)
  {
    ArrayList pathlist = new ArrayList();

    String tempPath = null;

    String userhome = System.getProperty("user.home");

    if (DialogResources.debugEnabled)
    {
      System.out.println(DateUtil.getTimestamp() + "[JBackupSourcePanel.moreInit] SystemProperty(user.home)=\"" + userhome + "\"");
    }

    if (SystemEnvironment.IS_WINDOWS_9X)
    { // (1) Windows 95/98/ME
      // The drive comes from the first character of user.home, e.g. "C:\..." gives
      // "C:\WINDOWS\Application Data\Microsoft\Outlook".
      tempPath = userhome.substring(0, 1) + ":\\WINDOWS\\Application Data\\Microsoft\\Outlook";

      if (DialogResources.debugEnabled)
      {
        System.out.println(DateUtil.getTimestamp() + "[JBackupSourcePanel.moreInit] Path(Outlook 9xME)=\"" + tempPath + "\"");
      }
    }
    else
    { // (2) Other Windows versions
      String regKey1 = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\\Local AppData";
      if (DialogResources.debugEnabled)
      {
        System.out.println(DateUtil.getTimestamp() + "[JBackupSourcePanel.moreInit] Registry(Outlook Non-9xME)=\"" + regKey1 + "\"");
      }

      String localAppData = winTools.getRegistryString(regKey1);

      if (DialogResources.debugEnabled)
      {
        System.out.println(DateUtil.getTimestamp() + "[JBackupSourcePanel.moreInit] RegValue(Outlook Non-9xME)=\"" + localAppData + "\"");
      }

      if (localAppData != null && !"".equals(localAppData))
      {
        localAppData = winTools.CovertEnvPathToFilePath(localAppData);

        if (DialogResources.debugEnabled)
        {
          System.out.println(DateUtil.getTimestamp() + "[JBackupSourcePanel.moreInit] RegValue(Outlook Non-9xME)-%Converted%=\"" + localAppData + "\"");
        }

        // The trailing backslash is stripped before "\Microsoft\Outlook" is appended, so the
        // joined path has no doubled separator.
        if (localAppData.endsWith("\\"))
        {
          localAppData = localAppData.substring(0, localAppData.length() - 1);
        }
        tempPath = localAppData + "\\Microsoft\\Outlook";

        if (DialogResources.debugEnabled)
        {
          System.out.println(DateUtil.getTimestamp() + "[JBackupSourcePanel.moreInit] Path(Outlook Non-9xME)=\"" + tempPath + "\"");
        }
      }
      else
      {
        // Used only when the Local AppData value is missing or empty.
        if (userhome.endsWith("\\"))
        {
          userhome = userhome.substring(0, userhome.length() - 1);
        }
        // "C:\Documents and Settings\[login]\Local Settings\Application Data\Microsoft\Outlook"
        tempPath = userhome + "\\Local Settings\\Application Data\\Microsoft\\Outlook";

        if (DialogResources.debugEnabled)
        {
          System.out.println(DateUtil.getTimestamp() + "[JBackupSourcePanel.moreInit] Path(Outlook Non-9xME)=\"" + tempPath + "\"");
        }
      }
    }

    // The path is listed even when the folder does not exist, so a disabled group still holds it.
    pathlist.add(tempPath);
    outlookGroup.setItems(pathlist);

    if (!(new File(tempPath)).isDirectory())
    {
      outlookGroup.setEnabled(false);
    }
  }

  /**
   * Vista, 7, 2008 and 2008 R2 use Windows Mail, and every other version uses Outlook Express.
   * Both fill the same group.
   */
  private final void loadMailPaths(WindowsUtil winTools)
  {
    if (SystemEnvironment.IS_WINDOWS_VISTA
        || SystemEnvironment.IS_WINDOWS_7
        || SystemEnvironment.IS_WINDOWS_2008
        || SystemEnvironment.IS_WINDOWS_2008_R2)
    {
      loadWindowsMailPaths(winTools);
    }
    else
    {
      loadOutlookExpressPaths(winTools);
    }
  }

  /*
   * Note: Loading Windows Mail
   */
  private final void loadWindowsMailPaths(WindowsUtil winTools)
  {
    // The label and icon are set before any registry lookup, so they stay even when the
    // InstallRoot value is absent.
    outlookExpressGroup.setIcon(windowsMailIcon);
    outlookExpressGroup.setText(UIRes.res.getMessage("WINDOWS_MAIL"));
    String storeRoot;

    String installRootKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows Mail\\InstallRoot";
    storeRoot = winTools.getRegistryString(installRootKey);

    if (storeRoot != null && !"".equals(storeRoot))
    {// if installroot registry not exist, leave the default display name
      storeRoot = winTools.CovertEnvPathToFilePath(storeRoot);
      // The InstallRoot folder name replaces the label, e.g. a path ending in "\Windows Mail"
      // gives "Windows Mail".
      outlookExpressGroup.setText((new File(storeRoot)).getName());
    }

    ArrayList pathlist = new ArrayList();
    String regKey = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows Mail\\Store Root";

    // storeRoot is reused for the per-user store, which is listed only if it exists on disk.
    storeRoot = winTools.getRegistryString(regKey);

    if (storeRoot != null && !"".equals(storeRoot))
    {
      storeRoot = winTools.CovertEnvPathToFilePath(storeRoot);
      File mailRoot = new File(storeRoot);
      if (mailRoot.exists())
      {
        pathlist.add(storeRoot);
      }
    }

    // Without a store, the group is disabled and gets no items. The Contacts folder is considered
    // only when a store was found.
    if (pathlist.size() <= 0)
    {
      outlookExpressGroup.setEnabled(false);
    }
    else
    {
      // Contacts is added second, and only if the folder exists.
      String mailContacts = winTools.CovertEnvPathToFilePath("%USERPROFILE%\\Contacts");
      File mailContact = new File(mailContacts);
      if (mailContact.exists())
      {
        pathlist.add(mailContacts);
      }
      outlookExpressGroup.setItems(pathlist);
    }
  }

  /*
   * Note: Loading Outlook Express
   */
  private final void loadOutlookExpressPaths(WindowsUtil winTools)
  {
    String regKey = "";

    ArrayList pathlist = new ArrayList();

    // (1) Find the first Identities path (local accounts)
    regKey = "HKEY_CURRENT_USER\\Identities";
    // Lists the entries under the Identities key, and the store root is read from the first
    // SUB_KEY entry among them.
    WinRegistryList wrl_localUsrCt = winTools.getRegistryNodes(regKey);

    if (wrl_localUsrCt != null && wrl_localUsrCt.size() > 0)
    { // Found 1 or more local user accounts
      Object wrn;

      for (int z = 0; z < wrl_localUsrCt.size(); z++)
      { // Find out the Identities Path
        wrn = wrl_localUsrCt.get(z);

        if (wrn instanceof WinRegistryNode && "SUB_KEY".equals(((WinRegistryNode) wrn).getType()))
        {
          regKey = ((WinRegistryNode) wrn).getPath();
          break;
        }
      }

      // If no entry is a SUB_KEY, regKey is still "HKEY_CURRENT_USER\Identities", so the
      // store-root value is read beneath that key itself.
      if (regKey.endsWith("\\"))
      {
        regKey = regKey.substring(0, regKey.length() - 1);
      }
      String outlookExpress50Path = regKey + "\\Software\\Microsoft\\Outlook Express\\5.0\\Store Root";

      String outlookExpress50 = winTools.getRegistryString(outlookExpress50Path);

      if (outlookExpress50 != null && !"".equals(outlookExpress50))
      {
        pathlist.add(winTools.CovertEnvPathToFilePath(outlookExpress50));
      }
    }

    // (2) Find the default Wab File full path
    if (pathlist.size() > 0)
    { // if OE Store Root found, add wab as well
      regKey = "HKEY_CURRENT_USER\\Software\\Microsoft\\WAB\\WAB4\\Wab File Name";

      WinRegistryNode wnrn = winTools.getDefaultRegistryValue(regKey);

      if (wnrn instanceof WinRegistryStringNode)
      {
        pathlist.add(winTools.CovertEnvPathToFilePath(((WinRegistryStringNode) wnrn).getReg_sz()));
      }

      outlookExpressGroup.setItems(pathlist);
    }
    else
    {
      outlookExpressGroup.setEnabled(false);
    }
  }

  private final void setBorderTitle()
  {
    border.setLineColor(ColorUtil.getColor("ADADAD"));
  }

  private final void addListeners()
  {
    // One listener instance serves all five groups.
    ValueListener listener = new ValueListener(this);

    desktopGroup.addActionListener(listener);
    myDocumentsGroup.addActionListener(listener);
    favoritesGroup.addActionListener(listener);
    outlookGroup.addActionListener(listener);
    outlookExpressGroup.addActionListener(listener);
  }

  protected final void showAdvancedDialog()
  {
    // The dialog gets the top-level ancestor as its owner, whether that is a Dialog or a Frame.
    // With neither, no dialog is shown, but the groups are still refreshed.
    Container top = getTopLevelAncestor();

    if (top instanceof Dialog)
    {
      new AdvancedBackupSourceDialog((Dialog) top, backupSet).setVisible(true);
    }
    else if (top instanceof Frame)
    {
      new AdvancedBackupSourceDialog((Frame) top, backupSet).setVisible(true);
    }

    refreshSelection();
  }

  public final void refreshSelection()
  {
    // Passing null skips no group, because equals(null) is false for each one, so all five update.
    clearSelectionExcept(null);
  }

  /**
   * Compared with equals, so passing one of the group instances leaves that group untouched while
   * the other four update.
   */
  public final void clearSelectionExcept(Object exception)
  {
    if (!desktopGroup.equals(exception))
    {
      desktopGroup.updateState();
    }

    if (!myDocumentsGroup.equals(exception))
    {
      myDocumentsGroup.updateState();
    }

    if (!favoritesGroup.equals(exception))
    {
      favoritesGroup.updateState();
    }

    if (!outlookGroup.equals(exception))
    {
      outlookGroup.updateState();
    }

    if (!outlookExpressGroup.equals(exception))
    {
      outlookExpressGroup.updateState();
    }
  }
}
