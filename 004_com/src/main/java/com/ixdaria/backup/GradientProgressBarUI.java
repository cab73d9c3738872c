/*
 * Paints a progress bar with vertical gradients: a light track across the component and a blue
 * gradient for the filled part. The gradient height comes from the owning ProgressBar's barHeight
 * field, and the selection text colours come from that bar as well. Indeterminate mode fills the
 * moving box that BasicProgressBarUI computes. Determinate mode strokes one thick line through the
 * middle of the bar, either solid or dashed into cells, whose length is the amount full.
 */
package com.ixdaria.backup;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.plaf.basic.BasicProgressBarUI;

class GradientProgressBarUI extends BasicProgressBarUI {

  protected Color trackStartColor;
  protected Color trackEndColor;
  protected Color barStartColor;
  protected Color barEndColor;

  /**
   * Box reused across paints. getBox fills it in place and may return null, in which case no box
   * is drawn.
   */
  private Rectangle indeterminateBox;

  private final ProgressBar bar;

  GradientProgressBarUI(ProgressBar bar) {
    this.bar = bar;
    trackStartColor = ColorUtil.fromHex("D8D8D8");
    trackEndColor = Color.white;
    // Light blue
    barStartColor = ColorUtil.fromHex("009EFF");
    // Dark blue
    barEndColor = ColorUtil.fromHex("0049A8");
  }

  protected final Color getSelectionBackground() {
    return bar.selectionBackground;
  }

  protected final Color getSelectionForeground() {
    return bar.selectionForeground;
  }

  protected final void paintIndeterminate(Graphics g, JComponent c) {
    Rectangle r = this.bar.getBounds();
    Graphics2D g2 = (Graphics2D)g;
    // The gradient runs from y=1 to barHeight-2 at a fixed x, so the colour changes only
    // vertically. The fill leaves a one-pixel margin on every side of the bounds.
    g2.setPaint(new GradientPaint(1, 1, trackStartColor, 1, this.bar.barHeight - 2, trackEndColor, false));
    g2.fillRect(1, 1, r.width - 2, r.height - 2);

    Insets b = progressBar.getInsets();
    int barRectWidth = progressBar.getWidth() - (b.right + b.left);
    int barRectHeight = progressBar.getHeight() - (b.top + b.bottom);
    indeterminateBox = getBox(indeterminateBox);
    if (indeterminateBox != null) {
      g2.setPaint(new GradientPaint(1, 1, barStartColor, 1, this.bar.barHeight - 2, barEndColor, false));
      g2.fillRect(indeterminateBox.x, indeterminateBox.y, indeterminateBox.width, indeterminateBox.height);
    }

    if (progressBar.isStringPainted()) {
      // When there is no box, 0 is passed to paintString as the filled amount.
      paintString(g2, b.left, b.top, barRectWidth, barRectHeight, indeterminateBox == null ? 0 : indeterminateBox.width, b);
    }
  }

  protected final void paintDeterminate(Graphics g, JComponent c) {
    Rectangle r = this.bar.getBounds();
    Graphics2D g2 = (Graphics2D)g;
    g2.setPaint(new GradientPaint(1, 1, trackStartColor, 1, this.bar.barHeight - 2, trackEndColor, false));
    g2.fillRect(1, 1, r.width - 2, r.height - 2);

    Insets b = progressBar.getInsets(); // area for border
    int barRectWidth = progressBar.getWidth() - (b.right + b.left);
    int barRectHeight = progressBar.getHeight() - (b.top + b.bottom);

    int cellLength = getCellLength();
    int cellSpacing = getCellSpacing();
    int amountFull = getAmountFull(b, barRectWidth, barRectHeight);

    // stroke the center line rather than fill a rect
    g2.setPaint(new GradientPaint(1, 1, barStartColor, 1, this.bar.barHeight - 2, barEndColor, false));
    if (progressBar.getOrientation() == JProgressBar.HORIZONTAL) {
      // A solid stroke is used only when there is no cell spacing and some progress. Otherwise the
      // stroke is dashed, with cellLength pixels on and cellSpacing pixels off; for example, 8 and
      // 2 give 8-pixel cells with 2-pixel gaps.
      if (cellSpacing == 0 && amountFull > 0) {
        // draw one big line for the entire amount full
        g2.setStroke(new BasicStroke(barRectHeight, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
      }
      else {
        // draw fancy dashed lines for the amount full
        g2.setStroke(new BasicStroke(barRectHeight, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[] {cellLength, cellSpacing}, 0));
      }
      // The stroke is as thick as the inner height and drawn along the midline, so butt caps make
      // it span exactly amountFull pixels from the left inset. For example, an inner height of 20
      // with a top inset of 2 puts the line at y=12. Right-to-left orientation mirrors this from
      // the inner right edge.
      if (c.getComponentOrientation().isLeftToRight()) {
        int yOffset = barRectHeight / 2 + b.top;
        g2.drawLine(b.left, yOffset, amountFull + b.left, yOffset);
      }
      else {
        int yOffset = barRectHeight / 2 + b.top;
        g2.drawLine(barRectWidth + b.left, yOffset, barRectWidth + b.left - amountFull, yOffset);
      }
    }
    else {
      if (cellSpacing == 0 && amountFull > 0) {
        // draw one big line for the entire amount full
        g2.setStroke(new BasicStroke(barRectWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
      }
      else {
        // draw fancy dashed lines for the amount full
        g2.setStroke(new BasicStroke(barRectWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[] {cellLength, cellSpacing}, 0));
      }
      int xOffset = barRectWidth / 2 + b.left;
      // Vertical bars fill from the bottom: the line starts at the inner bottom edge and rises
      // amountFull pixels.
      g2.drawLine(xOffset, barRectHeight + b.top, xOffset, barRectHeight + b.top - amountFull);
    }

    if (progressBar.isStringPainted()) {
      paintString(g, b.left, b.top, barRectWidth, barRectHeight, amountFull, b);
    }
  }
}
