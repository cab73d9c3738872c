/*
 * Drives TextField with synthetic mouse events and paints its border into an image, checking hover
 * tracking and the enabled and disabled border colours.
 */
package com.ixdaria.obc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class TextFieldTest
{
	/**
	 * Dispatches a mouse event of the given id straight to the field at point (1, 1), with a click
	 * count of 1 and no modifiers.
	 */
	private static void mouse(TextField field, int id)
	{
		field.dispatchEvent(new MouseEvent(field, id, 0L, 0, 1, 1, 0, false));
	}

	@Test
	void hoverIsTrackedOnlyWhileEnabled()
	{
		TextField field = new TextField();
		mouse(field, MouseEvent.MOUSE_ENTERED);
		assertTrue(field.hovered);
		mouse(field, MouseEvent.MOUSE_EXITED);
		assertFalse(field.hovered);

		// Once the field is disabled, entering it no longer sets hovered.
		field.setEnabled(false);
		mouse(field, MouseEvent.MOUSE_ENTERED);
		assertFalse(field.hovered);
	}

	@Test
	void borderLineTakesTheDisabledColourAndSkipsTheCorners()
	{
		TextField field = new TextField();
		BufferedImage img = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
		field.getBorder().paintBorder(field, img.getGraphics(), 0, 0, 10, 10);
		// On a 10 by 10 border the middle of the top edge, (5, 0), has borderColor, while the
		// corner pixel (0, 0) stays 0, fully transparent in ARGB.
		assertEquals(field.borderColor.getRGB(), img.getRGB(5, 0));
		assertEquals(0, img.getRGB(0, 0));

		field.setEnabled(false);
		img = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
		field.getBorder().paintBorder(field, img.getGraphics(), 0, 0, 10, 10);
		// When the field is disabled, the middle of the right edge, (9, 5), takes
		// disabledBorderColor instead.
		assertEquals(field.disabledBorderColor.getRGB(), img.getRGB(9, 5));
	}
}
