/*
 * Builds an undecorated, draggable login window that collects a login name, an optional domain and
 * a password, fills them from saved settings and copies them back into the loaded configuration
 * before each login attempt. The constructor runs a fixed sequence: body layout, outer frame
 * layout, state reset, key listeners, then loading the saved login, which also collapses the
 * options area. doLogin disables the options button, stores the fields, commits the server editor
 * and runs the static login sequence. On success it starts the main application; on failure it
 * shows the error in a message dialog. The optionsShown flag, flipped by the options button,
 * decides which option panels are visible and how far adjustLocation shifts the window.
 */
package com.ixdaria.obc.ui;

import com.ixdaria.afc.ui.JIxdariaCheckBox;
import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.ui.JIxdariaPasswordField;
import com.ixdaria.afc.ui.JIxdariaTextField;
import com.ixdaria.afc.ui.JDefaultTitledLineBorderPanel;
import com.ixdaria.afc.ui.JHoverButton;
import com.ixdaria.afc.util.ColorUtil;
import com.ixdaria.afc.ui.WindowLocator;
import com.ixdaria.backup.AccountInfo;
import com.ixdaria.backup.ConfigurationFile;
import com.ixdaria.backup.PasswordResetTask;
import com.ixdaria.obc.core.CoreSession;
import com.ixdaria.obc.core.JobContext;
import com.ixdaria.obc.ui.component.JIconTextButton;
import com.ixdaria.obc.ui.component.JLanguageComboBox;
import com.ixdaria.obc.ui.component.panel.editor.JServerEditor;
import com.ixdaria.obc.ui.window.JBasicConfirmDialog;
import com.ixdaria.obc.ui.window.JBasicCtrlFrame;
import com.ixdaria.obc.ui.window.JMessageDialog;
import com.ixdaria.obx.cxp.RdrObc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class JLoginFrame extends JBasicCtrlFrame
{
	static Class classRef;
	
	/**
	 * Loaded once when the class initializes; each resource must be on the classpath, since the
	 * ImageIcon constructor gets the URL that getResource returns.
	 */
	static Icon languageTitleIcon = new ImageIcon(JLoginFrame.class.getResource("/images/subtitle_lang.png"));
	static Icon showOptionsButtonIcon = new ImageIcon(JLoginFrame.class.getResource("/images/ico-b_plus.png"));
	static Icon hideOptionsButtonIcon = new ImageIcon(JLoginFrame.class.getResource("/images/ico-b_minus.png"));
	static Icon forgotPasswordIcon = new ImageIcon(JLoginFrame.class.getResource("/images/panpu/fg.png"));
	
	protected Color logonInfoPanelBorderColor = ColorUtil.fromHex("CECECE");
	protected JServerEditor serverEditor = new JServerEditor();

	/**
	 * Read once at class load; when true the language panel stays hidden even while the options
	 * are shown.
	 */
	protected static boolean hideLanguage = LicenseConfig.isLanguageHidden();
	
	/**
	 * Starts true to match the hide icon the options button is created with; loadSavedLogin sets
	 * it to false once saved settings exist.
	 */
	private boolean optionsShown = true;
	
	JPanel jContentPanel = new PicPanel(this);
	JIconTextButton jOptionsButton = new JIconTextButton(UIResources.resources.getMessage("OPTIONS"), hideOptionsButtonIcon) {
		
		protected void onButtonClick(ActionEvent theEvent)
		{
			setOptionsShown(!optionsShown);
		}
	};
	
	JDefaultTitledLineBorderPanel jLanguagePanel = new JDefaultTitledLineBorderPanel(UIResources.resources.getMessage("LANGUAGE"), languageTitleIcon);
	JLabel jCompanyLogoLabel = new JLabel();
	JPanel jCompanyLogoPanel = new JPanel();
	JPanel jLogonInfoPanel = new JPanel();
	EmptyBorder logonInfoBorder = new LogonInfoBorder(this,10, 20, 10, 20);
	GridBagLayout jLogonInfoPanelGridBagLayout = new GridBagLayout();
	JIxdariaLabel jLoginNameLabel = new JIxdariaLabel(UIResources.resources.getMessage("LOGIN_NAME") + " :");
	JIxdariaTextField jLoginNameTextField = new JIxdariaTextField();
	JIxdariaLabel jLoginDomainLabel = new JIxdariaLabel(UIResources.resources.getMessage("LOGIN_DOMAIN") +" :");
	JIxdariaTextField jLoginDomainTextField = new JIxdariaTextField();
	JIxdariaLabel jLoginPasswordLabel = new JIxdariaLabel(UIResources.resources.getMessage("LOGIN_PASS") + " :");
	JIxdariaPasswordField jLoginPasswordField = new JIxdariaPasswordField();
	JIxdariaCheckBox jSavePasswordCheckBox = new JIxdariaCheckBox(UIResources.resources.getMessage("SAVE_PASS"));
	JIxdariaLabel jForgotPasswordIconLabel = new JIxdariaLabel(forgotPasswordIcon);
	/**
	 * Mouse handling on this label starts a password reset request for whatever name is typed at
	 * that moment.
	 */
	JHoverButton jForgotPasswordTextLabel = new JHoverButton(UIResources.resources.getMessage("FORGOT_PASS"), null) {
		
		public void handleMouse(java.awt.event.MouseEvent e) {
			sendNewPassword();
		}
	};

	BorderLayout jContentPanelBorderLayout = new BorderLayout(0, 0);
	JPanel jL1jContentPanel = new JPanel();
	BorderLayout jL1jContentPanelBorderLayout = new BorderLayout(0, 4);

	BorderLayout jLanguagePanelBorderLayout = new BorderLayout();
	JLanguageComboBox jLanguageComboBox = new JLanguageComboBox();
	JPanel jLanguageContentPanel = new JPanel();
	BorderLayout jLanguageContentPanelBorderLayout = new BorderLayout();
	
	FlowLayout jCompanyLogoPanelFlowLayout = new FlowLayout(FlowLayout.LEFT, 0, 0);
	
	JPanel bodyPanel = new JPanel();
	
	/**
	 * Private, so instances come from create(). With no native title bar, one adapter is
	 * registered as both mouse and motion listener so the window can be dragged by its body.
	 */
	private JLoginFrame()
	{
		setUndecorated(true);
		
		DragMoveAdapter dragAdapter = new DragMoveAdapter(this);
		addMouseListener(dragAdapter);
		addMouseMotionListener(dragAdapter);
		
		initialize();
	}
	
	/**
	 * loadSavedLogin must come last because it calls setOptionsShown, which packs the window and
	 * needs the layouts built. Any exception is only printed, so the frame can still be shown
	 * partly built.
	 */
	private void initialize()
	{
		try
		{
			layoutBodyPanel();
			buildMainLayout();
			initState();
			addKeyListeners();
			loadSavedLogin();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	
	private void layoutBodyPanel()
	{
		bodyPanel.setLayout(new BorderLayout());
		bodyPanel.setOpaque(false);
		
		jLoginNameTextField.setForeground(new Color(0, 0, 0));
		jLoginNameTextField.setBorder(null);
		jLoginNameTextField.setOpaque(false);
		// Both fields are 219 wide and 35 high, 50 pixels apart (y 3 and 53). They have no border
		// and no opaque background, so the art behind them shows through.
		jLoginNameTextField.setBounds(93, 3, 219, 35);
		bodyPanel.add(jLoginNameTextField);
		
		jLoginPasswordField.setForeground(new Color(0, 0, 0));
		jLoginPasswordField.setBorder(null);
		jLoginPasswordField.setOpaque(false);
		jLoginPasswordField.setBounds(93, 53, 219, 35);
		bodyPanel.add(jLoginPasswordField);
		
		jSavePasswordCheckBox.setBounds(50, 110, 65, 17);
		jSavePasswordCheckBox.setBackground(new Color(67, 138, 204));
		jSavePasswordCheckBox.setForeground(new Color(67, 138, 204));
		bodyPanel.add(jSavePasswordCheckBox);
		
		jForgotPasswordIconLabel.setBounds(143, 110, 16, 17);
		bodyPanel.add(jForgotPasswordIconLabel);
		
		jForgotPasswordTextLabel.setBounds(160, 109, 60, 17);
		jForgotPasswordTextLabel.setLabelText("忘记密码");
		jForgotPasswordTextLabel.setTextColor(new Color(67, 138, 204));
		bodyPanel.add(jForgotPasswordTextLabel);
		
		JLabel urlLbl = new JLabel();
		Icon urlIcon = new ImageIcon(JLoginFrame.class.getResource("/images/panpu/ur.png"));
		urlLbl.setIcon(urlIcon);
		urlLbl.setBounds(245, 112, 13, 13);
		bodyPanel.add(urlLbl);
		
		String registerText = "注册用户";
		LinklogLabel registerLink = new LinklogLabel(registerText, "http://register.example/Login/Reg");
		registerLink.setBounds(262, 108, 60, 17);
		bodyPanel.add(registerLink);
		
		JLabel jPPlbl = new JLabel();
		Icon bodyIcon = new ImageIcon(JLoginFrame.class.getResource("/images/panpu/body.png"));
		jPPlbl.setIcon(bodyIcon);
		jPPlbl.setBounds(0, 158, 398, 148);
		bodyPanel.add(jPPlbl);
		
		jContentPanel.setLayout(jContentPanelBorderLayout);
		jLogonInfoPanel.setLayout(jLogonInfoPanelGridBagLayout);
		
		// The 158-pixel top inset matches the y position where the body image label is placed.
		jContentPanel.setBorder(BorderFactory.createEmptyBorder(158, 0, 0, 0));
		jContentPanel.setOpaque(false);
		jLogonInfoPanel.setBorder(logonInfoBorder);
		jLogonInfoPanel.setOpaque(false);
		jL1jContentPanel.setLayout(jL1jContentPanelBorderLayout);
		jLanguagePanel.setLayout(jLanguagePanelBorderLayout);
		jLanguageContentPanel.setLayout(jLanguageContentPanelBorderLayout);
		jLanguageContentPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
		jLanguageContentPanel.setOpaque(false);
		jCompanyLogoLabel.setPreferredSize(new Dimension(194, 37));
		jCompanyLogoPanel.setOpaque(false);
		jCompanyLogoPanel.setLayout(jCompanyLogoPanelFlowLayout);
		jL1jContentPanel.setOpaque(false);
		
		// Labels sit in column 0, domain in row 1 and password in row 2, anchored west with an
		// 8-pixel gap to the right.
		jLogonInfoPanel.add(jLoginDomainLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
					 ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 2, 8), 0, 0));
		jLogonInfoPanel.add(jLoginPasswordLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
					 ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 2, 8), 0, 0));
		
		jLanguagePanel.add(jLanguageContentPanel, BorderLayout.NORTH);
		jLanguageContentPanel.add(jLanguageComboBox, BorderLayout.CENTER);

		
		// A Swing component has only one parent, so when buildMainLayout later adds bodyPanel to
		// jpMain, it is removed from here. The call order in initialize decides where it ends up.
		jL1jContentPanel.add(bodyPanel, BorderLayout.NORTH);
		
		jContentPanel.add(jL1jContentPanel, BorderLayout.CENTER);
		
	}
	
	@Override
	protected void doNothing() 
	{
		
	}
	
	/**
	 * Puts a 400x34 header panel and the main panel into a container with no layout manager. The
	 * main panel starts at y 33, overlapping the header by one pixel, and is 342 high (375 - 33),
	 * so it ends at the 375-pixel minimum height. jBasePanel comes from the base frame and goes at
	 * the bottom.
	 */
	private void buildMainLayout()
	{
		JPanel jp = new JPanel();
		jp.setLayout(new BorderLayout());
		PicPanel pp = new PicPanel(this);
		JPanel jpMain = new JPanel();
		jpMain.setLayout(new BorderLayout());
		JLabel jPPlbl = new JLabel();
		Icon bodyIcon = new ImageIcon(JLoginFrame.class.getResource("/images/panpu/body1.png"));
		jPPlbl.setIcon(bodyIcon);
		jpMain.add(jPPlbl, BorderLayout.NORTH);
		jpMain.add(bodyPanel, BorderLayout.CENTER);
		jpMain.add(jBasePanel, BorderLayout.SOUTH);
		
		jpMain.setBorder(BorderFactory.createLineBorder(new Color(148,171,193)));
		
		JPanel jpMain2 = new JPanel();
		jpMain2.setLayout(null);
		
		pp.setBounds(0, 0, 400, 34);
		jpMain2.add(pp);
		jpMain.setBounds(0, 33, 400, 375-33);
		jpMain2.add(jpMain);
		
		
		
		setMinimumSize(new Dimension(400, 375));
		this.getContentPane().add(jpMain2, BorderLayout.CENTER);
		setIconImage(AppBranding.getAppIcon());
		setTitle(AppBranding.getAppTitle());
		
		jCompanyLogoLabel.setIcon(AppBranding.getLogoIcon());
		// This visibility is what saveLoginInfo and setVisible check, so it decides whether a
		// domain is appended and whether the domain field gets the first focus.
		boolean domainVisible = LicenseConfig.isDomainEnabled();
		jLoginDomainLabel.setVisible(domainVisible);
		jLoginDomainTextField.setVisible(domainVisible);
		

	}
	
	private void initState()
	{
		ready = false;
		logonInfoPanelBorderColor = ColorUtil.fromHex("CECECE");
	}
	
	/**
	 * The same inherited listener instance is shared by all five components.
	 */
	private void addKeyListeners()
	{
		jLoginNameTextField.addKeyListener(keyListener);
		jLoginDomainTextField.addKeyListener(keyListener);
		jLoginPasswordField.addKeyListener(keyListener);
		jLanguageComboBox.addKeyListener(keyListener);
		jOptionsButton.addKeyListener(keyListener);
	}
	
	/**
	 * If no settings can be loaded, it returns at once and the options stay expanded. The stored
	 * id is split into name and domain. The password is filled only when the save flag is exactly
	 * "Y"; any other value, including null, leaves the field empty.
	 */
	protected void loadSavedLogin()
	{
		ConfigurationFile configuration = LoginSettingsStore.load();
		if (configuration == null) return;
		
		LoginNameParts loginNameParts = new LoginNameParts(configuration.getId());
		
		jLoginNameTextField.setText(loginNameParts.getName());
		jLoginDomainTextField.setText(loginNameParts.getDomain());
		
		String password = configuration.getPassword();
		if ("Y".equals(configuration.getSavePassword()))
		{
			jSavePasswordCheckBox.setSelected(true);
			jLoginPasswordField.setText(password);
		}
		else
		{
			jSavePasswordCheckBox.setSelected(false);
			jLoginPasswordField.setText("");
		}
		
		setOptionsShown(false);
	}
	
	/**
	 * Joins the name and domain as name@domain, so "user1" with domain "corp" becomes
	 * "user1@corp". An empty or hidden domain leaves the name alone. The password is always
	 * copied, and the checkbox only sets the "Y"/"N" flag. The language is copied only when it is
	 * non-empty. Changes go into the object returned by LoginSettingsStore.load; this method does
	 * not call save on it.
	 */
	protected void saveLoginInfo()
	{
		ConfigurationFile configuration = LoginSettingsStore.load();
		if (configuration == null) return;
		
		String loginName = jLoginNameTextField.getText();
		if (jLoginDomainTextField.isVisible())
		{
			String domain = jLoginDomainTextField.getText();
			if (!"".equals(domain))
			{
				loginName += ("@" + domain);
			}
		}
		
		configuration.setId(loginName);
		
		String password = String.valueOf(jLoginPasswordField.getPassword());
		configuration.setPassword(password);
		
		if (jSavePasswordCheckBox.isSelected())
		{
			configuration.setSavePassword("Y");
		}
		else
		{
			configuration.setSavePassword("N");
		}
		
		String language = UIResources.getLanguage();
		if (language != null && !"".equals(language))
		{
			configuration.setLanguage(language);
		}
	}
	
	/**
	 * Keeps the options from being toggled while a login is running; onAfterLogin turns the button
	 * back on.
	 */
	@Override
	protected void onBeforeLogin()
	{	
		jOptionsButton.setEnabled(false);
		super.onBeforeLogin();
	}

	@Override
	protected void onAfterLogin()
	{
		jOptionsButton.setEnabled(true);
		super.onAfterLogin();	
	}
	
	/**
	 * The return inside the catch still runs the finally block, so onAfterLogin runs on both
	 * paths. Only a login that throws nothing reaches startApplication and the base doLogin.
	 */
	@Override
	protected void doLogin()
	{
		onBeforeLogin();
		
		saveLoginInfo();
		serverEditor.commit();
		
		try
		{
			login(this);
		}
		catch (Exception ex)
		{
			new JMessageDialog(this, ex.getMessage(), 0).setVisible(true);
			return;
		}
		finally
		{
			onAfterLogin();
		}
		
		JMainFrame.startApplication();
		
		super.doLogin();
	}
	
	/**
	 * Returns quietly when there is no job context. The server editor is committed before the task
	 * is built from the typed login name. On success it shows a confirmation dialog; otherwise it
	 * shows the exception's message.
	 */
	protected void sendNewPassword()
	{
		JobContext jobContext = ProductContext.getJobContext();
		if (jobContext == null) return;
		
		serverEditor.commit();
		
		PasswordResetTask resetTask = new PasswordResetTask(jobContext, jLoginNameTextField.getText());
		try
		{
			resetTask.send();
			new JMessageDialog(this, UIResources.resources.getMessage("NEW_PASS_SENT"), 1).setVisible(true);
		}
		catch (Exception ex)
		{
			new JMessageDialog(this, ex.getMessage(), 0).setVisible(true);
		}
	}
	
	/**
	 * Loads the USER_LOGIN profile, offers an upgrade when the core session is enabled, connects,
	 * resets the cache and saves the configuration. An IOException from these steps reaches
	 * doLogin, which reports it.
	 */
	public static void login(JFrame frame) throws IOException
	{
		RdrObc ro = null;
		CoreSession.setRdrObc(ro);
		
		// Unlike sendNewPassword, this does not check for a missing job context.
		ConfigurationFile configuration = ProductContext.getJobContext().getConfiguration();
		
		Object obsPlugin = null;
		
		ProfileHandler.loadProfile("USER_LOGIN");
		
		// The && short-circuits, so the upgrade prompt is shown only when the core session is
		// enabled.
		if (CoreSession.isEnabled() && checkUpgrade(frame, configuration))
		{
			obsPlugin = null;
		}
		
		if (obsPlugin != null)
		{
			throw null;
		}
		
		ServerConnector.connect();
		
		CacheManager.reset();
		configuration.save();
	}
	
	/**
	 * Returns false for a null configuration. Otherwise it remembers the current host and switches
	 * to a fixed alternative server before asking. If the switch throws anything, the old host is
	 * restored and false is returned. A dialog result of 2 keeps the new host and returns true;
	 * any other answer restores the old host.
	 */
	private static boolean checkUpgrade(JFrame frame, ConfigurationFile configuration)
	{
		if (configuration == null)
		{
			return false;
		}
		
		String previousServer = configuration.getHost();
		try
		{
			setBackupServer("backup.hk.example", configuration);
		}
		catch (Throwable e)
		{
			setBackupServer(previousServer, configuration);
			return false;
		}
		
		int result = JBasicConfirmDialog.show(frame, AppBranding.getAppTitle(), UIResources.resources.getMessage("UPGRADE_TO_PAID_SERVICES_QUESTION"));	
		
		if (result == 2)
		{
			return true;
		}
		else
		{
			setBackupServer(previousServer, configuration);
			return false;
		}
		
	}
	
	/**
	 * Besides changing the host, it clears the account info and reloads the USER_LOGIN profile, so
	 * that state is rebuilt for the new server.
	 */
	private static void setBackupServer(String server, ConfigurationFile configuration)
	{
		configuration.setHost(server);
		
		AccountInfo accountInfo = null;
		ProductContext.getJobContext().setAccountInfo(accountInfo);
		
		ProfileHandler.loadProfile("USER_LOGIN");
	}
	
	/**
	 * The language panel also depends on hideLanguage. pack() then resizes the window to the
	 * panels that are now visible.
	 */
	public void setOptionsShown(boolean shown)
	{
		jOptionsButton.setIcon(shown?hideOptionsButtonIcon:showOptionsButtonIcon);
		jLanguagePanel.setVisible(shown && !hideLanguage);
		serverEditor.setVisible(shown);
		optionsShown = shown;
		pack();
	}
	
	
	public static JLoginFrame create()
	{
		JLoginFrame frame = new JLoginFrame();
		frame.setVisible(true);
		return frame;
	}
	
	/**
	 * Re-reads every localized string. This also replaces the fixed forgot-password text set in
	 * layoutBodyPanel with the localized FORGOT_PASS message.
	 */
	@Override
	protected void refreshLabels()
	{
		super.refreshLabels();
		
		jLoginNameLabel.setText(UIResources.resources.getMessage("LOGIN_NAME") + " :");
		jLoginDomainLabel.setText(UIResources.resources.getMessage("LOGIN_DOMAIN") + " :");
		jLoginPasswordLabel.setText(UIResources.resources.getMessage("LOGIN_PASS") + " :");
		jSavePasswordCheckBox.setText(UIResources.resources.getMessage("SAVE_PASS"));
		jForgotPasswordTextLabel.setLabelText(UIResources.resources.getMessage("FORGOT_PASS"));
		jLanguagePanel.setTitle(UIResources.resources.getMessage("LANGUAGE"));
		jOptionsButton.setLabelText(UIResources.resources.getMessage("OPTIONS"));
	}
	
	/**
	 * The splash screen is shown only when the frame becomes visible, but the focus choice runs on
	 * both paths. Focus goes to the visible domain field if it is empty, else to the name field if
	 * it is empty, else to the password field.
	 */
	@Override
	public void setVisible(boolean visible)
	{
		if (visible)
		{
			JSplashScreen.show();
		}
		
		super.setVisible(visible);
		
		if (jLoginDomainTextField.isVisible() && "".equals(jLoginDomainTextField.getText()))
		{
			jLoginDomainTextField.requestFocus();
		}
		else if ("".equals(jLoginNameTextField.getText()))
		{
			jLoginNameTextField.requestFocus();
		}
		else
		{
			jLoginPasswordField.requestFocus();
		}
	}
	
	
	/**
	 * A collapsed window passes an offset of -141 as the first offset to WindowLocator.locate; an
	 * expanded one passes 0.
	 */
	@Override
	public void adjustLocation()
	{
		int offset = 0;
		if(!optionsShown){
			offset -= 141;
		}
		
		WindowLocator.locate(this,offset, 0);
	}
	
	/**
	 * Turns a ClassNotFoundException into a NoClassDefFoundError with the original exception as
	 * its cause. The method declares Throwable because initCause returns Throwable.
	 */
	static Class classForName(String className)
		throws Throwable
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw (new NoClassDefFoundError()).initCause(e);
		}
	}
}
