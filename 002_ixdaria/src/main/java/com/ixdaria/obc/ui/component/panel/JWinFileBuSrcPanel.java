/*
 * Builds a panel of five shortcut entries (desktop, documents, favorites, Outlook and Outlook
 * Express or Windows Mail), each filled with Windows folder paths found through registry lookups,
 * plus an Advanced button that opens a file explorer dialog. Construction runs layout, shortcut
 * lookup, border and listener setup in that order, then optionally hands a backup set to the base
 * panel and every shortcut item. Registry reads go through a ProgressHandler fetched from
 * FontDefaults; without one, no item gets registry paths. One listener object is shared by all
 * five items, and deselectOthers clears the selection on every item except a given source.
 */
package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.afc.util.ColorUtil;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.afc.util.ProgressHandler;
import com.ixdaria.afc.util.WinRegistryList;
import com.ixdaria.encryptedio.AppConfig;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.obc.ui.FontDefaults;
import com.ixdaria.obc.ui.Messages;
import com.ixdaria.obc.ui.component.JShortcutItem;
import com.ixdaria.obc.ui.component.JTextIconButton;
import com.ixdaria.obc.ui.window.JFileExplorerDialog;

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

/**
 * Windows flavour of the backup source panel: the shortcut items carry preset folder paths, while
 * the Advanced button opens a full file explorer bound to the same backup set and new-set flag
 * held by the base class.
 */
public class JWinFileBuSrcPanel extends JBuSrcPanel
{
	/**
	 * Icons are loaded once per class from the classpath and shared by all instances; the Vista
	 * variants further down replace the defaults on some items at runtime.
	 */
	protected static final Icon desktopIcon = new ImageIcon(JWinFileBuSrcPanel.class.getResource("/images/fGroupDesktop.gif"));

	protected static final Icon favoritesIcon = new ImageIcon(JWinFileBuSrcPanel.class.getResource("/images/fGroupFavorites.gif"));

	protected static final Icon myDocIcon = new ImageIcon(JWinFileBuSrcPanel.class.getResource("/images/fGroupMyDoc.gif"));

	protected static final Icon outlookIcon = new ImageIcon(JWinFileBuSrcPanel.class.getResource("/images/fGroupOutlook.gif"));

	protected static final Icon outlookExpressIcon = new ImageIcon(JWinFileBuSrcPanel.class.getResource("/images/fGroupOutlookExpress.gif"));

	protected static final Icon vistaDesktopIcon = new ImageIcon(JWinFileBuSrcPanel.class.getResource("/images/fGroupDesktop-Vista.gif"));

	protected static final Icon vistaWindowsMailIcon = new ImageIcon(JWinFileBuSrcPanel.class.getResource("/images/fGroupWindowsMail.gif"));

	protected static final Icon advancedBIcon = new ImageIcon(JWinFileBuSrcPanel.class.getResource("/images/ico-b_rightarrow.png"));

	/**
	 * The line colour given here is set again to the same value by initBorder.
	 */
	com.ixdaria.backup.ColoredLineBorder thisBorder = new com.ixdaria.backup.ColoredLineBorder(ColorUtil.fromHex("ADADAD"));

	BorderLayout thisBorderLayout = new BorderLayout();

	JPanel jShortcutPanel = new JPanel();

	JPanel jButtonPanel = new JPanel();

	FlowLayout jButtonPanelFlowLayout = new FlowLayout(FlowLayout.RIGHT, 4, 4);

	/**
	 * The action opens the file explorer through browseFiles; the mouse enter and exit hooks are
	 * overridden to return false instead of running the inherited handling.
	 */
	JTextIconButton jAdvancedButton = new JTextIconButton(Messages.BUNDLE.getMessage("ADVANCED"), advancedBIcon)
	{
		protected void processActionPerformed(java.awt.event.ActionEvent e)
		{
			browseFiles();
		}

		@Override
		protected boolean processMouseEntered(java.awt.event.MouseEvent e)
		{
			return false;
		}

		@Override
		protected boolean processMouseExited(java.awt.event.MouseEvent e)
		{
			return false;
		}
	};

	/**
	 * Zero rows and one column let the grid grow to any number of rows, stacking the shortcut
	 * items vertically in cells of equal height.
	 */
	GridLayout gridLayout1 = new GridLayout(0, 1);

	JShortcutItem jDesktopItem = new JShortcutItem(desktopIcon, Messages.BUNDLE.getMessage("DESKTOP"));

	JShortcutItem jMyDocItem = new JShortcutItem(myDocIcon, Messages.BUNDLE.getMessage("MY_DOCUMENTS"));

	JShortcutItem jFavoritesItem = new JShortcutItem(favoritesIcon, Messages.BUNDLE.getMessage("FAVORITES"));

	JShortcutItem jOutlookItem = new JShortcutItem(outlookIcon, Messages.BUNDLE.getMessage("OUTLOOK"));

	JShortcutItem jOutlookExpressItem = new JShortcutItem(outlookExpressIcon, Messages.BUNDLE.getMessage("OUTLOOK_EXPRESS"));

	/**
	 * Leaves the backup set unset; a caller must call setBackupSet before the items or the
	 * explorer dialog can use one.
	 */
	protected JWinFileBuSrcPanel() {
		super();
		initAll();
	}

	/**
	 * newBackupSet is assigned before initAll, and setBackupSet runs only after initAll, so the
	 * shortcut items already exist when the set is forwarded to them.
	 */
	protected JWinFileBuSrcPanel(BackupSet backupSet, boolean newBackupSet) {
		this.newBackupSet = newBackupSet;
		initAll();
		setBackupSet(backupSet);
	}

	/**
	 * All four steps share one try block, so an exception in any step skips the steps after it and
	 * is only printed; for example a failure inside initShortcuts leaves the selection listeners
	 * unregistered.
	 */
	private void initAll()
	{
		try
		{
			// init layout
			initLayout();

			// init shortcuts
			initShortcuts();

			// init border
			initBorder();

			// init listeners
			initListeners();

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void initLayout()
	{
		setLayout(thisBorderLayout);

		jButtonPanel.setLayout(jButtonPanelFlowLayout);
		// The alignment was already passed to the FlowLayout constructor; this call repeats it.
		jButtonPanelFlowLayout.setAlignment(FlowLayout.RIGHT);

		setBorder(thisBorder);
		setOpaque(false);
		jButtonPanel.setOpaque(false);

		jShortcutPanel.setLayout(gridLayout1);
		jShortcutPanel.setOpaque(false);

		// Shortcuts sit at the top of the panel and the Advanced button at the bottom,
		// right-aligned.
		add(jShortcutPanel, BorderLayout.NORTH);
		jShortcutPanel.add(jDesktopItem);
		jShortcutPanel.add(jMyDocItem);
		jShortcutPanel.add(jFavoritesItem);
		jShortcutPanel.add(jOutlookItem);
		jShortcutPanel.add(jOutlookExpressItem);

		add(jButtonPanel, BorderLayout.SOUTH);
		jButtonPanel.add(jAdvancedButton);
	}

	private void initShortcuts()
	{
		ProgressHandler p = null;

		try
		{
			// Any Throwable is swallowed here, Errors included, so a failure to obtain the handler
			// has the same effect as a null result.
			p = FontDefaults.getProgressHandler();
		}
		catch (Throwable t)
		{
			// ignore
		}

		// With no handler, no item receives paths, Vista icons, registry display names or a
		// disabled state; they keep what their constructors gave them.
		if (p == null)
		{
			return;
		}

		// Each call writes only its own item, so the order of these five calls has no effect on
		// the result.
		initDesktopShortcut(p);
		initMyDocShortcut(p);
		initFavoritesShortcut(p);
		initOutlookShortcut(p);
		initOutlookExpressShortcut(p);
	}

	protected void showValidationMessage()
	{
		// Whatever the base method does to the controls, the Advanced button ends up enabled
		// afterwards.
		super.showValidationMessage();
		jAdvancedButton.setEnabled(true);
	}

	public void setBackupSet(BackupSet backupSet)
	{
		super.setBackupSet(backupSet);
		// Every shortcut item gets the same backup set as the panel.
		jDesktopItem.setBackupSet(backupSet);
		jMyDocItem.setBackupSet(backupSet);
		jFavoritesItem.setBackupSet(backupSet);
		jOutlookItem.setBackupSet(backupSet);
		jOutlookExpressItem.setBackupSet(backupSet);
	}

	/**
	 * Collects the per-user desktop folder first and the all-users desktop second; a null or empty
	 * registry value is skipped, and each value kept is first passed through
	 * CovertEnvPathToFilePath.
	 */
	private void initDesktopShortcut(ProgressHandler p)
	{
		ArrayList list = new ArrayList();

		if (AppConfig.IS_VISTA)
		{
			// vista icon
			jDesktopItem.setItemIcon(vistaDesktopIcon);
		}

		// remapped user desktop
		String reg = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\\Desktop";
		if (FontDefaults.DEBUG) System.out.println(DateFormatter.getTimestamp() + "[JBackupSourcePanel.moreInit] Registry(UsrDesktop)=\"" + reg + "\"");
		String regValue = p.getRegistryString(reg);
		if (FontDefaults.DEBUG) System.out.println(DateFormatter.getTimestamp() + "[JBackupSourcePanel.moreInit] RegValue(UsrDesktop)=\"" + regValue + "\"");
		if (regValue != null && (!"".equals(regValue)))
		{
			// When both keys are set, the user path is always list entry 0, so the display name
			// below comes from it.
			String regValue2 = p.CovertEnvPathToFilePath(regValue);
			if (FontDefaults.DEBUG) System.out.println(DateFormatter.getTimestamp() + "[JBackupSourcePanel.moreInit] RegValue(UsrDesktop)-%Converted%=\"" + regValue2 + "\"");
			list.add(regValue2);
		}

		// default desktop
		reg = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\\Common Desktop";
		if (FontDefaults.DEBUG) System.out.println(DateFormatter.getTimestamp() + "[JBackupSourcePanel.moreInit] Registry(AllDesktop)=\"" + reg + "\"");
		regValue = p.getRegistryString(reg);
		if (FontDefaults.DEBUG) System.out.println(DateFormatter.getTimestamp() + "[JBackupSourcePanel.moreInit] RegValue(AllDesktop)=\"" + regValue + "\"");
		// The common desktop is added only as a second entry; the item is disabled later only when
		// neither key produced a value.
		if (regValue != null && (!"".equals(regValue)))
		{
			regValue = p.CovertEnvPathToFilePath(regValue);
			if (FontDefaults.DEBUG) System.out.println(DateFormatter.getTimestamp() + "[JBackupSourcePanel.moreInit] RegValue(AllDesktop)-%Converted%=\"" + regValue + "\"");
			list.add(regValue);
		}

		// update shortcut item
		jDesktopItem.setPaths(list);

		// display name
		String dpy = list.size() > 0 ? new File((String) list.get(0)).getName() : "";
		// The display name is taken from the first listed path, which is the user's own desktop
		// when present.
		if (!"".equals(dpy))
			jDesktopItem.setDisplayName(dpy);

		// check list
		if (list.size() <= 0)
			jDesktopItem.setEnabled(false);

	}

	/**
	 * Uses the per-user Personal folder only; unlike the desktop and favorites items, this item is
	 * never disabled here, even when the list stays empty.
	 */
	private void initMyDocShortcut(ProgressHandler p)
	{
		ArrayList list = new ArrayList();
		// remapped my documents
		String reg = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\\Personal";
		if (FontDefaults.DEBUG) System.out.println(DateFormatter.getTimestamp() + "[JBackupSourcePanel.moreInit] Registry(MyDoc)=\"" + reg + "\"");
		String regValue = p.getRegistryString(reg);
		if (FontDefaults.DEBUG) System.out.println(DateFormatter.getTimestamp() + "[JBackupSourcePanel.moreInit] RegValue(MyDoc)=\"" + regValue + "\"");
		if (regValue != null && (!"".equals(regValue)))
		{
			regValue = p.CovertEnvPathToFilePath(regValue);
			if (FontDefaults.DEBUG) System.out.println(DateFormatter.getTimestamp() + "[JBackupSourcePanel.moreInit] RegValue(MyDoc)-%Converted%=\"" + regValue + "\"");
			list.add(regValue);
			
			// On Vista the icon is taken from the system file chooser for that folder, and only
			// when the folder exists on disk.
			if (AppConfig.IS_VISTA)
			{
				File f = new File(regValue);
				if (f.exists())
				{
					// vista icon
					JFileChooser chooser = new JFileChooser();
					jMyDocItem.setItemIcon(chooser.getIcon(f));
				}
			}

		}
		// update shortcut item
		jMyDocItem.setPaths(list);

		// display name - retrieve localized display name
		String dpy = "";
		// Builds a lookup for the localized folder name: the installer location, without a
		// trailing backslash, becomes part of an MUICache value name; for example
		// "C:\\Windows\\Installer\\" gives "@C:\\Windows\\Installer\\shell32.dll,-9227".
		String rootPath = p.getRegistryString("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Installer\\InstallerLocation");
		rootPath = rootPath == null ? "" : p.CovertEnvPathToFilePath(rootPath);
		if (rootPath.endsWith("\\"))
			rootPath = rootPath.substring(0, rootPath.length() -1);
		if (!"".equals(rootPath))
		{
			String regKey = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\ShellNoRoam\\MUICache";
			String regSubKey = "@" + rootPath + "\\shell32.dll,-9227";
			dpy = p.getRegistryValueString(regKey,regSubKey);
		}
		// if not found, use simple name instead
		if (dpy == null || "".equals(dpy))
			dpy = regValue == null ? Messages.BUNDLE.getMessage("MY_DOCUMENTS") : new File(regValue).getName();
		jMyDocItem.setDisplayName(dpy);

	}

	/**
	 * Collects the per-user favorites first and the common favorites second, with the same skip
	 * and conversion rules as the desktop item and a Vista icon from the file chooser when the
	 * user folder exists.
	 */
	private void initFavoritesShortcut(ProgressHandler p)
	{

		ArrayList list = new ArrayList();

		// remapped user favorites
		String reg = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\\Favorites";
		if (FontDefaults.DEBUG) System.out.println(DateFormatter.getTimestamp() + "[JBackupSourcePanel.moreInit] Registry(UsrFavorites)=\"" + reg + "\"");
		String regValue = p.getRegistryString(reg);
		if (FontDefaults.DEBUG) System.out.println(DateFormatter.getTimestamp() + "[JBackupSourcePanel.moreInit] RegValue(UsrFavorites)=\"" + regValue + "\"");
		if (regValue != null && (!"".equals(regValue)))
		{
			regValue = p.CovertEnvPathToFilePath(regValue);
			if (FontDefaults.DEBUG) System.out.println(DateFormatter.getTimestamp() + "[JBackupSourcePanel.moreInit] RegValue(UsrFavorites)-%Converted%=\"" + regValue + "\"");
			list.add(regValue);
			if (AppConfig.IS_VISTA)
			{
				File f = new File(regValue);
				if (f.exists())
				{
					// vista icon
					JFileChooser chooser = new JFileChooser();
					jFavoritesItem.setItemIcon(chooser.getIcon(f));
				}
			}

		}

		// default favorites
		reg = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\\Common Favorites";
		if (FontDefaults.DEBUG) System.out.println(DateFormatter.getTimestamp() + "[JBackupSourcePanel.moreInit] Registry(AllFavorites)=\"" + reg + "\"");
		regValue = p.getRegistryString(reg);
		if (FontDefaults.DEBUG) System.out.println(DateFormatter.getTimestamp() + "[JBackupSourcePanel.moreInit] RegValue(AllFavorites)=\"" + regValue + "\"");
		if (regValue != null && (!"".equals(regValue)))
		{
			regValue = p.CovertEnvPathToFilePath(regValue);
			if (FontDefaults.DEBUG) System.out.println(DateFormatter.getTimestamp() + "[JBackupSourcePanel.moreInit] RegValue(AllFavorites)-%Converted%=\"" + regValue + "\"");
			list.add(regValue);
		}

		// update shortcut item
		jFavoritesItem.setPaths(list);

		// display name
		String dpy = regValue != null ? new File(regValue).getName() : "";
		if (!"".equals(dpy))
			jFavoritesItem.setDisplayName(dpy);

		// Disabled only when neither favorites key produced a value.
		if (list.size() <= 0)
			jFavoritesItem.setEnabled(false);

	}

	/**
	 * Gathers Outlook data folders: one default location chosen by Windows family, then at most
	 * one ForcePSTPath override from the registry.
	 */
	private void initOutlookShortcut(ProgressHandler p)
	{

		ArrayList list = new ArrayList();

		String outlook9x = "";
		String outlookXP = "";
		// our new outlook pst store location is depended on (user.home folder + fix path)
		String home = System.getProperty("user.home");
		if (FontDefaults.DEBUG) System.out.println(DateFormatter.getTimestamp() + "[JBackupSourcePanel.moreInit] SystemProperty(user.home)=\"" + home + "\"");
		if (AppConfig.IS_WIN_9X_ME)
		{
			// 9x / ME
			outlook9x = home.substring(0, 1) + ":\\WINDOWS\\Application Data\\Microsoft\\Outlook";
			if (FontDefaults.DEBUG) System.out.println(DateFormatter.getTimestamp() + "[JBackupSourcePanel.moreInit] Path(Outlook 9xME)=\"" + outlook9x + "\"");
		}
		else
		{
			// Non 9x / ME Registry investigation
			String reg = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\\Local AppData";
			if (FontDefaults.DEBUG) System.out.println(DateFormatter.getTimestamp() + "[JBackupSourcePanel.moreInit] Registry(Outlook Non-9xME)=\"" + reg + "\"");
			String regValue = p.getRegistryString(reg);
			if (FontDefaults.DEBUG) System.out.println(DateFormatter.getTimestamp() + "[JBackupSourcePanel.moreInit] RegValue(Outlook Non-9xME)=\"" + regValue + "\"");
			if (regValue != null && (!"".equals(regValue)))
			{
				regValue = p.CovertEnvPathToFilePath(regValue);
				if (FontDefaults.DEBUG) System.out.println(DateFormatter.getTimestamp() + "[JBackupSourcePanel.moreInit] RegValue(Outlook Non-9xME)-%Converted%=\"" + regValue + "\"");
				if (regValue.endsWith("\\"))
					regValue = regValue.substring(0, regValue.length() - 1);
				outlookXP = regValue + "\\Microsoft\\Outlook";
				if (FontDefaults.DEBUG) System.out.println(DateFormatter.getTimestamp() + "[JBackupSourcePanel.moreInit] Path(Outlook Non-9xME)=\"" + outlookXP + "\"");

			}
			else
			{
				// Without a Local AppData value the path is built from user.home under Local
				// Settings\\Application Data.
				if (home.endsWith("\\"))
					home = home.substring(0, home.length() - 1);
				outlookXP = home + "\\Local Settings\\Application Data\\Microsoft\\Outlook";
				if (FontDefaults.DEBUG) System.out.println(DateFormatter.getTimestamp() + "[JBackupSourcePanel.moreInit] Path(Outlook Non-9xME)=\"" + outlookXP + "\"");
			}
		}

		// One of the two default paths is always left empty by the branch above, so at most one is
		// added, and only if the folder exists.
		if (outlook9x != null && (!"".equals(outlook9x.trim())) && new File(outlook9x).exists())
		{
			list.add(outlook9x);
		}
		if (outlookXP != null && (!"".equals(outlookXP.trim())) && new File(outlookXP).exists())
		{
			list.add(outlookXP);
		}

		// Office versions are tried from the newest listed to the oldest; the loop stops at the
		// first non-blank value, and that path is added without checking that it exists.
		String[] keyPathArr = new String[] { "HKEY_CURRENT_USER\\Software\\Microsoft\\Office\\14.0\\Outlook\\ForcePSTPath", "HKEY_CURRENT_USER\\Software\\Microsoft\\Office\\12.0\\Outlook\\ForcePSTPath", "HKEY_CURRENT_USER\\Software\\Microsoft\\Office\\11.0\\Outlook\\ForcePSTPath", "HKEY_CURRENT_USER\\Software\\Microsoft\\Office\\10.0\\Outlook\\ForcePSTPath", "HKEY_CURRENT_USER\\Software\\Microsoft\\Office\\9.0\\Outlook\\ForcePSTPath" };

		// check for force PST file path
		for (int i = 0; i < keyPathArr.length; i++)
		{
			String forcePSTPath = p.getRegistryString(keyPathArr[i]);
			if (forcePSTPath == null || "".equals(forcePSTPath.trim()))
				continue;
			String Path = p.CovertEnvPathToFilePath(forcePSTPath);
			if (Path.endsWith("\\"))
				Path = Path.substring(0, Path.length() - 1);
			// Duplicates are avoided by exact string comparison, so a path differing only in
			// letter case from a default folder is added again.
			if (!list.contains(Path))
				list.add(Path);
			break;
		}
		// update shortcut item
		jOutlookItem.setPaths(list);

		// Disabled when no default folder exists and no override was found.
		if (list.size() <= 0)
			jOutlookItem.setEnabled(false);
	}

	/**
	 * On Vista, Vista 64, 2008 and 7 the fifth item is turned into a Windows Mail shortcut; on
	 * other systems it stays an Outlook Express one.
	 */
	private void initOutlookExpressShortcut(ProgressHandler p)
	{
		// on systems with Windows Mail put Windows Mail store here
		if (AppConfig.IS_VISTA || AppConfig.IS_VISTA_64 || AppConfig.IS_WIN_2008 || AppConfig.IS_WIN_7)
		{
			// Windows Mail
			initWindowsMailShortcut(p);
		}
		else
		{
			// Outlook Express
			initOutlookExpressStore(p);
		}
	}

	private void initWindowsMailShortcut(ProgressHandler p)
	{
		// The display name is first set from the bundle and then replaced by the install root's
		// folder name whenever that key has a value.
		jOutlookExpressItem.setItemIcon(vistaWindowsMailIcon);
		jOutlookExpressItem.setDisplayName(Messages.BUNDLE.getMessage("WINDOWS_MAIL"));

		String reg = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows Mail\\InstallRoot";
		String regValue = p.getRegistryString(reg);
		if (regValue != null && (!"".equals(regValue)))
		{
			regValue = p.CovertEnvPathToFilePath(regValue);
			jOutlookExpressItem.setDisplayName(new File(regValue).getName());
		}

		ArrayList list = new ArrayList();
		reg = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows Mail\\Store Root";
		regValue = p.getRegistryString(reg);
		if (regValue != null && (!"".equals(regValue)))
		{
			regValue = p.CovertEnvPathToFilePath(regValue);
			// The store root is used only if that folder exists; otherwise the item is disabled
			// and no paths are set at all.
			if (new File(regValue).exists())
			{
				list.add(regValue);
			}
		}

		if (list.size() <= 0)
		{
			jOutlookExpressItem.setEnabled(false);
		}
		else
		{
			// add contacts folder
			String contactsFolder = p.CovertEnvPathToFilePath("%USERPROFILE%\\Contacts");
			if (new File(contactsFolder).exists())
			{
				list.add(contactsFolder);
			}
			jOutlookExpressItem.setPaths(list);
		}

	}

	/**
	 * Finds the first identity subkey under Identities and reads its Outlook Express Store Root
	 * value.
	 */
	private void initOutlookExpressStore(ProgressHandler p)
	{
		String oeIdKey = "";
		String oeStoreKey = "Software\\Microsoft\\Outlook Express\\5.0";
		String oeStoreRoot = "Store Root";
		ArrayList list = new ArrayList();

		String reg = "HKEY_CURRENT_USER\\Identities";
		WinRegistryList l = p.getRegistryList(reg);
		if (l != null && l.size() > 0)
		{
			Object o = null;
			for (int i = 0; i < l.size(); i++)
			{
				o = l.get(i);
				if (o instanceof WinRegistryList.WinRegistryNode)
				{
					if ("SUB_KEY".equals(((WinRegistryList.WinRegistryNode) o).getType()))
					{
						// Only the first node of type SUB_KEY is used; if none is found, reg keeps
						// the Identities key itself and the store path is built on that.
						reg = ((WinRegistryList.WinRegistryNode) o).getPath();
						break;
					}
				}
			}
			// Stripping a trailing backslash keeps the joined key path from having a doubled
			// separator.
			if (reg.endsWith("\\"))
				reg = reg.substring(0, reg.length() - 1);
			// now formulate the path
			String path = reg + "\\" + oeStoreKey + "\\" + oeStoreRoot;
			String pathValue = p.getRegistryString(path);
			if (pathValue != null && (!"".equals(pathValue)))
				list.add(p.CovertEnvPathToFilePath(pathValue));
		}

		// The address book file is added only when a store was found, only when the registry node
		// is a string node, and without checking that the file exists.
		if (list.size() > 0)
		{
			// address book
			String path = "HKEY_CURRENT_USER\\Software\\Microsoft\\WAB\\WAB4\\Wab File Name";
			WinRegistryList.WinRegistryNode wNode = p.getRegistryNode(path);
			if (wNode instanceof WinRegistryList.WinRegistryStringNode)
			{
				String pathValue = p.CovertEnvPathToFilePath(((WinRegistryList.WinRegistryStringNode) wNode).getReg_sz());
				list.add(pathValue);
			}

			jOutlookExpressItem.setPaths(list);
		}
		else
		{
			jOutlookExpressItem.setEnabled(false);
		}
	}

	private void initBorder()
	{
		// Repeats the colour already given when the border was created.
		thisBorder.setLineColor(ColorUtil.fromHex("ADADAD"));
	}

	private void initListeners()
	{
		// A single listener instance, built with this panel, serves all five items.
		ShortcutItemListener listener = new ShortcutItemListener(this);
		jDesktopItem.addSelectionListener(listener);
		jMyDocItem.addSelectionListener(listener);
		jFavoritesItem.addSelectionListener(listener);
		jOutlookItem.addSelectionListener(listener);
		jOutlookExpressItem.addSelectionListener(listener);
	}

	protected void browseFiles()
	{
		// The explorer dialog needs a Dialog or Frame owner; if the top-level ancestor is neither,
		// for example when the panel is not yet displayed, no dialog opens but reload still runs.
		Container rootFrame = getTopLevelAncestor();
		if (rootFrame instanceof Dialog)
		{
			new JFileExplorerDialog((Dialog) rootFrame, backupSet, newBackupSet).setVisible(true);
		}
		else if (rootFrame instanceof Frame)
		{
			new JFileExplorerDialog((Frame) rootFrame, backupSet, newBackupSet).setVisible(true);
		}

		// Clears every shortcut selection after the explorer returns.
		reload();
	}

	/**
	 * Passing null means no item equals the source, so all five items are deselected.
	 */
	public void reload()
	{
		deselectOthers(null);
	}

	/**
	 * Deselects every item that is not equal to otherSource, leaving only that one selected; a
	 * source that is not one of the five items clears them all.
	 */
	public void deselectOthers(Object otherSource)
	{
		if (!jDesktopItem.equals(otherSource))
		{
			jDesktopItem.deselect();
		}
		if (!jMyDocItem.equals(otherSource))
		{
			jMyDocItem.deselect();
		}
		if (!jFavoritesItem.equals(otherSource))
		{
			jFavoritesItem.deselect();
		}
		if (!jOutlookItem.equals(otherSource))
		{
			jOutlookItem.deselect();
		}
		if (!jOutlookExpressItem.equals(otherSource))
		{
			jOutlookExpressItem.deselect();
		}
	}


}
