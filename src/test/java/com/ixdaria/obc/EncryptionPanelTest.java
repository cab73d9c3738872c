/*
 * Works EncryptionPanel's custom key mode: refreshValid is called before isActive is read. With no
 * key typed the panel is inactive. Once a key is typed it is active, yet buildContent throws until
 * the confirmation matches.
 */
package com.ixdaria.obc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EncryptionPanelTest
{
	@Test
	void customKeyMustBeGivenTwiceAlike()
	{
		EncryptionPanel panel = new EncryptionPanel();
		panel.customRadio.setSelected(true);
		panel.refreshValid();
		assertFalse(panel.isActive());

		panel.keyField.setPlainText("secret");
		panel.confirmKeyField.setPlainText("other");
		panel.refreshValid();
		assertTrue(panel.isActive());
		assertThrows(Exception.class, panel::buildContent);

		panel.confirmKeyField.setPlainText("secret");
		assertEquals("secret", panel.buildContent().getKey());
	}
}
