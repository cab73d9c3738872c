/*
 * UI colour theme with built-in defaults. The no-argument constructor keeps every default. The
 * File constructor lets SaxLoader read the file, then scans the loaded items for dialog, logo,
 * menu and panel sections and overwrites only the colours whose attributes are present. Menu
 * sections may hold a nested button section, and panel sections a nested header section; each
 * nested section is looked for only after the parent's own attributes have been applied. When a
 * top-level section name occurs more than once, each occurrence is applied in order, so the last
 * one's attributes win.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.ui.lookandfeel.ButtonKey;
import com.ixdaria.obc.ui.lookandfeel.DialogKey;
import com.ixdaria.obc.ui.lookandfeel.HeaderKey;
import com.ixdaria.obc.ui.lookandfeel.LogoKey;
import com.ixdaria.obc.ui.lookandfeel.MenuKey;
import com.ixdaria.obc.ui.lookandfeel.PanelKey;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class Theme extends SaxLoader
{
	/**
	 * Defaults used when no theme file is given or an attribute is absent.
	 */
	private Color dialogBackground = ColorUtil.parseColor("D3E4F0");
	private Color dialogText = ColorUtil.parseColor("000000");
	private Color logoBackground = ColorUtil.parseColor("227EBF");
	private Color logoBorder = ColorUtil.parseColor("227EBF");
	private Color logoText = ColorUtil.parseColor("FFFFFF");
	private Color menuUpperGradient = ColorUtil.parseColor("DDE7EE");
	private Color menuLowerGradient = ColorUtil.parseColor("F6F9FB");
	private Color menuBorder = ColorUtil.parseColor("B2D4EC");
	private Color menuText = ColorUtil.parseColor("000000");
	private Color buttonText = ColorUtil.parseColor("177DC5");
	private Color headerBorder = ColorUtil.parseColor("B1B1B1");
	private Color headerInnerBorder = ColorUtil.parseColor("FFFFFF");
	private Color headerTopBackground = ColorUtil.parseColor("E7E7E7");
	private Color headerUpperBottomGradient = ColorUtil.parseColor("DCDCDC");
	private Color headerLowerBottomGradient = ColorUtil.parseColor("EEEEEE");
	private Color headerText = ColorUtil.parseColor("000000");

	public Theme()
	{
		super();
	}

	public Theme(File file) throws IOException
	{
		super(file);
		// Runs after the SaxLoader constructor and applies whatever getItems then returns.
		this.applyThemeColors();
	}

	public final Color getDialogBackground()
	{
		return dialogBackground;
	}

	public final Color getDialogText()
	{
		return dialogText;
	}

	public final Color getLogoBackground()
	{
		return logoBackground;
	}

	public final Color getLogoBorder()
	{
		return logoBorder;
	}

	public final Color getLogoText()
	{
		return logoText;
	}

	public final Color getMenuUpperGradient()
	{
		return menuUpperGradient;
	}

	public final Color getMenuLowerGradient()
	{
		return menuLowerGradient;
	}

	public final Color getMenuBorder()
	{
		return menuBorder;
	}

	public final Color getMenuText()
	{
		return menuText;
	}

	public final Color getButtonText()
	{
		return buttonText;
	}

	public final Color getHeaderBorder()
	{
		return headerBorder;
	}

	public final Color getHeaderInnerBorder()
	{
		return headerInnerBorder;
	}

	public final Color getHeaderTopBackground()
	{
		return headerTopBackground;
	}

	public final Color getHeaderUpperBottomGradient()
	{
		return headerUpperBottomGradient;
	}

	public final Color getHeaderLowerBottomGradient()
	{
		return headerLowerBottomGradient;
	}

	public final Color getHeaderText()
	{
		return headerText;
	}

	private final void applyThemeColors()
	{
		Collection lcKeys = this.getItems();
		// A null or empty item collection leaves every default in place.
		if (lcKeys == null || lcKeys.size() <= 0)
		{
			return;
		}

		ArrayList lcList = new ArrayList(lcKeys);
		for (int i=0; i<lcList.size(); i++)
		{
			Object lcObj = lcList.get(i);
			// Items that are not ConfigElement, and sections whose name matches none of the four
			// keys, are skipped without error.
			if (lcObj instanceof ConfigElement)
			{
				ConfigElement lcSection = (ConfigElement)lcObj;
				if (DialogKey.className.equals(lcSection.getName()))
				{
					this.applyDialogColors(lcSection);
				}
				else if (LogoKey.className.equals(lcSection.getName()))
				{
					this.applyLogoColors(lcSection);
				}
				else if (MenuKey.className.equals(lcSection.getName()))
				{
					this.applyMenuColors(lcSection);
				}
				else if (PanelKey.className.equals(lcSection.getName()))
				{
					// A PanelKey section feeds the header colours, not a separate panel colour.
					this.applyHeaderColors(lcSection);
				}
			}
		}
	}

	private final void applyDialogColors(ConfigElement section)
	{
		if (section == null)
		{
			return;
		}

		AttributeNode lcAttr = section.getAttribute("backgroundColor");
		// instanceof is false for null, so a missing attribute keeps the current colour rather
		// than failing.
		if (lcAttr instanceof AttributeNode)
		{
			this.dialogBackground = ColorUtil.parseColor(((AttributeNode)lcAttr).getValue());
		}

		lcAttr = section.getAttribute("textColor");
		if (lcAttr instanceof AttributeNode)
		{
			this.dialogText = ColorUtil.parseColor(((AttributeNode)lcAttr).getValue());
		}
	}

	private final void applyLogoColors(ConfigElement section)
	{
		if (section == null)
		{
			return;
		}

		AttributeNode lcAttr = section.getAttribute("backgroundColor");
		if (lcAttr instanceof AttributeNode)
		{
			this.logoBackground = ColorUtil.parseColor(((AttributeNode)lcAttr).getValue());
		}

		lcAttr = section.getAttribute("borderColor");
		if (lcAttr instanceof AttributeNode)
		{
			this.logoBorder = ColorUtil.parseColor(((AttributeNode)lcAttr).getValue());
		}

		lcAttr = section.getAttribute("textColor");
		if (lcAttr instanceof AttributeNode)
		{
			this.logoText = ColorUtil.parseColor(((AttributeNode)lcAttr).getValue());
		}
	}

	private final void applyMenuColors(ConfigElement section)
	{
		if (section == null)
		{
			return;
		}

		AttributeNode lcAttr = section.getAttribute("upperGradientBgColor");
		if (lcAttr instanceof AttributeNode)
		{
			this.menuUpperGradient = ColorUtil.parseColor(((AttributeNode)lcAttr).getValue());
		}

		lcAttr = section.getAttribute("lowerGradientBgColor");
		if (lcAttr instanceof AttributeNode)
		{
			this.menuLowerGradient = ColorUtil.parseColor(((AttributeNode)lcAttr).getValue());
		}

		lcAttr = section.getAttribute("borderColor");
		if (lcAttr instanceof AttributeNode)
		{
			this.menuBorder = ColorUtil.parseColor(((AttributeNode)lcAttr).getValue());
		}

		lcAttr = section.getAttribute("textColor");
		if (lcAttr instanceof AttributeNode)
		{
			this.menuText = ColorUtil.parseColor(((AttributeNode)lcAttr).getValue());
		}

		// Without children, only the menu's own four colours are applied and the button text keeps
		// its default.
		Collection lcKeys = section.getChildren();
		if (lcKeys == null || lcKeys.size() <= 0)
		{
			return;
		}

		ArrayList lcList = new ArrayList(lcKeys);
		for (int i=0; i<lcList.size(); i++)
		{
			Object lcObj = lcList.get(i);
			if (lcObj instanceof ConfigElement)
			{
				ConfigElement lcSection = (ConfigElement)lcObj;
				if (ButtonKey.className.equals(lcSection.getName()))
				{
					try
					{
						this.applyButtonColors(lcSection);
						// The first ButtonKey child that applies without throwing ends the search.
						// If a child throws, the exception is swallowed and later ButtonKey
						// children are tried.
						return;
					}
					catch (Exception e) {}
				}
			}
		}
	}

	private final void applyButtonColors(ConfigElement section)
	{
		if (section == null)
		{
			return;
		}

		AttributeNode lcAttr = section.getAttribute("textColor");
		if (lcAttr instanceof AttributeNode)
		{
			this.buttonText = ColorUtil.parseColor(((AttributeNode)lcAttr).getValue());
		}
	}

	private final void applyHeaderColors(ConfigElement section)
	{
		if (section == null)
		{
			return;
		}

		// Only the border colour is read at the panel level; the other header colours come from a
		// nested HeaderKey section.
		AttributeNode lcAttr = section.getAttribute("borderColor");
		if (lcAttr instanceof AttributeNode)
		{
			this.headerBorder = ColorUtil.parseColor(((AttributeNode)lcAttr).getValue());
		}

		Collection lcKeys = section.getChildren();
		if (lcKeys == null || lcKeys.size() <= 0)
		{
			return;
		}

		ArrayList lcList = new ArrayList(lcKeys);
		for (int i=0; i<lcList.size(); i++)
		{
			Object lcObj = lcList.get(i);
			if (lcObj instanceof ConfigElement)
			{
				ConfigElement lcSection = (ConfigElement)lcObj;
				if (HeaderKey.className.equals(lcSection.getName()))
				{
					try
					{
						// Same rule as for menu buttons: the first HeaderKey child that applies
						// cleanly ends the search, and a failing one is skipped.
						this.applyHeaderDetailColors(lcSection);
						return;
					}
					catch (Exception e) {}
				}
			}
		}
	}

	private final void applyHeaderDetailColors(ConfigElement section)
	{
		if (section == null)
		{
			return;
		}

		// Each of the five attributes is optional on its own; absent ones keep their defaults.
		AttributeNode lcAttr = section.getAttribute("innerBorderColor");
		if (lcAttr instanceof AttributeNode)
		{
			this.headerInnerBorder = ColorUtil.parseColor(((AttributeNode)lcAttr).getValue());
		}

		lcAttr = section.getAttribute("topBgColor");
		if (lcAttr instanceof AttributeNode)
		{
			this.headerTopBackground = ColorUtil.parseColor(((AttributeNode)lcAttr).getValue());
		}

		lcAttr = section.getAttribute("upperBottomGradientBgColor");
		if (lcAttr instanceof AttributeNode)
		{
			this.headerUpperBottomGradient = ColorUtil.parseColor(((AttributeNode)lcAttr).getValue());
		}

		lcAttr = section.getAttribute("lowerBottomGradientBgColor");
		if (lcAttr instanceof AttributeNode)
		{
			this.headerLowerBottomGradient = ColorUtil.parseColor(((AttributeNode)lcAttr).getValue());
		}

		lcAttr = section.getAttribute("textColor");
		if (lcAttr instanceof AttributeNode)
		{
			this.headerText = ColorUtil.parseColor(((AttributeNode)lcAttr).getValue());
		}
	}
}
