/*
 * Edits extension-filter rules. The combo box holds one NamedValue per FilterRule, with the rule
 * id as name and its applied-to directory as description. A text field, a list and add/remove
 * buttons edit the extensions of the selected rule. loadFilters fills filters from a BackupSet and
 * rebuilds the combo. Extension edits stay in the list model until applySelected writes them into
 * the selected rule, which happens on save and before a new filter is added. The static ...For
 * methods give package code access to the private handlers.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.event.DocumentEvent;
import javax.swing.text.JTextComponent;
import com.ixdaria.afc.ui.JIxdariaLabel;

public class ExtensionFilterPanel
  extends JPanel
{
  private static final Icon patternIcon = new ImageIcon(ExtensionFilterPanel.class.getResource("/images/subtitle_pattern.png"));
  private static final Icon addIcon = new ImageIcon(ExtensionFilterPanel.class.getResource("/images/ico-b_add.png"));
  private static final Icon removeIcon = new ImageIcon(ExtensionFilterPanel.class.getResource("/images/ico-b_remove.png"));
  private final String newFilterTitle = UIRes.res.getMessage("NEW_BACKUP_FILTER");
  private final String blankMessage = UIRes.res.getMessage("FILTER_WORKDIR_BLANK_MSG");
  private final String duplicatedMessage = UIRes.res.getMessage("FILTER_WORKDIR_DUPLICATED_MSG");
  private final String noExtensionMessage = UIRes.res.getMessage("NO_EXTENSION_MSG");
  // Placeholder items carry the id "NULL" so they can be told apart from real entries
  private final NamedValue emptyItem = new NamedValue("NULL", UIRes.res.getMessage("NO_FILTER_DEFINED"));
  private final NamedValue noExtensionItem = new NamedValue("NULL", noExtensionMessage);
  /**
   * False while the panel itself adds, removes or replaces combo items, and true otherwise.
   */
  protected boolean listening = true;
  protected Object currentItem = null;
  protected BackupSet filterSource = null;
  /**
   * New list holding the same FilterRule objects as the loaded set. It is null until loadFilters
   * runs, and save hands it back to filterSource.
   */
  protected ArrayList filters = null;
  BorderLayout outerLayout = new BorderLayout(0, 4);
  JPanel northPanel = new JPanel();
  JIxdariaLabel applyToLabel = new JIxdariaLabel(UIRes.res.getMessage("APPLY_TO") + " :");
  StyledComboBox filterCombo = new StyledComboBox();
  AddButton newFilterButton = new ActionHandler2(this);
  DeleteButton deleteFilterButton = new ActionDelegate(this);
  IconTextButton extensionPanel = new IconTextButton(UIRes.res.getMessage("FILE_NAME_EXTENSION"), patternIcon);
  BorderLayout extensionLayout = new BorderLayout();
  JPanel inputPanel = new JPanel();
  BorderLayout inputLayout = new BorderLayout(4, 2);
  JPanel listPanel = new JPanel();
  BorderLayout listLayout = new BorderLayout(0, 2);
  TextField extensionField = new TextField();
  StyledScrollPane extensionScroll = new StyledScrollPane();
  StyledList extensionList = new StyledList();
  /**
   * The list uses a DefaultComboBoxModel so later code can cast getModel() to it. With any other
   * model, addExtension, removeExtension and setExtensions return without change.
   */
  DefaultComboBoxModel extensionListModel = new DefaultComboBoxModel();
  JPanel buttonPanel = new JPanel();
  GridBagLayout buttonLayout = new GridBagLayout();
  IconButton3 addExtensionButton = new IconClickAction(this, UIRes.res.getMessage("ADD"), addIcon);
  IconButton3 removeExtensionButton = new ClickHandler(this, UIRes.res.getMessage("REMOVE"), removeIcon);
  JIxdariaLabel includeAllLabel = new JIxdariaLabel(UIRes.res.getMessage("INCLUDE_ALL_FILES_ENDING_WITH_THE_ABOVE_EXTENSIONS"));
  BorderLayout northLayout = new BorderLayout(8, 0);
  JPanel centerPanel = new JPanel();
  BorderLayout centerLayout = new BorderLayout(2, 0);
  JPanel filterButtonPanel = new JPanel();
  BorderLayout filterButtonLayout = new BorderLayout(2, 0);
  
  public ExtensionFilterPanel()
  {
    try
    {
      initLayout();
      initState();
      addListeners();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  private final void initLayout()
  {
    setLayout(outerLayout);
    northPanel.setLayout(northLayout);
    extensionPanel.setLayout(extensionLayout);
    

    setOpaque(false);
    northPanel.setOpaque(false);
    inputPanel.setLayout(inputLayout);
    listPanel.setLayout(listLayout);
    
    inputPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
    inputPanel.setOpaque(false);
    listPanel.setOpaque(false);
    buttonPanel.setLayout(buttonLayout);
    buttonPanel.setOpaque(false);
    
    extensionList.setModel(extensionListModel);
    
    centerPanel.setLayout(centerLayout);
    filterButtonPanel.setLayout(filterButtonLayout);
    centerPanel.setOpaque(false);
    filterButtonPanel.setOpaque(false);
    
    newFilterButton.setToolTipText(UIRes.res.getMessage("ADD_NEW_FILTER"));
    deleteFilterButton.setToolTipText(UIRes.res.getMessage("REMOVE_FILTER"));
    

    add(northPanel, "North");
    
    add(extensionPanel, "Center");
    extensionPanel.add(inputPanel, "North");
    inputPanel.add(listPanel, "Center");
    inputPanel.add(buttonPanel, "East");
    

    listPanel.add(extensionScroll, "Center");
    extensionScroll.getViewport().add(extensionList);
    listPanel.add(extensionField, "North");
    

    inputPanel.add(includeAllLabel, "South");
    

    // Anchor 10 is CENTER and fill 2 is HORIZONTAL. The remove button takes all extra vertical
    // weight (1.0) with anchor 11 (NORTH), so both buttons sit at the top of the column.
    buttonPanel.add(addExtensionButton, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    buttonPanel.add(removeExtensionButton, new GridBagConstraints(0, 1, 1, 1, 0.0D, 1.0D, 11, 2, new Insets(2, 0, 0, 0), 0, 0));
    



    northPanel.add(applyToLabel, "West");
    northPanel.add(centerPanel, "Center");
    

    centerPanel.add(filterCombo, "Center");
    
    filterButtonPanel.add(newFilterButton, "West");
    centerPanel.add(filterButtonPanel, "East");
    filterButtonPanel.add(deleteFilterButton, "Center");
  }
  
  private final void initState()
  {
    // Passing true still leaves the add button disabled, because the extension field starts empty.
    updateAddButton(true);
  }
  
  private final void addListeners()
  {
    filterCombo.addItemListener(new FilterItemListener(this));
    // A listener goes on the editor's document only when the editor component is a JTextComponent.
    Component c = filterCombo.getEditor().getEditorComponent();
    if ((c instanceof JTextComponent)) {
      ((JTextComponent)c).getDocument().addDocumentListener(new DocumentChangeListener5(this));
    }
    extensionField.getDocument().addDocumentListener(new DocumentChangeListener4(this));
  }
  
  /**
   * Copies the whole document text into both the selected rule's path and its combo item's
   * description, so the label and the rule stay equal. It does nothing for a null event, an
   * unreadable document, a non-NamedValue selection, or an id with no rule in filters, which
   * includes placeholder items.
   */
  private final void onExtensionEdited(DocumentEvent evt)
  {
    String path = "";
    if (evt == null) {
      return;
    }
    try
    {
      path = evt.getDocument().getText(0, evt.getDocument().getLength());
    }
    catch (Exception e)
    {
      return;
    }
    Object obj = filterCombo.getSelectedItem();
    if ((obj instanceof NamedValue))
    {
      FilterRule f = FilterListPanel.findFilterById(filters, ((NamedValue)obj).getName());
      if (f == null) {
        return;
      }
      f.setPath(path);
      ((NamedValue)obj).setDescription(path);
    }
  }
  
  /**
   * Commits the current rule first. If that rule is invalid, with a blank path or no extensions,
   * its message is shown and no directory dialog opens.
   */
  private final synchronized void addFilterFromDirectory()
  {
    try
    {
      applySelected();
    }
    catch (Exception e)
    {
      ActionHandler4.showInfoDialog(getTopLevelAncestor(), e.getMessage());
      return;
    }
    try
    {
      File d = DirectoryChooserPanel.showDirectoryDialogWithoutDefault(getTopLevelAncestor(), UIRes.res.getMessage("SELECT_FILTER_APPLYTO_DIR"), 1);
      if (d == null) {
        return;
      }
      String path = d.getAbsolutePath();
      if ((path == null) || ("".equals(path))) {
        return;
      }
      // The resolved form is the one compared against existing descriptions and stored in the new
      // rule.
      path = FilterPanel.resolveMappedPath(path);
      ComboBoxModel cbm = filterCombo.getModel();
      // A model that is not a DefaultComboBoxModel counts as empty, so no duplicate check is made.
      int count = cbm instanceof DefaultComboBoxModel ? ((DefaultComboBoxModel)cbm).getSize() : 0;
      for (int i = 0; i < count; i++)
      {
        Object obj = ((DefaultComboBoxModel)cbm).getElementAt(i);
        // Choosing a directory whose resolved path equals an existing item's description selects
        // that item and adds nothing.
        if (((obj instanceof NamedValue)) && (path.equals(((NamedValue)obj).getDescription())))
        {
          ActionHandler4.showInfoDialog(getTopLevelAncestor(), duplicatedMessage);
          filterCombo.setSelectedIndex(i);
          return;
        }
      }
      Object obj = filterCombo.getSelectedItem();
      // When the placeholder is selected, it is cleared and the controls are re-enabled before the
      // first real rule is added.
      if (((obj instanceof NamedValue)) && ("NULL".equals(((NamedValue)obj).getName())))
      {
        filterCombo.removeAllItems();
        deleteFilterButton.setEnabled(true);
        setControlsEnabled(true);
      }
      // The id is the current time in milliseconds as a string, and the name is made unique
      // against filters from the new-filter title. The rule starts with END_WITH matching and an
      // empty pattern list.
      FilterRule f = new FilterRule(Long.toString(System.currentTimeMillis()), FilterListPanel.uniqueName(filters, newFilterTitle), path, "END_WITH", true, false, false, true, new ArrayList());
      if (filters != null) {
        filters.add(f);
      }
      NamedValue item = new NamedValue(f.getId(), path);
      listening = false;
      filterCombo.addItem(item);
      filterCombo.setSelectedItem(item);
      listening = true;
      // Called directly so the new rule's tooltip and empty extension list appear while listening
      // was off.
      showFilterDetails(f);
    }
    catch (Exception e) {}
  }
  
  /**
   * When the last rule is removed, the combo receives the placeholder and the edit controls are
   * disabled. Whatever item is selected afterwards is shown. For the placeholder, showFilter finds
   * no rule and shows the no-extension item.
   */
  private final synchronized void removeSelectedFilter()
  {
    Object obj = filterCombo.getSelectedItem();
    if (!(obj instanceof NamedValue)) {
      return;
    }
    FilterRule f = FilterListPanel.findFilterById(filters, ((NamedValue)obj).getName());
    if (f != null) {
      filters.remove(f);
    }
    listening = false;
    filterCombo.removeItem(obj);
    if (filterCombo.getItemCount() <= 0)
    {
      filterCombo.addItem(emptyItem);
      deleteFilterButton.setEnabled(false);
      setControlsEnabled(false);
    }
    obj = filterCombo.getSelectedItem();
    if ((obj instanceof NamedValue)) {
      showFilter(((NamedValue)obj).getName());
    }
    listening = true;
  }
  
  /**
   * Appends the trimmed field text as an extension with an empty id, then selects it and clears
   * the field. If the first element is the placeholder, it is cleared first and i resets to 0. For
   * example, typing ".doc" into a list holding only the placeholder leaves one element, at index
   * 0, selected.
   */
  private final void addExtension()
  {
    String path = extensionField.getText().trim();
    if ("".equals(path)) {
      return;
    }
    ListModel listModel = extensionList.getModel();
    if (!(listModel instanceof DefaultComboBoxModel)) {
      return;
    }
    DefaultComboBoxModel dcm = (DefaultComboBoxModel)listModel;
    int i = dcm.getSize();
    if (i > 0)
    {
      Object obj = dcm.getElementAt(0);
      if (((obj instanceof NamedValue)) && ("NULL".equals(((NamedValue)obj).getName())))
      {
        dcm.removeAllElements();
        removeExtensionButton.setEnabled(true);
        i = 0;
      }
    }
    dcm.addElement(new NamedValue("", path));
    extensionList.ensureIndexIsVisible(i);
    extensionList.setSelectedIndex(i);
    extensionField.setText("");
  }
  
  /**
   * After a removal the selection keeps its index, or moves back one if the last element went.
   * Removing index 2 of three items selects index 1. An emptied list receives the no-extension
   * placeholder and the remove button is disabled.
   */
  private final void removeExtension()
  {
    ListModel listModel = extensionList.getModel();
    if (!(listModel instanceof DefaultComboBoxModel)) {
      return;
    }
    DefaultComboBoxModel dcm = (DefaultComboBoxModel)listModel;
    Object selectedItem = extensionList.getSelectedValue();
    if (!(selectedItem instanceof NamedValue)) {
      return;
    }
    int index = dcm.getIndexOf(selectedItem);
    dcm.removeElementAt(index);
    if (dcm.getSize() <= 0)
    {
      dcm.addElement(noExtensionItem);
      removeExtensionButton.setEnabled(false);
    }
    else
    {
      if (dcm.getSize() <= index) {
        index--;
      }
      extensionList.ensureIndexIsVisible(index);
      extensionList.setSelectedIndex(index);
    }
  }
  
  /**
   * If applySelected throws a validation message, it reaches the caller and setFilters is not
   * called.
   */
  public final void save()
  {
    applySelected();
    if (filterSource != null) {
      filterSource.setFilters(filters);
    }
  }
  
  /**
   * Keeps only FilterRule elements of the set's list and builds a fresh model of id/path items. A
   * null set or an empty list gives the placeholder and disabled controls.
   */
  public final synchronized void loadFilters(BackupSet set)
  {
    filterSource = set;
    filters = new ArrayList();
    listening = false;
    ArrayList list = set != null ? set.getFilters() : null;
    DefaultComboBoxModel dcm = new DefaultComboBoxModel();
    if ((list != null) && (list.size() > 0))
    {
      int size = list.size();
      for (int i = 0; i < size; i++)
      {
        Object obj = list.get(i);
        if ((obj instanceof FilterRule))
        {
          filters.add(obj);
          dcm.addElement(new NamedValue(((FilterRule)obj).getId(), ((FilterRule)obj).getPath()));
        }
      }
    }
    if (dcm.getSize() <= 0)
    {
      dcm.addElement(emptyItem);
      deleteFilterButton.setEnabled(false);
      setControlsEnabled(false);
    }
    else
    {
      deleteFilterButton.setEnabled(true);
      setControlsEnabled(true);
    }
    // A DefaultComboBoxModel selects its first added element, so the first rule or the placeholder
    // is shown below.
    filterCombo.setModel(dcm);
    Object obj = filterCombo.getSelectedItem();
    if ((obj instanceof NamedValue)) {
      showFilter(((NamedValue)obj).getName());
    }
    listening = true;
  }
  
  /**
   * Returns the descriptions of all elements. It returns null when the list is empty or its first
   * element carries the "NULL" id.
   */
  private final ArrayList getExtensions()
  {
    ListModel listModel = extensionList.getModel();
    if ((listModel == null) || (listModel.getSize() <= 0)) {
      return null;
    }
    ArrayList values = new ArrayList();
    Object obj = listModel.getElementAt(0);
    if (((obj instanceof NamedValue)) && (!"NULL".equals(((NamedValue)obj).getName())))
    {
      values.add(((NamedValue)obj).getDescription());
      int size = listModel.getSize();
      for (int i = 1; i < size; i++)
      {
        obj = listModel.getElementAt(i);
        if ((obj instanceof NamedValue)) {
          values.add(((NamedValue)obj).getDescription());
        }
      }
    }
    else
    {
      return null;
    }
    return values;
  }
  
  /**
   * Rebuilds the list from the trimmed toString of each entry and skips blank ones. A null or
   * empty list shows the no-extension placeholder with the remove button disabled.
   */
  private final void setExtensions(ArrayList list)
  {
    ListModel listModel = extensionList.getModel();
    if (!(listModel instanceof DefaultComboBoxModel)) {
      return;
    }
    DefaultComboBoxModel dcm = (DefaultComboBoxModel)listModel;
    dcm.removeAllElements();
    if ((list != null) && (list.size() > 0))
    {
      int size = list.size();
      for (int i = 0; i < size; i++)
      {
        String extension = list.get(i).toString().trim();
        if (!"".equals(extension)) {
          dcm.addElement(new NamedValue("", extension));
        }
      }
      removeExtensionButton.setEnabled(true);
    }
    else
    {
      dcm.addElement(noExtensionItem);
      removeExtensionButton.setEnabled(false);
    }
  }
  
  private final void setControlsEnabled(boolean enable)
  {
    extensionField.setEnabled(enable);
    extensionList.setEnabled(enable);
    updateAddButton(enable);
    removeExtensionButton.setEnabled(enable);
  }
  
  /**
   * The add button is enabled only when enable is true, the new-filter button is enabled and the
   * extension field holds non-blank text.
   */
  private final void updateAddButton(boolean enable)
  {
    addExtensionButton.setEnabled((enable) && (newFilterButton.isEnabled()) && (!"".equals(extensionField.getText().trim())));
  }
  
  private final void showFilter(String filterId)
  {
    showFilterDetails(FilterListPanel.findFilterById(filters, filterId));
  }
  
  /**
   * A null rule clears the combo tooltip and shows the no-extension placeholder. The extension
   * field is cleared either way.
   */
  private final void showFilterDetails(FilterRule f)
  {
    String desc = null;
    ArrayList values = null;
    if (f != null)
    {
      desc = f.getPath();
      values = f.getPatterns();
    }
    filterCombo.setToolTipText(desc);
    extensionField.setText("");
    setExtensions(values);
  }
  
  /**
   * Ignores placeholder ids and ids missing from filters. A blank description or no extensions
   * throws an Exception carrying the localized message, which sneakyThrow rethrows undeclared. On
   * success the rule gets the listed extensions, the description as its path, and fixed settings:
   * END_WITH matching, inverted, default result false, files only.
   */
  private final void applyFilterChanges(NamedValue item)
  {
    try
    {
      String id = item.getName();
      if ("NULL".equals(id)) {
        return;
      }
      FilterRule f = FilterListPanel.findFilterById(filters, id);
      if (f == null) {
        return;
      }
      String desc = item.getDescription();
      if ("".equals(desc.trim())) {
        throw new Exception(blankMessage);
      }
      ArrayList values = getExtensions();
      if ((values == null) || (values.size() <= 0)) {
        throw new Exception(noExtensionMessage);
      }
      f.setPatterns(values);
      f.setPath(desc);
      f.setMatchType("END_WITH");
      f.setInverted(true);
      f.setDefaultResult(false);
      f.setApplyToDirs(false);
      f.setApplyToFiles(true);
    }
    catch (Throwable t)
    {
      throw sneakyThrow(t);
    }
  }
  
  private final void applySelected()
  {
    Object obj = filterCombo.getSelectedItem();
    if (!(obj instanceof NamedValue)) {
      return;
    }
    applyFilterChanges((NamedValue)obj);
  }
  
  /**
   * These static bridges take the panel as an argument and call its private handlers.
   */
  static final void showFilterFor(ExtensionFilterPanel panel, String filterId)
  {
    panel.showFilter(filterId);
  }
  
  static final void applyFilterChangesFor(ExtensionFilterPanel panel, NamedValue item)
  {
    panel.applyFilterChanges(item);
  }
  
  static final void extensionEditedFor(ExtensionFilterPanel panel, DocumentEvent evt)
  {
    panel.onExtensionEdited(evt);
  }
  
  static final void updateAddButtonFor(ExtensionFilterPanel panel, boolean enable)
  {
    panel.updateAddButton(enable);
  }
  
  static final void addFilterFor(ExtensionFilterPanel panel)
  {
    panel.addFilterFromDirectory();
  }
  
  static final void removeFilterFor(ExtensionFilterPanel panel)
  {
    panel.removeSelectedFilter();
  }
  
  static final void addExtensionFor(ExtensionFilterPanel panel)
  {
    panel.addExtension();
  }
  
  static final void removeExtensionFor(ExtensionFilterPanel panel)
  {
    panel.removeExtension();
  }
  
  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
    throws T
  {
    // The cast to T is not checked at run time, so the given Throwable is thrown unchanged even
    // when checked. The RuntimeException return type only lets callers write throw sneakyThrow(t).
    throw (T)thrown;
  }
}
