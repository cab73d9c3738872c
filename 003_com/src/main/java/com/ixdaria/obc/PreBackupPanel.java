/*
 * Edits the pre-backup commands of a backup set through an editable combo box, where each entry's
 * id is the command's program value and its text is the command's argument, used as its name.
 * Selecting an entry binds it to the command editor, typing in the combo renames the bound
 * command, and the add and remove buttons change the combo and the command list together. Before
 * the selection moves or a command is added, the editor's input is validated, and a failed check
 * undoes the move. When no command exists the combo shows a "NULL" placeholder and the editor is
 * unbound.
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
import com.ixdaria.afc.ui.JIxdariaComboBox;
import com.ixdaria.afc.ui.JDefaultTitledLineBorderPanel;

public class PreBackupPanel extends JDefaultTitledLineBorderPanel
{
  private static final Icon subtitleIcon = new ImageIcon(PreBackupPanel.class.getResource("/images/subtitle_prebk.png"));
  private static final Icon addIcon = new ImageIcon(PreBackupPanel.class.getResource("/images/ico-b_add.png"));
  private static final Icon removeIcon = new ImageIcon(PreBackupPanel.class.getResource("/images/ico-b_remove.png"));
  /**
   * Placeholder entry whose id "NULL" marks an empty list; onAdd clears it before adding the first
   * real entry.
   */
  protected NamedValue nullEntry = new NamedValue("NULL", UIRes.res.getMessage("NO_PRE_BACKUP_COMMAND_LINE_TOOL_DEFINED"));
  protected BackupSet backupSet = null;
  /**
   * The list returned by loadEntries; adds and removes made in this panel go to this list.
   */
  protected ArrayList commands = null;
  /**
   * True except while the panel itself changes the combo's selection or items; other classes read
   * it through isSuppressEvents.
   */
  private boolean suppressEvents = true;
  BorderLayout mainLayout = new BorderLayout();
  JPanel contentPanel = new JPanel();
  BorderLayout contentLayout = new BorderLayout();
  JPanel inputPanel = new JPanel();
  BorderLayout inputLayout = new BorderLayout(8, 0);
  SideLineBorder inputBorder = new SideLineBorder("Bottom");
  JIxdariaLabel nameLabel = new JIxdariaLabel(UIRes.res.getMessage("NAME") + " :");
  JIxdariaComboBox commandCombo = new JIxdariaComboBox();
  DocumentFilter documentFilter = new ComboTextFilter(this);
  CommandWorkDirPanel commandEditor = new CommandWorkDirPanel();
  SideLineBorder editorBorder = new SideLineBorder("Bottom");
  JPanel buttonPanel = new JPanel();
  FlowLayout buttonLayout = new FlowLayout(2, 4, 0);
  IconButton3 addButton = new IconButton2(this, UIRes.res.getMessage("ADD"), addIcon);
  IconButton3 removeButton = new RemoveIconButton(this, UIRes.res.getMessage("REMOVE"), removeIcon);

  public PreBackupPanel()
  {
    //set title and icon
    super(UIRes.res.getMessage("PRE_BACKUP"), subtitleIcon);
    // build layout
    try
    {
      // A failure while building is only printed, which leaves the panel partly set up.
      buildLayout();
      installDocumentFilter();
      addListeners();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private void buildLayout()
  {
    setLayout(mainLayout);
    contentPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
    contentPanel.setOpaque(false);
    contentPanel.setLayout(contentLayout);
    buttonPanel.setLayout(buttonLayout);
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, -4, 0, -4));
    buttonPanel.setOpaque(false);
    commandEditor.setBorder(editorBorder);
    inputPanel.setLayout(inputLayout);
    inputPanel.setBorder(inputBorder);
    inputPanel.setOpaque(false);
    commandCombo.setEditable(true);
    contentPanel.add(buttonPanel, "South");
    buttonPanel.add(addButton);
    buttonPanel.add(removeButton);
    add(contentPanel, "North");
    contentPanel.add(commandEditor, "Center");
    contentPanel.add(inputPanel, "North");
    inputPanel.add(commandCombo, "Center");
    inputPanel.add(nameLabel, "West");
  }

  private void installDocumentFilter()
  {
    // The filter is installed only when the combo editor is a text component backed by an
    // AbstractDocument; otherwise typing is not filtered.
    Component editorComponent = commandCombo.getEditor().getEditorComponent();
    if ((editorComponent instanceof JTextComponent))
    {
      Document document = ((JTextComponent)editorComponent).getDocument();
      if ((document instanceof AbstractDocument))
        ((AbstractDocument)document).setDocumentFilter(documentFilter);
    }
  }

  private final void addListeners()
  {
    commandCombo.addItemListener(new ItemStateHandler3(this));
    Component editorComponent = commandCombo.getEditor().getEditorComponent();
    // Every edit of the combo's text reaches onDocumentChanged through this listener.
    if ((editorComponent instanceof JTextComponent))
      ((JTextComponent)editorComponent).getDocument().addDocumentListener(new ProxyDocumentListener(this));
  }

  protected final void validateName(String currentId, String name)
    throws Exception
  {
    // A blank name throws. A name already used by a pre- or post-command of the set is refused
    // unless that command has currentId, so an entry that keeps its own name passes.
    if ((name == null) || ("".equals(name)))
      throw new Exception(UIRes.res.getMessage("NAME_CANNOT_BE_LEFT_BLANK"));
    Command existing = findEntryByNameInSet(backupSet, name);
    if (existing != null)
    {
      if ((currentId != null) && (!"".equals(currentId)) && (currentId.equals(existing.getProgram())))
        return;
      throw new Exception(UIRes.res.getMessage("THE_NAME_ALREADY_IN_USE") + " - \"" + name + "\"");
    }
  }

  private final void onItemStateChanged(ItemEvent event)
  {
    // Deselection events are ignored.
    if (event.getStateChange() != ItemEvent.SELECTED)
      return;
    try
    {
      // refresh validates the editor's current command; on failure the combo is moved back to the
      // entry still bound to the editor.
      refresh();
    }
    catch (Exception e)
    {
      // keep the entry being edited selected when it does not validate
      int index = -1;
      Command current = commandEditor.getHandler();
      String id = current != null ? current.getProgram() : null;
      ComboBoxModel model;
      // The bound command is found by matching its program to a NamedValue id; if none matches,
      // the error is shown and the new selection still loads.
      if ((id != null) && (!"".equals(id)) && ((model = commandCombo.getModel()) != null))
      {
        for (int j = 0; j < model.getSize(); j++)
        {
          Object element = model.getElementAt(j);
          if (((element instanceof NamedValue)) && (id.equals(((NamedValue)element).getName())))
          {
            index = j;
            break;
          }
        }
        if (index != -1)
        {
          suppressEvents = false;
          commandCombo.setSelectedIndex(index);
          suppressEvents = true;
        }
      }
      showMessage(e.getMessage());
      if (index != -1)
        return;
    }
    Object item = event.getItem();
    if ((item instanceof NamedValue))
      updateEditable(((NamedValue)item).getName());
  }

  private final void onAdd()
  {
    Object selected;
    // Nothing happens without a backup set or when the selection is not a NamedValue.
    if ((backupSet == null) || (!((selected = commandCombo.getSelectedItem()) instanceof NamedValue)))
      return;
    // A selected placeholder means the list is empty, so the placeholder is removed; otherwise the
    // current command must validate first.
    if ("NULL".equals(((NamedValue)selected).getName()))
      commandCombo.removeAllItems();
    else
      try
      {
        refresh();
      }
      catch (Exception e)
      {
        showMessage(e.getMessage());
        return;
      }
    // The id is the current time in milliseconds, the name comes from uniqueName, and the two
    // remaining values start empty.
    Command command = new Command(Long.toString(System.currentTimeMillis()), uniqueName(), "", "");
    if (commands != null)
      commands.add(command);
    NamedValue entry = new NamedValue(command.getProgram(), command.getArgument());
    // The entry is added and selected with the flag cleared, marking the change as made by the
    // panel; updateButtons then binds the editor to the new command.
    suppressEvents = false;
    commandCombo.addItem(entry);
    commandCombo.setSelectedItem(entry);
    suppressEvents = true;
    updateButtons(command);
  }

  private final void onDocumentChanged(DocumentEvent event)
  {
    String text = "";
    if (event == null)
      return;
    try
    {
      // The whole document text becomes the selected command's name and the combo entry's
      // description, so typing renames in place.
      text = event.getDocument().getText(0, event.getDocument().getLength());
    }
    catch (Exception e)
    {
      return;
    }
    Object selected = commandCombo.getSelectedItem();
    if ((selected instanceof NamedValue))
    {
      // The command is looked up only in the panel's list, so with no match the edit is not
      // stored.
      Command command = findEntryById(commands, ((NamedValue)selected).getName());
      if (command == null)
        return;
      command.setArgument(text);
      ((NamedValue)selected).setDescription(text);
    }
  }

  private final void onRemove()
  {
    Object selected = commandCombo.getSelectedItem();
    if (!(selected instanceof NamedValue))
      return;
    // The command leaves the list before its combo entry is removed; an empty combo gets the
    // placeholder back, and syncEditorState rebinds the editor to whatever is now selected.
    Command command = findEntryById(commands, ((NamedValue)selected).getName());
    if (command != null)
      commands.remove(command);
    suppressEvents = false;
    commandCombo.removeItem(selected);
    if (commandCombo.getItemCount() <= 0)
      commandCombo.addItem(nullEntry);
    syncEditorState();
    suppressEvents = true;
  }

  protected static final Command findEntryByIdInSet(BackupSet backupSet, String id)
  {
    Command found;
    // Pre-commands are searched before post-commands, so an id found in both returns the
    // pre-command.
    if ((backupSet == null) || (id == null))
      return null;
    if ((found = findEntryById(backupSet.getPreCommands(), id)) != null)
      return found;
    if ((found = findEntryById(backupSet.getPostCommands(), id)) != null)
      return found;
    return null;
  }

  protected static final Command findEntryById(ArrayList list, String id)
  {
    if ((list == null) || (list.size() <= 0) || (id == null))
      return null;
    // Both sides are trimmed before comparing; elements that are not Command are skipped and the
    // first match wins.
    id = id.trim();
    for (int i = 0; i < list.size(); i++)
    {
      Object element = list.get(i);
      if (element instanceof Command)
      {
        String entryId = ((Command)element).getProgram();
        if ((entryId != null) && (id.equals(entryId.trim())))
          return (Command)element;
      }
    }
    return null;
  }

  protected static final Command findEntryByNameInSet(BackupSet backupSet, String name)
  {
    Command found;
    if ((backupSet == null) || (name == null))
      return null;
    if ((found = findEntryByName(backupSet.getPreCommands(), name)) != null)
      return found;
    if ((found = findEntryByName(backupSet.getPostCommands(), name)) != null)
      return found;
    return null;
  }

  protected static final Command findEntryByName(ArrayList list, String name)
  {
    if ((list == null) || (list.size() <= 0) || (name == null))
      return null;
    // Names are compared against each command's argument, trimmed on both sides and
    // case-sensitive.
    name = name.trim();
    for (int i = 0; i < list.size(); i++)
    {
      Object element = list.get(i);
      if (element instanceof Command)
      {
        String entryName;
        if (((entryName = ((Command)element).getArgument()) != null) && (name.equals(entryName.trim())))
          return (Command)element;
      }
    }
    return null;
  }

  protected String defaultName()
  {
    return UIRes.res.getMessage("NEW_PRE_BACKUP_COMMAND_LINE_TOOL");
  }

  // appends a counter, starting at 2, until the name is not taken
  protected final String uniqueName()
  {
    String name = defaultName();
    int i = 1;
    // Names are checked across the set's pre- and post-commands; e.g. with "X" and "X (2)" taken,
    // the loop tries "X", then "X (2)", then returns "X (3)".
    while (findEntryByNameInSet(backupSet, name) != null)
    {
      i++;
      name = defaultName() + " (" + i + ")";
    }
    return name;
  }

  public final void refresh() throws Exception
  {
    commandEditor.validateInput();
  }

  public final void setBackupSet(BackupSet backupSet)
  {
    // The set must be stored first because loadEntries reads it; refreshModel then rebuilds the
    // combo from the loaded list.
    this.backupSet = backupSet;
    commands = loadEntries();
    refreshModel();
  }

  protected ArrayList loadEntries()
  {
    ArrayList list;
    if (backupSet == null)
      return null;
    // A set without a pre-command list gets a new empty one attached, so commands added later are
    // kept in the set.
    if ((list = backupSet.getPreCommands()) == null)
    {
      list = new ArrayList();
      backupSet.setPreCommands(list);
    }
    return list;
  }

  protected final void refreshModel()
  {
    DefaultComboBoxModel model = new DefaultComboBoxModel();
    if (commands != null)
      for (int i = 0; i < commands.size(); i++)
      {
        Object element = commands.get(i);
        if ((element instanceof Command))
          model.addElement(new NamedValue(((Command)element).getProgram(), ((Command)element).getArgument()));
        else
        {
          // Elements that are not Command are removed from the list itself; decrementing i keeps
          // the next element from being skipped.
          commands.remove(i);
          i--;
        }
      }
    if (model.getSize() <= 0)
      model.addElement(nullEntry);
    // A new DefaultComboBoxModel selects the first element added, so the editor binds to the first
    // command, or is unbound for the placeholder.
    commandCombo.setModel(model);
    Object selected = commandCombo.getSelectedItem();
    if ((selected instanceof NamedValue))
      updateEditable(((NamedValue)selected).getName());
  }

  private final void updateButtons(Command command)
  {
    commandEditor.setHandler(command);
    // A null command, as with the placeholder, locks the combo text and disables remove.
    if (command == null)
    {
      commandCombo.setEditable(false);
      removeButton.setEnabled(false);
    }
    else
    {
      commandCombo.setEditable(true);
      removeButton.setEnabled(true);
    }
  }

  private final void syncEditorState()
  {
    Object selected = commandCombo.getSelectedItem();
    updateEditable((selected instanceof NamedValue) ? ((NamedValue)selected).getName() : null);
  }

  private final void updateEditable(String id)
  {
    // The id is resolved against both pre- and post-commands of the set, not only against the
    // panel's list.
    Command command = findEntryByIdInSet(backupSet, id);
    updateButtons(command);
  }

  private final void showMessage(String message)
  {
    // The message is shown only when the panel sits inside a Dialog or Frame; otherwise it is
    // dropped.
    Container ancestor = getTopLevelAncestor();
    if ((ancestor instanceof Dialog))
      new MessageDialog((Dialog)ancestor, message, 0).setVisible(true);
    else if ((ancestor instanceof Frame))
      new MessageDialog((Frame)ancestor, message, 0).setVisible(true);
  }

  /**
   * These static bridges give other classes of the package access to the private flag and
   * handlers.
   */
  static final boolean isSuppressEvents(PreBackupPanel panel)
  {
    return panel.suppressEvents;
  }

  static final void handleItemEvent(PreBackupPanel panel, ItemEvent event)
  {
    panel.onItemStateChanged(event);
  }

  static final void handleDocumentEvent(PreBackupPanel panel, DocumentEvent event)
  {
    panel.onDocumentChanged(event);
  }

  static final void showError(PreBackupPanel panel, String message)
  {
    panel.showMessage(message);
  }

  static final void handleAdd(PreBackupPanel panel)
  {
    panel.onAdd();
  }

  static final void handleRemove(PreBackupPanel panel)
  {
    panel.onRemove();
  }
}
