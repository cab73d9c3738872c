/*
 * Builds and runs the main window of a backup client, with a left column of large backup and
 * restore buttons over a row of toolbar icons, a top bar with a profile selector and save and quit
 * buttons, and a summary area in the centre. The constructor lays out the components, then hides
 * some of them according to feature flags and server mode, then applies theme colours, in that
 * order, and prints any exception instead of throwing it. launchApplication is the static entry
 * point: it shows the window, may ask for a new password, and then either opens the backup-set
 * wizard or works through the registered sets, asking for missing sources and encryption keys.
 * Static bridge methods give the helper button and panel classes, each built with this window,
 * access to private dialogs and shared images. Exiting asks whether to save the settings before
 * handing over to the base frame.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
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
import com.ixdaria.backup.AbstractIconTextPanel;

public class BackupHomeWindow extends BaseFrame
{
	/**
	 * The save and quit icons are loaded straight from classpath paths, while every other icon
	 * goes through ImageResources.loadIcon.
	 */
	Icon saveIcon = new ImageIcon(BackupHomeWindow.class.getResource("/images/ctrl35_save.png"));

	Icon quitIcon = new ImageIcon(BackupHomeWindow.class.getResource("/images/ctrl35_quit.png"));

	Icon backupIcon = ImageResources.loadIcon("ctrl55_backup.png");
	Icon restoreIcon = ImageResources.loadIcon("ctrl55_restore.png");
	/**
	 * The static icons and images are loaded once, when the class is initialised, so they already
	 * exist when the instance fields below pass them to the toolbar buttons.
	 */
	private static final Icon profileIcon = ImageResources.loadIcon("ctrl38_profile.png");
	private static final Icon sourceIcon = ImageResources.loadIcon("ctrl38_source.png");
	private static final Icon scheduleIcon = ImageResources.loadIcon("ctrl38_schedule.png");
	private static final Icon settingIcon = ImageResources.loadIcon("ctrl38_setting.png");
	private static final Icon unzipIcon = ImageResources.loadIcon("ctrl38_unzip.png");
	private static final Icon decryptIcon = ImageResources.loadIcon("ctrl38_decrypt.png");
	private static final Icon helpIcon = ImageResources.loadIcon("ctrl38_help.png");

	/**
	 * These are default colours parsed from hex strings; applyUserTheme replaces several of them
	 * when a theme is available.
	 */
	protected Color panelColor = ColorUtil.parseColor("D3E3F0");
	protected Color accentColor = ColorUtil.parseColor("227EBF");
	protected Color highlightColor = ColorUtil.parseColor("237EC0");
	protected Color backgroundColor = Color.white;
	protected Color disabledColor = ColorUtil.parseColor("B1B1B1");

	protected EmptyBorder panelBorder = new OutlineBorder4(this, 1, 11, 1, 11);

	protected Color hoverColor = ColorUtil.parseColor("B2D4EC");
	protected EmptyBorder toolbarBorder = new PanelBorderStyle(this, 1, 1, 1, 1);
	protected Color pressedColor = ColorUtil.parseColor("DFE8EF");
	protected Color lightBackgroundColor = ColorUtil.parseColor("F6F9FB");

	private static final Image appIcon = ImageResources.getAppImage();
	private static final Image backupButtonImage = ImageResources.getBackupButtonImage();
	private static final Image restoreButtonImage = ImageResources.getRestoreButtonImage();

	private static final Image wizardImage = ImageResources.getWizardImage();

	/**
	 * One static listener is shared by every wizard that showSelectionDialog opens; it is attached
	 * before the wizard is shown and detached afterwards.
	 */
	protected static FileEventListener2 dialogHandler = new ClearNodeHandler();

	BorderLayout mainLayout = new BorderLayout();

	JPanel topPanel = new JPanel();

	LanguagePanel profileSelector = new LanguagePanel();
	GridBagLayout topLayout = new GridBagLayout();
	/**
	 * Each helper component receives this window in its constructor, so its handlers can call back
	 * into this window's methods.
	 */
	AbstractFormPanel saveButton = new ClickAdapter22(this);
	AbstractFormPanel quitButton = new PanelClickHandler(this);
	JLabel logoLabel = new JLabel();
	JPanel settingsPanel = new JPanel();
	/**
	 * Reads highlightColor while the fields are being initialised, so this field must stay
	 * declared after highlightColor; if it moved above, the border would be built with null.
	 */
	HighlightBorder settingsBorderLine = new HighlightBorder(highlightColor, 1);
	BorderLayout settingsLayout = new BorderLayout(0, 0);
	JPanel contentPanel = new TiledBackgroundPanel(this);
	BorderLayout contentLayout = new BorderLayout(4, 0);
	JPanel buttonPanel = new ButtonGridPanel(this);
	TiledImagePanel backupButton = new ImageClickButton(this, backupButtonImage);

	GridBagLayout buttonLayout = new GridBagLayout();
	TiledImagePanel restoreButton = new ImageMouseHandler(this, restoreButtonImage);

	JPanel actionPanel = new GradientPanel3(this);
	GridBagLayout actionLayout = new GridBagLayout();
	JPanel actionFlowPanel = new JPanel();
	/**
	 * Toolbar labels are read from the message bundle when the window is built; setupContent later
	 * reads the same keys again, as tooltips.
	 */
	AbstractIconTextPanel profileButton = new ToolbarButton2(this, profileIcon, Messages.bundle.getMessage("USER_PROFILE"));
	AbstractIconTextPanel sourceButton = new IconButtonAction(this, sourceIcon, Messages.bundle.getMessage("BACKUP_SOURCE"));
	AbstractIconTextPanel scheduleButton = new MouseActionHandler(this, scheduleIcon, Messages.bundle.getMessage("BACKUP_SCHEDULE"));
	AbstractIconTextPanel settingButton = new ActionIconListener(this, settingIcon, Messages.bundle.getMessage("BACKUP_SETTING"));
	AbstractIconTextPanel localCopyDecryptButton = new IconClickHandler(this, unzipIcon, Messages.bundle.getMessage("DECRYPT_LOCAL_COPY_WIZARD"));
	AbstractIconTextPanel fileDecryptButton = new IconMouseAction(this, decryptIcon, Messages.bundle.getMessage("DECRYPT_FILES_WIZARD"));
	AbstractIconTextPanel aboutButton = new ToolbarButton(this, helpIcon, Messages.bundle.getMessage("ABOUT_PRODUCT_NAME", AppInfo.getProductName()));
	FlowLayout wizardFlowLayout = new FlowLayout();
	StorageSummaryPanel contentArea = new StorageSummaryPanel();
	JPanel centerPanel = new JPanel();
	BorderLayout centerLayout = new BorderLayout(0, 2);
	JPanel westPanel = new JPanel();
	BorderLayout westLayout = new BorderLayout(0, 2);

	public BackupHomeWindow()
	{
		try
		{
			initLayout();
			initVisibility();
			applyUserTheme();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Nests the panels as follows: contentPanel fills the content pane; westPanel on its west
	 * holds the logo strip above buttonPanel; centerPanel holds topPanel above the summary area.
	 */
	private final void initLayout()
	{
		this.getContentPane().setLayout(mainLayout);
		topPanel.setBorder(panelBorder);
		topPanel.setBackground(backgroundColor);

		topPanel.setLayout(topLayout);
		saveButton.setButtonText(Messages.bundle.getMessage("SAVE_SETTING"));
		saveButton.setButtonIcon(saveIcon);
		quitButton.setButtonText(Messages.bundle.getMessage("QUIT"));
		quitButton.setButtonIcon(quitIcon);

		logoLabel.setBackground(Color.white);
		logoLabel.setPreferredSize(new Dimension(194, 37));

		contentPanel.setLayout(contentLayout);
		contentPanel.setOpaque(false);
		contentPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		backupButton.setOpaque(false);
		backupButton.setCaption(Messages.bundle.getMessage("BACKUP"));
		backupButton.setCaptionIcon(backupIcon);

		buttonPanel.setLayout(buttonLayout);
		restoreButton.setOpaque(false);
		restoreButton.setCaption(Messages.bundle.getMessage("RESTORE"));
		restoreButton.setCaptionIcon(restoreIcon);
		actionPanel.setBorder(toolbarBorder);

		actionPanel.setLayout(actionLayout);
		actionPanel.setOpaque(false);
		actionFlowPanel.setLayout(wizardFlowLayout);
		actionFlowPanel.setOpaque(false);
		// Zero gaps let the toolbar icons sit edge to edge.
		wizardFlowLayout.setHgap(0);
		wizardFlowLayout.setVgap(0);

		buttonPanel.setOpaque(false);
		centerPanel.setLayout(centerLayout);
		westPanel.setLayout(westLayout);
		settingsPanel.setLayout(settingsLayout);

		westPanel.setOpaque(false);
		centerPanel.setOpaque(false);
		settingsPanel.setBorder(settingsBorderLine);
		this.getContentPane().add(contentPanel, BorderLayout.CENTER);
		actionFlowPanel.add(profileButton);
		actionFlowPanel.add(sourceButton);
		actionFlowPanel.add(scheduleButton);
		actionFlowPanel.add(settingButton);
		actionFlowPanel.add(localCopyDecryptButton);
		actionFlowPanel.add(fileDecryptButton);
		actionFlowPanel.add(aboutButton);
		// buttonPanel is a single column: backup in row 0 and restore in row 1 keep their natural
		// height, and row 2 takes all the spare height through weighty 1.0.
		buttonPanel.add(backupButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 0), 0, 0));
		buttonPanel.add(restoreButton, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 0), 0, 0));
		buttonPanel.add(actionPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		// With weighty 1.0, anchor SOUTH and no fill, the toolbar row sits at the bottom of the
		// area it gets instead of stretching.
		actionPanel.add(actionFlowPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0, GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		topPanel.add(quitButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 5, 0, 0), 0, 0));

		contentPanel.add(centerPanel, BorderLayout.CENTER);

		centerPanel.add(topPanel, BorderLayout.NORTH);
		centerPanel.add(contentArea, BorderLayout.CENTER);
		westPanel.add(buttonPanel, java.awt.BorderLayout.CENTER);
		westPanel.add(settingsPanel, java.awt.BorderLayout.NORTH);
		settingsPanel.add(logoLabel, java.awt.BorderLayout.CENTER);
		contentPanel.add(westPanel, java.awt.BorderLayout.WEST);
		// The profile selector in column 0 has no weight, so the save button in column 1 absorbs
		// all the spare width and, being anchored EAST, ends up right beside the quit button in
		// column 2.
		topPanel.add(profileSelector, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		topPanel.add(saveButton, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(0, 5, 0, 0), 0, 0));

	}

	/**
	 * Feature flags decide what is shown. Backup and restore are removed from their panel
	 * altogether, while the toolbar buttons are only hidden.
	 */
	private final void initVisibility()
	{
		this.setIconImage(AppInfo.getWindowImage());
		this.setTitle(AppInfo.getProductName());
		logoLabel.setIcon(AppInfo.getLogoIcon());
		profileSelector.setVisible(FeatureFlags.isLanguageSelectorHidden() == false);
		if (FeatureFlags.isBackupHidden())
		{
			buttonPanel.remove(backupButton);
		}
		if (FeatureFlags.isRestoreHidden())
		{
			buttonPanel.remove(restoreButton);
		}
		boolean serverMode = com.ixdaria.obc.ServerMode.isActive();
		// Source and schedule appear only outside server mode, and the two decrypt wizards only in
		// server mode. For example, in server mode with no flags set, source and schedule are
		// hidden and both decrypt buttons are shown.
		sourceButton.setVisible(serverMode == false && FeatureFlags.isBackupSourceHidden() == false);
		scheduleButton.setVisible(serverMode == false && FeatureFlags.isBackupScheduleHidden() == false);
		// the setting button stays visible as long as any of its settings is shown
		settingButton.setVisible(serverMode == true || FeatureFlags.isSettingGeneralHidden() == false || FeatureFlags.isSettingFilterHidden() == false || FeatureFlags.isSettingRetentionHidden() == false || FeatureFlags.isSettingOptionHidden() == false || FeatureFlags.isSettingAdvancedHidden() == false);
		localCopyDecryptButton.setVisible(serverMode == true && FeatureFlags.isLocalCopyDecryptHidden() == false);
		fileDecryptButton.setVisible(serverMode == true && FeatureFlags.isFileDecryptHidden() == false);
		aboutButton.setVisible(FeatureFlags.isAboutHidden() == false);
		// Stores a minimum window size of 700 by 520.
		minimumSize = new Dimension(700, 520);
	}

	/**
	 * If ThemeLoader returns no theme, the colours from the field initialisers stay. Reassigning
	 * the fields does not change components already built from the old values, which is why the
	 * border line and the settings panel are updated directly.
	 */
	private final void applyUserTheme()
	{
		Theme theme = ThemeLoader.getLookAndFeel();
		if (theme != null)
		{
			panelColor = theme.getPanelColor();
			settingsBorderLine.setLineColor(theme.getBorderColor());
			settingsPanel.setBackground(theme.getTitleBackground());
			hoverColor = theme.getHoverColor();
			pressedColor = theme.getPressedColor();
			lightBackgroundColor = theme.getLightBackground();
			disabledColor = theme.getDisabledColor();
		}
		// The save and quit text is black whether or not a theme was loaded.
		Color blue = Color.black;
		saveButton.setTextColor(blue);
		quitButton.setTextColor(blue);
	}

	/**
	 * A null set is ignored. Any other set is appended to the registry list without a duplicate
	 * check.
	 */
	private static final void addEntry(BackupSet backupSet1)
	{
		if (backupSet1 == null)
		{
			return;
		}
		JobRegistry.getBackupSets().add(backupSet1);

	}

	/**
	 * Replaces the registry with a new empty list before the wizard opens, so the wizard starts
	 * with no sets. The shared listener is removed as soon as setVisible returns.
	 */
	private static final void showSelectionDialog(java.awt.Frame frame)
	{
		JobRegistry.setBackupSets(new ArrayList());
		BackupSetWizard wizard = new BackupSetWizard(frame, null, true);

		wizard.addListener(dialogHandler);

		wizard.setVisible(true);
		wizard.removeListener(dialogHandler);

	}

	private static final void showDetailDialog(java.awt.Frame frame1, BackupSet backupSet)
	{
		SourceSelectDialog sourceDialog = new SourceSelectDialog(frame1, backupSet);
		sourceDialog.setVisible(true);
	}

	/**
	 * Returns true only when the key was stored directly, without a dialog; this tells
	 * launchApplication that the profile needs saving. When the dialog is shown instead, it
	 * returns false.
	 */
	private static final boolean processItem(java.awt.Frame frame, BackupSet backupSet, BackupSet b)
	{
		if (FeatureFlags.isSkipEncryptKeyDialog() == true)
		{
			EncryptKeyDialog.saveEncryptKey(b, backupSet);
			return true;
		}
		else
		{
			new EncryptKeyDialog(frame, backupSet).setVisible(true);
			return false;
		}
	}

	/**
	 * Shows the window first, so that it can act as the owner of every dialog opened during
	 * startup.
	 */
	public static final void launchApplication()
	{
		BackupHomeWindow frame1 = new BackupHomeWindow();
		frame1.setVisible(true);

		BackupSet b = SessionManager.getCurrent();

		// If the session's stored password is hashed, the change-password dialog is shown before
		// any set is checked.
		boolean pCopy = ChangePasswordDialog.isPasswordHashed(b.getPassword());
		if (pCopy)
		{
			ChangePasswordDialog newPassword = new ChangePasswordDialog(frame1, true);
			newPassword.setVisible(true);
		}
		try
		{
			// Any Throwable from the change notification is ignored, and startup carries on.
			SettingsStore.notifyProjectChanged();
		}
		catch (Throwable e1)
		{
		}
		ArrayList backupSets = JobRegistry.getBackupSets();
		BackupSet backupSet2 = null;
		// backupSet2 is set only when exactly one set is registered, so the emptiness test below
		// applies only in that case.
		if (backupSets.size() == 1)
		{
			backupSet2 = (BackupSet) backupSets.get(0);
		}
		// The wizard opens when no sets are registered, or when the only set is empty and has no
		// key. For one empty set that does have a key, the else branch runs and opens the source
		// dialog.
		if (backupSets == null || backupSets.size() <= 0 ||
			(backupSet2 != null && JobUtil.isEmptyBackupSet(backupSet2) && b.getEncryptionKey(backupSet2.getId()) == null))
		{
			showSelectionDialog(frame1);
		}
		else
		{
			boolean saveSetting = false;
			// Outside server mode only the first set is checked. In server mode with three sets,
			// the loop runs for i = 0, 1 and 2.
			int upper = 1;
			if (ServerMode.isActive())
			{
				upper = backupSets.size();
			}
			for (int i = 0; i < upper; i++)
			{
				BackupSet backupSet = (BackupSet) backupSets.get(i);
				if (JobUtil.isEmptyBackupSet(backupSet))
				{
					try
					{
						// Exceptions from the source dialog are ignored, and the key check still
						// runs for the same set.
						showDetailDialog(frame1, backupSet);
					}
					catch (Exception e)
					{
					}
				}
				// Any set still without a key in the session profile goes through processItem,
				// whether or not it was empty.
				if (b.getEncryptionKey(backupSet.getId()) == null)
				{
					if (processItem(frame1, backupSet, b))
					{
						saveSetting = true;
					}
					;
				}
			}
			// The profile is saved at most once, after the loop, and only if some key was stored
			// without a dialog; a failed save is shown as an error dialog.
			if (saveSetting == true)
			{
				try
				{
					b.save();
				}
				catch (Exception e)
				{
					MessageDialog msgDlg = new MessageDialog(frame1, e.getMessage(), javax.swing.JOptionPane.ERROR_MESSAGE);
					msgDlg.setVisible(true);
				}
			}
		}
	}

	/**
	 * Server mode opens ActionPanel; otherwise SelectionPanel opens.
	 */
	public final void openSettings()
	{
		if (ServerMode.isActive())
		{
			ActionPanel dlg = new ActionPanel(this);
			dlg.setVisible(true);
		}
		else
		{
			SelectionPanel dlg = new SelectionPanel(this);
			dlg.setVisible(true);
		}
	}

	public final void openProfileDialog()
	{
		UserProfilePanel dlg = new UserProfilePanel(this);
		dlg.setVisible(true);
	}

	private final void openBackupDialog()
	{
		BackupOptionsPanel dlg = new BackupOptionsPanel(this);
		dlg.setVisible(true);
	}

	private final void openRestoreDialog()
	{
		RestoreDialog dlg = new RestoreDialog(this);
		dlg.setVisible(true);
	}

	private final void openDecryptDialog()
	{
		DecryptDialog dlg = new DecryptDialog(this);
		dlg.setVisible(true);
	}

	public final void runSelectedBackup()
	{
		ArrayList backupSets = JobRegistry.getBackupSets();
		// Does nothing when the registry holds no sets. Only the first set is run, and only if it
		// is a BackupSet; errors from the progress dialog are ignored.
		if (backupSets != null && backupSets.size() > 0)
		{
			Object b = backupSets.get(0);
			if (b instanceof BackupSet)
			{
				BackupSet selectedSource = (BackupSet) b;
				try
				{
					// Passes an empty string along with the set's own backup type to the progress
					// dialog.
					BackupProgressDialog.showInFrame(this, selectedSource, "", selectedSource.getBackupType());
				}
				catch (Throwable e)
				{
				}
			}
		}

	}

	private final void openUnzipDialog()
	{
		AboutDialog dlg = new AboutDialog(this);
		dlg.setVisible(true);
	}

	/**
	 * In server mode the main action opens the backup options dialog; otherwise it starts the
	 * first registered set right away through runSelectedBackup.
	 */
	public final void runPrimaryAction()
	{
		if (ServerMode.isActive())
		{
			openBackupDialog();
		}
		else
		{
			runSelectedBackup();
		}
	}

	/**
	 * Server mode opens RestorePanel; otherwise RestoreWizard opens.
	 */
	private final void openWizard()
	{
		if (ServerMode.isActive())
		{
			RestorePanel dlg = new RestorePanel(this);
			dlg.setVisible(true);
		}
		else
		{
			RestoreWizard dlg = new RestoreWizard(this);
			dlg.setVisible(true);
		}
	}

	protected final void exitApplication()
	{
		if (ProfileHandler.dirty == true)
		{
		}

		// Only a result of 0 saves, and it saves without a success prompt. Any other answer skips
		// saving, but the logs are still refreshed and the base exit still runs.
		int n = ConfirmDialog.showDialog(this, AppInfo.getProductName(), Messages.bundle.getMessage("SAVE_BACKUP_SET_SETTINGS_TO_BACKUP_SERVER"));
		if (n == 0)
		{
			this.saveSettings(false);
		}
		this.contentArea.refreshLogs();
		super.exitApplication();
	}

	/**
	 * Closing the window goes through the same confirm-and-save path as the quit button.
	 */
	protected final void handleClose()
	{
		exitApplication();
	}

	/**
	 * Exceptions never escape: a failure is shown as an error dialog with the exception message.
	 * The success message appears only when promptOnSuccess is true.
	 */
	protected final void saveSettings(boolean promptOnSuccess)
	{
		try
		{
			SettingsStore.saveSettings();
			if (promptOnSuccess)
			{
				SettingsStore.showWarningDialog(this, Messages.bundle.getMessage("SAVE_SETTING_SUCCESS_MSG"));
			}
		}
		catch (Exception ex)
		{
			MessageDialog msgDlg = new MessageDialog(this, ex.getMessage(), javax.swing.JOptionPane.ERROR_MESSAGE);
			msgDlg.setVisible(true);
		}
	}

	public final void editFirstJob()
	{
		// Always edits the set at index 0 of the registry.
		SourceSelectDialog dlg = new SourceSelectDialog(this, JobRegistry.getBackupSet(0));
		dlg.setVisible(true);
	}

	public final void openLogDialog()
	{
		BackupScheduleDialog dlg = new BackupScheduleDialog(this);
		dlg.setVisible(true);
	}

	public final void setVisible(boolean visible)
	{
		// The login hook runs only when the window is being shown, and before the base frame
		// displays it.
		if (visible)
		{
			LoginWindowHook.beforeShow();
		}
		super.setVisible(visible);
	}

	/**
	 * Reads every caption, button text and tooltip again from the message bundle, then asks the
	 * summary area to refresh its own labels, so the window picks up the bundle's current texts.
	 */
	protected final void setupContent()
	{
		backupButton.setCaption(Messages.bundle.getMessage("BACKUP"));
		restoreButton.setCaption(Messages.bundle.getMessage("RESTORE"));

		saveButton.setButtonText(Messages.bundle.getMessage("SAVE_SETTING"));
		quitButton.setButtonText(Messages.bundle.getMessage("QUIT"));
		profileButton.setToolTipText(Messages.bundle.getMessage("USER_PROFILE"));
		sourceButton.setToolTipText(Messages.bundle.getMessage("BACKUP_SOURCE"));
		scheduleButton.setToolTipText(Messages.bundle.getMessage("BACKUP_SCHEDULE"));
		settingButton.setToolTipText(Messages.bundle.getMessage("BACKUP_SETTING"));
		localCopyDecryptButton.setToolTipText(Messages.bundle.getMessage("DECRYPT_LOCAL_COPY_WIZARD"));
		fileDecryptButton.setToolTipText(Messages.bundle.getMessage("DECRYPT_FILES_WIZARD"));
		aboutButton.setToolTipText(Messages.bundle.getMessage("ABOUT_PRODUCT_NAME", AppInfo.getProductName()));
		contentArea.refreshLabels();
	}

	// Accessors used by the window's button and panel classes
	static final void invokeAddEntry(BackupSet backupSet)
	{
		addEntry(backupSet);
	}

	static final Image getAppIcon()
	{
		return appIcon;
	}

	static final void invokeOpenWizard(BackupHomeWindow window)
	{
		window.openWizard();
	}

	static final Image getWizardImage()
	{
		return wizardImage;
	}

	static final void invokeOpenRestoreDialog(BackupHomeWindow window)
	{
		window.openRestoreDialog();
	}

	static final void invokeOpenDecryptDialog(BackupHomeWindow window)
	{
		window.openDecryptDialog();
	}

	static final void invokeOpenUnzipDialog(BackupHomeWindow window)
	{
		window.openUnzipDialog();
	}
}
