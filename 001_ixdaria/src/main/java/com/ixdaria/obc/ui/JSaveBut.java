/*
 * An image label that, when clicked, asks the main frame it was built with to save its settings.
 */
package com.ixdaria.obc.ui;

class JSaveBut
    extends JImgLabel
{
    public JSaveBut(String nor, String hov, String sel, Object obj_, int type_)
    {
        super(nor, hov, sel, obj_, type_);
    }

    /**
     * Executed when the user click
     *****************************************************/
    @Override
    public void JClinck()
    {
        ( (JMainFrame) obj).saveSettings(true);
    }
}
