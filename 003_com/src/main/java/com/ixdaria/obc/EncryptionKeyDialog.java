/*
 * Asks the user for an encryption key, or to skip the current file or all files. Each button
 * handler stores a code in result and hides the dialog: 1 for OK, 0 for cancel, 2 for skip, 3 for
 * skip all, and -1 before any choice. The caller reads the code through getCount and the key
 * through getDescription. updateButtons, reached through refreshState, enables OK only when a
 * trimmed key is present and the skip buttons only when it is empty.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Dialog;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.ui.JDefaultTitledLineBorderPanel;

public class EncryptionKeyDialog extends OkCancelDialog implements StatusReporter
{
	private static final Icon keyIcon = new ImageIcon(EncryptionKeyDialog.class.getResource("/images/subtitle_encryption.png"));
	private static final Icon skipIcon = new ImageIcon(EncryptionKeyDialog.class.getResource("/images/ico-b_skip.png"));
	private static final Icon skipAllIcon = new ImageIcon(EncryptionKeyDialog.class.getResource("/images/ico-b_skipall.png"));

    /**
     * Changed only by a button handler, never by clear, so a reused dialog holds the previous
     * choice until a new button is pressed.
     */
    protected int result = -1;

	JPanel contentPanel7 = new JPanel();
	BorderLayout mainLayout = new BorderLayout();

	JDefaultTitledLineBorderPanel keyPanel = new JDefaultTitledLineBorderPanel(UIRes.res.getMessage("ENCRYPTING_KEY"), keyIcon);
	BorderLayout keyLayout = new BorderLayout();

	JPanel instructionPanel = new JPanel();
	BorderLayout instructionLayout = new BorderLayout(0, 2);
	JIxdariaLabel instructionLabel = new JIxdariaLabel(UIRes.res.getMessage("ENCRYPTKEY_REQUEST_INSTRUCTION") + " :");

	StyledPasswordField passwordField = new StyledPasswordField();

	protected IconButton3 skipButton = new ActionIconButton2(this,
		UIRes.res.getMessage("SKIP_FILE"), skipIcon);
	protected IconButton3 skipAllButton = new SkipAllButton(this,
		UIRes.res.getMessage("SKIP_ALL"), skipAllIcon);


	public EncryptionKeyDialog()
	{
        init();
    }

    public EncryptionKeyDialog(Dialog parent)
    {
        super(parent);
        init();
    }

    /**
     * The steps run in order: build the components, place them with the buttons, then attach the
     * field listener. An exception is only printed and leaves the dialog partly built.
     */
    private final void init()
    {
    	try
    	{
			jbInit();
			layoutButtons();
			addListeners();
        }
        catch(Exception e)
        {
			e.printStackTrace();
        }
    }

    private final void jbInit() {
        //the main content panel
        contentPanel7.setLayout(mainLayout);
        keyPanel.setLayout(keyLayout);
        contentPanel7.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
        contentPanel7.setOpaque(false);

		// instruction panel
        instructionPanel.setBorder(BorderFactory.createEmptyBorder(2,20,10,20));
        instructionPanel.setOpaque(false);
        instructionPanel.setLayout(instructionLayout);

		// dialog title
        this.setTitle(UIRes.res.getMessage("ENCRYPTING_KEY_REQUEST"));

		// build up the content panel
		contentPanel7.add(keyPanel, BorderLayout.CENTER);
		keyPanel.add(instructionPanel, BorderLayout.NORTH);

		instructionPanel.add(instructionLabel, BorderLayout.NORTH);
		instructionPanel.add(passwordField, BorderLayout.CENTER);
	}

	private final void layoutButtons()
	{
		getCenterPanel().add(contentPanel7, BorderLayout.CENTER);

		//adds the buttons
		JPanel buttonPanel = getButtonPanel();
		// Both buttons are inserted at index 1, so skipButton, inserted second, ends up before
		// skipAllButton, and both follow whatever sits at index 0.
		buttonPanel.add(skipAllButton, 1);
		buttonPanel.add(skipButton, 1);
		// OK starts disabled because the field starts empty, matching what updateButtons would
		// set.
		okButton.setEnabled(false);
	}

	private final void addListeners()
	{
		passwordField.getDocument().addDocumentListener( new DocumentChangeListener7(this) );
	}

	protected final void doCancel()
	{
		result = 0;
		hideDialog();
	}

	protected final void refreshPanel()
	{
		//nothing to handle here as there is no other panel
	}

	protected final void hideDialog()
	{
        setVisible(false);
	}

    private final void updateButtons()
    {
        // if the user has entered a key, then we will only allow him
        // to continue with the OK otherwise we will allow him to skip
        String enteredKey = getDescription();
        // A key of only spaces counts as empty, since getDescription trims it.
        if (enteredKey == null || "".equals(enteredKey)) {
			// disable the OK button
			okButton.setEnabled(false);
			// re-enable the Skip buttons
			skipButton.setEnabled(true);
			skipAllButton.setEnabled(true);
        }
		else {
			// enable the OK button
			okButton.setEnabled(true);
			// disable the skip buttons
			skipButton.setEnabled(false);
			skipAllButton.setEnabled(false);
        }
	}

    protected final void doOK()
    {
		result = 1;
		hideDialog();
	}

	protected final void onSkip()
	{
		result = 2;
		hideDialog();
	}

	protected final void onSkipAll()
	{
		result = 3;
		hideDialog();
	}



    //This is for the controller to be informed of the key entered
    public final String getDescription()
    {
		// The key is built from the field's char array and trimmed, so surrounding spaces are
		// never part of it.
		String strBuffer = new String(passwordField.getPassword());
		if (strBuffer == null) {
        	return "";
		}
        return strBuffer.trim();
    }

	/**
	 * Returns the stored choice code described above, not a count.
	 */
	public final int getCount() {
		return result;
	}

	/**
	 * Empties the key field and shows the dialog again, so it can be reused for another file.
	 */
	public final void clear()
    {
		passwordField.setText("");
		setVisible( true );
    }

	/**
	 * Static entry point so other classes in the package can reach the private updateButtons.
	 */
	static final void refreshState(EncryptionKeyDialog dialog)
	{
		dialog.updateButtons();
	}
}
