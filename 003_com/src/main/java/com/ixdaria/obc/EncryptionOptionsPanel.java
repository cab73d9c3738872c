/*
 * Shows a backup set's encryption algorithm, mode, key length and key, or a single no-encryption
 * label when the set has none. The constructor builds the nested layout, hides the mask check box
 * when the static flag says so, and registers an EncryptionItemListener on it. setAlgorithmInfo
 * looks up settings through findAlgorithmInfo, stores the key in encryptingKey and fills the value
 * labels; toggling the mask check box then switches keyField between a fixed mask and that stored
 * key.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import com.ixdaria.afc.ui.JIxdariaLabel;

public class
EncryptionOptionsPanel
    extends JPanel
{
    /**
     * Holds the real key from the last setAlgorithmInfo call; keyField shows it only while the
     * mask box is unchecked.
     */
    protected String encryptingKey = "";

    /**
     * Set once in the static initializer; since only the constructor applies it, a later change
     * affects only panels built afterwards.
     */
    protected static boolean hideEncryptionOptions = false;

    BorderLayout mainLayout = new BorderLayout( 8, 0);
    JIxdariaLabel noEncryptionLabel = new JIxdariaLabel( UIRes.res.getMessage( "DO_NOT_USE_ENCRYPTION"));

    JPanel westPanel = new JPanel();
    BorderLayout westLayout = new BorderLayout();
    JPanel labelPanel = new JPanel();
    JIxdariaLabel algorithmLabel = new JIxdariaLabel( UIRes.res.getMessage( "ALGORITHM") + " :");
    JIxdariaLabel modeLabel = new JIxdariaLabel( UIRes.res.getMessage( "MODE") + " :");
    JIxdariaLabel keyLabel = new JIxdariaLabel( UIRes.res.getMessage( "ENCRYPTING_KEY") + " :");

    JPanel centerPanel = new JPanel();
    BorderLayout centerLayout = new BorderLayout();
    JPanel valuePanel = new JPanel();
    JIxdariaLabel algorithmValue = new JIxdariaLabel();
    JIxdariaLabel modeValue = new JIxdariaLabel();
    /**
     * Starts masked and is made read-only in buildLayout, so its text changes only through
     * onMaskChanged.
     */
    TextField keyField = new TextField( "******");

    JPanel maskPanel = new JPanel();
    FlowLayout maskLayout = new FlowLayout( FlowLayout.LEFT, 0, 0);
    LnfCheckBox maskCheckBox = new LnfCheckBox( UIRes.res.getMessage( "MASK_ENCRYPTING_KEY"));
    GridLayout labelLayout = new GridLayout( 0, 1, 0, 2);
    JIxdariaLabel keyLengthLabel = new JIxdariaLabel( UIRes.res.getMessage( "KEY_LENGTH") + " :");
    GridLayout valueLayout = new GridLayout( 0, 1, 0, 2);
    JLabel keyLengthValue = new JLabel();
    Component centerStrut = Box.createVerticalStrut( 2);
    JPanel keyPanel = new JPanel();
    BorderLayout keyPanelLayout = new BorderLayout();
    Component keyStrut = Box.createVerticalStrut( 2);
    JPanel keyFieldPanel = new JPanel();
    BorderLayout keyFieldLayout = new BorderLayout();
    Component keyFieldStrut = Box.createVerticalStrut( 2);

    static
    {
        //hide encryption mask check box
        hideEncryptionOptions = FeatureFlags.isEncryptionMaskHidden();
    }

    public
    EncryptionOptionsPanel()
    {
        try
        {
            buildLayout();
            updateMaskVisibility();
            addListeners();
        }
        catch( Exception e)
        {
            // Any failure during setup is printed and swallowed, so the panel can be left partly
            // built or without its listener.
            e.printStackTrace();
        }
    }

    final private void buildLayout()
    {
        setLayout( mainLayout);
        westPanel.setLayout( westLayout);
        centerPanel.setLayout( centerLayout);

        setOpaque( false);
        westPanel.setOpaque( false);
        centerPanel.setOpaque( false);

        labelPanel.setLayout( labelLayout);
        valuePanel.setLayout( valueLayout);
        valuePanel.setOpaque( false);
        labelPanel.setOpaque( false);

        maskCheckBox.setSelected( true);
        keyField.setEditable( false);

        maskPanel.setLayout( maskLayout);
        maskPanel.setBorder( BorderFactory.createEmptyBorder( 2, 0, 0, 0));
        maskPanel.setOpaque( false);

        algorithmLabel.setBorder( BorderFactory.createEmptyBorder( 0, 0, 2, 0));
        modeLabel.setBorder( BorderFactory.createEmptyBorder( 0, 0, 2, 0));

        algorithmValue.setBorder( BorderFactory.createEmptyBorder( 0, 0, 2, 0));
        modeValue.setBorder( BorderFactory.createEmptyBorder( 0, 0, 2, 0));

        keyPanel.setLayout( keyPanelLayout);
        keyPanel.setOpaque( false);

        keyFieldPanel.setLayout( keyFieldLayout);
        keyFieldPanel.setOpaque( false);

        // West column: labelPanel, a strut, then keyLabel; center column: valuePanel, a strut,
        // keyField, then the mask box; noEncryptionLabel spans the top.
        add( westPanel, BorderLayout.WEST);
        add( centerPanel, BorderLayout.CENTER);
        add( noEncryptionLabel, BorderLayout.NORTH);

        maskPanel.add( maskCheckBox);

        labelPanel.add( algorithmLabel);
        labelPanel.add( modeLabel);
        labelPanel.add( keyLengthLabel);

        westPanel.add( keyPanel, BorderLayout.NORTH);

        valuePanel.add( algorithmValue);
        valuePanel.add( modeValue);
        valuePanel.add( keyLengthValue);

        centerPanel.add( maskPanel, BorderLayout.SOUTH);
        centerPanel.add( centerStrut, BorderLayout.CENTER);
        centerPanel.add( keyFieldPanel, BorderLayout.NORTH);

        keyPanel.add( keyLabel, BorderLayout.SOUTH);
        keyPanel.add( labelPanel, BorderLayout.NORTH);
        keyPanel.add( keyStrut, BorderLayout.CENTER);

        keyFieldPanel.add( keyField, BorderLayout.SOUTH);
        keyFieldPanel.add( keyFieldStrut, BorderLayout.CENTER);
        keyFieldPanel.add( valuePanel, BorderLayout.NORTH);
    }

    final private void updateMaskVisibility()
    {
        maskPanel.setVisible( !hideEncryptionOptions);
    }

    final private void addListeners()
    {
        maskCheckBox.addItemListener
        (
            new EncryptionItemListener( this)
        );
    }

    final private void onMaskChanged( ItemEvent e)
    {
        // SELECTED shows the fixed mask; DESELECTED shows encryptingKey, which is empty if
        // setAlgorithmInfo found no algorithm.
        boolean isChecked = e.getStateChange() == ItemEvent.SELECTED; 
        if ( isChecked)
        {
            keyField.setText( "******");
        }
        else
        {
            keyField.setText( encryptingKey);
        }
    }

    // retrieve the algorithm details for the given algorithm name
    public static final EncryptionSettings
    findAlgorithmInfo( String algName)
    {
        // Null or empty names return null at once, as does a missing current root node; otherwise
        // the lookup is left to the root's getEncryptionSettings.
        if ( algName == null || "".equals( algName)) return null;

        RemoteFileEntry root = TreeUtil.getCurrentRootNode();
        return root != null ? root.getEncryptionSettings( algName) : null;
    }

    // populate the related information for the given repository
    public final void
    setAlgorithmInfo( BackupSet setting)
    {
        String algorithmName = "";
        String modeName = "";
        String keyLength = "";
        String key = "";

        if ( setting != null)
        {
            // if encryption is available
            EncryptionSettings algo = findAlgorithmInfo( setting.getAlgorithmName());
            if ( algo != null)
            {
                algorithmName = algo.getAlgorithm();
                modeName = algo.getMode();
                keyLength = UIRes.res.getMessage( "BITS", algo.getKeyLength());
                key = algo.getEncryptingKey();
            }
        }
        // Stored even when no algorithm is found, in which case it becomes empty.
        encryptingKey = key;

        // A null setting, an unknown algorithm name or settings with a null or empty algorithm
        // name all end here; the old value texts stay in their labels but are hidden.
        if ( algorithmName == null || "".equals( algorithmName))
        {
            //hide the encryption details when there is no encryption for this repository
            centerPanel.setVisible( false);
            westPanel.setVisible( false);
            noEncryptionLabel.setVisible( true);
        }
        else
        {
            noEncryptionLabel.setVisible( false);
            centerPanel.setVisible( true);
            westPanel.setVisible( true);
            algorithmValue.setText( algorithmName);
            modeValue.setText( modeName);
            keyLengthValue.setText( keyLength);

            // With item events fired only on a state change, forcing the box checked resets
            // keyField to the mask if it was unchecked; if it was already checked the field
            // already holds the mask, so either way the newly stored key stays hidden until the
            // user unchecks the box.
            maskCheckBox.setSelected( true);
        }
    }

    public final void
    setKeyOptionsVisible( boolean visible)
    {
        // Passing true hides the algorithm, mode and key-length labels, their values and the two
        // struts next to them, leaving the key label and keyField; false shows them again.
        valuePanel.setVisible( !visible);
        keyFieldStrut.setVisible( !visible);
        labelPanel.setVisible( !visible);
        keyStrut.setVisible( !visible);
    }

    // lets the check box listener reach the private handler
    static final void
    dispatchItemChange( EncryptionOptionsPanel panel, ItemEvent e)
    {
        panel.onMaskChanged( e);
    }
}
