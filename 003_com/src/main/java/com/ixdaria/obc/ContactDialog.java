/*
 * Dialog for adding or editing a contact, with one name field and one email field. Typing in
 * either field re-runs the OK-state check, which enables OK only when both trimmed fields are
 * non-empty. On OK the email is validated and checked against a list of emails already in use. On
 * success the values are written into the ContactInfo and the result becomes 1; otherwise a
 * message is shown and the result stays 0. The static show methods build the dialog, show it, and
 * read the result after setVisible returns.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.event.DocumentListener;
import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.ui.JDefaultTitledLineBorderPanel;

public class ContactDialog
  extends BaseDialog
{
  private static final Icon contactIcon = new ImageIcon(ContactDialog.class.getResource("/images/subtitle_contact.png"));
  /**
   * 1 after a successful OK, 0 otherwise.
   */
  protected int result = 0;
  DocumentListener documentListener = new DocumentChangeListener3(this);
  protected ArrayList existingEmails = null;
  protected ContactInfo contact = null;
  JDefaultTitledLineBorderPanel contactPanel = new JDefaultTitledLineBorderPanel(Messages.res.getMessage("CONTACT"), contactIcon);
  JPanel fieldsPanel = new JPanel();
  BorderLayout outerLayout = new BorderLayout();
  JPanel labelPanel = new JPanel();
  BorderLayout fieldsLayout = new BorderLayout(8, 0);
  JPanel inputPanel = new JPanel();
  JPanel mainPanel = new JPanel();
  BorderLayout mainLayout = new BorderLayout();
  BorderLayout labelLayout = new BorderLayout(0, 2);
  JIxdariaLabel nameLabel = new JIxdariaLabel(Messages.res.getMessage("CONTACT_NAME") + " :");
  JIxdariaLabel emailLabel = new JIxdariaLabel(Messages.res.getMessage("CONTACT_EMAIL") + " :");
  BorderLayout inputLayout = new BorderLayout(0, 2);
  TextField nameField = new TextField();
  TextField emailField = new TextField();
  
  protected ContactDialog()
  {
    init();
  }
  
  protected ContactDialog(Dialog parent, ArrayList emails, ContactInfo _contact)
  {
    super(parent);
    init();
    setExistingEmails(emails);
    setContact(_contact);
  }
  
  /**
   * Exceptions from building or wiring the UI are printed rather than thrown, so the constructor
   * still completes.
   */
  private final void init()
  {
    try
    {
      jbInit();
      addToDialog();
      addListeners();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  private final void jbInit()
  {
    mainPanel.setLayout(mainLayout);
    mainPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    mainPanel.setOpaque(false);
    
    contactPanel.setLayout(outerLayout);
    
    fieldsPanel.setLayout(fieldsLayout);
    fieldsPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
    fieldsPanel.setOpaque(false);
    
    labelPanel.setLayout(labelLayout);
    labelPanel.setOpaque(false);
    labelPanel.add(nameLabel, "North");
    labelPanel.add(emailLabel, "Center");
    
    fieldsPanel.add(labelPanel, "West");
    
    inputPanel.setLayout(inputLayout);
    inputPanel.setOpaque(false);
    inputPanel.add(nameField, "North");
    inputPanel.add(emailField, "Center");
    
    fieldsPanel.add(inputPanel, "Center");
    
    contactPanel.add(fieldsPanel, "North");
    
    mainPanel.add(contactPanel, "North");
  }
  
  private final void addToDialog()
  {
    getCenterPanel().add(mainPanel, "North");
  }
  
  private final void addListeners()
  {
    nameField.getDocument().addDocumentListener(documentListener);
    emailField.getDocument().addDocumentListener(documentListener);
    
    emailField.addKeyListener(new KeyTypedHandler(this));
  }
  
  private final void updateOkState()
  {
    String name = nameField.getText().trim();
    String email = emailField.getText().trim();
    // For example, name "Ann" with email "  " trims to an empty email, so OK is disabled.
    okButton.setEnabled(("".equals(name) ? false : !"".equals(email)) != false);
  }
  
  protected final void hideDialog()
  {
    setVisible(false);
  }
  
  /**
   * On a validation error the info dialog is shown and the method returns before super.doOK,
   * leaving result at 0.
   */
  protected final void doOK()
  {
    try
    {
      saveContact();
    }
    catch (Exception e)
    {
      SettingsStore.showInfoDialog(this, e.getMessage());
      return;
    }
    result = 1;
    super.doOK();
  }
  
  public final int getResult()
  {
    return result;
  }
  
  protected final void saveContact()
    throws Exception
  {
    // With no contact nothing is validated or saved, yet doOK still sets result to 1.
    if (contact == null) {
      return;
    }
    String label = nameField.getText().trim();
    String email = emailField.getText().trim();
    if (!InputValidator.isValidEmail(email)) {
      throw new Exception(Messages.res.getMessage("INVALID_EMAIL"));
    }
    // indexOf uses equals, so the duplicate check is an exact, case-sensitive match on the trimmed
    // email.
    if ((existingEmails != null) && (existingEmails.indexOf(email) != -1)) {
      throw new Exception(Messages.res.getMessage("EMAIL_EXISTS_MSG"));
    }
    // The name is stored through setValue and the email through setLabel, and loadFields reads
    // them back the same way.
    contact.setValue(label);
    contact.setLabel(email);
  }
  
  protected final void loadFields()
  {
    String label = "";
    String email = "";
    if (contact != null)
    {
      label = contact.getValue();
      email = contact.getLabel();
    }
    nameField.setText(label);
    emailField.setText(email);
    
    updateOkState();
  }
  
  protected final void setContact(ContactInfo _contact)
  {
    contact = _contact;
    loadFields();
  }
  
  protected final void setExistingEmails(ArrayList emails)
  {
    existingEmails = emails;
  }
  
  public static final ContactInfo showAddDialog(Dialog parent, ArrayList existingEmails)
  {
    // The new contact gets the current time in milliseconds as its first value and empty strings
    // for the rest. It is returned only when OK succeeded, otherwise null.
    ContactInfo contact = new ContactInfo(Long.toString(System.currentTimeMillis()), "", "");
    ContactDialog dlg = new ContactDialog(parent, existingEmails, contact);
    dlg.setTitle(Messages.res.getMessage("ADD_NEW_CONTACT"));
    dlg.setVisible(true);
    if (dlg.getResult() != 1) {
      contact = null;
    }
    dlg.dispose();
    return contact;
  }
  
  public static final int showPropertiesDialog(Dialog parent, ArrayList existingEmails, ContactInfo contact)
  {
    // A null contact returns 0 without showing a dialog.
    if (contact == null) {
      return 0;
    }
    ContactDialog dlg = new ContactDialog(parent, existingEmails, contact);
    String title = Messages.res.getMessage("PROPERTIES");
    String email = contact.getLabel();
    // The contact's own email is removed from the caller's list so that keeping it unchanged is
    // not reported as a duplicate. The removal remains in the caller's list after the dialog
    // closes.
    if (existingEmails != null) {
      existingEmails.remove(email);
    }
    if ((email != null) && (!"".equals(email))) {
      title = title + " (" + email + ")";
    }
    dlg.setTitle(title);
    dlg.setVisible(true);
    int result = dlg.getResult();
    dlg.dispose();
    return result;
  }

  /**
   * Static entry point the document listener uses to reach the private updateOkState.
   */
  static final void handleDocumentChange(ContactDialog dialog)
  {
    dialog.updateOkState();
  }
}
