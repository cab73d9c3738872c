/*
 * Lets the user view, add, rename and remove the source filters of one BackupSet through an
 * editable name combo, a CheckOwner editor, and add and remove buttons. setFilterHolder loads the
 * set's list into filters and rebuilds the combo, where each item carries a filter's id and name.
 * Selecting an item first saves the editor, then shows the matching FilterRule. Listener and
 * button helpers reach the private handlers through the static dispatch methods. suppressEvents is
 * set false around each change this class makes to the combo and set back to true afterward.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.MessageDialog;
import com.ixdaria.obc.FilterRule;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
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

public class FilterPanel extends JPanel {
    private static final Icon addIcon = new ImageIcon(FilterPanel.class
            .getResource("/images/ico-b_add.png"));
    private static final Icon removeIcon = new ImageIcon(FilterPanel.class
            .getResource("/images/ico-b_remove.png"));

    private final String newFilterName = Messages.UI.getMessage("NEW_BACKUP_FILTER");

    /**
     * Placeholder item for an empty list. addFilter treats its NULL id as meaning there is no real
     * filter and clears the combo before adding one.
     */
    protected ScheduleTypeItem noFilter = new ScheduleTypeItem("NULL",
            Messages.UI.getMessage("NO_FILTER_DEFINED"));

    private static final String blankNameMessage = Messages.UI
            .getMessage("NAME_CANNOT_BE_LEFT_BLANK");
    private static final String duplicateNameMessage = Messages.UI
            .getMessage("THE_NAME_ALREADY_IN_USE");

    protected BackupSet filterHolder = null;
    /**
     * The list from loadFilters. It stays null until a holder is set, and while it is null, add
     * returns early and remove deletes nothing from it.
     */
    protected ArrayList filters = null;
    protected boolean suppressEvents = true;

    BorderLayout mainLayout = new BorderLayout(0, 2);
    JPanel northPanel = new JPanel();
    BorderLayout northLayout = new BorderLayout(8, 0);
    HeightLabel nameLabel = new HeightLabel(Messages.UI.getMessage("NAME") + " :");
    GradientComboBox filterCombo = new GradientComboBox();
    /**
     * installNameFilter places this on the combo editor's document so that typed names pass
     * through ComboEditFilter.
     */
    DocumentFilter nameDocFilter = new ComboEditFilter(this);

    CheckOwner filterEditor = new CheckOwner();

    JPanel buttonPanel = new JPanel();
    FlowLayout buttonLayout = new FlowLayout(FlowLayout.RIGHT, 4, 0);

    AbstractIconTextPanel addButton = new AddFilterButton(this,
            Messages.UI.getMessage("ADD"), addIcon);
    AbstractIconTextPanel removeButton = new RemoveFilterButton(this,
            Messages.UI.getMessage("REMOVE"), removeIcon);

    /**
     * An exception in any step is printed and the later steps are skipped, leaving the panel only
     * partly set up.
     */
    public FilterPanel() {
        try {
            initLayout();
            installNameFilter();
            addListeners();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final void initLayout() {
        setLayout(mainLayout);
        buttonPanel.setLayout(buttonLayout);

        setOpaque(false);
        // The negative side insets let the buttons extend 4 pixels past each side of the panel's
        // area.
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, -4, 0, -4));
        buttonPanel.setOpaque(false);
        northPanel.setLayout(northLayout);
        northPanel.setOpaque(false);

        add(filterEditor, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
        buttonPanel.add(addButton);
        buttonPanel.add(removeButton);
        add(northPanel, BorderLayout.NORTH);
        northPanel.add(filterCombo, BorderLayout.CENTER);
        northPanel.add(nameLabel, BorderLayout.WEST);
    }

    /**
     * Does nothing unless the combo's editor is a text component whose document is an
     * AbstractDocument.
     */
    private final void installNameFilter() {
        Component cmp = filterCombo.getEditor().getEditorComponent();

        if (cmp instanceof JTextComponent) {
            Document doc = ((JTextComponent) cmp).getDocument();

            if (doc instanceof AbstractDocument) {
                ((AbstractDocument) doc).setDocumentFilter(nameDocFilter);
            }
        }
    }

    private final void addListeners() {
        filterCombo.addItemListener(new FilterSelectionListener(this));

        Component cmp = filterCombo.getEditor().getEditorComponent();

        if (cmp instanceof JTextComponent) {
            ((JTextComponent) cmp).getDocument().addDocumentListener(
                    new NameChangeListener(this));
        }
    }

    /**
     * A null or empty name fails as blank. Otherwise, a filter whose trimmed name equals the
     * trimmed new name makes it a duplicate, unless oldName is non-empty and equals that filter's
     * id. Example: with a filter of id "17" and name "Logs", validateName("17", "Logs") passes and
     * validateName("", " Logs ") throws the duplicate message.
     */
    protected final void validateName(String oldName, String newName)
            throws Exception {
        if ((newName == null) || ("".equals(newName))) {
            throw new Exception(blankNameMessage);
        } else {
            FilterRule ff = findFilterByName(filters, newName);

            if (ff != null) {
                if ((oldName == null) || ("".equals(oldName))
                        || (!oldName.equals(ff.getId())))
                    throw new Exception(duplicateNameMessage + " - \""
                            + newName + "\"");
            }
        }
    }

    private final void onItemStateChanged(ItemEvent evt) {
        // Only SELECTED events (state 1) continue; the matching DESELECTED event for the old item
        // is ignored.
        if (evt.getStateChange() != 1)
            return;
        // The editor still holds the previously shown filter, so that filter is saved before the
        // switch.
        try {
            saveEditor();
        } catch (Exception e) {
            // If the save fails, the combo is set back to the row of the filter still in the
            // editor, the error is shown and the switch stops. If that row is not found, the error
            // is shown and the newly selected filter is displayed anyway.
            int ix = -1;
            FilterRule ff = filterEditor.getFilter();
            String fid = ff != null ? ff.getId() : null;
            if ((fid != null) && (!"".equals(fid))) {
                ComboBoxModel mdl = filterCombo.getModel();

                if (mdl != null) {
                    for (int i = 0; i < mdl.getSize(); i++) {
                        Object obj = mdl.getElementAt(i);

                        if (((obj instanceof ScheduleTypeItem))
                                && (fid.equals(((ScheduleTypeItem) obj).getId()))) {
                            ix = i;
                            break;
                        }
                    }
                    if (ix != -1) {
                        this.suppressEvents = false;
                        filterCombo.setSelectedIndex(ix);
                        this.suppressEvents = true;
                    }
                }
            }
            showError(e.getMessage());

            if (ix != -1)
                return;
        }
        Object obj = evt.getItem();

        if ((obj instanceof ScheduleTypeItem)) {
            String fid = ((ScheduleTypeItem) obj).getId();

            selectFilter(fid);
        }
    }

    /**
     * Requires a holder and a ScheduleTypeItem selection. When the placeholder is selected the
     * combo is emptied first; otherwise the editor is saved, and a save error cancels the add. The
     * new rule gets the current time in milliseconds as its id, the next unique default name and
     * fixed initial settings, and is then appended, selected and shown.
     */
    private final void addFilter() {
        if (filterHolder == null)
            return;
        Object obj = filterCombo.getSelectedItem();

        if (!(obj instanceof ScheduleTypeItem)) {
            return;
        }
        String fid = ((ScheduleTypeItem) obj).getId();

        if ("NULL".equals(fid)) {
            filterCombo.removeAllItems();
        } else {
            try {
                filterEditor.save();
            } catch (Exception e) {
                showError(e.getMessage());
                return;
            }
        }
        FilterRule ff = new FilterRule(Long.toString(System
                .currentTimeMillis()), nextUniqueName(), "", "END_WITH", true,
                false, false, true, new ArrayList());

        if (filters != null) {
            filters.add(ff);
        }
        ScheduleTypeItem item = new ScheduleTypeItem(ff.getId(), ff.getName());
        this.suppressEvents = false;
        filterCombo.addItem(item);
        filterCombo.setSelectedItem(item);
        this.suppressEvents = true;
        showFilter(ff);
    }

    /**
     * Copies the whole editor text into the selected filter and its combo item on every document
     * change, without validation. A failure to read the text, or a selection with no matching
     * filter, changes nothing.
     */
    private final void onNameEdited(DocumentEvent evt) {
        String newName = "";

        if (evt == null)
            return;
        try {
            newName = evt.getDocument()
                    .getText(0, evt.getDocument().getLength());
        } catch (Exception localException) {
            return;
        }
        Object obj = filterCombo.getSelectedItem();

        if ((obj instanceof ScheduleTypeItem)) {
            FilterRule ff = findFilterById(filters,
                    ((ScheduleTypeItem) obj).getId());

            if (ff == null) {
                return;
            }
            ff.setName(newName);
            ((ScheduleTypeItem) obj).setName(newName);
        }
    }

    /**
     * Removes the selected filter from filters and from the combo. If the combo becomes empty the
     * placeholder is added back, and the editor then follows the combo's new selection.
     */
    private final void removeFilter() {
        Object obj = filterCombo.getSelectedItem();

        if (!(obj instanceof ScheduleTypeItem)) {
            return;
        }
        String fid = ((ScheduleTypeItem) obj).getId();
        FilterRule ff = findFilterById(filters, fid);

        if (ff != null) {
            filters.remove(ff);
        }
        this.suppressEvents = false;
        filterCombo.removeItem(obj);

        if (filterCombo.getItemCount() <= 0) {
            filterCombo.addItem(noFilter);
        }
        updateEditorForSelection();
        this.suppressEvents = true;
    }

    protected final String nextUniqueName() {
        return makeUniqueName(filters, newFilterName);
    }

    /**
     * Starts from origName and appends " (n)" until no filter's trimmed name matches. Example:
     * with "New Filter" and "New Filter (2)" present it returns "New Filter (3)"; a null or empty
     * list returns origName unchanged.
     */
    public static final String makeUniqueName(ArrayList filters,
            String origName) {
        String newName = origName;
        int num = 1;

        // numbering of duplicates starts at " (2)"
        while (findFilterByName(filters, newName) != null) {
            num++;
            newName = origName + " (" + num + ")";
        }
        return newName;
    }

    /**
     * Returns null for a null or empty list or a null id. Both sides are trimmed before the exact
     * comparison. Entries that are not FilterRule are skipped, and the first match wins.
     */
    public static final FilterRule findFilterById(ArrayList filters,
            String id) {
        if ((filters == null) || (filters.size() <= 0) || (id == null)) {
            return null;
        }
        id = id.trim();
        for (int i = 0; i < filters.size(); i++) {
            Object obj = filters.get(i);

            if ((obj instanceof FilterRule)) {
                String filterId = ((FilterRule) obj).getId();

                if ((filterId != null) && (id.equals(filterId.trim()))) {
                    return (FilterRule) obj;
                }
            }
        }
        return null;
    }

    /**
     * Matches names under the same rules that findFilterById applies to ids.
     */
    public static final FilterRule findFilterByName(ArrayList filters,
            String name) {
        if ((filters == null) || (filters.size() <= 0) || (name == null)) {
            return null;
        }
        name = name.trim();
        for (int i = 0; i < filters.size(); i++) {
            Object obj = filters.get(i);

            if ((obj instanceof FilterRule)) {
                String filterName = ((FilterRule) obj).getName();

                if ((filterName != null) && (name.equals(filterName.trim()))) {
                    return (FilterRule) obj;
                }
            }
        }
        return null;
    }

    /**
     * The message appears only when the panel's top-level ancestor is a Dialog or a Frame;
     * otherwise nothing is shown.
     */
    private final void showError(String msg) {
        Container c = getTopLevelAncestor();

        if ((c instanceof Dialog)) {
            new MessageDialog((Dialog) c, msg, 0).setVisible(true);
        } else if ((c instanceof Frame)) {
            new MessageDialog((Frame) c, msg, 0).setVisible(true);
        }
    }

    /**
     * The holder must be set before loadFilters reads from it, and refreshCombo then builds the
     * combo from the loaded list.
     */
    public final void setFilterHolder(BackupSet holder) {
        filterHolder = holder;
        filters = loadFilters();
        refreshCombo();
    }

    /**
     * When getSourceFilters gives null, a new empty list is stored on the holder and returned, so
     * this returns null only when there is no holder.
     */
    protected final ArrayList loadFilters() {
        if (filterHolder == null)
            return null;
        ArrayList al = filterHolder.getSourceFilters();

        if (al == null) {
            al = new ArrayList();
            filterHolder.setSourceFilters(al);
        }
        return al;
    }

    /**
     * Exceptions from the editor's save reach the caller; onItemStateChanged relies on this to
     * keep the old selection.
     */
    public final void saveEditor() throws Exception {
        filterEditor.save();
    }

    /**
     * Rebuilds the model from filters, and removes entries that are not FilterRule from
     * filters itself. The editor then shows the model's first entry, or nothing for the
     * placeholder.
     */
    protected final void refreshCombo() {
        DefaultComboBoxModel mdl = new DefaultComboBoxModel();

        if (filters != null) {
            for (int i = 0; i < filters.size(); i++) {
                Object obj = filters.get(i);

                if ((obj instanceof FilterRule))
                    mdl.addElement(new ScheduleTypeItem(
                            ((FilterRule) obj).getId(),
                            ((FilterRule) obj).getName()));
                else {
                    // Removing an entry shifts the later ones left by one, so the index steps back
                    // to examine the entry that moved into slot i.
                    filters.remove(i);
                    i--;
                }
            }
        }

        if (mdl.getSize() <= 0) {
            mdl.addElement(noFilter);
        }
        filterCombo.setModel(mdl);
        // Relies on DefaultComboBoxModel selecting the first element added, which is either the
        // first filter or the placeholder.
        Object obj = filterCombo.getSelectedItem();

        if ((obj instanceof ScheduleTypeItem))
            selectFilter(((ScheduleTypeItem) obj).getId());
    }

    private final void updateEditorForSelection() {
        Object obj = filterCombo.getSelectedItem();
        String fid = null;

        if ((obj instanceof ScheduleTypeItem)) {
            fid = ((ScheduleTypeItem) obj).getId();
        }
        selectFilter(fid);
    }

    /**
     * A null filter makes the combo read-only and disables remove, so the placeholder name can be
     * neither edited nor removed.
     */
    protected final void showFilter(FilterRule ff) {
        filterEditor.setFilter(ff);

        if (ff == null) {
            filterCombo.setEditable(false);
            removeButton.setEnabled(false);
        } else {
            filterCombo.setEditable(true);
            removeButton.setEnabled(true);
        }
    }

    protected final void selectFilter(String fid) {
        showFilter(findFilterById(filters, fid));
    }

    /**
     * These static entry points let the package's listener and button classes call the panel's
     * private handlers.
     */
    static final void dispatchItemChange(FilterPanel dlg, ItemEvent ie) {
        dlg.onItemStateChanged(ie);
    }

    static final void dispatchNameEdit(FilterPanel dlg, DocumentEvent evt) {
        dlg.onNameEdited(evt);
    }

    static final void dispatchError(FilterPanel dlg, String msg) {
        dlg.showError(msg);
    }

    static final void dispatchAdd(FilterPanel dlg) {
        dlg.addFilter();
    }

    static final void dispatchRemove(FilterPanel dlg) {
        dlg.removeFilter();
    }
}
