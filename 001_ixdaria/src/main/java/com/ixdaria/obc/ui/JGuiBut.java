/*
 * Image label whose click builds a settings dialog for the JMainFrame held in obj. It keeps that
 * dialog hidden, sets autoOk and then starts the dialog's new backup set wizard.
 */
package com.ixdaria.obc.ui;

import com.ixdaria.obc.ui.window.JOBMSettingDialog;

class JGuiBut extends JImgLabel {
	public JGuiBut(String normalPic, String hoverPic,
			String selectedPic, Object obj, int type) {
		super(normalPic, hoverPic, selectedPic, obj, type);
	}

	public void JClinck(){
        JOBMSettingDialog scd=new JOBMSettingDialog((JMainFrame)obj);
        scd.setVisible(false);
        scd.autoOk = true;
        scd.showNewBackupSetWizard();
    }
}
