/*
 * Builds an encryption settings panel with a do-not-encrypt check box, a choice between the
 * default key and a custom key, and two password fields for the custom key and its confirmation.
 * Construction lays out the widgets, calls refreshState and then attaches listeners. Later item
 * changes enable or disable controls and call refreshState again. computeValid reports whether the
 * current choice is complete, and buildContent turns that choice into an EncryptionSettings whose
 * cipher parameters are fixed and whose key depends on the choice.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import com.ixdaria.afc.ui.JIxdariaLabel;

@SuppressWarnings("serial")
public class EncryptionPanel2 extends BaseIconPanel
{
    /**
     * Outer container holding optionsPanel; setTransparent gives it its own BorderLayout and
     * places it in the centre of this panel.
     */
    IconTextButton encryptionPanel = new IconTextButton(UIRes.res.getMessage("ENCRYPTION"), icon);
    BorderLayout mainLayout = new BorderLayout();
    JPanel optionsPanel = new JPanel();
    BorderLayout optionsLayout = new BorderLayout();
    JPanel passwordPanel = new JPanel();
    ThemedRadioButton defaultRadio = new ThemedRadioButton();
    JIxdariaLabel defaultLabel = new JIxdariaLabel(UIRes.res.getMessage("DEFAULT"));
    ThemedRadioButton customKeyRadio = new ThemedRadioButton();
    LnfCheckBox doNotEncryptCheckBox = new LnfCheckBox(UIRes.res.getMessage("DO_NOT_USE_ENCRYPTION"));
    JIxdariaLabel encryptingKeyLabel = new JIxdariaLabel(UIRes.res.getMessage("ENCRYPTING_KEY") + ":");
    JIxdariaLabel confirmKeyLabel = new JIxdariaLabel(UIRes.res.getMessage("CONFIRM_ENCRYPTING_KEY") + ":");
    StyledPasswordField encryptingKeyField = new StyledPasswordField();
    StyledPasswordField confirmKeyField = new StyledPasswordField();
    ButtonGroup placeholderGroup = new ButtonGroup();
    ButtonGroup optionGroup = new ButtonGroup();
    BorderLayout panelLayout = new BorderLayout();
    GridBagLayout passwordLayout = new GridBagLayout();

    public EncryptionPanel2()
    {
        try
        {
            // Widgets are laid out and given their initial states before any listener is attached,
            // so the initial setSelected(true) on the default radio fires no handler.
            setTransparent();
            initUiState();
            initListeners();
        }
        catch (Exception ex)
        {
            // A failure is only printed, so the constructor still returns, possibly with a partly
            // built panel.
            ex.printStackTrace();
        }
    }

    private final void setTransparent()
    {
        setLayout(mainLayout);
        optionsPanel.setLayout(optionsLayout);
        passwordPanel.setLayout(passwordLayout);

        optionsPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
        optionsPanel.setOpaque(false);
        passwordPanel.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 0));
        passwordPanel.setOpaque(false);

        encryptionPanel.setLayout(panelLayout);

        // The default key is preselected, so the key fields start disabled to match.
        defaultRadio.setSelected(true);
        confirmKeyField.setEnabled(false);
        encryptingKeyField.setEnabled(false);

        optionsPanel.add(doNotEncryptCheckBox, BorderLayout.NORTH);
        optionGroup.add(defaultRadio);
        optionGroup.add(customKeyRadio);

        encryptionPanel.add(optionsPanel, BorderLayout.NORTH);
        add(encryptionPanel, BorderLayout.CENTER);
        optionsPanel.add(passwordPanel, BorderLayout.SOUTH);

        // Row 0 holds the default radio and its label, which spans columns 1 and 2. Row 1 holds
        // the custom radio, key label and key field. Row 2 leaves column 0 empty so that the
        // confirm label and field line up under row 1. Only the row 0 label and the two fields
        // have weightx 1, and only the fields fill horizontally.
        passwordPanel.add(defaultRadio, new GridBagConstraints(0, 0, 1, 1, 0.0,
            0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 4), 0, 0));
        passwordPanel.add(defaultLabel, new GridBagConstraints(1, 0, 2, 1, 1.0,
            0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
        passwordPanel.add(customKeyRadio, new GridBagConstraints(0, 1, 1, 1, 0.0,
            0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(2, 0, 0, 4), 0, 0));
        passwordPanel.add(encryptingKeyLabel, new GridBagConstraints(1, 1, 1, 1,
            0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(2, 0, 0, 8), 0, 0));
        passwordPanel.add(encryptingKeyField, new GridBagConstraints(2, 1, 1, 1,
            1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(2, 0, 0, 0), 0, 0));
        passwordPanel.add(confirmKeyLabel, new GridBagConstraints(1, 2, 1, 1,
            0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(2, 0, 0, 8), 0, 0));
        passwordPanel.add(confirmKeyField, new GridBagConstraints(2, 2, 1, 1,
            1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(2, 0, 0, 0), 0, 0));
    }

    private final void initUiState()
    {
        refreshState();
    }

    private final void initListeners()
    {
        // Only the check box and the default radio get item listeners; selecting the custom radio
        // shows up as a deselection of the default radio, because both are in optionGroup.
        doNotEncryptCheckBox.addItemListener(new ItemChangeAdapter(this));
        defaultRadio.addItemListener(new OwnerItemListener(this));

        // Both key fields share documentListener, which is not declared in this class, so edits to
        // either field reach it.
        encryptingKeyField.getDocument().addDocumentListener(documentListener);
        confirmKeyField.getDocument().addDocumentListener(documentListener);

    }

    /**
     * Handles changes in the "do not encrypt" check box. When the check box is selected, the
     * remaining encryption options are greyed out.
     *
     * @param e an event object providing state change information
     */
    private final void onDoNotEncryptToggled(ItemEvent e)
    {
        // SELECTED means do not encrypt, so the options are enabled only on DESELECTED.
        setOptionsEnabled(e.getStateChange() != ItemEvent.SELECTED);
        refreshState();
    }

    /**
     * Handles changes in the default key radio button. The key fields are enabled while
     * the button is not selected.
     *
     * @param e an event object providing state change information
     */
    private final void onCustomKeyToggled(ItemEvent e)
    {
        setKeyFieldsEnabled(e.getStateChange() != ItemEvent.SELECTED);
        refreshState();
    }

    public final EncryptionSettings buildContent()
    {
        try
        {
            // Cipher, mode, padding and key length are constants; only the key varies with the UI
            // state.
            String cipher = "AES";
            String mode = "ECB";
            String padding = "PKCS7Padding";
            String key = "";
            int keyLength = 256;

            // The check box is tested first, so when it is ticked it overrides whichever radio is
            // selected and yields an empty key.
            if (doNotEncryptCheckBox.isSelected())
            {
                key = "";
            }
            else if (defaultRadio.isSelected())
            {
                // The default key is read from TreeUtil's current root node at call time, not from
                // anything stored in this panel.
                key = TreeUtil.getCurrentRootNode().getDefaultKey();
            }
            else
            {
                key = new String(encryptingKeyField.getPassword());

                // A mismatch throws an Exception with the ENCRYPT_KEY_NOTMATCH message. Fields
                // that are empty but equal pass here; only computeValid rejects an empty custom
                // key.
                if (!key.equals(new String(confirmKeyField.getPassword())))
                {
                    throw new Exception(UIRes.res.getMessage(
                        "ENCRYPT_KEY_NOTMATCH"));
                }
            }

            return new EncryptionSettings(key, cipher, mode, padding, keyLength);
        }
        catch (Throwable ex)
        {
            // The caught Throwable is rethrown unchanged through sneakyThrow, so the checked
            // Exception above leaves this method even though none is declared.
            throw sneakyThrow(ex);
        }
    }

    protected final void setOptionsEnabled(boolean status)
    {
        defaultRadio.setEnabled(status);
        defaultLabel.setEnabled(status);
        customKeyRadio.setEnabled(status);
        encryptingKeyLabel.setEnabled(status);
        confirmKeyLabel.setEnabled(status);
        // The key fields stay disabled unless the options are enabled and the custom radio is
        // selected. For example, unticking the check box while the default radio is selected
        // leaves them off.
        setKeyFieldsEnabled(status && customKeyRadio.isSelected());
    }

    protected final void setKeyFieldsEnabled(boolean status)
    {
        encryptingKeyField.setEnabled(status);
        confirmKeyField.setEnabled(status);
    }

    /**
     * Valid in every case except a custom key with either field empty; it does not compare the two
     * fields, which buildContent does.
     */
    protected final boolean computeValid()
    {
        boolean valid = true;

        if (doNotEncryptCheckBox.isSelected())
        {
            valid = true;
        }
        else if (defaultRadio.isSelected())
        {
            valid = true;
        }
        else if ("".equals(new String(encryptingKeyField.getPassword()))
                 || "".equals(new String(confirmKeyField.getPassword())))
        {
            valid = false;
        }
        else
        {
            valid = true;
        }

        return valid;
    }

    /**
     * Static forwarders that give code outside an instance a way to call the private item
     * handlers.
     */
    static final void doNotEncryptToggled(EncryptionPanel2 panel, ItemEvent e)
    {
        panel.onDoNotEncryptToggled(e);
    }

    static final void customKeyToggled(EncryptionPanel2 panel, ItemEvent e)
    {
        panel.onCustomKeyToggled(e);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // T is inferred as RuntimeException at the call site and the cast is erased at run time,
        // so the original Throwable is thrown as it is. The RuntimeException return type exists
        // only so that callers can write throw sneakyThrow(ex).
        throw (T) thrown;
    }
}
