/*
 * Builds a Swing panel where the user picks the default key, no encryption, or a custom key with
 * algorithm, ECB/CBC mode and key length, and turns that choice into an EncryptionSettings value.
 * The constructor runs in a fixed order: it builds the component tree, fills the algorithm combo,
 * attaches the listeners, sets key-length visibility, and only then selects the default radio so
 * the attached listener sees that change. The static handle methods give the separate listener
 * classes a way to reach the private handlers. computeValid reports whether the widgets hold
 * enough input, and buildContent checks that input and packages it.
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
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import com.ixdaria.afc.ui.JIxdariaLabel;

/**
 * Panel for choosing the encryption settings: the default key, no
 * encryption, or a custom key with algorithm, mode and key length.
 */
public class EncryptionPanel extends BaseIconPanel
{
	protected Color backgroundColor = ColorUtil.fromHex("CECECE");
	
	BorderLayout mainLayout = new BorderLayout();
	
	// Group wrapper shown around the encryption options.
	IconTextButton encryptionGroupBox = new IconTextButton(UIRes.res.getMessage("ENCRYPTION"), groupIcon);
	BorderLayout groupLayout = new BorderLayout();

	// Content panels.
	JPanel groupPanel = new JPanel();
	BorderLayout groupPanelLayout = new BorderLayout();
	JPanel radioPanel = new JPanel();
	JPanel optionPanel = new JPanel();
	GridLayout radioLayout = new GridLayout(0, 1, 0, 2);

	// Top-level toggles.
	ThemedRadioButton defaultRadio = new ThemedRadioButton(UIRes.res.getMessage("DEFAULT"));
	ThemedRadioButton customRadio = new ThemedRadioButton(UIRes.res.getMessage("CUSTOM"));
	LnfCheckBox noEncryptionRadio = new LnfCheckBox(UIRes.res.getMessage("DO_NOT_USE_ENCRYPTION"));

	// Option-panel content panels.
	BorderLayout optionLayout = new BorderLayout(0, 2);
	JPanel contentPanel = new JPanel();
	JPanel modePanel = new JPanel();
	BorderLayout contentLayout = new BorderLayout(0, 2);
	JPanel keyFieldsPanel = new JPanel();
	JPanel modeFieldsPanel = new JPanel();

	// Key labels and the column layouts.
	JIxdariaLabel keyLabel = new JIxdariaLabel(UIRes.res.getMessage("ENCRYPTING_KEY") + " :");
	JIxdariaLabel confirmKeyLabel = new JIxdariaLabel(UIRes.res.getMessage("CONFIRM_ENCRYPTING_KEY") + " :");
	/**
	 * One column with as many rows as components and a 2 px gap; keyFieldsLayout and
	 * modeFieldsLayout share this shape, so each label row lines up with its field row.
	 */
	GridLayout keyFieldsLayout = new GridLayout(0, 1, 0, 2);
	GridLayout modeFieldsLayout = new GridLayout(0, 1, 0, 2);

	// Border of the option panel.
	EmptyBorder topBorder = new SeparatorBorder3(this, 21, 0, 0, 0);

	// Algorithm row.
	JPanel algorithmPanel = new JPanel();
	JIxdariaLabel modeLabel = new JIxdariaLabel(UIRes.res.getMessage("MODE") + " :");
	ThemedRadioButton ecbRadio = new ThemedRadioButton("ECB");
	ThemedRadioButton cbcRadio = new ThemedRadioButton("CBC");
	FlowLayout algorithmLayout = new FlowLayout(FlowLayout.LEFT, 8, 0);
	JIxdariaLabel algorithmLabel = new JIxdariaLabel(UIRes.res.getMessage("ALGORITHM") + " :");
	StyledComboBox algorithmCombo = new StyledComboBox();
	StyledPasswordField keyField = new StyledPasswordField();
	StyledPasswordField confirmKeyField = new StyledPasswordField();

	/**
	 * modeGroup makes ECB and CBC exclusive. defaultGroup does the same for default and custom, so
	 * selecting one deselects the other.
	 */
	ButtonGroup modeGroup = new ButtonGroup();
	ButtonGroup defaultGroup = new ButtonGroup();

	JPanel keyPanel = new JPanel();
	BorderLayout keyPanelLayout = new BorderLayout(8, 0);
	JPanel modeRadioPanel = new JPanel();
	BorderLayout modePanelLayout = new BorderLayout(8, 2);
	BorderLayout modeRadioLayout = new BorderLayout(0, 2);
	
	// Bottom row: key length.
	JPanel keyLengthPanel = new JPanel();
	BorderLayout keyLengthLayout = new BorderLayout(8, 0);
	JPanel bitsPanel = new JPanel();
	JIxdariaLabel keyLengthLabel = new JIxdariaLabel(UIRes.res.getMessage("KEY_LENGTH") + " :");
	BorderLayout bitsLayout = new BorderLayout();
	/**
	 * A fixed 128-bit text that replaces the key-length radios for DESede; after
	 * updateKeyLengthVisibility only one of the two is visible.
	 */
	JIxdariaLabel desedeKeyLengthLabel = new JIxdariaLabel(UIRes.res.getMessage("BITS", "128"));
	/**
	 * buildContent also reads this panel's visibility to decide whether the 128/256 choice
	 * applies.
	 */
	JPanel bitsRadioPanel = new JPanel();
	GridLayout bitsRadioLayout = new GridLayout(0, 1, 0, 2);
	ThemedRadioButton bits128Radio = new ThemedRadioButton(UIRes.res.getMessage("BITS", "128"));
	ThemedRadioButton bits256Radio = new ThemedRadioButton(UIRes.res.getMessage("BITS", "256"));
	ButtonGroup bitsGroup = new ButtonGroup();
	
	/**
	 * Assigns layouts and borders, makes the nested panels non-opaque, sets the initial radio
	 * selections and assembles the component tree; it runs before any listener exists, so none of
	 * these changes reach a handler.
	 */
	private final void setTransparent()
	{
		setLayout(mainLayout);
		groupPanel.setLayout(groupPanelLayout);
		radioPanel.setLayout(radioLayout);
		groupPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
		groupPanel.setOpaque(false);

		optionPanel.setBorder(topBorder);
		optionPanel.setOpaque(false);
		optionPanel.setLayout(optionLayout);
		contentPanel.setLayout(contentLayout);
		keyFieldsPanel.setLayout(keyFieldsLayout);
		modeFieldsPanel.setLayout(modeFieldsLayout);
		modePanel.setLayout(modePanelLayout);
		contentPanel.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 0));
		contentPanel.setOpaque(false);
		keyFieldsPanel.setOpaque(false);
		modePanel.setOpaque(false);
		modeFieldsPanel.setOpaque(false);
		radioPanel.setOpaque(false);
		algorithmPanel.setLayout(algorithmLayout);
		// FlowLayout puts its 8 px horizontal gap at the panel edges as well, and these negative
		// side insets cancel it.
		algorithmPanel.setBorder(BorderFactory.createEmptyBorder(0, -8, 0, -8));
		algorithmPanel.setOpaque(false);
		cbcRadio.setSelected(true);
		// Temporary; the constructor's last step switches the selection to the default radio.
		customRadio.setSelected(true);
		encryptionGroupBox.setLayout(groupLayout);
		keyPanel.setLayout(keyPanelLayout);

		keyPanel.setOpaque(false);
		modeRadioPanel.setLayout(modeRadioLayout);
		modeLabel.setVerticalAlignment(SwingConstants.TOP);
		modeRadioPanel.setOpaque(false);
		keyLengthPanel.setLayout(keyLengthLayout);
		bitsPanel.setLayout(bitsLayout);
		bitsRadioPanel.setLayout(bitsRadioLayout);
		keyLengthLabel.setVerticalAlignment(SwingConstants.TOP);
		keyLengthPanel.setOpaque(false);
		bitsPanel.setOpaque(false);
		bitsRadioPanel.setOpaque(false);
		bits256Radio.setSelected(true);

		radioPanel.add(defaultRadio);
		radioPanel.add(customRadio);
		groupPanel.add(optionPanel, BorderLayout.CENTER);
		groupPanel.add(radioPanel, BorderLayout.NORTH);
		algorithmPanel.add(algorithmLabel);
		algorithmPanel.add(algorithmCombo);
		keyFieldsPanel.add(keyLabel);
		keyFieldsPanel.add(confirmKeyLabel);
		modeFieldsPanel.add(keyField);
		modeFieldsPanel.add(confirmKeyField);
		modeGroup.add(ecbRadio);
		modeGroup.add(cbcRadio);
		defaultGroup.add(defaultRadio);
		defaultGroup.add(customRadio);

		// The no-encryption checkbox sits inside optionPanel, so hiding optionPanel hides it
		// together with the custom options.
		optionPanel.add(noEncryptionRadio, BorderLayout.NORTH);
		optionPanel.add(contentPanel, BorderLayout.CENTER);
		
		encryptionGroupBox.add(groupPanel, BorderLayout.NORTH);
		add(encryptionGroupBox, BorderLayout.CENTER);
		
		keyPanel.add(modeFieldsPanel, BorderLayout.CENTER);
		// Labels go west and fields centre, so each key label sits beside its field.
		keyPanel.add(keyFieldsPanel, BorderLayout.WEST);
		contentPanel.add(keyPanel, BorderLayout.SOUTH);
		modePanel.add(modeRadioPanel, BorderLayout.CENTER);
		modePanel.add(modeLabel, BorderLayout.WEST);
		modePanel.add(algorithmPanel, BorderLayout.NORTH);
		modeRadioPanel.add(cbcRadio, BorderLayout.CENTER);
		modeRadioPanel.add(ecbRadio, BorderLayout.NORTH);
		contentPanel.add(keyLengthPanel, BorderLayout.CENTER);
		keyLengthPanel.add(bitsPanel, BorderLayout.CENTER);
		keyLengthPanel.add(keyLengthLabel, BorderLayout.WEST);
		bitsPanel.add(bitsRadioPanel, BorderLayout.CENTER);
		bitsRadioPanel.add(bits128Radio);
		bitsPanel.add(desedeKeyLengthLabel, BorderLayout.NORTH);
		bitsRadioPanel.add(bits256Radio);
		bitsGroup.add(bits128Radio);
		bitsGroup.add(bits256Radio);
		// contentPanel stacks the mode rows on top, key length in the middle and the key fields at
		// the bottom.
		contentPanel.add(modePanel, BorderLayout.NORTH);
	}
	
	private final void initAlgorithmModel()
	{
		// Index 0 makes Twofish the initial algorithm.
		algorithmCombo.setModel(new DefaultComboBoxModel<>(new NamedValue[] {
				new NamedValue("Twofish"), new NamedValue("DESede"), new NamedValue("AES") }));
		algorithmCombo.setSelectedIndex(0);
		refreshValid();
	}

	/**
	 * Attaches the item listeners and the document listener of the key fields.
	 */
	private final void initListeners()
	{
		// Attached after the model and the initial selections are set, so those setup steps fire
		// no handler.
		defaultRadio.addItemListener(new ItemStateForwarder3(this));
		noEncryptionRadio.addItemListener(new ItemChangeListener6(this));
		algorithmCombo.addItemListener(new ItemChangeListener5(this));
		
		// Both fields share one document listener, so an edit in either field reaches it.
		keyField.getDocument().addDocumentListener(documentListener);
		confirmKeyField.getDocument().addDocumentListener(documentListener);
	}
	
	/**
	 * Refreshes the key-length controls when an item gets selected while the
	 * panel is valid.
	 */
	private final void onCheckChanged(ItemEvent event)
	{
		// A combo change fires DESELECTED for the old item and SELECTED for the new one; reacting
		// only to SELECTED refreshes once per change.
		if(event.getStateChange() == ItemEvent.SELECTED && valid)
		{
			updateKeyLengthVisibility();
			return;
		}
	}
	
	/**
	 * Shows the fixed key length for DESede and the key-length radios for the
	 * other algorithms.
	 */
	private final void updateKeyLengthVisibility()
	{
		Object selected = algorithmCombo.getSelectedItem();
		// With no selection or a non-NamedValue item, the current visibility is left as it is.
		if(!(selected instanceof NamedValue))
			return;
		
		// Choosing DESede shows the 128-bit label and hides the radios; Twofish or AES does the
		// reverse.
		boolean isDes = "DESede".equals(((NamedValue) selected).getName());
		desedeKeyLengthLabel.setVisible(isDes);
		bitsRadioPanel.setVisible(!isDes);
	}
	
	/**
	 * Hides the option panel when the item is selected and shows it
	 * otherwise, then notifies listeners and re-evaluates validity.
	 */
	private final void onDefaultToggled(ItemEvent event)
	{
		// Selecting the item hides the options, and deselecting it shows them.
		setOptionPanelVisible(event.getStateChange() != ItemEvent.SELECTED);
		notifyChanged();
		refreshValid();
	}
	
	/**
	 * Disables the custom-encryption fields when the item is selected and
	 * enables them otherwise, then re-evaluates validity.
	 */
	private final void onCustomToggled(ItemEvent event)
	{
		// The flag is inverted: SELECTED disables the fields and DESELECTED enables them.
		setFieldsEnabled(event.getStateChange() != ItemEvent.SELECTED);
		refreshValid();
	}

	/**
	 * Compute whether the current encryption settings are complete.
	 */
	protected final boolean computeValid()
	{
		/* default*/    if(defaultRadio.isSelected())        return true;
		/* no crypt*/   if(noEncryptionRadio.isSelected())   return true;
		/* has key*/    if(!"".equals(keyField.getPlainText())
					   && !"".equals(confirmKeyField.getPlainText())) return true;
		
		// Reached only in custom mode when a key field is empty; the two keys are not compared
		// here, since buildContent does that.
		return false;
	}
	
    /**
     * Build the EncryptionSettings block from the current UI state.
     */
	public final EncryptionSettings buildContent()
	{
		try
		{
			// These defaults are what the no-encryption path returns: empty key, algorithm and
			// mode, PKCS7Padding and 256.
			String key = "";
			String confirmKey = "";
			String algorithm = "";
			String mode = "";
			String padding = "PKCS7Padding";
			int keyLength = 256;

			// In default mode the custom widgets are ignored; the key comes from the current root
			// node and keyLength stays 256.
			if(defaultRadio.isSelected())
			{
				key = TreeUtil.getCurrentRootNode().getDefaultKey();
				algorithm = "AES";
				mode = "ECB";
			}
			else if(!noEncryptionRadio.isSelected())
			{
				key = keyField.getPlainText();
				confirmKey = confirmKeyField.getPlainText();
				
				// Emptiness is checked first, so an empty key reports the empty-key message even
				// when the confirmation is also empty.
				if("".equals(key))
					throw new Exception("Encrypting key cannot be empty!");
				else if(!key.equals(confirmKey))
					throw new Exception(UIRes.res.getMessage("ENCRYPT_KEY_NOTMATCH"));
				
				{
					Object selected = algorithmCombo.getSelectedItem();
					
					// If no NamedValue is selected, algorithm stays empty.
					if(selected instanceof NamedValue)
						algorithm = ((NamedValue) selected).getName();
				}
				
				// Any state other than ECB being selected yields CBC.
				mode = ecbRadio.isSelected()
					? "ECB"
					: "CBC";
				
				// Example: AES with the 128 radio gives 128. With DESede the radios are hidden, so
				// the value keeps its 256 default.
				if(bitsRadioPanel.isVisible())
					keyLength = bits128Radio.isSelected() ? 128 : 256;
			}

			return new EncryptionSettings(key, algorithm, mode, padding, keyLength);
		}
		catch(Throwable t)
		{
			// Rethrows the original exception unchanged, which lets the checked Exceptions above
			// leave a method with no throws clause; the throw keyword tells the compiler this path
			// ends.
			throw sneakyThrow(t);
		}
	}
	
	protected final void setOptionPanelVisible(boolean visible)
	{
		optionPanel.setVisible(visible);
	}

	protected final void setFieldsEnabled(boolean enabled)
	{
		algorithmLabel.setEnabled(enabled);
		algorithmCombo.setEnabled(enabled);
		modeLabel.setEnabled(enabled);
		ecbRadio.setEnabled(enabled);
		cbcRadio.setEnabled(enabled);
		keyLengthLabel.setEnabled(enabled);
		
		// Only the key-length control that is visible at this moment is enabled or disabled.
		if(desedeKeyLengthLabel.isVisible())
			desedeKeyLengthLabel.setEnabled(enabled);
		else
		{
			bits128Radio.setEnabled(enabled);
			bits256Radio.setEnabled(enabled);
		}
		
		keyLabel.setEnabled(enabled);
		keyField.setEnabled(enabled);
		confirmKeyLabel.setEnabled(enabled);
		confirmKeyField.setEnabled(enabled);
	}

	// Entry points for the listener classes.
	static final void handleDefaultToggled(EncryptionPanel panel, ItemEvent event)
	{
		panel.onDefaultToggled(event);
	}

	/**
	 * Package-level access lets the listener classes call the private handler.
	 */
	static final void handleCustomToggled(EncryptionPanel panel, ItemEvent event)
	{
		panel.onCustomToggled(event);
	}

	static final void handleCheckChanged(EncryptionPanel panel, ItemEvent event)
	{
		panel.onCheckChanged(event);
	}
	
	/**
	 * The steps must run in this order: the components must exist before the model and listeners
	 * are set, and the listeners must be attached before the final selection.
	 */
	public EncryptionPanel()
	{
		try
		{
			setTransparent();
			initAlgorithmModel();
			initListeners();
			updateKeyLengthVisibility();
			// customRadio is selected and in the same group, so this is a real state change, and
			// the listener already attached to defaultRadio receives it.
			defaultRadio.setSelected(true);
		}
		catch(Exception ex)
		{
			// A failure is only printed, and the caller still gets the panel, possibly half built.
			ex.printStackTrace();
		}
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// At the call site T is inferred as RuntimeException, and the unchecked cast is erased, so
		// the original throwable leaves as it is and no return ever happens.
		throw (T) thrown;
	}
}
