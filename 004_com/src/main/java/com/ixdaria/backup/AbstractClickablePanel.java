/*
 * Swing panel base that puts an icon label and a text label side by side; subclasses implement
 * onClick to make it a clickable control. The constructor lays out both labels and attaches a
 * PanelMouseListener. The pressed, hovered and selected flags it shares with the panel drive
 * getInsets: an enabled panel that is selected, hovered and pressed shifts its contents down one
 * pixel.
 */
package com.ixdaria.backup;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class AbstractClickablePanel extends JPanel
{
	/**
	 * A negative value means no override; getPreferredSize replaces only the height, and only when
	 * this is zero or more.
	 */
	protected int preferredHeight = -1;
	protected Color highlightColor = ColorUtil.fromHex("177DC5");
	protected Color normalColor = ColorUtil.fromHex("A0A0A0");
	protected Color errorColor = Color.red;

	protected boolean pressed = false;
	protected boolean hovered = false;
	protected boolean clickable = true;
	protected boolean selected = false;

	protected Insets margin = new Insets(0,0,0,0);
	protected Insets borderInsets = new Insets(1,0,0,0);
	protected String description = "";

	GridBagLayout layout = new GridBagLayout();
	protected JLabel iconLabel = new JLabel();
	protected JLabel textLabel = new UnderlineLabel(this,"Text");

	public AbstractClickablePanel(final String text, final Icon icon)
	{
		// Runs the no-argument constructor first, so the labels exist and are laid out before the
		// icon and text are set.
		this();
		setIcon(icon);
		setText(text);
	}

	public AbstractClickablePanel()
	{
		try
		{
			initComponents();
			addListeners();
			afterInit();
		}
		catch (Exception exception)
		{
			// A failure during setup is printed and swallowed, so construction still returns a
			// panel.
			exception.printStackTrace();
		}
	}

	private final void initComponents()
	{
		this.setLayout(layout);
		textLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		this.setOpaque(false);
		// Anchor 17 is GridBagConstraints.WEST and fill 0 is NONE. Only the text column has
		// horizontal weight, so extra width goes to the text and both labels stay left-aligned.
		this.add(iconLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.add(textLabel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, 17, 0, new Insets(0, 1, 0, 0), 0, 0));
	}

	private void addListeners()
	{
		this.addMouseListener(new PanelMouseListener(this));
	}

	private void afterInit()
	{
	}

	/**
	 * Overridden by sub-classes to perform their 'action' when clicked.
	 */
	public abstract void onClick(MouseEvent event);

	/**
	 * Returns the shifted insets while the enabled panel is selected, hovered and pressed.
	 */
	public final Insets getInsets()
	{
		if (isEnabled() && selected && hovered && pressed)
		{
			return borderInsets;
		}
		else
		{
			return margin;
		}
	}
	
	/**
	 * A wrapper function of getInsets().
	 */
	public final Insets getInsets(final Insets inset)
	{
		return getInsets();
	}

	/**
	 * Applies the fixed preferred height when one is set.
	 */
	public Dimension getPreferredSize()
	{
		Dimension d = super.getPreferredSize();
		if (preferredHeight >= 0)
		{
			d.height = preferredHeight;
		}

		return d;
	}

	/**
	 * To determine whether this panel is still clickable
	 */

	protected boolean isClickable()
	{
		return true;
	}

	public final String getDescription()
	{
		return description;
	}

	public final void setDescription(String description)
	{
		this.description = description;
	}

	public final void setEnabled(boolean enabled)
	{
		// An unchanged state returns early and keeps the mouse flags. On a real change they are
		// cleared; otherwise getInsets would apply a press or hover from before disabling once the
		// panel is enabled again.
		if(enabled == isEnabled())
		{
			return;
		}
		// Reset the mouse states
		pressed = false;
		hovered = false;

		iconLabel.setEnabled(enabled);

		super.setEnabled(enabled);
	}

	public final void setIcon(Icon icon)
	{
		if (iconLabel != null)
		{
			iconLabel.setIcon(icon);
		}
	}

	public void setText(String text)
	{
		if (textLabel != null)
		{
			textLabel.setText(text);
		}
	}

	public final void setHighlightColor(Color color)
	{
		this.highlightColor = color;
	}
}
