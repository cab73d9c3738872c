/*
 * Shows a message dialog whose OK button reads Retry and whose Cancel button is visible.
 * showRequest sets the title and message, shows the dialog and returns the code recorded by the
 * button handlers: 0 from onConfirm, 1 from onCancel.
 */
package com.ixdaria.obc.ui.window.wizard;

import com.ixdaria.obc.ui.Messages;
import com.ixdaria.obc.ui.VmwareManualShutdownDialog;
import com.ixdaria.obc.ui.window.JMessageDialog;

import java.awt.Dialog;
import java.awt.Frame;

public class JVMwareManualShutdownRequestDialog extends JMessageDialog implements VmwareManualShutdownDialog
{
	/**
	 * Starts at -1 and is not reset between requests, so it holds the last recorded choice.
	 */
	protected int result = -1;

    public JVMwareManualShutdownRequestDialog()
    {
        super();
        init();
    }
    
    public JVMwareManualShutdownRequestDialog(Dialog owner)
    {
        super(owner, "", 2);
        init();
    }
    
    public JVMwareManualShutdownRequestDialog(Frame owner)
    {
        super(owner, "", 2);
        init();
    }
    
    private void init()
    {
        try
        {
            initButtons();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    
    private void initButtons()
    {
        jOKButton.setButtonText(Messages.messages.getMessage("RETRY"));
        jCancelButton.setVisible(true);
    }
    
    protected void onConfirm()
    {
    	result = 0;
        doClose();
    }
    
    /**
     * Left empty, so only onConfirm and onCancel record a result before hiding.
     */
    protected void doOK()
    {
    }
    
    protected void doClose()
    {
        setVisible(false);
    }
    
    protected void onCancel()
    {
    	result = 1;
        doClose();
    }
    
    public int showRequest(String title, String msg)
    {
    	setTitle(title);
    	this.setMessage(msg);
    	this.setVisible(true);

    	return result;
    }
}
