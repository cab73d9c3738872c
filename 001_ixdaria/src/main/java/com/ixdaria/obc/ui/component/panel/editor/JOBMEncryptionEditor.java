/*
 * Builds a Swing panel for choosing how data is encrypted: a default option, or a custom option
 * that either turns encryption off or sets algorithm, mode, key length and a confirmed key. The
 * constructor lays out nested panels, loads the algorithm list, registers listeners, then syncs
 * the key-length rows and starts in custom mode with encryption off. Item events reach private
 * handlers through the static dispatch methods; these show or hide the custom panel, enable or
 * disable the options and refresh the key-length rows. setEncryption copies stored settings into
 * the widgets, isInputValid checks the key fields, and getEncryption reads the widgets back into
 * an EncryptionConfig.
 */
package com.ixdaria.obc.ui.component.panel.editor;

import com.ixdaria.afc.ui.JIxdariaCheckBoxPanel;
import com.ixdaria.afc.ui.JIxdariaComboBox;
import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.ui.JIxdariaPasswordField;
import com.ixdaria.afc.ui.JIxdariaRadioButtonPanel;
import com.ixdaria.afc.ui.JDefaultTitledLineBorderPanel;
import com.ixdaria.backup.ChoiceItem;
import com.ixdaria.backup.ConfigurationFile;
import com.ixdaria.backup.EncryptionConfig;
import com.ixdaria.backup.EncryptionSettings;
import com.ixdaria.obc.ui.ComponentAccessHelper;
import com.ixdaria.obc.ui.LoginSettingsStore;
import com.ixdaria.obc.ui.UIResources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class JOBMEncryptionEditor extends JEncryptionEditor
{
    /**
     * Key type that setEncryption maps to a checked no-encryption box; any other key type except
     * "PWD" leaves the box unchecked.
     */
    private static final String NONE_ENCRYPTION_TYPE = "NOENCRYPT";

    /** The custom border color */
    protected Color customBorderColor = com.ixdaria.afc.util.ColorUtil.fromHex("CECECE");

    /**
     * Constructor of this class
     */
    public JOBMEncryptionEditor()
    {
        // Any exception during setup is printed and swallowed, so the constructor still returns a
        // panel that may be only partly built.
        try
        {
            // Component initialization
            layoutComponents();

            // The model is filled before addListeners runs, so selecting index 0 here does not
            // reach the algorithm listener.
            initModel();

            addListeners();

            // Called directly because onAlgorithmStateChanged ignores events until the inherited
            // initialized flag is set, so the key-length rows must be matched to the first
            // algorithm here.
            updateKeyLengthVisibility();

            // initHelpIds may have selected the default option when the custom option is hidden;
            // custom is only forced back on when it is visible.
            if (jCustomRadioButton.isVisible())
            {
                jCustomRadioButton.setSelected(true);
            }

            // Done after addListeners so the no-encryption listener sees the change and the option
            // rows start disabled.
            jNoEncryptionCheckBox.setSelected(true); // select the no - encryption by default
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /** Algorithm choice items. */
    protected ChoiceItem[] algorithms = {
            new ChoiceItem("Twofish"),
            new ChoiceItem("DESede"),
            new ChoiceItem("AES")
    };

    /**
     * Field initializers run before the constructor body, so every component below exists when
     * layoutComponents is called.
     */
    BorderLayout thisBorderLayout = new BorderLayout();
    JDefaultTitledLineBorderPanel jEncryptionPanel = new JDefaultTitledLineBorderPanel(UIResources.resources.getMessage("ENCRYPTION"), encryptionTIcon);
    BorderLayout jEncryptionPanelBorderLayout = new BorderLayout();
    JPanel jEncryptionCtPanel = new JPanel();
    BorderLayout jEncryptionCtPanelBorderLayout = new BorderLayout();
    JPanel jHowPanel = new JPanel();
    JPanel jCustomPanel = new JPanel();
    /**
     * Zero rows with one column stacks the two choice buttons vertically with a 2-pixel gap; the
     * other GridLayouts below use the same pattern.
     */
    GridLayout jHowPanelGridLayout = new GridLayout(0, 1, 0, 2);
    JIxdariaRadioButtonPanel jDefaultRadioButton = new JIxdariaRadioButtonPanel(UIResources.resources.getMessage("DEFAULT"));
    JIxdariaRadioButtonPanel jCustomRadioButton = new JIxdariaRadioButtonPanel(UIResources.resources.getMessage("CUSTOM"));
    JIxdariaCheckBoxPanel jNoEncryptionCheckBox = new JIxdariaCheckBoxPanel(UIResources.resources.getMessage("DO_NOT_USE_ENCRYPTION"));
    BorderLayout jCustomPanelBorderLayout = new BorderLayout(0, 2);
    JPanel jUseEncryptionPanel = new JPanel();
    JPanel jModePanel = new JPanel();
    BorderLayout useEncryptionBorderLayout = new BorderLayout(0, 2);
    JPanel jWEncryptingKeyPanel = new JPanel();
    JPanel jCEncryptingKeyPanel = new JPanel();
    JIxdariaLabel jEncryptingKeyLabel = new JIxdariaLabel(UIResources.resources.getMessage("ENCRYPTING_KEY") + " :");
    JIxdariaLabel jConfirmKeyLabel = new JIxdariaLabel(UIResources.resources.getMessage("CONFIRM_ENCRYPTING_KEY") + " :");
    GridLayout WEncryptingKeyGridLayout = new GridLayout(0, 1, 0, 2);
    GridLayout cEncryptingKeyGridLayout = new GridLayout(0, 1, 0, 2);
    /**
     * The 21-pixel top inset pushes the custom panel's contents down below the choice buttons.
     */
    EmptyBorder customBorder = new CustomPanelBorder(this, 21, 0, 0, 0);
    JPanel jAlgorithmPanel = new JPanel();
    JIxdariaLabel jModeLabel = new JIxdariaLabel(UIResources.resources.getMessage("MODE") + " :");
    JIxdariaRadioButtonPanel jECBModeRadioButton = new JIxdariaRadioButtonPanel("ECB");
    JIxdariaRadioButtonPanel jCBCModeRadioButton = new JIxdariaRadioButtonPanel("CBC");
    FlowLayout jAlgorithmPanelFlowLayout = new FlowLayout(FlowLayout.LEFT, 8, 0);
    JIxdariaLabel jAlgorithmLabel = new JIxdariaLabel(UIResources.resources.getMessage("ALGORITHM") + " :");
    JIxdariaComboBox jAlgorithmComboBox = new JIxdariaComboBox();
    JIxdariaPasswordField jEncryptingKeyPasswordField = new JIxdariaPasswordField();
    JIxdariaPasswordField jConfirmKeyPasswordField = new JIxdariaPasswordField();
    /**
     * Each ButtonGroup holds the inner radio buttons of the panels, so selecting one mode, choice
     * or key length deselects the other.
     */
    ButtonGroup modeButtonGroup = new ButtonGroup();
    ButtonGroup howButtonGroup = new ButtonGroup();
    JPanel jEncryptingKeyPanel = new JPanel();
    BorderLayout encryptingKeyBorderLayout = new BorderLayout(8, 0);
    JPanel jCModePanel = new JPanel();
    BorderLayout modeBorderLayout = new BorderLayout(8, 2);
    BorderLayout cModeBorderLayout = new BorderLayout(0, 2);
    JPanel jKeyLengthPanel = new JPanel();
    BorderLayout keyLengthBorderLayout = new BorderLayout(8, 0);
    JPanel jKeyLengthFieldPanel = new JPanel();
    JIxdariaLabel jKeyLengthLabel = new JIxdariaLabel(UIResources.resources.getMessage("KEY_LENGTH") + " :");
    BorderLayout keyLengthFieldBorderLayout = new BorderLayout();
    /**
     * Fixed 128-bit label shown in place of the 128/256 options when DESede is selected;
     * updateKeyLengthVisibility toggles the two.
     */
    JIxdariaLabel j128BitsLenghtLabel = new JIxdariaLabel(UIResources.resources.getMessage("BITS", "128"));
    JPanel jKeyLengthOptionPanel = new JPanel();
    GridLayout keyLengthOptionGridLayout = new GridLayout(0, 1, 0, 2);
    JIxdariaRadioButtonPanel j128BitsLenghtRadioButton = new JIxdariaRadioButtonPanel(UIResources.resources.getMessage("BITS", "128"));
    JIxdariaRadioButtonPanel j256BitsLenghtRadioButton = new JIxdariaRadioButtonPanel(UIResources.resources.getMessage("BITS", "256"));
    ButtonGroup keyLengthButtonGroup = new ButtonGroup();

    /**
     * Component initialization.
     */
    private void layoutComponents()
    {
        // set layout
        this.setLayout(thisBorderLayout);
        // Layout tree: jEncryptionPanel holds jEncryptionCtPanel, whose north row has the
        // default/custom buttons and whose center has jCustomPanel.
        jEncryptionCtPanel.setLayout(jEncryptionCtPanelBorderLayout);
        jHowPanel.setLayout(jHowPanelGridLayout);
        jEncryptionCtPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
        jEncryptionCtPanel.setOpaque(false);
        jCustomPanel.setBorder(customBorder);
        jCustomPanel.setOpaque(false);
        jCustomPanel.setLayout(jCustomPanelBorderLayout);

        jUseEncryptionPanel.setLayout(useEncryptionBorderLayout);
        jWEncryptingKeyPanel.setLayout(WEncryptingKeyGridLayout);
        jCEncryptingKeyPanel.setLayout(cEncryptingKeyGridLayout);
        jModePanel.setLayout(modeBorderLayout);
        jUseEncryptionPanel.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 0));
        jUseEncryptionPanel.setOpaque(false);
        jWEncryptingKeyPanel.setOpaque(false);
        jModePanel.setOpaque(false);
        jCEncryptingKeyPanel.setOpaque(false);
        jHowPanel.setOpaque(false);
        jAlgorithmPanel.setLayout(jAlgorithmPanelFlowLayout);
        // FlowLayout puts its 8-pixel horizontal gap before the first component as well as between
        // them; the -8 left and right insets cancel that edge gap so the algorithm label lines up
        // with the rows below.
        jAlgorithmPanel.setBorder(BorderFactory.createEmptyBorder(0, -8, 0, -8));
        jAlgorithmPanel.setOpaque(false);
        // Starting selections (CBC, custom, 256 bits) apply until setEncryption or the user
        // changes them.
        jCBCModeRadioButton.setSelected(true);
        jCustomRadioButton.setSelected(true);
        jEncryptionPanel.setLayout(jEncryptionPanelBorderLayout);
        jEncryptingKeyPanel.setLayout(encryptingKeyBorderLayout);
        jEncryptingKeyPanel.setOpaque(false);
        jCModePanel.setLayout(cModeBorderLayout);
        jModeLabel.setVerticalAlignment(JIxdariaLabel.TOP);
        jCModePanel.setOpaque(false);
        jKeyLengthPanel.setLayout(keyLengthBorderLayout);
        jKeyLengthFieldPanel.setLayout(keyLengthFieldBorderLayout);
        jKeyLengthOptionPanel.setLayout(keyLengthOptionGridLayout);
        jKeyLengthLabel.setVerticalAlignment(JIxdariaLabel.TOP);
        jKeyLengthPanel.setOpaque(false);
        jKeyLengthFieldPanel.setOpaque(false);
        jKeyLengthOptionPanel.setOpaque(false);
        j256BitsLenghtRadioButton.setSelected(true);

        // add component
        jHowPanel.add(jDefaultRadioButton);
        // jCustomPanel carries the no-encryption box on top and jUseEncryptionPanel below it; that
        // panel stacks the algorithm and mode rows, then key length, then the two key fields.
        jHowPanel.add(jCustomRadioButton);
        jEncryptionCtPanel.add(jCustomPanel, BorderLayout.CENTER);
        jEncryptionCtPanel.add(jHowPanel, BorderLayout.NORTH);
        jAlgorithmPanel.add(jAlgorithmLabel);
        jAlgorithmPanel.add(jAlgorithmComboBox);
        jWEncryptingKeyPanel.add(jEncryptingKeyLabel);
        jWEncryptingKeyPanel.add(jConfirmKeyLabel);
        jCEncryptingKeyPanel.add(jEncryptingKeyPasswordField);
        jCEncryptingKeyPanel.add(jConfirmKeyPasswordField);
        modeButtonGroup.add(jECBModeRadioButton.getRadioButton());
        modeButtonGroup.add(jCBCModeRadioButton.getRadioButton());
        howButtonGroup.add(jDefaultRadioButton.getRadioButton());
        howButtonGroup.add(jCustomRadioButton.getRadioButton());
        jCustomPanel.add(jNoEncryptionCheckBox, BorderLayout.NORTH);
        jCustomPanel.add(jUseEncryptionPanel, BorderLayout.CENTER);
        jEncryptionPanel.add(jEncryptionCtPanel, BorderLayout.NORTH);
        this.add(jEncryptionPanel, BorderLayout.CENTER);
        jEncryptingKeyPanel.add(jCEncryptingKeyPanel, BorderLayout.CENTER);
        jEncryptingKeyPanel.add(jWEncryptingKeyPanel, BorderLayout.WEST);
        jUseEncryptionPanel.add(jEncryptingKeyPanel, BorderLayout.SOUTH);
        jModePanel.add(jCModePanel, BorderLayout.CENTER);
        jModePanel.add(jModeLabel, BorderLayout.WEST);
        jModePanel.add(jAlgorithmPanel, BorderLayout.NORTH);
        jCModePanel.add(jCBCModeRadioButton, BorderLayout.CENTER);
        jCModePanel.add(jECBModeRadioButton, BorderLayout.NORTH);
        jUseEncryptionPanel.add(jKeyLengthPanel, BorderLayout.CENTER);
        jKeyLengthPanel.add(jKeyLengthFieldPanel, BorderLayout.CENTER);
        jKeyLengthPanel.add(jKeyLengthLabel, BorderLayout.WEST);
        jKeyLengthFieldPanel.add(jKeyLengthOptionPanel, BorderLayout.CENTER);
        jKeyLengthOptionPanel.add(j128BitsLenghtRadioButton);
        jKeyLengthFieldPanel.add(j128BitsLenghtLabel, BorderLayout.NORTH);
        jKeyLengthOptionPanel.add(j256BitsLenghtRadioButton);
        keyLengthButtonGroup.add(j128BitsLenghtRadioButton.getRadioButton());
        keyLengthButtonGroup.add(j256BitsLenghtRadioButton.getRadioButton());
        jUseEncryptionPanel.add(jModePanel, BorderLayout.NORTH);

    }// end method

    /**
     * Initializes the component's models such as choice and list.
     */
    private void initModel()
    {
        // The combo shows the algorithms array in order, so index 0 is Twofish and setEncryption's
        // fallback index also lands there.
        jAlgorithmComboBox.setModel(new DefaultComboBoxModel(algorithms));
        jAlgorithmComboBox.setSelectedIndex(0);

        // fireInputChanged is inherited; it is called once here before any listener is attached.
        fireInputChanged();
        // apply component access ids
        this.initHelpIds();
    }

    /**
     * Applies the component access ids and adjusts the choice buttons
     * to the visible options.
     */
    private void initHelpIds()
    {
        // Access ids are applied to the whole editor and to each option group;
        // setEncryptionEnabled reapplies the inner ones.
        ComponentAccessHelper.applyAccess(this, "OBM-NBSW-10003");
        ComponentAccessHelper.applyAccess(jDefaultRadioButton, "OBM-NBSWES-10001");
        ComponentAccessHelper.applyAccess(jCustomRadioButton, "OBM-NBSWES-10002");
        ComponentAccessHelper.applyAccess(jNoEncryptionCheckBox, "OBM-NBSWES-10003");
        ComponentAccessHelper.applyAccess(jAlgorithmPanel, "OBM-NBSWES-10004");
        ComponentAccessHelper.applyAccess(jModePanel, "OBM-NBSWES-10005");
        ComponentAccessHelper.applyAccess(jKeyLengthPanel, "OBM-NBSWES-10006");
        ComponentAccessHelper.applyAccess(jEncryptingKeyPanel, "OBM-NBSWES-10007");

        // Only one of the two choices may be visible; in that case the visible one is locked so
        // the user cannot switch away from it.
        if (!jDefaultRadioButton.isVisible() && jCustomRadioButton.isVisible())
        {
            // Custom was already selected in layoutComponents, so disabling it leaves custom as a
            // fixed choice.
            jCustomRadioButton.setButtonEnabled(false);
        }
        else if (jDefaultRadioButton.isVisible() && !jCustomRadioButton.isVisible())
        {
            // With only the default choice visible, it is selected and locked, and the custom
            // options are hidden because they can never apply.
            jDefaultRadioButton.setSelected(true);
            jDefaultRadioButton.setButtonEnabled(false);
            setCustomPanelVisible(false);
        }
    }

    /**
     * Add all the listeners associated with the component.
     */
    private void addListeners()
    {
        // Each listener gets this editor and reaches the private handlers through the static
        // dispatch methods at the end of the class.
        jDefaultRadioButton.addItemListener(new DefaultRadioItemListener(this));

        jNoEncryptionCheckBox.addItemListener(new NoEncryptionItemListener(this));

        jAlgorithmComboBox.addItemListener(new AlgorithmItemListener(this));

        // One inherited document listener watches both key fields so typing in either can
        // re-evaluate the input.
        jEncryptingKeyPasswordField.getDocument().addDocumentListener(documentListener);
        jConfirmKeyPasswordField.getDocument().addDocumentListener(documentListener);
    }

    private void onAlgorithmStateChanged(ItemEvent e)
    {
        // Deselect events are skipped so each algorithm change is handled once, for the newly
        // chosen item.
        if (e.getStateChange() == ItemEvent.SELECTED && initialized)
        {
            updateKeyLengthVisibility();
        }
    }

    private void updateKeyLengthVisibility()
    {
        Object item = jAlgorithmComboBox.getSelectedItem();
        // A null or non-ChoiceItem selection leaves the key-length rows unchanged.
        if (!(item instanceof ChoiceItem))
            return;
        // Example: choosing DESede shows the fixed 128-bit label and hides the 128/256 options;
        // choosing AES or Twofish does the reverse. getEncryption reads this visibility to decide
        // the key length.
        boolean des = "DESede".equals(((ChoiceItem) item).getType());

        j128BitsLenghtLabel.setVisible(des);
        jKeyLengthOptionPanel.setVisible(!des);
    }

    private void onDefaultRadioChanged(ItemEvent e)
    {
        // The custom panel is visible only while the default option is not selected.
        setCustomPanelVisible(e.getStateChange() != ItemEvent.SELECTED);
        // refreshLayout is called because hiding or showing the custom panel changes the editor's
        // size.
        refreshLayout();
        fireInputChanged();
    }

    private void onNoEncryptionChanged(ItemEvent e)
    {
        // Checking the box disables every option under jUseEncryptionPanel; unchecking re-enables
        // them.
        setEncryptionEnabled(e.getStateChange() != ItemEvent.SELECTED);
        fireInputChanged();
    }

    /**
     * Returns <code>true</code> if the input is valid.
     * 
     * @return <code>true</code> if the input is valid;
     *         <code>false</code> otherwise.
     */
    @Override
    protected boolean isInputValid()
    {
        // The default option needs no user input, and neither does turning encryption off, so both
        // pass at once.
        if (this.jDefaultRadioButton.isSelected())
        {
            return true;
        }

        if (this.jNoEncryptionCheckBox.isSelected())
        {
            return true;
        }

        // Custom encryption needs both key fields filled; whether they match is checked only in
        // getEncryption. Example: key "abc" with an empty confirm field is invalid.
        if ("".equals(this.jEncryptingKeyPasswordField.getPasswordText()) || "".equals(this.jConfirmKeyPasswordField.getPasswordText()))
        {
            return false;
        }

        return true;
    }

    /**
     * Sets the encryption type
     * 
     * @param encryption the encryption settings
     */
    @Override
    public void setEncryption(EncryptionSettings encryption)
    {
        // The encryption settings, its key type and, on the custom path, its mode must be
        // non-null, since equals is called on them directly.
        String ktype = encryption.getKeyType();
        // Key type "PWD" selects the default option; any other key type fills the custom widgets.
        if (!ktype.equals("PWD"))
        {
            if (jCustomRadioButton.isVisible())
            {
                jCustomRadioButton.setSelected(true);
            }
            jNoEncryptionCheckBox.setSelected(ktype.equals(NONE_ENCRYPTION_TYPE));

            int index = ChoiceItem.indexOf(algorithms, encryption.getAlgorithm());
            // A negative index means the algorithm is not in the list; the combo then falls back
            // to 0, Twofish.
            jAlgorithmComboBox.setSelectedIndex(index < 0 ? 0 : index);

            String mode = encryption.getMode();
            // Any mode other than "CBC", including an unknown one, selects ECB.
            if (mode.equals("CBC"))
            {
                jCBCModeRadioButton.setSelected(true);
            }
            else
            {
                jECBModeRadioButton.setSelected(true);
            }

            // Any length other than 256, such as 192 or 0, selects 128; for DESede the options
            // stay hidden and the radio state is ignored.
            if (encryption.getKeyLength() == 256)
            {
                j256BitsLenghtRadioButton.setSelected(true);
            }
            else
            {
                j128BitsLenghtRadioButton.setSelected(true);
            }

            // The stored key goes into both fields so the key fields pass isInputValid and match
            // when getEncryption runs.
            String key = encryption.getHashKey();
            jEncryptingKeyPasswordField.setText(key);
            // auto fill password key confirm
            jConfirmKeyPasswordField.setText(key);
        }
        else
        {
            jDefaultRadioButton.setSelected(true);
        }
    } // end setEncryption()

    /**
     * Gets the encryption.
     * 
     * @return The encryption.
     */
    @Override
    public EncryptionConfig getEncryption()
    {
        String key = "";
        String confirmKey = "";
        String mode = "";
        String algorithm = "";
        // Padding is always PKCS7Padding, and 256 stays the key length on the default path.
        String paddScheme = "PKCS7Padding";
        int keyLength = 256;

        if (this.jDefaultRadioButton.isSelected())
        {
            // The default option takes its key from the stored login configuration and always uses
            // AES in ECB mode.
            ConfigurationFile credential = LoginSettingsStore.getConfiguration();
            key = credential.getEncryptionKey();
            algorithm = "AES";
            mode = "ECB";
        }
        else if (!this.jNoEncryptionCheckBox.isSelected())
        {
            key = this.jEncryptingKeyPasswordField.getPasswordText();
            confirmKey = this.jConfirmKeyPasswordField.getPasswordText();

            if ("".equals(key))
            {
                try
                {
                    throw new Exception("Encrypting key cannot be empty!");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            // A mismatch throws an unchecked exception with the localized message, so callers of
            // getEncryption must be ready for it.
            if (!key.equals(confirmKey))
            {
                throw new IllegalArgumentException(UIResources.resources.getMessage("ENCRYPT_KEY_NOTMATCH"));
            }
            // If the combo selection is not a ChoiceItem, algorithm stays empty and the result
            // becomes no encryption.
            Object algorithmItem = jAlgorithmComboBox.getSelectedItem();
            if (algorithmItem instanceof ChoiceItem)
            {
                algorithm = ((ChoiceItem) algorithmItem).getType();
            }

            mode = this.jECBModeRadioButton.isSelected() ? "ECB" : "CBC";

            // The option panel is hidden only for DESede; example: AES with the 128 button
            // selected gives 128, with 256 selected gives 256.
            if (jKeyLengthOptionPanel.isVisible())
            {
                // only 128/256 for non-DESede
                keyLength = this.j128BitsLenghtRadioButton.isSelected() ? 128 : 256;
            }
            else
            {
                // DESede: keyLength is not user-selectable
                keyLength = 128;
            }
        }
        // An empty algorithm means the no-encryption box was checked, or no valid algorithm was
        // chosen; example: custom, AES, CBC, 128 bits and key "k" in both fields gives
        // EncryptionConfig("k", "AES", "CBC", "PKCS7Padding", 128).
        return ("".equals(algorithm) ? EncryptionConfig.noEncryption() : new EncryptionConfig(key, algorithm, mode, paddScheme, keyLength));
    }

    protected void setCustomPanelVisible(boolean b)
    {
        // Only hides the panel; the caller handles relayout, as onDefaultRadioChanged does with
        // refreshLayout.
        this.jCustomPanel.setVisible(b);
    }

    protected void setEncryptionEnabled(boolean b)
    {
        // Enables or disables every component inside jUseEncryptionPanel in one pass.
        ComponentAccessHelper.setEnabledRecursive(this.jUseEncryptionPanel, b);

        // Access ids are applied again after the recursive toggle, so they are applied last and
        // take precedence over it.
        ComponentAccessHelper.applyAccess(this.jNoEncryptionCheckBox, "OBM-NBSWES-10003");
        ComponentAccessHelper.applyAccess(this.jAlgorithmPanel, "OBM-NBSWES-10004");
        ComponentAccessHelper.applyAccess(this.jModePanel, "OBM-NBSWES-10005");
        ComponentAccessHelper.applyAccess(this.jKeyLengthPanel, "OBM-NBSWES-10006");
        ComponentAccessHelper.applyAccess(this.jEncryptingKeyPanel, "OBM-NBSWES-10007");
    }

    /**
     * Package-level static entry points let the listener classes call the private handlers with
     * the editor passed in.
     */
    static void dispatchDefaultRadioChanged(JOBMEncryptionEditor c, ItemEvent e)
    {
        c.onDefaultRadioChanged(e);
    }

    static void dispatchNoEncryptionChanged(JOBMEncryptionEditor c, ItemEvent e)
    {
        c.onNoEncryptionChanged(e);
    }

    static void dispatchAlgorithmStateChanged(JOBMEncryptionEditor c, ItemEvent e)
    {
        c.onAlgorithmStateChanged(e);
    }

} // End class JOBMEncryptionEditor
