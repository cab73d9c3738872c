/*
 * Two-step trial sign-up dialog. Step 1 shows a ProxySettingsPanel, and Next applies its settings
 * and checks the server through ReplyFetcher. Step 2 shows contactPanel with the login name, an
 * optional domain, the password twice, a contact e-mail and an optional referrer. Submit validates
 * these, sends a TrialAccountCreator request, stores the login in the user config, verifies the
 * account and saves. The step field selects what doStep does and which button text updateTexts
 * sets. setVisible(true) runs StartupCheck and lets showPanel choose where to start; with
 * auto-connect it may skip step 1 or hand over to the login dialog.
 */
package com.ixdaria.obc;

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
import com.ixdaria.afc.ui.JIxdariaLabel;

public class TrialRegistrationDialog extends BaseDialog
{
	private static final Icon userInfoIcon    = new ImageIcon( TrialRegistrationDialog.class.getResource("/images/subtitle_userinfo.png" ) );
	private static final Icon contactIcon     = new ImageIcon( TrialRegistrationDialog.class.getResource("/images/subtitle_contact.png" ) );
	private static final Icon referrerIcon    = new ImageIcon( TrialRegistrationDialog.class.getResource("/images/subtitle_referrer.png" ) );

	/**
	 * The value is 1 while the connection panel is shown and 2 on the contact panel. Only
	 * showUserInfoPanel and showContactPanel change it, and doStep and updateTexts read it.
	 */
	protected int step=1;
	/**
	 * This is the panel now in contentPanel's NORTH slot; setCurrentPanel removes it before adding
	 * the next one.
	 */
	protected JPanel currentPanel=null;
	protected Color borderColor = ColorUtil.parseColor("B1B1B1");

	LanguagePanel titlePanel=new LanguagePanel();

    JPanel contentPanel= new JPanel();
    BorderLayout contentLayout= new BorderLayout();
    EmptyBorder contentBorder= new FieldBorder(this, 5, 5, 5, 5);

	/**
	 * Created in setupContent only after a context is found, so it stays null if that method
	 * returns early.
	 */
	ProxySettingsPanel userInfoPanel = null;

    IconTextButton userInfoSection = new IconTextButton( UIRes.res.getMessage("USER_INFORMATION"), TrialRegistrationDialog.userInfoIcon);
	IconTextButton contactSection = new IconTextButton( UIRes.res.getMessage("CONTACT"), TrialRegistrationDialog.contactIcon);
	IconTextButton referrerSection = new IconTextButton(UIRes.res.getMessage("REFERRER"), TrialRegistrationDialog.referrerIcon);

	ForgotPasswordButton alreadyUserCheck = new AlreadyUserButton(this, UIRes.res.getMessage("ALREADY_A_USER_QUESTION"), null);
    JPanel mainPanel= new JPanel();

    BorderLayout mainLayout= new BorderLayout(0, 4);
	JPanel contactPanel = new JPanel();

	BorderLayout contactPanelLayout= new BorderLayout(0, 4);

	BorderLayout userInfoLayout= new BorderLayout();
	BorderLayout contactSectionLayout= new BorderLayout();

	JPanel userInfoContent= new JPanel();
	JPanel contactEmailPanel= new JPanel();
	BorderLayout contactEmailLayout= new BorderLayout(8, 0);
	JIxdariaLabel contactEmailLabel = new JIxdariaLabel(UIRes.res.getMessage("CONTACT_EMAIL")+" :");
	TextField contactEmailField = new TextField();
    JPanel labelsPanel= new JPanel();
    BorderLayout userInfoContentLayout = new BorderLayout(8, 0);

    JPanel passwordFieldsPanel= new JPanel();
    BorderLayout labelsLayout= new BorderLayout(0, 2);
    BorderLayout passwordFieldsLayout= new BorderLayout(0, 2);
    JPanel nameLabelsPanel= new JPanel();
    BorderLayout nameLabelsLayout= new BorderLayout();
    JIxdariaLabel loginNameLabel = new JIxdariaLabel(UIRes.res.getMessage("LOGIN_NAME")+" :");
	JIxdariaLabel domainLabel = new JIxdariaLabel(UIRes.res.getMessage("DOMAIN")+" :");
    JIxdariaLabel loginPassLabel = new JIxdariaLabel(UIRes.res.getMessage("LOGIN_PASS")+" :");
    JIxdariaLabel confirmPasswordLabel = new JIxdariaLabel(UIRes.res.getMessage("CONFIRM_PASSWORD")+" :");

	StyledPasswordField passwordField = new StyledPasswordField();
    StyledPasswordField confirmPasswordField = new StyledPasswordField();

	JPanel loginFieldsPanel= new JPanel();

	TextField loginNameField = new TextField();
    BorderLayout loginFieldsLayout= new BorderLayout();
    TextField domainField = new TextField();

	Component loginStrut = Box.createVerticalStrut(2);
	Component domainStrut = Box.createVerticalStrut(2);

	JIxdariaLabel requiredFieldsLabel = new JIxdariaLabel("*"+UIRes.res.getMessage("ALL_FIELDS_ARE_REQUIRED"));
	JPanel sectionsPanel = new JPanel();
	BorderLayout sectionsLayout = new BorderLayout();

	BorderLayout referrerSectionLayout = new BorderLayout();

	JPanel referrerPanel= new JPanel();
	BorderLayout referrerLayout= new BorderLayout();
	TextField referrerField = new TextField();

 	protected DocumentListener documentListener = new DocumentChangeListener6(this);

    /**
     * The constructor is private, so instances come only from showDialog.
     */
    private TrialRegistrationDialog()
    {
	    initialize();
    }

    private final void initialize()
    {
      // The four steps run in this order. Any exception stops the remaining steps and is printed,
      // leaving the dialog as far as it got.
      try
      {
      	layoutComponents();
        setupContent();
        loadExistingUser();
        addDocumentListeners();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

 	private final void layoutComponents()
	{
	    mainPanel.setLayout(mainLayout);
		contactPanel.setLayout(contactPanelLayout);

		userInfoSection.setLayout(userInfoLayout);
		contactSection.setLayout(contactSectionLayout);

		contactPanel.setOpaque( false );

	    contactEmailPanel.setLayout(contactEmailLayout);
		contactEmailPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
		contactEmailPanel.setOpaque( false );

	    userInfoContent.setLayout(userInfoContentLayout);
		userInfoContent.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
		userInfoContent.setOpaque( false );

	    labelsPanel.setLayout(labelsLayout);
	    passwordFieldsPanel.setLayout(passwordFieldsLayout);
	    nameLabelsPanel.setLayout(nameLabelsLayout);

		labelsPanel.setOpaque( false );
		nameLabelsPanel.setOpaque( false );

		loginFieldsPanel.setLayout(loginFieldsLayout);
		
		passwordFieldsPanel.setOpaque( false );
		loginFieldsPanel.setOpaque( false );

		mainPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
		mainPanel.setOpaque( false );
		setTitle( UIRes.res.getMessage("TRIAL_REGISTRATION") );
        contentPanel.setLayout(contentLayout);
        contentPanel.setBorder(contentBorder);

        requiredFieldsLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        sectionsPanel.setLayout( sectionsLayout );
        sectionsPanel.setOpaque( false );

        sectionsLayout.setVgap(4);
        referrerSection.setLayout(referrerSectionLayout);

	    referrerPanel.setLayout(referrerLayout);
		referrerPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
		referrerPanel.setOpaque( false );

	    contactEmailPanel.add(contactEmailLabel, BorderLayout.WEST);
        contactEmailPanel.add(contactEmailField, BorderLayout.CENTER);

        userInfoSection.add(userInfoContent, BorderLayout.NORTH);
        // Labels and fields use the same nesting: a name block NORTH (login, a 2-pixel strut,
        // domain), the password CENTER and the confirmation SOUTH. labelsPanel sits at WEST and
        // passwordFieldsPanel at CENTER, so each label lines up beside its field.
        labelsPanel.add(loginPassLabel, BorderLayout.CENTER);
        labelsPanel.add(confirmPasswordLabel, BorderLayout.SOUTH);
        labelsPanel.add(nameLabelsPanel, BorderLayout.NORTH);
        userInfoContent.add(labelsPanel, BorderLayout.WEST);
        passwordFieldsPanel.add(passwordField, BorderLayout.CENTER);
        passwordFieldsPanel.add(confirmPasswordField, BorderLayout.SOUTH);
        passwordFieldsPanel.add(loginFieldsPanel, BorderLayout.NORTH);
        nameLabelsPanel.add(loginNameLabel, BorderLayout.NORTH);
        nameLabelsPanel.add(domainLabel, BorderLayout.SOUTH);
		nameLabelsPanel.add(domainStrut, BorderLayout.CENTER);
        userInfoContent.add(passwordFieldsPanel, BorderLayout.CENTER);

        loginFieldsPanel.add(loginNameField, BorderLayout.NORTH);
        loginFieldsPanel.add(domainField, BorderLayout.SOUTH);
		loginFieldsPanel.add(loginStrut, BorderLayout.CENTER);

        contactSection.add(contactEmailPanel, BorderLayout.NORTH);
		mainPanel.add(titlePanel, BorderLayout.NORTH);
        mainPanel.add(contentPanel, BorderLayout.CENTER);

        contactPanel.add(requiredFieldsLabel, BorderLayout.SOUTH);
        sectionsPanel.add(contactSection, BorderLayout.CENTER);
		sectionsPanel.add( userInfoSection, BorderLayout.NORTH );
		sectionsPanel.add( referrerSection, BorderLayout.SOUTH );

		referrerSection.add(referrerPanel, BorderLayout.NORTH);
		referrerPanel.add(referrerField, BorderLayout.CENTER);

		// sectionsPanel stacks user info NORTH, contact CENTER and referrer SOUTH. contactPanel
		// places it above the required-fields note and is the panel step 2 shows.
		contactPanel.add(sectionsPanel, BorderLayout.NORTH);
	}

	private final void setupContent()
	{
  		getBodyPanel().add( mainPanel,BorderLayout.CENTER );
        getWestPanel().add(alreadyUserCheck, BorderLayout.WEST);

		// The content pane's background follows ContextHolder.useAlternateBackground, while the
		// inner content panel is set to white.
		String colorCode = ContextHolder.useAlternateBackground() ? "D3E4F0" : "DCDCDC";
        getContentPane().setBackground(ColorUtil.parseColor(colorCode));
        contentPanel.setBackground(Color.white);

		BackupContext pInfo = ServerMode.getContext();
		// Without a context the rest is skipped: no icon is set, userInfoPanel stays null, and the
		// language panel and domain controls keep their defaults.
		if( pInfo == null ) return;

		setIconImage( DialogResources.getAppIcon() );

        userInfoPanel = new ProxySettingsPanel();

		titlePanel.setVisible( !FeatureFlags.hideLanguagePanel() );

		// The domain label, field and both struts are hidden together so the two columns keep
		// matching rows. While the domain is hidden, updateSubmitEnabled and submitRegistration
		// ignore it.
		boolean visible = FeatureFlags.isDomainEnabled();

		domainStrut.setVisible( visible );
		loginStrut.setVisible( visible );
		domainLabel.setVisible( visible );
		domainField.setVisible( visible );
   }

	private final void loadExistingUser()
	{
		Theme theme = ThemeLoader.getLookAndFeel();
		if(theme != null)
			alreadyUserCheck.setDialogText(theme.getDialogText());
	}

   	private final void addDocumentListeners()
    {
		loginNameField.getDocument().addDocumentListener(documentListener);
		domainField.getDocument().addDocumentListener(documentListener);
		passwordField.getDocument().addDocumentListener(documentListener);
		confirmPasswordField.getDocument().addDocumentListener(documentListener);
		contactEmailField.getDocument().addDocumentListener(documentListener);
		referrerField.getDocument().addDocumentListener(documentListener);
    }

	protected final void onSubmitAction()
	{
		doStep();
	}

    private final void onMouseClicked(MouseEvent e)
    {
        showUserInfoStep();
    }

	/**
	 * Submit is enabled only when every required field holds text. The login name, the e-mail and,
	 * when visible, the domain and referrer are trimmed first, but the password fields are not. A
	 * password of only spaces therefore enables Submit here and is then rejected by the length
	 * check in submitRegistration.
	 */
	private final void updateSubmitEnabled()
	{
		boolean enabled = true;
		if("".equals(loginNameField.getText().trim())
		|| (domainField.isVisible() && "".equals(domainField.getText().trim()))
		|| "".equals(new String(passwordField.getPassword()))
		|| "".equals(new String(confirmPasswordField.getPassword()))
		|| "".equals(contactEmailField.getText().trim())
		|| (referrerSection.isVisible() && "".equals(referrerField.getText().trim()))
		)
			enabled = false;

		submitButton.setEnabled(enabled);
	}

    /**
     * Hands over to the login dialog and performLogin. This is reached from onMouseClicked, from a
     * failed step 1 check, and from auto-connect when validation fails.
     */
    protected final void showUserInfoStep()
    {
        LoginDialog.showLogin();
		performLogin();
    }

	/**
	 * Called after a successful registration: it opens the main window and then calls
	 * performLogin.
	 */
	protected final void showContactStep()
	{
		BackupHomeWindow.launchApplication();

		performLogin();
	}

	/**
	 * Without auto-connect, the dialog opens on step 1. With auto-connect, a successful server
	 * check opens it directly on step 2. A false result or any Throwable falls through to
	 * showUserInfoStep, and this dialog is not shown.
	 */
	protected final void showPanel()
	{
		if( !FeatureFlags.isAutoConnect() ) 
		{
			showUserInfoPanel();

			super.setVisible( true );

			return;
		}

		try
		{
			if( validateUserInfo() )
			{
				showContactPanel();

				super.setVisible( true );

				return;
			}
		}
		catch( Throwable e1 )
		{
		}

		showUserInfoStep();
	}

	protected final synchronized void doStep()
	{
    
		// The buttons are disabled first so a second Next or Submit cannot start while this step
		// runs. Each path below decides whether to enable them again.
		setButtonsEnabled(false); 

		switch(step)
		{
			case 1: // verify login credential
				try
				{
					if( validateUserInfo() )
					{
						showContactPanel();

						pack();
					}
					else
					{
						// After a failed check the buttons stay disabled and control passes to the
						// login dialog.
						showUserInfoStep();
					}
				}
				catch (Exception e)
				{
					// Exceptions, including a missing context, are shown, and the buttons are
					// enabled again so the user can retry.
					ActionHandler4.showInfoDialog(this, e.getMessage());
					setButtonsEnabled(true);
				}
				break;

			case 2: // verify contact/general information
				// The buttons come back whether or not registration succeeded. A false result
				// keeps the dialog on step 2 with its message already shown.
				if(submitRegistration()) showContactStep();
				setButtonsEnabled(true);
				break;
		}
	}

	/**
	 * Applies the step 1 panel before ReplyFetcher runs, so the server check uses those settings.
	 * It throws when there is no context. On an OK reply the fetcher's reader is handed to
	 * LoginGuard, the same class showContactPanel later asks about the referrer.
	 */
	protected final boolean validateUserInfo() throws Exception
	{
		BackupContext pInfo = ServerMode.getContext();
		if( pInfo == null ) throw new Exception("pInfo == null");
        
		userInfoPanel.applySettings();
                 
		ReplyFetcher replyFetcher = new ReplyFetcher(pInfo);
		replyFetcher.checkServer();

		boolean loggedIn = replyFetcher.isReplyOk();
		
		if(loggedIn)
			LoginGuard.setReader(replyFetcher.getReader());

		return loggedIn;
	}

	public static final void showDialog()
	{
		(new TrialRegistrationDialog()).setVisible(true);
	}

	/**
	 * Returns true only when every check, the request, account verification and the save all
	 * succeed. Each failure shows a message and returns false.
	 */
	protected final boolean submitRegistration()
	{
		BackupContext pInfo = ServerMode.getContext();
		if( pInfo == null )
		{
			ActionHandler4.showInfoDialog(this, "pInfo == null");
			return false;
		}
		
		RemoteFileEntry userConfig = pInfo.getUserConfig();
		if(userConfig == null)
		{
			ActionHandler4.showInfoDialog(this, "userConfig == null");
			return false;
		}
		    
		String loginName = loginNameField.getText().trim();
		// Trimmed values are written back so the fields show exactly what is sent.
		loginNameField.setText(loginName);
                
		String domain = "";
		if(domainField.isVisible())
		{
			domain = domainField.getText().trim();
			domainField.setText(domain);

			// A visible, non-empty domain is appended, so name user with domain corp gives
			// user@corp. An empty domain leaves the name unchanged.
			if(!domain.equals(""))
			loginName = loginName +"@"+domain;
		}

		String password = (new String(passwordField.getPassword())).trim();
		passwordField.setText(password);
                
		// The minimum length is 6 after trimming: "abc12" and "  abc12 " are rejected, while
		// "abc123" passes.
		if(password.length() < 6)
		{
			ActionHandler4.showInfoDialog(this, UIRes.res.getMessage("PASSWORD_REQUIREMENT_NOT_FULFIL_MSG"));
			passwordField.requestFocus();
			return false;
		}
                
		String confirmPassword = (new String(confirmPasswordField.getPassword())).trim();
		confirmPasswordField.setText(confirmPassword);
                
		// Both passwords are compared after trimming, so a trailing space in only one of them
		// still matches.
		if(!password.equals(confirmPassword))
		{
			ActionHandler4.showInfoDialog(this, UIRes.res.getMessage("PASSWORDS_NOT_MATCH_MSG"));
			passwordField.requestFocus();
			return false;
		}

		String userEmail = contactEmailField.getText().trim();
		contactEmailField.setText(userEmail);

		if(!InputValidator.isValidEmail(userEmail))
		{
			ActionHandler4.showInfoDialog(this, UIRes.res.getMessage("INVALID_EMAIL"));
			return false;
		}

		String tzId = DateUtil.getTimeZoneId(TimeZone.getDefault());
		// The alias sent is the same string as the login name, domain included.
		String loginAlias = loginName;
		String machineId = userConfig.getClientId();
		String referralKey = referrerField.getText().trim();

		try
		{
			// stopWaiting runs in finally, so the wait state ends whether the request succeeds or
			// throws.
			startWaiting();

			(new TrialAccountCreator(pInfo, loginName, password, tzId, loginAlias, userEmail, machineId, referralKey)).sendRequest();
		}
		catch(Exception e)
		{
			ActionHandler4.showInfoDialog(this, e.getMessage());
			return false;
		}
		finally
		{
			stopWaiting();
		}
           
		// The new login, password and trial flag are set on userConfig before verification. If
		// verifyAccount or save fails afterwards, the in-memory config already holds them.
		userConfig.setLoginName(loginName);
		userConfig.setPassword(password);
         
		userConfig.setTrialFlag("Y");
         
		try
		{
			ProfileHandler.verifyAccount();
		}
		catch(Exception e)
		{
			ActionHandler4.showInfoDialog(this, e.getMessage());
			return false;
		}
        
		try
		{
			userConfig.save();
			return true;
		}
		catch(IOException ex1)
		{
			ActionHandler4.showInfoDialog(this, ex1.getMessage());
			return false;
		}
	}
        
	protected final void setButtonsEnabled(boolean enabled)
	{
		submitButton.setEnabled(enabled);
		cancelButton.setEnabled(enabled);
	}

	/**
	 * Showing runs StartupCheck and then showPanel, which decides whether super.setVisible(true)
	 * is called at all. Hiding goes straight to the superclass.
	 */
	public final void setVisible(boolean visible)
	{
		if( visible )
		{
			StartupCheck.run();

			showPanel();
		}
		else
		{
			super.setVisible( false );
		}
	}

	protected final void setCurrentPanel(JPanel panel)
	{
		// Calling updateUI after the swap refreshes contentPanel so the new panel appears.
		if (currentPanel != null ) contentPanel.remove( currentPanel );
		currentPanel = panel;
		contentPanel.add(currentPanel, BorderLayout.NORTH);
		contentPanel.updateUI();
	}

	protected final void showContactPanel()
	{
		// Referrer visibility is set before updateSubmitEnabled, which requires the referrer only
		// while it is visible.
		referrerSection.setVisible( LoginGuard.isReferrerEnabled() );

		setCurrentPanel(contactPanel);
		alreadyUserCheck.setVisible(true);
		submitButton.setButtonText(UIRes.res.getMessage("SUBMIT"));
		step=2;
		setButtonsEnabled(true);
		updateSubmitEnabled();
	}

	/**
	 * Unlike showContactPanel, this does not call updateSubmitEnabled, so Next is enabled whatever
	 * the fields hold.
	 */
	protected final void showUserInfoPanel()
	{
		setCurrentPanel( userInfoPanel );

		alreadyUserCheck.setVisible(false);
		submitButton.setButtonText(UIRes.res.getMessage("NEXT"));
		step=1;
		setButtonsEnabled(true);
	}

	/**
	 * Re-reads every label from UIRes. The submit text follows step, with "OK" for any value other
	 * than 1 or 2.
	 */
	protected final void updateTexts()
	{
		super.updateTexts();

		setTitle( UIRes.res.getMessage("TRIAL_REGISTRATION") );
		userInfoSection.setLabelText( UIRes.res.getMessage("USER_INFORMATION") );
		loginNameLabel.setText(UIRes.res.getMessage("LOGIN_NAME")+" :");
		domainLabel.setText(UIRes.res.getMessage("DOMAIN")+" :");

		loginPassLabel.setText(UIRes.res.getMessage("LOGIN_PASS")+" :");
		confirmPasswordLabel.setText(UIRes.res.getMessage("CONFIRM_PASSWORD")+" :");
		contactSection.setLabelText( UIRes.res.getMessage("CONTACT") );
		contactEmailLabel.setText(UIRes.res.getMessage("CONTACT_EMAIL")+" :");
		referrerSection.setLabelText(UIRes.res.getMessage("REFERRER") );
		requiredFieldsLabel.setText("*"+UIRes.res.getMessage("ALL_FIELDS_ARE_REQUIRED"));
		alreadyUserCheck.setButtonText(UIRes.res.getMessage("ALREADY_A_USER_QUESTION"));

		String buttonText = "OK";
		switch(step)
		{
			case 1: buttonText = UIRes.res.getMessage("NEXT");     break;
			case 2: buttonText = UIRes.res.getMessage("SUBMIT");   break;
		}

		submitButton.setButtonText( buttonText );
	}

	/**
	 * Package-level static hook that refreshes the submit button's enabled state from outside the
	 * dialog.
	 */
	static final void validateInput(TrialRegistrationDialog dialog)
	{
		dialog.updateSubmitEnabled();
	}
}
