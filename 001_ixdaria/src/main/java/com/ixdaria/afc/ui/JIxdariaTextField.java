/*
 * Styled text field with a TextFieldBorder, a plain 12-point Dialog font, no opaque background and
 * a fixed preferred height; mouse events go to a TextFieldMouseListener. The colour fields are
 * available to subclasses, and the interactive flag is cleared whenever the enabled state actually
 * changes.
 */
package com.ixdaria.afc.ui;

import com.ixdaria.afc.util.ColorUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.text.Document;

public class JIxdariaTextField extends JTextField
{

	protected int preferredHeight = 19;

	protected boolean interactive = false;

	protected Color borderColor = ColorUtil.parseHex("B1B1B1");

	protected Color disabledBorderColor = ColorUtil.parseHex("D3D3D3");

	protected Color rolloverInnerBorderColor = ColorUtil.parseHex("6FCCDD");

	protected Color topBgColor = ColorUtil.parseHex("D8D8D8");

	protected Color bottomBgColor = Color.white;

	protected Color disabledBgColor = Color.white;

	protected EmptyBorder border = new TextFieldBorder(this, 2, 4, 2, 4);

	public JIxdariaTextField()
	{
		super();

		init();
	}

	public JIxdariaTextField(String text)
	{
		super(text);

		init();
	}

	public JIxdariaTextField(int columns)
	{
		super(columns);

		init();
	}

	public JIxdariaTextField(String text, int columns)
	{
		super(text, columns);

		init();
	}

	public JIxdariaTextField(Document doc, String txt, int columns)
	{
		super(doc, txt, columns);

		init();
	}

	private void init()
	{
		// Errors in any setup step are printed and skip the steps after it, but construction still
		// completes.
		try
		{
			initAppearance();

			initListeners();

			initReserved();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void initAppearance()
	{
		// init border
		setBorder(border);

		setFont(new Font("Dialog", Font.PLAIN, 12));

		setOpaque(false);
	}

	private void initListeners()
	{
		addMouseListener(new TextFieldMouseListener(this));
	}

	private void initReserved()
	{
	}

	@Override
	public Dimension getPreferredSize()
	{
		Dimension size = super.getPreferredSize();

		// Only the height is overridden, so rows of these fields line up at preferredHeight
		// regardless of font size.
		size.height = preferredHeight;

		return size;
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// Calls that leave the state unchanged return early and keep interactive as it was.
		if (enabled == isEnabled())
			return;

		interactive = false;

		super.setEnabled(enabled);
	}
}
