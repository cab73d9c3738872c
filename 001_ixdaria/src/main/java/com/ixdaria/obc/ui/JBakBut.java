/*
 * Image label whose click opens the backup options dialog; its obj must be the JMainFrame that
 * owns the dialog, or the cast in JClinck fails.
 */
package com.ixdaria.obc.ui;

import com.ixdaria.obc.BackupOptionsDialog;

class JBakBut extends JImgLabel {
	public JBakBut(String normalPic, String hoverPic,
			String selectedPic, Object obj, int type) {
		super(normalPic, hoverPic, selectedPic, obj, type);
	}

	public void JClinck(){
		BackupOptionsDialog scd=new BackupOptionsDialog((JMainFrame)obj);
		scd.setVisible(true);
	}
}
