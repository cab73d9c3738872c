/*
 * Round-trips settings through JOBMEncryptionEditor. What setEncryptionSetting is given comes back
 * from getEncryptionSetting with the same algorithm, mode, key size and password, and a
 * no-encryption setting comes back unencrypted. The second test fills the check box and key fields
 * directly, as a user would, and checks the mode the editor has preselected.
 */
package com.ixdaria.obc.ui.component.panel.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ixdaria.backup.EncryptionConfig;
import com.ixdaria.backup.EncryptionSetting;

import org.junit.jupiter.api.Test;

class JOBMEncryptionEditorTest
{
	@Test
	void editorGivesBackTheEncryptionItShows()
	{
		JOBMEncryptionEditor editor = new JOBMEncryptionEditor();
		// The padding given here is not among the checked fields.
		editor.setEncryptionSetting(new EncryptionSetting("secret", "AES", "CBC", "PKCS7Padding", 128));
		EncryptionSetting setting = editor.getEncryptionSetting();
		assertEquals("AES CBC 128 secret", setting.getAlgorithm() + " " + setting.getMode() + " " + setting.getKeySize() + " " + setting.getPassword());

		editor.setEncryptionSetting(EncryptionConfig.noEncryption());
		assertFalse(editor.getEncryptionSetting().isEncrypted());
	}

	@Test
	void aCustomKeyWithThePreselectedModeEncryptsInCbc()
	{
		JOBMEncryptionEditor editor = new JOBMEncryptionEditor();
		editor.jNoEncryptionCheckBox.setSelected(false);
		editor.jEncryptingKeyPasswordField.setText("secret");
		editor.jConfirmKeyPasswordField.setText("secret");
		assertEquals("CBC", editor.getEncryptionSetting().getMode());
	}
}
