/*
 * A two-step frame that registers a trial user against a backup server. Step 1 shows a server
 * editor and step 2 shows the registration form. The `step` field records which panel is in the
 * content area, and `processStep` uses it to decide what the OK button does. On step 1 a server
 * connection is tried, and if it is accepted the frame moves to step 2. On step 2 the form is
 * validated and sent, the account is written to the configuration file, and the main frame opens.
 * A document listener on every form field calls back into `updateOkButtonState`, so OK is enabled
 * only when all visible required fields are filled.
 */
package com.ixdaria.obc.ui;

import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.ui.JIxdariaPasswordField;
import com.ixdaria.afc.ui.JIxdariaTextField;
import com.ixdaria.afc.ui.JDefaultTitledLineBorderPanel;
import com.ixdaria.afc.ui.JHoverButton;
import com.ixdaria.afc.util.EmailValidator;
import com.ixdaria.backup.ConfigurationFile;
import com.ixdaria.backup.RegistrationRequest;
import com.ixdaria.backup.ServerConnector;
import com.ixdaria.obc.core.JobContext;
import com.ixdaria.obc.DateFormatter;
import com.ixdaria.obc.LoginGuard;
import com.ixdaria.obc.ui.component.panel.JLanguagePanel;
import com.ixdaria.obc.ui.component.panel.editor.JServerEditor;
import com.ixdaria.obc.ui.window.JBasicCtrlFrame;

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

public class JRegistrationWizard extends JBasicCtrlFrame
{
    /**
     * Icons are loaded once from classpath resources and shared by every instance; the three
     * titled panels below use them.
     */
    private final static Icon userInfoTitleIcon = new ImageIcon(JRegistrationWizard.class.getResource("/images/subtitle_userinfo.png"));
    private final static Icon contactTitleIcon = new ImageIcon(JRegistrationWizard.class.getResource("/images/subtitle_contact.png"));
    private final static Icon referrerTitleIcon = new ImageIcon(JRegistrationWizard.class.getResource("/images/subtitle_referrer.png"));

    /**
     * 1 means the server panel is shown and 2 means the registration form is shown. Only
     * `showServerPanel` and `showRegistrationPanel` assign it, and both `processStep` and
     * `refreshLabels` branch on it.
     */
    protected int step = 1;
    /**
     * Holds the panel that currently sits in the NORTH slot of `jCContentPanel`, so
     * `setContentPanel` can remove it before adding the next one.
     */
    protected JPanel currentPanel = null;
    protected Color contentBorderColor = com.ixdaria.afc.util.ColorUtil.parseHex("B1B1B1");
    /**
     * A single instance is registered on all six field documents in `registerDocumentListeners`.
     */
    protected DocumentListener userInfoFieldsListener = new UserInfoFieldsListener(this);

    JLanguagePanel jLanguagePanel = new JLanguagePanel();
    JPanel jCContentPanel = new JPanel();
    BorderLayout cContentBorderLayout = new BorderLayout();
    EmptyBorder contentBorder = new ContentPanelBorder(this, 5, 5, 5, 5);
    
	/**
	 * Stays null unless `setupFrame` finds a job context.
	 */
	JServerEditor jServerPanel = null;
    
    JDefaultTitledLineBorderPanel jUserInfoTitledPanel = new JDefaultTitledLineBorderPanel(UIResources.resources.getMessage("USER_INFORMATION"), userInfoTitleIcon);
    JDefaultTitledLineBorderPanel jContactTitledPanel = new JDefaultTitledLineBorderPanel(UIResources.resources.getMessage("CONTACT"), contactTitleIcon);
    JDefaultTitledLineBorderPanel jReferrerTitledPanel = new JDefaultTitledLineBorderPanel(UIResources.resources.getMessage("REFERRER"), referrerTitleIcon);
    /**
     * It is shown on the registration step and hidden on the server step.
     */
    UserAlreadyButton jUserAlreadyButton = new UserAlreadyButton(this, UIResources.resources.getMessage("ALREADY_A_USER_QUESTION"), null);
    
    JPanel jContentPanel = new JPanel();
    BorderLayout contentBorderLayout = new BorderLayout(0, 4);
    JPanel jRegistrationPanel = new JPanel();
    BorderLayout registrationBorderLayout = new BorderLayout(0, 4);
    BorderLayout userInfoTitledBorderLayout = new BorderLayout();
    BorderLayout contactTitledBorderLayout = new BorderLayout();
    JPanel jUserInfoPanel = new JPanel();
    JPanel jContactPanel = new JPanel();
    BorderLayout contactBorderLayout = new BorderLayout(8, 0);
    JIxdariaLabel jEmailLabel = new JIxdariaLabel(UIResources.resources.getMessage("CONTACT_EMAIL") + " :");
    JIxdariaTextField jEmailTextField = new JIxdariaTextField();
    JPanel jWUserInfoPanel = new JPanel();
    BorderLayout userInfoBorderLayout = new BorderLayout(8, 0);
    JPanel jCUserInfoPanel = new JPanel();
    BorderLayout wUserInfoBorderLayout = new BorderLayout(0, 2);
    BorderLayout cUserInfoBorderLayout = new BorderLayout(0, 2);
    JPanel jLoginInfoPanel = new JPanel();
    BorderLayout loginInfoBorderLayout = new BorderLayout();
    JIxdariaLabel jLoginNameLabel = new JIxdariaLabel(UIResources.resources.getMessage("LOGIN_NAME") + " :");
    JIxdariaLabel jLoginDomainLabel = new JIxdariaLabel(UIResources.resources.getMessage("DOMAIN") + " :");
    JIxdariaLabel jLoginPasswordLabel = new JIxdariaLabel(UIResources.resources.getMessage("LOGIN_PASS") + " :");
    JIxdariaLabel jConfirmPasswordLabel = new JIxdariaLabel(UIResources.resources.getMessage("CONFIRM_PASSWORD") + " :");
    JIxdariaPasswordField jLoginPasswordField = new JIxdariaPasswordField();
    JIxdariaPasswordField jConfirmPasswordField = new JIxdariaPasswordField();
    JPanel jLoginInfoFieldPanel = new JPanel();
    JIxdariaTextField jLoginNameTextField = new JIxdariaTextField();
    BorderLayout loginInfoFieldBorderLayout = new BorderLayout();
    JIxdariaTextField jLoginDomainTextField = new JIxdariaTextField();
    Component loginInfoFieldComponent = Box.createVerticalStrut(2);
    Component loginInfoComponent = Box.createVerticalStrut(2);
    JIxdariaLabel jAllFieldsRequiredLabel = new JIxdariaLabel("*" + UIResources.resources.getMessage("ALL_FIELDS_ARE_REQUIRED"));
    JPanel jRegistrationInfoPanel = new JPanel();
    BorderLayout registrationInfoBorderLayout = new BorderLayout();
    BorderLayout referrerTitledBorderLayout = new BorderLayout();
    JPanel jReferrerPanel = new JPanel();
    BorderLayout referrerBorderLayout = new BorderLayout();
    JIxdariaTextField jReferrerTextField = new JIxdariaTextField();

    /**
     * The constructor is private, so instances are created through `launch`.
     */
    private JRegistrationWizard()
    {
        init();
    }

    /**
     * Layout runs first so every component is in the tree before `setupFrame` changes visibility
     * and colours. If any step throws, the rest are skipped and the exception is only printed.
     */
    private void init()
    {
        try
        {
            layoutPanels();
            setupFrame();
            applyLanguageSettings();
            registerDocumentListeners();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds nested BorderLayouts. The user-info labels form a west column and their fields form a
     * center column, and both columns use the same slot order so each label lines up with its
     * field. The registration area stacks user info (NORTH), contact (CENTER) and referrer
     * (SOUTH). `jRegistrationPanel` itself is placed later by `setContentPanel`.
     */
    private void layoutPanels()
    {
        jContentPanel.setLayout(contentBorderLayout);
        jRegistrationPanel.setLayout(registrationBorderLayout);
        jUserInfoTitledPanel.setLayout(userInfoTitledBorderLayout);
        jContactTitledPanel.setLayout(contactTitledBorderLayout);
        jRegistrationPanel.setOpaque(false);
        jContactPanel.setLayout(contactBorderLayout);
        jContactPanel.setBorder(BorderFactory.createEmptyBorder(2,20,10,20));
        jContactPanel.setOpaque(false);
        jUserInfoPanel.setLayout(userInfoBorderLayout);
        jUserInfoPanel.setBorder(BorderFactory.createEmptyBorder(2,20,10,20));
        jUserInfoPanel.setOpaque(false);
        jWUserInfoPanel.setLayout(wUserInfoBorderLayout);
        jCUserInfoPanel.setLayout(cUserInfoBorderLayout);
        jLoginInfoPanel.setLayout(loginInfoBorderLayout);
        jWUserInfoPanel.setOpaque(false);
        jLoginInfoPanel.setOpaque(false);
        jLoginInfoFieldPanel.setLayout(loginInfoFieldBorderLayout);
        jCUserInfoPanel.setOpaque(false);
        jLoginInfoFieldPanel.setOpaque(false);
        jContentPanel.setBorder(BorderFactory.createEmptyBorder(8,8,0,8));
        jContentPanel.setOpaque(false);
        setTitle(UIResources.resources.getMessage("TRIAL_REGISTRATION"));
        jCContentPanel.setLayout(cContentBorderLayout);
        jCContentPanel.setBorder(contentBorder);
        jAllFieldsRequiredLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        jRegistrationInfoPanel.setLayout(registrationInfoBorderLayout);
        jRegistrationInfoPanel.setOpaque(false);
        registrationInfoBorderLayout.setVgap(4);
        jReferrerTitledPanel.setLayout(referrerTitledBorderLayout);
        jReferrerPanel.setLayout(referrerBorderLayout);
        jReferrerPanel.setBorder(BorderFactory.createEmptyBorder(2,20,10,20));
        jReferrerPanel.setOpaque(false);

        jContactPanel.add(jEmailLabel, BorderLayout.WEST);
        jContactPanel.add(jEmailTextField, BorderLayout.CENTER);
        
        jUserInfoTitledPanel.add(jUserInfoPanel, BorderLayout.NORTH);
        
        // Password labels go in CENTER and SOUTH, with the login/domain group in NORTH;
        // `jCUserInfoPanel` uses the same slots, so the rows match.
        jWUserInfoPanel.add(jLoginPasswordLabel, BorderLayout.CENTER);
        jWUserInfoPanel.add(jConfirmPasswordLabel, BorderLayout.SOUTH);
        jWUserInfoPanel.add(jLoginInfoPanel, BorderLayout.NORTH);
        jUserInfoPanel.add(jWUserInfoPanel, BorderLayout.WEST);

        jCUserInfoPanel.add(jLoginPasswordField, BorderLayout.CENTER);
        jCUserInfoPanel.add(jConfirmPasswordField, BorderLayout.SOUTH);
        jCUserInfoPanel.add(jLoginInfoFieldPanel, BorderLayout.NORTH);

        jLoginInfoPanel.add(jLoginNameLabel, BorderLayout.NORTH);
        jLoginInfoPanel.add(jLoginDomainLabel, BorderLayout.SOUTH);
        // The 2-pixel strut separates the name and domain rows; `setupFrame` hides it along with
        // the domain row.
        jLoginInfoPanel.add(loginInfoComponent, BorderLayout.CENTER);

        jUserInfoPanel.add(jCUserInfoPanel, BorderLayout.CENTER);

        jLoginInfoFieldPanel.add(jLoginNameTextField, BorderLayout.NORTH);
        jLoginInfoFieldPanel.add(jLoginDomainTextField, BorderLayout.SOUTH);
        // This strut mirrors the one in the label column so both columns keep the same height.
        jLoginInfoFieldPanel.add(loginInfoFieldComponent, BorderLayout.CENTER);
        
        jContactTitledPanel.add(jContactPanel, BorderLayout.NORTH);
        
        jContentPanel.add(jLanguagePanel, BorderLayout.NORTH);
        jContentPanel.add(jCContentPanel, BorderLayout.CENTER);
        jRegistrationPanel.add(jAllFieldsRequiredLabel, BorderLayout.SOUTH);

        jRegistrationInfoPanel.add(jContactTitledPanel, BorderLayout.CENTER);
        jRegistrationInfoPanel.add(jUserInfoTitledPanel, BorderLayout.NORTH);
        jRegistrationInfoPanel.add(jReferrerTitledPanel, BorderLayout.SOUTH);
        jReferrerTitledPanel.add(jReferrerPanel, BorderLayout.NORTH);
        jReferrerPanel.add(jReferrerTextField, BorderLayout.CENTER);
        jRegistrationPanel.add(jRegistrationInfoPanel, BorderLayout.NORTH);
    }

    private void setupFrame()
    {
        getCenterPanel().add(jContentPanel, BorderLayout.CENTER);
        getSouthPanel().add(jUserAlreadyButton, BorderLayout.WEST);

        // The frame background colour depends on whether `LoginGuard` reports the free edition.
        String colorCode = (LoginGuard.isFreeEdition() ? "D3E4F0" : "DCDCDC");
        getContentPane().setBackground(com.ixdaria.afc.util.ColorUtil.parseHex(colorCode));
        jCContentPanel.setBackground(Color.white);

        // Without a job context the remaining setup is skipped.
        if(ProductContext.getJobContext() == null)
        {
            return;
        }

        // Everything from here on needs a job context, including creation of the server editor.
        setIconImage(AppBranding.getIconImage());
        jServerPanel = new JServerEditor();
        
        jLanguagePanel.setVisible(!LicenseConfig.isLanguageHidden());
        
        // The struts are toggled together with the domain label and field, so both columns shrink
        // equally. `updateOkButtonState` and `submitRegistration` read the domain field's
        // visibility to decide whether a domain is required.
        boolean domainEnabled = LicenseConfig.isDomainEnabled();
        loginInfoComponent.setVisible(domainEnabled);
        loginInfoFieldComponent.setVisible(domainEnabled);
        jLoginDomainLabel.setVisible(domainEnabled);
        jLoginDomainTextField.setVisible(domainEnabled);
    }

    private void applyLanguageSettings()
    {
        // With no preset, the language button and panel keep their defaults.
        LoginPreset preset = CacheManager.getLoginPreset();
        if(preset != null)
        { 
            jUserAlreadyButton.setLanguage(preset.getLanguage());
            jLanguagePanel.setLanguage(preset.getLanguage());
        }
    }
    
    private void registerDocumentListeners()
    {
        // Every field that `updateOkButtonState` checks gets the listener, so the OK state follows
        // each edit.
        jLoginNameTextField.getDocument().addDocumentListener(userInfoFieldsListener);
        jLoginDomainTextField.getDocument().addDocumentListener(userInfoFieldsListener);
        jLoginPasswordField.getDocument().addDocumentListener(userInfoFieldsListener);
        jConfirmPasswordField.getDocument().addDocumentListener(userInfoFieldsListener);
        jEmailTextField.getDocument().addDocumentListener(userInfoFieldsListener);
        jReferrerTextField.getDocument().addDocumentListener(userInfoFieldsListener);
    }

    /**
     * All work is done in the synchronized `processStep`.
     */
    protected void onNext()
    {
        processStep();
    }

    private void onUserAlreadyClick(MouseEvent event)
    {
        returnToLogin();
    }
    
    /**
     * OK is enabled only if every required field is non-empty. The domain and referrer fields
     * count only while they are visible. Text fields are trimmed, but password fields are not: a
     * password of three spaces enables OK and is then rejected in `submitRegistration`, where
     * trimming leaves length 0.
     */
    private void updateOkButtonState()
    {
        boolean enabled = true;
		
		if(	"".equals(jLoginNameTextField.getText().trim()) ||
			(jLoginDomainTextField.isVisible() && "".equals(jLoginDomainTextField.getText().trim())) ||
			"".equals(new String(jLoginPasswordField.getPassword())) ||
			"".equals(new String(jConfirmPasswordField.getPassword())) ||
			"".equals(jEmailTextField.getText().trim()) ||
			(jReferrerTitledPanel.isVisible() && "".equals(jReferrerTextField.getText().trim())) )
        {
            enabled = false;
        }
		
        jOKButton.setEnabled(enabled);
    }
    
    /**
     * The login frame is created before this frame closes.
     */
    protected void returnToLogin()
    {
        JLoginFrame.create();
        closeFrame();
    }

    protected void openMainFrame()
    {
        JMainFrame.startApplication();
        closeFrame();
    }

    /**
     * In online mode a connection is tried at once. If it is rejected, the method returns before
     * `super.setVisible`, so this frame is never shown and the login frame opens instead. Any
     * throwable falls back to the server panel so the user can edit the settings. Offline mode
     * always starts on the server panel.
     */
    protected void prepareView()
    {
        if (LicenseConfig.isOnlineMode())
        {
            try
            {
                boolean accepted = connectServer();
                if(!accepted)
                {
                    returnToLogin();
                    return;
                }
                
                showRegistrationPanel();
            }
            catch(Throwable e)
            {
                showServerPanel();
            }
        }
        else
        {
            showServerPanel();
        }
        
        super.setVisible(true);
    }

    /**
     * Buttons are disabled first so repeated clicks cannot start a second run while this one
     * works. On step 1, acceptance moves to the form and calls `pack` because the form's size
     * differs from the server panel's. A rejection returns to login, and an exception shows its
     * message and re-enables the buttons. On step 2 the buttons are re-enabled whether or not
     * submission succeeded.
     */
    protected synchronized void processStep()
    {
        setButtonsEnabled(false);
        switch(step)
        {
            case 1:
                try
                {
                    boolean accepted = connectServer();
                    if(accepted)
                    {
                        showRegistrationPanel();
                        pack();
                    }
                    else
                    {
                        returnToLogin();
                    }
                }
                catch(Exception ex)
                {
                    ActionHandler.showError(this, ex.getMessage());
                    setButtonsEnabled(true);
                }
                break;

            case 2:
                boolean accepted = submitRegistration();
                if(accepted)
                {
                    openMainFrame();
                }
                setButtonsEnabled(true);
                break;
        }
    }

    /**
     * Returns whether the server accepted the connection, and throws if there is no job context or
     * the connection fails. The server editor is saved before the connector is created, so the
     * values it stores are in place when connecting.
     */
    protected boolean connectServer()
            throws Exception
    {
        JobContext jobContext = ProductContext.getJobContext();
        if(jobContext == null)
        {
            throw new Exception("pInfo == null");
        }

        jServerPanel.save();

        ServerConnector connector = new ServerConnector(jobContext);

        try
        {
        	connector.connect();
        }
        catch (IOException e)
        {
        	throw new Exception(UIResources.resources.getMessage("CANT_CONNECT"));
        }

        // Server info is handed to `LoginGuard` only on acceptance; `showRegistrationPanel` later
        // asks `LoginGuard` whether to show the referrer panel.
        boolean accepted = connector.isAccepted();
        if(accepted)
        {
        	LoginGuard.setReader(connector.getServerInfo());
        }

        return accepted;
    }
    
    /**
     * Calling `setVisible(true)` runs the overridden path through `prepareView`.
     */
    public static void launch()
    {
    	JRegistrationWizard editor = new JRegistrationWizard();
    	editor.setVisible(true);
    }

    /**
     * Every failed check shows an error and returns false, so `processStep` keeps the frame on
     * step 2. Each value is trimmed and written back to its field, so the user sees exactly what
     * was validated.
     */
    protected boolean submitRegistration()
    {
        JobContext jobContext = ProductContext.getJobContext();
        if(jobContext == null)
        {
            ActionHandler.showError(this, "pInfo == null");
            return false;
        }

        ConfigurationFile descriptor = jobContext.getConfigurationFile();
        if(descriptor == null)
        {
            ActionHandler.showError(this, "userConfig == null");
            return false;
        }

        String loginName = jLoginNameTextField.getText().trim();
        jLoginNameTextField.setText(loginName);
        
        String domain = "";
        if(jLoginDomainTextField.isVisible())
        {
            domain = jLoginDomainTextField.getText().trim();
            jLoginDomainTextField.setText(domain);
        }
        
        // The domain is appended only when it is non-empty. For example, name "alice" with domain
        // "corp" gives "alice@corp", while a hidden or blank domain leaves "alice" unchanged.
        if(!"".equals(domain))
        {
            loginName = loginName + "@" + domain;
        }
        
        String password = new String(jLoginPasswordField.getPassword()).trim();
        jLoginPasswordField.setText(password);
        // The length is checked after trimming: " abc12 " becomes "abc12", which has 5 characters
        // and is rejected.
        if(password.length() < 6)
        {
            ActionHandler.showError(this, UIResources.resources.getMessage("PASSWORD_REQUIREMENT_NOT_FULFIL_MSG"));
            jLoginPasswordField.requestFocus();
            return false;
        }
        
        String confirmPassword = new String(jConfirmPasswordField.getPassword()).trim();
        jConfirmPasswordField.setText(confirmPassword);
        if(!password.equals(confirmPassword))
        {
            ActionHandler.showError(this, UIResources.resources.getMessage("PASSWORDS_NOT_MATCH_MSG"));
            // On a mismatch, focus still goes to the first password field, not the confirmation
            // field.
            jLoginPasswordField.requestFocus();
            return false;
        }
        
        String email = jEmailTextField.getText().trim();
        jEmailTextField.setText(email);
        if(!EmailValidator.isValid(email))
        {
            ActionHandler.showError(this, UIResources.resources.getMessage("INVALID_EMAIL"));
            return false;
        }
        
        String timeZone = DateFormatter.formatTimeZone(TimeZone.getDefault());
        // The user id is the same string as the login name, including any "@domain" suffix.
        String userId = loginName;
        String language = UIResources.getLanguage();
        String referrer = jReferrerTextField.getText().trim();
        
        try
        {
            // `beginRequest` and `endRequest` bracket the send, and the `finally` block makes sure
            // `endRequest` runs even when `send` throws.
            beginRequest();

            RegistrationRequest request = new RegistrationRequest(jobContext, loginName, password, timeZone, userId, email, language, referrer);
            request.send();
        }
        catch(Exception ex)
        {
            ActionHandler.showError(this, ex.getMessage());
            return false;
        }
        finally
        {
            endRequest();
        }

        // Save userpass
        descriptor.setId(loginName);
        // These values are set in memory only after the request succeeds, and they are persisted
        // by `descriptor.save()` below.
        descriptor.setPassword(password);
        descriptor.setRegistered("Y");
        descriptor.setLanguage(language);

        try
        {
            // If the profile fails to load or the file fails to save, the method returns false and
            // the frame stays on step 2.
            ProfileHandler.loadDefaultProfile();
        }
        catch(Exception e)
        {
            ActionHandler.showError(this, e.getMessage());
            return false;
        }

        try
        {
            descriptor.save();
        }
        catch (IOException e)
        {
            ActionHandler.showError(this, e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * OK and Cancel are switched together.
     */
    protected void setButtonsEnabled(boolean enabled)
    {
        jOKButton.setEnabled(enabled);
        jCancelButton.setEnabled(enabled);
    }

    /**
     * Showing the frame goes through `prepareView`, which ends with `super.setVisible(true)`;
     * calling super there keeps this override from recursing. The splash screen is closed first.
     */
    public void setVisible(boolean enabled)
    {
        if(enabled)
        {
            JSplashScreen.close();
            prepareView();
        }
        else
        {
            super.setVisible(false);
        }
    }

    /**
     * Only one panel occupies the NORTH slot at a time. `updateUI` re-applies the look and feel so
     * the swapped panel is drawn.
     */
    protected void setContentPanel(JPanel panel)
    {
        if (currentPanel != null)
        {
            jCContentPanel.remove(currentPanel);
        }

        currentPanel = panel;
        jCContentPanel.add(currentPanel, BorderLayout.NORTH);
        jCContentPanel.updateUI();
    }

    /**
     * Referrer visibility is set before `updateOkButtonState` runs, because that check counts the
     * referrer field only while its panel is visible.
     */
    protected void showRegistrationPanel()
    {
        jReferrerTitledPanel.setVisible(LoginGuard.isReferrerEnabled());
        setContentPanel(jRegistrationPanel);
        jUserAlreadyButton.setVisible(true);
        jOKButton.setLabelText(UIResources.resources.getMessage("SUBMIT"));
        step = 2;
        setButtonsEnabled(true);
        updateOkButtonState();
    }

    /**
     * The OK state is not recomputed here, so OK is enabled on step 1 regardless of the form
     * fields.
     */
    protected void showServerPanel()
    {
        setContentPanel(jServerPanel);
        jUserAlreadyButton.setVisible(false);
        jOKButton.setLabelText(UIResources.resources.getMessage("NEXT"));
        step = 1;
        setButtonsEnabled(true);
    }
  
    /**
     * Re-reads every localized string after a language change. The OK label follows `step`, and
     * "OK" remains for any step other than 1 or 2.
     */
    protected void refreshLabels()
    {
        super.refreshLabels();

        setTitle(UIResources.resources.getMessage("TRIAL_REGISTRATION"));
        jUserInfoTitledPanel.setTitleText(UIResources.resources.getMessage("USER_INFORMATION"));
        jLoginNameLabel.setText(UIResources.resources.getMessage("LOGIN_NAME") + " :");
        jLoginDomainLabel.setText(UIResources.resources.getMessage("DOMAIN") + " :");
        jLoginPasswordLabel.setText(UIResources.resources.getMessage("LOGIN_PASS") + " :");
        jConfirmPasswordLabel.setText(UIResources.resources.getMessage("CONFIRM_PASSWORD") + " :");
        jContactTitledPanel.setTitleText(UIResources.resources.getMessage("CONTACT"));
        jEmailLabel.setText(UIResources.resources.getMessage("CONTACT_EMAIL") + " :");
        jReferrerTitledPanel.setTitleText(UIResources.resources.getMessage("REFERRER"));
        jAllFieldsRequiredLabel.setText("*" + UIResources.resources.getMessage("ALL_FIELDS_ARE_REQUIRED"));
        jUserAlreadyButton.setLabelText(UIResources.resources.getMessage("ALREADY_A_USER_QUESTION"));

        String okText = "OK";
        switch(step)
        {
            case 1:
                okText = UIResources.resources.getMessage("NEXT");
                break;
            case 2:
                okText = UIResources.resources.getMessage("SUBMIT");
                break;
        }

        jOKButton.setLabelText(okText);
    }

    // Entry points for the listener and button helper classes.
    static void refreshOkButtonState(JRegistrationWizard wizard)
    {
        // Gives the listener class access to the private `updateOkButtonState`.
        wizard.updateOkButtonState();
    }

    static void handleUserAlreadyClick(JRegistrationWizard wizard, MouseEvent event)
    {
        // The event is passed on, but `onUserAlreadyClick` ignores it and returns to the login
        // frame.
        wizard.onUserAlreadyClick(event);
    }
}
