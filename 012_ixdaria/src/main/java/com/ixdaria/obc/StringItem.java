package com.ixdaria.obc;

/**
 * A model that represents a generic piece of textual content.
 *
 */
public class StringItem extends BaseItem {
  private String text;

  /**
   * create a single text string item.
   *
   * @param str text string
   */
  public StringItem(String str) {
    this.text = str;
  }

  public final String toString() {
    return text;
  }
}
