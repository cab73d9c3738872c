package com.ixdaria.obc.ui.component.panel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import com.ixdaria.encryptedio.BackupSet;

/**
 * The in-file delta page of the settings dialog shows a set's settings and writes the edited ones
 * back; a size it can't read fails the save and leaves the set as it was.
 */
class JOBMInFileDeltaSettingPanelTest
{
	@Test
	void thePageShowsTheSetsDeltaSettingsAndSavesTheEditedOnes() throws Exception
	{
		Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("BACKUP_SET");
		element.setAttribute("DELTA", "Y");
		element.setAttribute("DELTA_THRESHOLD", "52428800");
		element.setAttribute("DELTA_RATIO", "37");
		element.setAttribute("DELTA_MODE", "D");
		BackupSet set = new BackupSet(element);

		JOBMInFileDeltaSettingPanel panel = (JOBMInFileDeltaSettingPanel) JOBMInFileDeltaSettingPanel.createPanel();
		panel.setBackupSet(set);
		assertEquals("50", panel.jMinSizeComboBox.getSelectedItem().toString());
		assertEquals(35, ((com.ixdaria.backup.IntOption) panel.jFullDeltaRatioComboBox.getSelectedItem()).getValue());

		panel.jMinSizeComboBox.getEditor().setItem("200");
		panel.commit();
		assertEquals(200L * 1024 * 1024, set.getInFileDeltaMinSize());
		assertEquals(35, set.getDeltaRatio());
		assertEquals("D", set.getInFileDeltaType());

		panel.jMinSizeComboBox.getEditor().setItem("");
		assertThrows(Exception.class, panel::save);
		assertEquals(200L * 1024 * 1024, set.getInFileDeltaMinSize());
	}
}
