/*
 * Image button that either minimizes the main frame or asks it to confirm quitting, depending on
 * the isMin flag.
 */
package com.ixdaria.obc.ui;

import javax.swing.JFrame;

class JMinCloBut extends JImgButton{
	public Boolean isMin = true;
	

	public JMinCloBut(String nor, String hov, String sel, Object obj_, int type_) {
		super(nor, hov, sel, obj_, type_);
	}
	
	@Override
	public void JClinck() {
		if(isMin){
			//最小化
			JMainFrame.localJMainFrame.setExtendedState(JFrame.ICONIFIED);
		}else{
			//关闭
			 JMainFrame.localJMainFrame.confirmQuit();
		}
	}
}
