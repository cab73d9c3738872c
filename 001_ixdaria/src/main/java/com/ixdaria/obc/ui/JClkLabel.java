/*
 * Hover label that opens the About dialog over the main frame passed in; a count of 0 keeps it out
 * of the shared selection list.
 */
package com.ixdaria.obc.ui;

import com.ixdaria.obc.AboutDialog;

class JClkLabel extends JHoverLabel {
	JMainFrame localJMainFrame;
	
	public JClkLabel(String nor, String hov, String sel, JMainFrame jmf, int type){
			super(nor, hov, sel, type, 0);
			localJMainFrame = jmf;
	}
	
    public void JClinck(){
		AboutDialog scd=new AboutDialog(localJMainFrame);
		scd.setVisible(true);
    }
}
