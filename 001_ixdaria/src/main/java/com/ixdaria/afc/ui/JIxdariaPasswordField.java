/*
 * Password field whose listeners forward document, focus and mouse events to protected hooks. Each
 * document change reaching onDocumentChanged copies the field's content into passwordText. With
 * masking on, losing focus replaces the shown text with a fixed mask and gaining focus puts
 * passwordText back. Hover is tracked only while enabled and triggers a repaint.
 */
package com.ixdaria.afc.ui;

import com.ixdaria.afc.util.ColorUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;

import javax.swing.JPasswordField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.text.Document;

/**
 * Password field that keeps the entered text separately and, when masking is
 * enabled, shows a fixed mask while it does not have the focus.
 */

public class JIxdariaPasswordField extends JPasswordField
{

	protected int preferredHeight = 19;

	protected boolean hovered = false;

	protected Color borderColor = ColorUtil.parseHex("B1B1B1");

	protected Color disabledBorderColor = ColorUtil.parseHex("D3D3D3");

	protected Color rolloverInnerBorderColor = ColorUtil.parseHex("6FCCDD");

	protected Color topBgColor = ColorUtil.parseHex("D8D8D8");

	protected Color bottomBgColor = Color.white;

	protected Color disabledBgColor = Color.white;

	protected boolean updatingText = true;

	protected boolean masked = false;

	protected String passwordText = "";

	protected EmptyBorder border = new PasswordFieldBorder(this, 2, 4, 2, 4);

	public JIxdariaPasswordField()
	{
		super();

		init();
	}

	public JIxdariaPasswordField(String text)
	{
		super(text);

		init();
	}

	public JIxdariaPasswordField(int columns)
	{
		super(columns);

		init();
	}

	public JIxdariaPasswordField(String text, int columns)
	{
		super(text, columns);

		init();
	}

	public JIxdariaPasswordField(Document doc, String txt, int columns)
	{
		super(doc, txt, columns);

		init();
	}

	private void init()
	{
		// Setup errors are printed, not thrown, so a failing step skips the later ones but
		// construction still completes.
		try
		{
			initAppearance();

			initColors();

			initListeners();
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

	private void initColors()
	{
		setForeground(Color.black);

		setDisabledTextColor(ColorUtil.parseHex("A0A0A0"));

		setSelectedTextColor(Color.white);

		setSelectionColor(ColorUtil.parseHex("0C4A7E"));
	}

	private void initListeners()
	{
		Document doc = getDocument();
		doc.addDocumentListener(new PasswordFieldDocumentListener(this));

		addFocusListener(new PasswordFieldFocusListener(this));

		addMouseListener(new PasswordFieldMouseListener(this));
	}

	protected void onMouseEnter(MouseEvent e)
	{
		setHovered(true);
	}

	protected void onMouseExit(MouseEvent e)
	{
		setHovered(false);
	}

	protected void onFocusGained(FocusEvent fe)
	{
		if (!masked)
			return;

		setDisplayedText(passwordText);
	}

	protected void onFocusLost(FocusEvent fe)
	{
		if (!masked)
			return;

		// The mask is six asterisks whatever the length, and an empty password stays empty so the
		// field does not look filled.
		setDisplayedText(!"".equals(passwordText) ? "******" : "");
	}

	protected void onDocumentChanged(DocumentEvent evt)
	{
		// Rebuilds the string from the field's characters, so passwordText follows what is
		// currently in the document.
		passwordText = new String(getPassword());
	}

	public String getPasswordText()
	{
		return passwordText;
	}

	public void setPasswordText(String passwordText)
	{
		this.passwordText = passwordText;

		// The real text is shown when masking is off or the field has focus; otherwise it shows
		// the same mask onFocusLost would show.
		if (!masked || hasFocus())
			setDisplayedText(passwordText);
		else
			setDisplayedText(!"".equals(passwordText) ? "******" : "");
	}

	@Override
	public Dimension getPreferredSize()
	{
		Dimension size = super.getPreferredSize();

		// The height is fixed at preferredHeight whatever the font needs; only the width comes
		// from Swing.
		size.height = preferredHeight;

		return size;
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
	}

	public void setMasked(boolean masked)
	{
		// Only sets the flag; the shown text changes at the next focus change or setPasswordText
		// call.
		this.masked = masked;
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		if (enabled == isEnabled())
			return;

		hovered = false;

		super.setEnabled(enabled);
	}

	protected void setHovered(boolean hovered)
	{
		// Ignored while disabled, and setEnabled clears the flag, so a disabled field keeps
		// hovered false.
		if (!isEnabled())
			return;

		this.hovered = hovered;

		// repaint
		repaint();
	}

	protected synchronized void setDisplayedText(String text)
	{
		// updatingText is false only while this setText runs; the method is synchronized so two
		// callers cannot interleave the flag changes.
		this.updatingText = false;

		setText(text);

		this.updatingText = true;
	}
}
