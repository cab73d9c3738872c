/*
 * Builds the main borderless window of a backup client and routes its buttons to the dialogs and
 * wizards that do the actual work. The constructor first builds a fixed-position screen in
 * pHeader: a drag strip, tab images, a usage summary, action buttons, news links and a footer. It
 * then builds a second panel tree, applies per-edition visibility and access rules, and applies
 * the login preset colours. Most actions pick one dialog variant or the other from
 * ProductContext.isObm(). startApplication creates the one frame kept in localJMainFrame, asks for
 * a password when one is required, reloads project info, and then either shows source dialogs and
 * schedules backup sets from UploadBase or opens the new-backup-set wizard. Quitting asks whether
 * to save unsaved profile changes, then releases branding resources.
 */
package com.ixdaria.obc.ui;

import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.ui.JDefaultFrame;
import com.ixdaria.afc.util.ColorUtil;
import com.ixdaria.backup.BackupSetInfo;
import com.ixdaria.backup.ColoredLineBorder;
import com.ixdaria.backup.ConfigurationFile;
import com.ixdaria.obc.ui.component.JMainCtrlButton;
import com.ixdaria.obc.ui.component.JMainCtrlIcon;
import com.ixdaria.obc.ui.component.JMainHeaderCtrlButton;
import com.ixdaria.obc.ui.component.JTextIconButton;
import com.ixdaria.obc.ui.component.panel.JLanguagePanel;
import com.ixdaria.obc.ui.component.panel.JSummaryPanel;
import com.ixdaria.obc.BackupScheduleDialog;
import com.ixdaria.obc.ui.window.JACBSettingDialog;
import com.ixdaria.obc.AboutDialog;
import com.ixdaria.obc.ui.window.JBackupLogDialog;
import com.ixdaria.obc.BackupOptionsDialog;
import com.ixdaria.obc.ui.window.JBasicConfirmDialog;
import com.ixdaria.obc.ui.window.JBuSrcDialog;
import com.ixdaria.obc.ui.window.JMessageDialog;
import com.ixdaria.obc.ui.window.JMultitaskBackupProgressDialog;
import com.ixdaria.obc.ui.window.JOBMSettingDialog;
import com.ixdaria.obc.ui.window.JPasswordDialog;
import com.ixdaria.obc.ui.window.JRestoreLogDialog;
import com.ixdaria.obc.ui.window.JUserProfileDialog;
import com.ixdaria.obc.ui.window.wizard.BackupSetListener;
import com.ixdaria.obc.ui.window.wizard.JACBRestoreWizardDialog;
import com.ixdaria.obc.ui.window.wizard.JDecryptFilesWizardDialog;
import com.ixdaria.obc.ui.window.wizard.JDecryptLocalCopyWizardDialog;
import com.ixdaria.obc.ui.window.wizard.JNewBackupSetWizardDialog;
import com.ixdaria.obc.ui.window.wizard.JRestoreWizardDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class JMainFrame extends JDefaultFrame
{
    /**
     * Header icons are read straight from the classpath, while the control icons below come from
     * ServerConnector; a missing resource makes getResource return null before the ImageIcon is
     * built.
     */
    Icon headerCtrlSaveIcon = new ImageIcon(JMainFrame.class.getResource("/images/ctrl35_save.png"));

    Icon headerCtrlQuitIcon = new ImageIcon(JMainFrame.class.getResource("/images/ctrl35_quit.png"));

    /**
     * The backup and restore icons are per-instance fields, while the smaller control icons below
     * are static and loaded once, when the class loads.
     */
    Icon ctrlBackupIcon = ServerConnector.getIcon("ctrl55_backup.png");

    Icon ctrlRestoreIcon = ServerConnector.getIcon("ctrl55_restore.png");

    private static final Icon ctrlProfileIcon = ServerConnector.getIcon("ctrl38_profile.png");

    private static final Icon ctrlSourceIcon = ServerConnector.getIcon("ctrl38_source.png");

    private static final Icon ctrlScheduleIcon = ServerConnector.getIcon("ctrl38_schedule.png");

    private static final Icon ctrlSettingIcon = ServerConnector.getIcon("ctrl38_setting.png");

    private static final Icon ctrlUnzipIcon = ServerConnector.getIcon("ctrl38_unzip.png");

    private static final Icon ctrlDecryptIcon = ServerConnector.getIcon("ctrl38_decrypt.png");

    private static final Icon ctrlHelpIcon = ServerConnector.getIcon("ctrl38_help.png");

    /**
     * Default colours; applyTheme replaces backgroundColor and several colours below when
     * CacheManager supplies a login preset.
     */
    protected Color backgroundColor = ColorUtil.fromHex("D3E3F0");

    protected Color logoBgColor = ColorUtil.fromHex("227EBF");

    protected Color logoBorderColor = ColorUtil.fromHex("237EC0");

    // -- Variables related to header control panel (language, save, quit) -- //
    protected Color headerCtrlPanelBackgroundColor = Color.white;

    protected Color headerCtrlPanelBorderColor = ColorUtil.fromHex("B1B1B1");

    /**
     * The border is built with a reference to this frame and 1-pixel vertical, 11-pixel horizontal
     * insets.
     */
    protected EmptyBorder headerCtrlPanelBorder = new HeaderCtrlPanelBorder(this, 1, 11, 1, 11);

    // -- Variables related to control panel -- //
    protected Color ctrlBottomPanelBorderColor = ColorUtil.fromHex("B2D4EC");

    /**
     * This border is built with a reference to this frame and 1-pixel insets on every side; it is
     * applied to jCtrlBottomPanel in initLayout.
     */
    protected EmptyBorder ctrlBottomPanelBorder = new CtrlBottomPanelBorder(this, 1, 1, 1, 1);

    /**
     * The two gradient colours are read from these fields on every repaint of jCtrlBottomPanel, so
     * a replacement made by applyTheme takes effect the next time the panel paints.
     */
    protected Color ctrlBottomPanelUpperColor = ColorUtil.fromHex("DFE8EF");

    protected Color ctrlBottomPanelLowerColor = ColorUtil.fromHex("F6F9FB");

    // -- Background images for controls -- //
    private static final Image bgImage = ServerConnector.getBgImage();

    private static final Image backupCtrlBgImage = ServerConnector.getBackupCtrlBgImage();

    private static final Image restoreCtrlBgImage = ServerConnector.getRestoreCtrlBgImage();

    private static final Image mainCtrlBgImage = ServerConnector.getMainCtrlBgImage();

    /**
     * A single static listener is attached to every new-backup-set wizard that
     * showNewBackupSetWizard opens.
     */
    protected static BackupSetListener backupSetListener = new MainFrameBackupSetListener();

    // -- Variables related to the JMainFrame strcuture -- //
    BorderLayout thisBorderLayout = new BorderLayout();

    JPanel jHeaderCtrlPanel = new JPanel();

    /**
     * This field has the same name as its type, so inside this class JLanguagePanel refers to this
     * instance; the setVisible call in applyEditionPermissions therefore acts on this panel.
     */
    JLanguagePanel JLanguagePanel = new JLanguagePanel();

    GridBagLayout jHeaderCtrlPanelGridBagLayout = new GridBagLayout();

    /**
     * The header save button saves with the success message enabled, unlike the save that
     * confirmQuit triggers.
     */
    JMainHeaderCtrlButton jSaveButton = new JMainHeaderCtrlButton() {
        protected void performButtonAction()
        {
            saveSettings(true);
        }
    };

    /**
     * The quit button takes the same confirmation path as closeWindow, so both ways of leaving ask
     * about unsaved changes.
     */
    JMainHeaderCtrlButton jQuitButton = new JMainHeaderCtrlButton() {
        protected void performButtonAction()
        {
            confirmQuit();
        }
    };

    JLabel jLogoLabel = new JLabel();

    JPanel jLogoPanel = new JPanel();

    ColoredLineBorder logoPanelBorder = new ColoredLineBorder(logoBorderColor, 1);

    BorderLayout jLogoPanelBorderLayout = new BorderLayout(0, 0);

    /**
     * The background image is drawn scaled to the panel's current size before the normal painting;
     * initLayout makes the panel non-opaque, so super.paintComponent does not fill over the image.
     */
    JPanel jBasePanel = new JPanel() {
        public void paintComponent(Graphics g)
        {
            g.drawImage(bgImage, 0, 0, this.getWidth(), this.getHeight(), null);
            super.paintComponent(g);
        }
    };

    BorderLayout jBasePanelBorderLayout = new BorderLayout(4, 0);

    /**
     * The control panel uses the same scheme with the main control image; it is also set
     * non-opaque in initLayout, so the image stays visible.
     */
    JPanel jCtrlPanel = new JPanel() {
        public void paintComponent(Graphics g)
        {
            g.drawImage(mainCtrlBgImage, 0, 0, this.getWidth(), this.getHeight(), null);
            super.paintComponent(g);
        }
    };

    /**
     * The backup button delegates to onBackup, which chooses between backup options and backup
     * progress by edition.
     */
    JMainCtrlButton jBackupButton = new JMainCtrlButton(backupCtrlBgImage) {
        protected void performButtonAction()
        {
            onBackup();
        }
    };

    GridBagLayout jCtrlPanelGridBagLayout = new GridBagLayout();

    /**
     * The restore button opens the edition-specific restore wizard, and the summary data is
     * reloaded afterwards.
     */
    JMainCtrlButton jRestoreButton = new JMainCtrlButton(restoreCtrlBgImage) {
        protected void performButtonAction()
        {
            showRestoreWizard();
        }
    };

    /**
     * The panel paints two vertical gradients mirrored about its middle: upper to lower colour in
     * the top half, then lower back to upper colour in the bottom half.
     */
    JPanel jCtrlBottomPanel = new JPanel() {
        protected void paintComponent(Graphics g)
        {
            Graphics2D g2d = (Graphics2D)g;
            Paint oldPaint = g2d.getPaint();

            int width = this.getWidth();
            int height = this.getHeight();
            // Integer division puts any odd pixel in the bottom band; with a height of 41,
            // midHeight is 20, so the top band covers rows 0 to 19 and the bottom band starts at
            // row 20.
            int midHeight = height / 2;

            g2d.setPaint(new GradientPaint(0, 0, ctrlBottomPanelUpperColor, 0, midHeight, ctrlBottomPanelLowerColor));
            g2d.fillRect(0, 0, width, midHeight);
            g2d.setPaint(new GradientPaint(0, midHeight, ctrlBottomPanelLowerColor, 0, height, ctrlBottomPanelUpperColor));
            g2d.fillRect(0, midHeight, width, height);

            // The previous paint is restored before super.paintComponent, so the default painting
            // and the child components are not drawn with the gradient still set.
            g2d.setPaint(oldPaint);

            super.paintComponent(g);
        }
    };

    GridBagLayout jCtrlBottomPanelGridBagLayout = new GridBagLayout();

    JPanel jCtrlIconPanel = new JPanel();

    /**
     * Each icon's caption is taken from UIResources when the frame is constructed; refreshLanguage
     * later puts the current texts in as tooltips.
     */
    JMainCtrlIcon jUserProfileButton = new JMainCtrlIcon(ctrlProfileIcon, UIResources.resources.getMessage("USER_PROFILE")) {
        protected void performButtonClick()
        {
            showUserProfile();
        }
    };

    JMainCtrlIcon jBackupSourceButton = new JMainCtrlIcon(ctrlSourceIcon, UIResources.resources.getMessage("BACKUP_SOURCE")) {
        protected void performButtonClick()
        {
            editBackupSource();
        }
    };

    JMainCtrlIcon jBackupScheduleButton = new JMainCtrlIcon(ctrlScheduleIcon, UIResources.resources.getMessage("BACKUP_SCHEDULE")) {
        protected void performButtonClick()
        {
            showSchedule();
        }
    };

    JMainCtrlIcon jBackupSettingButton = new JMainCtrlIcon(ctrlSettingIcon, UIResources.resources.getMessage("BACKUP_SETTING")) {
        protected void performButtonClick()
        {
            showSettings();
        }
    };

    JMainCtrlIcon jUnzipButton = new JMainCtrlIcon(ctrlUnzipIcon, UIResources.resources.getMessage("DECRYPT_LOCAL_COPY_WIZARD")) {
        protected void performButtonClick()
        {
            showDecryptLocalCopyWizard();
        }
    };

    JMainCtrlIcon jDecryptButton = new JMainCtrlIcon(ctrlDecryptIcon, UIResources.resources.getMessage("DECRYPT_FILES_WIZARD")) {
        protected void performButtonClick()
        {
            showDecryptFilesWizard();
        }
    };

    /**
     * The help caption formats the product name from AppBranding into the ABOUT_PRODUCT_NAME
     * message.
     */
    JMainCtrlIcon jHelpButton = new JMainCtrlIcon(ctrlHelpIcon, UIResources.resources.getMessage("ABOUT_PRODUCT_NAME", AppBranding.getProductName())) {
        protected void performButtonClick()
        {
            showAbout();
        }
    };

    FlowLayout jCtrlIconPanelFlowLayout = new FlowLayout();

    JSummaryPanel jSummaryPanel = new JSummaryPanel();

    JPanel jCBasePanel = new JPanel();

    BorderLayout jCBasePanelBorderLayout = new BorderLayout(0, 2);

    JPanel jWBasePanel = new JPanel();

    BorderLayout jWBasePanelBorderLayout = new BorderLayout(0, 2);

    JPanel jSavePanel = new JPanel();

    BorderLayout jSaveBorderLayout = new BorderLayout();

    static Class frameClass;

    /**
     * Constructor of JMainFrame.
     */
    public JMainFrame()
    {
        // The frame must be made undecorated before it becomes displayable, because
        // Frame.setUndecorated throws once it is. initLayout comes before initWindow, and
        // applyTheme runs last so that preset colours override the defaults. Any exception is only
        // printed, so the constructor can still return a partly built frame.
        try
        {
            this.setUndecorated(true);
            initLayout();
            initWindow();
            applyTheme();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * jmain is the white content area that pHeader fills and adds to the head panel.
     */
    JPanel jmain = new JPanel();

    JPanel jmainBk = new JPanel();

    JLabel JBtnExclamation = new JLabel();

    /**
     * Builds the whole visible screen in one head panel with absolute positions, 700 pixels wide.
     * From top to bottom it holds the drag strip with its buttons, the title image, five tab
     * images plus a logout block, the main area, and a footer. The main area has the usage summary
     * on the panel named rightPanel at x=1 and the action buttons and news links on the panel
     * named leftPanel at x=449. Several labels owned by jSummaryPanel are moved into this screen.
     */
    private void pHeader()
    {
        int span = 0;
        int ys = 0;
        int h = 35;
        JPanel head = new JPanel();
        // With a null layout every child needs explicit bounds; a child added without them keeps a
        // zero size and is not shown.
        head.setLayout(null);
        head.setOpaque(false);
        Icon hIcon = null;
        {
            // drag
            JPanel dragPanel = new JPanel();
            dragPanel.setLayout(null);
            dragPanel.setOpaque(false);
            dragPanel.setBounds(span + 0, ys + 0, 700, 35);
            // One adapter is registered as both mouse listener and motion listener, because moving
            // a window needs the press events as well as the drag events.
            DragMoveAdapter dm1 = new DragMoveAdapter(this);
            dragPanel.addMouseListener(dm1);
            dragPanel.addMouseMotionListener(dm1);
            {
                JLabel JLblVersion = new JLabel();
                JLblVersion.setBounds(span + 46, ys + 10, 162, 18);
                // Fixed white caption text, drawn over the title image at x=46.
                JLblVersion.setText("\u6668\u5149\u5b58\u50a8 v6.15");
                JLblVersion.setForeground(new Color(255, 255, 255));
                dragPanel.add(JLblVersion);
            }
            {
                // This local variable hides the JBtnExclamation field of the same name; the field
                // is not the label placed here.
                JClkLabel JBtnExclamation = new JClkLabel("/images/panpu/about_normal.png", "/images/panpu/about_hover.png", "/images/panpu/about_normal.png",
                        this, MouseActionFlags.CLK | MouseActionFlags.NOR | MouseActionFlags.HOV);
                // The header buttons sit edge to edge: about at x=592, minimise at 627 (592+35)
                // and close at 662 (627+35), each starting at the top of the strip.
                JBtnExclamation.setBounds(span + 592, ys + 0, 35, 35);
                dragPanel.add(JBtnExclamation);
            }
            {
                JMinCloBut jMinbt = new JMinCloBut("/images/panpu/main/min_normal.png", "/images/panpu/main/min_hover.png",
                        "/images/panpu/main/min_normal.png", this, MouseActionFlags.CLK | MouseActionFlags.NOR | MouseActionFlags.HOV);
                jMinbt.setBorder(null);
                jMinbt.setNor();
                jMinbt.setDoubleBuffered(true);
                jMinbt.setBounds(span + 627, ys + 0, 35, h);
                jMinbt.setOpaque(false);
                jMinbt.setFocusable(false);
                dragPanel.add(jMinbt);
            }
            {
                JMinCloBut jCloseBt = new JMinCloBut("/images/panpu/main/close_normal.png", "/images/panpu/main/close_hover.png",
                        "/images/panpu/main/close_normal.png", this, MouseActionFlags.CLK | MouseActionFlags.NOR | MouseActionFlags.HOV);
                // Only the close button clears isMin; the minimise button keeps whatever value
                // JMinCloBut gives it.
                jCloseBt.isMin = false;
                jCloseBt.setBorder(null);
                jCloseBt.setContentAreaFilled(false);
                jCloseBt.setFocusPainted(false);
                jCloseBt.setDoubleBuffered(true);
                jCloseBt.setNor();
                jCloseBt.setBounds(span + 627 + 35, ys + 0, 42, h);
                jCloseBt.setOpaque(false);
                jCloseBt.setFocusable(false);
                jCloseBt.setSelected(false);
                dragPanel.add(jCloseBt);
            }
            head.add(dragPanel);
        }
        {
            {
                JLabel jlbl = new JLabel();
                // The path begins with a slash, so it is resolved from the classpath root; the
                // class used for the lookup, JLoginFrame here, does not change which file is
                // found.
                hIcon = new ImageIcon(JLoginFrame.class.getResource("/images/panpu/main/title.png"));
                jlbl.setIcon(hIcon);
                jlbl.setBounds(span + 0, ys + 0, 700, 35);
                head.add(jlbl);
            }

            {
                // The tabs are 92 pixels wide and 84 tall and start at y=35, right under the drag
                // strip. They sit at x=0, 92, 184, 276 and 368, and the logout block at 460 with
                // width 240 ends exactly at 700.
                int w = 92;
                int h2 = 84;
                {
                    {
                        JHoverLabel JLblHome = new JHoverLabel("/images/panpu/main/home_normal.png", "/images/panpu/main/home_hover.png",
                                "/images/panpu/main/home_selected.png", MouseActionFlags.CLK | MouseActionFlags.NOR | MouseActionFlags.HOV | MouseActionFlags.SEL, 1);
                        JLblHome.setBounds(span + 0, ys + 35, w, h2);
                        // Only the home tab is marked selected at start; each tab also gets a
                        // distinct trailing number from 1 to 5.
                        JLblHome.setSel();
                        head.add(JLblHome);
                    }
                    {
                        JHoverLabel JLblfb = new JHoverLabel("/images/panpu/main/file_backup_normal.png", "/images/panpu/main/file_backup_hover.png",
                                "/images/panpu/main/file_backup_selected.png", MouseActionFlags.CLK | MouseActionFlags.NOR | MouseActionFlags.HOV | MouseActionFlags.SEL, 2);
                        JLblfb.setBounds(span + w, ys + 35, w, h2);
                        head.add(JLblfb);
                    }
                    {
                        JHoverLabel JLblfr = new JHoverLabel("/images/panpu/main/file_restore_normal.png", "/images/panpu/main/file_restore_hover.png",
                                "/images/panpu/main/file_restore_selected.png", MouseActionFlags.CLK | MouseActionFlags.NOR | MouseActionFlags.HOV | MouseActionFlags.SEL, 3);
                        JLblfr.setBounds(span + w * 2, ys + 35, w, h2);
                        head.add(JLblfr);
                    }
                    {
                        JHoverLabel JLblmn = new JHoverLabel("/images/panpu/main/log_manage_normal.png", "/images/panpu/main/log_manage_hover.png",
                                "/images/panpu/main/log_manage_selected.png", MouseActionFlags.CLK | MouseActionFlags.NOR | MouseActionFlags.HOV | MouseActionFlags.SEL, 4);
                        JLblmn.setBounds(span + w * 3, ys + 35, w, h2);
                        head.add(JLblmn);
                    }
                    {
                        JHoverLabel JLblss = new JHoverLabel("/images/panpu/main/system_set_normal.png", "/images/panpu/main/system_set_hover.png",
                                "/images/panpu/main/system_set_selected.png", MouseActionFlags.CLK | MouseActionFlags.NOR | MouseActionFlags.HOV | MouseActionFlags.SEL, 5);
                        JLblss.setBounds(span + w * 4, ys + 35, w, h2);
                        head.add(JLblss);
                    }
                    {
                        // Inside the logout block the button is added before the background label,
                        // so it is painted above the label and receives the clicks.
                        JPanel jpl = new JPanel();
                        jpl.setLayout(null);
                        {

                            JSaveBut jl2 = new JSaveBut("/images/panpu/main/logout_in_normal.jpg", "/images/panpu/main/logout_in_hover.jpg", null,
                                    this, MouseActionFlags.CLK | MouseActionFlags.NOR | MouseActionFlags.HOV);
                            jl2.setBounds(118, 28, 96, 31);
                            jpl.add(jl2);
                        }
                        {
                            JLabel jl = new JLabel();
                            jl.setIcon(new ImageIcon(JLoginFrame.class.getResource("/images/panpu/main/logout_normal.png")));
                            jl.setBounds(0, 0, 240, 84);
                            jpl.add(jl);
                        }
                        jpl.setBounds(span + w * 5, ys + 35, 240, h2);
                        head.add(jpl);
                    }

                }
            }
            {
                // pWidth is used as the height of the main area and of both of its columns (532
                // pixels).
                int pWidth = 532;
                jmain.setLayout(null);
                {
                    JLabel jl = new JLabel();
                    jl.setIcon(new ImageIcon(JLoginFrame.class.getResource("/images/panpu/main/topLineBk.png")));
                    // The separator image sits at y=119 (84+35), directly under the tabs.
                    jl.setBounds(span + 0, ys + 84 + 35, 700, 6);
                    jmain.add(jl);
                }

                jmain.setBorder(BorderFactory.createLineBorder(new Color(148, 171, 193)));
                jmain.setBackground(new Color(255, 255, 255));
                {
                    // The extra pixel in 533 (pWidth+1) leaves room for the 1-pixel line placed at
                    // y=532 (pWidth) below.
                    jmain.setSize(700, pWidth + 1);
                    {
                        JPanel lin = new JPanel();

                        lin.setSize(700, 1);

                        lin.setBorder(BorderFactory.createLineBorder(new Color(224, 236, 245)));
                        // setBounds overrides the size set just above; the line is inset one pixel
                        // on each side, 698 wide, so it stays inside jmain's border.
                        lin.setBounds(1, pWidth, 698, 1);
                        jmain.add(lin);
                    }
                    {
                        // The summary column takes 62.9% of jmain's width; with a width of 700
                        // that is (int)440.3 = 440, so it spans x=1 to 441 and stays clear of the
                        // action column at 449.
                        int w = (int) (jmain.getWidth() * 0.629);
                        JPanel rightPanel = new JPanel();
                        rightPanel.setLayout(null);
                        rightPanel.setSize(w, pWidth);

                        rightPanel.setBackground(new Color(255, 255, 255));
                        rightPanel.setBounds(1, 7, w, pWidth);
                        {

                            JLabel pp = new JLabel();
                            pp.setIcon(new ImageIcon(JLoginFrame.class.getResource("/images/panpu/main/storage01.png")));
                            pp.setBounds(23, 140, 64, 53);
                            rightPanel.add(pp);
                        }
                        {

                            int userWdith = 315;
                            {

                                JLabel JUser = new JLabel();
                                JUser.setBounds(100, 145, userWdith, 12);
                                JUser.setForeground(new Color(103, 103, 103));
                                // The text is built once from the summary panel's current user
                                // name and used-quota text; later changes to those values do not
                                // update this label.
                                JUser.setText("\u7528\u6237(" + jSummaryPanel.userName + ")  \u5df2\u4f7f\u7528  "
                                        + jSummaryPanel.jUsedQuotaVLabel.getText());

                                rightPanel.add(JUser);
                            }
                            {
                                JLabel progUsedLal = new JLabel();
                                progUsedLal.setIcon(new ImageIcon(JLoginFrame.class.getResource("/images/panpu/main/progUse.png")));
                                // The filled bar width is the used percent scaled to the 312-pixel
                                // track, e.g. 25 gives 78 pixels; longValue drops any fraction
                                // first. It is added before the empty track image, so it is
                                // painted on top of it.
                                progUsedLal.setBounds(102, 167, (int) ((jSummaryPanel.percent.longValue() / 100.0) * 312), 18);
                                rightPanel.add(progUsedLal);
                            }

                            {
                                JLabel progLal = new JLabel();
                                progLal.setIcon(new ImageIcon(JLoginFrame.class.getResource("/images/panpu/main/prog.png")));
                                progLal.setBounds(102, 167, 312, 18);
                                rightPanel.add(progLal);
                            }
                        }
                        {
                            {
                                JLabel ula = new JLabel();
                                ula.setText(jSummaryPanel.used);
                                // This centres the text in a 123-pixel slot by assuming about 6
                                // pixels per character: with "10 GB" (5 characters), (123-30)/2 =
                                // 46, so x = 71. A negative offset from long text is clamped to 0,
                                // so the label starts at 25.
                                int lf = (123 - (jSummaryPanel.used.length() * 6)) / 2;
                                ula.setBounds(25 + (lf > 0 ? lf : 0), 223, 120, 20);
                                rightPanel.add(ula);
                            }
                            {
                                JLabel ula = jSummaryPanel.jDataQuotaVLabel;
                                // The same centring, with a 132-pixel slot: text of 6 characters
                                // gives (132-36)/2 = 48, so x = 196.
                                int lf = (132 - (ula.getText().length() * 6)) / 2;
                                ula.setBounds(148 + (lf > 0 ? lf : 0), 223, 120, 20);
                                rightPanel.add(ula);
                            }
                            {
                                JLabel ula = jSummaryPanel.jRecycleQuotaVLabel;
                                int lf = (132 - (ula.getText().length() * 6)) / 2;
                                ula.setBounds(280 + (lf > 0 ? lf : 0), 223, 120, 20);
                                rightPanel.add(ula);
                            }
                            {
                                JLabel usedLal = new JLabel();
                                usedLal.setIcon(new ImageIcon(JLoginFrame.class.getResource("/images/panpu/main/used.png")));
                                // The usage background image is added after the three value
                                // labels, so it is painted under them.
                                usedLal.setBounds(24, 213, 390, 61);
                                rightPanel.add(usedLal);
                            }

                        }

                        {

                            // Adding a component to another container removes it from its old
                            // parent, so these summary-panel labels and buttons now appear only
                            // inside rightPanel.
                            JIxdariaLabel jTotalBackupVLabel = jSummaryPanel.jTotalBackupVLabel;
                            jTotalBackupVLabel.setBounds(100, 356, 200, 20);
                            rightPanel.add(jTotalBackupVLabel);

                            JTextIconButton jRestoreLogButton = jSummaryPanel.jRestoreLogButton;
                            // The listener reads the static localJMainFrame when the button is
                            // clicked, not this instance, so the log dialog's owner is whichever
                            // frame startApplication last created.
                            jRestoreLogButton.addMouseListener(new MouseAdapter()
                            {
                                public void mouseClicked(MouseEvent evt)
                                {
                                    new JRestoreLogDialog(localJMainFrame, 0).setVisible(true);
                                }
                            });

                            jRestoreLogButton.setBounds(320, 378, 87, 19);
                            rightPanel.add(jRestoreLogButton);

                            // The backup log button sits at y=356 above the restore log button at
                            // y=378, in line with the two total labels at the same heights.
                            JTextIconButton jBackupLogButton = jSummaryPanel.jBackupLogButton;
                            jBackupLogButton.addMouseListener(new MouseAdapter()
                            {
                                public void mouseClicked(MouseEvent evt)
                                {
                                    new JBackupLogDialog(localJMainFrame, 0).setVisible(true);
                                }
                            });
                            jBackupLogButton.setBounds(320, 356, 87, 19);
                            rightPanel.add(jBackupLogButton);

                            JIxdariaLabel jTotalRestoreVLabel = jSummaryPanel.jTotalRestoreVLabel;
                            jTotalRestoreVLabel.setBounds(100, 378, 200, 20);
                            rightPanel.add(jTotalRestoreVLabel);

                            {
                                // The history panel is placed before the log background image is
                                // added, so the background is painted under it.
                                JPanel jCHistoryContentPanel = jSummaryPanel.jCHistoryContentPanel;
                                jCHistoryContentPanel.setBounds(20, 440, 390, 58);
                                rightPanel.add(jCHistoryContentPanel);
                            }

                            {
                                JLabel logLal = new JLabel();
                                logLal.setIcon(new ImageIcon(JLoginFrame.class.getResource("/images/panpu/main/log.png")));
                                // The log background (390x218 at y=291) covers the totals, the log
                                // buttons and the history panel placed above in code.
                                logLal.setBounds(24, 291, 390, 218);
                                rightPanel.add(logLal);
                            }

                        }

                        jmain.add(rightPanel);
                    }
                    {
                        JPanel leftPanel = new JPanel();
                        leftPanel.setLayout(null);
                        leftPanel.setSize(250, pWidth);
                        leftPanel.setBackground(new Color(243, 243, 243));

                        // The action column starts at x=449 and is 250 wide, so it ends at 699,
                        // inside jmain's 1-pixel border.
                        leftPanel.setBounds(449, 7, 250, pWidth);

                        {
                            {
                                JPanel lin = new JPanel();

                                lin.setSize(1, pWidth - 1);

                                lin.setBorder(BorderFactory.createLineBorder(new Color(204, 204, 204)));
                                // A 1-pixel divider runs down the column's left edge, 531 pixels
                                // tall (pWidth - 1), starting at y=1.
                                lin.setBounds(0, 1, 1, pWidth - 1);
                                leftPanel.add(lin);
                            }
                            {
                                JPanel lin = new JPanel();

                                lin.setSize(375, 1);

                                lin.setBorder(BorderFactory.createLineBorder(new Color(204, 204, 204)));
                                lin.setBounds(0, 375, 375, 1);
                                leftPanel.add(lin);
                            }
                            // The three action buttons are 202 wide and 63 tall, stacked at y=140,
                            // 220 and 300, each 80 pixels below the previous one.
                            int lfw = 202;
                            {
                                JBakBut bkLabel = new JBakBut("/images/panpu/main/backup_now_normal.png",
                                        "/images/panpu/main/backup_now_hover.png", "/images/panpu/main/backup_now_normal.png",
                                        this, MouseActionFlags.CLK | MouseActionFlags.NOR | MouseActionFlags.HOV | MouseActionFlags.SEL);
                                bkLabel.setBounds(24, 140, lfw, 63);
                                leftPanel.add(bkLabel);
                            }
                            {
                                JResBut reLabel = new JResBut("/images/panpu/main/restore_file_normal.png",
                                        "/images/panpu/main/restore_file_hover.png", "/images/panpu/main/restore_file_normal.png",
                                        this, MouseActionFlags.CLK | MouseActionFlags.NOR | MouseActionFlags.HOV | MouseActionFlags.SEL);
                                reLabel.setBounds(24, 220, lfw, 63);
                                leftPanel.add(reLabel);
                            }
                            {
                                JGuiBut guLabel = new JGuiBut("/images/panpu/main/backup_guide_normal.png",
                                        "/images/panpu/main/backup_guide_hover.png", "/images/panpu/main/backup_guide_normal.png",
                                        this, MouseActionFlags.CLK | MouseActionFlags.NOR | MouseActionFlags.HOV | MouseActionFlags.SEL);
                                guLabel.setBounds(24, 300, lfw, 63);
                                leftPanel.add(guLabel);
                            }
                            int ww = 60;
                            // The news list is fetched over HTTP while the frame is being built,
                            // and construction waits until the read finishes or fails. On any
                            // exception the trace is printed and LinkLabel.urlsString keeps its
                            // previous value.
                            try
                            {
                                URL cumtURL = new URL("http://news.example/News/NewsList?NewsCount=4");
                                URLConnection context = cumtURL.openConnection();
                                InputStream in = context.getInputStream();
                                BufferedReader br = null;
                                br = new BufferedReader(new InputStreamReader(in, "utf8"));
                                StringBuffer pageBuffer = new StringBuffer();
                                String line = null;
                                // readLine strips line terminators, so the lines are joined with
                                // no separator between them.
                                while ((line = br.readLine()) != null)
                                {
                                    pageBuffer.append(line);
                                }
                                LinkLabel.urlsString = pageBuffer.toString();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            {
                                JLabel faqLabel = new JLabel();
                                faqLabel.setText("<html><b>\u5e38\u89c1\u95ee\u9898</b></html>");
                                faqLabel.setForeground(new Color(70, 69, 67));
                                faqLabel.setBounds(24, 380, ww, 20);
                                leftPanel.add(faqLabel);
                            }
                            int bmargin = 28;
                            {
                                // LinkLabel.getIns is called four times; each non-null result is
                                // placed 28 pixels lower than the one before (y=408, 436, 464,
                                // 492) and is given 15 pixels of width per character of its text.
                                // A null result is skipped.
                                LinkLabel url = LinkLabel.getIns();
                                if (url != null)
                                {
                                    url.setBounds(24, 408, url.getUrlText().length() * 15, 20);
                                    leftPanel.add(url);
                                }
                            }
                            {
                                LinkLabel url = LinkLabel.getIns();
                                if (url != null)
                                {
                                    url.setBounds(24, 408 + bmargin, url.getUrlText().length() * 15, 20);
                                    leftPanel.add(url);
                                }
                            }
                            {
                                LinkLabel url = LinkLabel.getIns();
                                if (url != null)
                                {
                                    url.setBounds(24, 408 + bmargin * 2, url.getUrlText().length() * 15, 20);
                                    leftPanel.add(url);
                                }
                            }
                            {
                                LinkLabel url = LinkLabel.getIns();
                                if (url != null)
                                {
                                    url.setBounds(24, 408 + bmargin * 3, url.getUrlText().length() * 15, 20);
                                    leftPanel.add(url);
                                }
                            }
                        }

                        jmain.add(leftPanel);
                    }

                    head.add(jmain);
                }
            }

        }
        // jmainBk is given a white background, the same border colour as jmain and a 700x533 size.
        jmainBk.setLayout(null);
        {
            jmainBk.setBorder(BorderFactory.createLineBorder(new Color(148, 171, 193)));
            jmainBk.setBackground(new Color(255, 255, 255));
            {
                jmainBk.setSize(700, 533);

            }
        }
        {
            // The footer starts at y=531 and is 33 tall, so it ends at 564; this matches the
            // 700x564 minimum size set in initWindow.
            JPanel jfoot = new JPanel();
            jfoot.setBorder(BorderFactory.createLineBorder(new Color(148, 171, 193)));
            jfoot.setBackground(new Color(238, 246, 252));
            jfoot.setSize(700, 33);
            {
                jfoot.setBounds(span + 0, 531, 700, 33);
                jfoot.setLayout(null);
            }
            head.add(jfoot);
        }
        // The content pane's BorderLayout is installed by initLayout before pHeader runs, so the
        // CENTER constraint used here is honoured.
        getContentPane().add(head, BorderLayout.CENTER);

        getContentPane().setBackground(new Color(255, 255, 255));

    }

    /**
     * Runs pHeader, then configures and assembles a second component tree. In that tree jBasePanel
     * holds jWBasePanel in the west (logo on top, control panel below) and jCBasePanel in the
     * centre (header controls on top, summary panel below).
     */
    private void initLayout()
    {
        // Set border layout
        getContentPane().setLayout(thisBorderLayout);

        // pHeader must run after the layout is set, because it adds the head panel with a
        // BorderLayout constraint.
        pHeader();

        // jBasePanel
        jHeaderCtrlPanel.setBorder(headerCtrlPanelBorder);
        jHeaderCtrlPanel.setBackground(headerCtrlPanelBackgroundColor);
        jHeaderCtrlPanel.setLayout(jHeaderCtrlPanelGridBagLayout);

        // jHeaderCtrlPanel - JSavePanel
        jSaveButton.setButtonText(UIResources.resources.getMessage("SAVE_SETTING"));
        jSaveButton.setButtonIcon(headerCtrlSaveIcon);

        // jHeaderCtrlPanel - JQuitPanel
        jQuitButton.setButtonText(UIResources.resources.getMessage("QUIT"));
        jQuitButton.setButtonIcon(headerCtrlQuitIcon);

        // jBasePanel - JLogoLabel
        jLogoLabel.setBackground(Color.white);
        jLogoLabel.setPreferredSize(new Dimension(194, 37));

        // jBasePanel is made non-opaque so that its own paintComponent background image is not
        // filled over.
        jBasePanel.setLayout(jBasePanelBorderLayout);
        jBasePanel.setOpaque(false);
        jBasePanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        // jCtrlPanel - jBackupButton
        jBackupButton.setOpaque(false);
        jBackupButton.setButtonText(UIResources.resources.getMessage("BACKUP"));
        jBackupButton.setButtonIcon(ctrlBackupIcon);

        // jBasePannel - jCtrlPanel
        jCtrlPanel.setLayout(jCtrlPanelGridBagLayout);

        // jCtrlPanel - jRestoreButton
        jRestoreButton.setOpaque(false);
        jRestoreButton.setButtonText(UIResources.resources.getMessage("RESTORE"));
        jRestoreButton.setButtonIcon(ctrlRestoreIcon);

        // jCtrlPanel - jCtrlBottomPanel
        jCtrlBottomPanel.setBorder(ctrlBottomPanelBorder);
        jCtrlBottomPanel.setLayout(jCtrlBottomPanelGridBagLayout);
        jCtrlBottomPanel.setOpaque(false);

        // jCtrlBottomPanel - jCtrlIconPanel
        jCtrlIconPanel.setLayout(jCtrlIconPanelFlowLayout);
        jCtrlIconPanel.setOpaque(false);

        // With zero gaps the seven control icons sit edge to edge in one row.
        jCtrlIconPanelFlowLayout.setHgap(0);
        jCtrlIconPanelFlowLayout.setVgap(0);

        jCtrlPanel.setOpaque(false);

        jCBasePanel.setLayout(jCBasePanelBorderLayout);
        jWBasePanel.setLayout(jWBasePanelBorderLayout);
        jLogoPanel.setLayout(jLogoPanelBorderLayout);

        jWBasePanel.setOpaque(false);
        jCBasePanel.setOpaque(false);
        jLogoPanel.setBorder(logoPanelBorder);

        jSavePanel.setLayout(jSaveBorderLayout);

        // Add components
        jCtrlIconPanel.add(jUserProfileButton);
        jCtrlIconPanel.add(jBackupSourceButton);
        jCtrlIconPanel.add(jBackupScheduleButton);
        jCtrlIconPanel.add(jBackupSettingButton);
        jCtrlIconPanel.add(jUnzipButton);
        jCtrlIconPanel.add(jDecryptButton);
        jCtrlIconPanel.add(jHelpButton);
        // Backup and restore take rows 0 and 1 with a 2-pixel bottom gap and fill horizontally.
        // The bottom panel in row 2 has weighty 1.0 and fill BOTH, so it absorbs all extra height.
        jCtrlPanel.add(jBackupButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 0), 0, 0));
        jCtrlPanel.add(jRestoreButton, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 0), 0, 0));
        jCtrlPanel.add(jCtrlBottomPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // The icon row has no fill and is anchored SOUTH with weighty 1.0, so it stays at the
        // bottom of the gradient panel.
        jCtrlBottomPanel.add(jCtrlIconPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0, GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        jBasePanel.add(jCBasePanel, BorderLayout.CENTER);
        jCBasePanel.add(jHeaderCtrlPanel, BorderLayout.NORTH);
        jCBasePanel.add(jSummaryPanel, BorderLayout.CENTER);
        jWBasePanel.add(jCtrlPanel, BorderLayout.CENTER);
        jWBasePanel.add(jLogoPanel, BorderLayout.NORTH);
        jLogoPanel.add(jLogoLabel, BorderLayout.CENTER);
        jBasePanel.add(jWBasePanel, BorderLayout.WEST);

        jSavePanel.setOpaque(false);
        // The language panel sits in column 0, row 1; the save panel spans both rows in column 1
        // with weightx 1.0, so it takes the spare width. That pushes the save button, which sits
        // at its EAST edge, against the quit button in column 2.
        jHeaderCtrlPanel.add(JLanguagePanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        jHeaderCtrlPanel.add(jSavePanel, new GridBagConstraints(1, 0, 1, 2, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(0, 5, 0, 0), 0, 0));
        jHeaderCtrlPanel.add(jQuitButton, new GridBagConstraints(2, 0, 1, 2, 0.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(0, 5, 0, 0), 0, 0));

        jSavePanel.add(jSaveButton, BorderLayout.EAST);

    }

    /**
     * Initliaize the jMainFrame
     */
    private void initWindow()
    {
        // Config the jMainFrame properties
        setIconImage(AppBranding.getFrameIcon());
        // The window icon, title and logo all come from AppBranding; edition rules are applied
        // here, before applyTheme runs.
        setTitle(AppBranding.getProductName());

        // Config logo label
        jLogoLabel.setIcon(AppBranding.getLogoIcon());

        // Apply edition restrictions
        applyEditionPermissions();

        // Set minimum windown size
        this.minimumSize = new Dimension(700, 564);
    }

    /**
     * Sets visibility and access for each control according to the edition. The language panel is
     * hidden when LicenseConfig locks the language. Source and schedule are never visible in the
     * OBM edition. Outside it, each one shows only when ComponentAccessHelper grants read access
     * to its key.
     */
    private void applyEditionPermissions()
    {
        // Language panel
        JLanguagePanel.setVisible(!LicenseConfig.isLanguageLocked());

        // OBM and ACB use different permission keys
        boolean isObm = ProductContext.isObm();
        jBackupSourceButton.setVisible(!isObm && ComponentAccessHelper.canRead("ACB-MF-10004"));
        jBackupScheduleButton.setVisible(!isObm && ComponentAccessHelper.canRead("ACB-MF-10005"));

        // Each edition checks its own set of keys. Source and schedule are not passed to
        // applyAccess in the OBM branch, because the lines above already hide them there.
        if (isObm)
        {
            ComponentAccessHelper.applyAccess(jBackupButton, "OBM-MF-10001");
            ComponentAccessHelper.applyAccess(jRestoreButton, "OBM-MF-10002");
            ComponentAccessHelper.applyAccess(jUserProfileButton, "OBM-MF-10003");
            ComponentAccessHelper.applyAccess(jBackupSettingButton, "OBM-MF-10004");
            ComponentAccessHelper.applyAccess(jUnzipButton, "OBM-MF-10005");
            ComponentAccessHelper.applyAccess(jDecryptButton, "OBM-MF-10006");
            ComponentAccessHelper.applyAccess(jHelpButton, "OBM-MF-10007");
            ComponentAccessHelper.applyAccess(jSaveButton, "OBM-MF-10008");
        }
        else
        {
            // The ACB branch gives no key to the unzip and decrypt icons and hides both of them
            // below.
            ComponentAccessHelper.applyAccess(jBackupButton, "ACB-MF-10001");
            ComponentAccessHelper.applyAccess(jRestoreButton, "ACB-MF-10002");
            ComponentAccessHelper.applyAccess(jUserProfileButton, "ACB-MF-10003");
            ComponentAccessHelper.applyAccess(jBackupSettingButton, "ACB-MF-10006");
            ComponentAccessHelper.applyAccess(jHelpButton, "ACB-MF-10007");
            ComponentAccessHelper.applyAccess(jSaveButton, "ACB-MF-10008");

            // OBM-only buttons: hide
            jUnzipButton.setVisible(false);
            jDecryptButton.setVisible(false);
        }
    }

    /**
     * Without a cached login preset, the defaults set in the field initialisers stay. With one,
     * the colour fields are replaced and read wherever they are used later; the gradient painter
     * shows them on its next repaint. The logo panel background and the logo border line are set
     * directly, because their components already hold a colour.
     */
    private void applyTheme()
    {
        LoginPreset loginPreset = CacheManager.getLoginPreset();

        // apply preset
        if (loginPreset != null)
        {
            backgroundColor = loginPreset.getBackgroundColor();
            logoPanelBorder.setLineColor(loginPreset.getLogoBorderColor());

            jLogoPanel.setBackground(loginPreset.getLogoBgColor());

            // Paremeters: control panel
            ctrlBottomPanelBorderColor = loginPreset.getCtrlBottomPanelBorderColor();
            ctrlBottomPanelUpperColor = loginPreset.getCtrlBottomPanelUpperColor();
            ctrlBottomPanelLowerColor = loginPreset.getCtrlBottomPanelLowerColor();

            // Parameters: header control panel
            headerCtrlPanelBorderColor = loginPreset.getHeaderCtrlPanelBorderColor();
        }

        // Save / quit button text color
        jSaveButton.setTextColor(Color.black);
        // The save and quit text is set to black whether or not a preset was applied.
        jQuitButton.setTextColor(Color.black);
    }

    /**
     * A null argument is ignored. If UploadBase has no list yet, a new one is created and
     * registered first, so later getBackupSets calls return the same list that receives the set.
     * Duplicates are not checked.
     */
    private static void addToBackupSetList(BackupSetInfo bs)
    {
        // Update backup set info
        if (bs == null)
        {
            return;
        }

        ArrayList backupSetArray = UploadBase.getBackupSets();

        // create list to store backup set;
        if (backupSetArray == null)
        {
            backupSetArray = new ArrayList();
            UploadBase.setBackupSets(backupSetArray);
        }
        backupSetArray.add(bs);
    }

    /**
     * The wizard is created with this class's shared static listener, so every wizard opened here
     * reports to the same MainFrameBackupSetListener.
     */
    private static void showNewBackupSetWizard(Frame f)
    {
        // Clean the backup set array before create new backup set.
        UploadBase.setBackupSets(new ArrayList());

        JNewBackupSetWizardDialog dialog = new JNewBackupSetWizardDialog(f, null, true);

        dialog.addBackupSetListener(backupSetListener);
        dialog.setVisible(true);
    }

    /**
     * Opens the backup source editor for one given set, owned by the given frame.
     */
    private static void showBackupSourceDialog(Frame f, BackupSetInfo bs)
    {
        JBuSrcDialog bsDialog = new JBuSrcDialog(f, bs);
        bsDialog.setVisible(true);
    }

    /**
     * A disabled set always fails, and a null set throws a NullPointerException. For the two
     * virtualization type strings, the matching quota from ProfileHandler minus the current count
     * from UploadBase must stay above zero: quota 5 with count 3 passes, while 5 with 5 fails. Any
     * other type, including a null type, passes once enabled.
     */
    public static boolean isWithinVmLimit(BackupSetInfo bs)
    {
        if (!bs.isEnabled())
        {
            return false;
        }

        String type = bs.getType();

        if ("VMware Virtualization".equals(type))
        {
            int vmQuota = ProfileHandler.getVMwareQuota();

            if (vmQuota - UploadBase.getVMwareVmCount() <= 0)
            {
                return false;
            }
        }
        else if ("Microsoft Windows Virtualization".equals(type))
        {
            int vmQuota = ProfileHandler.getHyperVQuota();

            if (vmQuota - UploadBase.getHyperVVmCount() <= 0)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Steps run in this order: show the frame, which also closes the splash, then ask for a
     * password if the stored one requires it, reload project info, and then process the backup
     * sets. The password dialog is shown after the frame, so the frame can be its owner.
     */
    public static void startApplication()
    {
        localJMainFrame = new JMainFrame();
        localJMainFrame.setVisible(true);

        // Check if a password is required
        ConfigurationFile config;

        // The stored configuration supplies the password that JPasswordDialog.isPasswordRequired
        // checks.
        config = LoginSettingsStore.getConfig();

        String configPassword = config.getPassword();
        if (JPasswordDialog.isPasswordRequired(configPassword))
        {
            JPasswordDialog passwordDialog = new JPasswordDialog(localJMainFrame, true);

            passwordDialog.setVisible(true);
        }

        // Any failure while reloading project info is ignored, and startup goes on with whatever
        // backup sets UploadBase returns next.
        try
        {
            ActionHandler.reloadProjectInfo();
        }
        catch (Throwable t)
        {
            // Do nothing here
        }

        ArrayList basArray = UploadBase.getBackupSets();

        // Without OBM only the first set is handled (basSize stays 1), while OBM walks them all:
        // with 3 sets, ACB runs only i=0 and OBM runs i=0 to 2. A null or empty list opens the
        // new-backup-set wizard instead.
        if (basArray != null && basArray.size() > 0)
        {
            int basSize = 1;
            if (ProductContext.isObm())// For OBM, handle all backup sets
            {
                basSize = basArray.size();
            }

            boolean isFirstBS = true;

            for (int i = 0; i < basSize; i++)
            {
                BackupSetInfo bs = (BackupSetInfo)basArray.get(i);

                // Sets that are in progress are skipped only in the OBM edition; in the other
                // edition the single set is always handled.
                if (ProductContext.isObm() && bs.isInProgress())
                {
                    continue; //ignore inprogress bs for OBM
                }

                // A local backup set gets its source dialog and then skips scheduling entirely,
                // because of the continue.
                if (bs.isLocalBackup())
                {
                    showBackupSourceDialog(localJMainFrame, bs);

                    continue;
                }
                else
                {
                    // For other sets the source dialog opens only within the VM limit, and errors
                    // from it are ignored. Scheduling below runs whether or not the limit check
                    // passed.
                    if (isWithinVmLimit(bs))
                    {
                        try
                        {
                            showBackupSourceDialog(localJMainFrame, bs);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }

                try
                {
                    UploadBase.scheduleBackup(localJMainFrame, bs, true);
                }
                catch (Throwable t)
                {
                    // Only the first scheduling failure is reported; after that isFirstBS is
                    // false, and later failures pass silently.
                    if (isFirstBS)
                    {
                        isFirstBS = false;
                        ActionHandler.showError(localJMainFrame, t.getMessage());
                    }
                }
            }
        }
        else
        {
            // Show wizard when there is no backup set
            showNewBackupSetWizard(localJMainFrame);
        }
    }

    /**
     * A backup starts only when UploadBase reports the set as ready and not already running; any
     * failure from startBackup is ignored.
     */
    protected static void runBackup(Container c, BackupSetInfo bs)
    {
        if (UploadBase.isBackupReady(bs) && !UploadBase.isBackupRunning(bs))
        {
            try
            {
                ActionHandler.startBackup(c, bs);
            }
            catch (Throwable t)
            {
            }
        }
    }

    /**
     * OBM gets its own settings dialog; every other edition gets the ACB one.
     */
    public void showSettings()
    {
        if (ProductContext.isObm())
        {
            new JOBMSettingDialog(this).setVisible(true);
        }
        else
        {
            new JACBSettingDialog(this).setVisible(true);
        }
    }

    public void showUserProfile()
    {
        new JUserProfileDialog(this).setVisible(true);
    }

    /**
     * Reached from onBackup only in the OBM edition.
     */
    private void showBackupOptions()
    {
        new BackupOptionsDialog(this).setVisible(true);
    }

    private void showDecryptLocalCopyWizard()
    {
        new JDecryptLocalCopyWizardDialog(this).setVisible(true);
    }

    private void showDecryptFilesWizard()
    {
        new JDecryptFilesWizardDialog(this).setVisible(true);
    }

    /**
     * Only the first backup set is used. An empty or null list, or a first element that is not a
     * BackupSetInfo, returns without showing anything, and a failure is shown as an error message.
     * The set's own backup type is passed along with an empty string.
     */
    public void showBackupProgress()
    {
        ArrayList basArray = UploadBase.getBackupSets();
        if (basArray != null && basArray.size() > 0)
        {
            Object obj = basArray.get(0);
            if (!(obj instanceof BackupSetInfo))
            {
                return;
            }
            BackupSetInfo bs = (BackupSetInfo)obj;

            try
            {
                JMultitaskBackupProgressDialog.showDialog(this, bs, "", bs.getBackupType());
            }
            catch (Throwable t)
            {
                ActionHandler.showError(this, t.getMessage());
            }

            return;
        }
    }

    /**
     * Also reachable from outside the class through the static runAbout accessor.
     */
    private void showAbout()
    {
        new AboutDialog(this).setVisible(true);
    }

    /**
     * The summary panel reloads its data after the chosen dialog's setVisible returns, in both
     * editions.
     */
    public void onBackup()
    {
        if (ProductContext.isObm())
        {
            showBackupOptions();
        }
        else
        {
            showBackupProgress();
        }
        jSummaryPanel.loadSummaryData();
    }

    /**
     * As in onBackup, the summary data is reloaded after the wizard's setVisible returns.
     */
    private void showRestoreWizard()
    {
        if (ProductContext.isObm())
        {
            new JRestoreWizardDialog(this).setVisible(true);
        }
        else
        {
            new JACBRestoreWizardDialog(this).setVisible(true);
        }
        jSummaryPanel.loadSummaryData();
    }

    /**
     * The save prompt appears only when ProfileHandler reports unsaved changes. A result of -1
     * stops the quit, 2 saves without the success message, and any other result quits without
     * saving. After that the ad panel is refreshed and branding resources are released before the
     * superclass quit runs.
     */
    @Override
    protected void confirmQuit()
    {
        if (ProfileHandler.hasUnsavedChanges())
        {
            int confirmSave = JBasicConfirmDialog.showConfirmDialog(this, AppBranding.getProductName(), UIResources.resources.getMessage("SAVE_BACKUP_SET_SETTINGS_TO_BACKUP_SERVER"));

            if (confirmSave == -1)
            {
                return;
            }

            if (confirmSave == 2)
            {
                saveSettings(false);
            }
        }
        jSummaryPanel.refreshAdPanel();
        AppBranding.releaseResources();

        super.confirmQuit();
    }

    /**
     * The window close goes through confirmQuit, so closing the window also asks about unsaved
     * changes.
     */
    protected void closeWindow()
    {
        confirmQuit();
    }

    /**
     * On a failed save the exception message is shown in an error dialog and the frame stays open.
     * The success message appears only when the argument is true, so the header save button shows
     * it but the save from the quit prompt does not.
     */
    protected void saveSettings(boolean showSaveSettingsMessage)
    {
        try
        {
            ActionHandler.saveSettings();

            if (showSaveSettingsMessage)
            {
                ActionHandler.showInfo(this, UIResources.resources.getMessage("SAVE_SETTING_SUCCESS_MSG"));
            }
        }
        catch (Exception e)
        {
            JMessageDialog dialog = new JMessageDialog(this, e.getMessage(), JOptionPane.ERROR_MESSAGE);
            dialog.setVisible(true);
        }
    }

    /**
     * The editor always opens on backup set 0 from UploadBase.
     */
    public void editBackupSource()
    {
        JBuSrcDialog buSrcDialog = new JBuSrcDialog(this, UploadBase.getBackupSet(0));
        buSrcDialog.setVisible(true);
    }

    /**
     * Opens the backup schedule dialog, owned by this frame.
     */
    public void showSchedule()
    {
        BackupScheduleDialog dialog = new BackupScheduleDialog(this);
        dialog.setVisible(true);
    }

    /**
     * Showing the frame closes the splash screen first; hiding it leaves the splash alone.
     */
    public void setVisible(boolean b)
    {
        if (b)
        {
            JSplashScreen.closeSplash();
        }

        super.setVisible(b);
    }

    /**
     * Button labels and icon tooltips are re-read from UIResources, so a language switch shows up
     * without rebuilding the frame; the summary panel refreshes its own texts.
     */
    @Override
    protected void refreshLanguage()
    {
        // Language for buttons
        jBackupButton.setButtonText(UIResources.resources.getMessage("BACKUP"));
        jRestoreButton.setButtonText(UIResources.resources.getMessage("RESTORE"));
        jQuitButton.setButtonText(UIResources.resources.getMessage("QUIT"));

        // Language for icons
        jUserProfileButton.setToolTipText(UIResources.resources.getMessage("USER_PROFILE"));
        jBackupSourceButton.setToolTipText(UIResources.resources.getMessage("BACKUP_SOURCE"));
        jBackupScheduleButton.setToolTipText(UIResources.resources.getMessage("BACKUP_SCHEDULE"));
        jBackupSettingButton.setToolTipText(UIResources.resources.getMessage("BACKUP_SETTING"));
        jUnzipButton.setToolTipText(UIResources.resources.getMessage("DECRYPT_LOCAL_COPY_WIZARD"));
        jDecryptButton.setToolTipText(UIResources.resources.getMessage("DECRYPT_FILES_WIZARD"));
        jHelpButton.setToolTipText(UIResources.resources.getMessage("ABOUT_PRODUCT_NAME", AppBranding.getProductName()));

        jSummaryPanel.refreshTexts();
    }

    /**
     * Resolves a class by name, rethrowing a missing class as NoClassDefFoundError.
     */
    static Class loadClass(String className) throws Throwable
    {
        // A missing class is rethrown as NoClassDefFoundError with the original exception as its
        // cause. initCause returns a Throwable, which is why the method declares throws Throwable.
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException x)
        {
            throw new NoClassDefFoundError().initCause(x);
        }
    }

    /**
     * accessor to addToBackupSetList(...) of class JMainFrame
     */
    static void addBackupSet(BackupSetInfo bs)
    {
        // Package-level entry point that hands the set to the private addToBackupSetList.
        addToBackupSetList(bs);
    }

    /**
     * accessor to bgImage
     */
    static Image getBgImage()
    {
        // Returns the shared static background image loaded when the class was initialised.
        return bgImage;
    }

    // access to showRestoreWizard();
    static void runRestoreWizard(JMainFrame x)
    {
        // The static run* accessors let other classes in the package call this frame's private
        // dialog methods on a given instance.
        x.showRestoreWizard();
    }

    /**
     * Returns the shared control-panel background image used by jCtrlPanel.
     */
    static Image getMainCtrlBgImage()
    {
        return mainCtrlBgImage;
    }


    // access to showDecryptLocalCopyWizard();
    static void runDecryptLocalCopy(JMainFrame x)
    {
        // Opens the decrypt-local-copy wizard for the given frame.
        x.showDecryptLocalCopyWizard();
    }

    // access to showDecryptFilesWizard();
    static void runDecryptFiles(JMainFrame x)
    {
        // Opens the decrypt-files wizard for the given frame.
        x.showDecryptFilesWizard();
    }

    // access to showAbout();
    static void runAbout(JMainFrame x)
    {
        // Opens the about dialog for the given frame.
        x.showAbout();
    }

    /**
     * startApplication assigns this field, and the log-button listeners built in pHeader read it,
     * so it holds the frame that startApplication last created.
     */
    static JMainFrame localJMainFrame = null;

}
