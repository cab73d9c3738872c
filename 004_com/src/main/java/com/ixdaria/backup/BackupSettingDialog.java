/*
 * Edits backup sets in a dialog. A combo box at the top of the left column picks a set, a stack of
 * twelve icon tabs below it picks a settings page, and that page's ContentPanel fills the center
 * of mainPanel. Sets are loaded as clones into backupSets. Each page's detail panel loads from,
 * and saves into, the set that currentSetName finds there. Every page or set switch first calls
 * commitCurrentPanel, so pending edits reach the working copy before the view changes. Only doOK
 * writes the list back through BackupSetManager.setBackupSets, and tab visibility follows
 * BackupSources flags and the selected set's type.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BaseDialog;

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
import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class BackupSettingDialog
extends BaseDialog {
    /**
     * Shared by every dialog instance and assigned once, in the static block at the end of the
     * class.
     */
    private static final Icon generalIcon;
    private static final Icon sourceIcon;
    private static final Icon scheduleIcon;
    private static final Icon encryptionIcon;
    private static final Icon cdpIcon;
    private static final Icon deltaIcon;
    private static final Icon retentionIcon;
    private static final Icon filterIcon;
    private static final Icon cmdToolIcon;
    private static final Icon extraBkupIcon;
    private static final Icon localCopyIcon;
    private static final Icon optionsIcon;
    // Key and label of the placeholder item shown when no backup set exists
    protected String noSetKey = "-1";
    protected String noSetLabel = UIResources.UI.getString("NO_EXISTING_BACKUP_SET");
    /**
     * Defaults only: applyThemeColors replaces the selection, hover, panel and border colors when
     * ThemeManager supplies a scheme, while headerColor and backgroundColor always keep these
     * values.
     */
    protected Color headerColor = ColorUtil.fromHex("D3E3F0");
    protected Color selectionColor = ColorUtil.fromHex("B2D4EC");
    protected Color hoverColor = ColorUtil.fromHex("DFE8EF");
    protected Color panelColor = ColorUtil.fromHex("F6F9FB");
    protected Color borderColor = ColorUtil.fromHex("B1B1B1");
    protected Color backgroundColor = Color.white;
    /**
     * Items behind the combo model built by loadBackupSets; slot i matches entry i of the list
     * BackupSetManager returned, so a non-BackupSet entry leaves a null slot.
     */
    protected ScheduleTypeItem[] backupSetItems;
    /**
     * Identifier of the set being edited; every show method and the general-page fallback look the
     * set up in backupSets by this value.
     */
    protected String currentSetName = "";
    /**
     * ContentPanel now in the center of mainPanel; commitCurrentPanel saves from its content, so
     * it must still name the old page when a switch begins, which is why swapPanel runs after each
     * commit.
     */
    protected ContentPanel currentPanel = null;
    /**
     * Cleared while selectSourceType or loadBackupSets is rebuilding state and set back to true
     * when they finish.
     */
    protected boolean ready = true;
    /**
     * Working copies edited by this dialog; null until loadBackupSets runs, and while it is null
     * addBackupSet and deleteBackupSet return without change.
     */
    protected ArrayList backupSets = null;
    /**
     * Given to the wizard opened by showSetList as its wizard listener.
     */
    StateListener actionListener = new DialogStateListener(this);
    BorderLayout spareLayout = new BorderLayout();
    JPanel mainPanel = new JPanel();
    BorderLayout mainLayout = new BorderLayout();
    JPanel leftPanel = new LeftPanel(this);
    JPanel topPanel = new TopPanel(this);
    /**
     * Twelve clickable tabs, each built with this dialog, a localized label and its icon;
     * selectTab highlights one at a time and selectSourceType hides some per set.
     */
    AbstractIconTextPanel generalTab = new GeneralTab(this, UIResources.UI.getString("GENERAL"), generalIcon);
    AbstractIconTextPanel sourceTab = new SourceTab(this, UIResources.UI.getString("BACKUP_SOURCE"), sourceIcon);
    AbstractIconTextPanel scheduleTab = new IconLinkLabel(this, UIResources.UI.getString("BACKUP_SCHEDULE"), scheduleIcon);
    AbstractIconTextPanel encryptionTab = new ClickActionListener(this, UIResources.UI.getString("ENCRYPTION"), encryptionIcon);
    AbstractIconTextPanel deltaTab = new DeltaTab(this, UIResources.UI.getString("INFILE_DELTA"), deltaIcon);
    AbstractIconTextPanel retentionTab = new ClickableLabel(this, UIResources.UI.getString("RETENTION_POLICY"), retentionIcon);
    AbstractIconTextPanel filterTab = new FilterTab(this, UIResources.UI.getString("BACKUP_FILTER"), filterIcon);
    AbstractIconTextPanel cmdToolTab = new CmdToolTab(this, UIResources.UI.getString("CMD_TOOL"), cmdToolIcon);
    AbstractIconTextPanel extraBkupTab = new ExtraBackupTab(this, UIResources.UI.getString("EXTRA_BACKUP"), extraBkupIcon);
    AbstractIconTextPanel localCopyTab = new LocalCopyTab(this, UIResources.UI.getString("LOCAL_COPY"), localCopyIcon);
    AbstractIconTextPanel optionsTab = new IconButton2(this, UIResources.UI.getString("OPTIONS"), optionsIcon);
    AbstractIconTextPanel cdpTab = new ClickableMenuItem(this, UIResources.UI.getString("CONTINUOUS_DATA_PROTECTION"), cdpIcon);
    /**
     * Page frames for the center area; each gets a localized title in initPanels and receives its
     * detail panel the first time its show method runs.
     */
    ContentPanel generalPanel = new ContentPanel(false);
    ContentPanel sourcePanel = new ContentPanel(false);
    ContentPanel schedulePanel = new ContentPanel(false);
    ContentPanel encryptionPanel = new ContentPanel(false);
    ContentPanel deltaPanel = new ContentPanel(false);
    ContentPanel retentionPanel = new ContentPanel(false);
    ContentPanel filterPanel = new ContentPanel(false);
    ContentPanel cmdToolPanel = new ContentPanel(false);
    ContentPanel extraBkupPanel = new ContentPanel(false);
    ContentPanel localCopyPanel = new ContentPanel(false);
    ContentPanel optionsPanel = new ContentPanel(false);
    ContentPanel cdpPanel = new ContentPanel(false);
    /**
     * Detail panels start null, are created on the first visit to their page and then reused for
     * later sets; sourceDetailPanel is the exception and is rebuilt on every visit.
     */
    SettingsPanel generalDetailPanel = null;
    BackupSourcePanel sourceDetailPanel = null;
    ScheduleListPanel scheduleDetailPanel = null;
    BorderOwner encryptionDetailPanel = null;
    ItemSelectionPanel cdpDetailPanel = null;
    BackupOptionsPanel deltaDetailPanel = null;
    OwnerPanel retentionDetailPanel = null;
    FilterPanel filterDetailPanel = null;
    MainPanel cmdToolDetailPanel = null;
    BackupStatusPanel extraBkupDetailPanel = null;
    RetentionSettingsPanel localCopyDetailPanel = null;
    OptionsPanel optionsDetailPanel = null;
    BorderLayout leftLayout = new BorderLayout();
    JPanel centerPanel = new JPanel();
    JPanel topCenterPanel = new JPanel();
    BorderLayout centerLayout = new BorderLayout();
    GridBagLayout topGridLayout = new GridBagLayout();
    /**
     * initPanels sets whether these buttons show; remove is disabled while only the placeholder
     * item is listed and enabled again when addBackupSet drops it.
     */
    IconButton removeButton = new ButtonActionHandler(this);
    ActionButton editButton = new EditButton(this);
    /**
     * Chooses the backup set; loadBackupSets replaces its model and addBackupSet and
     * deleteBackupSet then edit that model in place.
     */
    GradientComboBox backupSetCombo = new GradientComboBox();
    JPanel sourceTabPanel = new JPanel();
    BorderLayout sourceTabLayout = new BorderLayout();
    JPanel encryptionTabPanel = new JPanel();
    BorderLayout encryptionTabLayout = new BorderLayout();
    JPanel retentionTabPanel = new JPanel();
    BorderLayout retentionTabLayout = new BorderLayout();
    JPanel extraTabPanel = new JPanel();
    BorderLayout extraTabLayout = new BorderLayout();
    JPanel tabHolderPanel = new JPanel();
    BorderLayout tabHolderLayout = new BorderLayout();
    BorderLayout centerLayoutSpare = new BorderLayout();

    /**
     * Without an owner frame; both constructors run the same init sequence.
     */
    public BackupSettingDialog() {
        this.init();
    }

    public BackupSettingDialog(Frame frame) {
        super(frame);
        this.init();
    }

    /**
     * The order matters: components are laid out, handed to initPanelsDone, recolored, and the
     * item listener is attached before loadBackupSets swaps the model. An exception in any step is
     * printed and skips the steps after it, but construction still completes.
     */
    private final void init() {
        try {
            this.jbInit();
            this.initPanels();
            this.applyThemeColors();
            this.addListeners();
            this.loadBackupSets();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        // loadBackupSets leaves the selection at -1, so selecting index 0 here is the first
        // selection change the item listener sees; with no sets, index 0 is the placeholder.
        if (this.backupSetCombo.getItemCount() > 0) {
            this.backupSetCombo.setSelectedIndex(0);
        }
    }

    /**
     * Builds the component tree. leftPanel sits West in mainPanel with the combo row (topPanel)
     * above centerPanel. topCenterPanel holds tabHolderPanel, which stacks the three tab groups,
     * with extraTabPanel below it.
     */
    private final void jbInit() {
        this.mainPanel.setOpaque(false);
        this.leftPanel.setBackground(Color.pink);
        this.leftPanel.setOpaque(false);
        this.leftPanel.setLayout(this.leftLayout);
        this.setTitle(UIResources.UI.getString("BACKUP_SETTING"));
        this.topPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 10));
        this.topPanel.setOpaque(false);
        this.topPanel.setLayout(this.topGridLayout);
        this.centerPanel.setLayout(this.centerLayout);
        this.topCenterPanel.setLayout(this.centerLayoutSpare);
        this.topCenterPanel.setOpaque(false);
        this.centerPanel.setOpaque(false);
        this.sourceTabPanel.setLayout(this.sourceTabLayout);
        this.sourceTabPanel.setOpaque(false);
        this.encryptionTabPanel.setLayout(this.encryptionTabLayout);
        this.retentionTabPanel.setLayout(this.retentionTabLayout);
        this.extraTabPanel.setLayout(this.extraTabLayout);
        this.extraTabPanel.setOpaque(false);
        this.encryptionTabPanel.setOpaque(false);
        this.retentionTabPanel.setOpaque(false);
        this.tabHolderPanel.setOpaque(false);
        this.tabHolderPanel.setLayout(this.tabHolderLayout);
        this.mainPanel.setLayout(this.mainLayout);
        this.mainPanel.add(this.leftPanel, "West");
        this.centerPanel.add(this.topCenterPanel, "North");
        this.leftPanel.add(this.topPanel, "North");
        this.leftPanel.add(this.centerPanel, "Center");
        this.leftPanel.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));
        // Anchor 10 is GridBagConstraints.CENTER. The combo has weightx 1.0 and fill 2
        // (HORIZONTAL), so it takes all spare width. The edit and remove buttons use fill 0 (NONE)
        // and a 2-pixel left inset.
        this.topPanel.add(this.backupSetCombo, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        this.topPanel.add(this.editButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 2, 0, 0), 0, 0));
        this.topPanel.add(this.removeButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 2, 0, 0), 0, 0));
        // Each three-tab group stacks North, Center, South, giving this top-to-bottom order:
        // general, source, schedule, encryption, cdp, delta, retention, filter, cmdTool,
        // extraBkup, localCopy, options; in the retention group retention is North and filter
        // Center, so retention shows above filter.
        this.sourceTabPanel.add(this.generalTab, "North");
        this.sourceTabPanel.add(this.sourceTab, "Center");
        this.sourceTabPanel.add(this.scheduleTab, "South");
        this.encryptionTabPanel.add(this.encryptionTab, "North");
        this.encryptionTabPanel.add(this.cdpTab, "Center");
        this.encryptionTabPanel.add(this.deltaTab, "South");
        this.retentionTabPanel.add(this.filterTab, "Center");
        this.retentionTabPanel.add(this.retentionTab, "North");
        this.retentionTabPanel.add(this.cmdToolTab, "South");
        this.extraTabPanel.add(this.extraBkupTab, "North");
        this.extraTabPanel.add(this.localCopyTab, "Center");
        this.extraTabPanel.add(this.optionsTab, "South");
        this.topCenterPanel.add(this.extraTabPanel, "Center");
        this.topCenterPanel.add(this.tabHolderPanel, "North");
        this.tabHolderPanel.add(this.sourceTabPanel, "North");
        this.tabHolderPanel.add(this.retentionTabPanel, "South");
        this.tabHolderPanel.add(this.encryptionTabPanel, "Center");
    }

    /**
     * Sets dialogSize to 700x500 and titles every page before initPanelsDone receives mainPanel.
     */
    private final void initPanels() {
        this.dialogSize = new Dimension(700, 500);
        this.generalPanel.setTitle(UIResources.UI.getString("GENERAL"));
        this.sourcePanel.setTitle(UIResources.UI.getString("BACKUP_SOURCE"));
        this.schedulePanel.setTitle(UIResources.UI.getString("BACKUP_SCHEDULE"));
        this.encryptionPanel.setTitle(UIResources.UI.getString("ENCRYPTION"));
        this.deltaPanel.setTitle(UIResources.UI.getString("INFILE_DELTA"));
        this.retentionPanel.setTitle(UIResources.UI.getString("RETENTION_POLICY"));
        this.filterPanel.setTitle(UIResources.UI.getString("BACKUP_FILTER"));
        this.cmdToolPanel.setTitle(UIResources.UI.getString("CMD_TOOL"));
        this.extraBkupPanel.setTitle(UIResources.UI.getString("EXTRA_BACKUP"));
        this.localCopyPanel.setTitle(UIResources.UI.getString("LOCAL_COPY"));
        this.optionsPanel.setTitle(UIResources.UI.getString("OPTIONS"));
        this.cdpPanel.setTitle(UIResources.UI.getString("CONTINUOUS_DATA_PROTECTION"));
        Vector vector = BackupSources.getSources();
        // The edit button shows when getSources returns null or a non-empty vector; only an empty
        // vector hides it.
        this.editButton.setVisible(vector == null || vector.size() > 0);
        // The remove button is hidden whenever BackupSources reports compression enabled.
        this.removeButton.setVisible(!BackupSources.isCompressionEnabled());
        this.initPanelsDone(this.mainPanel);
    }

    /**
     * With no scheme the constructor defaults stay in place.
     */
    private final void applyThemeColors() {
        ColorScheme colorScheme = ThemeManager.getColorScheme();
        if (colorScheme != null) {
            this.selectionColor = colorScheme.getSelectionColor();
            this.hoverColor = colorScheme.getHoverColor();
            this.panelColor = colorScheme.getPanelColor();
            this.borderColor = colorScheme.getBorderColor();
        }
    }

    /**
     * Only the combo gets a listener here; the handler is built with this dialog.
     */
    private final void addListeners() {
        this.backupSetCombo.addItemListener(new ItemStateHandler(this));
    }

    /**
     * Switches the dialog to the set named by string. It commits the open page first, so edits
     * land in the previous set's copy before currentSetName changes. It then sets tab visibility
     * from BackupSources flags and the set's type, and reloads the open page for the new set while
     * that page's tab is still visible; otherwise it falls back to the general page. The method is
     * synchronized, so two switches cannot interleave on the shared fields.
     */
    protected final synchronized void selectSourceType(String string) {
        this.ready = false;
        try {
            this.commitCurrentPanel();
            this.currentSetName = string;
            BackupSet backupSet = BackupSetManager.findBackupSet(this.backupSets, string);
            // An unknown name is treated as type FILE, which passes every type test below, so only
            // the BackupSources flags can hide tabs for it.
            String string2 = backupSet != null ? backupSet.getType() : "FILE";
            // Example: for a "System State" set, source and extraBkup hide, cdp hides because it
            // needs FILE, and filter hides because it needs FILE, Lotus Domino or Lotus Notes.
            this.sourceTab.setVisible(!BackupSources.isBareMetalEnabled() && !"System State".equals(string2));
            this.scheduleTab.setVisible(!BackupSources.isBlockLevelEnabled());
            this.encryptionTab.setVisible(!BackupSources.isGranularEnabled());
            this.cdpTab.setVisible(!BackupSources.isSystemStateEnabled() && "FILE".equals(string2));
            this.deltaTab.setVisible(!BackupSources.isArchiveEnabled());
            this.retentionTab.setVisible(!BackupSources.isDatabaseEnabled());
            this.filterTab.setVisible(!BackupSources.isVirtualEnabled() && ("FILE".equals(string2) || "Lotus Domino".equals(string2) || "Lotus Notes".equals(string2)));
            this.cmdToolTab.setVisible(!BackupSources.isLotusEnabled());
            this.extraBkupTab.setVisible(!BackupSources.isExchangeEnabled() && !"System State".equals(string2));
            this.localCopyTab.setVisible(!BackupSources.isSqlEnabled());
            this.optionsTab.setVisible(!BackupSources.isSharePointEnabled());
            Component object = null;
            if (this.currentPanel != null) {
                object = this.currentPanel.getContentComponent();
            }
            // A missing set always ends on the general page. A visible page's detail panel reloads
            // in place, so the user stays on the same page across sets.
            if (backupSet == null) {
                object = null;
            } else if (object instanceof SettingsPanel) {
                ((SettingsPanel)object).loadSettings(backupSet);
            } else if (object instanceof BackupSourcePanel) {
                // The source page is rebuilt through showSourcePanel instead of reloaded, because
                // its detail panel and its placement depend on the set's type.
                if (this.sourceTab.isVisible()) {
                    this.showSourcePanel();
                } else {
                    object = null;
                }
            } else if (object instanceof ScheduleListPanel) {
                if (this.scheduleTab.isVisible()) {
                    ((ScheduleListPanel)object).loadSettings(backupSet);
                } else {
                    object = null;
                }
            } else if (object instanceof BorderOwner) {
                if (this.encryptionTab.isVisible()) {
                    ((BorderOwner)object).loadSettings(backupSet);
                } else {
                    object = null;
                }
            } else if (object instanceof ItemSelectionPanel) {
                if (this.cdpTab.isVisible()) {
                    ((ItemSelectionPanel)object).loadSettings(backupSet);
                } else {
                    object = null;
                }
            } else if (object instanceof BackupOptionsPanel) {
                if (this.deltaTab.isVisible()) {
                    ((BackupOptionsPanel)object).loadSettings(backupSet);
                } else {
                    object = null;
                }
            } else if (object instanceof OwnerPanel) {
                if (this.retentionTab.isVisible()) {
                    ((OwnerPanel)object).loadSettings(backupSet);
                } else {
                    object = null;
                }
            } else if (object instanceof FilterPanel) {
                if (this.filterTab.isVisible()) {
                    ((FilterPanel)object).loadSettings(backupSet);
                } else {
                    object = null;
                }
            } else if (object instanceof MainPanel) {
                if (this.cmdToolTab.isVisible()) {
                    ((MainPanel)object).loadSettings(backupSet);
                } else {
                    object = null;
                }
            } else if (object instanceof BackupStatusPanel) {
                if (this.extraBkupTab.isVisible()) {
                    ((BackupStatusPanel)object).loadSettings(backupSet);
                } else {
                    object = null;
                }
            } else if (object instanceof RetentionSettingsPanel) {
                if (this.localCopyTab.isVisible()) {
                    ((RetentionSettingsPanel)object).loadSettings(backupSet);
                } else {
                    object = null;
                }
            } else if (object instanceof OptionsPanel) {
                if (this.optionsTab.isVisible()) {
                    ((OptionsPanel)object).loadSettings(backupSet);
                } else {
                    object = null;
                }
            } else {
                object = null;
            }
            // Reached for a missing set, a page whose tab is now hidden, or unrecognized content;
            // false skips a second commit, since the open page was committed above.
            if (object == null) {
                this.showGeneralPanel(false);
            }
        }
        catch (Exception exception) {
            // On failure the combo is pointed back at currentSetName. If the failure came in the
            // first commit, that is still the previous set, so the selection reverts. Entries that
            // are not ScheduleTypeItem become null slots for the index lookup, and the message is
            // then shown.
            ComboBoxModel comboBoxModel = this.backupSetCombo.getModel();
            ScheduleTypeItem[] scheduleTypeItems = new ScheduleTypeItem[comboBoxModel.getSize()];
            for (int i = 0; i < scheduleTypeItems.length; ++i) {
                Object item = comboBoxModel.getElementAt(i);
                scheduleTypeItems[i] = item instanceof ScheduleTypeItem ? (ScheduleTypeItem)item : null;
            }
            this.backupSetCombo.setSelectedIndex(ScheduleTypeItem.indexOf(scheduleTypeItems, this.currentSetName));
            ActionHandler.showInfoDialog(this, exception.getMessage());
        }
        // Reset outside the try and catch, so an exception never leaves ready false.
        this.ready = true;
    }

    /**
     * The wizard receives the same backupSets list this dialog edits, not a copy made here.
     */
    protected final void showSetList() {
        BackupSetWizard backupSetWizard = new BackupSetWizard(this, this.backupSets);
        backupSetWizard.addWizardListener(this.actionListener);
        backupSetWizard.setVisible(true);
    }

    /**
     * Adds a set to the working list and the combo, then selects it, and that selection change
     * reaches the combo's item listeners. A null set, a null list or a model that is not a
     * DefaultComboBoxModel make it return first; the list add comes after these checks, so the
     * list and the combo stay in step.
     */
    private final void addBackupSet(BackupSet backupSet) {
        if (backupSet == null) {
            return;
        }
        ComboBoxModel comboBoxModel = this.backupSetCombo.getModel();
        if (this.backupSets == null) return;
        if (!(comboBoxModel instanceof DefaultComboBoxModel)) return;
        this.backupSets.add(backupSet);
        ScheduleTypeItem scheduleTypeItem = new ScheduleTypeItem(backupSet.getSessionId(), backupSet.getName());
        // Only a one-item model can be the placeholder, since loadBackupSets and deleteBackupSet
        // add it only to an otherwise empty model.
        if (((DefaultComboBoxModel)comboBoxModel).getSize() == 1) {
            // Drop the placeholder item once a real backup set is added
            Object object = ((DefaultComboBoxModel)comboBoxModel).getElementAt(0);
            if (object instanceof ScheduleTypeItem && ((ScheduleTypeItem)object).getKey().equals(this.noSetKey)) {
                ((DefaultComboBoxModel)comboBoxModel).removeAllElements();
                // Remove can be used again once a real set replaces the placeholder.
                this.removeButton.setEnabled(true);
            }
        }
        ((DefaultComboBoxModel)comboBoxModel).addElement(scheduleTypeItem);
        ((DefaultComboBoxModel)comboBoxModel).setSelectedItem(scheduleTypeItem);
    }

    /**
     * Deletes the selected set after the user confirms; a ConfirmDialog result of 0 counts as yes
     * and any other value cancels. The set is found in backupSets by its item key, and the combo
     * entry is removed even when that key is not in the list.
     */
    protected final void deleteBackupSet() {
        DefaultComboBoxModel defaultComboBoxModel;
        ComboBoxModel comboBoxModel = this.backupSetCombo.getModel();
        if (this.backupSets == null) return;
        if (!(comboBoxModel instanceof DefaultComboBoxModel)) return;
        defaultComboBoxModel = (DefaultComboBoxModel)comboBoxModel;
        Object object = defaultComboBoxModel.getSelectedItem();
        if (!(object instanceof ScheduleTypeItem)) {
            return;
        }
        if (ConfirmDialog.showConfirmDialog(this, UIResources.UI.getString("CONFIRM_BSET_DEL_TITLE"), UIResources.UI.getFormattedString("CONFIRM_BSET_DEL_MSG", object.toString())) != 0) {
            return;
        }
        String string = ((ScheduleTypeItem)object).getKey();
        int n = BackupSetManager.indexOfBackupSet(this.backupSets, string);
        if (n != -1) {
            this.backupSets.remove(n);
        }
        defaultComboBoxModel.removeElement(object);
        // When the last set goes, the placeholder is put back so the combo never ends up empty.
        if (defaultComboBoxModel.getSize() <= 0) {
            defaultComboBoxModel.addElement(new ScheduleTypeItem(this.noSetKey, this.noSetLabel));
        }
    }

    /**
     * Rebuilds the working list from BackupSetManager with a clone of each set, so edits stay
     * local until doOK hands the list back. A null or empty result yields only the placeholder and
     * disables remove.
     */
    protected final void loadBackupSets() {
        this.ready = false;
        this.backupSets = new ArrayList();
        ArrayList arrayList = BackupSetManager.getBackupSets();
        if (arrayList != null && !arrayList.isEmpty()) {
            this.backupSetItems = new ScheduleTypeItem[arrayList.size()];
            for (int i = 0; i < arrayList.size(); ++i) {
                Object object = arrayList.get(i);
                // Skipped entries keep their index: a source list of [setA, other, setB] gives
                // items [A, null, B] but backupSets [A copy, B copy].
                if (!(object instanceof BackupSet)) continue;
                BackupSet backupSet = (BackupSet)object;
                this.backupSetItems[i] = new ScheduleTypeItem(backupSet.getSessionId(), backupSet.getName());
                this.backupSets.add(backupSet.clone());
            }
        } else {
            this.backupSetItems = new ScheduleTypeItem[1];
            this.backupSetItems[0] = new ScheduleTypeItem(this.noSetKey, this.noSetLabel);
            this.removeButton.setEnabled(false);
        }
        // A DefaultComboBoxModel built from a non-empty array selects its first item, so index -1
        // clears that; no set is picked until init or a later selection picks one.
        this.backupSetCombo.setModel(new DefaultComboBoxModel<ScheduleTypeItem>(this.backupSetItems));
        this.backupSetCombo.setSelectedIndex(-1);
        this.ready = true;
    }

    /**
     * Saves edits only when the open page's content is a BaseOptionsPanel; with no open page, or
     * other content, nothing is saved.
     */
    protected final void commitCurrentPanel() {
        Object object = null;
        if (this.currentPanel == null) {
            return;
        }
        object = this.currentPanel.getContentComponent();
        if (!(object instanceof BaseOptionsPanel)) {
            return;
        }
        ((BaseOptionsPanel)object).saveSettings();
    }

    /**
     * Clears the highlight on all twelve tabs, then highlights the given one, so exactly one is
     * highlighted after each call.
     */
    protected final void selectTab(AbstractIconTextPanel borderedPanel2) {
        this.generalTab.setHighlighted(false);
        this.sourceTab.setHighlighted(false);
        this.scheduleTab.setHighlighted(false);
        this.encryptionTab.setHighlighted(false);
        this.deltaTab.setHighlighted(false);
        this.retentionTab.setHighlighted(false);
        this.filterTab.setHighlighted(false);
        this.cmdToolTab.setHighlighted(false);
        this.extraBkupTab.setHighlighted(false);
        this.localCopyTab.setHighlighted(false);
        this.optionsTab.setHighlighted(false);
        this.cdpTab.setHighlighted(false);
        borderedPanel2.setHighlighted(true);
    }

    /**
     * bl decides whether to commit first: reloadGeneralPanel passes true, while selectSourceType
     * passes false because it has already committed. The detail panel is created once and reloaded
     * for currentSetName on every visit.
     */
    protected final void showGeneralPanel(boolean bl) {
        this.showWaitCursor();
        try {
            if (bl) {
                this.commitCurrentPanel();
            }
            if (this.generalDetailPanel == null) {
                this.generalDetailPanel = (SettingsPanel)SettingsPanel.getInstance();
                this.generalPanel.getContentHolder().add(this.generalDetailPanel, "North");
            }
            this.generalDetailPanel.loadSettings(BackupSetManager.findBackupSet(this.backupSets, this.currentSetName));
            this.swapPanel(this.generalPanel);
            this.selectTab(this.generalTab);
        }
        catch (Exception exception) {
            // Errors go to an info dialog, and the finally block restores the cursor in every
            // case, as in the other page methods.
            ActionHandler.showInfoDialog(this, exception.getMessage());
        }
        finally {
            this.hideWaitCursor();
        }
    }

    /**
     * Used when the open page must be committed before the general page shows.
     */
    protected final void reloadGeneralPanel() {
        this.showGeneralPanel(true);
    }

    /**
     * The source detail panel is rebuilt on every visit by createSourcePanel for the current set.
     * The previous one is removed first, so the holder never keeps two.
     */
    protected final void showSourcePanel() {
        this.showWaitCursor();
        try {
            this.commitCurrentPanel();
            if (this.sourceDetailPanel != null) {
                this.sourcePanel.getContentHolder().remove(this.sourceDetailPanel);
            }
            BackupSet backupSet = BackupSetManager.findBackupSet(this.backupSets, this.currentSetName);
            this.sourceDetailPanel = BackupSourcePanel.createSourcePanel(this, backupSet);
            // Non-FILE sets go in Center so the panel fills the holder; FILE sets and a missing
            // set go North at preferred height.
            if (backupSet != null && !"FILE".equals(backupSet.getType())) {
                this.sourcePanel.getContentHolder().add(this.sourceDetailPanel, "Center");
            } else {
                this.sourcePanel.getContentHolder().add(this.sourceDetailPanel, "North");
            }
            this.sourceDetailPanel.setBackupSet(backupSet);
            this.swapPanel(this.sourcePanel);
            this.selectTab(this.sourceTab);
        }
        catch (Exception exception) {
            ActionHandler.showInfoDialog(this, exception.getMessage());
        }
        finally {
            this.hideWaitCursor();
        }
    }

    /**
     * Same sequence as the other pages: commit, create the detail panel on first use, load it for
     * currentSetName, swap it in, highlight its tab. The schedule list goes in Center so it
     * stretches.
     */
    protected final void showSchedulePanel() {
        this.showWaitCursor();
        try {
            this.commitCurrentPanel();
            if (this.scheduleDetailPanel == null) {
                this.scheduleDetailPanel = (ScheduleListPanel)ScheduleListPanel.create();
                this.schedulePanel.getContentHolder().add(this.scheduleDetailPanel, "Center");
            }
            this.scheduleDetailPanel.loadSettings(BackupSetManager.findBackupSet(this.backupSets, this.currentSetName));
            this.swapPanel(this.schedulePanel);
            this.selectTab(this.scheduleTab);
        }
        catch (Exception exception) {
            ActionHandler.showInfoDialog(this, exception.getMessage());
        }
        finally {
            this.hideWaitCursor();
        }
    }

    protected final void showEncryptionPanel() {
        this.showWaitCursor();
        try {
            this.commitCurrentPanel();
            if (this.encryptionDetailPanel == null) {
                // The factory result is cast to the field type; any other type throws
                // ClassCastException, which the catch shows as an info dialog.
                this.encryptionDetailPanel = (BorderOwner)BorderOwner.getInstance();
                this.encryptionPanel.getContentHolder().add(this.encryptionDetailPanel, "North");
            }
            this.encryptionDetailPanel.loadSettings(BackupSetManager.findBackupSet(this.backupSets, this.currentSetName));
            this.swapPanel(this.encryptionPanel);
            this.selectTab(this.encryptionTab);
        }
        catch (Exception exception) {
            ActionHandler.showInfoDialog(this, exception.getMessage());
        }
        finally {
            this.hideWaitCursor();
        }
    }

    protected final void showDeltaPanel() {
        this.showWaitCursor();
        try {
            this.commitCurrentPanel();
            if (this.deltaDetailPanel == null) {
                // The delta page's detail panel comes from BackupOptionsPanel.getInstance and is
                // placed North.
                this.deltaDetailPanel = (BackupOptionsPanel)BackupOptionsPanel.getInstance();
                this.deltaPanel.getContentHolder().add(this.deltaDetailPanel, "North");
            }
            this.deltaDetailPanel.loadSettings(BackupSetManager.findBackupSet(this.backupSets, this.currentSetName));
            this.swapPanel(this.deltaPanel);
            this.selectTab(this.deltaTab);
        }
        catch (Exception exception) {
            ActionHandler.showInfoDialog(this, exception.getMessage());
        }
        finally {
            this.hideWaitCursor();
        }
    }

    protected final void showRetentionPanel() {
        this.showWaitCursor();
        try {
            this.commitCurrentPanel();
            if (this.retentionDetailPanel == null) {
                this.retentionDetailPanel = (OwnerPanel)OwnerPanel.getInstance();
                // Placed in Center like the schedule list, so it fills the holder instead of
                // taking its preferred height.
                this.retentionPanel.getContentHolder().add(this.retentionDetailPanel, "Center");
            }
            this.retentionDetailPanel.loadSettings(BackupSetManager.findBackupSet(this.backupSets, this.currentSetName));
            this.swapPanel(this.retentionPanel);
            this.selectTab(this.retentionTab);
        }
        catch (Exception exception) {
            ActionHandler.showInfoDialog(this, exception.getMessage());
        }
        finally {
            this.hideWaitCursor();
        }
    }

    protected final void showFilterPanel() {
        this.showWaitCursor();
        try {
            this.commitCurrentPanel();
            if (this.filterDetailPanel == null) {
                // The filter page always loads from currentSetName even if selectSourceType has
                // just hidden the filter tab.
                this.filterDetailPanel = (FilterPanel)FilterPanel.getInstance();
                this.filterPanel.getContentHolder().add(this.filterDetailPanel, "North");
            }
            this.filterDetailPanel.loadSettings(BackupSetManager.findBackupSet(this.backupSets, this.currentSetName));
            this.swapPanel(this.filterPanel);
            this.selectTab(this.filterTab);
        }
        catch (Exception exception) {
            ActionHandler.showInfoDialog(this, exception.getMessage());
        }
        finally {
            this.hideWaitCursor();
        }
    }

    protected final void showCmdToolPanel() {
        this.showWaitCursor();
        try {
            this.commitCurrentPanel();
            if (this.cmdToolDetailPanel == null) {
                // Built through create rather than getInstance, as the schedule page is.
                this.cmdToolDetailPanel = (MainPanel)MainPanel.create();
                this.cmdToolPanel.getContentHolder().add(this.cmdToolDetailPanel, "North");
            }
            this.cmdToolDetailPanel.loadSettings(BackupSetManager.findBackupSet(this.backupSets, this.currentSetName));
            this.swapPanel(this.cmdToolPanel);
            this.selectTab(this.cmdToolTab);
        }
        catch (Exception exception) {
            ActionHandler.showInfoDialog(this, exception.getMessage());
        }
        finally {
            this.hideWaitCursor();
        }
    }

    protected final void showExtraBkupPanel() {
        this.showWaitCursor();
        try {
            this.commitCurrentPanel();
            if (this.extraBkupDetailPanel == null) {
                // Once created, the extraBkup detail panel is reused for every later set.
                this.extraBkupDetailPanel = (BackupStatusPanel)BackupStatusPanel.getInstance();
                this.extraBkupPanel.getContentHolder().add(this.extraBkupDetailPanel, "North");
            }
            this.extraBkupDetailPanel.loadSettings(BackupSetManager.findBackupSet(this.backupSets, this.currentSetName));
            this.swapPanel(this.extraBkupPanel);
            this.selectTab(this.extraBkupTab);
        }
        catch (Exception exception) {
            ActionHandler.showInfoDialog(this, exception.getMessage());
        }
        finally {
            this.hideWaitCursor();
        }
    }

    protected final void showLocalCopyPanel() {
        this.showWaitCursor();
        try {
            this.commitCurrentPanel();
            if (this.localCopyDetailPanel == null) {
                // localCopy content is built by RetentionSettingsPanel.createPanel.
                this.localCopyDetailPanel = (RetentionSettingsPanel)RetentionSettingsPanel.createPanel();
                this.localCopyPanel.getContentHolder().add(this.localCopyDetailPanel, "North");
            }
            this.localCopyDetailPanel.loadSettings(BackupSetManager.findBackupSet(this.backupSets, this.currentSetName));
            this.swapPanel(this.localCopyPanel);
            this.selectTab(this.localCopyTab);
        }
        catch (Exception exception) {
            ActionHandler.showInfoDialog(this, exception.getMessage());
        }
        finally {
            this.hideWaitCursor();
        }
    }

    protected final void showOptionsPanel() {
        this.showWaitCursor();
        try {
            this.commitCurrentPanel();
            if (this.optionsDetailPanel == null) {
                // The options detail panel lives in optionsPanel's content holder and is loaded
                // for the current set on every visit.
                this.optionsDetailPanel = (OptionsPanel)OptionsPanel.getInstance();
                this.optionsPanel.getContentHolder().add(this.optionsDetailPanel, "North");
            }
            this.optionsDetailPanel.loadSettings(BackupSetManager.findBackupSet(this.backupSets, this.currentSetName));
            this.swapPanel(this.optionsPanel);
            this.selectTab(this.optionsTab);
        }
        catch (Exception exception) {
            ActionHandler.showInfoDialog(this, exception.getMessage());
        }
        finally {
            this.hideWaitCursor();
        }
    }

    protected final void showCdpPanel() {
        this.showWaitCursor();
        try {
            this.commitCurrentPanel();
            if (this.cdpDetailPanel == null) {
                // The cdp detail panel is created here and reloaded in place by selectSourceType
                // while the cdp tab stays visible.
                this.cdpDetailPanel = (ItemSelectionPanel)ItemSelectionPanel.getInstance();
                this.cdpPanel.getContentHolder().add(this.cdpDetailPanel, "North");
            }
            this.cdpDetailPanel.loadSettings(BackupSetManager.findBackupSet(this.backupSets, this.currentSetName));
            this.swapPanel(this.cdpPanel);
            this.selectTab(this.cdpTab);
        }
        catch (Exception exception) {
            ActionHandler.showInfoDialog(this, exception.getMessage());
        }
        finally {
            this.hideWaitCursor();
        }
    }

    /**
     * The old ContentPanel is removed before the new one goes to Center, and currentPanel then
     * names the new page for the next commit. updateUI refreshes mainPanel after the swap.
     */
    protected final void swapPanel(ContentPanel contentPanel) {
        if (this.currentPanel != null) {
            this.mainPanel.remove(this.currentPanel);
        }
        this.mainPanel.add(contentPanel, "Center");
        this.currentPanel = contentPanel;
        this.mainPanel.updateUI();
    }

    /**
     * Commits the open page, then writes the whole working list back. super.doOK runs only if both
     * steps succeed; otherwise it is skipped and the message is shown.
     */
    protected final void doOK() {
        this.showWaitCursor();
        try {
            this.commitCurrentPanel();
            BackupSetManager.setBackupSets(this.backupSets);
            super.doOK();
        }
        catch (Exception exception) {
            ActionHandler.showInfoDialog(this, exception.getMessage());
        }
        finally {
            this.hideWaitCursor();
        }
    }

    // Static access to addBackupSet for helper classes
    static final void addBackupSetTo(BackupSettingDialog backupSettingDialog, BackupSet backupSet) {
        backupSettingDialog.addBackupSet(backupSet);
    }

    static {
        // Each icon is built from a classpath image under /images. This block runs once at class
        // load, before the instance initializers hand the icons to the tabs.
        generalIcon = new ImageIcon(BackupSettingDialog.class.getResource("/images/ctrl30_general.png"));
        sourceIcon = new ImageIcon(BackupSettingDialog.class.getResource("/images/ctrl30_source.png"));
        scheduleIcon = new ImageIcon(BackupSettingDialog.class.getResource("/images/ctrl30_schedule.png"));
        encryptionIcon = new ImageIcon(BackupSettingDialog.class.getResource("/images/ctrl30_encryption.png"));
        cdpIcon = new ImageIcon(BackupSettingDialog.class.getResource("/images/ctrl30_cdp.png"));
        deltaIcon = new ImageIcon(BackupSettingDialog.class.getResource("/images/ctrl30_delta.png"));
        retentionIcon = new ImageIcon(BackupSettingDialog.class.getResource("/images/ctrl30_retention.png"));
        filterIcon = new ImageIcon(BackupSettingDialog.class.getResource("/images/ctrl30_filter.png"));
        cmdToolIcon = new ImageIcon(BackupSettingDialog.class.getResource("/images/ctrl30_cmdTool.png"));
        extraBkupIcon = new ImageIcon(BackupSettingDialog.class.getResource("/images/ctrl30_extraBkup.png"));
        localCopyIcon = new ImageIcon(BackupSettingDialog.class.getResource("/images/ctrl30_localCopy.png"));
        optionsIcon = new ImageIcon(BackupSettingDialog.class.getResource("/images/ctrl30_options.png"));
    }
}
