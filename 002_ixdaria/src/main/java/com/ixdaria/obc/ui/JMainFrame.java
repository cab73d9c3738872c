/*
 * Builds and runs the application's main Swing window: a custom-painted base panel holds a left
 * column (logo, Backup and Restore buttons, a row of icon buttons) and a right column (header with
 * language panel, Save and Quit, over a summary panel). Each button's onClick calls one frame
 * method, which opens a dialog or wizard that depends on whether AppContext.isObm() is true. The
 * static launch() shows the frame and then walks the stored backup sets in UploadBase, opening the
 * new-set wizard, source or encryption dialogs, and starting scheduled backups. Closing goes
 * through confirmClose(), which may save settings to the server first.
 */
package com.ixdaria.obc.ui;

import com.ixdaria.afc.ui.JDefaultFrame;
import com.ixdaria.afc.util.ColorUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.ui.component.JMainCtrlButton;
import com.ixdaria.obc.ui.component.JMainCtrlIcon;
import com.ixdaria.obc.ui.component.JMainHeaderCtrlButton;
import com.ixdaria.obc.BackupScheduleDialog;
import com.ixdaria.obc.ui.window.JACBSettingDialog;
import com.ixdaria.obc.AboutDialog;
import com.ixdaria.obc.ui.window.JBSetEncryptingKeyRequestDialog;
import com.ixdaria.obc.BackupOptionsDialog;
import com.ixdaria.obc.ui.window.JBasicConfirmDialog;
import com.ixdaria.obc.ui.window.JBuSrcDialog;
import com.ixdaria.obc.ui.window.JEncryptionDialog;
import com.ixdaria.obc.ui.window.JMessageDialog;
import com.ixdaria.obc.ui.window.JMultitaskBackupProgressDialog;
import com.ixdaria.obc.ui.window.JOBMSettingDialog;
import com.ixdaria.obc.ui.window.JPasswordDialog;
import com.ixdaria.obc.ui.window.JUserProfileDialog;
import com.ixdaria.obc.ui.window.wizard.BackupSetWizardListener;
import com.ixdaria.obc.ui.window.wizard.JACBRestoreWizardDialog;
import com.ixdaria.obc.ui.window.wizard.JDecryptFilesWizardDialog;
import com.ixdaria.obc.ui.window.wizard.JDecryptLocalCopyWizardDialog;
import com.ixdaria.obc.ui.window.wizard.JNewBackupSetWizardDialog;
import com.ixdaria.obc.ui.window.wizard.JRestoreWizardDialog;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.ColoredLineBorder;
import com.ixdaria.encryptedio.Credentials;
import com.ixdaria.encryptedio.EncryptionPolicy;
import com.ixdaria.encryptedio.EncryptionSetting;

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
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * The constructor builds the frame in a fixed order: initLayout() assembles the component tree,
 * initWindow() sets the title, icons and visibility, and applyThemeColors() overrides the default
 * colours declared in the fields below.
 */
public class JMainFrame extends JDefaultFrame
{
	// Header control icons
	Icon headerCtrlSaveIcon = new ImageIcon(com.ixdaria.obc.ui.JMainFrame.class.getResource("/images/ctrl35_save.png"));
	/**
	 * Header icons are loaded per instance from classpath resources; the main-control icons below
	 * are static and loaded once when the class loads.
	 */
	Icon headerCtrlQuitIcon = new ImageIcon(com.ixdaria.obc.ui.JMainFrame.class.getResource("/images/ctrl35_quit.png"));
	Icon ctrlBackupIcon = IconLoader.getIcon("ctrl55_backup.png");
	Icon ctrlRestoreIcon = IconLoader.getIcon("ctrl55_restore.png");

	// Main control icons
	private static final Icon ctrlProfileIcon = IconLoader.getIcon("ctrl38_profile.png");
	private static final Icon ctrlSourceIcon = IconLoader.getIcon("ctrl38_source.png");
	private static final Icon ctrlScheduleIcon = IconLoader.getIcon("ctrl38_schedule.png");
	private static final Icon ctrlSettingIcon = IconLoader.getIcon("ctrl38_setting.png");
	private static final Icon ctrlUnzipIcon = IconLoader.getIcon("ctrl38_unzip.png");
	private static final Icon ctrlDecryptIcon = IconLoader.getIcon("ctrl38_decrypt.png");
	private static final Icon ctrlHelpIcon = IconLoader.getIcon("ctrl38_help.png");

	// Color scheme
	// -- Background color
	protected Color backgroundColor = ColorUtil.fromHex("D3E3F0");

	// -- Logo area color
	protected Color logoBgColor = ColorUtil.fromHex("227EBF");
	protected Color logoBorderColor = ColorUtil.fromHex("237EC0");

	// -- Header control panel color
	protected Color headerCtrlPanelBackgroundColor = Color.white;
	protected Color headerCtrlPanelBorderColor = ColorUtil.fromHex("B1B1B1");

	// -- Header control panel border
	protected EmptyBorder headerCtrlPanelBorder = new HeaderCtrlPanelBorder(this, 1, 11, 1, 11);

	// -- Control bottom panel color
	protected Color ctrlBottomPanelBorderColor = ColorUtil.fromHex("B2D4EC");
	protected EmptyBorder ctrlBottomPanelBorder = new CtrlBottomPanelBorder(this, 1, 1,  1, 1);
	/**
	 * The two gradient colours are read each time jCtrlBottomPanel paints, so a theme can replace
	 * them after construction.
	 */
	protected Color ctrlBottomPanelUpperColor = ColorUtil.fromHex("DFE8EF");
	protected Color ctrlBottomPanelLowerColor = ColorUtil.fromHex("F6F9FB");

	private static final Image bgImage = IconLoader.getBgImage();
	private static final Image backupCtrlBgImage = IconLoader.getBackupCtrlBgImage();
	private static final Image restoreCtrlBgImage = IconLoader.getRestoreCtrlBgImage();
	private static final Image mainCtrlBgImage = IconLoader.getMainCtrlBgImage();
	/**
	 * One listener instance is shared by every new-backup-set wizard; showNewBackupSetWizard
	 * attaches it only while a wizard is shown.
	 */
	protected static BackupSetWizardListener backupSetListener = new com.ixdaria.obc.ui.BackupSetListenerImpl();

	BorderLayout thisBorderLayout = new BorderLayout();
	JPanel jHeaderCtrlPanel = new JPanel();
	com.ixdaria.obc.ui.component.panel.JLanguagePanel JLanguagePanel = new com.ixdaria.obc.ui.component.panel.JLanguagePanel();
	GridBagLayout jHeaderCtrlPanelGridBagLayout = new GridBagLayout();
	/**
	 * Clicking Save saves and confirms success, while confirmClose() saves without the
	 * confirmation message.
	 */
	JMainHeaderCtrlButton jSaveButton = new JMainHeaderCtrlButton()
	{
		public void onClick(MouseEvent e)
		{
			saveSettings(true); // show success message after save
		}
	};
	JMainHeaderCtrlButton jQuitButton = new JMainHeaderCtrlButton()
	{
		public void onClick(MouseEvent e)
		{
			closeWindow();
		}
	};
	JLabel jLogoLabel = new JLabel();
	JPanel jLogoPanel = new JPanel();
	ColoredLineBorder logoPanelBorder = new ColoredLineBorder(logoBorderColor, 1);
	BorderLayout jLogoPanelBorderLayout = new BorderLayout(0, 0);

	// Base panel
	JPanel jBasePanel = new JPanel()
	{
		// Fills with backgroundColor, then tiles bgImage over it; the panel is set non-opaque in
		// initLayout, so super.paintComponent does not paint over this background.
		protected void paintComponent(Graphics g)
		{
			Rectangle bounds = getBounds();
			// The origin is shifted by the panel's position within its parent and shifted back
			// before super.paintComponent, so the child painting is not offset.
			g.translate(bounds.x, bounds.y);

			if(backgroundColor != null)
			{
				Color tmpColor = g.getColor();

				g.setColor(backgroundColor);
				g.fillRect(0, 0, bounds.width, bounds.height);

				g.setColor(tmpColor);
			}

			if(bgImage != null)
			{
				int imageWidth = bgImage.getWidth(this);
				int imageHeight = bgImage.getHeight(this);

				// A width or height of 0 or less means the image is not loaded yet; stepping by 0
				// would loop forever, so tiling waits for a later repaint.
				if((imageWidth > 0) && (imageHeight > 0))
				{
					// Tiles run while the start point is at most the panel size, so the last tile
					// may overhang: width 500 with a 128-pixel image draws columns at 0, 128, 256
					// and 384.
					for(int i = 0; i <= bounds.width; i = i + imageWidth)
					{
						for(int j = 0; j <= bounds.height; j = j + imageHeight)
						{
							g.drawImage(bgImage, i, j, this);
						}
					}
				}
			}

			g.translate(-bounds.x, -bounds.y);

			super.paintComponent(g);
		}

	};
	BorderLayout jBasePanelBorderLayout = new BorderLayout(4, 0);
	JPanel jCtrlPanel = new JPanel()
	{
		// Keeps the left control column at least 196 pixels wide: a preferred width of 150 becomes
		// 196, while 220 is kept.
		public Dimension getPreferredSize()
		{
			Dimension dimension = super.getPreferredSize();
			if(dimension.width < 196)
			{
				dimension.width = 196;
			}
			return dimension;
		}
	};
	JMainCtrlButton jBackupButton = new JMainCtrlButton(backupCtrlBgImage)
	{
		public void onClick(MouseEvent e)
		{
			startBackup();
		}
	};
	GridBagLayout jCtrlPanelGridBagLayout = new GridBagLayout();
	JMainCtrlButton jRestoreButton = new JMainCtrlButton(restoreCtrlBgImage)
	{
		public void onClick(MouseEvent e)
		{
			showRestoreWizard();
		}
	};
	JPanel jCtrlBottomPanel = new JPanel()
	{
		// Fills the area inside the border insets with a vertical gradient from the upper colour
		// at y=1 to the lower colour at height-2, then tiles mainCtrlBgImage over the whole panel,
		// including the border area.
		protected void paintComponent(Graphics g)
		{
			Graphics2D g2d = (Graphics2D) g;

			Insets insets = getInsets();
			int panelWidth = getWidth();
			int panelHeight = getHeight();

			// The final false makes the gradient acyclic, so rows above y=1 take the upper colour
			// and rows below height-2 take the lower colour.
			GradientPaint gradient = new GradientPaint(0.0f, 1.0f, ctrlBottomPanelUpperColor,
														0.0f, panelHeight - 2, ctrlBottomPanelLowerColor,
														false);
			g2d.setPaint(gradient);
			g2d.fillRect(	insets.left, insets.top,
							panelWidth - insets.left - insets.right,
							panelHeight - insets.top - insets.bottom);

			if(mainCtrlBgImage != null)
			{
				int imageWidth = mainCtrlBgImage.getWidth(this);
				int imageHeight = mainCtrlBgImage.getHeight(this);

				if((imageWidth > 0) && (imageHeight > 0))
				{
					for(int i = 0; i <= panelWidth; i = i + imageWidth)
					{
						for(int j = 0; j <= panelHeight; j = j + imageHeight)
						{
							g.drawImage(mainCtrlBgImage, i, j, this);
						}
					}
				}
			}

			super.paintComponent(g);
		}
	};

	GridBagLayout jCtrlBottomPanelGridBagLayout = new GridBagLayout();
	JPanel jCtrlIconPanel = new JPanel();
	/**
	 * The second constructor argument is the localized label; refreshTexts() later sets the same
	 * message keys as tooltips, so a new icon button needs its key in both places.
	 */
	JMainCtrlIcon jUserProfileButton = new JMainCtrlIcon(ctrlProfileIcon, Messages.instance.getMessage("USER_PROFILE"))
	{
		public void onClick(MouseEvent e)
		{
			showUserProfile();
		}
	};
	JMainCtrlIcon jBackupSourceButton = new JMainCtrlIcon(ctrlSourceIcon, Messages.instance.getMessage("BACKUP_SOURCE"))
	{
		public void onClick(MouseEvent e)
		{
			showBackupSource();
		}
	};
	JMainCtrlIcon jBackupScheduleButton = new JMainCtrlIcon(ctrlScheduleIcon, Messages.instance.getMessage("BACKUP_SCHEDULE"))
	{
		public void onClick(MouseEvent e)
		{
			showBackupSchedule();
		}
	};
	JMainCtrlIcon jBackupSettingButton = new JMainCtrlIcon(ctrlSettingIcon, Messages.instance.getMessage("BACKUP_SETTING"))
	{
		public void onClick(MouseEvent e)
		{
			openSettings();
		}
	};
	JMainCtrlIcon jUnzipButton = new JMainCtrlIcon(ctrlUnzipIcon, Messages.instance.getMessage("DECRYPT_LOCAL_COPY_WIZARD"))
	{
		public void onClick(MouseEvent e)
		{
			showDecryptLocalCopyWizard();
		}
	};
	JMainCtrlIcon jDecryptButton = new JMainCtrlIcon(ctrlDecryptIcon, Messages.instance.getMessage("DECRYPT_FILES_WIZARD"))
	{
		public void onClick(MouseEvent e)
		{
			showDecryptFilesWizard();
		}
	};
	/**
	 * The label is formatted with the product name from FontDefaults.
	 */
	JMainCtrlIcon jHelpButton = new JMainCtrlIcon(ctrlHelpIcon, Messages.instance.getMessage("ABOUT_PRODUCT_NAME", FontDefaults.getProductName()))
	{
		public void onClick(MouseEvent e)
		{
			showAbout();
		}
	};
	FlowLayout jCtrlIconPanelFlowLayout = new FlowLayout();
	com.ixdaria.obc.ui.component.panel.JSummaryPanel jSummaryPanel = new com.ixdaria.obc.ui.component.panel.JSummaryPanel();
	JPanel jCBasePanel = new JPanel();
	BorderLayout jCBasePanelBorderLayout = new BorderLayout(0, 2);
	JPanel jWBasePanel = new JPanel();
	BorderLayout jWBasePanelBorderLayout = new BorderLayout(0, 2);
	JPanel jSavePanel = new JPanel();
	BorderLayout jSaveBorderLayout = new BorderLayout();

	/**
	 * Any exception during setup is only printed, so the frame can still appear with whatever part
	 * of the layout was built.
	 */
	public JMainFrame()
	{
		try
		{
			initLayout();
			initWindow();
			applyThemeColors();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Left column: the logo sits above jCtrlPanel, whose GridBag rows hold Backup, Restore and the
	 * bottom panel. Only the bottom panel has weighty 1.0, so it absorbs all extra height and its
	 * icon row, anchored SOUTH, sits at the bottom of the column.
	 */
	private void initLayout()
	{
		getContentPane().setLayout(thisBorderLayout);

		jHeaderCtrlPanel.setBorder(headerCtrlPanelBorder);
		jHeaderCtrlPanel.setBackground(headerCtrlPanelBackgroundColor);
		jHeaderCtrlPanel.setLayout(jHeaderCtrlPanelGridBagLayout);

		jSaveButton.setText(Messages.instance.getMessage("SAVE_SETTING"));
		jSaveButton.setIcon(headerCtrlSaveIcon);

		jQuitButton.setText(Messages.instance.getMessage("QUIT"));
		jQuitButton.setIcon(headerCtrlQuitIcon);

		jLogoLabel.setBackground(Color.white);
		jLogoLabel.setPreferredSize(new Dimension(194, 37));

		jBasePanel.setLayout(jBasePanelBorderLayout);
		jBasePanel.setOpaque(false); // custom paint background
		jBasePanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		jBackupButton.setOpaque(false);
		jBackupButton.setText(Messages.instance.getMessage("BACKUP"));
		jBackupButton.setIcon(ctrlBackupIcon);

		jCtrlPanel.setLayout(jCtrlPanelGridBagLayout);

		jRestoreButton.setOpaque(false);
		jRestoreButton.setText(Messages.instance.getMessage("RESTORE"));
		jRestoreButton.setIcon(ctrlRestoreIcon);

		jCtrlBottomPanel.setBorder(ctrlBottomPanelBorder);
		jCtrlBottomPanel.setLayout(jCtrlBottomPanelGridBagLayout);
		jCtrlBottomPanel.setOpaque(false);

		jCtrlIconPanel.setLayout(jCtrlIconPanelFlowLayout);
		jCtrlIconPanel.setOpaque(false);
		// Zero gaps place the seven icon buttons edge to edge; the ones hidden in
		// updateButtonVisibility() take no space.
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

		getContentPane().add(jBasePanel, BorderLayout.CENTER);
		jCtrlIconPanel.add(jUserProfileButton);
		jCtrlIconPanel.add(jBackupSourceButton);
		jCtrlIconPanel.add(jBackupScheduleButton);
		jCtrlIconPanel.add(jBackupSettingButton);
		jCtrlIconPanel.add(jUnzipButton);
		jCtrlIconPanel.add(jDecryptButton);
		jCtrlIconPanel.add(jHelpButton);

		jCtrlPanel.add(jBackupButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
													,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
													,new Insets(0, 0, 2, 0), 0, 0));
		jCtrlPanel.add(jRestoreButton, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
													,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
													,new Insets(0, 0, 2, 0), 0, 0));
		jCtrlPanel.add(jCtrlBottomPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0
													,GridBagConstraints.CENTER, GridBagConstraints.BOTH
													,new Insets(0, 0, 0, 0), 0, 0));

		jCtrlBottomPanel.add(jCtrlIconPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0
													,GridBagConstraints.SOUTH, GridBagConstraints.NONE
													,new Insets(0, 0, 0, 0), 0, 0));
		jBasePanel.add(jCBasePanel, BorderLayout.CENTER);
		jCBasePanel.add(jHeaderCtrlPanel, BorderLayout.NORTH); // header control center
		jCBasePanel.add(jSummaryPanel, BorderLayout.CENTER); // summary panel
		jWBasePanel.add(jCtrlPanel, BorderLayout.CENTER);
		jWBasePanel.add(jLogoPanel, BorderLayout.NORTH);
		jLogoPanel.add(jLogoLabel, BorderLayout.CENTER);
		jBasePanel.add(jWBasePanel, BorderLayout.WEST);

		jSavePanel.setOpaque(false);

		// Header grid: the language panel is in column 0, row 1, and jSavePanel spans both rows
		// with weightx 1.0, so it takes the spare width and its EAST-placed Save button ends up
		// next to Quit in column 2.
		jHeaderCtrlPanel.add(JLanguagePanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
													,GridBagConstraints.WEST, GridBagConstraints.NONE
													,new Insets(0, 0, 0, 0), 0, 0));
		jHeaderCtrlPanel.add(jSavePanel, new GridBagConstraints(1, 0, 1, 2, 1.0, 1.0
													,GridBagConstraints.EAST, GridBagConstraints.VERTICAL
													,new Insets(0, 5, 0, 0), 0, 0));
		jHeaderCtrlPanel.add(jQuitButton, new GridBagConstraints(2, 0, 1, 2, 0.0, 1.0
													,GridBagConstraints.EAST, GridBagConstraints.VERTICAL
													,new Insets(0, 5, 0, 0), 0, 0));

		jSavePanel.add(jSaveButton, BorderLayout.EAST);
	}

	/**
	 * updateButtonVisibility() runs here, after initLayout() has created and placed every button
	 * it shows, hides or binds.
	 */
	private void initWindow()
	{
		this.setIconImage(FontDefaults.getIconImage());
		this.setTitle(FontDefaults.getProductName());
		jLogoLabel.setIcon(FontDefaults.getLogoIcon());

		updateButtonVisibility();

		// minimumSize is assigned a 700x520 dimension.
		minimumSize = new Dimension(700, 520);
	}

	/**
	 * The source and schedule icons need both conditions: AppContext.isObm() false and their help
	 * id enabled. In the OBM case eight components get help ids. Otherwise six get ids, and the
	 * unzip and decrypt icons are hidden because the decrypt wizards are only offered in OBM mode.
	 */
	private void updateButtonVisibility()
	{
		JLanguagePanel.setVisible(!Edition.isLanguageSelectionHidden());

		boolean isOBM = AppContext.isObm();
		jBackupSourceButton.setVisible(!isOBM && HelpIdBinder.isEnabled("ACB-MF-10004"));
		jBackupScheduleButton.setVisible(!isOBM && HelpIdBinder.isEnabled("ACB-MF-10005"));
		
		// assign help id to components
		if(isOBM)
		{
			HelpIdBinder.bind(jBackupButton, "OBM-MF-10001");
			HelpIdBinder.bind(jRestoreButton, "OBM-MF-10002");
			HelpIdBinder.bind(jUserProfileButton, "OBM-MF-10003");
			HelpIdBinder.bind(jBackupSettingButton, "OBM-MF-10004");
			HelpIdBinder.bind(jUnzipButton, "OBM-MF-10005");
			HelpIdBinder.bind(jDecryptButton, "OBM-MF-10006");
			HelpIdBinder.bind(jHelpButton, "OBM-MF-10007");
			HelpIdBinder.bind(jSaveButton, "OBM-MF-10008");
		}
		else
		{
			HelpIdBinder.bind(jBackupButton, "ACB-MF-10001");
			HelpIdBinder.bind(jRestoreButton, "ACB-MF-10002");
			HelpIdBinder.bind(jUserProfileButton, "ACB-MF-10003");
			HelpIdBinder.bind(jBackupSettingButton, "ACB-MF-10006");
			HelpIdBinder.bind(jHelpButton, "ACB-MF-10007");
			HelpIdBinder.bind(jSaveButton, "ACB-MF-10008");
			jUnzipButton.setVisible(false);
			jDecryptButton.setVisible(false);
		}
	}

	/**
	 * With no theme the field defaults stay in use; with one, the background, logo and gradient
	 * colours are replaced. The Save and Quit text colour is set to black either way.
	 */
	private void applyThemeColors()
	{
		// Apply theme colors
		Theme theme = ThemeManager.getTheme();
		if(theme != null)
		{
			backgroundColor = theme.getBackgroundColor();

			logoPanelBorder.setBorderColor(theme.getLogoBorderColor());
			jLogoPanel.setBackground(theme.getLogoBgColor());

			ctrlBottomPanelBorderColor = theme.getCtrlBottomBorderColor();
			ctrlBottomPanelUpperColor = theme.getCtrlBottomUpperColor();
			ctrlBottomPanelLowerColor = theme.getCtrlBottomLowerColor();

			headerCtrlPanelBorderColor = theme.getHeaderBorderColor();
		}

		// Apply text font color
		jSaveButton.setTextColor(Color.black);
		jQuitButton.setTextColor(Color.black);
	}

	private static void addToSetList(BackupSet backupSet)
	{
		if(backupSet == null)
		{
			return;
		}

		ArrayList list = UploadBase.getBackupSets();
		if(list == null)
		{
			list = new ArrayList();
			UploadBase.setBackupSets(list);
		}

		list.add(backupSet);
	}

	/**
	 * The shared backup-set list is replaced with a fresh empty list before the wizard opens. The
	 * listener is removed once setVisible returns, so the shared static listener does not stay
	 * attached to a finished wizard.
	 */
	private static void showNewBackupSetWizard(Frame parent)
	{
		UploadBase.setBackupSets(new ArrayList());
		
		JNewBackupSetWizardDialog wizard = new JNewBackupSetWizardDialog(parent, null, true);
		wizard.addBackupSetListener(backupSetListener);
		wizard.setVisible(true);
		wizard.removeBackupSetListener(backupSetListener);
	}

	private static void showBuSrcDialog(Frame parent, BackupSet backupSet)
	{
		new JBuSrcDialog(parent, backupSet).setVisible(true);
	}

	/**
	 * Starts from the default EncryptionSetting and always ends by storing it on the backup set.
	 * When keyHash equals the fixed constant, the default is stored unchanged. If the unmasked
	 * stored password differs from keyHash, the user is asked for a key. A non-empty key is then
	 * combined with the algorithm, mode and key size from the set's report settings.
	 */
	private static void applyEncryptingKey(Frame parent, BackupSet backupSet, Credentials credentials, String keyHash)
	{
		EncryptionPolicy reportSettings = backupSet.getReportSettings();
		EncryptionSetting setting = EncryptionSetting.getDefault();

		if(keyHash.equals("1B2M2Y8AsgTpgAmY7PhCfg=="))
		{
			backupSet.setEncryption(setting);
			return;
		}

		String maskedKey = credentials.getPassword();
		if(!keyHash.equals(StringUtil.unmask(maskedKey)))
		{
			// user need to key in encrypting key
			JBSetEncryptingKeyRequestDialog dialog = new JBSetEncryptingKeyRequestDialog(parent);
			// The dialog receives the set's encrypted key and the expected keyHash, and its result
			// replaces maskedKey, so an empty result leaves the default setting unencrypted.
			dialog.showRequest(backupSet.getEncryptedKey(), keyHash);
			maskedKey = dialog.getResult();
		}

		// apply encryption unless the encrypting key is empty
		if(!"".equals(maskedKey))
		{
			setting.setEncryptingKey(maskedKey);
			setting.setAlgorithm(reportSettings.getAlgorithm());
			setting.setMode(reportSettings.getMode());
			setting.setPadding("PKCS7Padding");
			// Key size is stored as text, so 256 becomes "256".
			setting.setKeySize(Integer.toString(reportSettings.getKeySize()));
		}

		backupSet.setEncryption(setting);
	}

	/**
	 * Returns false when the set has no virtualization. For either of the two named types it
	 * returns false once the quota is used up: limit 2 and count 2 give 0, so false, while limit 3
	 * and count 1 give 2, so true. Any other type returns true.
	 */
	public static boolean checkVirtualizationLimit(BackupSet backupSet)
	{
		if(!backupSet.isVirtualizationPresent())
		{
			return false;
		}

		String virtualizationType = backupSet.getVirtualizationType();
		if("VMware Virtualization".equals(virtualizationType))
		{
			if((StorageQuota.getVmwareLimit() - UploadBase.getVmwareCount()) <= 0)
			{
				return false;
			}
		}
		else if("Microsoft Windows Virtualization".equals(virtualizationType))
		{
			if((StorageQuota.getHyperVLimit() - UploadBase.getHyperVCount()) <= 0)
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Looks up the stored setting by the backup set id and returns null when there are no
	 * credentials.
	 */
	private static EncryptionSetting loadEncryptionKey(BackupSet backupSet, Credentials credentials)
	{
		return (credentials != null) ? credentials.getBackupSetting(backupSet.getId()) : null;
	}

	/**
	 * Resolves the key to check in three steps: a null set gives null; a non-empty key name in the
	 * report settings is returned as is; otherwise, if the credentials hold a setting for this
	 * set, the unmasked key hint from its storage info is returned. Any other case gives null,
	 * which launch() treats as "ask for a key".
	 */
	private static String getDecryptedKey(BackupSet backupSet, Credentials credentials)
	{
		if(backupSet == null)
		{
			return null;
		}

		String serverKey = backupSet.getReportSettings().getKeyName();
		if(!serverKey.equals(""))
		{
			return serverKey;
		}

		if(loadEncryptionKey(backupSet, credentials) != null)
		{
			return StringUtil.unmask(backupSet.getStorageInfo().getKeyHint());
		}

		return null;
	}

	/**
	 * The window is shown before any dialog, so later dialogs have it as parent and the splash
	 * screen is dismissed first through the setVisible override.
	 */
	public static void launch()
	{
		JMainFrame window = new JMainFrame();
		window.setVisible(true);

		Credentials credentials = CredentialsHolder.get();

		if(JPasswordDialog.needsPassword(credentials.getPassword()))
		{
			JPasswordDialog passwordDialog = new JPasswordDialog(window, true);
			passwordDialog.setVisible(true);
		}

		try
		{
			// Any Throwable from initialization is caught, so the startup sequence continues
			// whether or not Dialogs is fully initialized.
			Dialogs.initialize();
		}
		catch(Throwable t)
		{
		}

		ArrayList list = UploadBase.getBackupSets();
		if(list == null || (list.size() <= 0))
		{
			// no existing backup set, show wizard
			showNewBackupSetWizard(window);
			return;
		}

		// The first set is checked first when there is one set, or always outside OBM mode. A
		// pending set starts its backup and ends startup. In OBM mode, a set that passes the
		// virtualization check but has no resolvable key opens the wizard. Outside OBM mode, a set
		// with id "0" and an active scheduler opens the wizard.
		if(list.size() == 1 || !AppContext.isObm())
		{
			BackupSet backupSet = (BackupSet) list.get(0);
			if(backupSet.isPendingBackup())
			{
				runBackupIfNeeded(window, backupSet);
				return;
			}

			if(AppContext.isObm())
			{
				if(checkVirtualizationLimit(backupSet) && getDecryptedKey(backupSet, credentials) == null)
				{
					showNewBackupSetWizard(window);
					return;
				}
			}
			else if("0".equals(backupSet.getId()) && backupSet.isSchedulerActive(false))
			{
				showNewBackupSetWizard(window);
				return;
			}
		}

		// show setup dialogs for available backup sets
		int maxSize = 1;

		if(AppContext.isObm())
		{
			maxSize = list.size();
		}

		// Shared across loop passes so that, when several sets fail to apply their key, only the
		// first error is shown.
		boolean showEncryptionError = true;

		for(int i = 0; i < maxSize; i++)
		{
			BackupSet backupSet = (BackupSet) list.get(i);
			if(backupSet.isPendingBackup())
			{
				runBackupIfNeeded(window, backupSet);
				continue;
			}

			// show backup set dialog
			if(checkVirtualizationLimit(backupSet))
			{
				try
				{
					showBuSrcDialog(window, backupSet);
				}
				catch(Exception e)
				{
				}
			}

			// ensure encryption key set correctly
			String keyHash = getDecryptedKey(backupSet, credentials);
			if(keyHash == null)
			{
				// ask for encrypting key
				JEncryptionDialog dialog = new JEncryptionDialog(window, backupSet);
				dialog.setVisible(true);
			}
			else
			{
				// The stored masked key is unmasked and compared with the resolved keyHash; a
				// missing setting, missing key or mismatch all re-run applyEncryptingKey.
				EncryptionSetting setting = loadEncryptionKey(backupSet, credentials);
				String maskedKey = (setting != null) ? setting.getEncryptingKey() : null;
				String actualKey = (maskedKey != null) ? StringUtil.unmask(maskedKey) : null;

				// stored key does not match, apply it again
				if(actualKey == null || !actualKey.equals(keyHash))
				{
					try
					{
						applyEncryptingKey(window, backupSet, credentials, keyHash);
					}
					catch(Throwable t)
					{
						if(showEncryptionError)
						{
							showEncryptionError = false;
							Dialogs.showError(window, t.getMessage());
						}
					}
				}
			}

			// check if backup is needed
			runBackupIfNeeded(window, backupSet);
		}
	}

	/**
	 * Starts a backup only when the set is scheduled and not already running, so calling this
	 * twice for the same set starts it at most once; errors from starting are caught.
	 */
	protected static void runBackupIfNeeded(Container parent, BackupSet backupSet)
	{
		if(!UploadBase.isScheduled(backupSet) || UploadBase.isInProgress(backupSet))
		{
			return;
		}

		// start backup
		try
		{
			Dialogs.startBackup(parent, backupSet);
		}
		catch(Throwable t)
		{
		}
	}

	/**
	 * OBM and non-OBM modes open different settings dialogs; the same split is used for restore.
	 */
	public void openSettings()
	{
		if(AppContext.isObm())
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
	 * Only the first backup set is used, and only when the list is non-empty and its first element
	 * is a BackupSet. The dialog receives an empty string and the set's multitask count, and any
	 * failure is shown as an error dialog.
	 */
	public void showBackupProgress()
	{
		ArrayList list = UploadBase.getBackupSets();
		if(list != null && list.size() > 0)
		{
			Object backupSet = (Object) list.get(0);
			if(backupSet instanceof BackupSet)
			{
				// fire up backup
				try
				{
					JMultitaskBackupProgressDialog.show(this, (BackupSet) backupSet, "", ((BackupSet) backupSet).getMultitaskCount());
				}
				catch(Throwable t)
				{
					Dialogs.showError(this, t.getMessage());
				}
			}
		}
	}

	private void showAbout()
	{
		new AboutDialog(this).setVisible(true);
	}

	/**
	 * OBM mode asks for backup options first, while other modes go straight to the progress dialog
	 * for the first set. The summary is reloaded after the dialog returns.
	 */
	public void startBackup()
	{
		if(AppContext.isObm())
		{
			showBackupOptions();
		}
		else
		{
			showBackupProgress();
		}

		jSummaryPanel.loadSummary();
	}

	private void showRestoreWizard()
	{
		if(AppContext.isObm())
		{
			new JRestoreWizardDialog(this).setVisible(true);
		}
		else
		{
			new JACBRestoreWizardDialog(this).setVisible(true);
		}

		jSummaryPanel.loadSummary();
	}

	/**
	 * When there are settings to save to the server, the confirm result decides: -1 cancels the
	 * close entirely, 0 saves without a success message, and any other value closes without
	 * saving. Ads are reloaded before the superclass close logic runs.
	 */
	protected void confirmClose()
	{
		// prompt user to save
		if(StorageQuota.needsSaveToServer())
		{
			int result = JBasicConfirmDialog.show(this, FontDefaults.getProductName(),
													Messages.instance.getMessage("SAVE_BACKUP_SET_SETTINGS_TO_BACKUP_SERVER"));
			if(result == -1)
			{
				return;
			}
			else if(result == 0)
			{
				saveSettings(false);
			}
		}

		jSummaryPanel.reloadAds();

		super.confirmClose();
	}

	protected void closeWindow()
	{
		confirmClose();
	}

	/**
	 * A failed save is reported in a JMessageDialog with the exception's message and type 0, and
	 * the success message is not shown.
	 */
	protected void saveSettings(boolean showMessage)
	{
		try
		{
			Dialogs.save();

			if(showMessage)
			{
				Dialogs.showInfo(this, Messages.instance.getMessage("SAVE_SETTING_SUCCESS_MSG"));
			}
		}
		catch(Exception e)
		{
    		JMessageDialog msgDlg = new JMessageDialog(this, e.getMessage(), 0);
    		msgDlg.setVisible(true);
		}
	}

	public void showBackupSource()
	{
		new JBuSrcDialog(this, UploadBase.getBackupSet(0)).setVisible(true);
	}

	public void showBackupSchedule()
	{
		new BackupScheduleDialog(this).setVisible(true);
	}

	/**
	 * Showing the frame dismisses the splash screen; hiding it does not.
	 */
	public void setVisible(boolean visibility)
	{
		if(visibility)
		{
			JSplashScreen.dismiss();
		}

		super.setVisible(visibility);
	}

	/**
	 * Re-reads the same message keys used when the buttons were built. The icon buttons get
	 * tooltips here, and the summary panel refreshes its own texts.
	 */
	protected void refreshTexts()
	{
		jBackupButton.setText(Messages.instance.getMessage("BACKUP"));
		jRestoreButton.setText(Messages.instance.getMessage("RESTORE"));
		jSaveButton.setText(Messages.instance.getMessage("SAVE_SETTING"));
		jQuitButton.setText(Messages.instance.getMessage("QUIT"));
		jUserProfileButton.setToolTipText(Messages.instance.getMessage("USER_PROFILE"));
		jBackupSourceButton.setToolTipText(Messages.instance.getMessage("BACKUP_SOURCE"));
		jBackupScheduleButton.setToolTipText(Messages.instance.getMessage("BACKUP_SCHEDULE"));
		jBackupSettingButton.setToolTipText(Messages.instance.getMessage("BACKUP_SETTING"));
		jUnzipButton.setToolTipText(Messages.instance.getMessage("DECRYPT_LOCAL_COPY_WIZARD"));
		jDecryptButton.setToolTipText(Messages.instance.getMessage("DECRYPT_FILES_WIZARD"));
		jHelpButton.setToolTipText(Messages.instance.getMessage("ABOUT_PRODUCT_NAME", FontDefaults.getProductName()));

		jSummaryPanel.updateTexts();
	}
}
