/*
 * Builds and drives a two-step trial registration dialog: step 1 shows a ServerProxyPanel for
 * server settings, and step 2 shows a form for login name, optional domain, a password pair,
 * contact email and an optional referrer. The step field selects what processStep does.
 * showNextStep and showSubmitStep swap the panel inside contentPanel, relabel the next button and
 * set step. One document listener is attached to all six fields, and fieldsChanged recomputes
 * whether next is enabled. On submit, the input is checked, sent as a TrialRegistrationRequest,
 * written into the user configuration and saved, and then the main application starts.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.AppContext;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentListener;
import com.ixdaria.backup.ConfigurationFile;
import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.ui.JDefaultTitledLineBorderPanel;

public class nld extends BaseDialog {

  // Sub-title icons - user info, contact, referrer sections
  private static final Icon userInfoIcon = new ImageIcon((nld.classCache == null ? (nld.classCache = loadClass("com.ixdaria.obc.nld")) : nld.classCache).getResource("/images/subtitle_userinfo.png"));
  /**
   * These static initializers run in textual order, so the first icon fills classCache and the
   * others reuse it; classCache has no initializer, so reaching its declaration later does not
   * reset it.
   */
  private static final Icon contactIcon = new ImageIcon((nld.classCache == null ? (nld.classCache = loadClass("com.ixdaria.obc.nld")) : nld.classCache).getResource("/images/subtitle_contact.png"));
  private static final Icon referrerIcon = new ImageIcon((nld.classCache == null ? (nld.classCache = loadClass("com.ixdaria.obc.nld")) : nld.classCache).getResource("/images/subtitle_referrer.png"));
  
  /**
   * step is 1 while the server-settings panel is shown and 2 while the registration form is shown;
   * processStep and updateLocalizedText switch on it.
   */
  protected int step = 1;
  
  // Variables - status
  protected JPanel currentPanel = null;

  // Colour
  protected Color lineColor = ColorUtil.fromHex("B1B1B1");

  // Document listeners - text fields
  protected DocumentListener documentListener = new RegistrationFieldListener(this);

  // Header bar - title
  HeaderPanel headerBar = new HeaderPanel();
  
  // Components - content
  JPanel contentPanel = new JPanel();
  BorderLayout contentLayout = new BorderLayout();
  EmptyBorder contentBorder = new ContentBorder(this, 5, 5, 5, 5);

  // Components - server proxy, user info, contact, referrer, link
  ServerProxyPanel pendingPanel = null;
  /**
   * Titles are read from Messages.bundle once here; updateLocalizedText re-reads the same keys
   * when the language changes.
   */
  JDefaultTitledLineBorderPanel userInfoSection = new JDefaultTitledLineBorderPanel(Messages.bundle.getString("USER_INFORMATION"), userInfoIcon);
  JDefaultTitledLineBorderPanel contactSection = new JDefaultTitledLineBorderPanel(Messages.bundle.getString("CONTACT"), contactIcon);
  JDefaultTitledLineBorderPanel referrerSection = new JDefaultTitledLineBorderPanel(Messages.bundle.getString("REFERRER"), referrerIcon);
  /**
   * The link is hidden in step 1 and shown in step 2.
   */
  ToggleButton alreadyUserLink = new ExistingUserLink(this, Messages.bundle.getString("ALREADY_A_USER_QUESTION"), null);

  // Components - top panel
  JPanel topPanel = new JPanel();
  BorderLayout topLayout = new BorderLayout(0, 4);
    
  // Components - main
  JPanel mainPanel = new JPanel();
  BorderLayout mainLayout = new BorderLayout(0, 4);
  BorderLayout userInfoLayout = new BorderLayout();
  BorderLayout contactLayout = new BorderLayout();

  // Components - user info, contact rows
  JPanel userInfoFieldsPanel = new JPanel();
  JPanel contactFieldsPanel = new JPanel();
  BorderLayout contactRowLayout = new BorderLayout(8, 0);

  // Components - contact
  JIxdariaLabel contactEmailLabel = new JIxdariaLabel(Messages.bundle.getString("CONTACT_EMAIL") + " :");
  GradientTextField contactEmailField = new GradientTextField();

  // Components - login info
  JPanel loginFieldsPanel = new JPanel();
  /**
   * The 8-pixel horizontal gap separates the label column from the field column.
   */
  BorderLayout userInfoFieldsLayout = new BorderLayout(8, 0);
  JPanel passwordPanel = new JPanel();
  BorderLayout loginFieldsLayout = new BorderLayout(0, 2);
  BorderLayout passwordLayout = new BorderLayout(0, 2);

  // Components - user name, domain name
  JPanel loginNamePanel = new JPanel();
  BorderLayout loginNameLayout = new BorderLayout();
  JIxdariaLabel loginNameLabel = new JIxdariaLabel(Messages.bundle.getString("LOGIN_NAME") + " :");
  JIxdariaLabel domainLabel = new JIxdariaLabel(Messages.bundle.getString("DOMAIN") + " :");
  JIxdariaLabel loginPassLabel = new JIxdariaLabel(Messages.bundle.getString("LOGIN_PASS") + " :");
  JIxdariaLabel confirmPasswordLabel = new JIxdariaLabel(Messages.bundle.getString("CONFIRM_PASSWORD") + " :");
  GradientPasswordField passwordField = new GradientPasswordField();
  GradientPasswordField confirmPasswordField = new GradientPasswordField();
  
  // Components - domain, name text fields
  JPanel domainPanel = new JPanel();
  GradientTextField loginNameField = new GradientTextField();
  BorderLayout domainLayout = new BorderLayout();
  GradientTextField domainField = new GradientTextField();

  // Components - spacers in user info, domain layouts
  Component loginNameSpacer = Box.createVerticalStrut(2);
  Component domainSpacer = Box.createVerticalStrut(2);

  // Components - required 
  JIxdariaLabel requiredLabel = new JIxdariaLabel("*" + Messages.bundle.getString("ALL_FIELDS_ARE_REQUIRED"));
  
  // Components - referrer
  JPanel referrerPanel = new JPanel();
  BorderLayout referrerLayout = new BorderLayout();
  BorderLayout referrerBodyLayout = new BorderLayout();
  JPanel referrerFieldPanel = new JPanel();
  BorderLayout referrerFieldLayout = new BorderLayout();
  GradientTextField referrerField = new GradientTextField();

  // Cached class for resource lookup
  static Class classCache;

  // Constructor
  private nld() {
    initialize();
  }

  private final void initialize() {
    try {
      // 1. Call layout components
      layoutComponents();

      // 2. Apply initial state
      applyInitialState();
      
      // 3. Apply link style to the already a user link
      loadAlreadyUserInfo();

      // 4. Add the document listeners - to the text fields
      addDocumentListeners();

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // Layout components
  private final void layoutComponents() {
    // Layouts - top, main, user info, login, contact
    topPanel.setLayout(topLayout);
    mainPanel.setLayout(mainLayout);
    userInfoSection.setLayout(userInfoLayout);
    contactSection.setLayout(contactLayout);

    mainPanel.setOpaque(false);

    // Layouts - contact, user info
    contactFieldsPanel.setLayout(contactRowLayout);
    contactFieldsPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
    contactFieldsPanel.setOpaque(false);

    userInfoFieldsPanel.setLayout(userInfoFieldsLayout);
    userInfoFieldsPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
    userInfoFieldsPanel.setOpaque(false);
    loginFieldsPanel.setLayout(loginFieldsLayout);
    passwordPanel.setLayout(passwordLayout);
    loginNamePanel.setLayout(loginNameLayout);

    loginFieldsPanel.setOpaque(false);
    loginNamePanel.setOpaque(false);
    domainPanel.setLayout(domainLayout);
    passwordPanel.setOpaque(false);
    domainPanel.setOpaque(false);

    // Titled - top
    topPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
    topPanel.setOpaque(false);

    // Title
    setTitle(Messages.bundle.getString("TRIAL_REGISTRATION"));

    // Content
    contentPanel.setLayout(contentLayout);
    contentPanel.setBorder(contentBorder);

    // Label - required
    requiredLabel.setHorizontalAlignment(SwingConstants.RIGHT);

    // Layout - referrer
    referrerPanel.setLayout(referrerLayout);
    referrerLayout.setVgap(4);

    referrerPanel.setOpaque(false);
    referrerSection.setLayout(referrerBodyLayout);
    referrerFieldPanel.setLayout(referrerFieldLayout);
    referrerFieldPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
    referrerFieldPanel.setOpaque(false);

    // Container - contact
    contactFieldsPanel.add(contactEmailLabel, BorderLayout.WEST);
    contactFieldsPanel.add(contactEmailField, BorderLayout.CENTER);

    // Container - user info
    userInfoSection.add(userInfoFieldsPanel, BorderLayout.NORTH);

    // Container - layouts
    loginFieldsPanel.add(loginPassLabel, BorderLayout.CENTER);
    loginFieldsPanel.add(confirmPasswordLabel, BorderLayout.SOUTH);
    loginFieldsPanel.add(loginNamePanel, BorderLayout.NORTH);
    // Labels form the WEST column and fields the CENTER column. Both columns nest the same way
    // (north: login name over domain with a 2-pixel strut between, center: password, south:
    // confirm), so each label lines up with its field only while the two structures stay matched.
    userInfoFieldsPanel.add(loginFieldsPanel, BorderLayout.WEST);
    passwordPanel.add(passwordField, BorderLayout.CENTER);
    passwordPanel.add(confirmPasswordField, BorderLayout.SOUTH);
    passwordPanel.add(domainPanel, BorderLayout.NORTH);
    loginNamePanel.add(loginNameLabel, BorderLayout.NORTH);
    loginNamePanel.add(domainLabel, BorderLayout.SOUTH);
    loginNamePanel.add(domainSpacer, BorderLayout.CENTER);

    // Container - password
    userInfoFieldsPanel.add(passwordPanel, BorderLayout.CENTER);

    // Container - domain
    domainPanel.add(loginNameField, BorderLayout.NORTH); 
    domainPanel.add(domainField, BorderLayout.SOUTH);
    domainPanel.add(loginNameSpacer, BorderLayout.CENTER);

    // Container - contact section
    contactSection.add(contactFieldsPanel, BorderLayout.NORTH);

    // Container - top
    topPanel.add(headerBar, BorderLayout.NORTH);
    topPanel.add(contentPanel, BorderLayout.CENTER);

    // Container - main, referrer
    mainPanel.add(requiredLabel, BorderLayout.SOUTH);
    // The sections stack as user info, contact, then referrer from top to bottom.
    referrerPanel.add(contactSection, BorderLayout.CENTER);
    referrerPanel.add(userInfoSection, BorderLayout.NORTH);
    referrerPanel.add(referrerSection, BorderLayout.SOUTH);
    referrerSection.add(referrerFieldPanel, BorderLayout.NORTH);
    
    // Container - referrer
    referrerFieldPanel.add(referrerField, BorderLayout.CENTER);

    // Container - main
    mainPanel.add(referrerPanel, BorderLayout.NORTH);
  }
  
  // Apply initial state
  private final void applyInitialState() {
    // The form goes into the dialog's content area, and the already-a-user link sits at the west
    // end of the button area.
    getContentArea().add(topPanel, BorderLayout.CENTER);
    getButtonArea().add(alreadyUserLink, BorderLayout.WEST);

    // The background colour depends on the theme, while the panel area behind the steps stays
    // white.
    String cleanScreenBgColor = SessionHolder.isAlternateTheme() ? "D3E4F0" : "DCDCDC";
    getContentPane().setBackground(ColorUtil.fromHex(cleanScreenBgColor));
    contentPanel.setBackground(Color.white);
    
    // Without an app context the method stops here, so pendingPanel stays null and the icon and
    // branding-dependent visibility are not applied.
    if (SessionHolder.getAppContext() == null) {
      return;
    }
    
    setIconImage(AppIcons.getIconImage());

    pendingPanel = new ServerProxyPanel();

    // When the domain is disabled, the domain label, field and both spacers are hidden together,
    // which keeps the columns aligned. updateNextButton and submitRegistration then ignore the
    // domain because domainField is not visible.
    headerBar.setVisible(!BrandingConfig.isHeaderHidden());
    boolean dId = BrandingConfig.isDomainEnabled();
    domainSpacer.setVisible(dId);
    loginNameSpacer.setVisible(dId);
    domainLabel.setVisible(dId);
    domainField.setVisible(dId);
  }

  private final void loadAlreadyUserInfo() {
    ThemeInfo pinfo = LookAndFeelLoader.getTheme();
    if (pinfo != null) {
      // The link style is applied only when a theme is available; otherwise the link keeps its
      // default look.
      alreadyUserLink.applyLinkStyle(pinfo.getLinkStyle());
    }
  }

  // Add the document listeners - to text fields
  private final void addDocumentListeners() {
    // The same listener instance serves every field, so a change in any of them triggers the same
    // recheck.
    loginNameField.getDocument().addDocumentListener(documentListener);
    domainField.getDocument().addDocumentListener(documentListener);
    passwordField.getDocument().addDocumentListener(documentListener);
    confirmPasswordField.getDocument().addDocumentListener(documentListener);
    contactEmailField.getDocument().addDocumentListener(documentListener);
    referrerField.getDocument().addDocumentListener(documentListener);
  }

  protected final void runStep() {
    processStep();
  }

  /**
   * The event itself is not used; a click simply cancels registration.
   */
  private final void onMouseClick(MouseEvent e) {
    cancel();
  }

  // Update next button
  private final void updateNextButton() {
    boolean enabled = true;

    // Every visible required field must be non-empty. Text fields are trimmed first, but passwords
    // are compared as typed, so a password of three spaces enables the button and is then trimmed
    // to length 0 and rejected by submitRegistration. Domain and referrer count only when visible;
    // with the domain hidden, an empty domainField does not disable the button.
    if ("".equals(loginNameField.getText().trim()) ||
        (domainField.isVisible() && "".equals(domainField.getText().trim())) ||
        "".equals(new String(passwordField.getPassword())) ||
        "".equals(new String(confirmPasswordField.getPassword())) ||
        "".equals(contactEmailField.getText().trim()) ||
        (referrerSection.isVisible() && "".equals(referrerField.getText().trim()))) {
      enabled = false;
    }

    nextButton.setEnabled(enabled);
  }

  // Switch to login and close
  protected final void cancel() {
    // Login is launched before this dialog closes.
    LoginLauncher.launch();
    closeDialog();
  }

  // Start main application and close
  protected final void skipRegistration() {
    MainFrame.start();
    closeDialog();
  }

  // Handle show
  protected final void handleShow() {
    // Without a preset server, the dialog opens on the server-settings step. With one, server info
    // is fetched at once and the dialog opens on the form. If the check returns false or throws
    // anything, including checked exceptions rethrown by checkProfile, the dialog is never shown
    // and login opens instead.
    if (!BrandingConfig.hasPresetServer()) {
      // Show the server settings step first
      showNextStep();
      super.setVisible(true);
    } else {
      try {
        if (checkProfile()) {
          showSubmitStep();
          super.setVisible(true);
          return;
        }
      } catch(Throwable ex) {
      }
      cancel();
    }
  }

  /*
   * Runs the current step.
   */
  protected final synchronized void processStep() {
    // Buttons stay disabled while a step runs. Each path re-enables them: showSubmitStep after a
    // successful fetch, the catch block after an error, and the step 2 branch after submitting;
    // the false path closes the dialog through cancel.
    setButtonsEnabled(false);
    switch (step) {
    case 1:
      // fetch server info
      try {
        // An exception here keeps the dialog on step 1 with its message shown, so the user can
        // correct the server settings and retry.
        if (checkProfile()) {
          showSubmitStep();
          // resize
          pack();
        } else {
          cancel();
        }
      } catch (Exception e) {
        DialogUtil.showError(this, e.getMessage());
        setButtonsEnabled(true);
      }
      break;
      
    case 2:
      // SUBMIT
      if (submitRegistration()) {
        skipRegistration();
      }
      setButtonsEnabled(true);
      break;
    }
  }

  /**
   * Saves the server settings from pendingPanel, fetches server info and stores it in
   * TrialServerInfo only on success. A missing app context becomes an Exception. Every Throwable
   * is rethrown through sneakyThrow, so checked exceptions leave this method undeclared and
   * callers must catch Exception or Throwable.
   */
  protected final boolean checkProfile() {
    try {
      AppContext pinfo = SessionHolder.getAppContext();
      if (pinfo == null) {
        throw new Exception("pInfo == null");
      }

      pendingPanel.saveToSettings();

      ServerInfoFetcher serverInfoFetcher = new ServerInfoFetcher(pinfo);
      serverInfoFetcher.fetch();

      boolean success = serverInfoFetcher.isSuccessful();
      if (success) {
        TrialServerInfo.update(serverInfoFetcher.getInfo());
      }
      return success;
    } catch (Throwable t) {
      // The throw keyword is there only for the compiler; sneakyThrow always throws, so no
      // RuntimeException is ever returned.
      throw sneakyThrow(t);
    }
  }

  // Show dialog
  public final static void showDialog() {
    // setVisible is overridden here, so this call goes through handleShow, and the dialog may
    // close without ever appearing.
    new nld().setVisible(true);
  }

  /**
   * Checks run in order, and the first failure shows a message and returns false. Trimmed values
   * are written back into the fields so the user sees exactly what was checked.
   */
  protected final boolean submitRegistration() {
    AppContext pinfo = SessionHolder.getAppContext();
    if (pinfo == null) {
      DialogUtil.showError(this, "pInfo == null");
      return false;
    }

    ConfigurationFile userConfig = pinfo.getUserConfig();
    if (userConfig == null) {
      DialogUtil.showError(this, "userConfig == null");
      return false;
    }

    String loginName = loginNameField.getText().trim();
    loginNameField.setText(loginName);
    
    String domain = "";
    if (domainField.isVisible()) {
      domain = domainField.getText().trim();
      domainField.setText(domain);
    }
    
    // For example, login name user and domain corp give user@corp; a hidden or empty domain leaves
    // the name unchanged.
    if (!"".equals(domain)) {
      loginName = loginName + "@" + domain;
    }

    String passwd = new String(passwordField.getPassword()).trim();
    passwordField.setText(passwd);
    // At least 6 characters are required after trimming; a 5-character password is rejected.
    if (passwd.length() < 6) {
      DialogUtil.showError(this, Messages.bundle.getString("PASSWORD_REQUIREMENT_NOT_FULFIL_MSG"));
      passwordField.requestFocus();
      return false;
    }

    String passwd2 = new String(confirmPasswordField.getPassword()).trim();
    confirmPasswordField.setText(passwd2);
    // On a mismatch, focus returns to the first password field rather than the confirmation field.
    if (!passwd.equals(passwd2)) {
      DialogUtil.showError(this, Messages.bundle.getString("PASSWORDS_NOT_MATCH_MSG"));
      passwordField.requestFocus();
      return false;
    }

    String email = contactEmailField.getText().trim();
    contactEmailField.setText(email);
    if (!EmailValidator.isValid(email)) {
      DialogUtil.showError(this, Messages.bundle.getString("INVALID_EMAIL"));
        return false;
    }

    String timeZone = DateFormatter.formatTimeZone(TimeZone.getDefault());
    String locale = loginName;
    String hostName = userConfig.getHostName();
    String referrer = referrerField.getText().trim();
    
    try {
      // The busy indicator is shown only during the request, and finally hides it even when
      // sending fails.
      showBusy();

      // Trial registration
      TrialRegistrationRequest trialRegister = new TrialRegistrationRequest(pinfo, loginName, passwd, timeZone, locale, email, hostName, referrer);
      trialRegister.send();
    } catch (Exception e) {
      DialogUtil.showError(this, e.getMessage());
      return false;
    } finally {
      hideBusy();
    }
  
    // The configuration is changed in memory only after the request succeeds. It is then reloaded
    // and saved, and a failure in either step shows its message and returns false.
    userConfig.setLoginName(loginName);
    userConfig.setPassword(passwd);
    userConfig.setTrialUser("Y");

    try {
      SettingsLoader.reload();
    } catch (Exception e) {
      DialogUtil.showError(this, e.getMessage());
      return false;
    }
    
    try {
      userConfig.save();
      // true is returned only once the save has succeeded.
      return true;
    } catch (IOException e) {
      DialogUtil.showError(this, e.getMessage());
      return false;
    }
  }

  /**
   * Both buttons toggle together, so a running step cannot be cancelled or started twice.
   */
  protected final void setButtonsEnabled(boolean enabled) {
    nextButton.setEnabled(enabled);
    cancelButton.setEnabled(enabled);
  }

  /**
   * Showing runs DisplayInit and then hands off to handleShow, which decides whether the dialog
   * really appears; hiding goes straight to the superclass.
   */
  public final void setVisible(boolean visible) {
    if (visible) {
      DisplayInit.run();
      
      // Handle show
      handleShow();
    } else {
      // Super set visible
      super.setVisible(false);
    }
  }

  // Show panel
  protected final void showPanel(JPanel nextPanel) {
    // The previous panel is removed first, so the NORTH slot holds only the current step; updateUI
    // refreshes the swapped content.
    if (currentPanel != null) {
      contentPanel.remove(currentPanel);
    }
    currentPanel = nextPanel;
    contentPanel.add(currentPanel, BorderLayout.NORTH);
    contentPanel.updateUI();
  }

  protected final void showSubmitStep() {
    // Referrer
    referrerSection.setVisible(TrialServerInfo.isReferrerEnabled());
    showPanel(mainPanel);
    alreadyUserLink.setVisible(true);
    nextButton.setLabelText(Messages.bundle.getString("SUBMIT"));
    // Setting step to 2 makes the next processStep call submit.
    step = 2;
    setButtonsEnabled(true);
    // This must run after setButtonsEnabled(true); otherwise an empty form would be left with next
    // enabled.
    updateNextButton();
  }

  protected final void showNextStep() {
    showPanel(pendingPanel);
    alreadyUserLink.setVisible(false);
    nextButton.setLabelText(Messages.bundle.getString("NEXT"));
    // Step 1 skips updateNextButton, so next is enabled there whatever the fields hold.
    step = 1;
    setButtonsEnabled(true);
  }
  
  // Update localised text
  protected final void updateLocalizedText() {
    // The superclass texts are updated first, and then this dialog's own labels are refreshed from
    // the bundle.
    super.updateLocalizedText();
    
    setTitle(Messages.bundle.getString("TRIAL_REGISTRATION"));
    
    userInfoSection.setSectionTitle(Messages.bundle.getString("USER_INFORMATION"));
    loginNameLabel.setText(Messages.bundle.getString("LOGIN_NAME") + " :");
    domainLabel.setText(Messages.bundle.getString("DOMAIN") + " :");
    loginPassLabel.setText(Messages.bundle.getString("LOGIN_PASS") + " :");
    confirmPasswordLabel.setText(Messages.bundle.getString("CONFIRM_PASSWORD") + " :");
    
    contactSection.setSectionTitle(Messages.bundle.getString("CONTACT"));
    contactEmailLabel.setText(Messages.bundle.getString("CONTACT_EMAIL") + " :");
    
    referrerSection.setSectionTitle(Messages.bundle.getString("REFERRER"));
    
    requiredLabel.setText("*" + Messages.bundle.getString("ALL_FIELDS_ARE_REQUIRED"));
    
    alreadyUserLink.setLabelText(Messages.bundle.getString("ALREADY_A_USER_QUESTION"));

    // OK is used for any step other than 1 or 2.
    String stepName = "OK" ;
    switch (step) {
    case 1:
      stepName = Messages.bundle.getString("NEXT");
      break;
    case 2:
      stepName = Messages.bundle.getString("SUBMIT");
      break;
    }
    nextButton.setLabelText(stepName);
  }
  
  /**
   * Wrapping ClassNotFoundException in NoClassDefFoundError, an Error, lets this be called from
   * the static field initializers, which cannot throw checked exceptions.
   */
  static final Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch(ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  // Called by the field listener when any input changes
  static final void fieldsChanged(nld dialog) {
    // Static entry point so the shared field listener can reach the private updateNextButton.
    dialog.updateNextButton();
  }

  // Called by the already a user link when clicked
  static final void linkClicked(nld dialog, MouseEvent event) {
    // Static entry point so the link can reach the private onMouseClick.
    dialog.onMouseClick(event);
  }

  // Rethrows any throwable without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so the original throwable is thrown unchanged. At the
    // call site T is inferred as RuntimeException, so no throws clause is required.
    throw (T) thrown;
  }
}
