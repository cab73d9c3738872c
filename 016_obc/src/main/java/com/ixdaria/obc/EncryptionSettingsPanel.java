/*
 * Swing panel that lets the user choose default encryption, no encryption, or custom encryption
 * (algorithm, ECB or CBC mode, 128 or 256-bit key length, key typed twice), and turns that choice
 * into an EncryptionSettings object. The constructor builds the component tree, fills the
 * algorithm list, registers listeners, sets the key-length display and only then selects the
 * default option. Listener classes reach the private handlers through the static handle methods.
 * isValidInput is a quick emptiness check, while buildSettings does the full check and throws on
 * an empty or mismatched key.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import lombok.SneakyThrows;
import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.ui.JDefaultTitledLineBorderPanel;

/**
 * Panel for choosing the encryption settings.
 *
 */
public class EncryptionSettingsPanel extends BaseSettingsPanel
{
	protected Color backgroundColor = ColorUtil.fromHex("CECECE");

	// components

	BorderLayout mainLayout = new BorderLayout();
	JDefaultTitledLineBorderPanel encryptionPanel = new JDefaultTitledLineBorderPanel(Messages.bundle.getString("ENCRYPTION"), EncryptionSettingsPanel.titleStyle);
	BorderLayout encryptionLayout = new BorderLayout();
	JPanel settingsPanel = new JPanel();
	BorderLayout settingsLayout = new BorderLayout();
	JPanel modeButtonsPanel = new JPanel();
	JPanel modePanel = new JPanel();
	/**
	 * Zero rows means any number of rows in a single column, with a 2-pixel vertical gap between
	 * them.
	 */
	GridLayout modeButtonsLayout = new GridLayout(0, 1, 0, 2);
	ThemedRadioButton defaultRadio = new ThemedRadioButton(Messages.bundle.getString("DEFAULT"));
	ThemedRadioButton customRadio = new ThemedRadioButton(Messages.bundle.getString("CUSTOM"));
	/**
	 * A check box outside defaultGroup, so it can be ticked while the custom option is selected;
	 * buildSettings checks it only after the default option.
	 */
	CheckBox noEncryptionRadio = new CheckBox(Messages.bundle.getString("DO_NOT_USE_ENCRYPTION"));
	BorderLayout modePanelLayout = new BorderLayout(0, 2);
	JPanel keyPanel = new JPanel();
	JPanel algorithmRowPanel = new JPanel();
	BorderLayout keyPanelLayout = new BorderLayout(0, 2);
	JPanel keyLabelsPanel = new JPanel();
	JPanel keyFieldsPanel = new JPanel();
	JIxdariaLabel encryptingKeyLabel = new JIxdariaLabel(Messages.bundle.getString("ENCRYPTING_KEY") + " :");
	JIxdariaLabel confirmKeyLabel = new JIxdariaLabel(Messages.bundle.getString("CONFIRM_ENCRYPTING_KEY") + " :");
	GridLayout keyLabelsLayout = new GridLayout(0, 1, 0, 2);
	GridLayout keyFieldsLayout = new GridLayout(0, 1, 0, 2);
	EmptyBorder panelBorder = new IndentBorder(this, 21, 0, 0, 0);
	JPanel modeRadiosPanel = new JPanel();
	JIxdariaLabel modeLabel = new JIxdariaLabel(Messages.bundle.getString("MODE") + " :");
	ThemedRadioButton ecbRadio = new ThemedRadioButton("ECB");
	ThemedRadioButton cbcRadio = new ThemedRadioButton("CBC");
	FlowLayout modeRadiosLayout = new FlowLayout(FlowLayout.LEFT, 8, 0);
	JIxdariaLabel algorithmLabel = new JIxdariaLabel(Messages.bundle.getString("ALGORITHM") + " :");
	StyledComboBox algorithmCombo = new StyledComboBox();
	PasswordTextField keyField = new PasswordTextField();
	PasswordTextField confirmKeyField = new PasswordTextField();
	/**
	 * Makes ECB and CBC mutually exclusive, just as defaultGroup does for the default and custom
	 * options.
	 */
	ButtonGroup modeGroup = new ButtonGroup();
	ButtonGroup defaultGroup = new ButtonGroup();
	JPanel keyDetailsPanel = new JPanel();
	BorderLayout keyDetailsLayout = new BorderLayout(8, 0);
	JPanel modeRowPanel = new JPanel();
	BorderLayout modeRowLayout = new BorderLayout(8, 2);
	BorderLayout algorithmRowLayout = new BorderLayout(0, 2);
	JPanel keyLengthPanel = new JPanel();
	BorderLayout keyLengthLayout = new BorderLayout(8, 0);
	JPanel keyLengthInnerPanel = new JPanel();
	JIxdariaLabel keyLengthLabel = new JIxdariaLabel(Messages.bundle.getString("KEY_LENGTH") + " :");
	BorderLayout keyLengthInnerLayout = new BorderLayout();
	/**
	 * Shown in place of bitsPanel when DESede is chosen; its text is fixed at 128 bits.
	 */
	JIxdariaLabel keyLengthValueLabel = new JIxdariaLabel(Messages.bundle.format("BITS", "128"));
	JPanel bitsPanel = new JPanel();
	GridLayout bitsLayout = new GridLayout(0, 1, 0, 2);
	ThemedRadioButton bits128Radio = new ThemedRadioButton(Messages.bundle.format("BITS", "128"));
	ThemedRadioButton bits256Radio = new ThemedRadioButton(Messages.bundle.format("BITS", "256"));
	ButtonGroup bitsGroup = new ButtonGroup();

	// end of components

	public EncryptionSettingsPanel()
	{
		try
		{
			buildLayout();
			populateAlgorithms();
			registerListeners();
			// Must run after populateAlgorithms, which selects "Twofish" at index 0, so bitsPanel
			// is shown and the fixed-length label hidden.
			refreshKeyLength();
			// Runs after registerListeners, so moving the group from customRadio (selected in
			// buildLayout) to defaultRadio reaches the registered listeners.
			defaultRadio.setSelected(true);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void buildLayout()
	{
		this.setLayout(mainLayout);
		settingsPanel.setLayout(settingsLayout);
		modeButtonsPanel.setLayout(modeButtonsLayout);
		settingsPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
		settingsPanel.setOpaque(false);
		modePanel.setBorder(panelBorder);
		modePanel.setOpaque(false);
		modePanel.setLayout(modePanelLayout);
		keyPanel.setLayout(keyPanelLayout);
		keyLabelsPanel.setLayout(keyLabelsLayout);
		keyFieldsPanel.setLayout(keyFieldsLayout);

		// The 8-pixel horizontal gap of modeRowLayout separates the mode label at WEST from the
		// ECB/CBC radios.
		algorithmRowPanel.setLayout(modeRowLayout);

		keyPanel.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 0));
		keyPanel.setOpaque(false);
		keyLabelsPanel.setOpaque(false);

		algorithmRowPanel.setOpaque(false);
		keyFieldsPanel.setOpaque(false);
		modeButtonsPanel.setOpaque(false);

		modeRadiosPanel.setLayout(modeRadiosLayout);
		// FlowLayout puts its 8-pixel gap before the first component and after the last too, so
		// negative side insets cancel it and the algorithm label lines up with the panel edge.
		modeRadiosPanel.setBorder(BorderFactory.createEmptyBorder(0, -8, 0, -8));
		modeRadiosPanel.setOpaque(false);

		cbcRadio.setSelected(true);
		// Only the initial state; the constructor later selects defaultRadio, which clears this
		// through defaultGroup.
		customRadio.setSelected(true);
		encryptionPanel.setLayout(encryptionLayout);
		keyDetailsPanel.setLayout(keyDetailsLayout);
		keyDetailsPanel.setOpaque(false);

		modeRowPanel.setLayout(algorithmRowLayout);
		modeLabel.setVerticalAlignment(JLabel.TOP);
		modeRowPanel.setOpaque(false);

		keyLengthPanel.setLayout(keyLengthLayout);
		keyLengthInnerPanel.setLayout(keyLengthInnerLayout);
		bitsPanel.setLayout(bitsLayout);

		keyLengthLabel.setVerticalAlignment(JLabel.TOP);
		keyLengthPanel.setOpaque(false);
		keyLengthInnerPanel.setOpaque(false);
		bitsPanel.setOpaque(false);

		//set default selection
		bits256Radio.setSelected(true);

		modeButtonsPanel.add(defaultRadio);
		modeButtonsPanel.add(customRadio);

		settingsPanel.add(modePanel, BorderLayout.CENTER);
		settingsPanel.add(modeButtonsPanel, BorderLayout.NORTH);
		modeRadiosPanel.add(algorithmLabel);
		modeRadiosPanel.add(algorithmCombo);
		keyLabelsPanel.add(encryptingKeyLabel);
		keyLabelsPanel.add(confirmKeyLabel);
		keyFieldsPanel.add(keyField);
		keyFieldsPanel.add(confirmKeyField);

		modeGroup.add(ecbRadio);
		modeGroup.add(cbcRadio);

		defaultGroup.add(defaultRadio);
		defaultGroup.add(customRadio);

		// modePanel holds the no-encryption box and every custom control, so hiding it for the
		// default option hides them all.
		modePanel.add(noEncryptionRadio, BorderLayout.NORTH);
		modePanel.add(keyPanel, BorderLayout.CENTER);

		encryptionPanel.add(settingsPanel, BorderLayout.NORTH);
		this.add(encryptionPanel, BorderLayout.CENTER);
		keyDetailsPanel.add(keyFieldsPanel, BorderLayout.CENTER);
		keyDetailsPanel.add(keyLabelsPanel, BorderLayout.WEST);

		keyPanel.add(keyDetailsPanel, BorderLayout.SOUTH);

		algorithmRowPanel.add(modeRowPanel, BorderLayout.CENTER);
		algorithmRowPanel.add(modeLabel, BorderLayout.WEST);
		// NORTH holds the algorithm label and combo, WEST the mode label, and CENTER the ECB and
		// CBC radios stacked vertically.
		algorithmRowPanel.add(modeRadiosPanel, BorderLayout.NORTH);
		modeRowPanel.add(cbcRadio, BorderLayout.CENTER);
		modeRowPanel.add(ecbRadio, BorderLayout.NORTH);

		// keyPanel ends up with the algorithm and mode rows at NORTH, the key-length choice at
		// CENTER and the key fields at SOUTH.
		keyPanel.add(keyLengthPanel, BorderLayout.CENTER);
		keyLengthPanel.add(keyLengthInnerPanel, BorderLayout.CENTER);
		keyLengthPanel.add(keyLengthLabel, BorderLayout.WEST);
		keyLengthInnerPanel.add(bitsPanel, BorderLayout.CENTER);
		bitsPanel.add(bits128Radio);

		// The fixed-length label sits above bitsPanel; refreshKeyLength makes exactly one of the
		// two visible.
		keyLengthInnerPanel.add(keyLengthValueLabel, BorderLayout.NORTH);

		bitsPanel.add(bits256Radio);

		bitsGroup.add(bits128Radio);
		bitsGroup.add(bits256Radio);

		keyPanel.add(algorithmRowPanel, BorderLayout.NORTH);
	}

	private void populateAlgorithms()
	{
		// List order sets the initial choice, since index 0 ("Twofish") is selected next.
		algorithmCombo.setModel(new DefaultComboBoxModel<>(new CommandItem[] { new CommandItem("Twofish"),
				new CommandItem("DESede"),
				new CommandItem("AES") }));

		algorithmCombo.setSelectedIndex(0);
		notifyChanged();
	}

	private void registerListeners()
	{
		defaultRadio.addItemListener(new DefaultOptionListener(this));
		noEncryptionRadio.addItemListener(new ItemStateListener(this));
		algorithmCombo.addItemListener(new AlgorithmChangeListener(this));
		// One shared listener on both key fields, so typing in either is reported the same way.
		keyField.getDocument().addDocumentListener(documentListener);
		confirmKeyField.getDocument().addDocumentListener(documentListener);
	}

	private void onCustomSelected(ItemEvent e)
	{
		// JComboBox fires DESELECTED for the old item and SELECTED for the new one, so this
		// refreshes once per change and does nothing before the inherited initialized flag is set.
		if (e.getStateChange() == ItemEvent.SELECTED && initialized)
		{
			refreshKeyLength();
		}
	}

	// DESede has a fixed key length, so only a label is shown instead of the bit options
	private void refreshKeyLength()
	{
		Object obj = algorithmCombo.getSelectedItem();
		// With no selection or a non-CommandItem, the key-length display stays as it is.
		if (!(obj instanceof CommandItem))
		{
			return;
		}
		CommandItem cmd = (CommandItem) obj;
		// Choosing "DESede" shows the label and hides bitsPanel; "AES" or "Twofish" does the
		// reverse.
		boolean fixedLength = "DESede".equals(cmd.getName());

		keyLengthValueLabel.setVisible(fixedLength);
		bitsPanel.setVisible(!fixedLength);
	}

	private void onDefaultSelected(ItemEvent e)
	{
		boolean selected = e.getStateChange() == ItemEvent.SELECTED;
		// A SELECTED event hides modePanel and a DESELECTED one shows it again, and the layout is
		// refreshed so the change takes effect.
		setModePanelVisible(!selected);
		refreshLayout();
		notifyChanged();
	}

	private void onCustomToggled(ItemEvent e)
	{
		boolean selected = e.getStateChange() == ItemEvent.SELECTED;
		// A SELECTED event disables the custom controls; any other state change enables them.
		setControlsEnabled(!selected);
		notifyChanged();
	}

	protected final boolean isValidInput()
	{
		// Default or no-encryption is always valid; otherwise both key fields must be non-empty,
		// and whether they match is checked only in buildSettings.
		if (defaultRadio.isSelected() || noEncryptionRadio.isSelected())
		{
			return true;
		}
		if ("".equals(keyField.getPasswordText()) || "".equals(confirmKeyField.getPasswordText()))
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Lombok's SneakyThrows lets the checked Exception below be thrown without a throws clause, so
	 * callers see the validation messages as unchecked exceptions.
	 */
	@SneakyThrows
	public final EncryptionSettings buildSettings()
	{
		String key = "";
		String salt = "";
		String algorithm = "";
		String mode = "";
		int keyLen = 256; //default to 256

		// Default wins over no-encryption; with no-encryption, key, algorithm and mode stay empty
		// strings and keyLen stays 256.
		if (defaultRadio.isSelected())
		{
			// Default encryption takes its key from the DefaultKeyProvider singleton and fixes AES
			// in ECB mode.
			key = DefaultKeyProvider.getInstance().getDefaultKey();
			salt = "";
			algorithm = "AES";
			mode = "ECB";
		}
		else if (noEncryptionRadio.isSelected())
		{
			//do nothing
		}
		else
		{
			key = keyField.getPasswordText();
			String confirmKey = confirmKeyField.getPasswordText();

			if ("".equals(key))
			{
				throw new Exception("Encrypting key cannot be empty!");
			}
			else if (!key.equals(confirmKey))
			{
				throw new Exception(Messages.bundle.getString("ENCRYPT_KEY_NOTMATCH"));
			}

			Object obj = algorithmCombo.getSelectedItem();
			// If the combo holds no CommandItem, algorithm stays an empty string.
			if (obj instanceof CommandItem)
			{
				CommandItem cmd = (CommandItem) obj;
				algorithm = cmd.getName();
			}

			mode = ecbRadio.isSelected() ? "ECB" : "CBC";

			// Visibility of bitsPanel stands for the algorithm choice: with DESede it is hidden,
			// so keyLen stays 256 whatever radio was last chosen.
			if (bitsPanel.isVisible())
			{
				keyLen = bits128Radio.isSelected() ? 128 : 256;
			}
		}

		// Padding is always "PKCS7Padding", and the salt is not passed to EncryptionSettings.
		EncryptionSettings encSettings = new EncryptionSettings(key, algorithm, mode, "PKCS7Padding", keyLen);

		return encSettings;
	}

	protected final void setModePanelVisible(boolean visible)
	{
		modePanel.setVisible(visible);
	}

	protected final void setControlsEnabled(boolean enabled)
	{
		algorithmLabel.setEnabled(enabled);
		algorithmCombo.setEnabled(enabled);
		modeLabel.setEnabled(enabled);
		ecbRadio.setEnabled(enabled);
		cbcRadio.setEnabled(enabled);

		keyLengthLabel.setEnabled(enabled);
		// Only the key-length control currently shown is enabled or disabled; the hidden one keeps
		// its state.
		if (keyLengthValueLabel.isVisible())
		{
			keyLengthValueLabel.setEnabled(enabled);
		}
		else
		{
			bits128Radio.setEnabled(enabled);
			bits256Radio.setEnabled(enabled);
		}

		encryptingKeyLabel.setEnabled(enabled);
		keyField.setEnabled(enabled);
		confirmKeyLabel.setEnabled(enabled);
		confirmKeyField.setEnabled(enabled);
	}

	/**
	 * Static package-level entry points let the listener classes call the private handlers of a
	 * given panel.
	 */
	static final void handleDefaultSelected(EncryptionSettingsPanel panel, ItemEvent event)
	{
		panel.onDefaultSelected(event);
	}

	static final void handleCustomToggled(EncryptionSettingsPanel panel, ItemEvent event)
	{
		panel.onCustomToggled(event);
	}

	static final void handleCustomSelected(EncryptionSettingsPanel panel, ItemEvent event)
	{
		panel.onCustomSelected(event);
	}
}
