/*
 * Swing panel for editing the list of filter rules held by a backup set. A combo lists the rules
 * as NamedValue items, whose name is the rule id and whose description is the display name. A
 * FilterPanel edits the selected rule, and add and remove buttons change the list. setFilterOwner
 * must be called before the panel does anything useful. It shares the owner's list object, so
 * every add, remove and rename here changes the backup set directly. Listener and button classes
 * reach the private handlers through the static dispatch methods at the bottom.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxEditor;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;
import com.ixdaria.afc.ui.JIxdariaLabel;

public class FilterListPanel extends JPanel {

    /* ==================== INSTANCE FIELDS ==================== */

    /* ========== STATIC CONSTANTS ========== */

    private static final Icon addIcon = new ImageIcon(FilterListPanel.class.getResource("/images/ico-b_add.png"));
    private static final Icon removeIcon = new ImageIcon(FilterListPanel.class.getResource("/images/ico-b_remove.png"));

    private final String newFilterName = UIRes.res.getMessage("NEW_BACKUP_FILTER");
    /**
     * Placeholder shown when there are no rules. Its id "NULL" matches no rule, so selecting it
     * disables editing. addNewFilter checks for that id to clear it out.
     */
    protected NamedValue noFilterItem = new NamedValue("NULL", UIRes.res.getMessage("NO_FILTER_DEFINED"));

    private static final String blankNameMessage = UIRes.res.getMessage("NAME_CANNOT_BE_LEFT_BLANK");
    private static final String duplicateNameMessage = UIRes.res.getMessage("THE_NAME_ALREADY_IN_USE");

    /* ========== INSTANCE VARIABLES ========== */

    protected BackupSet filterOwner = null;
    /**
     * Same list object as the owner's filter list once setFilterOwner has run, and null before
     * that.
     */
    protected ArrayList filters = null;
    /**
     * Set to false for the length of each programmatic combo change, then back to true.
     */
    protected boolean ignoreEvents = true;

    /* ========== SUBCOMPONENTS ========== */

    //  main panel
    BorderLayout mainLayout = new BorderLayout(0, 2);
    JPanel northPanel = new JPanel();  // contains filter combo and name label
    BorderLayout northLayout = new BorderLayout(8, 0);
    JIxdariaLabel nameLabel = new JIxdariaLabel(UIRes.res.getMessage("NAME") + " :");
    StyledComboBox filterCombo = new StyledComboBox();
    DocumentFilter documentFilter = new ComboDocumentFilter(this);
    FilterPanel filterEditor = new FilterPanel();
    JPanel buttonPanel = new JPanel();  // add and remove filter
    FlowLayout buttonLayout = new FlowLayout(FlowLayout.RIGHT, 4, 0);
    IconButton3 addButton = new ButtonAction(this, UIRes.res.getMessage("ADD"), addIcon);
    IconButton3 removeButton = new ClickableIconLabel(this, UIRes.res.getMessage("REMOVE"), removeIcon);

    /* ==================== CONSTRUCTOR METHODS ==================== */

    public FilterListPanel() {
        // Order matters: the editor's document filter and listeners are attached only after the
        // combo is laid out. Any exception is printed and leaves the panel partly built.
        try {
            initLayout();
            installDocumentFilter();
            addListeners();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final void initLayout() {
        setLayout(mainLayout);
        buttonPanel.setLayout(buttonLayout);

        setOpaque(false);
        // The negative side insets offset the 4-pixel gap FlowLayout leaves at each edge, so the
        // buttons line up with the panel's edges.
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, -4, 0, -4));
        buttonPanel.setOpaque(false);
        northPanel.setLayout(northLayout);
        northPanel.setOpaque(false);

        add(filterEditor, "Center");
        add(buttonPanel, "South");
        buttonPanel.add(addButton);
        buttonPanel.add(removeButton);

        add(northPanel, "North");
        northPanel.add(filterCombo, "Center");
        northPanel.add(nameLabel, "West");

    }

    private final void installDocumentFilter() {
        // The filter is installed only when the editor is a text component backed by an
        // AbstractDocument. Otherwise names are not filtered.
        ComboBoxEditor editor = filterCombo.getEditor();
        Component component = editor.getEditorComponent();
        if (component instanceof JTextComponent) {
            Document document = ((JTextComponent) component).getDocument();
            if (document instanceof AbstractDocument) {
                ((AbstractDocument) document).setDocumentFilter(documentFilter);
            }
        }
    }

    private final void addListeners() {
        filterCombo.addItemListener(new GatedItemListener(this));

        ComboBoxEditor editor = filterCombo.getEditor();
        Component component = editor.getEditorComponent();
        if (component instanceof JTextComponent) {
            Document document = ((JTextComponent) component).getDocument();
            // Every change to the editor text reaches onNameEdited through this listener, so
            // renaming happens live as the user types.
            document.addDocumentListener(new DocumentChangeListener8(this));
        }
    }

    /* ==================== INSTANCE METHODS ==================== */

    protected final void validateFilterName(String filterId, String filterName) throws Exception {
        // A blank name is rejected. A name that matches an existing rule after trimming is a
        // duplicate, unless that rule's id equals filterId, and a null or empty filterId counts
        // every match as a duplicate. For example, with a rule of id "1" named "A", ("1", "A")
        // passes but ("2", " A ") throws.
        if (filterName == null || "".equals(filterName)) {
            throw new Exception(blankNameMessage);
        }
        else {
            FilterRule filter = findFilterByName(filters, filterName);
            if (filter != null) {
                if ((filterId == null || "".equals(filterId)) || !filterId.equals(filter.getId())) {
                    throw new Exception(duplicateNameMessage + " - \"" + filterName + "\"");
                }
            }
        }
    }

    private final void handleItemChanged(ItemEvent e) {
        // Deselection events are ignored, so each change of selection is handled once.
        if (e.getStateChange() != ItemEvent.SELECTED) return;

        try {
            // First writes the editor's current contents back to the rule that was on show, before
            // the newly selected rule replaces it.
            applyFilter();
        }
        catch (Exception ex) {
            FilterRule filter = null;
            int index = -1;
            filter = filterEditor.getFilter();
            String filterId = (filter == null) ? null : filter.getId();
            // On failure, the item for the rule still in the editor is found by its id and
            // selected again, so the user stays on the rule whose data failed.
            if (filterId != null && !"".equals(filterId)) {
                ComboBoxModel model = filterCombo.getModel();
                if (model != null) {
                    Object item;
                    for (int i = 0; i < model.getSize(); i++) {
                        item = model.getElementAt(i);
                        if (item instanceof NamedValue) {
                            if (filterId.equals(((NamedValue) item).getName())) {
                                index = i;
                                break;
                            }
                        }
                    }

                    if (index != -1) {
                        ignoreEvents = false;
                        filterCombo.setSelectedIndex(index);
                        ignoreEvents = true;
                    }
                }
            }

            showMessage(ex.getMessage());
            // When the previous rule was found and reselected, the editor keeps it. When it was
            // not found, the message is still shown and the new selection loads below.
            if (index != -1) return;
        }

        // Loads the newly selected item's rule into the editor by its id.
        Object obj = e.getItem();

        if (obj instanceof NamedValue) {
            updateControlsById(((NamedValue) obj).getName());
        }
    }

    private final void addNewFilter() {
        // Does nothing until an owner is set.
        if (filterOwner == null) return;

        Object item = filterCombo.getSelectedItem();
        if (!(item instanceof NamedValue)) return;

        // The placeholder is removed before the first real rule goes in. Otherwise the editor is
        // applied first, and a failure there aborts the add so unsaved invalid edits are not lost.
        if ("NULL".equals(((NamedValue) item).getName())) {
            filterCombo.removeAllItems();
        }
        else {
            try {
                filterEditor.applyFilter();
            }
            catch (Exception e) {
                showMessage(e.getMessage());
                return;
            }
        }

        // The id is the current time in milliseconds as text, and the name is made unique against
        // the current list.
        FilterRule filter = new FilterRule(Long.toString(System.currentTimeMillis()), generateNewName(), "", "END_WITH", true, false, false, true, new ArrayList());

        if (filters != null) filters.add(filter);

        item = new NamedValue(filter.getId(), filter.getName());

        ignoreEvents = false;
        filterCombo.addItem(item);
        filterCombo.setSelectedItem(item);
        ignoreEvents = true;

        updateControls(filter);
    }

    /**
     * Renames on each document change: the whole editor text becomes both the rule's name and the
     * item's description. No validation happens here.
     */
    private final void onNameEdited(DocumentEvent e) {
        String name = "";
        FilterRule filter = null;

        if (e == null) return;
        try {
            name = e.getDocument().getText(0, e.getDocument().getLength());
        }
        catch (Exception ex) {
            return;
        }

        Object item = filterCombo.getSelectedItem();
        if (!(item instanceof NamedValue)) {
            return;
        }
        filter = findFilterById(filters, ((NamedValue) item).getName());
        if (filter == null) return;

        filter.setName(name);
        ((NamedValue) item).setDescription(name);
    }

    /**
     * Removes the rule from the shared list and its item from the combo. When the combo becomes
     * empty it puts the placeholder back, then reloads the editor for whatever is now selected.
     */
    private final void removeSelectedFilter() {
        Object item = filterCombo.getSelectedItem();
        if (!(item instanceof NamedValue)) {
            return;
        }
        FilterRule filter = findFilterById(filters, ((NamedValue) item).getName());
        if (filter != null) {
            filters.remove(filter);
        }

        ignoreEvents = false;
        filterCombo.removeItem(item);

        if (filterCombo.getItemCount() <= 0) {
            filterCombo.addItem(noFilterItem);
        }

        updateSelection();
        ignoreEvents = true;
    }

    protected final String generateNewName() {
        return uniqueName(filters, newFilterName);
    }

    /**
     * Tries the base name, then appends " (2)", " (3)" and so on. With rules "X" and "X (2)"
     * present, "X" and "X (2)" are taken, so it returns "X (3)".
     */
    public static final String uniqueName(ArrayList filters, String name) {
        String uniqueName = name;
        FilterRule filter = findFilterByName(filters, uniqueName);
        int id = 1;
        while (filter != null) {
            id++;
            uniqueName = name + " (" + id + ")";
            filter = findFilterByName(filters, uniqueName);
        }

        return uniqueName;
    }

    /**
     * Returns null for a null or empty list or a null id. Otherwise returns the first FilterRule
     * whose trimmed id equals the trimmed id, compared case-sensitively. Entries that are not
     * FilterRule are skipped.
     */
    public static final FilterRule findFilterById(ArrayList filters, String id) {
        if ((filters == null) || (filters.size() <= 0) || (id == null)) return null;

        id = id.trim();

        Object obj = null;
        FilterRule filter = null;
        for (int i = 0; i < filters.size(); i++) {
            obj = filters.get(i);
            if (obj instanceof FilterRule) {
                filter = (FilterRule) obj;
                String filterId = filter.getId();
                if (filterId != null && id.equals(filterId.trim())) return filter;
            }
        }
        return null;
    }

    /**
     * Same lookup as findFilterById but on names, so names that differ only by surrounding spaces
     * match.
     */
    public static final FilterRule findFilterByName(ArrayList filters, String name) {
        if ((filters == null) || (filters.size() <= 0) || (name == null)) return null;

        name = name.trim();

        Object obj = null;
        FilterRule filter = null;
        for (int i = 0; i < filters.size(); i++) {
            obj = filters.get(i);
            if (obj instanceof FilterRule) {
                filter = (FilterRule) obj;
                String filterName = filter.getName();
                if (filterName != null && name.equals(filterName.trim())) return filter;
            }
        }
        return null;
    }

    private final void showMessage(String message) {
        // The message is shown only when the panel sits inside a Dialog or Frame. Otherwise it is
        // silently dropped.
        Container root = getTopLevelAncestor();
        if (root instanceof Dialog) {
            new MessageDialog((Dialog) root, message, 0).setVisible(true);
        }
        else if (root instanceof Frame) {
            new MessageDialog((Frame) root, message, 0).setVisible(true);
        }
    }

    /* ========== PUBLIC ACCESSORS ========== */

    public final void setFilterOwner(BackupSet owner) {
        // Order matters: the list must be loaded before the combo model is rebuilt from it.
        filterOwner = owner;
        filters = loadFilters();
        refreshComboModel();
    }

    protected final ArrayList loadFilters() {
        if (filterOwner == null) return null;
        ArrayList filters = null;
        filters = filterOwner.getFilterList();
        // An owner without a list gets a new empty one, so rules added later are kept on the
        // owner.
        if (filters == null) {
            filters = new ArrayList();
            filterOwner.setFilterList(filters);
        }
        return filters;
    }

    public final void applyFilter() {
        filterEditor.applyFilter();
    }

    /**
     * Rebuilds the combo from the list. Entries that are not FilterRule are removed from the
     * shared list in place, and i-- re-checks the index that the removal shifted down.
     */
    protected final void refreshComboModel() {
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        NamedValue item;
        Object obj;

        if (filters != null) {
            for (int i = 0; i < filters.size(); i++) {
                obj = filters.get(i);

                if (obj instanceof FilterRule) {
                    item = new NamedValue(((FilterRule) obj).getId(), ((FilterRule) obj).getName());
                    model.addElement(item);
                }
                else filters.remove(i--);
            }
        }
        // DefaultComboBoxModel selects its first added element, so after setModel the first rule
        // or the placeholder is selected and loaded into the editor.
        if (model.getSize() <= 0) model.addElement(noFilterItem);

        filterCombo.setModel(model);

        obj = filterCombo.getSelectedItem();
        if (obj instanceof NamedValue) {
            updateControlsById(((NamedValue) obj).getName());
        }
    }

    private final void updateSelection() {
        String filterId = null;
        Object obj = filterCombo.getSelectedItem();
        if (obj instanceof NamedValue) {
            filterId = ((NamedValue) obj).getName();
        }
        updateControlsById(filterId);
    }

    /**
     * A null rule, such as the placeholder's "NULL" id, makes the combo non-editable and disables
     * removal. A real rule enables both.
     */
    protected final void updateControls(FilterRule filter) {
        filterEditor.setFilter(filter);
        if (filter == null) {
            filterCombo.setEditable(false);
            removeButton.setEnabled(false);
        }
        else {
            filterCombo.setEditable(true);
            removeButton.setEnabled(true);
        }
    }

    protected final void updateControlsById(String filterId) {
        updateControls(findFilterById(filters, filterId));
    }

    /* ==================== LISTENER ENTRY POINTS ==================== */

    // used by the listener and button classes to reach the private handlers
    static final void dispatchItemChanged(FilterListPanel panel, ItemEvent e) {
        panel.handleItemChanged(e);
    }

    static final void dispatchNameEdited(FilterListPanel panel, DocumentEvent e) {
        panel.onNameEdited(e);
    }

    static final void dispatchMessage(FilterListPanel panel, String message) {
        panel.showMessage(message);
    }

    static final void dispatchAddFilter(FilterListPanel panel) {
        panel.addNewFilter();
    }

    static final void dispatchRemoveFilter(FilterListPanel panel) {
        panel.removeSelectedFilter();
    }
}
