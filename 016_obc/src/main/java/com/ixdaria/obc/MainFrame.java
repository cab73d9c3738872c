/*
 * Builds and drives the client's main window: a header with logo, save and quit buttons sits above
 * a backup summary panel, beside a left column that holds a status logo, the backup and restore
 * menu buttons and a row of tool buttons. The constructor runs initComponents, initState and
 * loadSettings in that order, because the second removes or hides components the first added and
 * the third overrides colors. The static start method shows the frame and then reads the shared
 * backup-set list and the configuration file. From these it either opens progress and setup
 * dialogs for each set or falls back to the setup wizard. Helper components reach the private
 * dialog methods through package-level static bridges.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import com.ixdaria.backup.ConfigurationFile;
import com.ixdaria.obc.ui.window.wizard.JDecryptLocalCopyWizardDialog;

public class MainFrame extends BaseFrame
{
	/*=============================================================================================
   ICONS
  =============================================================================================*/
	Icon saveIcon = new ImageIcon(MainFrame.class.getResource("/images/ctrl35_save.png"));
	/**
	 * These icons load from classpath resources for every new frame, whereas the static icons
	 * below are loaded once and shared.
	 */
	Icon quitIcon = new ImageIcon(MainFrame.class.getResource("/images/ctrl35_quit.png"));
	Icon backupIcon = new ImageIcon(MainFrame.class.getResource("/images/ctrl55_backup.png"));
	Icon restoreIcon = new ImageIcon(MainFrame.class.getResource("/images/ctrl55_restore.png"));
	
	private static final Icon profileIcon = new ImageIcon(MainFrame.class.getResource("/images/ctrl38_profile.png"));
	private static final Icon sourceIcon = new ImageIcon(MainFrame.class.getResource("/images/ctrl38_source.png"));
	private static final Icon scheduleIcon = new ImageIcon(MainFrame.class.getResource("/images/ctrl38_schedule.png"));
	private static final Icon settingIcon = new ImageIcon(MainFrame.class.getResource("/images/ctrl38_setting.png"));
	private static final Icon unzipIcon = new ImageIcon(MainFrame.class.getResource("/images/ctrl38_unzip.png"));
	private static final Icon decryptIcon = new ImageIcon(MainFrame.class.getResource("/images/ctrl38_decrypt.png"));
	private static final Icon helpIcon = new ImageIcon(MainFrame.class.getResource("/images/ctrl38_help.png"));

	/*=============================================================================================
   THEME SETTINGS
  =============================================================================================*/
	protected Color headerColor = ColorUtil.fromHex("D3E3F0");
	/**
	 * Default theme colors; loadSettings replaces several of them when AppResources supplies a
	 * color scheme.
	 */
	protected Color borderColor = ColorUtil.fromHex("227EBF");

	protected Color selectedColor = ColorUtil.fromHex("237EC0");
	protected Color panelBackground = Color.white;
	protected Color separatorColor = ColorUtil.fromHex("B1B1B1");
	/**
	 * The border receives the frame while field initializers are still running in textual order,
	 * so any field declared further down is still null at that moment.
	 */
	protected EmptyBorder buttonBorder = new HeaderBorder(this, 1, 11, 1, 11);
	protected Color highlightColor = ColorUtil.fromHex("B2D4EC");
	protected EmptyBorder toolbarBorder = new ToolPanelBorder(this, 1, 1, 1, 1);
	protected Color shadowColor = ColorUtil.fromHex("DFE8EF");
	protected Color lightColor = ColorUtil.fromHex("F6F9FB");

	/*=============================================================================================
   IMAGE
  =============================================================================================*/
	private final static Image saveImage = FrameImages.getSaveImage();
	/**
	 * Class-wide images, handed to helper components through the static getters at the end of the
	 * class.
	 */
	private final static Image backupImage = FrameImages.getBackupImage();
	private final static Image restoreImage = FrameImages.getRestoreImage();
	private final static Image quitImage = FrameImages.getQuitImage();

	/*=============================================================================================
   OTHERS
  =============================================================================================*/
	protected static Theme defaultTheme = new DefaultTheme();

	BorderLayout mainLayout = new BorderLayout();

	/*=============================================================================================
   TOP
  =============================================================================================*/
	JPanel buttonPanel = new JPanel();
	LogoLabel logoLabel = new LogoLabel();
	GridBagLayout buttonLayout = new GridBagLayout();
	HeaderButton saveButton = new SaveButton(this);
	HeaderButton quitButton = new QuitButton(this);
	JLabel statusLabel = new JLabel();

	/*=============================================================================================
   LEFT
  =============================================================================================*/
	JPanel statusPanel = new JPanel();
	/**
	 * Relies on selectedColor being initialized above it; loadSettings may later replace the line
	 * color from the color scheme.
	 */
	ColorLineBorder statusBorder = new ColorLineBorder(selectedColor, 1);
	BorderLayout leftLayout = new BorderLayout();

	/*=============================================================================================
   CENTER
  =============================================================================================*/
	JPanel centerPanel = new CenterPanel(this);
	BorderLayout centerLayout = new BorderLayout(4, 0);
	JPanel menuPanel = new MenuPanel(this);
	MenuButton backupButton = new SplashPanel(this);
	GridBagLayout menuLayout = new GridBagLayout();
	MenuButton restoreButton = new RestoreMenuButton(this);
	JPanel toolPanel = new ToolPanel(this);
	GridBagLayout toolLayout = new GridBagLayout();
	JPanel toolButtonPanel = new JPanel();
	/**
	 * Text comes from the message bundle at construction; refreshTexts reapplies the same keys as
	 * tooltips, so a changed key must be updated in both places.
	 */
	ToolButton profileButton = new ProfileToolButton(this, profileIcon, Messages.bundle.getString("USER_PROFILE"));
	ToolButton sourceButton = new SourceToolButton(this, sourceIcon, Messages.bundle.getString("BACKUP_SOURCE"));
	ToolButton scheduleButton = new ScheduleToolButton(this, scheduleIcon, Messages.bundle.getString("BACKUP_SCHEDULE"));
	ToolButton settingButton = new SettingToolButton(this, settingIcon, Messages.bundle.getString("BACKUP_SETTING"));
	ToolButton decryptLocalButton = new DecryptLocalToolButton(this, unzipIcon, Messages.bundle.getString("DECRYPT_LOCAL_COPY_WIZARD"));
	ToolButton decryptFilesButton = new DecryptFilesToolButton(this, decryptIcon, Messages.bundle.getString("DECRYPT_FILES_WIZARD"));
	ToolButton aboutButton = new AboutToolButton(this, helpIcon, Messages.bundle.formatString("ABOUT_PRODUCT_NAME", ProductInfo.getProductName()));
	FlowLayout toolFlowLayout = new FlowLayout();

	/*=============================================================================================
   RIGHT
  =============================================================================================*/
	BackupSummaryPanel logPanel = new BackupSummaryPanel();

	JPanel northPanel = new JPanel();
	BorderLayout northLayout = new BorderLayout(0, 2);
	JPanel westPanel = new JPanel();
	BorderLayout westLayout = new BorderLayout(0, 2);
	FlowLayout statusFlowLayout = new FlowLayout(FlowLayout.LEFT, 0, 0);

	/**
	 * Any exception in the three init steps is only printed, so start still receives a frame that
	 * may be partly set up.
	 */
	public MainFrame()
	{
		try
		{
			initComponents();
			initState();
			loadSettings();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * The content pane holds only centerPanel, whose WEST is westPanel (statusPanel on top,
	 * menuPanel below) and whose CENTER is northPanel (buttonPanel above logPanel). GridBag
	 * placement follows the constraints, not the order in which components are added.
	 */
	private final void initComponents()
	{
		// mainPanel
		this.getContentPane().setLayout(mainLayout);

		// buttonPanel
		buttonPanel.setBorder(buttonBorder);
		buttonPanel.setBackground(panelBackground);
		buttonPanel.setLayout(buttonLayout);

		// saveButton
		saveButton.setLabel(Messages.bundle.getString("SAVE_SETTING"));
		saveButton.setButtonIcon(saveIcon);

		// quitButton
		quitButton.setLabel(Messages.bundle.getString("QUIT"));
		quitButton.setButtonIcon(quitIcon);

		// statusLabel
		statusLabel.setBackground(Color.white);
		// Fixed size for the label that shows the product logo icon set in initState.
		statusLabel.setPreferredSize(new Dimension(194, 37));

		// centerPanel
		centerPanel.setLayout(centerLayout);
		centerPanel.setOpaque(false);
		centerPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		// backupButton
		backupButton.setOpaque(false);
		backupButton.setLabel(Messages.bundle.getString("BACKUP"));
		backupButton.setButtonIcon(backupIcon);

		// menuPanel
		menuPanel.setLayout(menuLayout);

		// restoreButton
		restoreButton.setOpaque(false);
		restoreButton.setLabel(Messages.bundle.getString("RESTORE"));
		restoreButton.setButtonIcon(restoreIcon);

		// toolPanel
		toolPanel.setBorder(toolbarBorder);
		toolPanel.setLayout(toolLayout);
		toolPanel.setOpaque(false);

		// toolButtonPanel
		toolButtonPanel.setLayout(toolFlowLayout);
		toolButtonPanel.setOpaque(false);
		// Zero gaps make the tool buttons sit edge to edge.
		toolFlowLayout.setHgap(0);
		toolFlowLayout.setVgap(0);

		// menuPanel
		menuPanel.setOpaque(false);

		// northPanel
		northPanel.setLayout(northLayout);

		// westPanel
		westPanel.setLayout(westLayout);

		// statusPanel
		statusPanel.setLayout(statusFlowLayout);
		westPanel.setOpaque(false);

		// northPanel
		northPanel.setOpaque(false);

		// statusPanel
		statusPanel.setBorder(statusBorder); 

		// The only child of the content pane; every other panel nests inside it.
		this.getContentPane().add(centerPanel, BorderLayout.CENTER);

		// toolButtonPanel
		toolButtonPanel.add(profileButton);
		toolButtonPanel.add(sourceButton);
		toolButtonPanel.add(scheduleButton);
		toolButtonPanel.add(settingButton);
		toolButtonPanel.add(decryptLocalButton);
		toolButtonPanel.add(decryptFilesButton);
		toolButtonPanel.add(aboutButton);

		// menuPanel
		menuPanel.add(backupButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
			,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 0), 0, 0));
		// Rows 0 and 1 hold backup and restore, stretched to the column width with a 2-pixel gap
		// below each.
		menuPanel.add(restoreButton, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
			,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 0), 0, 0));
		// Row 2 gets weighty 1.0, so toolPanel takes all the remaining height, and its button row
		// is anchored SOUTH at preferred size, which puts the tool buttons at the bottom of the
		// column.
		menuPanel.add(toolPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0
			,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		// toolPanel
		toolPanel.add(toolButtonPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0
			,GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// buttonPanel
		buttonPanel.add(quitButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 1.0
			,GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 5, 0, 0), 0, 0));

		// centerPanel
		centerPanel.add(northPanel, BorderLayout.CENTER);

		// northPanel
		northPanel.add(buttonPanel, BorderLayout.NORTH);
		northPanel.add(logPanel, BorderLayout.CENTER);

		// westPanel
		westPanel.add(menuPanel, BorderLayout.CENTER);
		westPanel.add(statusPanel, BorderLayout.NORTH);

		// statusPanel
		statusPanel.add(statusLabel);

		// centerPanel
		centerPanel.add(westPanel, BorderLayout.WEST);

		// buttonPanel
		buttonPanel.add(logoLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
			,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// The logo stays at its own size in column 0; save in column 1 takes weightx 1.0 but is
		// anchored EAST, which pushes it and quit in column 2 to the right edge with 5-pixel gaps.
		buttonPanel.add(saveButton, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0
			,GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(0, 5, 0, 0), 0, 0));
	}

	/**
	 * Applies product branding and feature flags to the tree that initComponents built, and sets
	 * the default window size.
	 */
	private final void initState()
	{
		// MainFrame
		setIconImage(ProductInfo.getIconImage());
		setTitle(ProductInfo.getProductName());

		// statusLabel
		statusLabel.setIcon(ProductInfo.getLogoIcon());

		// logoLabel
		logoLabel.setVisible(!FeatureFlags.isLogoHidden());

		// menuPanel
		if(FeatureFlags.isBackupHidden())
			menuPanel.remove(backupButton);
		// Hidden menu entries are removed from menuPanel instead of being made invisible, which
		// only works after initComponents has added them.
		if(FeatureFlags.isRestoreHidden())
			menuPanel.remove(restoreButton);

		// tool buttons
		boolean serverMode = RunMode.isServerMode();
		// Source and schedule appear only outside server mode, and the two decrypt buttons only in
		// server mode; each one is also subject to its own hide flag.
		sourceButton.setVisible(!serverMode && !FeatureFlags.isBackupSourceHidden());
		scheduleButton.setVisible(!serverMode && !FeatureFlags.isBackupScheduleHidden());
		// Shown in server mode or when at least one of the five settings pages is not hidden;
		// outside server mode with all five hidden, the button disappears.
		settingButton.setVisible(
			serverMode
				||(!FeatureFlags.isGeneralSettingHidden())
				||(!FeatureFlags.isEncryptionSettingHidden())
				||(!FeatureFlags.isRetentionSettingHidden())
				||(!FeatureFlags.isLogSettingHidden())
				||(!FeatureFlags.isExtraSettingHidden()));
		decryptLocalButton.setVisible(serverMode && !FeatureFlags.isDecryptLocalCopyHidden());
		decryptFilesButton.setVisible(serverMode && !FeatureFlags.isDecryptFilesHidden());
		aboutButton.setVisible(!FeatureFlags.isAboutHidden());

		// defaultSize is inherited, not declared in this class.
		defaultSize = new Dimension(700, 520);
	}

	/*=============================================================================================
   SAVINGS
  =============================================================================================*/
	private final void loadSettings()
	{
		// Without a scheme the hex defaults stay; with one, the status border and background
		// change at once and the stored colors are replaced for later use.
		ColorScheme theme = AppResources.getColorScheme();
		if (theme != null)
		{
			headerColor = theme.getHeaderColor();

			statusBorder.setLineColor(theme.getStatusBorderColor());
			statusPanel.setBackground(theme.getStatusBackground());

			highlightColor = theme.getHighlightColor();
			shadowColor = theme.getShadowColor();
			lightColor = theme.getLightColor();
			separatorColor = theme.getSeparatorColor();
		}

		// Buttons
		saveButton.setTextColor(Color.black);
		quitButton.setTextColor(Color.black);
	}

	/**
	 * Null sets are ignored; any other set is appended to the shared list.
	 */
	private static final void addJob(BackupSetInfo set)
	{
		if (set == null)
			return;

		BackupSetManager.getBackupSets().add(set);
	}

	/**
	 * Empties the shared backup-set list before showing the wizard, and removes the default theme
	 * once setVisible returns.
	 */
	private static final void showSetupWizard(Frame f)
	{
		BackupSetManager.setBackupSets(new ArrayList());
		SetupWizard dlg = new SetupWizard(f, null, true);
		dlg.installTheme(MainFrame.defaultTheme);
		dlg.setVisible(true);
		dlg.uninstallTheme(MainFrame.defaultTheme);
	}

	private static final void showJobDialog(Frame f, BackupSetInfo set)
	{
		new BackupProgressDialog(f, set).setVisible(true);
	}
	
	/**
	 * Returns true only when silent setup writes defaults into config, which tells start that the
	 * file needs saving; otherwise it opens the setup dialog and reports no change.
	 */
	private static final boolean handleJob(Frame f, BackupSetInfo set, ConfigurationFile config)
	{
		if (!FeatureFlags.isSilentSetup())
		{
			new BackupSetSetupDialog(f, set).setVisible(true);
			return false;
		}

		BackupSetSetupDialog.applyDefaults(config, set);
		return true;
	}

	/**
	 * Example in server mode with three sets, where the second is a startup task and the third has
	 * no configuration entry: the loop opens a progress dialog for the second and calls handleJob
	 * for the third. Outside server mode only the first set is visited.
	 */
	public static final void start()
	{
		MainFrame f = new MainFrame();
		f.setVisible(true);

		ConfigurationFile config = ConfigHelper.getConfig();

		if (NoticeDialog.shouldShow(config.getNoticeSetting()))
		{
			NoticeDialog dlg = new NoticeDialog(f, true);
			dlg.setVisible(true);
		}

		try
		{
			// Any Throwable from preparation is swallowed so startup continues.
			DialogUtil.prepare();
		}
		catch(Throwable th) {}

		ArrayList jobList = BackupSetManager.getBackupSets();

		BackupSetInfo job = null;
		// job is set only when exactly one set exists; with several it stays null, which alone
		// satisfies the test below.
		if(jobList.size() == 1)
			job = (BackupSetInfo)jobList.get(0);
		// An empty list fails this test, and so does a single startup-task set with no config
		// entry; both cases open the setup wizard instead.
		if ((jobList != null) && (jobList.size() > 0) && ((job == null) || (!StartupCheck.isStartupTask(job)) || (config.getBackupSetConfig(job.getId()) != null)))
		{
			boolean isModified = false;
			int latestIndex = 1; // Only the first set unless in server mode
			if (RunMode.isServerMode())
				latestIndex = jobList.size(); // To loop through all jobs

			for (int i = 0; i < (latestIndex); i++) // For each job
			{
				BackupSetInfo set = (BackupSetInfo)jobList.get(i);
				
				// Start the backup if it is a start-up task
				if (StartupCheck.isStartupTask(set))
				{
					try
					{
						MainFrame.showJobDialog(f, set);
					}
					catch(Exception ex) {}
				}

				// Configure the backup if it has not been done
				if(config.getBackupSetConfig(set.getId()) == null) 
				{
					if (MainFrame.handleJob(f, set, config))
						isModified = true;
				}
			}

			// The configuration is written once after the loop and only if some set received
			// defaults; save errors are ignored.
			if (isModified)
			{
				try
				{
					config.save();
				}
				catch (Exception ex) {}
			}
		}
		else
		{
			MainFrame.showSetupWizard(f);
		}
	}

	public final void showProfileDialog()
	{
		// Server mode shows OwnerPanel instead of the profile dialog.
		if (RunMode.isServerMode())
			new OwnerPanel(this).setVisible(true);
		else // Non server mode
			new ProfileDialog(this).setVisible(true);
	}

	public final void showSourceDialog()
	{
		new SourceDialog(this).setVisible(true);
	}

	private final void showScheduleDialog()
	{
		new BackupOptionsDialog(this).setVisible(true);
	}

	private final void showSettingDialog()
	{
		new SettingDialog(this).setVisible(true);
	}

	private final void showDecryptDialog()
	{
		new DecryptDialog(this).setVisible(true);
	}

	/**
	 * Acts only on the first backup set, when the list exists, is non-empty and starts with a
	 * BackupSetInfo; any Throwable from launch is swallowed.
	 */
	public final void showJobSettings()
	{
		ArrayList set = BackupSetManager.getBackupSets();
		if (set != null && set.size() > 0)
		{
			Object obj = set.get(0);
			if (obj instanceof BackupSetInfo)
			{
				try
				{
					LocalBackupLauncher.launch(this, (BackupSetInfo)obj, "", ((BackupSetInfo)obj).getName());
				}
				catch (Throwable th) {}
			}
		}
	}

	private final void showDecryptLocalDialog()
	{
		new JDecryptLocalCopyWizardDialog(this).setVisible(true);
	}

	/**
	 * Server mode opens the schedule dialog; otherwise the first set's launcher runs.
	 */
	public final void showDefaultDialog()
	{
		if (RunMode.isServerMode())
			showScheduleDialog();
		else
			showJobSettings();
	}

	private final void showRestoreDialog()
	{
		if (RunMode.isServerMode())
			new ToolbarHost(this).setVisible(true);
		else
			new RestoreDialog(this).setVisible(true);
	}

	/**
	 * An answer of 0 saves without a success message; the logs reload and the base save runs
	 * whatever the answer.
	 */
	protected final void saveSettings()
	{
		if (BuildFlags.debug)
		{
		}

		// prompt to save all settings
		if(YesNoDialog.ask(this, ProductInfo.getProductName(), Messages.bundle.getString("SAVE_BACKUP_SET_SETTINGS_TO_BACKUP_SERVER")) == 0) {
				saveSettingsQuietly(false);
		}

		// reload log panel
		logPanel.reloadLogs();

		super.saveSettings();
	}

	protected final void onSave()
	{
		saveSettings();
	}

	/**
	 * On failure the exception message appears in an ErrorDialog; the success message appears only
	 * when displaySuccessMsg is true.
	 */
	protected final void saveSettingsQuietly(boolean displaySuccessMsg)
	{
				try
				{
						DialogUtil.saveSettings();
						if(displaySuccessMsg) {
						DialogUtil.showMessage(this, Messages.bundle.getString("SAVE_SETTING_SUCCESS_MSG"));
						}
				}
				catch (Exception ex)
				{
						new ErrorDialog(this, ex.getMessage(), 0).setVisible(true);
				}
	}

	public final void showAbout() 
	{
		new AboutDialog(this).setVisible(true);
	}

	public final void showHelp()
	{
		new HelpDialog(this).setVisible(true);
	}

	public final void setVisible(boolean show)
	{
		// FrameMonitor is told only when the frame is being shown, and before the base class makes
		// it visible.
		if (show)
		{
			FrameMonitor.frameShown();
		}
		super.setVisible(show);
	}

	/**
	 * Reapplies every localized string using the same keys as construction; logPanel refreshes its
	 * own labels.
	 */
	protected final void refreshTexts()
	{
		backupButton.setLabel(Messages.bundle.getString("BACKUP"));
		restoreButton.setLabel(Messages.bundle.getString("RESTORE"));
		saveButton.setLabel(Messages.bundle.getString("SAVE_SETTING"));
		quitButton.setLabel(Messages.bundle.getString("QUIT"));
		profileButton.setToolTipText(Messages.bundle.getString("USER_PROFILE"));
		sourceButton.setToolTipText(Messages.bundle.getString("BACKUP_SOURCE"));
		scheduleButton.setToolTipText(Messages.bundle.getString("BACKUP_SCHEDULE"));
		settingButton.setToolTipText(Messages.bundle.getString("BACKUP_SETTING"));
		decryptLocalButton.setToolTipText(Messages.bundle.getString("DECRYPT_LOCAL_COPY_WIZARD"));
		decryptFilesButton.setToolTipText(Messages.bundle.getString("DECRYPT_FILES_WIZARD"));
		aboutButton.setToolTipText(Messages.bundle.formatString("ABOUT_PRODUCT_NAME", ProductInfo.getProductName()));
		logPanel.refreshLabels();
	}

	/*=============================================================================================
   ACCESSORS (used by the frame's helper components)
  =============================================================================================*/
	static final void registerJob(BackupSetInfo set)
	{
		// These package-level static bridges let helper components that hold a frame reach private
		// members and images without making them public.
		addJob(set);
	}

	static final Image getSaveImage()
	{
		return saveImage;
	}

	static final Image getBackupImage()
	{
		return backupImage;
	}

	static final void openRestoreDialog(MainFrame frame)
	{
		frame.showRestoreDialog();
	}

	static final Image getRestoreImage()
	{
		return restoreImage;
	}

	static final Image getQuitImage()
	{
		return quitImage;
	}

	static final void openSettingDialog(MainFrame frame)
	{
		frame.showSettingDialog();
	}

	static final void openDecryptDialog(MainFrame frame)
	{
		frame.showDecryptDialog();
	}

	static final void openDecryptLocalDialog(MainFrame frame)
	{
		frame.showDecryptLocalDialog();
	}
}
