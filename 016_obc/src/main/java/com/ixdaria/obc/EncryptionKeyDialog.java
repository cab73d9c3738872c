/*
 * Asks the user for an encryption key and records in result how the dialog was closed: 0 for
 * cancel, 1 for OK, 2 from setResultSkipAll and 3 from setResultSkipAllFiles. updateButtons,
 * reached from outside through the static refreshButtons, enables OK only while the trimmed key is
 * non-empty and the two skip buttons only while it is empty. A KeyDocumentListener is attached to
 * the password field's document. showDialog clears the field and shows the dialog, and callers
 * read getResult and getPassword once it is hidden.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Dialog;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import com.ixdaria.afc.ui.JDefaultTitledLineBorderPanel;
import com.ixdaria.afc.ui.JIxdariaLabel;

public class EncryptionKeyDialog extends BaseDialog implements InputDialog
{
    private final static Icon keyIcon = new ImageIcon(EncryptionKeyDialog.class.getResource("/images/subtitle_encryption.png"));
    private final static Icon skipIcon = new ImageIcon(EncryptionKeyDialog.class.getResource("/images/ico-b_skip.png"));
    private final static Icon skipAllIcon = new ImageIcon(EncryptionKeyDialog.class.getResource("/images/ico-b_skipall.png"));

    /**
     * Stays -1 until one of the four result setters closes the dialog.
     */
    protected int result = -1;

    JPanel contentPanel = new JPanel();
    BorderLayout contentLayout = new BorderLayout();
    JDefaultTitledLineBorderPanel keyPanel = new JDefaultTitledLineBorderPanel(Messages.bundle.getString("ENCRYPTING_KEY"), keyIcon);
    BorderLayout keyLayout = new BorderLayout();
    JPanel instructionPanel = new JPanel();
    BorderLayout instructionLayout = new BorderLayout(0, 2);
    JIxdariaLabel instructionLabel = new JIxdariaLabel(Messages.bundle.getString("ENCRYPTKEY_REQUEST_INSTRUCTION") + " :");

    PasswordInputField passwordField = new PasswordInputField();
    protected ActionButton skipButton = new SkipFileButton(this, Messages.bundle.getString("SKIP_FILE"), skipIcon);
    protected ActionButton skipAllButton = new SkipAllButton(this, Messages.bundle.getString("SKIP_ALL"), skipAllIcon);

    public EncryptionKeyDialog()
    {
        init();
    }

    public EncryptionKeyDialog(Dialog w)
    {
        super(w);
        init();
    }

    private final void init()
    {
        try
        {
            jbInit();
            // layoutButtons must follow jbInit because it places the contentPanel that jbInit
            // fills. An exception in any step is only printed, and the steps after it do not run.
            layoutButtons();
            addListeners();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private final void jbInit()
    {
        contentPanel.setLayout(contentLayout);
        keyPanel.setLayout(keyLayout);
        contentPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        contentPanel.setOpaque(false);
        instructionPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
        instructionPanel.setOpaque(false);
        instructionPanel.setLayout(instructionLayout);

        setTitle(Messages.bundle.getString("ENCRYPTING_KEY_REQUEST"));

        contentPanel.add(keyPanel, BorderLayout.CENTER);
        keyPanel.add(instructionPanel, BorderLayout.NORTH);
        instructionPanel.add(instructionLabel, BorderLayout.NORTH);
        instructionPanel.add(passwordField, BorderLayout.CENTER);
    }

    private final void layoutButtons()
    {
        getMainPanel().add(contentPanel, BorderLayout.CENTER);

        JPanel backupActionPanel = getButtonPanel();

        // Both buttons are inserted at index 1, so skipButton, added second, lands before
        // skipAllButton. The order becomes: existing component 0, skip, skip all, then the rest.
        // The panel must already hold at least one component, or Container.add throws
        // IllegalArgumentException.
        backupActionPanel.add(skipAllButton, 1);
        backupActionPanel.add(skipButton, 1);

        // OK starts disabled to match the empty field that showDialog provides.
        okButton.setEnabled(false);
    }

    private final void addListeners()
    {
        passwordField.getDocument().addDocumentListener(new KeyDocumentListener(this));
    }

    protected final void doCancel()
    {
        result = 0;
        hideDialog();
    }

    protected final void doHelp()
    {
    }

    protected final void hideDialog()
    {
        setVisible(false);
    }

    private final void updateButtons()
    {
        // Whitespace counts as empty because getPassword trims: typing "   " leaves OK disabled
        // and both skip buttons enabled.
        String key = getPassword();
        if ((key == null) || ("".equals(key)))
        {
            okButton.setEnabled(false);
            skipButton.setEnabled(true);
            skipAllButton.setEnabled(true);
        }
        else
        {
            okButton.setEnabled(true);
            skipButton.setEnabled(false);
            skipAllButton.setEnabled(false);
        }
    }

    protected final void doOK()
    {
        result = 1;
        hideDialog();
    }

    protected final void setResultSkipAll()
    {
        result = 2;
        hideDialog();
    }

    protected final void setResultSkipAllFiles()
    {
        result = 3;
        hideDialog();
    }

    public final String getPassword()
    {
        // Leading and trailing spaces are dropped, so a key that begins or ends with a space is
        // returned without it.
        String pswd = new String(passwordField.getPassword());
        return (pswd == null) ? "" : pswd.trim();
    }

    public final int getResult()
    {
        return result;
    }

    public final void showDialog()
    {
        // Only the field is cleared. result keeps the value from any earlier showing until a new
        // result setter runs.
        passwordField.setText("");
        setVisible(true);
    }

    static final void refreshButtons(EncryptionKeyDialog THIS)
    {
        THIS.updateButtons();
    }
}
