/*
 * Forwards every action event unchanged to the dialog's jbtnOK_actionPerformed, so the OK handling
 * stays in the dialog while this class is the registered ActionListener. The dialog is fixed once
 * by the constructor.
 */
package com.ixdaria.obc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import unnamed.JSelectBsetToBlockDialog;

class OkActionListener implements ActionListener
{
//----------------------------------------------------------------------------
    // fields
    private JSelectBsetToBlockDialog dialog = null;

//----------------------------------------------------------------------------
    // constructor
    OkActionListener(JSelectBsetToBlockDialog dialog)
    {
        this.dialog = dialog;
    }

//----------------------------------------------------------------------------
    // implemented interface methods
    public final void actionPerformed(ActionEvent e)
    {
        dialog.jbtnOK_actionPerformed(e);
    }

} // end of OkActionListener
