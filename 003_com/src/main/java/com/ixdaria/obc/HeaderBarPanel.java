/*
 * Builds a bordered panel with a title label in a header strip along the top and a content panel
 * filling the rest, which callers reach through getContentPanel and getFirstComponent. Each
 * constructor sets default colors, a header height of 24, and the borders, layouts and child
 * panels before init runs, because init lays out exactly those objects. Init then replaces the
 * colors and the title color from the loaded theme when there is one. Any exception in that setup
 * is printed instead of thrown, so construction still returns.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * A panel with a header bar showing a title label above a content panel.
 */
public class HeaderBarPanel
  extends JPanel
{

  protected Color borderColor;

  protected Color backgroundColor;

  protected Color separatorColor;

  protected Color hoverColor;

  protected Color labelColor;

  protected Color headerBackground;

  protected int headerHeight;

  protected boolean showHeader;

  /////////////
  // GUI Components
  /////////////

  EmptyBorder outerBorder;

  JLabel titleLabel;

  EmptyBorder headerBorder;

  BorderLayout mainLayout;

  protected JPanel contentPanel;

  BorderLayout contentLayout;

  JPanel headerPanel;

  BorderLayout headerLayout;

  /**
   * Creates a new HeaderBarPanel with the given header visibility flag.
   */
  public HeaderBarPanel(boolean showheader)
  {
    borderColor = ColorUtil.fromHex("B1B1B1");
    backgroundColor = Color.white;
    separatorColor = ColorUtil.fromHex("E7E7E7");
    hoverColor = ColorUtil.fromHex("DCDCDC");
    labelColor = ColorUtil.fromHex("EEEEEE");
    headerBackground = Color.white;
    headerHeight = 24;
    showHeader = true;
    // The borders and header panel are given this panel and are created before init so buildLayout
    // can attach them.
    outerBorder = new PanelBorder2(this, 1, 1, 1, 1);
    titleLabel = new JLabel();
    headerBorder = new TwoToneBorder(this, 1, 1, 2, 1);
    mainLayout = new BorderLayout();
    contentPanel = new JPanel();
    contentLayout = new BorderLayout();
    headerPanel = new GradientPanel2(this);
    headerLayout = new BorderLayout();
    // Set after the defaults so the caller's flag replaces the true assigned above; the
    // no-argument constructor keeps true.
    showHeader = showheader;
    init();
  }

  public HeaderBarPanel()
  {
    borderColor = ColorUtil.fromHex("B1B1B1");
    backgroundColor = Color.white;
    separatorColor = ColorUtil.fromHex("E7E7E7");
    hoverColor = ColorUtil.fromHex("DCDCDC");
    labelColor = ColorUtil.fromHex("EEEEEE");
    headerBackground = Color.white;
    headerHeight = 24;
    showHeader = true;
    outerBorder = new PanelBorder2(this, 1, 1, 1, 1);
    titleLabel = new JLabel();
    headerBorder = new TwoToneBorder(this, 1, 1, 2, 1);
    mainLayout = new BorderLayout();
    contentPanel = new JPanel();
    contentLayout = new BorderLayout();
    headerPanel = new GradientPanel2(this);
    headerLayout = new BorderLayout();
    init();
  }

  ///////////////////
  // Initialisation //
  ///////////////////

  /**
   * Initialises the panel.
   */
  private void init()
  {
    try
    {
      buildLayout();
      applyTheme();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Creates the layout of the panel.
   */
  private void buildLayout()
  {
    //// Init panel
    this.setLayout(mainLayout);
    this.setBorder(outerBorder);
    
    //// Init Labels
    titleLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
    titleLabel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
    titleLabel.setOpaque(false);
    
    //// Init Inner Panel
    contentPanel.setBackground(headerBackground);
    // Insets the content by 4 pixels on every side, inside the outer border.
    contentPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    contentPanel.setLayout(contentLayout);
    
    headerPanel.setLayout(headerLayout);
    headerPanel.setBorder(headerBorder);
    headerPanel.setOpaque(false);
    headerPanel.setRequestFocusEnabled(false);
    
    // The header sits in NORTH at its preferred height, and the content takes all remaining space
    // in CENTER.
    this.add(contentPanel, BorderLayout.CENTER);
    this.add(headerPanel, BorderLayout.NORTH);
    headerPanel.add(titleLabel, BorderLayout.CENTER);
  }

  /**
   * Applies the theme colors to the panel.
   */
  private final void applyTheme()
  {
    Theme theme = ThemeLoader.getLookAndFeel();
    
    if (theme != null)
    {
      // With a theme loaded, five color fields and the title color follow it; without one, the
      // constructor's defaults stay.
      borderColor = theme.getHeaderBorder();
      backgroundColor = theme.getHeaderInnerBorder();
      separatorColor = theme.getHeaderTopBackground();
      hoverColor = theme.getHeaderUpperBottomGradient();
      labelColor = theme.getHeaderLowerBottomGradient();
      setTitleColor(theme.getHeaderText());
    }
    
    // Reset to white whether or not a theme exists; the content panel's background was already
    // taken from this field during layout.
    headerBackground = Color.white;
  }

  ///////////
  // Display //
  ///////////

  /**
   * Returns the first component of the content panel, or null if it is empty.
   */
  public final Component getFirstComponent()
  {
    Component[] all = contentPanel.getComponents();
    // Returns null for an empty content panel; otherwise it returns index 0, the earliest
    // component added at the default position.
    if ((all != null) && (all.length > 0))
    {
      return all[0];
    }
    else
    {
      return null;
    }
  }

  public final JPanel getContentPanel()
  {
    return contentPanel;
  }

  /**
   * Changes the text of the header's title label.
   */
  public final void setTitle(String title)
  {
    titleLabel.setText(title);
  }

  /**
   * Changes the color of the header's text.
   */
  public final void setTitleColor(Color c)
  {
    titleLabel.setForeground(c);
  }
}
