/*
 * Abstract panel shown as a link-style button, with an icon label and a text label side by side in
 * a GridBagLayout. Mouse events reach the subclass's handleMouse through a
 * HoverButtonMouseListener added at construction. The hovered and pressed flags, with pressMotion,
 * choose the insets, shifting the content down one pixel while an enabled button is pressed under
 * the pointer. The text field and getText/setText are separate from the label, whose text changes
 * only through setLabelText.
 */
package com.ixdaria.afc.ui;

import com.ixdaria.afc.util.ColorUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class JHoverButton extends JPanel
{

	/**
	 * A negative value keeps the layout's height; zero or more replaces it in getPreferredSize.
	 */
	public int preferredHeight = -1;

	protected Color textColor = ColorUtil.parseHex("177DC5");

	protected Color disabledTextColor = ColorUtil.parseHex("A0A0A0");

	protected Color pressedTextColor = Color.red;

	protected boolean hovered = false;

	protected boolean pressed = false;

	protected boolean active = true;

	protected boolean pressMotion = false;

	protected Insets insets = new Insets(0, 0, 0, 0);

	protected Insets pressedMotionInsets = new Insets(1, 0, 0, 0);

	protected String text = "";

	GridBagLayout thisGridBagLayout = new GridBagLayout();

	protected JLabel jIconLabel = new JLabel();

	protected JLabel jTextLabel = new JLabel("Text")
	{
		public Dimension getPreferredSize()
		{
			Dimension size = super.getPreferredSize();
			// Uses the label's current height, so the text never asks for a taller row. Before
			// the first layout it keeps the text's own height.
			if (getHeight() > 0)
				size.height = getHeight();
			return size;
		}

		public void paint(Graphics g)
		{
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			super.paint(g);
		}
	};

	public JHoverButton()
	{
		super();
		// Setup errors are printed rather than thrown, so a failing step skips the later ones but
		// the button is still constructed.
		try
		{
			initLayout();
			initListeners();
			initReserved();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public JHoverButton(String text, Icon hoverIcon)
	{
		this();
		setIcon(hoverIcon);
		setLabelText(text);
	}

	private void initLayout()
	{
		this.setLayout(thisGridBagLayout);
		jTextLabel.setFont(new java.awt.Font("Dialog", 0, 12));
		this.setOpaque(false);
		this.add(jIconLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// The text column takes all extra width (weightx 1.0), with a 1-pixel gap after the icon,
		// so the pair stays left-aligned.
		this.add(jTextLabel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 1, 0, 0), 0, 0));
	}

	private void initListeners()
	{
		this.addMouseListener(new HoverButtonMouseListener(this));
	}

	public abstract void handleMouse(MouseEvent e);

	private void initReserved()
	{
	}

	@Override
	public Insets getInsets()
	{
		// All four conditions must hold, and setEnabled clears pressed and hovered, so a button
		// disabled mid-press returns the plain insets.
		if (this.isEnabled() && pressMotion && pressed && hovered)
			return pressedMotionInsets;
		else
			return insets;
	}

	@Override
	public Insets getInsets(Insets out)
	{
		// Ignores out and returns the shared field itself, so callers must not modify the result.
		return getInsets();
	}

	@Override
	public Dimension getPreferredSize()
	{
		Dimension size = super.getPreferredSize();

		if (preferredHeight >= 0)
			size.height = preferredHeight;

		return size;
	}

	protected boolean isHoverEnabled()
	{
		return true;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		if (enabled == isEnabled())
			return;

		// Clearing the flags stops a button that is disabled mid-press from keeping its pressed or
		// hovered state once re-enabled.
		hovered = false;

		pressed = false;

		// disable帶有hover功能button的icon
		jIconLabel.setEnabled(enabled);

		super.setEnabled(enabled);
	}

	public void setIcon(Icon hoverIcon)
	{
		if (jIconLabel != null)
		{
			jIconLabel.setIcon(hoverIcon);
		}
	}

	public void setLabelText(String text)
	{
		if (jTextLabel != null)
		{
			jTextLabel.setText(text);
		}
	}

	public void setTextColor(Color inColor)
	{
		this.textColor = inColor;
	}
}
