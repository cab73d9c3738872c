/*
 * Edits a ContactInfo whose value holds the name and whose label holds the e-mail address. One
 * document listener watches both fields so OK is enabled only while both are non-blank after
 * trimming. On OK the address is checked for format and against a list of existing addresses,
 * written back to the same contact object, and result is set to 1. Both static helpers build the
 * dialog, read getResult after setVisible returns, and then dispose of it.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.ActionHandler4;
import com.ixdaria.obc.BaseDialog;
import com.ixdaria.obc.ContactInfo;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.event.DocumentListener;

/**
 * <p>A dialog box for creating or changing a contact's name and e-mail address.</p>
 */
public class ContactDialog extends BaseDialog
{
    /**
     * Loaded once for the class from a classpath image and shown in the header tab.
     */
    private static final Icon contactIcon =
        new ImageIcon(ContactDialog.class.getResource("/images/subtitle_contact.png"));

    /**
     * Stays 0 unless doOK gets through validation, so closing or cancelling reads as 0.
     */
    protected int result = 0;
    /**
     * A single listener instance is attached to the documents of both text fields in addListeners.
     */
    DocumentListener docListener = new DocumentChangeListener2(this);
    /**
     * Addresses the entered one must not equal; null turns off the duplicate check. The list is
     * the caller's own object, not a copy.
     */
    protected ArrayList existingEmails = null;
    /**
     * Updated in place by validateAndSave; when null, validation does nothing and OK still
     * succeeds.
     */
    protected ContactInfo contact = null;

    IconTabPanel headerPanel = new IconTabPanel(UIResources.UI.getString("CONTACT"),
                                                ContactDialog.contactIcon);
    JPanel formPanel = new JPanel();
    BorderLayout headerLayout = new BorderLayout();
    JPanel namePanel = new JPanel();
    /**
     * The 8-pixel horizontal gap separates the label column on the left from the field column.
     */
    BorderLayout formLayout = new BorderLayout(8, 0);
    JPanel emailPanel = new JPanel();

    JPanel outerPanel = new JPanel();
    BorderLayout outerLayout = new BorderLayout();

    /**
     * The labels and the fields use matching layouts with a 2-pixel vertical gap, so each label
     * lines up with its field.
     */
    BorderLayout namePanelLayout = new BorderLayout(0, 2);
    HeightLabel nameLabel =
        new HeightLabel(UIResources.UI.getString("CONTACT_NAME") + " :");
    HeightLabel emailLabel =
        new HeightLabel(UIResources.UI.getString("CONTACT_EMAIL") + " :");
    BorderLayout emailPanelLayout = new BorderLayout(0, 2);
    GradientTextField nameField = new GradientTextField();
    GradientTextField emailField = new GradientTextField();


    /**
     * <p>Constructor with unspecified parent.</p>
     */
    protected ContactDialog()
    {
        // No contact is loaded here, so the fields start empty until setContact is called.
        init();
    }

    /**
     * <p>Constructor with parent and list of existing e-mails.</p>
     */
    protected ContactDialog(Dialog parent,
                            ArrayList list,
                            ContactInfo contact)
    {
        super(parent);
        // Must run before setContact, because loading a contact writes into the fields and sets
        // the OK button state.
        init();

        setExistingEmails(list);
        setContact(contact);
    }


    private final void init()
    {
        try
        {
            // A failure while building is only printed; the dialog is still created.
            jbInit();
            addPanelToContent();
            addListeners();
        }
        catch (Exception x)
        {
            x.printStackTrace();
        }
    }

    private final void jbInit()
    {
        outerPanel.setLayout(outerLayout);
        outerPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        outerPanel.setOpaque(false);

        headerPanel.setLayout(headerLayout);
        formPanel.setLayout(formLayout);
        formPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
        formPanel.setOpaque(false);

        namePanel.setLayout(namePanelLayout);
        namePanel.setOpaque(false);
        namePanel.add(nameLabel, BorderLayout.NORTH);
        namePanel.add(emailLabel, BorderLayout.CENTER);
        formPanel.add(namePanel, BorderLayout.WEST);

        emailPanel.setLayout(emailPanelLayout);
        emailPanel.setOpaque(false);
        emailPanel.add(nameField, BorderLayout.NORTH);
        emailPanel.add(emailField, BorderLayout.CENTER);
        formPanel.add(emailPanel, BorderLayout.CENTER);

        headerPanel.add(formPanel, BorderLayout.NORTH);
        outerPanel.add(headerPanel, BorderLayout.NORTH);
    }

    private final void addPanelToContent()
    {
        getContentPanel().add(outerPanel, BorderLayout.NORTH);
    }

    private final void addListeners()
    {
        nameField.getDocument().addDocumentListener(docListener);
        emailField.getDocument().addDocumentListener(docListener);

        emailField.addKeyListener(new TypedKeyAdapter(this));
    }

    private final void updateOkButton()
    {
        // Trimming makes whitespace-only input count as empty, so it keeps OK disabled.
        String name = nameField.getText().trim();
        String email = emailField.getText().trim();

        // name and e-mail are both mandatory
        okButton.setEnabled(!"".equals(name) && !"".equals(email));
    }


    /**
     * <p>Closes this dialog.</p>
     */
    protected final void hideDialog()
    {
        this.setVisible(false);
    }


    protected final void doOK()
    {
        try
        {
            // On failure the message is shown and the method returns; result stays 0, the dialog's
            // OK processing stops, and the contact is untouched because the check throws before
            // either setter runs.
            validateAndSave();
        }
        catch (Exception x)
        {
            ActionHandler4.showInfoDialog(this, x.getMessage());
            return;
        }

        // Set before the base class's OK handling, so getResult reads 1 once the dialog is done.
        result = 1;

        super.doOK();
    }

    /**
     * <p>Returns 1 if the dialog was confirmed, otherwise 0.</p>
     */
    public final int getResult()
    {
        return result;
    }


    /**
     * <p>Validates all input fields in this dialog. The contact object
     * will be updated with new input values.</p>
     */
    protected final void validateAndSave()
        throws Exception
    {
        // With no contact there is nothing to validate or save.
        if (contact == null) { return; }

        String name = nameField.getText().trim();
        String email = emailField.getText().trim();

        // Format is checked first; the duplicate check uses indexOf, which compares the trimmed
        // text with equals, so an address that differs only in letter case is not treated as a
        // duplicate.
        if (!InputValidator.isValidEmail(email))
        {
            throw new Exception(UIResources.UI.getString("INVALID_EMAIL"));
        }
        else if (existingEmails != null && existingEmails.indexOf(email) != -1)
        {
            throw new Exception(UIResources.UI.getString("EMAIL_EXISTS_MSG"));
        }

        // The contact's value holds the person's name and its label holds the e-mail address.
        contact.setValue(name);
        contact.setLabel(email);
    }

    /**
     * <p>Loads all following information from contact:</p>
     *
     * <ul>
     * <li>Name</li>
     * <li>E-mail</li>
     * </ul>
     *
     * <p>If the contact is <code>null</code>, this method will use
     * blank values instead.</p>
     */
    protected final void loadFromContact()
    {
        String name = "";
        String email = "";

        if (contact != null)
        {
            name = contact.getValue();
            email = contact.getLabel();
        }

        nameField.setText(name);
        emailField.setText(email);
        // Keeps the OK state in step with the loaded values; a blank contact leaves OK disabled.
        updateOkButton();
    }


    protected final void setContact(ContactInfo newContact)
    {
        contact = newContact;
        loadFromContact();
    }

    protected final void setExistingEmails(ArrayList existing)
    {
        existingEmails = existing;
    }


    /**
     * <p>Shows this dialog in "add" mode.</p>
     */
    public static final ContactInfo showAddDialog(Dialog parent, ArrayList existing)
    {
        // The new contact is built from the current time in milliseconds as text plus two empty
        // strings.
        ContactInfo contact = new ContactInfo(Long.toString(System.currentTimeMillis()),
                                              "", "");

        ContactDialog cd = new ContactDialog(parent, existing, contact);
        cd.setTitle(UIResources.UI.getString("ADD_NEW_CONTACT"));
        cd.setVisible(true);

        // Any result other than 1 discards the new contact, so the caller gets null.
        if (cd.getResult() != 1)
        {
            // new entry is discarded
            contact = null;
        }

        cd.dispose();

        return contact;
    }

    /**
     * <p>Shows this dialog in "edit" mode for the specified contact.</p>
     */
    public static final int showEditDialog(Dialog parent, ArrayList existing, ContactInfo contact)
    {
        // With no contact to edit, no dialog is shown and 0 is returned.
        if (contact == null) { return 0; }

        ContactDialog cd = new ContactDialog(parent, existing, contact);

        String title = UIResources.UI.getString("PROPERTIES");
        String name = contact.getLabel();

        // Removes one entry equal to the contact's current address, so keeping that address does
        // not count as a duplicate. The same list was already stored by the constructor, so the
        // removal affects the dialog's check and the caller's list.
        if (existing != null)
        {
            // restrict conflict against all other e-mail addresses
            existing.remove(name);
        }

        if (name != null && !"".equals(name))
        {
            // The current address is added to the title in parentheses when it is non-blank.
            title += " (" + name + ")";
        }

        cd.setTitle(title);
        cd.setVisible(true);

        // Read before dispose so the value set by doOK is kept.
        int result = cd.getResult();

        cd.dispose();

        return result;
    }


    /**
     * Gives the document listener access to the private OK button check.
     */
    static final void refreshOkState(ContactDialog dialog)
    {
        // Static and package-level, so code in the same package can trigger the private OK-state
        // update.
        dialog.updateOkButton();
    }
}
