package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;

import javax.swing.JPasswordField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;

/**
 * A <b>JPasswordField</b> that is skinned to be compatible with the rest of the UI
 */
public class StyledPasswordField extends JPasswordField
{

  // ===============================================================================================
  // = Fields ======================================================================================
  // ===============================================================================================

  protected int     fieldHeight = 19; // The fixed height of this component
  /**
   * Set while the mouse button is pressed on the field and cleared on release. It controls the
   * highlight border.
   */
  protected boolean hovered     = false;

  protected Color borderColor = ColorUtil.fromHex("B1B1B1"),
                  hoverBorderColor = ColorUtil.fromHex("D3D3D3"),
                  focusBorderColor = ColorUtil.fromHex("6FCCDD"),
                  gradientTopColor = ColorUtil.fromHex("D8D8D8"),
                  gradientBottomColor = Color.white,
                  disabledColor = Color.white;

  // Display raw text when it has focus otherwise show '******'?
  protected boolean updating           = true;
  protected boolean maskWhenUnfocused  = false;
  protected String  plainText          = "";

  /**
   * Installed by initLayout as the field's border.
   */
  protected EmptyBorder border = new PaddedBorder(this, 2, 4, 2, 4);

  // ===============================================================================================
  // = Lifecycle ===================================================================================
  // ===============================================================================================

  /**
   * Creates an instance with default properties.
   */
  public StyledPasswordField ()
  {
    initComponent();
  }

  // ===============================================================================================
  // = Init/Build Methods ==========================================================================
  // ===============================================================================================

  /**
   * Initializes layout, colors and listeners.
   */
  private final void initComponent ()
  {
    // Setup failures are printed rather than thrown, so construction never fails.
    try
    {
      initLayout();
      initColors();
      initListeners();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Initializes the UI.
   */
  private final void initLayout ()
  {
    setBorder(border);
    setFont(new Font("Dialog", Font.PLAIN, 12));
    // Non-opaque so that the superclass does not paint a background over the gradient drawn in
    // paintComponent.
    setOpaque(false);
  }

  /**
   * Initializes the color defaults for this component.
   */
  private final void initColors ()
  {
    setForeground(Color.black);
    setDisabledTextColor(ColorUtil.fromHex("A0A0A0"));
    setSelectedTextColor(Color.white);
    setSelectionColor(ColorUtil.fromHex("0C4A7E"));
  }

  /**
   * Initializes component listening and response mechanisms.
   */
  private final void initListeners ()
  {
    getDocument().addDocumentListener(new DocumentChangeListener(this));
    addFocusListener(new FocusChangeListener(this));
    addMouseListener(new MouseHoverListener(this));
  }

  // ===============================================================================================
  // = Listener Methods ============================================================================
  // ===============================================================================================

  /**
   * Marks this field as hovered.
   */
  protected final void onMousePressed (MouseEvent me)
  {
    setHovered(true);
  }

  /**
   * Clears the hovered state of this field.
   */
  protected final void onMouseReleased (MouseEvent me)
  {
    setHovered(false);
  }

  /**
   * Called to update the display when focus is given to this field.
   */
  protected final void onFocusGained (FocusEvent fe)
  {
    // When masking is off, focus changes leave the text untouched.
    if (!maskWhenUnfocused)
    {
      return;
    }
    // Otherwise, show plain text
    setMaskedText(plainText);
  }

  /**
   * Called to update the display when focus is lost by this field.
   */
  protected final void onFocusLost (FocusEvent fe)
  {
    if (!maskWhenUnfocused)
    {
      return;
    }
    // Otherwise, show masked text
    setMaskedText("******");
  }

  /**
   * Called when the document text changes.
   */
  protected final void onDocumentChanged (DocumentEvent de)
  {
    // Remember the new text
    plainText = new String(getPassword());
  }

  // ===============================================================================================
  // = Public Methods ==============================================================================
  // ===============================================================================================

  /**
   * Gets the plain password text even when it is masked for display.
   *
   * @return The plain password
   */
  public final String getPlainText ()
  {
    return plainText;
  }

  /**
   * Sets the plain password text even when it is masked for display.
   *
   * @param password The new password.
   */
  public final void setPlainText (String password)
  {
    this.plainText  = password;
    // While masked and unfocused, only "******" is shown. The real value is kept in plainText.
    if (maskWhenUnfocused && !hasFocus())
    {
      setMaskedText("******");
    }
    else
    {
      setMaskedText(plainText);
    }
  }

  /**
   * Determines the preferred size of this field.
   *
   * @return A <b>Dimension</b> with the fixed field height.
   */
  public final Dimension getPreferredSize ()
  {
    Dimension dim = super.getPreferredSize();
    // The height is fixed at fieldHeight regardless of font. The width still comes from the
    // superclass.
    dim.height = fieldHeight;
    return dim;
  }

  /**
   * Paints a gradient background and, when hovered, a highlight border.
   *
   * @param g The graphics context
   */
  protected final void paintComponent (Graphics g)
  {
    // Load up the current values for reuse
    Rectangle r  = getBounds();
    boolean   en = isEnabled();

    Graphics2D g2     = (Graphics2D)g;
    Paint      cp     = g2.getPaint();
    Color      grad1  = gradientTopColor;
    Color      grad2  = gradientBottomColor;

    // Override if just disabled
    if (!en)
    {
      grad1  = disabledColor;
      grad2  = disabledColor;
    }

    // Paint the gradient for the background after that
    g2.setPaint(new GradientPaint(1, 1, grad1, 1, fieldHeight - 2, grad2, false));
    g2.fillRect(1, 1, r.width - 2, r.height - 2);
    // The previous paint is restored so that the superclass text painting is not drawn with the
    // gradient.
    g2.setPaint(cp);

    // Now any border
    if (en && hovered)
    {
      Color c = g.getColor();
      g.setColor(focusBorderColor);
      // The width and height are reduced by 3 because drawRect covers width + 1 pixels. Starting
      // at 1, this keeps the outline one pixel inside each edge.
      g.drawRect(1, 1, r.width - 3, r.height - 3);
      g.setColor(c);
    }

    // Super-class call makes sure we draw the internals, i.e. the selection rectangle
    super.paintComponent(g);
  }

  /**
   * Toggles the masked status.
   *
   * @param flag True if on
   */
  public final void setMaskWhenUnfocused (boolean flag)
  {
    this.maskWhenUnfocused = flag;
  }

  /**
   * Clears the hovered state when the enabled state changes.
   *
   * @param flag True if enabled
   */
  public final void setEnabled (boolean flag)
  {
    if (flag == isEnabled())
    {
      return;
    }
    // Cleared on every real change, so a field re-enabled after a press does not show a stale
    // hover border.
    hovered = false;
    super.setEnabled(flag);
  }

  /**
   * Sets the hovered state of this component.
   *
   * @param flag True if mouse is within bounds
   */
  protected final void setHovered (boolean flag)
  {
    // Hover changes are ignored while disabled. This also means no repaint is triggered.
    if (!isEnabled())
    {
      return;
    }
    this.hovered = flag;

    // Now redraw
    repaint();
  }

  /**
   * Sets the displayed text while the updating flag is cleared.
   *
   * @param str The new text to display
   */
  protected final synchronized void setMaskedText (String str)
  {
    // The updating flag is false only for the duration of the setText call. This marks the
    // resulting document events as programmatic.
    updating = false;
    setText(str);
    updating = true;
  }

}
