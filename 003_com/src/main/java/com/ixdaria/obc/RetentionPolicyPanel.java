/*
 * Swing panel that edits a backup set's retention policy. The user picks either a simple "keep
 * deleted files for N days/jobs" rule or an advanced list of schedule-based rules.
 * `onBackupSetChanged` loads a cloned copy of the set into the controls, and all edits go to that
 * copy. `refreshContent` validates the edits and copies the policy back into the real set.
 * Advanced rules are the schedule items of the first extra-rule record, which is shown through
 * `policyListModel`. Listener helper classes call back into the protected methods, and the edit
 * dialog is opened through `editPolicyFromListener`.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class RetentionPolicyPanel extends BackupSetPanel
{
    /**
     * Lazily set by the icon initializers, so `loadClass` runs only once.
     */
    static Class ownClass;

    protected static final Icon addIcon = new ImageIcon((ownClass != null ? ownClass : (ownClass = loadClass("com.ixdaria.obc.RetentionPolicyPanel"))).getResource("/images/ico-b_add.png"));
    protected static final Icon removeIcon = new ImageIcon((ownClass != null ? ownClass : (ownClass = loadClass("com.ixdaria.obc.RetentionPolicyPanel"))).getResource("/images/ico-b_remove.png"));
    protected static final Icon propertiesIcon = new ImageIcon((ownClass != null ? ownClass : (ownClass = loadClass("com.ixdaria.obc.RetentionPolicyPanel"))).getResource("/images/ico-b_properties.png"));
    /**
     * The order matters. `loadPolicy` selects index 0 for "DAYS" and index 1 for anything else, so
     * the entry order must stay DAYS, JOBS.
     */
    NamedValue retentionUnits[] = {
        new NamedValue("DAYS", UIRes.res.getMessage("RETENTION_DAY_S")), new NamedValue("JOBS", UIRes.res.getMessage("RETENTION_JOB_S"))
    };
    DefaultListModel policyListModel;
    /**
     * Shared by every instance because it is static. `addListeners` clears it, so only the most
     * recently built panel receives its events.
     */
    static EventMulticaster eventMulticaster = new EventMulticaster();
    /**
     * The first extra-rule record of the copied policy, and the record whose items the advanced
     * list shows and edits.
     */
    BackupItemRecord currentRecord;
    /**
     * Working clone of `backupSet`, so changes reach the real set only in `refreshContent`.
     */
    protected BackupSet backupSetCopy;
    BorderLayout mainLayout;
    JPanel centerPanel;
    JPanel gridPanel;
    JPanel headerPanel;
    ThemedRadioButton keepDeletedRadio;
    StyledComboBox unitCombo;
    DaysComboBox daysCombo;
    ThemedRadioButton advancedRadio;
    BorderLayout centerLayout;
    StyledScrollPane listScroll;
    StyledList list;
    JPanel optionsPanel;
    GridLayout optionsLayout;
    LnfCheckBox overlapCheckBox;
    JPanel buttonPanel;
    FlowLayout buttonLayout;
    ButtonGroup radioGroup;
    IconButton3 addButton;
    IconButton3 removeButton;
    IconButton3 propertiesButton;
    BorderLayout headerLayout;
    JPanel keepPanel;
    BorderLayout keepLayout;
    GridBagLayout gridLayout;

    public RetentionPolicyPanel()
    {
        policyListModel = new DefaultListModel();
        currentRecord = new BackupItemRecord();
        backupSetCopy = null;
        mainLayout = new BorderLayout(0, 2);
        centerPanel = new JPanel();
        gridPanel = new JPanel();
        headerPanel = new JPanel();
        keepDeletedRadio = new ThemedRadioButton(UIRes.res.getMessage("KEEP_DELETED_FILES_FOR"));
        unitCombo = new StyledComboBox();
        daysCombo = new SizedTextField(this);
        advancedRadio = new ThemedRadioButton(UIRes.res.getMessage("ADVANCED"));
        centerLayout = new BorderLayout(0, 2);
        listScroll = new StyledScrollPane();
        list = new StyledList();
        optionsPanel = new JPanel();
        optionsLayout = new GridLayout(0, 1, 0, 4);
        overlapCheckBox = new LnfCheckBox(UIRes.res.getMessage("REMOVE_RETENTION_FILES_FOR_OVERLAP_POLICY"));
        buttonPanel = new JPanel();
        // Alignment 2 is `FlowLayout.RIGHT`, so the buttons line up at the right edge.
        buttonLayout = new FlowLayout(2, 4, 0);
        radioGroup = new ButtonGroup();
        addButton = new com.ixdaria.obc.ClickMenuItem(this, UIRes.res.getMessage("ADD"), addIcon);
        removeButton = new com.ixdaria.obc.ClickAdapter2(this, UIRes.res.getMessage("REMOVE"), removeIcon);
        propertiesButton = new com.ixdaria.obc.ListItemAction(this, UIRes.res.getMessage("PROPERTIES"), propertiesIcon);
        headerLayout = new BorderLayout();
        keepPanel = new JPanel();
        keepLayout = new BorderLayout();
        gridLayout = new GridBagLayout();
        try
        {
            layoutComponents();
            populateValues();
            addListeners();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private final void layoutComponents()
    {
        setLayout(mainLayout);
        gridPanel.setLayout(gridLayout);
        gridPanel.setOpaque(false);
        headerPanel.setLayout(headerLayout);
        headerPanel.setOpaque(false);
        centerPanel.setLayout(centerLayout);
        centerPanel.setBorder(BorderFactory.createEmptyBorder(0, 17, 0, 0));
        centerPanel.setOpaque(false);
        optionsPanel.setLayout(optionsLayout);
        optionsPanel.setOpaque(false);
        buttonPanel.setLayout(buttonLayout);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, -4, 0, -4));
        buttonPanel.setOpaque(false);
        setOpaque(false);
        daysCombo.setEditable(true);
        keepPanel.setLayout(keepLayout);
        keepLayout.setHgap(4);
        keepPanel.setOpaque(false);
        headerLayout.setHgap(4);
        centerPanel.add(listScroll, "Center");
        listScroll.getViewport().add(list);
        centerPanel.add(optionsPanel, "South");
        optionsPanel.add(overlapCheckBox);
        optionsPanel.add(buttonPanel);
        buttonPanel.add(addButton);
        buttonPanel.add(removeButton);
        buttonPanel.add(propertiesButton);
        radioGroup.add(keepDeletedRadio);
        radioGroup.add(advancedRadio);
        add(gridPanel, "North");
        add(centerPanel, "Center");
        keepPanel.add(keepDeletedRadio, "Center");
        keepPanel.add(daysCombo, "East");
        headerPanel.add(unitCombo, "East");
        headerPanel.add(keepPanel, "Center");
        // Anchor 17 is `GridBagConstraints.WEST`, and fill 0 is NONE.
        gridPanel.add(headerPanel, new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        gridPanel.add(advancedRadio, new GridBagConstraints(0, 1, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(2, 0, 0, 0), 0, 0));
    }

    private final void populateValues()
    {
        // The two radios share `radioGroup`, so this leaves advanced unselected. The following
        // call then disables the list and the overlap box.
        keepDeletedRadio.setSelected(true);
        setAdvancedEnabled(advancedRadio.isSelected());
        daysCombo.addItem("1");
        daysCombo.addItem("2");
        daysCombo.addItem("3");
        daysCombo.addItem("4");
        daysCombo.addItem("5");
        daysCombo.addItem("6");
        daysCombo.addItem("7");
        daysCombo.addItem("8");
        daysCombo.addItem("9");
        daysCombo.addItem("10");
        daysCombo.addItem("14");
        daysCombo.addItem("21");
        daysCombo.addItem("28");
        daysCombo.addItem("100");
        daysCombo.addItem("365");
        // Seven is picked by default, matching the count of the default policy built in
        // `loadPolicy`.
        daysCombo.setSelectedItem("7");
        unitCombo.setModel(new DefaultComboBoxModel(retentionUnits));
        list.setModel(policyListModel);
    }

    /**
     * Runs after `populateValues`, so the initial selections made there do not reach these
     * handlers.
     */
    private final void addListeners()
    {
        keepDeletedRadio.addItemListener(new SelectionListener4(this));
        advancedRadio.addItemListener(new CustomizeCheckListener(this));
        daysCombo.addItemListener(new DaysComboListener(this));
        unitCombo.addItemListener(new ItemStateHandler2(this));
        // Clearing first keeps a single forwarder on the static multicaster, even when several
        // panels are created.
        eventMulticaster.removeAllListeners();
        eventMulticaster.addListener(new EventForwarder3(this));
    }

    /**
     * Stores only the name of the selected `NamedValue` ("DAYS" or "JOBS"), not its display text.
     * It does nothing before a policy has been loaded.
     */
    protected final void saveRetentionUnit()
    {
        Object selection = unitCombo.getSelectedItem();
        if(backupSetCopy != null && (selection instanceof NamedValue))
        {
            RetentionPolicy policy = backupSetCopy.getRetentionPolicy();
            policy.setUnit(((NamedValue)selection).getName());
        }
    }

    protected final void loadPolicy()
    {
        // Cloning keeps cancelled edits out of the real set. When no set is attached, the controls
        // are left unchanged.
        backupSetCopy = backupSet != null ? (BackupSet)backupSet.clone() : null;
        if(backupSetCopy == null)
            return;
        RetentionPolicy policy = backupSetCopy.getRetentionPolicy();
        if(policy == null)
        {
            // A set without a policy gets "DAYS" with count 7 and two empty lists. The policy is
            // attached to the copy only.
            policy = new RetentionPolicy("DAYS", 7, new ArrayList(), new ArrayList());
            backupSetCopy.setRetentionPolicy(policy);
        }
        daysCombo.setSelectedItem(Integer.toString(policy.getCount()));
        String unit = policy.getUnit();
        // "CUSTOMIZE" marks an advanced policy. Any other unit is shown as simple, and it maps to
        // JOBS unless it is exactly "DAYS".
        if("CUSTOMIZE".equals(unit))
            advancedRadio.setSelected(true);
        else
        {
            keepDeletedRadio.setSelected(true);
            unitCombo.setSelectedIndex("DAYS".equals(unit) ? 0 : 1);
        }
        ArrayList extraRules = policy.getExtraRules();
        if(extraRules == null)
        {
            extraRules = new ArrayList();
            policy.setExtraRules(extraRules);
        }
        // Only the first extra-rule record is edited. When there is none, an empty one is added so
        // later additions have somewhere to go.
        if(extraRules.size() > 0)
            currentRecord = (BackupItemRecord)extraRules.get(0);
        else
        {
            currentRecord = new BackupItemRecord();
            extraRules.add(currentRecord);
        }
        ArrayList typeList = currentRecord.getItems();
        if(typeList == null)
        {
            typeList = new ArrayList();
            currentRecord.setItems(typeList);
        }
        overlapCheckBox.setSelected(currentRecord.getFlag());
        // The list is rebuilt from the record items. Items that are not `BackupSchedule` stay in
        // the record but are not listed.
        policyListModel.clear();
        for(int i = 0; i < typeList.size(); i++)
        {
            Object type = typeList.get(i);
            if(type instanceof BackupSchedule)
                policyListModel.addElement(new ScheduleTypeItem(this, (BackupSchedule)type));
        }

        if(policyListModel.size() > 0)
            list.setSelectedIndex(0);
        updateButtons();
    }

    /**
     * The simple and advanced controls are mutually exclusive: the days and unit combos work only
     * in simple mode, and the list and overlap box only in advanced mode.
     */
    protected final void setAdvancedEnabled(boolean value)
    {
        daysCombo.setEnabled(!value);
        unitCombo.setEnabled(!value);
        list.setEnabled(value);
        overlapCheckBox.setEnabled(value);
        updateButtons();
    }

    protected final void updateButtons()
    {
        boolean isAdvanced = advancedRadio.isSelected();
        addButton.setEnabled(isAdvanced);
        // Remove and properties also need at least one listed rule. Add needs only advanced mode.
        isAdvanced &= policyListModel.getSize() > 0;
        removeButton.setEnabled(isAdvanced);
        propertiesButton.setEnabled(isAdvanced);
    }

    /**
     * A null schedule is ignored. Otherwise, the schedule is added to both the record and the
     * list, and the new row is selected.
     */
    protected final void addPolicy(BackupSchedule schedule)
    {
        if(schedule == null)
        {
            return;
        } else
        {
            currentRecord.getItems().add(schedule);
            ScheduleTypeItem item = new ScheduleTypeItem(this, schedule);
            policyListModel.addElement(item);
            list.setSelectedIndex(policyListModel.indexOf(item));
            updateButtons();
            return;
        }
    }

    /**
     * Nothing happens when no row is selected. The user is asked to confirm first, and any dialog
     * result other than 0 cancels.
     */
    protected final void removePolicy()
    {
        int index = list.getSelectedIndex();
        if(index == -1)
            return;
        Object value = policyListModel.get(index);
        if(!(value instanceof ScheduleTypeItem))
            return;
        BackupSchedule schedule = ((ScheduleTypeItem)value).getType();
        String title = UIRes.res.getMessage("CONFIRM_RETENTION_POLICY_DELETION");
        String question = UIRes.res.getMessage("ARE_YOU_SURE_YOU_WANT_TO_REMOVE", schedule.getDescription());
        Container parent = getTopLevelAncestor();
        // When the top-level ancestor is neither a Dialog nor a Frame, no question is shown and
        // the rule is removed at once.
        if(parent instanceof Dialog)
        {
            if(ConfirmDialog.showDialog((Dialog)parent, title, question) != 0)
                return;
        } else
        if((parent instanceof Frame) && ConfirmDialog.showDialog((Frame)parent, title, question) != 0)
            return;
        // The record and the list model are updated together, so they stay in step.
        currentRecord.getItems().remove(schedule);
        policyListModel.remove(index);
        int size = policyListModel.getSize();
        if(size < 1)
        {
            updateButtons();
            return;
        }
        // The selection moves to the row that took the removed row's place, or to the new last
        // row. For example, removing row 2 of 3 leaves size 2, so index 2 is clamped to 1.
        if(index > size - 1)
            index = size - 1;
        list.setSelectedIndex(index);
        updateButtons();
    }

    /**
     * Repaints the list after a rule has changed in place, for example after it was edited in the
     * dialog.
     */
    protected final void refreshList()
    {
        list.updateUI();
    }

    public static final BackupSetPanel create()
    {
        return new RetentionPolicyPanel();
    }

    /**
     * Commits edits. It stores the overlap flag, rejects an advanced policy with no rules, and
     * then gives the copy's policy object to the real set. Nothing is committed when either set is
     * missing.
     */
    public final void refreshContent()
    {
        try
        {
            if(backupSet == null || backupSetCopy == null)
                return;
            if(currentRecord != null)
                currentRecord.setFlag(overlapCheckBox.isSelected());
            if(advancedRadio.isSelected())
            {
                ArrayList items = currentRecord != null ? currentRecord.getItems() : null;
                // An advanced selection with an empty or missing item list raises an exception
                // with a user-facing message, and the real set is left unchanged.
                if(items == null || items.size() <= 0)
                    throw new Exception(UIRes.res.getMessage("NO_ADVANCED_RETENTION_POLICY_MSG"));
            }
            backupSet.setRetentionPolicy(backupSetCopy.getRetentionPolicy());
        }
        catch(Throwable t)
        {
            // Sends the caught throwable on as it is, unwrapped, although the method declares no
            // checked exceptions.
            throw rethrow(t);
        }
    }

    /**
     * Reloads the controls from a fresh copy each time a set is attached. A null set leaves the
     * current controls as they are.
     */
    protected final void onBackupSetChanged()
    {
        if(backupSet == null)
        {
            return;
        } else
        {
            loadPolicy();
            return;
        }
    }

    /**
     * The dialog gets the shared multicaster and the live item list of the current record. No
     * dialog opens unless the top-level ancestor is a Dialog or a Frame.
     */
    private final void editPolicy(BackupSchedule schedule)
    {
        Container parent = getTopLevelAncestor();
        if(parent instanceof Dialog)
            new RetentionPolicyDialog((Dialog)parent, schedule, eventMulticaster, backupSet.getType(), currentRecord.getItems()).setVisible(true);
        else
        if(parent instanceof Frame)
            new RetentionPolicyDialog((Frame)parent, schedule, eventMulticaster, backupSet.getType(), currentRecord.getItems()).setVisible(true);
    }

    /**
     * Wraps `ClassNotFoundException` in `NoClassDefFoundError` for the static icon initializers.
     */
    static final Class loadClass(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Static entry point so listener helper classes can reach the private `editPolicy`.
     */
    static final void editPolicyFromListener(RetentionPolicyPanel panel, BackupSchedule schedule)
    {
        panel.editPolicy(schedule);
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T)thrown;
    }
}
