/*
 * Shows an about dialog with the product logo, version, branded contact rows and the backup server
 * host, plus an optional help button. Each constructor calls init, which builds the nested
 * BorderLayout panels, fills and hides rows from the message bundle and the session config, then
 * applies theme colours, in that order. Labels sit in a left column and values in a right column,
 * and each row's label, value and spacer struts are hidden together so both columns stay aligned.
 * Help files found in the base directory's "bin" folder are cached in static fields shared by all
 * instances, and openBin launches the first one with the platform's opener.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.ui.AppBranding;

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

/**
 * Any exception during construction is printed and swallowed by init, so a failure leaves a partly
 * built but still usable dialog.
 */
public class AboutDialog extends BaseDialog {

  /**
   * Loaded from the classpath in the static initializer, which runs before any instance field
   * initializer, so closeButton and questionLabel can use these icons.
   */
  private static final Icon cancelIcon;
  private static final Icon questionIcon;

  /**
   * Defaults that applyColors replaces with the theme's menu gradient colours whenever
   * LookAndFeelLoader returns a Theme.
   */
  protected Color panelColor     = ColorUtil.fromHex("DFE8EF");
  protected Color lightColor     = ColorUtil.fromHex("F6F9FB");

  /**
   * Static scan cache for countBinFiles: once filesScanned is true, binFiles is reused by every
   * dialog and by openBin without reading the folder again.
   */
  protected static boolean filesScanned = false;
  /**
   * Stays null until a scan runs, and File.listFiles also yields null when the folder is missing
   * or cannot be read.
   */
  protected static File[] binFiles      = null;

  BorderLayout mainLayout    = new BorderLayout();
  JPanel contentPanel        = new ContentPanel3(this);
  BorderLayout contentLayout = new BorderLayout();
  JLabel logoLabel           = new JLabel();
  JPanel bodyPanel           = new JPanel();
  BorderLayout bodyLayout    = new BorderLayout();
  /**
   * The key text is only a placeholder; populateInfo overwrites it with the key text plus the
   * version number.
   */
  JIxdariaLabel versionLabel     = new JIxdariaLabel(Messages.instance.getString("VERSION"));
  JIxdariaLabel providerLabel    = new JIxdariaLabel(Messages.instance.getString("BACKUP_SERVICE_PROVIDER"));
  JPanel infoPanel           = new JPanel();
  BorderLayout infoLayout    = new BorderLayout(8, 0);
  JPanel leftPanel           = new JPanel();
  BorderLayout leftLayout    = new BorderLayout();
  JIxdariaLabel companyLabel     = new JIxdariaLabel(
                                Messages.instance.getString("COMPANY") + " :");
  JIxdariaLabel websiteLabel     = new JIxdariaLabel(
                                Messages.instance.getString("WEBSITE") + " :");
  JPanel contactPanel        = new JPanel();
  BorderLayout contactLayout = new BorderLayout();
  JIxdariaLabel telephoneLabel   = new JIxdariaLabel(
                                Messages.instance.getString("TELEPHONE") + " :");
  JIxdariaLabel emailLabel       = new JIxdariaLabel(
                                Messages.instance.getString("CONTACT_EMAIL") + " :");
  JIxdariaLabel serverLabel      = new JIxdariaLabel(
                                Messages.instance.getString("BACKUP_SERVER") + " :");
  JPanel rightPanel          = new JPanel();
  BorderLayout rightLayout   = new BorderLayout();
  JIxdariaLabel companyValue     = new JIxdariaLabel();
  JIxdariaLabel websiteValue     = new JIxdariaLabel();
  JPanel detailsPanel        = new JPanel();
  BorderLayout detailsLayout = new BorderLayout();
  JIxdariaLabel telephoneValue   = new JIxdariaLabel();
  JIxdariaLabel emailValue       = new JIxdariaLabel();
  JIxdariaLabel serverValue      = new JIxdariaLabel();
  JPanel footerPanel         = new JPanel();
  BorderLayout footerLayout  = new BorderLayout(4, 0);
  JPanel buttonPanel         = new JPanel();
  FlowLayout buttonLayout    = new FlowLayout(FlowLayout.RIGHT, 4, 0);
  /**
   * Depends on cancelIcon, which is already set because static initialization finishes before
   * instance fields are created.
   */
  protected IconButton3 closeButton =
                    new CloseButton(this, Messages.instance.getString("CLOSE"), cancelIcon);
  JIxdariaLabel questionLabel    = new JIxdariaLabel(questionIcon);
  /**
   * Created without its own icon; the question icon is shown beside it through questionLabel in
   * helpPanel.
   */
  ToggleButton helpButton    = new HelpButton(this, Messages.instance.getString("HELP"), null);
  JPanel helpPanel           = new JPanel();
  BorderLayout helpLayout    = new BorderLayout(4, 0);
  JPanel brandPanel          = new JPanel();
  BorderLayout brandLayout   = new BorderLayout();
  /**
   * Each 3-pixel strut is the gap between two rows; hiding a row also hides its strut so that no
   * empty gap remains.
   */
  Component brandSpacer      = Box.createVerticalStrut(3);
  JPanel telephonePanel      = new JPanel();
  BorderLayout telephoneLayout = new BorderLayout();
  Component telephoneSpacerTop = Box.createVerticalStrut(3);
  Component telephoneSpacerBottom = Box.createVerticalStrut(3);
  Component contactSpacerTop  = Box.createVerticalStrut(3);
  JPanel companyValuePanel    = new JPanel();
  BorderLayout companyValueLayout = new BorderLayout();
  Component companyValueSpacer = Box.createVerticalStrut(3);
  JPanel telephoneValuePanel  = new JPanel();
  BorderLayout telephoneValueLayout = new BorderLayout();
  Component telephoneValueSpacerTop = Box.createVerticalStrut(3);
  Component telephoneValueSpacerBottom = Box.createVerticalStrut(3);
  Component contactValueSpacer = Box.createVerticalStrut(3);
  JPanel providerPanel       = new JPanel();
  BorderLayout providerLayout = new BorderLayout();
  /**
   * An 11-pixel gap above the provider heading separates it from the version line; it is hidden
   * together with the heading.
   */
  Component providerSpacerTop = Box.createVerticalStrut(11);
  Component providerSpacerBottom = Box.createVerticalStrut(3);

  static {
    cancelIcon = new ImageIcon(
        AboutDialog.class.getResource("/images/ico-b_cancel.png"));
    questionIcon =
        new ImageIcon(AboutDialog.class.getResource("/images/ico12_question_s.png"));
  }

  public AboutDialog() {
    init();
  }

  public AboutDialog(Frame frame) {
    super(frame);
    init();
  }

  /**
   * buildLayout must run first because populateInfo and applyColors only change text, visibility
   * and colour of components it has already placed.
   */
  private final void init() {
    try {
      buildLayout();
      populateInfo();
      applyColors();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Every row in the left column has a partner in the right column: brandPanel pairs with
   * companyValuePanel, telephonePanel with telephoneValuePanel, and contactPanel with
   * detailsPanel. Each pair places its labels and struts in the same NORTH, CENTER and SOUTH
   * slots, so matching rows line up only while both sides are toggled together.
   */
  private final void buildLayout() {
    getContentPane().setLayout(mainLayout);

    footerPanel.setLayout(footerLayout);

    buttonPanel.setLayout(buttonLayout);
    buttonLayout.setAlignment(FlowLayout.RIGHT);

    footerPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 8, 8));
    footerPanel.setOpaque(false);
    // FlowLayout also puts its 4-pixel gap at both ends of a row; the -4 insets cancel it, so the
    // Close button sits exactly 8 pixels from the dialog edge, as set by footerPanel's border.
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, -4, 0, -4));
    buttonPanel.setOpaque(false);

    // A fixed preferred size reserves the logo area whether or not populateInfo later supplies an
    // icon.
    logoLabel.setPreferredSize(new Dimension(335, 68));

    contentPanel.setOpaque(false);

    bodyPanel.setBorder(BorderFactory.createEmptyBorder(15, 30, 20, 30));
    bodyPanel.setOpaque(false);
    bodyPanel.setLayout(bodyLayout);

    infoPanel.setLayout(infoLayout);
    infoPanel.setOpaque(false);
    leftPanel.setLayout(leftLayout);
    rightPanel.setLayout(rightLayout);
    contactPanel.setLayout(contactLayout);
    detailsPanel.setLayout(detailsLayout);
    leftPanel.setOpaque(false);
    contactPanel.setOpaque(false);
    rightPanel.setOpaque(false);
    detailsPanel.setOpaque(false);

    helpPanel.setLayout(helpLayout);
    helpPanel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 0));
    helpPanel.setOpaque(false);

    brandPanel.setLayout(brandLayout);
    telephonePanel.setLayout(telephoneLayout);
    telephonePanel.setOpaque(false);
    brandPanel.setOpaque(false);

    companyValuePanel.setLayout(companyValueLayout);
    companyValuePanel.setOpaque(false);
    telephoneValuePanel.setLayout(telephoneValueLayout);
    telephoneValuePanel.setOpaque(false);

    providerPanel.setLayout(providerLayout);
    providerPanel.setOpaque(false);

    getContentPane().add(contentPanel, BorderLayout.CENTER);
    contentPanel.setLayout(contentLayout);
    contentPanel.add(footerPanel, BorderLayout.SOUTH); // Bottom panel
    footerPanel.add(buttonPanel, BorderLayout.CENTER); // Includes Close button
    buttonPanel.add(closeButton); // Close button
    contentPanel.add(bodyPanel, BorderLayout.CENTER); // Main body
    contentPanel.add(logoLabel, BorderLayout.NORTH); // Logo
    // In bodyPanel the version line is NORTH, the provider heading CENTER and the label/value grid
    // SOUTH.
    bodyPanel.add(infoPanel, BorderLayout.SOUTH); // Contact info
    infoPanel.add(leftPanel, BorderLayout.WEST);
    infoPanel.add(rightPanel, BorderLayout.CENTER);
    detailsPanel.add(serverValue, BorderLayout.SOUTH); // Server name
    leftPanel.add(contactPanel, BorderLayout.SOUTH);
    rightPanel.add(detailsPanel, BorderLayout.SOUTH);
    footerPanel.add(helpPanel, BorderLayout.WEST); // Help button and icon
    helpPanel.add(questionLabel, BorderLayout.WEST); // Help icon
    helpPanel.add(helpButton, BorderLayout.CENTER); // Help button

    brandPanel.add(brandSpacer, BorderLayout.CENTER);
    brandPanel.add(websiteLabel, BorderLayout.SOUTH);
    brandPanel.add(companyLabel, BorderLayout.NORTH);
    leftPanel.add(telephonePanel, BorderLayout.CENTER);
    leftPanel.add(brandPanel, BorderLayout.NORTH);
    telephonePanel.add(telephoneLabel, BorderLayout.CENTER);
    telephonePanel.add(telephoneSpacerBottom, BorderLayout.SOUTH);
    telephonePanel.add(telephoneSpacerTop, BorderLayout.NORTH);
    contactPanel.add(contactSpacerTop, BorderLayout.CENTER);
    contactPanel.add(emailLabel, BorderLayout.NORTH);
    contactPanel.add(serverLabel, BorderLayout.SOUTH);
    companyValuePanel.add(companyValueSpacer, BorderLayout.CENTER);
    companyValuePanel.add(websiteValue, BorderLayout.SOUTH);
    companyValuePanel.add(companyValue, BorderLayout.NORTH);
    telephoneValuePanel.add(telephoneValue, BorderLayout.CENTER);
    telephoneValuePanel.add(telephoneValueSpacerBottom, BorderLayout.SOUTH);
    telephoneValuePanel.add(telephoneValueSpacerTop, BorderLayout.NORTH);
    detailsPanel.add(contactValueSpacer, BorderLayout.CENTER);
    detailsPanel.add(emailValue, BorderLayout.NORTH);
    bodyPanel.add(versionLabel, BorderLayout.NORTH);
    providerPanel.add(providerSpacerTop, BorderLayout.NORTH);
    providerPanel.add(providerSpacerBottom, BorderLayout.SOUTH);
    providerPanel.add(providerLabel, BorderLayout.CENTER);
    bodyPanel.add(providerPanel, BorderLayout.CENTER);
    rightPanel.add(telephoneValuePanel, BorderLayout.CENTER);
    rightPanel.add(companyValuePanel, BorderLayout.NORTH);
  }

  /**
   * With no current AppContext nothing is filled in: the title stays unset, the labels keep their
   * key texts, and the help controls keep their default visibility.
   */
  private final void populateInfo() {
    AppContext appContext = SessionHolder.getCurrent();
    if (appContext == null) { return; }

    setTitle(Messages.instance.getMessage("ABOUT_PRODUCT_NAME", AppBranding.getProductName()));

    // Logo
    logoLabel.setIcon(AppBranding.getLogoIcon());

    // Version
    String version =
        Messages.instance.getString("VERSION") + " " + "5.5.5.0";
    String company   = Messages.instance.getString("BRANDED_COMPANY_NAME");
    String website   = Messages.instance.getString("BRANDED_COMPANY_WEBSITE");
    String telephone = Messages.instance.getString("BRANDED_COMPANY_TELEPHONE");
    String email     = Messages.instance.getString("BRANDED_COMPANY_EMAIL");
    String server    = appContext.getConfigStore().getHost();

    versionLabel.setText(version);
    // n counts the rows left visible. If all four branded strings are null or empty and the server
    // row is hidden by its feature flag, n stays 0 and the provider heading is hidden as well.
    int n = 0;
    if (company == null || "".equals(company)) {
      setCompanyVisible(false);
    } else {
      companyValue.setText(company);
      n++;
    }

    if (website == null || "".equals(website)) {
      setWebsiteVisible(false);
    } else {
      websiteValue.setText(website);
      n++;
    }

    if (telephone == null || "".equals(telephone)) {
      setTelephoneVisible(false);
    } else {
      telephoneValue.setText(telephone);
      n++;
    }

    if (email == null || "".equals(email)) {
      setEmailVisible(false);
    } else {
      emailValue.setText(email);
      n++;
    }

    // The server row depends only on the feature flag, not on whether the config host string is
    // empty.
    if (FeatureFlags.isServerHidden()) {
      setServerVisible(false);
    } else {
      serverValue.setText(server);
      n++;
    }

    if (n == 0) {
      setProviderVisible(false);
    }

    // The help icon and button are shown only when the feature flag allows help and the cached
    // scan found at least one file; one matching file is enough.
    countBinFiles();
    boolean hideHelp = FeatureFlags.isHelpHidden() || binFiles == null || binFiles.length <= 0;
    questionLabel.setVisible(!hideHelp);
    helpButton.setVisible(!hideHelp);
  }

  /**
   * Without a Theme, both default colours and the labels' own foreground colours stay unchanged.
   * The help button text is set to black in either case.
   */
  private final void applyColors() {
    Theme theme = LookAndFeelLoader.get();
    if (theme != null) {
      panelColor = theme.getMenuUpperGradient();
      lightColor = theme.getMenuLowerGradient();

      Color foregroundColor = theme.getMenuText();

      versionLabel.setForeground(foregroundColor);
      providerLabel.setForeground(foregroundColor);
      companyLabel.setForeground(foregroundColor);
      companyValue.setForeground(foregroundColor);
      websiteLabel.setForeground(foregroundColor);
      websiteValue.setForeground(foregroundColor);
      telephoneLabel.setForeground(foregroundColor);
      telephoneValue.setForeground(foregroundColor);
      emailLabel.setForeground(foregroundColor);
      emailValue.setForeground(foregroundColor);
      serverLabel.setForeground(foregroundColor);
      serverValue.setForeground(foregroundColor);
    }

    helpButton.setTextColor(Color.black);
  }

  protected final void refreshData() {
    updateData();
  }

  /**
   * The help action opens the first cached help file between the preOpen and postOpen steps.
   */
  protected final void onOpen() {
    preOpen();
    openBin();
    postOpen();
  }

  // Scans the "bin" folder once and caches the help files found there
  public final static int countBinFiles() {
    if (!filesScanned) {
      AppContext appContext = SessionHolder.getCurrent();
      if (appContext == null) { return 0; }
      File binDir = new File(appContext.getBaseDir(), "bin");
      binFiles = binDir.listFiles(new BinFileFilter());
      filesScanned = true;
    }
    return binFiles != null && binFiles.length > 0 ? binFiles.length : 0;
  }

  /**
   * Only binFiles[0] is opened, and File.listFiles does not guarantee any order. On platforms that
   * are neither Windows nor Mac nothing happens.
   */
  public final static void openBin() {
    if (countBinFiles() <= 0) { return; }
    if (Platform.isWindows) openOnWindows(binFiles[0]);
    else if (Platform.IS_MAC) openOnMac(binFiles[0]);
  }

  /**
   * Passes the canonical path as a separate argument, so spaces in it need no quoting. Any
   * exception is ignored, so a failed launch shows no message.
   */
  public final static void openOnMac(File file) {
    try {
      Runtime.getRuntime().exec(new String[] {"/usr/bin/open", file.getCanonicalPath()});
    } catch (Exception e) {
    }
  }

  /**
   * The extension check is case-insensitive, so "Guide.CHM" opens in hh.exe. Any other file is
   * handed to cmd.exe /c, which opens it with the program associated with its type. Exceptions are
   * ignored.
   */
  public final static void openOnWindows(File file) {
    try {
      if (file.getPath().toLowerCase().endsWith(".chm")) {
        Runtime.getRuntime().exec(new String[] {"hh.exe", file.getPath()});
      } else {
        Runtime.getRuntime().exec(new String[] {"cmd.exe", "/c", file.getPath()});
      }
    } catch (Exception e) {
    }
  }

  /**
   * The strut below the heading is not toggled here; it belongs to the company row.
   */
  private final void setProviderVisible(boolean value) {
    providerSpacerTop.setVisible(value);
    providerLabel.setVisible(value);
  }

  /**
   * Hides providerSpacerBottom as well, so the gap between the heading and the first row
   * disappears together with the company row.
   */
  private final void setCompanyVisible(boolean value) {
    providerSpacerBottom.setVisible(value);
    companyLabel.setVisible(value);
    companyValue.setVisible(value);
  }

  /**
   * The gap between the company and website rows is hidden on both sides, brandSpacer on the left
   * and companyValueSpacer on the right, keeping the columns aligned.
   */
  private final void setWebsiteVisible(boolean value) {
    brandSpacer.setVisible(value);
    websiteLabel.setVisible(value);
    companyValueSpacer.setVisible(value);
    websiteValue.setVisible(value);
  }

  /**
   * The top strut in each column sits between the website and telephone rows, so both are hidden
   * with the telephone row.
   */
  private final void setTelephoneVisible(boolean value) {
    telephoneSpacerTop.setVisible(value);
    telephoneLabel.setVisible(value);
    telephoneValueSpacerTop.setVisible(value);
    telephoneValue.setVisible(value);
  }

  /**
   * The email row owns the bottom strut of the telephone panels in both columns.
   */
  private final void setEmailVisible(boolean value) {
    telephoneSpacerBottom.setVisible(value);
    emailLabel.setVisible(value);
    telephoneValueSpacerBottom.setVisible(value);
    emailValue.setVisible(value);
  }

  /**
   * The centre strut in each column separates email from server, so it goes away with the server
   * row.
   */
  private final void setServerVisible(boolean value) {
    contactSpacerTop.setVisible(value);
    serverLabel.setVisible(value);
    contactValueSpacer.setVisible(value);
    serverValue.setVisible(value);
  }
}
