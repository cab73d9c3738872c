/*
 * Lets the user pick macOS file backup sources through six shortcut items, for the home folder and
 * five folders under it, plus an Advanced button. Construction runs in this order: lay out the
 * components, derive each item's path list from the user.home property, set the border colour,
 * then attach one shared ShortcutListener to every item. setBackupSet passes the set to the parent
 * class and to all six items. browseFiles opens a JFileExplorerDialog owned by the top-level
 * window and then calls reload, which deselects every shortcut. clearSelectionExcept is the shared
 * way of deselecting all items but one.
 */
package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.afc.util.ColorUtil;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.obc.core.ObcLog;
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
import javax.swing.JPanel;

public class JMacFileBuSrcPanel
	extends JBuSrcPanel
{
	/**
	 * Each icon lazily caches this class's Class object in panelClass and resolves its image from
	 * the absolute /images path.
	 */
	protected static final Icon desktopIcon = new ImageIcon(
		(JMacFileBuSrcPanel.panelClass == null ? (JMacFileBuSrcPanel.panelClass =
		loadClassByName("com.ixdaria.obc.ui.component.panel.JMacFileBuSrcPanel")) : JMacFileBuSrcPanel.panelClass).getResource("/images/fMacGroupDesktop.png"));
	protected static final Icon homeIcon = new ImageIcon(
		(JMacFileBuSrcPanel.panelClass == null ? (JMacFileBuSrcPanel.panelClass =
		loadClassByName("com.ixdaria.obc.ui.component.panel.JMacFileBuSrcPanel")) : JMacFileBuSrcPanel.panelClass).getResource("/images/fMacGroupHome.png"));
	protected static final Icon documentsIcon = new ImageIcon(
		(JMacFileBuSrcPanel.panelClass == null ? (JMacFileBuSrcPanel.panelClass =
		loadClassByName("com.ixdaria.obc.ui.component.panel.JMacFileBuSrcPanel")) : JMacFileBuSrcPanel.panelClass).getResource("/images/fMacGroupDocuments.png"));
	protected static final Icon moviesIcon = new ImageIcon(
		(JMacFileBuSrcPanel.panelClass == null ? (JMacFileBuSrcPanel.panelClass =
		loadClassByName("com.ixdaria.obc.ui.component.panel.JMacFileBuSrcPanel")) : JMacFileBuSrcPanel.panelClass).getResource("/images/fMacGroupMovies.png"));
	protected static final Icon musicIcon = new ImageIcon(
		(JMacFileBuSrcPanel.panelClass == null ? (JMacFileBuSrcPanel.panelClass =
		loadClassByName("com.ixdaria.obc.ui.component.panel.JMacFileBuSrcPanel")) : JMacFileBuSrcPanel.panelClass).getResource("/images/fMacGroupMusic.png"));
	protected static final Icon picturesIcon = new ImageIcon(
		(JMacFileBuSrcPanel.panelClass == null ? (JMacFileBuSrcPanel.panelClass =
		loadClassByName("com.ixdaria.obc.ui.component.panel.JMacFileBuSrcPanel")) : JMacFileBuSrcPanel.panelClass).getResource("/images/fMacGroupPictures.png"));
	/**
	 * This icon is loaded through the JLnxFileBuSrcPanel class object, cached separately in
	 * linuxPanelClass.
	 */
	protected static final Icon advancedBIcon = new ImageIcon(
		(JMacFileBuSrcPanel.linuxPanelClass == null ? (JMacFileBuSrcPanel.linuxPanelClass =
		loadClassByName("com.ixdaria.obc.ui.component.panel.JLnxFileBuSrcPanel")) : JMacFileBuSrcPanel.linuxPanelClass).getResource("/images/ico-b_rightarrow.png"));
	
	com.ixdaria.backup.ColoredLineBorder thisBorder = new com.ixdaria.backup.ColoredLineBorder(ColorUtil.parseColor("ADADAD"));
	BorderLayout thisBorderLayout = new BorderLayout();
	JPanel jShortcutPanel = new JPanel();
	JPanel jButtonPanel = new JPanel();
	FlowLayout jButtonPanelFlowLayout = new FlowLayout(FlowLayout.RIGHT, 4, 4);
	/**
	 * The button is given this panel as its first argument.
	 */
	JTextIconButton jAdvancedButton =
		new AdvancedButton(this, Messages.messages.getMessage("ADVANCED"),
		advancedBIcon);

	/**
	 * Zero rows with one column stacks the shortcut items vertically, one per row, however many
	 * are added.
	 */
	GridLayout gridLayout1 = new GridLayout(0, 1);

	/**
	 * The fixed English captions match the folder names that the path setters append to the home
	 * directory.
	 */
	JShortcutItem jDesktopItem = new JShortcutItem(desktopIcon, "Desktop");
	JShortcutItem jHomeItem = new JShortcutItem(homeIcon, "Home");
	JShortcutItem jDocumentsItem = new JShortcutItem(documentsIcon, "Documents");
	JShortcutItem jMoviesItem = new JShortcutItem(moviesIcon, "Movies");
	JShortcutItem jMusicItem = new JShortcutItem(musicIcon, "Music");
	JShortcutItem jPicturesItem = new JShortcutItem(picturesIcon, "Pictures");

	/**
	 * This constructor does not call setBackupSet, so the items have no backup set until a caller
	 * supplies one.
	 */
	public JMacFileBuSrcPanel() {
		initialise();
	}
	
	/**
	 * newBackupSet is assigned before initialise, and the set is applied only after initialise.
	 * setBackupSet forwards the set to the shortcut items, which must already exist.
	 */
	protected JMacFileBuSrcPanel(BackupSet set, boolean newBackupSet) {
		this.newBackupSet = newBackupSet;
		initialise();
		setBackupSet(set);
	}
	
	private void initialise() {
		// A failing step is printed and skips the steps after it, leaving the panel partly set up.
		try {
			initLayout();
			initShortcutPaths();
			initBorder();
			initShortcutListeners();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initLayout() {
		this.setLayout(thisBorderLayout);
		jButtonPanel.setLayout(jButtonPanelFlowLayout);
		jButtonPanelFlowLayout.setAlignment(FlowLayout.RIGHT);
		this.setBorder(thisBorder);
		
		this.setOpaque(false);
		jButtonPanel.setOpaque(false);
		jShortcutPanel.setLayout(gridLayout1);
		jShortcutPanel.setOpaque(false);
		this.add(jShortcutPanel, BorderLayout.NORTH);
		jShortcutPanel.add(jDesktopItem);
		jShortcutPanel.add(jHomeItem);
		jShortcutPanel.add(jDocumentsItem);
		jShortcutPanel.add(jMoviesItem);
		jShortcutPanel.add(jMusicItem);
		jShortcutPanel.add(jPicturesItem);
		
		this.add(jButtonPanel, BorderLayout.SOUTH);
		jButtonPanel.add(jAdvancedButton);
	}
	
	private void initShortcutPaths() {
		// Every shortcut path is derived from this one property.
		String sHOMEPath = System.getProperty("user.home");
		
		ObcLog.log(
			"JMacFileBuSrcPanel",
			"moreInit",
			"sHOMEPath = " + sHOMEPath);
		
		File fHOMEPath = null;
		// A null, empty or missing home directory leaves fHOMEPath null, which disables all six
		// items.
		if (sHOMEPath != null && !"".equals(sHOMEPath)) {
			File f = new File(sHOMEPath);
			if (f.exists()) {
				fHOMEPath = new File(sHOMEPath);
			}
		}
		
		// All six setters receive the same home File. Only Home uses it directly; the others
		// append a folder name.
		setDesktopPath(fHOMEPath);
		setHomePath(fHOMEPath);
		setDocumentsPath(fHOMEPath);
		setMoviesPath(fHOMEPath);
		setMusicPath(fHOMEPath);
		setPicturesPath(fHOMEPath);
	}
	
	/**
	 * After the parent class shows its validation message, the Advanced button is enabled again.
	 */
	protected void showValidationMessage() {
		super.showValidationMessage();
		jAdvancedButton.setEnabled(true);
	}

	public void setBackupSet(BackupSet set) {
		super.setBackupSet(set);
		
		jDesktopItem.setBackupSet(set);
		jHomeItem.setBackupSet(set);
		jDocumentsItem.setBackupSet(set);
		jMoviesItem.setBackupSet(set);
		jMusicItem.setBackupSet(set);
		jPicturesItem.setBackupSet(set);
	}
	
	private void initBorder() {
		// This uses the same colour the border was constructed with.
		thisBorder.setLineColor(ColorUtil.parseColor("ADADAD"));
	}
	
	private void initShortcutListeners() {
		// A single listener instance serves all six items.
		ShortcutListener l = new ShortcutListener(this);
		jDesktopItem.addClickListener(l);
		jHomeItem.addClickListener(l);
		jDocumentsItem.addClickListener(l);
		jMoviesItem.addClickListener(l);
		jMusicItem.addClickListener(l);
		jPicturesItem.addClickListener(l);
	}
	
	private void setDesktopPath(File fHomePath) {
		ArrayList<String> list = new ArrayList<String>();
		File f;
		
		// With no home directory, the item is disabled and gets no paths.
		if(fHomePath == null) {
			jDesktopItem.setEnabled(false);
		}
		else {
			// The path is the home directory plus Desktop, for example /Users/name becomes
			// /Users/name/Desktop. Whether that subfolder exists is not checked.
			if((f = new File(fHomePath, "Desktop")) == null) {
				jDesktopItem.setEnabled(false);
			}
			else {
				list.add(f.getPath());
				jDesktopItem.setPaths(list);
			}
		}
	}
	
	private void setHomePath(File fHomePath) {
		ArrayList<String> list = new ArrayList<String>();
		
		// The user name is given to the Home item even when the home path is unusable.
		String userName = System.getProperty("user.name");
		if (userName != null && !"".equals(userName)) {
			jHomeItem.setUserName(userName);
		}
		
		if(fHomePath == null) {
			jHomeItem.setEnabled(false);
		}
		else {
			// The Home item's single path is the home directory itself.
			list.add(fHomePath.getPath());
			jHomeItem.setPaths(list);
		}
	}
	
	private void setDocumentsPath(File fHomePath) {
		ArrayList<String> list = new ArrayList<String>();
		File f;
		
		if(fHomePath == null) {
			jDocumentsItem.setEnabled(false);
		}
		else {
			// Same pattern as Desktop, appending Documents.
			if((f = new File(fHomePath, "Documents")) == null) {
				jDocumentsItem.setEnabled(false);
			}
			else {
				list.add(f.getPath());
				jDocumentsItem.setPaths(list);
			}
		}
	}
	
	private void setMoviesPath(File fHomePath) {
		ArrayList<String> list = new ArrayList<String>();
		File f;
		
		if(fHomePath == null) {
			jMoviesItem.setEnabled(false);
		}
		else {
			// Same pattern, appending Movies.
			if((f = new File(fHomePath, "Movies")) == null) {
				jMoviesItem.setEnabled(false);
			}
			else {
				list.add(f.getPath());
				jMoviesItem.setPaths(list);
			}
		}
	}
	
	private void setMusicPath(File fHomePath) {
		ArrayList<String> list = new ArrayList<String>();
		File f;
		
		if(fHomePath == null) {
			jMusicItem.setEnabled(false);
		}
		else {
			// Same pattern, appending Music.
			if((f = new File(fHomePath, "Music")) == null) {
				jMusicItem.setEnabled(false);
			}
			else {
				list.add(f.getPath());
				jMusicItem.setPaths(list);
			}
		}
	}
	
	private void setPicturesPath(File fHomePath) {
		ArrayList<String> list = new ArrayList<String>();
		File f;
		
		if(fHomePath == null) {
			jPicturesItem.setEnabled(false);
		}
		else {
			// Same pattern, appending Pictures.
			if((f = new File(fHomePath, "Pictures")) == null) {
				jPicturesItem.setEnabled(false);
			}
			else {
				list.add(f.getPath());
				jPicturesItem.setPaths(list);
			}
		}
	}
	
	/**
	 * The explorer dialog must be owned by whichever window type contains this panel. If the
	 * ancestor is neither a Dialog nor a Frame, no dialog opens, but reload still runs.
	 */
	protected void browseFiles() {
		Container parent = this.getTopLevelAncestor();
		
		if(parent instanceof Dialog) {
			(new JFileExplorerDialog((Dialog)parent, backupSet, newBackupSet)).setVisible(true);
		}
		else if(parent instanceof Frame) {
			(new JFileExplorerDialog((Frame)parent, backupSet, newBackupSet)).setVisible(true);
		}

		// Any shortcut selection is cleared after browsing.
		reload();
	}
	
	public void reload() {
		// Passing null deselects every item, because equals(null) is false under the equals
		// contract.
		clearSelectionExcept(null);
	}
	
	/**
	 * Every item except the given one is deselected, so at most that one stays selected.
	 */
	public void clearSelectionExcept(Object selected) {
		if(!jDesktopItem.equals(selected)) {
			jDesktopItem.deselect();
		}
		if(!jHomeItem.equals(selected)) {
			jHomeItem.deselect();
		}
		if(!jDocumentsItem.equals(selected)) {
			jDocumentsItem.deselect();
		}
		if(!jMoviesItem.equals(selected)) {
			jMoviesItem.deselect();
		}
		if(!jMusicItem.equals(selected)) {
			jMusicItem.deselect();
		}
		if(!jPicturesItem.equals(selected)) {
			jPicturesItem.deselect();
		}
	}

	/**
	 * This caches the class object used for resolving resources. It is set during static
	 * initialization of the icons.
	 */
	static Class panelClass;

	static Class linuxPanelClass;

	/**
	 * The checked ClassNotFoundException is wrapped in a NoClassDefFoundError so static field
	 * initializers can call this.
	 */
	static Class loadClassByName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
		}
	}
	
}
