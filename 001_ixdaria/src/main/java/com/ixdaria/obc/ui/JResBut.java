/*
 * An image label that, when clicked, opens the restore wizard dialog for the main frame it was
 * built with.
 */
package com.ixdaria.obc.ui;

import com.ixdaria.obc.ui.window.wizard.JRestoreWizardDialog;

class JResBut
    extends JImgLabel
{
    public JResBut(String nor, String hov, String sel, Object obj_, int type_)
    {
        super(nor, hov, sel, obj_, type_);
    }

    /**
     * Executed when the user click
     *****************************************************/
    @Override
    public void JClinck()
    {
        // `obj` must be a `JMainFrame`; it becomes the dialog's owner.
        new JRestoreWizardDialog((JMainFrame)obj).setVisible(true);
    }
}
