/*
 * Options panel with a header above a content area, built only through the static create factory.
 * The constructor lays the two out in a BorderLayout with a 4-pixel vertical gap. refreshContent
 * and propagateParent forward a refresh and the parent panel to both children.
 */
package com.ixdaria.backup;

import java.awt.BorderLayout;

public class MainPanel extends BaseOptionsPanel {
   HeaderPanel header;
   ContentPanel body;
   BorderLayout layout;

   private MainPanel() {
      this.layout = new BorderLayout(0, 4);
      this.header = new HeaderPanel();
      this.body = new ContentPanel();
      this.init();
   }

   /**
    * An exception while building the layout is printed and swallowed, so construction still
    * returns a panel.
    */
   private final void init() {
      try {
         this.buildLayout();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private final void buildLayout() {
      this.setLayout(this.layout);
      this.setOpaque(false);
      this.add(this.header, "North");
      this.add(this.body, "Center");
   }

   public static final BaseOptionsPanel create() {
      return new MainPanel();
   }

   public final void refreshContent() {
      this.header.refresh();
      this.body.refresh();
   }

   protected final void propagateParent() {
      this.header.setParentPanel(this.parentPanel);
      this.body.setParentPanel(this.parentPanel);
   }
}
