/*
 * Check box drawn with the project's own icon set instead of the look-and-feel's. Icons are loaded
 * once from /lnf resources into shared static fields. Each constructor then applies them together
 * with an empty border, a plain 12-point Dialog font and transparency. getPreferredSize keeps the
 * computed width but forces the height to preferredHeight.
 */
package com.ixdaria.obc;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;

public class LnfCheckBox extends JCheckBox
{
	/**
	 * Height in pixels reported by getPreferredSize; subclasses can change it.
	 */
	protected int preferredHeight = 19;
	
	//Project lnf icons
	protected static Icon defaultIcon
		= new ImageIcon(LnfCheckBox.class.getResource("/lnf/chkbox_default.gif"));
	protected static Icon selectedIcon
		= new ImageIcon(LnfCheckBox.class.getResource("/lnf/chkbox_selected.gif"));
	protected static Icon disabledIcon
		= new ImageIcon(LnfCheckBox.class.getResource("/lnf/chkbox_disabled.gif"));
	protected static Icon disabledSelectedIcon
		= new ImageIcon(LnfCheckBox.class.getResource("/lnf/chkbox_disabledSelected.gif"));
	protected static Icon pressedIcon
		= new ImageIcon(LnfCheckBox.class.getResource("/lnf/chkbox_pressed.gif"));
	protected static Icon rolloverIcon
		= new ImageIcon(LnfCheckBox.class.getResource("/lnf/chkbox_rollover.gif"));
	protected static Icon rolloverSelectedIcon
		= new ImageIcon(LnfCheckBox.class.getResource("/lnf/chkbox_rolloverSelected.gif"));
	
	public LnfCheckBox()
	{
		super();
		initSafely();
	}

	public LnfCheckBox(String text)
	{
		super(text);
		initSafely();
	}

	/**
	 * A failure in setupAppearance is printed and swallowed so construction still completes,
	 * leaving default settings for any step not reached.
	 */
	private final void initSafely()
	{
		try
		{
			setupAppearance();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private final void setupAppearance()
	{
		setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		setFocusPainted(false);
		setFont(new Font("Dialog", Font.PLAIN, 12));
		setIcon(defaultIcon);
		setRolloverIcon(rolloverIcon);
		setDisabledIcon(disabledIcon);
		setSelectedIcon(selectedIcon);
		setPressedIcon(pressedIcon);
		setRolloverSelectedIcon(rolloverSelectedIcon);
		setDisabledSelectedIcon(disabledSelectedIcon);
		// Non-opaque so the parent's background shows through around the icon and text.
		setOpaque(false);
	}

	public final Dimension getPreferredSize()
	{
		Dimension d = super.getPreferredSize();
		// Only the height is overridden, so layouts still size the width from text and icon.
		d.height = preferredHeight;
		return d;
	}
}
