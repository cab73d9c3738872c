/*
 * A four-step dialog that builds a new backup set: settings (1), source (2), schedule (3) and
 * encryption (4). Each time it is shown, it creates a fresh default backup set that all pages edit
 * through the WizardContext methods. goNext first applies and validates the current page through
 * showCurrentStep. It then picks the next enabled page; each show*Page method records currentStep
 * and sets the Previous, Next and OK buttons. On OK, or on Cancel when cancel is hidden, the
 * finished set goes to registered BackupSetListeners. Page panels are created lazily and cached in
 * fields, and are reused until a backup set type or connection change discards the source panel.
 */
package com.ixdaria.obc.ui.window.wizard;

import com.ixdaria.backup.EncryptionSetting;
import com.ixdaria.backup.BackupSetInfo;
import com.ixdaria.obc.ui.ProductContext;
import com.ixdaria.obc.ui.ComponentAccessHelper;
import com.ixdaria.obc.ui.UIResources;
import com.ixdaria.obc.ui.ActionHandler;
import com.ixdaria.obc.ui.BackupHistory;
import com.ixdaria.obc.core.JobContext;
import com.ixdaria.obc.ui.component.JTextIconButton;
import com.ixdaria.obc.ui.component.panel.JBuSrcPanel;
import com.ixdaria.obc.ui.component.panel.JOBMBackupSetSettingPanel;
import com.ixdaria.obc.ui.component.panel.JOBMScheduleSettingPanel;
import com.ixdaria.obc.ui.component.panel.JVMwareBuSrcPanel;
import com.ixdaria.obc.ui.component.panel.editor.JACBScheduleEditor;
import com.ixdaria.obc.ui.component.panel.editor.JEncryptionEditor;
import com.ixdaria.obc.ui.component.panel.editor.JOBMEncryptionEditor;
import com.ixdaria.obc.ui.window.JBasicCtrlDialog;
import com.ixdaria.obc.ui.window.JOBMSettingDialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class JNewBackupSetWizardDialog extends JBasicCtrlDialog implements WizardContext
{
	/**
	 * Set only when the system property ending in ".debug" equals "true", ignoring case; it gates
	 * all logDebug output.
	 */
	private static final boolean debugEnabled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.ui.window.wizard.JNewBackupSetWizardDialog.debug"));

	// declare components
	private static final Icon previousButtonIcon = new javax.swing.ImageIcon(JNewBackupSetWizardDialog.class.getResource("/images/ico-b_leftarrow.png"));

	private static final Icon nextButtonIcon = new javax.swing.ImageIcon(JNewBackupSetWizardDialog.class.getResource("/images/ico-b_rightarrow.png"));

	/**
	 * Settings page panel for step 1, created on first display.
	 */
	protected JOBMBackupSetSettingPanel jBackupSetPanel = null;

	/**
	 * Step 2 panel; it is rebuilt whenever it is null, so setting it to null forces a fresh panel
	 * for the current backup set.
	 */
	protected JBuSrcPanel jBackupSourcePanel = null;

	protected JACBScheduleEditor jACBBackupSchedulePanel = null;

	protected JOBMScheduleSettingPanel jOBMBackupSchedulePanel = null;

	protected JEncryptionEditor jEncryptionPanel = null;

	// other variables
	protected BackupSetInfo backupSet = null;

	/**
	 * Backup set type the current source panel was built for; goNext compares it with the set's
	 * type to decide whether to discard the panel.
	 */
	protected String backupSetType = "";

	/**
	 * Page now shown, from 1 to 4; it selects what showCurrentStep applies and where goNext and
	 * goPrevious move.
	 */
	protected int currentStep = 1;

	protected BackupSetEventSupport backupSetEvent = new BackupSetEventSupport();

	/**
	 * Names in this list are avoided when naming a new set and rejected by validateBackupSetName.
	 */
	protected ArrayList existingBackupSets = null;

	/**
	 * When true, Cancel is hidden, no success message is shown on OK, and cancelling still
	 * delivers a default backup set.
	 */
	protected boolean cancelHidden = false;

	/**
	 * The four page flags are fixed in setupWizardLayout from the product type and access checks;
	 * later permission changes are not picked up.
	 */
	protected boolean settingPageEnabled = true;

	protected boolean sourcePageEnabled = true;

	protected boolean schedulePageEnabled = true;

	protected boolean encryptionPageEnabled = true;

	protected JTextIconButton jPreviousButton = new JTextIconButton(previousButtonIcon, UIResources.resources.getMessage("PREVIOUS"))
	{
		protected void doAction()
		{
			goPrevious();
		}
	};

	protected JTextIconButton jNextButton = new JTextIconButton(UIResources.resources.getMessage("NEXT"), nextButtonIcon)
	{
		protected void doAction()
		{
			goNext();
		}
	};

	JPanel jBackupSourceBorderPanel = new JPanel();

	JPanel jBackupScheduleBorderPanel = new JPanel();

	JPanel jCompletionPanel = new JPanel();

	BorderLayout completionBorderLayout = new BorderLayout();

	JLabel jCompletionLabel = new JLabel(UIResources.resources.getMessage("BSET_CREATE_SUCCESS"));

	BorderLayout backupSourceBorderLayout = new BorderLayout();

	BorderLayout backupScheduleBorderLayout = new BorderLayout();

	/**
	 * existingBackupSets stays null with this constructor.
	 */
	protected JNewBackupSetWizardDialog()
	{
		init();
	}

	public JNewBackupSetWizardDialog(final Frame frame, final ArrayList existingBackupSets)
	{
		super(frame);
		this.existingBackupSets = existingBackupSets;
		init();
	}

	public JNewBackupSetWizardDialog(final Frame frame, final ArrayList existingBackupSets, final boolean cancelHidden)
	{
		this(frame, existingBackupSets);
		setCancelHidden(cancelHidden);
	}

	 public JNewBackupSetWizardDialog(final Dialog dialog, final ArrayList existingBackupSets)
	 {
     super(dialog);
     this.existingBackupSets = existingBackupSets;
     init();
  }

	private void init()
	{
		try
		{
			configurePanels();
			setupWizardLayout();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void configurePanels()
	{
		setTitle(UIResources.resources.getMessage("NEW_BSET_WIZARD"));

		// completionPanel
		jCompletionPanel.setLayout(completionBorderLayout);
		jCompletionPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		jCompletionPanel.setOpaque(false);

		// backup source panel stuff
		jBackupSourceBorderPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		jBackupSourceBorderPanel.setOpaque(false);
		jBackupSourceBorderPanel.setLayout(backupSourceBorderLayout);

		// backup schedule panel stuff
		jBackupScheduleBorderPanel.setLayout(backupScheduleBorderLayout);
		jBackupScheduleBorderPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		jBackupScheduleBorderPanel.setOpaque(false);

		jCompletionPanel.add(jCompletionLabel, BorderLayout.NORTH);
	}

	/**
	 * OBM products get a larger minimum size, 500x360, instead of 400x300.
	 */
	private void setupWizardLayout()
	{
		int minimumWidth = 400;
		int minimumHeight = 300;
		if (ProductContext.isObm())
		{
			minimumWidth = 500;
			minimumHeight = 360;
		}

		minimumSize = new Dimension(minimumWidth, minimumHeight);

		JPanel jButtonPanel = getButtonPanel();
		// Next is inserted at index 0 and then Previous at index 0, so the order becomes Previous,
		// Next, then any buttons already present.
		jButtonPanel.add(jNextButton, 0);
		jButtonPanel.add(jPreviousButton, 0);

		// The settings page exists only for OBM; the other pages depend on per-product access
		// codes.
		settingPageEnabled = isObm();
		sourcePageEnabled = isSourcePagePermitted();
		schedulePageEnabled = isSchedulePagePermitted();
		encryptionPageEnabled = isEncryptionPagePermitted();
	}

	public void addBackupSetListener(final BackupSetListener listener)
	{
		backupSetEvent.addListener(listener);
	}

	/**
	 * Finishing from any page first applies that page. If it fails, the message is shown,
	 * navigation is re-enabled, and the dialog stays open.
	 */
	@Override
	protected void onOk()
	{
		try
		{
			showCurrentStep();
		}
		catch (Exception e1)
		{
			ActionHandler.showInfo(this, e1.getMessage());
			setNavigationEnabled(true);
			return;
		}

		// Listeners receive a copy, not the instance the pages edited.
		backupSet = backupSet.copyTo(new BackupSetInfo(null));

		// The encryption page's value is only applied at step 4, so finishing earlier falls back
		// to the set's default encryption setting.
		if (currentStep != 4)
		{
			try
			{
				backupSet.setEncryptionSetting(backupSet.getDefaultEncryptionSetting());
			}
			catch (Throwable t)
			{
				ActionHandler.showWarning(this, t.getMessage());
			}
		}

		// The dialog is hidden before listeners run, and before any success message appears.
		setVisible(false);

		logDebug("doEnter");
		backupSetEvent.fireBackupSetCreated(backupSet);

		if (!cancelHidden)
		{
			ActionHandler.showWarning(this, UIResources.resources.getMessage("BSET_CREATE_SUCCESS"));
		}
		super.onOk();

		// If an owning settings dialog was attached, it is saved and closed after the new set is
		// delivered.
		if (jsd != null)
		{
			jsd.saveSettings();
			jsd.closeDialog();
		}
	}

	@Override
	protected void onCancel()
	{
		// With Cancel hidden, a cancel still produces a fresh default set, so listeners get a set
		// either way.
		if (cancelHidden)
		{
			// create and return blank backupset
			backupSet = createBackupSet(existingBackupSets);
			try
			{
				backupSet.setEncryptionSetting(backupSet.getDefaultEncryptionSetting());
			}
			catch (Throwable t)
			{
				ActionHandler.showWarning(this, t.getMessage());
			}
			backupSetEvent.fireBackupSetCreated(backupSet);
		}
		super.onCancel();
	}

	@Override
	protected void closeDialog()
	{
		// The VMware source panel's host is closed before the dialog goes away.
		if (jBackupSourcePanel instanceof JVMwareBuSrcPanel)
		{
			((JVMwareBuSrcPanel)jBackupSourcePanel).closeHost();
		}
		super.closeDialog();
	}

	/**
	 * Appends " (n)" from 2 upward until the name is free. For example, with "Backup" and "Backup
	 * (2)" taken, the result is "Backup (3)"; a name not in the list is returned unchanged.
	 */
	public static String uniqueBackupSetName(final ArrayList existingBackupSets, final String name)
	{
		int i = 1;
		String newName = name;
		while (BackupHistory.containsName(existingBackupSets, newName)) // get a non-existing name
		{
			newName = name + " (" + ++i + ")";
		}
		return newName;
	}

	/**
	 * Returns null when no job context exists. Otherwise it returns a FILE-type set whose id is
	 * the current time in milliseconds and whose name does not clash with existing sets, with
	 * default settings applied.
	 */
	protected static BackupSetInfo createBackupSet(final ArrayList existingBackupSets)
	{
		JobContext jobContext = ProductContext.getJobContext();
		if (jobContext == null)
		{
			return null;
		}
		BackupSetInfo bSet = jobContext.newBackupSet("FILE");
		bSet.setId(Long.toString(System.currentTimeMillis()));
		final String name = JNewBackupSetWizardDialog.uniqueBackupSetName(existingBackupSets, bSet.getName());
		bSet.setName(name);
		BackupHistory.applyDefaultSettings(bSet);
		return bSet;
	}

	/**
	 * Shows the first enabled page in step order. If none is enabled, Previous and Next are
	 * hidden.
	 */
	protected void showFirstPage()
	{
		if (ProductContext.isObm() && settingPageEnabled)
		{
			showSettingPage();
		}
		else if (sourcePageEnabled)
		{
			showSourcePage();
		}
		else if (schedulePageEnabled)
		{
			showSchedulePage();
		}
		else if (encryptionPageEnabled)
		{
			showEncryptionPage();
		}
		else
		{
			jPreviousButton.setVisible(false);
			jNextButton.setVisible(false);
		}
	}

	/**
	 * Pushes the current page's edits into the backup set. Exceptions propagate, so goNext and
	 * onOk can show them and stay on the page. A step whose panel was never created is skipped.
	 */
	protected void showCurrentStep()
	{
		switch (currentStep)
		{
			case 1 :
				validateBackupSetName();
				break;
			case 2 :
				refreshSourcePanel();
				break;
			case 3 :
				refreshSchedulePanel();
				break;
			case 4 :
				applyEncryption();
				break;
		}
	}

	private boolean isObm()
	{
		return ProductContext.isObm();
	}

	private boolean isSourcePagePermitted()
	{
		if (ProductContext.isObm())
		{
			return ComponentAccessHelper.canRead("OBM-NBSW-10001");
		}
		else
		{
			return ComponentAccessHelper.canRead("ACB-NBSW-10001");
		}
	}

	private boolean isSchedulePagePermitted()
	{
		if (ProductContext.isObm())
		{
			return ComponentAccessHelper.canRead("OBM-NBSW-10002");
		}
		else
		{
			return ComponentAccessHelper.canRead("ACB-NBSW-10002");
		}
	}

	private boolean isEncryptionPagePermitted()
	{
		if (ProductContext.isObm())
		{
			return ComponentAccessHelper.canRead("OBM-NBSW-10003");
		}
		else
		{
			return ComponentAccessHelper.canRead("ACB-NBSW-10003");
		}
	}

	/**
	 * Synchronized, and navigation is disabled on entry; the show*Page method that runs, or the
	 * error path, turns it back on.
	 */
	protected synchronized void goNext()
	{
		setNavigationEnabled(false);

		String prevComputerName = "";
		String prevInstance = "";
		String prevHostPort = "";
		String prevUserName = "";
		String prevPassword = "";
		String prevLotusDominoHomePath = "";
		String prevOraHomePath = "";
		String prevVMwareHostAddress = "";

		// Connection fields are captured before step 1 is applied, so the code can tell whether
		// the settings page changed them.
		if (backupSet != null && currentStep == 1)
		{
			prevComputerName = backupSet.getComputerName();
			prevInstance = backupSet.getInstance();
			prevHostPort = backupSet.getHostPort();
			prevUserName = backupSet.getUserName();
			prevPassword = backupSet.getPassword();
			prevLotusDominoHomePath = backupSet.getLotusDominoHomePath();
			prevOraHomePath = backupSet.getOraHomePath();
			prevVMwareHostAddress = backupSet.getVMwareHostAddress();
		}

		// Validate and apply the current page before leaving it.
		try
		{
			showCurrentStep();
		}
		catch (Exception ex)
		{
			ActionHandler.showInfo(this, ex.getMessage());
			setNavigationEnabled(true);
			return;
		}

		switch (currentStep)
		{
			case 1 :
				// A new or changed set type means the cached source panel and OBM schedule panel
				// no longer fit, so both are dropped and rebuilt on display.
				if (backupSet != null && (backupSetType == null || "".equals(backupSetType) || !backupSetType.equals(backupSet.getType())))
				{
					if (jBackupSourcePanel != null)
					{
						jBackupSourceBorderPanel.remove(jBackupSourcePanel);
					}
					jOBMBackupSchedulePanel = null;
					jBackupSourcePanel = null;
					backupSetType = backupSet.getType();
				}

				// For each set type, only the fields that define its source are compared. For
				// example, a MySQL set rebuilds its source panel if the computer name, instance,
				// host port, user name or the Lotus Domino home path field changed.
				if (jBackupSourcePanel != null)
				{
					boolean b_needUpdate = false;

					if (("Lotus Domino".equals(backupSetType) || "Lotus Notes".equals(backupSetType)) && !prevComputerName.equals(backupSet.getComputerName()))
					{
						b_needUpdate = true;
					}
					if ("Microsoft SQL Server".equals(backupSetType)
						&& (!prevOraHomePath.equals(backupSet.getOraHomePath()) || !prevInstance.equals(backupSet.getInstance()) || !prevHostPort.equals(backupSet.getHostPort())))
					{
						b_needUpdate = true;
					}
					if ("MySQL".equals(backupSetType)
						&& (!prevComputerName.equals(backupSet.getComputerName()) || !prevInstance.equals(backupSet.getInstance()) || !prevHostPort.equals(backupSet.getHostPort())
							|| !prevUserName.equals(backupSet.getUserName()) || !prevLotusDominoHomePath.equals(backupSet.getLotusDominoHomePath())))
					{
						b_needUpdate = true;
					}
					if ("Oracle Database Server".equals(backupSetType)
						&& (!prevInstance.equals(backupSet.getInstance()) || !prevHostPort.equals(backupSet.getHostPort()) || !prevUserName.equals(backupSet.getUserName())
							|| !prevPassword.equals(backupSet.getPassword()) || !prevLotusDominoHomePath.equals(backupSet.getLotusDominoHomePath())))
					{
						b_needUpdate = true;
					}
					if ("VMware Virtualization".equals(backupSetType)
						&& (!prevInstance.equals(backupSet.getInstance()) || !prevHostPort.equals(backupSet.getHostPort()) || !prevUserName.equals(backupSet.getUserName()) || !prevLotusDominoHomePath
							.equals(backupSet.getLotusDominoHomePath()) || !prevVMwareHostAddress.equals(backupSet.getVMwareHostAddress())))
					{
						b_needUpdate = true;
					}

					// A rebuild also clears the sources already chosen, since they belonged to the
					// old connection.
					if (b_needUpdate)
					{
						if (jBackupSourcePanel instanceof JVMwareBuSrcPanel)
						{
							((JVMwareBuSrcPanel)jBackupSourcePanel).closeHost();
						}
						jBackupSourceBorderPanel.remove(jBackupSourcePanel);
						jBackupSourcePanel = null;
						backupSet.clearBackupSources();
					}
				}
				// System State sets, or a disabled source page, fall through into case 2 and go
				// straight to the schedule or encryption page.
				if ((backupSet == null || !"System State".equals(backupSet.getType())) && sourcePageEnabled)
				{
					showSourcePage();
					break;
				}
				// Otherwise continue to the schedule page.
			case 2 :
				if (schedulePageEnabled)
				{
					showSchedulePage();
				}
				else if (encryptionPageEnabled)
				{
					showEncryptionPage();
				}
				break;
			case 3 :
				if (encryptionPageEnabled)
				{
					showEncryptionPage();
				}
		}
	}

	/**
	 * Moves to the nearest enabled earlier page, skipping the source page for System State sets.
	 * Unlike goNext, it does not apply or validate the page being left.
	 */
	protected synchronized void goPrevious()
	{
		setNavigationEnabled(false);

		switch (currentStep)
		{
			case 2 : // Source page
				if (settingPageEnabled)
				{
					showSettingPage();
				}
				break;
			case 3 : // Schedule page
				if ((backupSet == null || !"System State".equals(backupSet.getType())) && sourcePageEnabled)
				{
					showSourcePage();
				}
				else if (settingPageEnabled)
				{
					showSettingPage();
				}
				break;
			case 4 : // Encryption page
				if (schedulePageEnabled)
				{
					showSchedulePage();
				}
				else if ((backupSet == null || !"System State".equals(backupSet.getType())) && sourcePageEnabled)
				{
					showSourcePage();
				}
				else if (settingPageEnabled)
				{
					showSettingPage();
				}
		}
	}

	protected void setNavigationEnabled(final boolean enabled)
	{
		jPreviousButton.setEnabled(enabled);
		jNextButton.setEnabled(enabled);
		// A hidden Cancel button is left untouched.
		if (jCancelButton.isVisible())
		{
			jCancelButton.setEnabled(enabled);
		}
	}

	protected void setCancelHidden(final boolean cancelHidden)
	{
		this.cancelHidden = cancelHidden;
		jCancelButton.setVisible(!cancelHidden);
	}

	/**
	 * Each time the dialog is shown, it starts from a new default set. Page panels cached from an
	 * earlier showing are reused.
	 */
	@Override
	public void setVisible(final boolean visible)
	{
		if (visible)
		{
			backupSet = createBackupSet(existingBackupSets);
			backupSet = backupSet.copyTo(new BackupSetInfo(null));
			showFirstPage();
		}
		super.setVisible(visible);
	}

	/**
	 * Does nothing if the settings page was never built. A name already in existingBackupSets
	 * raises a RuntimeException carrying the BSET_NAME_INUSE message.
	 */
	protected void validateBackupSetName()
	{
		if (jBackupSetPanel == null)
		{
			return;
		}
		if (backupSet == null)
		{
			try
			{
				throw new Exception("bSet == null");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		jBackupSetPanel.validateSettings();

		// check for duplicate
		if (BackupHistory.containsName(existingBackupSets, backupSet.getName()))
		{
			try
			{
				throw new Exception(UIResources.resources.getMessage("BSET_NAME_INUSE"));
			}
			catch (Exception e1)
			{
				throw new RuntimeException(e1.getMessage(), e1);
			}
		}
	}

	/**
	 * As the first page, it hides Previous. If no later page is enabled, OK replaces Next.
	 */
	protected void showSettingPage()
	{
		if (jBackupSetPanel == null)
		{
			jBackupSetPanel = new JOBMBackupSetSettingPanel(this);
			jBackupSetPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
			jBackupSetPanel.configure(false, false);
		}

		showPanel(jBackupSetPanel, BorderLayout.NORTH);

		jPreviousButton.setVisible(false);
		final boolean hasNext = sourcePageEnabled || schedulePageEnabled || encryptionPageEnabled;
		jNextButton.setVisible(hasNext);
		jOKButton.setVisible(!hasNext);
		currentStep = 1;
		setNavigationEnabled(true);
	}

	/**
	 * OBM and non-OBM products keep separate schedule panels; only the one for the current product
	 * is applied.
	 */
	protected void refreshSchedulePanel()
	{
		if (ProductContext.isObm())
		{
			refreshObmSchedulePanel();
		}
		else
		{
			refreshAcbSchedulePanel();
		}
	}

	protected void refreshAcbSchedulePanel()
	{
		if (jACBBackupSchedulePanel == null)
		{
			return;
		}

		jACBBackupSchedulePanel.applySettings();
	}

	protected void refreshObmSchedulePanel()
	{
		if (jOBMBackupSchedulePanel == null)
		{
			return;
		}

		jOBMBackupSchedulePanel.applySettings();
	}

	/**
	 * Next appears only when the encryption page is enabled; otherwise this is the last page and
	 * OK is shown.
	 */
	protected void showSchedulePage()
	{
		JPanel jPanel = null;

		logDebug("showBackupSchedulePanel");

		if (ProductContext.isObm())
		{
			jPanel = getObmSchedulePanel();
		}
		else
		{
			jPanel = getAcbSchedulePanel();
		}

		setContentPanel(jPanel);
		jPreviousButton.setVisible(settingPageEnabled || sourcePageEnabled);
		final boolean hasNext = encryptionPageEnabled;
		jNextButton.setVisible(hasNext);
		jOKButton.setVisible(!hasNext);
		currentStep = 3;
		setNavigationEnabled(true);
	}

	/**
	 * Bound to the backup set current when the panel is first created.
	 */
	protected JPanel getAcbSchedulePanel()
	{
		if (jACBBackupSchedulePanel == null)
		{
			jACBBackupSchedulePanel = new JACBScheduleEditor();
			jACBBackupSchedulePanel.setBackupSet(backupSet);
			jACBBackupSchedulePanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		}
		return jACBBackupSchedulePanel;
	}

	protected JPanel getObmSchedulePanel()
	{
		if (jOBMBackupSchedulePanel == null)
		{
			jOBMBackupSchedulePanel = new JOBMScheduleSettingPanel(existingBackupSets);
			jOBMBackupSchedulePanel.setBackupSet(backupSet);
			jOBMBackupSchedulePanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		}
		return jOBMBackupSchedulePanel;
	}

	protected void refreshSourcePanel()
	{
		if (jBackupSourcePanel == null)
		{
			return;
		}

		jBackupSourcePanel.applySettings();
	}

	/**
	 * Prints the set's Windows domain and user name under a fixed heading; backupSet may be null
	 * here.
	 */
	protected void logDebug(final java.lang.String key)
	{
		if (!debugEnabled)
		{
			return;
		}

		String debugText = "[JNewBackupSetWizardDialog][" + key + "]";
		String sampleText = "User Authentication for Windows";
		String domain = backupSet != null ? backupSet.getWindowsDomain() : "";
		String username = backupSet != null ? backupSet.getWindowsUserName() : "";

		System.out.println(debugText + sampleText);
		System.out.println(debugText + " Domain = \"" + domain + "\"");
		System.out.println(debugText + " User Name = \"" + username + "\"");
	}

	/**
	 * beginUpdate and endUpdate bracket the panel swap and button changes.
	 */
	protected void showSourcePage()
	{
		beginUpdate();

		logDebug("showBackupSourcePanel");

		// A VMware panel that is no longer valid is rebuilt, just like a missing one.
		if (jBackupSourcePanel == null
			|| (jBackupSourcePanel instanceof JVMwareBuSrcPanel && !((JVMwareBuSrcPanel)jBackupSourcePanel).isValid()))
		{
			// re-instantiate a new backup source panel with the latest backup set
			jBackupSourcePanel = JBuSrcPanel.create(this, backupSet, existingBackupSets);
			jBackupSourceBorderPanel.removeAll();
			// Non-FILE panels fill the centre, while the FILE panel sits at the top at its
			// preferred height.
			if (backupSet != null && !"FILE".equals(backupSet.getType()))
			{
				jBackupSourceBorderPanel.add(jBackupSourcePanel, BorderLayout.CENTER);
			}
			else
			{
				jBackupSourceBorderPanel.add(jBackupSourcePanel, BorderLayout.NORTH);
			}
		}
		else
		{
			if (backupSet != null)
			{
				ArrayList sourceDataList = backupSet.getBackupSources();
				// A reused panel reloads its defaults when the set has no sources, for example
				// after goNext cleared them.
				if (sourceDataList == null || sourceDataList.size() <= 0)
				{
					jBackupSourcePanel.loadDefaults();
				}
			}
		}

		setContentPanel(jBackupSourceBorderPanel);

		jPreviousButton.setVisible(settingPageEnabled);
		final boolean hasNext = schedulePageEnabled || encryptionPageEnabled;
		jNextButton.setVisible(hasNext);
		jOKButton.setVisible(!hasNext);
		currentStep = 2;
		setNavigationEnabled(true);

		endUpdate();
	}

	/**
	 * A failure to set encryption is shown as a warning but not thrown, so finishing or moving on
	 * still goes ahead.
	 */
	protected void applyEncryption()
	{
		if (jEncryptionPanel == null)
		{
			return;
		}
		EncryptionSetting key = jEncryptionPanel.getEncryptionSetting();
		try
		{
			backupSet.setEncryptionSetting(key);
		}
		catch (Throwable t)
		{
			ActionHandler.showWarning(this, t.getMessage());
		}
	}

	/**
	 * Always the last page, so Next is hidden and OK shown. The editor starts from the set's
	 * encryption setting when it is first created.
	 */
	protected void showEncryptionPage()
	{
		if (jEncryptionPanel == null)
		{
			if (ProductContext.isObm())
			{
				jEncryptionPanel = new JOBMEncryptionEditor();
			}
			else
			{
				jEncryptionPanel = new JOBMEncryptionEditor();
			}
			jEncryptionPanel.setEncryptionSetting(backupSet.getEncryptionSetting());
			jEncryptionPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		}
		showPanel(jEncryptionPanel, BorderLayout.NORTH);

		jPreviousButton.setVisible(settingPageEnabled || sourcePageEnabled || schedulePageEnabled);
		jNextButton.setVisible(false);
		jOKButton.setVisible(true);
		currentStep = 4;
		setNavigationEnabled(true);
	}

	/**
	 * Replaces everything in the main panel with one page. It does nothing when there is no main
	 * panel, and null constraints mean CENTER.
	 */
	protected void showPanel(final JPanel panel, Object constraints)
	{
		JPanel jPanel = getMainPanel();
		if (jPanel == null)
		{
			return;
		}
		if (constraints == null)
		{
			constraints = BorderLayout.CENTER;
		}
		jPanel.removeAll();
		jPanel.add(panel, constraints);
		jPanel.updateUI();
	}

	protected void setContentPanel(final JPanel jPanel)
	{
		showPanel(jPanel, BorderLayout.CENTER);
	}

	@Override
	public BackupSetInfo getBackupSet()
	{
		return backupSet;
	}

	/**
	 * Pages call this to replace the set that later steps and the final result use.
	 */
	@Override
	public void setBackupSet(final BackupSetInfo backupSet)
	{
		this.backupSet = backupSet;
	}

	@Override
	public ArrayList getExistingBackupSets()
	{
		return existingBackupSets;
	}

	@Override
	public void packWindow()
	{
		pack();
	}

	/**
	 * A ClassNotFoundException becomes a NoClassDefFoundError whose cause is the original
	 * exception.
	 */
	static Class loadClass(final String className) throws Throwable
	{
		try
		{
			return Class.forName(className);
		}
		catch (final ClassNotFoundException ex)
		{
			throw new NoClassDefFoundError().initCause(ex);
		}
	}

	/**
	 * Optional owning settings dialog; onOk saves and closes it when it is set.
	 */
	public JOBMSettingDialog jsd = null;
	
}
