/*
 * Confirmation dialog that shows up to three message lines beside an optional message-type icon,
 * with yes and no buttons and an "apply to all" check box. logDetailedEvent fills in the title,
 * lines and icon and then makes the dialog visible. The yes, no and cancel handlers each store a
 * result code and hide the dialog. The codes are 1 for yes, 2 for yes with apply-to-all, 3 for no,
 * 4 for no with apply-to-all and 0 for cancel; layout sets -1 before any choice is made.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import com.ixdaria.afc.ui.JIxdariaLabel;

/**
 * A dialog for displaying messages.
 *
 */
public class MessageDialog2 extends ConfirmDialog implements BackupProgressListener
{   
    /**
     * Loaded once for the class from the classpath. The yes and no icons decorate the two buttons,
     * and the other four match message types.
     */
    private static final Icon yesIcon = new ImageIcon(MessageDialog2.class.getResource("/images/ico-b_yes.png"));
    private static final Icon noIcon  = new ImageIcon(MessageDialog2.class.getResource("/images/ico-b_no.png"));
    private static final Icon warnIcon  = new ImageIcon(MessageDialog2.class.getResource("/images/msgtype36_warn.png"));
    private static final Icon questionIcon  = new ImageIcon(MessageDialog2.class.getResource("/images/msgtype36_ques.png"));
    private static final Icon infoIcon  = new ImageIcon(MessageDialog2.class.getResource("/images/msgtype36_info.png"));
    private static final Icon errorIcon  = new ImageIcon(MessageDialog2.class.getResource("/images/msgtype36_erro.png"));
    

    JPanel panel = new JPanel();
    /**
     * Stacks the three message lines from top to bottom inside the inner panel.
     */
    BoxLayout layout = new BoxLayout(panel, BoxLayout.Y_AXIS);
    JIxdariaLabel line1Label = new JIxdariaLabel("[Msg Line 1]");

    JIxdariaLabel line2Label = new JIxdariaLabel("[Msg Line 2]");

    JIxdariaLabel line3Label = new JIxdariaLabel("[Msg Line 3]");
    
    JIxdariaLabel iconLabel = new JIxdariaLabel();

    /**
     * onYes and onNo read this box to choose between the single and the apply-to-all result code.
     */
    LnfCheckBox applyToAllBox = new LnfCheckBox(UIRes.res.getMessage("APPLY_TO_ALL"));

    protected MessageDialog2()
    {
        this.init();
    }

    public MessageDialog2(Dialog owner)
    {
        super(owner);

        this.init();
    }

    /**
     * Initializes the components.
     */
    private final void init()
    {
        // Both set-up steps share one catch, so if jbInit fails, layoutComponents is skipped and
        // the error is only printed.
        try
        {
            this.jbInit();
            this.layoutComponents();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Initializes the component.
     */
    private final void jbInit()
    {
        // Layout components
        this.panel.setLayout(this.layout);
        // Adds 5 pixels of padding left and right. The panel is transparent so that the dialog
        // background shows through.
        this.panel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        this.panel.setOpaque(false);

        this.panel.add(this.line1Label);
        this.panel.add(this.line2Label);
        this.panel.add(this.line3Label);
    }

    /**
     * Lays out the components.
     */
    private final void layoutComponents()
    {
        // -1 means no choice has been made yet; onYes, onNo and doCancel overwrite it.
        this.result = -1;
        // Stores a width of 400 and a height of 0 in dialogSize; this class does not read the
        // value itself.
        this.dialogSize = new Dimension(400, 0);

        JPanel panel;
        // Each panel from the parent class is filled only when it is present.
        panel = this.getCenterPanel();
        

        if (panel != null)
        {
        	
        	this.iconLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
        	// The icon sits to the left with a 10-pixel gap on its right, and the message lines
        	// fill the center.
        	panel.add(this.iconLabel, BorderLayout.WEST);        	      
        	panel.add(this.panel, BorderLayout.CENTER);
        }
        panel = this.getButtonPanel();

        if (panel != null)
        {
        	// The parent's buttons are cleared and rebuilt, with the check box on the left and the
        	// row of buttons on the right.
        	panel.removeAll();
            
            BorderLayout border2 = new BorderLayout();
            border2.setHgap(8);
        	panel.setLayout(border2);
            // The negative right inset lets the content reach 4 pixels past the panel's right
            // edge.
            panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, -4));   
            
            panel.add(this.applyToAllBox, BorderLayout.WEST);
            
            JPanel subpanel = new JPanel();
            subpanel.setOpaque(false);
            FlowLayout flow2 = new FlowLayout();
            flow2.setVgap(0);
            flow2.setHgap(4);
            subpanel.setLayout(flow2);
            
            this.okButton2.setButtonIcon(yesIcon);
            this.cancelButton2.setButtonIcon(noIcon);
            
            subpanel.add(this.okButton2);
            subpanel.add(this.cancelButton2);
            // cancelButton joins okButton2 and cancelButton2 in the same row, so the row holds
            // three buttons.
            subpanel.add(this.cancelButton);
                        
            panel.add(subpanel, BorderLayout.EAST);
        }
    }

    protected final void onYes()
    {
        // A ticked box turns a yes into 2 instead of 1.
        if (this.applyToAllBox.isSelected())
        {
            this.result = 2;
        }
        else
        {
            this.result = 1;
        }

        this.hideDialog();
    }

    protected final void onNo()
    {
        // A ticked box turns a no into 4 instead of 3.
        if (this.applyToAllBox.isSelected())
        {
            this.result = 4;
        }
        else
        {
            this.result = 3;
        }

        this.hideDialog();
    }

    protected final void doCancel()
    {
        // Cancel always gives 0, whatever the check box says.
        this.result = 0;
        this.hideDialog();
    }

    public final void logEvent(String title, String line1, String line2, String line3)
    {
        // The plain message type matches none of the icon cases, so any icon is cleared.
        this.logDetailedEvent(JOptionPane.PLAIN_MESSAGE, title, line1, line2, line3);
    }

    public final void logDetailedEvent(int iconType, String title, String line1, String line2, String line3)
    {
    	if (iconType == JOptionPane.WARNING_MESSAGE)
    		this.iconLabel.setIcon(warnIcon);
    	else if (iconType == JOptionPane.QUESTION_MESSAGE)
    		this.iconLabel.setIcon(questionIcon);
    	else if (iconType == JOptionPane.INFORMATION_MESSAGE)
    		this.iconLabel.setIcon(infoIcon);    	
    	else if (iconType == JOptionPane.ERROR_MESSAGE)
    		this.iconLabel.setIcon(errorIcon);    	
    	else 
    		this.iconLabel.setIcon(null);
    		
        this.setTitle(title);

        // A null first line keeps whatever text the label already had.
        if (line1 != null)
        {
            this.line1Label.setText(line1);
        }

        // A null or empty second or third line hides its label, and nothing in this class makes
        // those labels visible again.
        if ((line2 == null) || "".equals(line2))
        {
            this.line2Label.setVisible(false);
        }
        else
        {
            this.line2Label.setText(line2);
        }

        if ((line3 == null) || "".equals(line3))
        {
            this.line3Label.setVisible(false);
        }
        else
        {
            this.line3Label.setText(line3);
        }

        // The dialog is made visible only after the title, icon and lines are set.
        this.setVisible(true);
    }


}
