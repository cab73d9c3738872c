/*
 * Wraps a fixed string and returns it unchanged from toString.
 */
package com.ixdaria.backup;

public class TextItem extends ReplyParser {
	private String text;

	public TextItem( String text) {
		this.text = text;
	}

	public final String toString() {
		return this.text;
	}
}
