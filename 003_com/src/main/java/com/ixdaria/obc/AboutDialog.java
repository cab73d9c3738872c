/*
 * Builds and fills a modal-style About dialog. Both constructors run init, which does three steps
 * in order: build a fixed tree of BorderLayout panels, fill it from resource messages and the
 * current BackupContext, then apply theme colours. The dialog has a caption column on the left and
 * a value column on the right. Each contact row (company, website, telephone, email, server) is
 * hidden together with the spacer above it when it has nothing to show. The provider heading
 * disappears when no row is left. The help link appears only when help files exist. Those files
 * are listed once into static fields that every dialog and openHelp share.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import com.ixdaria.afc.ui.JIxdariaLabel;

public class AboutDialog extends BaseDialog2 {
    /**
     * Both icons are loaded once per class from the classpath, not once per dialog.
     */
    private static final Icon cancelIcon = new ImageIcon(AboutDialog.class.getResource("/images/ico-b_cancel.png"));
    private static final Icon questionIcon = new ImageIcon(AboutDialog.class
            .getResource("/images/ico12_question_s.png"));

    /**
     * Default gradient colours; applyTheme overwrites them only when a look and feel is available.
     */
    protected Color upperGradient = ColorUtil.parseColor("DFE8EF");
    protected Color lowerGradient = ColorUtil.parseColor("F6F9FB");

    /**
     * A process-wide cache filled by countHelpFiles. Once filesLoaded is true the bin folder is
     * never listed again, so help files added later are not seen. binFiles stays null if the
     * folder is missing or cannot be listed.
     */
    protected static boolean filesLoaded = false;
    protected static File[] binFiles = null;

    BorderLayout rootLayout = new BorderLayout();
    JPanel mainPanel = new MainPanel(this);
    BorderLayout mainLayout = new BorderLayout();
    JLabel headerLabel = new JLabel();
    JPanel contentPanel = new JPanel();
    BorderLayout contentLayout = new BorderLayout();
    /**
     * The version caption is replaced by the full version text in loadInfo. The provider caption
     * stays as loaded here.
     */
    JIxdariaLabel versionLabel = new JIxdariaLabel(UIRes.res.getMessage("VERSION"));
    JIxdariaLabel providerLabel = new JIxdariaLabel(UIRes.res.getMessage("BACKUP_SERVICE_PROVIDER"));
    JPanel infoPanel = new JPanel();
    BorderLayout infoLayout = new BorderLayout(8, 0);
    JPanel leftPanel = new JPanel();
    BorderLayout leftLayout = new BorderLayout();
    /**
     * Each caption gets " :" appended after the localized text, so translations must not include
     * their own colon.
     */
    JIxdariaLabel companyLabel = new JIxdariaLabel(new StringBuffer().append(UIRes.res.getMessage("COMPANY")).append(" :").toString());
    JIxdariaLabel websiteLabel = new JIxdariaLabel(new StringBuffer().append(UIRes.res.getMessage("WEBSITE")).append(" :").toString());
    JPanel contactLabelPanel = new JPanel();
    BorderLayout contactLabelLayout = new BorderLayout();
    JIxdariaLabel telephoneLabel = new JIxdariaLabel(new StringBuffer().append(UIRes.res.getMessage("TELEPHONE")).append(" :").toString());
    JIxdariaLabel emailLabel = new JIxdariaLabel(new StringBuffer().append(UIRes.res.getMessage("CONTACT_EMAIL")).append(" :").toString());
    JIxdariaLabel serverLabel = new JIxdariaLabel(new StringBuffer().append(UIRes.res.getMessage("BACKUP_SERVER")).append(" :").toString());
    JPanel rightPanel = new JPanel();
    BorderLayout rightLayout = new BorderLayout();
    JIxdariaLabel companyValue = new JIxdariaLabel();
    JIxdariaLabel websiteValue = new JIxdariaLabel();
    JPanel emailPanel = new JPanel();
    BorderLayout emailLayout = new BorderLayout();
    JIxdariaLabel emailValue = new JIxdariaLabel();
    JIxdariaLabel telephoneValue = new JIxdariaLabel();
    JIxdariaLabel serverValue = new JIxdariaLabel();
    JPanel bottomPanel = new JPanel();
    BorderLayout bottomLayout = new BorderLayout(4, 0);
    JPanel closePanel = new JPanel();
    FlowLayout closeLayout = new FlowLayout(FlowLayout.RIGHT, 4, 0);
    protected IconButton3 closeButton = new ClickableLink(this, UIRes.res.getMessage("CLOSE"), cancelIcon);
    JIxdariaLabel questionLabel = new JIxdariaLabel(questionIcon);
    ForgotPasswordButton helpButton = new FixedHeightLabel(this, UIRes.res.getMessage("HELP"), null);
    JPanel helpPanel = new JPanel();
    BorderLayout helpLayout = new BorderLayout(4, 0);
    JPanel companyLabelPanel = new JPanel();
    BorderLayout companyLabelLayout = new BorderLayout();
    /**
     * The 3-pixel vertical spacers sit between rows. Each one is hidden together with the row
     * below it, so a hidden row leaves no gap.
     */
    Component companyStrut = Box.createVerticalStrut(3);
    JPanel telephoneLabelPanel = new JPanel();
    BorderLayout telephoneLabelLayout = new BorderLayout();
    Component telephoneTopStrut = Box.createVerticalStrut(3);
    Component telephoneBottomStrut = Box.createVerticalStrut(3);
    Component contactStrut = Box.createVerticalStrut(3);

    JPanel companyPanel = new JPanel();
    BorderLayout companyLayout = new BorderLayout();
    Component companyValueStrut = Box.createVerticalStrut(3);
    JPanel telephonePanel = new JPanel();
    BorderLayout telephoneLayout = new BorderLayout();
    Component telephoneValueTopStrut = Box.createVerticalStrut(3);
    Component telephoneValueBottomStrut = Box.createVerticalStrut(3);
    Component emailValueStrut = Box.createVerticalStrut(3);
    JPanel providerPanel = new JPanel();
    BorderLayout providerLayout = new BorderLayout();
    /**
     * An 11-pixel gap separates the provider heading from the version line above it.
     */
    Component providerTopStrut = Box.createVerticalStrut(11);
    Component providerBottomStrut = Box.createVerticalStrut(3);

    public AboutDialog() {
        init();
    }

    public AboutDialog(Frame parent) {
        super(parent);
        init();
    }

    /**
     * The three steps share one try block. An exception in any step prints a stack trace and skips
     * the steps after it. For example, a failure in loadInfo leaves the theme colours unapplied,
     * but the dialog is still constructed.
     */
    private final void init() {
        try {
            layoutComponents();
            loadInfo();
            applyTheme();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the left column from three stacked panels: company and website at NORTH, telephone at
     * CENTER, email and server at SOUTH. The right column mirrors it with the value labels.
     * Captions line up with their values only while the same rows and spacers are hidden in both
     * columns, which the set*Visible helpers keep in step.
     */
    private final void layoutComponents() {
        getContentPane().setLayout(rootLayout);
        bottomPanel.setLayout(bottomLayout);
        closePanel.setLayout(closeLayout);
        closeLayout.setAlignment(FlowLayout.RIGHT);
        bottomPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 8, 8));
        bottomPanel.setOpaque(false);
        // The -4 horizontal insets cancel the FlowLayout's 4-pixel gap at the panel edges. This
        // lets the close button line up with the 8-pixel border of bottomPanel.
        closePanel.setBorder(BorderFactory.createEmptyBorder(0, -4, 0, -4));
        closePanel.setOpaque(false);
        // A fixed 335x68 area that shows the logo icon set in loadInfo.
        headerLabel.setPreferredSize(new Dimension(335, 68));
        mainPanel.setOpaque(false);
        contentPanel.setBorder(BorderFactory.createEmptyBorder(15, 30, 20, 30));
        contentPanel.setOpaque(false);
        contentPanel.setLayout(contentLayout);
        infoPanel.setLayout(infoLayout);
        infoPanel.setOpaque(false);
        leftPanel.setLayout(leftLayout);
        rightPanel.setLayout(rightLayout);
        contactLabelPanel.setLayout(contactLabelLayout);
        emailPanel.setLayout(emailLayout);
        leftPanel.setOpaque(false);
        contactLabelPanel.setOpaque(false);
        rightPanel.setOpaque(false);
        emailPanel.setOpaque(false);
        helpPanel.setLayout(helpLayout);
        helpPanel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 0));
        helpPanel.setOpaque(false);

        companyLabelPanel.setLayout(companyLabelLayout);
        telephoneLabelPanel.setLayout(telephoneLabelLayout);
        telephoneLabelPanel.setOpaque(false);
        companyLabelPanel.setOpaque(false);

        companyPanel.setLayout(companyLayout);
        companyPanel.setOpaque(false);
        telephonePanel.setLayout(telephoneLayout);
        telephonePanel.setOpaque(false);
        providerPanel.setLayout(providerLayout);
        providerPanel.setOpaque(false);
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        mainPanel.setLayout(mainLayout);
        mainPanel.add(bottomPanel, BorderLayout.SOUTH);
        bottomPanel.add(closePanel, BorderLayout.CENTER);
        closePanel.add(closeButton);
        mainPanel.add(contentPanel, BorderLayout.CENTER);
        mainPanel.add(headerLabel, BorderLayout.NORTH);
        contentPanel.add(infoPanel, BorderLayout.SOUTH);
        infoPanel.add(leftPanel, BorderLayout.WEST);
        infoPanel.add(rightPanel, BorderLayout.CENTER);
        // The server value goes under the email value in the same panel, matching the email and
        // server captions in contactLabelPanel.
        emailPanel.add(serverValue, BorderLayout.SOUTH);
        leftPanel.add(contactLabelPanel, BorderLayout.SOUTH);
        rightPanel.add(emailPanel, BorderLayout.SOUTH);
        bottomPanel.add(helpPanel, BorderLayout.WEST);
        helpPanel.add(questionLabel, BorderLayout.WEST);
        helpPanel.add(helpButton, BorderLayout.CENTER);

        companyLabelPanel.add(companyStrut, BorderLayout.CENTER);
        companyLabelPanel.add(websiteLabel, BorderLayout.SOUTH);
        companyLabelPanel.add(companyLabel, BorderLayout.NORTH);
        leftPanel.add(telephoneLabelPanel, BorderLayout.CENTER);
        leftPanel.add(companyLabelPanel, BorderLayout.NORTH);
        telephoneLabelPanel.add(telephoneLabel, BorderLayout.CENTER);
        telephoneLabelPanel.add(telephoneBottomStrut, BorderLayout.SOUTH);
        telephoneLabelPanel.add(telephoneTopStrut, BorderLayout.NORTH);
        contactLabelPanel.add(contactStrut, BorderLayout.CENTER);
        contactLabelPanel.add(emailLabel, BorderLayout.NORTH);
        contactLabelPanel.add(serverLabel, BorderLayout.SOUTH);

        companyPanel.add(companyValueStrut, BorderLayout.CENTER);
        companyPanel.add(websiteValue, BorderLayout.SOUTH);
        companyPanel.add(companyValue, BorderLayout.NORTH);
        telephonePanel.add(telephoneValue, BorderLayout.CENTER);
        telephonePanel.add(telephoneValueBottomStrut, BorderLayout.SOUTH);
        telephonePanel.add(telephoneValueTopStrut, BorderLayout.NORTH);
        emailPanel.add(emailValueStrut, BorderLayout.CENTER);
        emailPanel.add(emailValue, BorderLayout.NORTH);

        contentPanel.add(versionLabel, BorderLayout.NORTH);
        providerPanel.add(providerTopStrut, BorderLayout.NORTH);
        providerPanel.add(providerBottomStrut, BorderLayout.SOUTH);
        providerPanel.add(providerLabel, BorderLayout.CENTER);
        contentPanel.add(providerPanel, BorderLayout.CENTER);

        rightPanel.add(telephonePanel, BorderLayout.CENTER);
        rightPanel.add(companyPanel, BorderLayout.NORTH);
    }

    /**
     * With no current context this returns at once. Title, logo and version text stay unset, and
     * the help controls keep their default visibility.
     */
    private final void loadInfo() {
        BackupContext bContext = ServerMode.getContext();
        if (bContext == null)
            return;

        setTitle(UIRes.res.getMessage("ABOUT_PRODUCT_NAME", DialogResources.getProductName()));
        headerLabel.setIcon(DialogResources.getLogoIcon());
        // Counts the contact rows that end up visible. When it stays 0 the provider heading is
        // hidden as well.
        int count = 0;

        // The localized caption, a space and a fixed version literal. For example, a caption of
        // "Version" gives "Version " followed by the literal.
        String version = new StringBuffer().append(UIRes.res.getMessage("VERSION")).append(" ").append("5.5.7.4").toString();
        String company = UIRes.res.getMessage("BRANDED_COMPANY_NAME");
        String website = UIRes.res.getMessage("BRANDED_COMPANY_WEBSITE");
        String telephone = UIRes.res.getMessage("BRANDED_COMPANY_TELEPHONE");
        String email = UIRes.res.getMessage("BRANDED_COMPANY_EMAIL");
        // The address is read even when the server row will be hidden. A null from
        // getServerSettings throws here, and init catches it, so applyTheme is skipped.
        String server = bContext.getServerSettings().getServerAddress();
        versionLabel.setText(version);

        // Null and empty messages both count as absent and hide the row.
        if (company != null && !"".equals(company)) {
            companyValue.setText(company);
            count++;
        } else {
            setCompanyVisible(false);
        }

        if (website != null && !"".equals(website)) {
            websiteValue.setText(website);
            count++;
        } else {
            setWebsiteVisible(false);
        }
        if (telephone != null && !"".equals(telephone)) {
            telephoneValue.setText(telephone);
            count++;
        } else {
            setTelephoneVisible(false);
        }

        if (email != null && !"".equals(email)) {
            emailValue.setText(email);
            count++;
        } else {
            setEmailVisible(false);
        }

        // The server row depends only on the flag, not on the address. An empty address is still
        // shown and counted.
        if (!FeatureFlags.isServerHidden()) {
            serverValue.setText(server);
            count++;
        } else {
            setServerVisible(false);
        }

        // Example: all four branded messages empty and the server flag set leaves count at 0, so
        // the provider heading and its top spacer are hidden.
        if (count == 0) {
            setProviderVisible(false);
        }

        // loads the help files from the bin folder
        countHelpFiles();

        // Since ?: binds looser than ||, this is (help hidden by flag || no help files) ? true :
        // false, which is the same as that disjunction.
        boolean helpUnavailable = FeatureFlags.isHelpHidden() || (binFiles == null || binFiles.length <= 0) ? true : false;

        questionLabel.setVisible(!helpUnavailable);
        helpButton.setVisible(!helpUnavailable);
    }

    /**
     * If the theme manager returns null, the default gradients and label colours remain. The help
     * text is set to black in either case.
     */
    private final void applyTheme() {
        ThemeColors lf = ThemeManager.getLookAndFeel();
        if (lf != null) {
            upperGradient = lf.getMenuUpperGradient();
            lowerGradient = lf.getMenuLowerGradient();
            Color c = lf.getMenuText();
            versionLabel.setForeground(c);
            providerLabel.setForeground(c);
            companyLabel.setForeground(c);
            companyValue.setForeground(c);

            websiteLabel.setForeground(c);
            websiteValue.setForeground(c);
            telephoneLabel.setForeground(c);
            telephoneValue.setForeground(c);
            emailLabel.setForeground(c);
            emailValue.setForeground(c);
            serverLabel.setForeground(c);
            serverValue.setForeground(c);
        }
        helpButton.setTextColor(Color.black);
    }

    /**
     * Refreshing this dialog simply closes it.
     */
    protected final void refresh() {
        closeDialog();
    }

    /**
     * The busy cursor is shown only while the viewer process is started. openHelp does not wait
     * for that process, so the cursor resets right after launch.
     */
    protected final void openHelpFile() {
        setBusyCursor();
        openHelp();
        setDefaultCursor();
    }

    /**
     * Lists the entries of the bin folder under the context's home directory that HelpFileFilter
     * accepts, and returns how many there are. With no context it returns 0 without setting
     * filesLoaded, so a later call tries again. A missing folder gives a null listing, which also
     * returns 0 but is cached as loaded.
     */
    public static final int countHelpFiles() {
        if (!filesLoaded) {
            BackupContext bContext = ServerMode.getContext();
            if (bContext == null)
                return 0;
            binFiles = new File(bContext.getHomeDir(), "bin").listFiles(new HelpFileFilter());
            filesLoaded = true;
        }
        return binFiles != null && binFiles.length > 0 ? binFiles.length : 0;
    }

    /**
     * Only the first listed file is opened, and File.listFiles gives no guaranteed order. On
     * systems that are neither Windows nor Mac nothing happens.
     */
    public static final void openHelp() {
        if (countHelpFiles() <= 0) {
            return;
        }
        if (SystemEnvironment.IS_WINDOWS) {
            openOnWindows(binFiles[0]);
        } else if (SystemEnvironment.IS_MAC) {
            openOnMac(binFiles[0]);
        }
    }

    /**
     * Hands the canonical path to the macOS open command. The process is not waited on, and any
     * failure, including resolving the path, is swallowed.
     */
    public static final void openOnMac(File f) {
        try {
            Runtime.getRuntime().exec(new String[] {"/usr/bin/open", f.getCanonicalPath()});
        } catch (Exception ignored) {
        }
    }

    /**
     * The .chm test ignores case, so "Help.CHM" also goes to hh.exe. Any other file is passed to
     * cmd.exe /c, which opens it through its file association. Launch failures are swallowed.
     */
    public static final void openOnWindows(File f) {
        try {
            if (f.getPath().toLowerCase().endsWith(".chm")) {
                Runtime.getRuntime().exec(new String[] {"hh.exe", f.getPath()});
            } else {
                Runtime.getRuntime().exec(new String[] {"cmd.exe", "/c", f.getPath()});
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Each set*Visible helper hides a row's caption and value together with the spacer directly
     * above them in both columns. This one hides the provider heading and the 11-pixel gap above
     * it.
     */
    private final void setProviderVisible(boolean visible) {
        providerTopStrut.setVisible(visible);
        providerLabel.setVisible(visible);
    }

    /**
     * providerBottomStrut is the gap between the provider heading and the company row.
     */
    private final void setCompanyVisible(boolean visible) {
        providerBottomStrut.setVisible(visible);
        companyLabel.setVisible(visible);
        companyValue.setVisible(visible);
    }

    /**
     * Two spacers are hidden here, one per column, both between company and website.
     */
    private final void setWebsiteVisible(boolean visible) {
        companyStrut.setVisible(visible);
        websiteLabel.setVisible(visible);
        companyValueStrut.setVisible(visible);
        websiteValue.setVisible(visible);
    }

    /**
     * The top spacers are the gaps between the website row and the telephone row.
     */
    private final void setTelephoneVisible(boolean visible) {
        telephoneTopStrut.setVisible(visible);
        telephoneLabel.setVisible(visible);
        telephoneValueTopStrut.setVisible(visible);
        telephoneValue.setVisible(visible);
    }

    /**
     * The telephone bottom spacers are the gaps above the email row, so they are hidden with email
     * rather than with telephone.
     */
    private final void setEmailVisible(boolean visible) {
        telephoneBottomStrut.setVisible(visible);
        emailLabel.setVisible(visible);
        telephoneValueBottomStrut.setVisible(visible);
        emailValue.setVisible(visible);
    }

    /**
     * contactStrut and emailValueStrut are the gaps between the email row and the server row.
     */
    private final void setServerVisible(boolean visible) {
        contactStrut.setVisible(visible);
        serverLabel.setVisible(visible);
        emailValueStrut.setVisible(visible);
        serverValue.setVisible(visible);
    }

}
