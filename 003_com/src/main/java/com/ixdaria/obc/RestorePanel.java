package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import com.ixdaria.afc.ui.JIxdariaLabel;

/**
 * <p>The restore manager dialog, it allows users to select backup sets, then select the
 * files/folders they want to restore.</p>
 * <p>It composed of two cards:
 * <ul><li>backup set selection</li>
 * <li>FileFilterPanel, that shows the files and folders inside the backup set</li></ul></p>
 */
public
class RestorePanel extends BaseDialog
{
	private final static Icon destDirIcon =
		new ImageIcon(RestorePanel.class.getResource("/images/subtitle_destdir.png"));
	private final static Icon backIcon =
		new ImageIcon(RestorePanel.class.getResource("/images/ico-b_leftarrow.png"));
	private final static Icon forwardIcon =
		new ImageIcon(RestorePanel.class.getResource("/images/ico-b_rightarrow.png"));
	private final static Icon playIcon =
		new ImageIcon(RestorePanel.class.getResource("/images/ico-b_play.png"));
	private final static Icon searchIcon =
		new ImageIcon(RestorePanel.class.getResource("/images/ico-b_search.png"));

	/** Message indicating there is no backup set */
	protected String noBackupSetMessage = UIRes.messages.getMessage("NO_EXISTING_BACKUP_SET");

	/** Step 1 = backup set selection, step 2 = restoring manager */
	protected int step = 1;

	/** The restoring panel, maybe FileFilterPanel, or SystemBackupPanel */
	protected FileFilterPanel restorePane = null;

	/** True if it already loaded the backup sets */
	protected boolean backupSetsLoaded = false;

	/** Hides the start button, if set to true */
	protected static boolean restrictedMode = false;

	/**
	 * Read once when the class loads, so every RestorePanel shares the same restricted flag for as
	 * long as the program runs.
	 */
	static
	{
		restrictedMode = FeatureFlags.isRestricted();
	}

	/*---- Backup set selection card components ----*/
	JPanel topPanel = new JPanel();
	BorderLayout topLayout = new BorderLayout(0, 4);
	JIxdariaLabel selectLabel = new JIxdariaLabel(UIRes.messages.getMessage("PLEASE_SELECT_BACKUP_SET"));
	StyledScrollPane listScrollPane = new StyledScrollPane();
	StyledList backupSetList = new StyledList();
	DefaultComboBoxModel backupSetListModel = new DefaultComboBoxModel();

	/*---- Restore manager components ----*/
	JPanel centerPanel2 = new JPanel();
	BorderLayout centerLayout2 = new BorderLayout();
	JPanel bottomPanel = new JPanel();
	BorderLayout bottomLayout = new BorderLayout(0, 4);
	SideLineBorder panelBorder2 = new SideLineBorder();
	IconTextButton destinationGroup =
		new IconTextButton(UIRes.messages.getMessage("RESTORE_FILES_TO"), destDirIcon);
	BorderLayout destinationLayout = new BorderLayout();
	JPanel locationPanel = new JPanel();
	ThemedRadioButton originalLocationRadio =
		new ThemedRadioButton(UIRes.messages.getMessage("ORIGINAL_LOCATION"));
	JPanel alternatePanel = new JPanel();
	BorderLayout alternateLayout = new BorderLayout(8, 0);
	ThemedRadioButton alternateLocationRadio =
		new ThemedRadioButton(UIRes.messages.getMessage("ALTERNATE_LOCATION") + " :");

	JPanel destinationPanel = new JPanel();

	BorderLayout destinationPanelLayout = new BorderLayout();
	DirectoryChooserPanel destinationChooser =
		new DirectoryChooserPanel(UIRes.messages.getMessage("SELECT_RESTORE_DESTINATION"));
	StyledComboBox destinationCombo = new StyledComboBox(SystemBackupPanel.getItems());
	JPanel optionsPanel = new JPanel();
	FlowLayout optionsLayout = new FlowLayout(FlowLayout.RIGHT, 0, 0);
	LnfCheckBox permissionsCheck = new LnfCheckBox(UIRes.messages.getMessage("RESTORE_FILE_PERMISSIONS"));
	LnfCheckBox deleteExtraCheck = new LnfCheckBox(UIRes.messages.getMessage("DELETE_EXTRA_FILES"));
	ButtonGroup radioGroup = new ButtonGroup();

	/*---- Buttons */
	protected IconButton3 searchButton =
		new ActionButton4(this, UIRes.messages.getMessage("SEARCH"), searchIcon);
	protected IconButton3 previousButton =
		new IconClickAdapter(this, backIcon, UIRes.messages.getMessage("PREVIOUS"));
	protected IconButton3 nextButton =
		new ItemButton(this, UIRes.messages.getMessage("NEXT"), forwardIcon);
	protected IconButton3 startButton =
		new IconActionButton2(this, UIRes.messages.getMessage("START_RESTORE"), playIcon);

	BorderLayout locationLayout = new BorderLayout();
	JIxdariaLabel originalLocationLabel = new JIxdariaLabel(UIRes.messages.getMessage("ORIGINAL_LOCATION"));

	/**
	 * Create a default RestorePanel.
	 */
	public
	RestorePanel()
	{
		init();
	}

	/**
	 * Create a RestorePanel with a parent frame
	 *
	 * @param parent Parent frame
	 */
	public
	RestorePanel(Frame parent)
	{
		super(parent);
		init();
	}

	/**
	 * initializes the components
	 */
	private
	void init()
	{
		// Any exception from the three setup steps is only printed, and the dialog is still built
		// with whatever was set up before the failure.
		try
		{
			jbInit();
			initControls();
			addListeners();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * Initialize and add the components to the GUI.
	 */
	private
	void jbInit()
	{
		setResizable(true);

		// sets the texts and titles.
		setTitle(UIRes.messages.getMessage("RESTORE"));

		// layouts
		topPanel.setLayout(topLayout);
		topPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		topPanel.setOpaque(false);

		backupSetList.setModel(backupSetListModel);
		backupSetList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		centerPanel2.setLayout(centerLayout2);
		bottomPanel.setLayout(bottomLayout);
		optionsPanel.setLayout(optionsLayout);
		destinationGroup.setLayout(destinationLayout);

		centerPanel2.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		centerPanel2.setOpaque(false);

		bottomPanel.setBorder(panelBorder2);
		bottomPanel.setOpaque(false);

		locationPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
		locationPanel.setOpaque(false);
		locationPanel.setLayout(locationLayout);

		optionsPanel.setOpaque(false);
		alternatePanel.setLayout(alternateLayout);
		alternatePanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
		alternatePanel.setOpaque(false);
		destinationPanel.setLayout(destinationPanelLayout);

		destinationPanel.setOpaque(false);
		originalLocationRadio.setSelected(true);
		// Original location starts selected, so the alternate destination controls start disabled
		// to match.
		setDestinationEnabled(false);

		// sets the options layout gaps.
		optionsLayout.setHgap(16);

		// adds the components
		topPanel.add(listScrollPane, BorderLayout.CENTER);
		listScrollPane.getViewport().add(backupSetList);
		topPanel.add(selectLabel, BorderLayout.NORTH);

		centerPanel2.add(bottomPanel, BorderLayout.SOUTH);
		bottomPanel.add(destinationGroup, BorderLayout.CENTER);
		bottomPanel.add(optionsPanel, BorderLayout.SOUTH);

		optionsPanel.add(deleteExtraCheck);
		optionsPanel.add(permissionsCheck);

		alternatePanel.add(destinationPanel, BorderLayout.CENTER);
		destinationPanel.add(destinationChooser, BorderLayout.CENTER);
		destinationPanel.add(destinationCombo, BorderLayout.SOUTH);
		alternatePanel.add(alternateLocationRadio, BorderLayout.WEST);

		locationPanel.add(originalLocationLabel, BorderLayout.NORTH);
		// The group makes the two radios exclusive, so deselecting the alternate radio means
		// original location is chosen.
		radioGroup.add(originalLocationRadio);
		radioGroup.add(alternateLocationRadio);
		locationPanel.add(alternatePanel, BorderLayout.SOUTH);
		locationPanel.add(originalLocationRadio, BorderLayout.CENTER);

		destinationGroup.add(locationPanel, BorderLayout.NORTH);
	}

	/**
	 * Initialize the controls
	 */
	private
	void initControls()
	{
		dialogSize = new Dimension(700, 500);

		// sets the destination directory
		String homePath = System.getProperty("user.home");

		// The home directory becomes the default destination only when it exists; otherwise the
		// chooser keeps its own initial path.
		if (new File(homePath).exists())
		{
			destinationChooser.setPath(homePath);
		}

		// adds the search button to the south panel
		getSouthPanel().add(searchButton, BorderLayout.WEST);

		// adds the back/forward, play, cancel button to the button panel.
		JPanel buttonPanel = getButtonPanel();
		// Clears the buttons the base dialog placed, then adds them back in wizard order:
		// previous, next, start, cancel.
		buttonPanel.removeAll();
		buttonPanel.add(previousButton);
		buttonPanel.add(nextButton);
		buttonPanel.add(startButton);
		buttonPanel.add(cancelButton);



		BackupContext context = ServerMode.getContext();

		// Permission restore is never offered when running as an applet.
		if (context != null && context.isApplet())
		{
			permissionsCheck.setEnabled(false);
		}
	}

	/**
	 * Add the listeners
	 */
	private
	void addListeners()
	{
		// Registered after jbInit, so selecting the original radio there does not fire these
		// handlers during setup.
		alternateLocationRadio.addItemListener(new ItemChangeListener7(this));
		destinationChooser.addPathListener(new DocumentChangeListener9(this));
	}

	private final
	void setDestinationEnabled(boolean enable)
	{
		destinationChooser.setEnabled(enable);
		destinationCombo.setEnabled(enable);
	}

	// DocumentListener
	private final
	void onDestinationChanged(DocumentEvent _event)
	{
		updateNextButton();
	}

	// ItemChangeListener
	private final
	void onLocationToggled(ItemEvent _event)
	{
		if (_event == null)
		{
			return;
		}

		boolean isAlternateRestore = false;

		// The listener sits on the alternate radio, so SELECTED means alternate location and
		// DESELECTED means original location.
		if (_event.getStateChange() == ItemEvent.SELECTED)
		{
			isAlternateRestore = true;
		}

		setDestinationEnabled(isAlternateRestore);
		updateNextButton();
		// The restore pane's filter is active only for restores to the original location.
		setPaneEnabled(!isAlternateRestore);
	}

	/**
	 * Enables or disables the restoring pane.
	 *
	 * @param enabled True to enable the pane, false otherwise
	 */
	protected
	void setPaneEnabled(boolean enabled)
	{
		if (restorePane != null)
		{
			restorePane.setFilterEnabled(enabled);
		}
	}

	/**
	 * Reset this dialog back to the first step, re-show all backup set of the current user.
	 */
	protected
	void reload()
	{
		// setStep(2) shows the backup set selection card, which itself sets step to 1.
		setStep(2);
	}

	/**
	 * Disables the buttons and shows the restore panel if the given step is 1.
	 *
	 * @param newStep The new step.
	 */
	protected synchronized
	void changeStep(int newStep)
	{
		// prevents the buttons from being activated, while changing step.
		setButtonsEnabled(false);

		// shows the restore panel
		if (newStep == 1)
		{
			// showRestorePanel sets step to 2 and enables the buttons again.
			showRestorePanel();
		}
	}

	/**
	 * Disables the buttons and shows the backup set selection if the given step is 2.
	 *
	 * @param newStep The new step.
	 */
	protected synchronized
	void setStep(int newStep)
	{
		// prevents the buttons from being activated, while changing step.
		setButtonsEnabled(false);

		// shows the backup set selection
		if (newStep == 2)
		{
			showBackupSetSelection();
		}
	}

	/**
	 * Opens a dialog on the current file selection of the restoring pane.
	 */
	protected
	void showFileInfo()
	{
		// Nothing is shown when there is no restore pane or it has no file tree.
		CopyConfig fileTree = null;

		if (restorePane != null)
		{
			fileTree = restorePane.getFileTree();
		}

		if (fileTree == null)
		{
			return;
		}

		new SearchDialog(this, fileTree, "").setVisible(true);
		// Repaints the pane once the search dialog call returns.
		restorePane.repaint();
	}

	/**
	 * Gets the backup sets for the current user.
	 *
	 * @return The backup sets for the current user
	 */
	protected final
	ArrayList fetchBackupSets()
	{
		return BackupSetUtils.getBackupSets();
	}

	/**
	 * Shows the backup sets of the backup set list component.
	 */
	protected
	void populateBackupSets()
	{
		// sets the models of the backup set on the GUI
		if (backupSetsLoaded)
		{
			// The list is built only once per dialog, and later reloads keep the first result.
			return;
		}

		backupSetListModel.removeAllElements();

		ArrayList backupSets = fetchBackupSets();

		if (backupSets != null && backupSets.size() > 0)
		{
			for (Object obj : backupSets)
			{
				// Entries that are not BackupSet objects are skipped.
				if (!(obj instanceof BackupSet))
				{
					continue;
				}

				BackupSet set = (BackupSet)obj;
				backupSetListModel.addElement(new LabeledValue(set, set.getName()));
			}
		}

		// No existing backup set message.
		if (backupSetListModel.getSize() <= 0)
		{
			// This placeholder has a null value, which showBackupSetSelection and
			// getSelectedBackupSet treat as "no backup set".
			backupSetListModel.addElement(new LabeledValue(null, noBackupSetMessage));
		}

		backupSetsLoaded = true;
	}

	/**
	 * get destination path from chooser or combo box
	 */
	protected final
	String getDestination()
	{
		String path = "";

		// The combo replaces the chooser for system backup types, so its visibility decides which
		// control holds the destination. If the combo item is not a NamedValue, the result is "".
		if (destinationCombo.isVisible())
		{
			Object item = destinationCombo.getSelectedItem();
			if ((item != null) && (item instanceof NamedValue))
			{
				path = ((NamedValue)item).getName();
			}
		}
		else
		{
			// The path is trimmed, so a path of only spaces counts as empty.
			path = destinationChooser.getPath().trim();
		}

		return path;
	}

	/**
	 * Starts the restore manager.
	 */
	protected
	void startRestore()
	{
		// performs some checking, validates the user's input before starting the restore.
		CopyConfig selectedTree = null;
		BackupSetDescriptorEntry backupSetDesc = null;
		// This stays "" unless the alternate location is chosen, and it is passed on as is.
		String destinationPath = "";

		if (restorePane != null)
		{
			selectedTree = restorePane.getFileTree();
			backupSetDesc = restorePane.getDetailsSelection();
		}

		if (selectedTree == null)
		{
			return;
		}

		// MAPI mail cannot be restored from an applet, and this is checked before the selection.
		if ("Microsoft Exchange Mail (MAPI)".equals(selectedTree.getType()))
		{
			BackupContext context = ServerMode.getContext();

			if (context != null && context.isApplet())
			{
				ActionHandler4.showInfoDialog(this,
					UIRes.messages.getMessage("APPLET_CANNOT_RESTORE_MSEX_MAPIMAIL"));
				return;
			}
		}

		// Checks if there is any selected path.
		if (selectedTree.getSelectedPaths().isEmpty())
		{
			ActionHandler4.showInfoDialog(this, UIRes.messages.getMessage("NO_FILES_SELECTED_RESTORE"));
			return;
		}
		else if (alternateLocationRadio.isSelected()) // Option: alternate restore
		{
			// Checks the destination.
			destinationPath = getDestination();

			if ("".equals(destinationPath))
			{
				ActionHandler4.showInfoDialog(this, UIRes.messages.getMessage("DESTINATION_DIRECTORY_CANNOT_BE_EMPTY"));
				return;
			}
		}
		else if ("Microsoft Exchange Server".equals(selectedTree.getType())) // Exchange 2010
		{
			// Only reached for original location restores. Restoring an Exchange 2010 database in
			// place needs confirmation, and any result other than 0 cancels.
			if (ExchangeBackupJob.isExchange2010(selectedTree.getLabel()))
			{
				final int result = ConfirmDialog.showDialog(this, DialogResources.getConfirmTitle(),
					UIRes.messages.getMessage("CONFIRM_OVERWRITE_EXCHANGE_DB_QUESTION"));

				if (result != 0)
				{
					return;
				}
			}
		}

		// sets the attribute restore flag.
		selectedTree.setEnabled(permissionsCheck.isSelected());

		RestoreStatusPanel.launch(this, selectedTree, destinationPath,
								 deleteExtraCheck.isSelected(), backupSetDesc);
	}

	/**
	 * Show UI components other than backup set selection List
	 *
	 * @param panel      the panel contains UI components to be shown
	 * @param constraint constraint to be used for showing the panel
	 */
	protected final
	void showCard(JPanel panel, Object constraint)
	{
		// adds the component to the layout, then update the UI.
		JPanel centerPanel = getCenterPanel();

		if (centerPanel == null)
		{
			return;
		}

		// A null constraint falls back to CENTER.
		if (constraint == null)
		{
			constraint = BorderLayout.CENTER;
		}

		// The center panel holds only one card, so the previous card is removed first.
		centerPanel.removeAll();
		centerPanel.add(panel, constraint);
		centerPanel.updateUI();
	}

	/**
	 * Shows content of a card, currently the card can be list of backup set or the panel with drive
	 * list
	 */
	protected final
	void showContent(JPanel panel)
	{
		showCard(panel, BorderLayout.CENTER);
	}

	/**
	 * Shows the backup sets panel of the current user in the center panel.
	 */
	protected
	void showBackupSetSelection()
	{
		// populates the backup set list.
		populateBackupSets();

		// shows the backup set list panel.
		showContent(topPanel);

		// No need for search button now.
		searchButton.setVisible(false);
		previousButton.setVisible(false);
		nextButton.setVisible(true);

		// No need for start button now.
		setStartVisible(false);

		step = 1;

		// enables the buttons.
		setButtonsEnabled(true);

		// disables the next button if there is no backup set.
		boolean disableListSelection = true;

		// Next stays enabled only if the first entry holds a real backup set rather than the
		// null-valued placeholder.
		if ((backupSetListModel != null) && (backupSetListModel.getSize() >= 1))
		{
			Object ele = backupSetListModel.getElementAt(0);
			if (ele instanceof LabeledValue && ((LabeledValue)ele).getValue() != null)
			{
				disableListSelection = false;
			}
		}

		// This must come after setButtonsEnabled(true), which enabled Next again. In the other
		// order, Next would stay enabled with no backup set.
		if (disableListSelection)
		{
			nextButton.setEnabled(false);
		}
		else
		{
			// Always select the first item
			backupSetList.setSelectedIndex(0);
		}
	}

	/**
	 * Returns the currently selected backup set.
	 *
	 * @return The BackupSet object
	 */
	protected
	BackupSet getSelectedBackupSet()
	{
		Object selected = backupSetList.getSelectedValue();

		// Returns null when nothing is selected or the placeholder entry is selected.
		if (!(selected instanceof LabeledValue))
		{
			return null;
		}

		Object value = ((LabeledValue)selected).getValue();

		if (!(value instanceof BackupSet))
		{
			return null;
		}

		return (BackupSet)value;
	}

	protected final
	void updateOptionVisibility(String type, String dbVersion)
	{
		// ORIGINAL_ONLY shows a plain label instead of the radios. ALTERNATE_ONLY forces the
		// alternate radio. BOTH lets the user choose.
		final int ORIGINAL_ONLY = 0, ALTERNATE_ONLY = 1, BOTH = 2;

		int updateMode = BOTH;
		boolean isCombo = false;

		// Exchange 2010 must be tested here, before the general Exchange Server branch below,
		// which would make it alternate only. Types not listed keep BOTH.
		if ("FILE".equals(type) ||
			("Microsoft Exchange Server".equals(type) && ExchangeBackupJob.isExchange2010(dbVersion))
		   )
		{
			updateMode = BOTH;
		}
		else if ("Microsoft Exchange Mail".equals(type) ||
					"Microsoft Exchange Mail (MAPI)".equals(type))
		{
			updateMode = ORIGINAL_ONLY;
		}
		else if ("Microsoft Windows System Backup".equals(type) ||
					("System State".equals(type) && SystemEnvironment.IS_WINDOWS_2008))
		{
			// Windows 2008 System State matches here before the plain System State branch. It uses
			// the drive combo instead of the directory chooser.
			updateMode  = ALTERNATE_ONLY;
			isCombo = true;
		}
		else if ("Lotus Domino".equals(type) ||
					"Lotus Notes".equals(type) ||
					"Microsoft Exchange Server".equals(type) ||
					"Microsoft SQL Server".equals(type) ||
					"MySQL".equals(type) ||
					"Oracle Database Server".equals(type) ||
					"System State".equals(type) ||
					"ShadowProtect Bare Metal".equals(type)
				)
		{
			updateMode = ALTERNATE_ONLY;
		}

		originalLocationLabel.setVisible(updateMode == ORIGINAL_ONLY);
		originalLocationRadio.setVisible(updateMode == BOTH);
		alternatePanel.setVisible(updateMode != ORIGINAL_ONLY);

		if (updateMode == ORIGINAL_ONLY)
		{
			// Selecting the original radio deselects the alternate one, which fires
			// onLocationToggled to disable the destination and enable the pane filter.
			originalLocationRadio.setSelected(true);
			return;
		}

		if (updateMode == ALTERNATE_ONLY)
		{
			// If the radio was not already selected, this fires onLocationToggled, which enables
			// the destination and disables the pane filter.
			alternateLocationRadio.setSelected(true);
		}
		alternateLocationRadio.setVisible(updateMode != ALTERNATE_ONLY);

		destinationChooser.setVisible(!isCombo);
		// The combo is filled only when it is empty.
		if (isCombo && (destinationCombo.getItemCount() == 0))
		{
			destinationCombo.setModel(new DefaultComboBoxModel(SystemBackupPanel.getItems()));
		}
		destinationCombo.setVisible(isCombo);
	}

	/**
	 * Shows the panel that is used for showing the content of a backup set.
	 */
	protected
	void showRestorePanel()
	{
		// Gets the selected backup set.
		BackupSet backupSet = getSelectedBackupSet();
		// With no selected backup set, the panel treats it as a FILE set with an empty database
		// version.
		String backupSetType = (backupSet != null) ? backupSet.getType()
																: "FILE";
		String dbVersion = (backupSet != null) ? backupSet.getDbVersion() : "";

		// clears the centre panel
		centerPanel2.removeAll();

		if (restorePane != null)
		{
			CopyConfig selections = restorePane.getFileTree();

			// The current pane is kept only if its file tree belongs to the selected backup set,
			// so returning to the same set keeps its selections.
			if (selections == null || backupSet == null ||
				!selections.getOwnerId().equals(backupSet.getId()))
			{
				restorePane = null;
			}
		}

		if (restorePane == null)
		{
			if ("Microsoft Exchange Mail (MAPI)".equals(backupSetType))
			{
				restorePane = new MessageListPanel();
			}
			else if ("ShadowProtect Bare Metal".equals(backupSetType))
			{
				restorePane = new BareMetalPanel();
			}
			else if ("Microsoft Windows System Backup".equals(backupSetType))
			{
				restorePane = new SystemBackupPanel();
			}
			else if ("Microsoft Exchange Server".equals(backupSetType) &&
						ExchangeBackupJob.isExchange2010(dbVersion))
			{
				restorePane = new ShowFilesPanel();
			}
			else
			{
				restorePane = new FileFilterPanel();
			}

			restorePane.setItemFilter(backupSet);
			// A new pane needs this because no toggle event fires when the radio state is
			// unchanged.
			restorePane.setFilterEnabled(!alternateLocationRadio.isSelected());
		}

		centerPanel2.add(restorePane, BorderLayout.CENTER);
		centerPanel2.add(bottomPanel, BorderLayout.SOUTH);

		// This runs after restorePane is set, so any radio change it causes reaches the new pane
		// through setPaneEnabled.
		updateOptionVisibility(backupSetType, dbVersion);

		// The extra-file and permission options show only for FILE sets, and never on NetWare.
		optionsPanel.setVisible(
			SystemEnvironment.IS_NETWARE
				? false
				: "FILE".equals(backupSetType));

		// shows the restore manager, and updates the screen
		showContent(centerPanel2);

		// Only show search button if not for a message list
		if (!"Microsoft Exchange Mail (MAPI)".equals(backupSetType))
		{
			// For MAPI the button stays hidden, as the selection step left it.
			searchButton.setVisible(true);
		}

		previousButton.setVisible(true);
		nextButton.setVisible(false);

		// shows the start button if not in restricted mode
		setStartVisible(true);

		step = 2;

		// activates the buttons.
		setButtonsEnabled(true);
	}

	/**
	 * Sets the current user enability of all the button.
	 *
	 * @param enabled True to enable the buttons, false to disable them
	 */
	protected final
	void setButtonsEnabled(boolean enabled)
	{
		searchButton.setEnabled(enabled);
		previousButton.setEnabled(enabled);
		nextButton.setEnabled(enabled);
		startButton.setEnabled(enabled);
		// Cancel is disabled too while the step changes.
		cancelButton.setEnabled(enabled);
	}

	/**
	 * set start button visibility according to restrict mode.
	 *
	 * @param visible if the start button should be visible
	 */
	protected final
	void setStartVisible(boolean visible)
	{
		// In restricted mode the start button never shows.
		startButton.setVisible(!restrictedMode && visible);
	}

	/**
	 * Shows/hides this dialog.
	 *
	 * @param show True for shows, false for hides
	 *
	 * @override java.awt.Window#setVisible(boolean show) in class java.awt.Window public void
	 *           setVisible(boolean b)
	 */
	public final
	void setVisible(boolean show)
	{
		if (show)
		{
			// Every show resets the dialog to the backup set selection; hiding changes nothing.
			reload();
		}

		super.setVisible(show);
	}

	private
	void updateNextButton()
	{
		boolean enable = true;

		// Next is disabled while the alternate location is chosen with an empty destination.
		if (alternateLocationRadio.isSelected() && "".equals(getDestination()))
		{
			enable = false;
		}

		nextButton.setEnabled(enable);
	}

	// called by the location item listener
	static final
	void dispatchLocationToggled(RestorePanel panel, ItemEvent event)
	{
		// These static entry points let the listener classes reach the private handlers.
		panel.onLocationToggled(event);
	}

	// called by the destination document listener
	static final
	void dispatchDestinationChanged(RestorePanel panel, DocumentEvent event)
	{
		panel.onDestinationChanged(event);
	}
}
