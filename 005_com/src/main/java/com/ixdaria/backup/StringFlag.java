/*
 * Mutable pair of an on/off flag and a text, compared by value through equals and hashCode; clone
 * builds a new instance holding the same two values.
 */
package com.ixdaria.backup;

/**
 * <b>StringFlag</b> is a simple object with flag and text string.
 *
 * @see Object
 */
public class StringFlag {

	private boolean enabled = false;
	private String text = "";

	/**
   * Default constructor.
   */
  public StringFlag() {}

  /**
   * Constructor with specified value.
   */
  public StringFlag(boolean enabled, String text) {
  	this.enabled = enabled;
  	this.text = text;
 	}

	public final boolean isEnabled() {
  	return this.enabled;
	}
 
 	public final void setEnabled(boolean enabled) {
   this.enabled = enabled;
  }

	public final String getText() {
  	return this.text;
	}
 
 	public final void setText(String text) {
   this.text = text;
  }

  public final Object clone() {
		// The copy shares the text reference, yet a later setText on either object does not affect
		// the other.
		return new StringFlag(this.enabled, this.text);
	}

	public final boolean equals(Object o) {
  	if((o != null) && (o instanceof StringFlag)) {
    	StringFlag n = (StringFlag)o;
     	return((this.enabled == n.isEnabled()) && this.text.equals(n.getText()));
  	}
  	return false;
	}

	public final int hashCode() {
  	// Example: enabled with text "a" (hash 97) gives 31*97+1 = 3008; a null text counts as 0.
  	return 31 * (this.text == null ? 0 : this.text.hashCode()) + (this.enabled ? 1 : 0);
	}
}
