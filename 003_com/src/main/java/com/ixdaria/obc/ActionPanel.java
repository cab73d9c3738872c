/*
 * Settings dialog in which the user picks a backup set from a combo box and edits it through a
 * sidebar of twelve clickable tabs, each showing its own settings panel in the centre area. At
 * construction the sets are read through BackupSetUtils and cloned into backupSets. Every panel
 * then reads and writes those clones, looked up by currentSetName. Before any switch of set or
 * tab, saveCurrentPanel flushes the shown panel's edits into its clone, and doOK writes the whole
 * clone list back with BackupSetUtils.setBackupSets. Tab visibility is recomputed for each
 * selected set from FeatureFlags and the set's type.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JPanel;

public class ActionPanel extends OkCancelDialog
{

	private static final Icon generalIcon = IconLoader.getImageIcon("ctrl30_general.png");

	private static final Icon sourceIcon = IconLoader.getImageIcon("ctrl30_source.png");

	private static final Icon scheduleIcon = IconLoader.getImageIcon("ctrl30_schedule.png");

	private static final Icon encryptionIcon = IconLoader.getImageIcon("ctrl30_encryption.png");

	private static final Icon cdpIcon = IconLoader.getImageIcon("ctrl30_cdp.png");

	private static final Icon deltaIcon = IconLoader.getImageIcon("ctrl30_delta.png");

	private static final Icon retentionIcon = IconLoader.getImageIcon("ctrl30_retention.png");

	private static final Icon filterIcon = IconLoader.getImageIcon("ctrl30_filter.png");

	private static final Icon cmdToolIcon = IconLoader.getImageIcon("ctrl30_cmdTool.png");

	private static final Icon extraBackupIcon = IconLoader.getImageIcon("ctrl30_extraBkup.png");

	private static final Icon localCopyIcon = IconLoader.getImageIcon("ctrl30_localCopy.png");

	private static final Icon optionsIcon = IconLoader.getImageIcon("ctrl30_options.png");

	/**
	 * Id of the placeholder entry shown in the combo box when no backup set exists; addBackupSet
	 * recognises the placeholder by comparing an entry's getName() with this value.
	 */
	protected String noBackupSetId = "-1";

	protected String noBackupSetText = UIRes.res.getMessage("NO_EXISTING_BACKUP_SET");

	protected Color headerColor = ColorUtil.toColor("D3E3F0");

	protected Color selectedColor = ColorUtil.toColor("B2D4EC");

	protected Color backgroundColor = ColorUtil.toColor("DFE8EF");

	protected Color lightColor      = ColorUtil.toColor("F6F9FB");

	protected Color borderColor2 = ColorUtil.toColor("B1B1B1");

	protected Color whiteColor = Color.white;

	/**
	 * Combo entries built by loadBackupSets: one per backup set, or the single placeholder when
	 * there are none.
	 */
	protected NamedValue[] backupSetItems;

	protected String currentSetName = "";

	/**
	 * Holder currently placed in the centre of westPanel by showPanel, or null before any panel
	 * has been shown; its first component is the settings panel that saveCurrentPanel and
	 * selectBackupSet act on.
	 */
	protected HeaderBarPanel currentPanel = null;

	/**
	 * Cleared while loadBackupSets or selectBackupSet rebuilds the combo box or the shown panel,
	 * and set back to true when they finish.
	 */
	protected boolean updatingFlag = true;

	/**
	 * Null only while loadBackupSets rebuilds it; addBackupSet, deleteBackupSet and doOK check for
	 * null before using it.
	 */
	protected ArrayList backupSets = null;  // the cloned list of BackupSet

	FileEventListener2 sourceListener = new EventForwarder(this);
	BorderLayout westLayout = new BorderLayout();
	JPanel westPanel = new JPanel();
	BorderLayout westPanelLayout = new BorderLayout();
	JPanel leftPanel = new SidebarPanel(this);
	JPanel topLeftPanel = new HeaderPanel(this);
	BaseLabel generalTab = new ClickableEntry(this, UIRes.res.getMessage("GENERAL"), generalIcon);
	BaseLabel sourceTab = new SourceTab(this, UIRes.res.getMessage("BACKUP_SOURCE"), sourceIcon);
	BaseLabel scheduleTab = new ActionLabel(this, UIRes.res.getMessage("BACKUP_SCHEDULE"), scheduleIcon);
	BaseLabel encryptionTab = new MenuLabelItem(this, UIRes.res.getMessage("ENCRYPTION"), encryptionIcon);
	BaseLabel infileDeltaTab = new InfileDeltaTab(this, UIRes.res.getMessage("INFILE_DELTA"), deltaIcon);
	BaseLabel retentionTab = new NavigationButton(this, UIRes.res.getMessage("RETENTION_POLICY"), retentionIcon);
	BaseLabel filterTab = new ClickAction(this, UIRes.res.getMessage("BACKUP_FILTER"), filterIcon);
	BaseLabel cmdToolTab = new MouseActionLabel(this, UIRes.res.getMessage("CMD_TOOL"), cmdToolIcon);
	BaseLabel extraBackupTab = new MouseActionLabel2(this, UIRes.res.getMessage("EXTRA_BACKUP"), extraBackupIcon);
	BaseLabel localCopyTab = new MouseActionButton2(this, UIRes.res.getMessage("LOCAL_COPY"), localCopyIcon);
	BaseLabel optionsTab = new IconClickListener(this, UIRes.res.getMessage("OPTIONS"), optionsIcon);
	BaseLabel cdpTab = new MouseForwarder(this, UIRes.res.getMessage("CONTINUOUS_DATA_PROTECTION"), cdpIcon);
	HeaderBarPanel generalPanelHolder = new HeaderBarPanel(false);
	HeaderBarPanel sourcePanelHolder = new HeaderBarPanel(false);
	HeaderBarPanel schedulePanelHolder = new HeaderBarPanel(false);
	HeaderBarPanel encryptionPanelHolder = new HeaderBarPanel(false);
	HeaderBarPanel infileDeltaPanelHolder = new HeaderBarPanel(false);
	HeaderBarPanel retentionPanelHolder = new HeaderBarPanel(false);
	HeaderBarPanel filterPanelHolder = new HeaderBarPanel(false);
	HeaderBarPanel cmdToolPanelHolder = new HeaderBarPanel(false);
	HeaderBarPanel extraBackupPanelHolder = new HeaderBarPanel(false);
	HeaderBarPanel localCopyPanelHolder = new HeaderBarPanel(false);
	HeaderBarPanel optionsPanelHolder = new HeaderBarPanel(false);
	HeaderBarPanel cdpPanelHolder = new HeaderBarPanel(false);
	/**
	 * Each settings panel below stays null until its tab is first shown, then is created once and
	 * kept inside its holder; only sourcePanel is rebuilt on every showing.
	 */
	DatabaseSettingsPanel generalPanel = null;
	BackupSourcePanel sourcePanel = null;
	ScheduleOwner schedulePanel = null;
	BackupSetSummaryPanel2 encryptionPanel = null;
	CdpSettingsPanel cdpPanel = null;
	DeltaSettingsPanel infileDeltaPanel = null;
	RetentionPolicyPanel retentionPanel = null;
	ContentPanel filterPanel = null;
	CmdToolPanel cmdToolPanel = null;
	BackupStatusPanel extraBackupPanel = null;
	CopyToLocalPanel localCopyPanel = null;
	FileBackupOptionsPanel optionsPanel = null;
	BorderLayout mainLayout = new BorderLayout();
	JPanel northPanel = new JPanel();
	JPanel topPanel = new JPanel();
	BorderLayout topLayout = new BorderLayout();
	GridBagLayout comboLayout = new GridBagLayout();
	FlatButton addButton = new OkActionListener2(this);
	IconButton deleteButton = new ActionListenerAdapter(this);
	StyledComboBox backupSetCombo = new StyledComboBox();
	JPanel generalGroupPanel = new JPanel();
	BorderLayout generalGroupLayout = new BorderLayout();
	JPanel encryptionGroupPanel = new JPanel();
	BorderLayout encryptionGroupLayout = new BorderLayout();
	JPanel filterGroupPanel = new JPanel();
	BorderLayout filterGroupLayout = new BorderLayout();
	JPanel extraGroupPanel = new JPanel();
	BorderLayout extraGroupLayout = new BorderLayout();
	JPanel groupPanel = new JPanel();
	BorderLayout groupLayout = new BorderLayout();
	BorderLayout topPanelLayout = new BorderLayout();

	/**
	 * Both constructors end in init, which builds the layout, loads the sets and selects the first
	 * one.
	 */
	public ActionPanel()
	{
		init();
	}

	public ActionPanel(Frame parent)
	{
		super(parent);
		init();
	}

	//initialize
	private final void init()
	{
		// The steps share one try and run in order, so a failure in any step prints the trace and
		// skips the steps after it. addListeners runs before loadBackupSets, so the selection
		// listener is already attached while the model is replaced.
		try
		{
			jbInit();
			initLabels();
			loadColors();
			addListeners();
			loadBackupSets();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// select the first item in the combo box
		if (backupSetCombo.getItemCount() > 0)
		{
			// loadBackupSets leaves the combo box with no selection, so selecting index 0 here
			// causes its first selection change to reach the ItemSelectionListener; with no sets
			// this picks the placeholder entry.
			backupSetCombo.setSelectedIndex(0);
		}
	}

	//initialize GUI
	private final void jbInit()
	{
		// set background colors, opaque
		westPanel.setOpaque(false);
		leftPanel.setBackground(Color.pink);
		leftPanel.setOpaque(false);
		// set layout managers
		leftPanel.setLayout(mainLayout);
		setTitle(UIRes.res.getMessage("BACKUP_SETTING"));
		// set borders
		topLeftPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 10));
		topLeftPanel.setOpaque(false);
		topLeftPanel.setLayout(comboLayout);
		northPanel.setLayout(topLayout);
		topPanel.setLayout(topPanelLayout);
		topPanel.setOpaque(false);
		northPanel.setOpaque(false);
		generalGroupPanel.setLayout(generalGroupLayout);
		generalGroupPanel.setOpaque(false);
		encryptionGroupPanel.setLayout(encryptionGroupLayout);
		filterGroupPanel.setLayout(filterGroupLayout);
		extraGroupPanel.setLayout(extraGroupLayout);
		extraGroupPanel.setOpaque(false);
		encryptionGroupPanel.setOpaque(false);
		filterGroupPanel.setOpaque(false);
		groupPanel.setOpaque(false);
		groupPanel.setLayout(groupLayout);

		// westPanel holds the sidebar on its WEST side; showPanel later puts the chosen settings
		// holder in its CENTER.
		westPanel.setLayout(westPanelLayout);
		// add container panels into the dialog
		westPanel.add(leftPanel, BorderLayout.WEST);

		northPanel.add(topPanel, BorderLayout.NORTH);

		// add components into the dialog
		leftPanel.add(topLeftPanel, BorderLayout.NORTH);
		leftPanel.add(northPanel, BorderLayout.CENTER);
		leftPanel.setBorder(BorderFactory.createEmptyBorder(1,0,1,0));
		// add components into container panels
		topLeftPanel.add(backupSetCombo, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		topLeftPanel.add(deleteButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 2, 0, 0), 0, 0));
		topLeftPanel.add(addButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 2, 0, 0), 0, 0));

		// Each group stacks three tab labels using NORTH, CENTER and SOUTH. In the filter group,
		// retention sits on top, then filter, then command tool.
		generalGroupPanel.add(generalTab, BorderLayout.NORTH);
		generalGroupPanel.add(sourceTab, BorderLayout.CENTER);
		generalGroupPanel.add(scheduleTab, BorderLayout.SOUTH);

		encryptionGroupPanel.add(encryptionTab, BorderLayout.NORTH);
		encryptionGroupPanel.add(cdpTab, BorderLayout.CENTER);
		encryptionGroupPanel.add(infileDeltaTab, BorderLayout.SOUTH);

		filterGroupPanel.add(filterTab, BorderLayout.CENTER);
		filterGroupPanel.add(retentionTab, BorderLayout.NORTH);
		filterGroupPanel.add(cmdToolTab, BorderLayout.SOUTH);

		extraGroupPanel.add(extraBackupTab, BorderLayout.NORTH);
		extraGroupPanel.add(localCopyTab, BorderLayout.CENTER);
		extraGroupPanel.add(optionsTab, BorderLayout.SOUTH);

		// The nesting yields the sidebar order general, source, schedule, encryption, CDP, in-file
		// delta, retention, filter, command tool, extra backup, local copy, options. groupPanel,
		// holding the general, encryption and filter groups, sits above the extra group.
		topPanel.add(extraGroupPanel, BorderLayout.CENTER);
		topPanel.add(groupPanel, BorderLayout.NORTH);

		groupPanel.add(generalGroupPanel, BorderLayout.NORTH);
		groupPanel.add(filterGroupPanel, BorderLayout.SOUTH);
		groupPanel.add(encryptionGroupPanel, BorderLayout.CENTER);
	}

	//initialize labels
	private final void initLabels()
	{
		dialogSize = new Dimension(700, 500);
		// Each holder title uses the same message key as its sidebar label, so the panel header
		// matches the tab that opened it.
		generalPanelHolder.setTitle(UIRes.res.getMessage("GENERAL"));
		sourcePanelHolder.setTitle(UIRes.res.getMessage("BACKUP_SOURCE"));
		schedulePanelHolder.setTitle(UIRes.res.getMessage("BACKUP_SCHEDULE"));
		encryptionPanelHolder.setTitle(UIRes.res.getMessage("ENCRYPTION"));
		infileDeltaPanelHolder.setTitle(UIRes.res.getMessage("INFILE_DELTA"));
		retentionPanelHolder.setTitle(UIRes.res.getMessage("RETENTION_POLICY"));
		filterPanelHolder.setTitle(UIRes.res.getMessage("BACKUP_FILTER"));
		cmdToolPanelHolder.setTitle(UIRes.res.getMessage("CMD_TOOL"));
		extraBackupPanelHolder.setTitle(UIRes.res.getMessage("EXTRA_BACKUP"));
		localCopyPanelHolder.setTitle(UIRes.res.getMessage("LOCAL_COPY"));
		optionsPanelHolder.setTitle(UIRes.res.getMessage("OPTIONS"));
		cdpPanelHolder.setTitle(UIRes.res.getMessage("CONTINUOUS_DATA_PROTECTION"));
		// set visibility of menu items
		Vector types = FeatureFlags.getAvailableTypes();
		// The delete button is hidden only when FeatureFlags returns a non-null but empty list of
		// types; a null list keeps it visible.
		deleteButton.setVisible((types == null) || (types.size() > 0));
		addButton.setVisible(!FeatureFlags.isBackupSetButtonHidden());
		// westPanel, holding the sidebar and the current settings holder, becomes the dialog's
		// content area.
		this.setCenterPanel(westPanel);
	}

	//load colors
	private final void loadColors()
	{
		// Without a theme, the colours set in the field declarations stay in use; headerColor and
		// whiteColor are not replaced by the theme.
		Theme theme = ThemeLoader.getLookAndFeel();
		if (theme != null)
		{
			selectedColor = theme.getMenuBorder();
			backgroundColor = theme.getMenuUpperGradient();
			lightColor      = theme.getMenuLowerGradient();
			borderColor2 = theme.getHeaderBorder();
		}
	}

	//add listeners
	private final void addListeners()
	{
		// Combo selection changes go to an ItemSelectionListener built with this dialog.
		backupSetCombo.addItemListener(new ItemSelectionListener(this));
	}
	//select a backup set given the name
	protected final synchronized void selectBackupSet(String name)
	{
		// Switches the dialog to the named set. It first flushes the shown panel's edits into the
		// previous set, then records the new name and recomputes tab visibility. Finally it either
		// reloads the shown panel for the new set or falls back to the general panel. The method
		// is synchronized on the dialog, so two calls cannot interleave. updatingFlag stays false
		// for the whole switch, including the error path that resets the combo box, and is
		// restored in both cases.
		this.updatingFlag = false;

		try
		{
			// save data from the current panel if necessary
			saveCurrentPanel();
			// record the backup set name
			this.currentSetName = name;
			// find the actual BackupSet object
			BackupSet backupSet = BackupSetUtils.findBackupSet(backupSets, name);
			// A name that matches no clone, such as the placeholder, is treated as type "FILE", so
			// tabs are shown as for a file set.
			String type = ((backupSet == null) ? "FILE" : backupSet.getType());
			// set visibility of menu items
			sourceTab.setVisible(!FeatureFlags.isSourceHidden() && !"System State".equals(type));
			scheduleTab.setVisible(!FeatureFlags.isScheduleHidden());
			encryptionTab.setVisible(!FeatureFlags.isEncryptionHidden());
			cdpTab.setVisible(!FeatureFlags.isCdpHidden() && "FILE".equals(type));
			infileDeltaTab.setVisible(!FeatureFlags.isInfileDeltaHidden());
			retentionTab.setVisible(!FeatureFlags.isRetentionHidden());
			filterTab.setVisible(!FeatureFlags.isFilterHidden() && ("FILE".equals(type) || "Lotus Domino".equals(type) || "Lotus Notes".equals(type)));
			cmdToolTab.setVisible(!FeatureFlags.isCmdToolHidden());
			extraBackupTab.setVisible(!FeatureFlags.isExtraBackupHidden() && !"System State".equals(type));
			localCopyTab.setVisible(!FeatureFlags.isLocalCopyHidden());
			optionsTab.setVisible(!FeatureFlags.isOptionsHidden());

			// refresh the content of a tab panel if it is being shown
			Component panel = (this.currentPanel == null ? null : this.currentPanel.getFirstComponent());
			// With no matching set there is nothing to load, so the general panel is shown
			// instead.
			if (backupSet == null)
			{
				panel = null;
			}
			else if (panel instanceof DatabaseSettingsPanel)
			{
				((DatabaseSettingsPanel) panel).loadBackupSet(backupSet);
			}
			else if (panel instanceof BackupSourcePanel)
			{
				// The source panel is rebuilt rather than reloaded, because showSourcePanel
				// creates a new panel for each set and places it by type.
				if (sourceTab.isVisible())
				{
					showSourcePanel();
				}
				else
				{
					panel = null;
				}
			}
			else if (panel instanceof ScheduleOwner)
			{
				if (scheduleTab.isVisible())
				{
					((ScheduleOwner) panel).loadBackupSet(backupSet);
				}
				else
				{
					panel = null;
				}
			}
			else if (panel instanceof BackupSetSummaryPanel2)
			{
				if (encryptionTab.isVisible())
				{
					((BackupSetSummaryPanel2) panel).loadBackupSet(backupSet);
				}
				else
				{
					panel = null;
				}
			}
			else if (panel instanceof CdpSettingsPanel)
			{
				if (cdpTab.isVisible())
				{
					((CdpSettingsPanel) panel).loadBackupSet(backupSet);
				}
				else
				{
					panel = null;
				}
			}
			else if (panel instanceof DeltaSettingsPanel)
			{
				if (infileDeltaTab.isVisible())
				{
					((DeltaSettingsPanel) panel).loadBackupSet(backupSet);
				}
				else
				{
					panel = null;
				}
			}
			else if (panel instanceof RetentionPolicyPanel)
			{
				if (retentionTab.isVisible())
				{
					((RetentionPolicyPanel) panel).loadBackupSet(backupSet);
				}
				else
				{
					panel = null;
				}
			}
			else if (panel instanceof ContentPanel)
			{
				if (filterTab.isVisible())
				{
					((ContentPanel) panel).loadBackupSet(backupSet);
				}
				else
				{
					panel = null;
				}
			}
			else if (panel instanceof CmdToolPanel)
			{
				if (cmdToolTab.isVisible())
				{
					((CmdToolPanel) panel).loadBackupSet(backupSet);
				}
				else
				{
					panel = null;
				}
			}
			else if (panel instanceof BackupStatusPanel)
			{
				if (extraBackupTab.isVisible())
				{
					((BackupStatusPanel) panel).loadBackupSet(backupSet);
				}
				else
				{
					panel = null;
				}
			}
			else if (panel instanceof CopyToLocalPanel)
			{
				if (localCopyTab.isVisible())
				{
					((CopyToLocalPanel) panel).loadBackupSet(backupSet);
				}
				else
				{
					panel = null;
				}
			}
			else if (panel instanceof FileBackupOptionsPanel)
			{
				if (optionsTab.isVisible())
				{
					((FileBackupOptionsPanel) panel).loadBackupSet(backupSet);
				}
				else
				{
					panel = null;
				}
			}
			else
			{
				// Any other content, including no current panel at all on the first selection,
				// also ends on the general panel.
				panel = null;
			}
			// show the general panel if no panel is being shown
			if (panel == null)
			{
				// The argument false skips a second save, since saveCurrentPanel already ran at
				// the start of this method.
				showGeneralPanel(false);
			}
		}
		catch (Exception e)
		{
			// If saveCurrentPanel threw, currentSetName still holds the previous name, so the
			// combo box moves back to that set before the message is shown. A failure after the
			// name was recorded selects the new name instead.
			backupSetCombo.setSelectedIndex(NamedValue.indexOfName(getComboItems(), currentSetName));
			ActionHandler4.showInfoDialog(this, e.getMessage());
		}

		this.updatingFlag = true;
	}

	//the entries currently held by the combo box model
	private NamedValue[] getComboItems()
	{
		// Copies the model's entries into an array for NamedValue.indexOfName; an entry that is
		// not a NamedValue makes the cast throw ClassCastException.
		ComboBoxModel model = backupSetCombo.getModel();
		NamedValue[] items = new NamedValue[model.getSize()];
		for (int i = 0; i < items.length; i++)
		{
			items[i] = (NamedValue) model.getElementAt(i);
		}
		return items;
	}

	//show a wizard dialog to create a new backup set
	protected final void showBackupSetDialog()
	{
		// The wizard receives the live clone list and reports through sourceListener, an
		// EventForwarder bound to this dialog.
		BackupSetWizard wizard = new BackupSetWizard(this, backupSets);
		wizard.addListener(this.sourceListener);
		wizard.setVisible(true);
	}

	//add a new backup set
	private final void addBackupSet(final BackupSet bSet)
	{
		// Appends a new set to the clones and to the combo box, then selects it. Nothing happens
		// for a null set, a null clone list, or a combo model that is not a DefaultComboBoxModel.
		if (bSet == null) return;

		ComboBoxModel comboModel = backupSetCombo.getModel();
		if (backupSets == null || !(comboModel instanceof DefaultComboBoxModel)) return;

		backupSets.add(bSet);
		NamedValue item = new NamedValue(bSet.getId(), bSet.getName());

		// check if combo box is shown as no backup set available
		if (((DefaultComboBoxModel) comboModel).getSize() == 1)
		{
			Object obj = ((DefaultComboBoxModel) comboModel).getElementAt(0);
			if (obj instanceof NamedValue && ((NamedValue) obj).getName().equals(this.noBackupSetId))
			{
				((DefaultComboBoxModel) comboModel).removeAllElements();
			}
		}

		// add into combo box list
		((DefaultComboBoxModel) comboModel).addElement(item);
		((DefaultComboBoxModel) comboModel).setSelectedItem(item);
		// deleteBackupSet and loadBackupSets disable the add button when no set remains; adding a
		// set turns it on again.
		addButton.setEnabled(true);
	}

	//delete the selected backup set
	protected final void deleteBackupSet()
	{
		// Removes the selected set from both the clones and the combo box, after the user
		// confirms. The stored list changes only when doOK later writes the clones back.
		ComboBoxModel comboModel = backupSetCombo.getModel();
		if (backupSets == null || !(comboModel instanceof DefaultComboBoxModel)) return;

		Object obj = ((DefaultComboBoxModel) comboModel).getSelectedItem();
		if (!(obj instanceof NamedValue)) return;

		// give user a final chance for deleting the selected backup set
		if (ConfirmDialog.showDialog(this, UIRes.res.getMessage("CONFIRM_BSET_DEL_TITLE"), UIRes.res.getMessage("CONFIRM_BSET_DEL_MSG", obj.toString()))
				== 0)
		{
			// The id is read with getName() and matched by BackupSetUtils.indexOfBackupSet. An
			// index of -1 leaves the clone list as it is, but the combo entry is still removed.
			String setId = ((NamedValue) obj).getName();
			int index = BackupSetUtils.indexOfBackupSet(backupSets, setId);
			if (index != -1) backupSets.remove(index);
			((DefaultComboBoxModel) comboModel).removeElement(obj);

			// An emptied combo box gets the placeholder back, so it never shows an empty list.
			if (((DefaultComboBoxModel) comboModel).getSize() <= 0)
			{
				((DefaultComboBoxModel) comboModel).addElement(new NamedValue(this.noBackupSetId, this.noBackupSetText));
			}

			if (backupSets.isEmpty())
			{
				addButton.setEnabled(false);
			}
		}
	}

	//load backup sets for display
	protected final void loadBackupSets()
	{
		// Rebuilds the clone list and the combo model from BackupSetUtils.getBackupSets, cloning
		// each BackupSet so that edits stay out of the originals until doOK. Example: three sets
		// give three entries and three clones, while a null or empty result gives one placeholder
		// entry and disables the add button.
		this.updatingFlag = false;

		// create a new list for keeping the cloned backup sets
		this.backupSets = null;
		ArrayList clones = new ArrayList();

		ArrayList items = BackupSetUtils.getBackupSets();
		if (items == null || items.isEmpty())
		{
			this.backupSetItems = new NamedValue[1];
			this.backupSetItems[0] = new NamedValue(this.noBackupSetId, this.noBackupSetText);
			addButton.setEnabled(false);
		}
		else
		{
			this.backupSetItems = new NamedValue[items.size()];
			for (int i = 0; i < items.size(); i++)
			{
				Object obj = items.get(i);
				// Entries that are not BackupSet get no clone and leave their slot in
				// backupSetItems unfilled.
				if (!(obj instanceof BackupSet))continue;

				BackupSet bSet = (BackupSet) obj;
				this.backupSetItems[i] = new NamedValue(bSet.getId(), bSet.getName());
				clones.add(bSet.clone());    // clone the original object
			}
		}
		// The new list is assigned only after it has been filled.
		this.backupSets = clones;
		// update the combo box list
		backupSetCombo.setModel(new DefaultComboBoxModel(backupSetItems));
		// The new model starts with no selection; init then selects the first entry.
		backupSetCombo.setSelectedIndex(-1);

		this.updatingFlag = true;
	}

	//save the data of a current panel into internal structure
	protected final void saveCurrentPanel() throws Exception
	{
		// Pushes the shown panel's edits into its clone by calling refreshContent, but only when
		// that panel is a BackupSetPanel; for other panels, or with no panel shown, nothing
		// happens. Exceptions pass to the caller, which shows them.
		Component panel = null;
		if (this.currentPanel == null) return;
		panel = this.currentPanel.getFirstComponent();

		if (panel instanceof BackupSetPanel)
		{
			((BackupSetPanel) panel).refreshContent();
		}
	}

	//switch a tab panel
	protected final void switchTab(final BaseLabel label)
	{
		// Clears the selected state of all twelve tabs before marking the given one, so only one
		// tab shows as selected when label is one of them.
		generalTab.setSelected(false);
		sourceTab.setSelected(false);
		scheduleTab.setSelected(false);
		encryptionTab.setSelected(false);
		infileDeltaTab.setSelected(false);
		retentionTab.setSelected(false);
		filterTab.setSelected(false);
		cmdToolTab.setSelected(false);
		extraBackupTab.setSelected(false);
		localCopyTab.setSelected(false);
		optionsTab.setSelected(false);
		cdpTab.setSelected(false);

		label.setSelected(true);
	}

	//show the General panel
	protected final void showGeneralPanel(boolean flag)
	{
		// Controls are disabled for the duration and re-enabled in finally, even on failure; any
		// exception is shown in an info dialog. The flag says whether to save the current panel
		// first: selectBackupSet passes false because it has already saved, and
		// refreshGeneralPanel passes true.
		this.disableControls();

		try
		{
			if (flag) saveCurrentPanel();

			// Created once on first use and reused afterwards; later calls only reload it.
			if (generalPanel == null)
			{
				//Create database setting panel
				generalPanel = (DatabaseSettingsPanel) DatabaseSettingsPanel.create();
				generalPanelHolder.getContentPanel().add(generalPanel, BorderLayout.NORTH);
			}

			// Whatever findBackupSet returns for currentSetName, including null for an unknown
			// name, is passed to the panel as is.
			generalPanel.loadBackupSet(BackupSetUtils.findBackupSet(backupSets, currentSetName));

			showPanel(this.generalPanelHolder);

			switchTab(generalTab);
		}
		catch (Exception e)
		{
			ActionHandler4.showInfoDialog(this, e.getMessage());
		}
		finally
		{
			this.enableControls();
		}
	}

	protected final void refreshGeneralPanel()
	{
		// Shows the general panel after saving the shown panel's edits.
		showGeneralPanel(true);
	}

	//show the Source panel
	protected final void showSourcePanel()
	{
		// The source panel is rebuilt on every call: the old one is removed from its holder and a
		// new one is created for the current set, so its layout always matches the set's type.
		this.disableControls();

		try
		{
			saveCurrentPanel();

			if (sourcePanel != null) sourcePanelHolder.getContentPanel().remove(sourcePanel);

			BackupSet bSet = BackupSetUtils.findBackupSet(backupSets, currentSetName);
			sourcePanel = BackupSourcePanel.createSourcePanel(this, bSet);

			// File sets and unknown names keep the panel at its preferred height at the top
			// (NORTH); other types let it fill the holder (CENTER).
			if (bSet == null || "FILE".equals(bSet.getType()))
			{
				sourcePanelHolder.getContentPanel().add(sourcePanel, BorderLayout.NORTH);
			}
			else
			{
				sourcePanelHolder.getContentPanel().add(sourcePanel, BorderLayout.CENTER);
			}

			sourcePanel.setBackupSet(bSet);

			showPanel(this.sourcePanelHolder);
			switchTab(sourceTab);
		}
		catch (Exception e)
		{
			ActionHandler4.showInfoDialog(this, e.getMessage());
		}
		finally
		{
			this.enableControls();
		}
	}

	//show the Schedule panel
	protected final void showSchedulePanel()
	{
		// Same sequence as showGeneralPanel, but it always saves first: save, create once, load
		// the current set, show the holder, then highlight the tab.
		this.disableControls();

		try
		{
			saveCurrentPanel();

			if (schedulePanel == null)
			{
				schedulePanel = (ScheduleOwner) ScheduleOwner.createPanel();
				// The schedule panel fills its holder (CENTER), unlike most panels, which sit at
				// the top.
				schedulePanelHolder.getContentPanel().add(schedulePanel, BorderLayout.CENTER);
			}
			schedulePanel.loadBackupSet(BackupSetUtils.findBackupSet(backupSets, currentSetName));

			showPanel(this.schedulePanelHolder);
			switchTab(scheduleTab);
		}
		catch (Exception e)
		{
			ActionHandler4.showInfoDialog(this, e.getMessage());
		}
		finally
		{
			this.enableControls();
		}
	}

	//show the Encryption panel
	protected final void showEncryptionPanel()
	{
		// Encryption settings follow the same save, create-once, load, show and highlight
		// sequence.
		this.disableControls();

		try
		{
			saveCurrentPanel();

			if (encryptionPanel == null)
			{
				encryptionPanel = (BackupSetSummaryPanel2) BackupSetSummaryPanel2.create();
				encryptionPanelHolder.getContentPanel().add(encryptionPanel, BorderLayout.NORTH);
			}
			encryptionPanel.loadBackupSet(BackupSetUtils.findBackupSet(backupSets, currentSetName));

			showPanel(this.encryptionPanelHolder);
			switchTab(encryptionTab);
		}
		catch (Exception e)
		{
			ActionHandler4.showInfoDialog(this, e.getMessage());
		}
		finally
		{
			this.enableControls();
		}
	}

	/**
	 * Shows the in-file delta settings using the same save, create-once, load, show and highlight
	 * sequence as showSchedulePanel.
	 */
	protected final void showInfileDeltaPanel()
	{
		this.disableControls();

		try
		{
			saveCurrentPanel();
			if (infileDeltaPanel == null)
			{
				infileDeltaPanel = (DeltaSettingsPanel) DeltaSettingsPanel.create();
				infileDeltaPanelHolder.getContentPanel().add(infileDeltaPanel, BorderLayout.NORTH);
			}
			infileDeltaPanel.loadBackupSet(BackupSetUtils.findBackupSet(backupSets, currentSetName));
			showPanel(this.infileDeltaPanelHolder);
			switchTab(infileDeltaTab);
		}
		catch (Exception e)
		{
			ActionHandler4.showInfoDialog(this, e.getMessage());
		}
		finally
		{
			this.enableControls();
		}
	}

	/**
	 * Shows the retention policy using the same sequence; like the schedule panel, it fills its
	 * holder (CENTER).
	 */
	protected final void showRetentionPanel()
	{
		this.disableControls();

		try
		{
			saveCurrentPanel();

			if (retentionPanel == null)
			{
				retentionPanel = (RetentionPolicyPanel) RetentionPolicyPanel.create();
				retentionPanelHolder.getContentPanel().add(retentionPanel, BorderLayout.CENTER);
			}
			retentionPanel.loadBackupSet(BackupSetUtils.findBackupSet(backupSets, currentSetName));

			showPanel(this.retentionPanelHolder);
			switchTab(retentionTab);
		}
		catch (Exception e)
		{
			ActionHandler4.showInfoDialog(this, e.getMessage());
		}
		finally
		{
			this.enableControls();
		}
	}

	//show the Filter panel
	protected final void showFilterPanel()
	{
		// Filter settings follow the same sequence, and the panel is placed at the top of its
		// holder.
		this.disableControls();

		try
		{
			saveCurrentPanel();

			if (filterPanel == null)
			{

				filterPanel = (ContentPanel) ContentPanel.create();
				filterPanelHolder.getContentPanel().add(filterPanel, BorderLayout.NORTH);
			}
			filterPanel.loadBackupSet(BackupSetUtils.findBackupSet(backupSets, currentSetName));

			showPanel(this.filterPanelHolder);
			switchTab(filterTab);
		}
		catch (Exception e)
		{
			ActionHandler4.showInfoDialog(this, e.getMessage());
		}
		finally
		{
			this.enableControls();
		}
	}

	//show the Command Tool panel
	protected final void showCmdToolPanel()
	{
		// Command tool settings follow the same sequence; an exception in any step leaves the tab
		// highlight unchanged, because switchTab is the last step.
		this.disableControls();

		try
		{
			saveCurrentPanel();

			if (cmdToolPanel == null)
			{
				cmdToolPanel = (CmdToolPanel) CmdToolPanel.create();
				cmdToolPanelHolder.getContentPanel().add(cmdToolPanel, BorderLayout.NORTH);
			}
			cmdToolPanel.loadBackupSet(BackupSetUtils.findBackupSet(backupSets, currentSetName));

			showPanel(this.cmdToolPanelHolder);
			switchTab(cmdToolTab);
		}
		catch (Exception e)
		{
			ActionHandler4.showInfoDialog(this, e.getMessage());
		}
		finally
		{
			this.enableControls();
		}
	}

	//show the Extra backup panel
	protected final void showExtraBackupPanel()
	{
		// Extra backup settings follow the same sequence and are reloaded from the clone on each
		// showing.
		this.disableControls();

		try
		{
			saveCurrentPanel();

			if (extraBackupPanel == null)
			{
				extraBackupPanel = (BackupStatusPanel) BackupStatusPanel.create();
				extraBackupPanelHolder.getContentPanel().add(extraBackupPanel, BorderLayout.NORTH);
			}
			extraBackupPanel.loadBackupSet(BackupSetUtils.findBackupSet(backupSets, currentSetName));

			showPanel(this.extraBackupPanelHolder);
			switchTab(extraBackupTab);
		}
		catch (Exception e)
		{
			ActionHandler4.showInfoDialog(this, e.getMessage());
		}
		finally
		{
			this.enableControls();
		}
	}

	//show the Copy to local panel
	protected final void showLocalCopyPanel()
	{
		// Local copy settings follow the same sequence; the panel is created through createPanel
		// rather than create.
		this.disableControls();

		try
		{
			saveCurrentPanel();
			if (localCopyPanel == null)
			{
				localCopyPanel = (CopyToLocalPanel) CopyToLocalPanel.createPanel();
				localCopyPanelHolder.getContentPanel().add(localCopyPanel, BorderLayout.NORTH);
			}
			localCopyPanel.loadBackupSet(BackupSetUtils.findBackupSet(backupSets, currentSetName));

			showPanel(this.localCopyPanelHolder);
			switchTab(localCopyTab);
		}
		catch (Exception e)
		{
			ActionHandler4.showInfoDialog(this, e.getMessage());
		}
		finally
		{
			this.enableControls();
		}
	}

	//show the Options panel
	protected final void showOptionsPanel()
	{
		// Options follow the same sequence and are also created through createPanel.
		this.disableControls();

		try
		{
			saveCurrentPanel();
			if (optionsPanel == null)
			{
				optionsPanel = (FileBackupOptionsPanel) FileBackupOptionsPanel.createPanel();
				optionsPanelHolder.getContentPanel().add(optionsPanel, BorderLayout.NORTH);
			}
			optionsPanel.loadBackupSet(BackupSetUtils.findBackupSet(backupSets, currentSetName));
			showPanel(this.optionsPanelHolder);
			switchTab(optionsTab);
		}
		catch (Exception e)
		{
			ActionHandler4.showInfoDialog(this, e.getMessage());
		}
		finally
		{
			this.enableControls();
		}
	}

	//show the Cdp panel
	protected final void showCdpPanel()
	{
		// CDP settings follow the same sequence; selectBackupSet shows this tab only for "FILE"
		// sets.
		this.disableControls();

		try
		{
			saveCurrentPanel();

			if (cdpPanel == null)
			{
				cdpPanel = (CdpSettingsPanel) CdpSettingsPanel.create();
				cdpPanelHolder.getContentPanel().add(cdpPanel, BorderLayout.NORTH);
			}
			cdpPanel.loadBackupSet(BackupSetUtils.findBackupSet(backupSets, currentSetName));

			showPanel(this.cdpPanelHolder);
			switchTab(cdpTab);
		}
		catch (Exception e)
		{
			ActionHandler4.showInfoDialog(this, e.getMessage());
		}
		finally
		{
			this.enableControls();
		}
	}

	//show a panel
	protected final void showPanel(final HeaderBarPanel panel)
	{
		// Replaces the holder in westPanel's centre with the given one and records it as
		// currentPanel, which saveCurrentPanel and selectBackupSet read. updateUI makes Swing
		// revalidate and repaint westPanel after the swap.
		if (currentPanel != null) this.westPanel.remove(currentPanel);

		this.westPanel.add(panel, BorderLayout.CENTER);
		this.currentPanel = panel;
		this.westPanel.updateUI();
	}

	/**
	 * Saves the shown panel, writes the clones back with BackupSetUtils.setBackupSets, then calls
	 * OkCancelDialog.doOK. If saving throws, the message is shown and super.doOK is not reached,
	 * so the edits in the clones are kept.
	 */
	protected final void doOK()
	{
		//save data from the current panel if necessary
		disableControls();

		try
		{
			saveCurrentPanel();
			if (backupSets != null) BackupSetUtils.setBackupSets(backupSets);
			super.doOK();
		}
		catch (Exception e)
		{
			ActionHandler4.showInfoDialog(this, e.getMessage());
		}
		finally
		{
			this.enableControls();
		}
	}
	//lets the wizard listener add a backup set
	static final void addBackupSetStatic(final ActionPanel panel, final BackupSet bSet)
	{
		// Gives other classes in the package a way to call the private addBackupSet on a given
		// dialog.
		panel.addBackupSet(bSet);
	}

}
