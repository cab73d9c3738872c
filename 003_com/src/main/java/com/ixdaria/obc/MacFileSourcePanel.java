/*
 * Backup-source panel for macOS home folders: a column of six shortcut buttons (Desktop, Home,
 * Documents, Movies, Music, Pictures) above an Advanced button. At construction each button gets
 * its folder under the user.home directory, or is disabled when home or that folder is missing,
 * and the Home button is labelled with user.name when that is set. A backup set given to
 * setBackupSet goes to the panel base and to each button, and one SelectionChangeListener3 listens
 * to all six. openAdvanced shows AdvancedBackupSourceDialog over the panel's window, after which
 * the buttons refresh their state.
 */
package com.ixdaria.obc;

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

public class MacFileSourcePanel extends BackupSourcePanel
{

    /**
     * Shared by every instance and loaded once, when the class is initialised.
     */
    protected static final Icon desktopIcon = new ImageIcon(MacFileSourcePanel.class
                                                .getResource("/images/fMacGroupDesktop.png"));
    protected static final Icon homeIcon = new ImageIcon(MacFileSourcePanel.class
                                               .getResource("/images/fMacGroupHome.png"));
    protected static final Icon documentsIcon = new ImageIcon(
        MacFileSourcePanel.class.getResource("/images/fMacGroupDocuments.png"));
    protected static final Icon moviesIcon = new ImageIcon(MacFileSourcePanel.class
                                                 .getResource("/images/fMacGroupMovies.png"));
    protected static final Icon musicIcon = new ImageIcon(MacFileSourcePanel.class
                                                .getResource("/images/fMacGroupMusic.png"));
    protected static final Icon picturesIcon = new ImageIcon(
        MacFileSourcePanel.class.getResource("/images/fMacGroupPictures.png"));
    protected static final Icon arrowIcon = new ImageIcon(ImageResourceOwner.class
                                                .getResource("/images/ico-b_rightarrow.png"));

    /**
     * Grey line border; setBorderTitle sets the same line colour again.
     */
    HighlightBorder border = new HighlightBorder(ColorUtil.fromHex("ADADAD"));
    BorderLayout borderLayout = new BorderLayout();

    JPanel
        northPanel = new JPanel(),
        southPanel = new JPanel();
    /**
     * Right-aligned with 4-pixel horizontal and vertical gaps, holding the Advanced button.
     */
    FlowLayout buttonLayout = new FlowLayout(FlowLayout.RIGHT, 4, 4);
    IconButton3 advancedButton = new IconClickButton(this, UIRes.res.getMessage("ADVANCED"), arrowIcon);
    /**
     * Zero rows and one column, so the shortcut buttons stack vertically, one per row, in the
     * order they are added.
     */
    GridLayout gridLayout = new GridLayout(0, 1);

    /**
     * The second argument is the default label; setHomePath replaces the Home label with the user
     * name.
     */
    ShortcutButtonPanel desktopButton = new ShortcutButtonPanel(desktopIcon, "Desktop");
    ShortcutButtonPanel homeButton = new ShortcutButtonPanel(homeIcon, "Home");
    ShortcutButtonPanel documentsButton = new ShortcutButtonPanel(documentsIcon, "Documents");
    ShortcutButtonPanel moviesButton = new ShortcutButtonPanel(moviesIcon, "Movies");
    ShortcutButtonPanel musicButton = new ShortcutButtonPanel(musicIcon, "Music");
    ShortcutButtonPanel picturesButton = new ShortcutButtonPanel(picturesIcon, "Pictures");

    /**
     * Leaves the backup set unset.
     */
    public MacFileSourcePanel() {
        initComponents();
    }

    /**
     * Builds the controls first so the buttons exist when the backup set is handed to them.
     */
    protected MacFileSourcePanel(BackupSet bs)
    {
        initComponents();
        setBackupSet(bs);
    }

    /**
     * set up all initialization before showing panel for user
     *
     *
     */
    private final void initComponents() {
        // Any exception during setup is printed and swallowed, so construction completes even if
        // the panel is only partly built.
        try {
            layoutComponents();
            initFolders();
            setBorderTitle();
            addListeners();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * arrange each controls to panel
     *
     *
     */
    private final void layoutComponents() {
        setLayout(borderLayout);

        southPanel.setLayout(buttonLayout);
        // Repeats the alignment already given to the layout's constructor.
        buttonLayout.setAlignment(FlowLayout.RIGHT);

        setBorder(border);

        setOpaque(false);
        southPanel.setOpaque(false);

        northPanel.setLayout(gridLayout);
        northPanel.setOpaque(false);
        this.add(northPanel,BorderLayout.NORTH);

        northPanel.add(desktopButton);
        northPanel.add(homeButton);
        northPanel.add(documentsButton);
        northPanel.add(moviesButton);
        northPanel.add(musicButton);
        northPanel.add(picturesButton);

        add(southPanel, BorderLayout.SOUTH);
        southPanel.add(advancedButton);
    }

    private final void initFolders() {
        // An unset or empty home, or one that does not exist, leaves fileHome null, so all six
        // buttons below are disabled.
        String sHOMEPath = System.getProperty("user.home");

        IdMapping.debugMethod("JMacFileBuSrcPanel", "moreInit", "sHOMEPath = " + sHOMEPath);
        File fileHome = null;

        if(sHOMEPath!=null && !"".equals(sHOMEPath)) {
            if (new File(sHOMEPath).exists())
                fileHome = new File(sHOMEPath);
        }

        //set desktop from home
        this.setDesktopPath(fileHome);

        //set home
        this.setHomePath(fileHome);

        //set documents
        this.setDocumentsPath(fileHome);

        //set movies
        this.setMoviesPath(fileHome);

        //set music
        this.setMusicPath(fileHome);

        //set pictures
        this.setPicturesPath(fileHome);

    }

    /**
     * send back backupset to buttons
     *
     * @param bs
     * as backupset object
     */
    public final void setBackupSet(BackupSet bs)
    {
        // Updates the base panel's set, then gives the same set to all six buttons.
        super.setBackupSet(bs);
    	// update the shortcuts button with BackupSet
        desktopButton.setSource(bs);
        homeButton.setSource(bs);
        documentsButton.setSource(bs);
        moviesButton.setSource(bs);
        musicButton.setSource(bs);
        picturesButton.setSource(bs);
    }

    private final void setBorderTitle() {

        // Only resets the border's line colour to the grey used at creation; no title is set.
        border.setLineColor(ColorUtil.fromHex("ADADAD"));
    }

    private final void addListeners() {
        // One listener instance is shared by all six buttons.
        SelectionChangeListener3 sl = new SelectionChangeListener3(this);
        desktopButton.addActionListener(sl);
        homeButton.addActionListener(sl);
        documentsButton.addActionListener(sl);
        moviesButton.addActionListener(sl);
        musicButton.addActionListener(sl);
        picturesButton.addActionListener(sl);
    }

    /**
     * Example: a home of <home> gives <home>/Desktop as the button's single item; if that folder
     * is missing the button is disabled and gets no items.
     */
    private final void setDesktopPath(File fHome) {
        ArrayList items = new ArrayList();
        if(fHome==null) {
            desktopButton.setEnabled(false);
            return;
        }

        File f = new File(fHome, "Desktop");
        if(!f.exists()) {
            desktopButton.setEnabled(false);
            return;
        }

        items.add(f.getPath());
        desktopButton.setItems(items);
    }

    /**
     * The label is set before the null check, so the user name shows even when the button is
     * disabled.
     */
    private final void setHomePath(File fHome) {
        ArrayList items = new ArrayList();

        String uName = System.getProperty("user.name");
        if(uName!=null && !"".equals(uName)) {
            homeButton.setText(uName);
        }

        if(fHome==null) {
            homeButton.setEnabled(false);
            return;
        }

        // Home's single item is the home directory itself.
        items.add(fHome.getPath());
        homeButton.setItems(items);
    }

    /**
     * Same pattern as setDesktopPath, using the Documents subfolder.
     */
    private final void setDocumentsPath(File fHome) {
        ArrayList items = new ArrayList();
        if(fHome==null) {
            documentsButton.setEnabled(false);
            return;
        }

        File f = new File(fHome, "Documents");
        if(!f.exists()) {
            documentsButton.setEnabled(false);
            return;
        }

        items.add(f.getPath());
        documentsButton.setItems(items);
    }

    /**
     * Same pattern as setDesktopPath, using the Movies subfolder.
     */
    private final void setMoviesPath(File fHome) {
        ArrayList items = new ArrayList();
        if(fHome==null) {
            moviesButton.setEnabled(false);
            return;
        }

        File f = new File(fHome, "Movies");
        if(!f.exists()) {
            moviesButton.setEnabled(false);
            return;
        }

        items.add(f.getPath());
        moviesButton.setItems(items);
    }

    /**
     * Same pattern as setDesktopPath, using the Music subfolder.
     */
    private final void setMusicPath(File fHome) {
        ArrayList items = new ArrayList();
        if(fHome==null) {
            musicButton.setEnabled(false);
            return;
        }

        File f = new File(fHome, "Music");
        if(!f.exists()) {
            musicButton.setEnabled(false);
            return;
        }

        items.add(f.getPath());
        musicButton.setItems(items);
    }

    /**
     * Same pattern as setDesktopPath, using the Pictures subfolder.
     */
    private final void setPicturesPath(File fHome) {
        ArrayList items = new ArrayList();
        if(fHome==null) {
            picturesButton.setEnabled(false);
            return;
        }

        File f = new File(fHome, "Pictures");
        if(!f.exists()) {
            picturesButton.setEnabled(false);
            return;
        }

        items.add(f.getPath());
        picturesButton.setItems(items);
    }

    /**
     * open Advanced session
     *
     */
    protected final void openAdvanced() {
        // AdvancedBackupSourceDialog takes either a Dialog or a Frame as owner; any other
        // ancestor, or none, opens no dialog.
        Container parent = this.getTopLevelAncestor();
        if(parent instanceof Dialog) {
            new AdvancedBackupSourceDialog((Dialog)parent, backupSet).setVisible(true);
        } else if (parent instanceof Frame) {
            new AdvancedBackupSourceDialog((Frame)parent, backupSet).setVisible(true);
        }

        // Runs whether or not a dialog was opened.
        this.refresh();
    }

    public final void refresh()
    {
        // Passing null excludes no button, so all six update.
        refreshButtons(null);
    }

    /**
     * Example: refreshButtons(homeButton) updates the other five buttons and leaves homeButton as
     * it is.
     */
    public final void refreshButtons(Object button) {
        if(!desktopButton.equals(button))
            desktopButton.updateState();
        if(!homeButton.equals(button))
            homeButton.updateState();
        if(!documentsButton.equals(button))
            documentsButton.updateState();
        if(!moviesButton.equals(button))
            moviesButton.updateState();
        if(!musicButton.equals(button))
            musicButton.updateState();
        if(!picturesButton.equals(button))
            picturesButton.updateState();
    }

}
